package app.payment2;

import android.content.Context;
import android.util.Base64;

import com.briberel.win4pos.device.DeviceInfoItem;

import check.ChecksumUtil;
import common.PacketHelper;
import fdk.jni.iPos;
import format.TextSizer;
import packet.ByteFieldReader;
import util.StringUtils;

public final class DeviceSetup extends ReceiptData {

    public DeviceSetup(Context context, PaymentUriParams callerParams, TerminalConfig deviceConfig, boolean firstFlag, boolean secondFlag, byte[] packet) {
        if (callerParams.hipassRegist.equals("1")) {
            if (-29 == packet[6]) {
                this.deviceStatusCodeBackup = "";
                this.hostResponseCodeBackup = "";
                this.lastTransactionTypeBackup = "";
                this.statusMessageBackup = "";
                this.pinpadFirmwareInfo = "";
                this.pinpadSerialNumber = "";
                this.pinpadMacAddress = "";
                this.pinpadModelName = "";
                this.macStoredYN = "";
                this.ksnLength = "";
                this.sessionKeyLength = "";
                this.sessionEncryptedKey = "";
                this.encryptedEmvData = "";
                this.encryptionType = "";
                this.workingKey = "";
                this.encryptedSensitiveData = "";
                this.keyReserveField1 = "";
                this.keyReserveField2 = "";
                ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.readInt(packet, 13, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 15, 4);
                ByteFieldReader.readString(packet, 19, 2);
                String encodedTrack = ByteFieldReader.readString(packet, 23, Integer.parseInt(ByteFieldReader.readString(packet, 21, 2)));
                this.unencodedTrackData = new String(Base64.decode(encodedTrack, 2));
                StringBuilder trackBuilder = new StringBuilder().append(this.unencodedTrackData);
                String paddedTrack = PacketHelper.padTo(this.unencodedTrackData, 37, trackBuilder);
                this.unencodedTrackData = paddedTrack;
                this.strAmount = paddedTrack.substring(0, paddedTrack.indexOf("="));
                if (this.strAmount.contains("F")) {
                    this.encodedAmount = this.strAmount.replace("F", "*");
                } else {
                    this.encodedAmount = StringUtils.maskDigits(this.strAmount);
                }

                this.encodedAmount = StringUtils.formatMasked(this.encodedAmount);
                this.expiryCode = StringUtils.zeroPadding(1);
                this.acquirerId = TextSizer.padLeft("" + this.transactionCounter, "00");
                this.binNumber = "410";
                this.securityCode = StringUtils.zeroPadding(10);
                this.keyPlacementId = StringUtils.padding(12);
                this.authCode = StringUtils.padding(6);
                this.responseText = StringUtils.padding(2);
                this.systemTraceAuditNumber = StringUtils.padding(16);
                this.referenceNumber = StringUtils.padding(4);
                this.checkdigit = StringUtils.padding(1);
                this.filler = StringUtils.padding(10);
                this.customerAccountNumber = StringUtils.padding(8);
                this.settlementDate = StringUtils.padding(4);
                this.riskManagementData = StringUtils.padding(64);
                this.dukptCheckValue = StringUtils.padding(16);
                this.generatedIpekWkCheckValue = StringUtils.padding(40);
                this.customerCssn = StringUtils.padding(5);
                this.birthdateBackup = StringUtils.padding(4);
                this.expiryBackup = StringUtils.padding(4);
                int dataLength = ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.readInt(packet, 13, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 15, 4);
                ByteFieldReader.readString(packet, 19, 2);
                int trackLength = Integer.parseInt(ByteFieldReader.readString(packet, 21, 2));
                ByteFieldReader.readString(packet, 23, trackLength);
                int offset = trackLength + 23;
                this.expiryCode = ByteFieldReader.readString(packet, offset, 1);
                offset = PacketHelper.skipField(offset, 1, packet, 2, 2);
                Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                int encodedLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                this.encodedData = ByteFieldReader.readString(packet, offset, encodedLength);
                offset += encodedLength;
                int base64Length = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                String base64Field = ByteFieldReader.readString(packet, offset, base64Length);
                StringUtils.dumpBytes(packet, offset, base64Length);
                new String(Base64.decode(base64Field, 2));
                this.base64Data = base64Field;
                offset += base64Length;
                int firstSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset = PacketHelper.skipField(offset, 4, packet, firstSkipLength, firstSkipLength);
                int secondSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset = PacketHelper.skipField(offset, 4, packet, secondSkipLength, secondSkipLength);
                int lenWkIpek = ByteFieldReader.readInt(packet, offset, 2);
                offset += 2;
                this.workingKeyIpek = new byte[lenWkIpek];
                System.arraycopy(packet, offset, this.workingKeyIpek, 0, lenWkIpek);
                ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1 + 12;
                ByteFieldReader.readString(packet, offset, 10);
                offset += 10;
                ByteFieldReader.readString(packet, offset, 16);
                offset += 16;
                this.fieldYBackup = ByteFieldReader.readString(packet, offset, 12);
                offset += 12;
                this.refNumberBackup = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                this.merchantNameBackup = ByteFieldReader.readString(packet, offset, 1);
                if (this.merchantNameBackup.isEmpty()) {
                    this.merchantNameBackup = StringUtils.padding(1);
                }

                offset += 1;
                this.terminalIdBackup = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                this.batchNoBackup = ByteFieldReader.readString(packet, offset, 16);
                offset += 16;
                this.traceNoBackup = ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                String val1 = ByteFieldReader.readString(packet, offset, 64);
                offset += 64;
                String val2 = ByteFieldReader.readString(packet, offset, 32);
                offset += 32;
                String val3 = ByteFieldReader.readString(packet, offset, 40);
                offset += 40;
                String val4 = ByteFieldReader.readString(packet, offset, 16);
                offset += 16;
                String val5 = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                String val6 = ByteFieldReader.readString(packet, offset, 8);
                offset += 8;
                String val7 = ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                String val8 = ByteFieldReader.readString(packet, offset, 10);
                offset += 10;
                String val9 = ByteFieldReader.readString(packet, offset, 6);
                offset += 6;
                String val10 = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                String val11 = ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                String val12 = ByteFieldReader.readString(packet, offset, 6);
                offset += 6;
                String val13 = ByteFieldReader.readString(packet, offset, 6);
                offset += 6;
                String val14 = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                String val15 = ByteFieldReader.readString(packet, offset, 8);
                offset += 8;
                String val16 = ByteFieldReader.readString(packet, offset, 2);
                offset += 2;
                String val17 = ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                String val18 = ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                String val19 = ByteFieldReader.readString(packet, offset, 4);
                String val20 = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(packet, offset + 4, 8) : StringUtils.padding(8);
                dataLength += 11;
                int itemOffset = dataLength + 2;
                int itemLength = ByteFieldReader.readInt(packet, itemOffset, 2);
                this.dongleInfoSubItem = new DeviceInfoItem(packet, itemOffset + 2, itemLength, 2);
                this.dongleInfoSubItem.setCatId(deviceConfig.catId);
                this.dongleInfoSubItem.setCompanyNum(deviceConfig.companyNum);
                this.dongleInfoSubItem.setProductNum(deviceConfig.productNum);
                StringBuilder sb = new StringBuilder();
                sb.append(this.terminalIdBackup);
                sb.append(this.batchNoBackup);
                PacketHelper.appendAll(sb, this.traceNoBackup, val1, val2, val3);
                PacketHelper.appendAll(sb, val4, val5, val6, val7);
                PacketHelper.appendAll(sb, val8, val9, val10, val11);
                PacketHelper.appendAll(sb, val12, val13, val14, val15);
                PacketHelper.appendAll(sb, val16, val17, val18, val19);
                this.authCodeBackup = sb.append(val20).toString();
                this.responseTextBackup = StringUtils.padding(24);
                new String();
                String encodedLengthText = String.format("%04d", Integer.valueOf(this.encodedData.length()));
                new String();
                String base64LengthText = String.format("%04d", Integer.valueOf(this.base64Data.length()));
                this.acquirerIdBackup = this.dongleInfoSubItem.getDongleSerial() + StringUtils.padding(16 - this.dongleInfoSubItem.getDongleSerial().length()) + this.dongleInfoSubItem.getProductNum()
                        + StringUtils.padding(16 - this.dongleInfoSubItem.getProductNum().length()) + encodedLengthText + this.encodedData + base64LengthText + this.base64Data;
                StringBuilder acquirerBuilder = new StringBuilder().append(this.acquirerIdBackup);
                this.acquirerIdBackup = PacketHelper.padTo(this.acquirerIdBackup, 344, acquirerBuilder);
                String userId = callerParams.hipassUserId;
                this.receiptLineOne = userId + StringUtils.padding(20 - userId.length());
                this.receiptLineTwo = "TK01" + StringUtils.padding(0);
                this.receiptLineThree = StringUtils.padding(196);
                this.headerLine = this.buildHeaderLine(callerParams) + StringUtils.padding(81 - this.buildHeaderLine(callerParams).length());
                this.suffix = this.headerLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
                this.session = new TransactionHeader(context, separator, "MJ", "SP", this.acquirerIdBackup, this.dongleInfoSubItem, this.suffix.length(), 0);
                StringUtils.clear(packet);
            } else {
                this.deviceStatusCodeBackup = "";
                this.hostResponseCodeBackup = "";
                this.lastTransactionTypeBackup = "";
                this.statusMessageBackup = "";
                this.pinpadFirmwareInfo = "";
                this.pinpadSerialNumber = "";
                this.pinpadMacAddress = "";
                this.pinpadModelName = "";
                this.macStoredYN = "";
                this.ksnLength = "";
                this.sessionKeyLength = "";
                this.sessionEncryptedKey = "";
                this.encryptedEmvData = "";
                this.encryptionType = "";
                this.workingKey = "";
                this.encryptedSensitiveData = "";
                this.keyReserveField1 = "";
                this.keyReserveField2 = "";
                ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 13, 4);
                ByteFieldReader.readString(packet, 17, 2);
                String encodedTrack = ByteFieldReader.readString(packet, 21, Integer.parseInt(ByteFieldReader.readString(packet, 19, 2)));
                this.unencodedTrackData = new String(Base64.decode(encodedTrack, 2));
                StringBuilder trackBuilder = new StringBuilder().append(this.unencodedTrackData);
                String paddedTrack = PacketHelper.padTo(this.unencodedTrackData, 37, trackBuilder);
                this.unencodedTrackData = paddedTrack;
                this.strAmount = paddedTrack.substring(0, paddedTrack.indexOf("="));
                if (this.strAmount.contains("F")) {
                    this.encodedAmount = this.strAmount.replace("F", "*");
                } else {
                    this.encodedAmount = StringUtils.maskDigits(this.strAmount);
                }

                this.encodedAmount = StringUtils.formatMasked(this.encodedAmount);
                this.expiryCode = StringUtils.zeroPadding(1);
                this.acquirerId = TextSizer.padLeft("" + this.transactionCounter, "00");
                this.binNumber = "410";
                this.securityCode = StringUtils.zeroPadding(10);
                this.keyPlacementId = StringUtils.padding(12);
                this.authCode = StringUtils.padding(6);
                this.responseText = StringUtils.padding(2);
                this.systemTraceAuditNumber = StringUtils.padding(16);
                this.referenceNumber = StringUtils.padding(4);
                this.checkdigit = StringUtils.padding(1);
                this.filler = StringUtils.padding(10);
                this.customerAccountNumber = StringUtils.padding(8);
                this.settlementDate = StringUtils.padding(4);
                this.riskManagementData = StringUtils.padding(64);
                this.dukptCheckValue = StringUtils.padding(16);
                this.generatedIpekWkCheckValue = StringUtils.padding(40);
                this.customerCssn = StringUtils.padding(5);
                this.birthdateBackup = StringUtils.padding(4);
                this.expiryBackup = StringUtils.padding(4);
                this.initFromPacket(context, callerParams, "MJ", deviceConfig, packet);
            }
        } else if (callerParams.hipassRegist.equals("0")) {
            this.initFromPacket(context, callerParams, "MD", deviceConfig, packet);
        }
    }

    public final String buildHeaderLine(PaymentUriParams callerParams) {
        iPos posLib = new iPos();
        byte[] rawBytes = new byte[512];
        int len = posLib.StringToByteArray("\ud64d\uae38\ub3d9", rawBytes, 512);
        System.arraycopy(rawBytes, 0, new byte[len], 0, len);
        this.hipassName = "  ";
        this.hipassBirth = callerParams.hipassBirth;
        this.hipassTelCompany = callerParams.hipassTelCompany;
        this.hipassTelNum = callerParams.hipassTelNum;
        this.hipassUserId = callerParams.hipassUserId;
        this.hipassCardPass = callerParams.hipassCardPass;
        return this.hipassName + "=" + this.hipassBirth + "=" + this.hipassTelCompany + "=" + this.hipassTelNum + "=" + this.hipassUserId + "=" + this.hipassCardPass;
    }

    public final String buildShortLine(PaymentUriParams callerParams) {
        this.hipassToken = callerParams.hipassToken;
        this.hipassUserId = callerParams.hipassUserId;
        return this.hipassToken + "=" + this.hipassUserId;
    }

    public final void initFromPacket(Context context, PaymentUriParams callerParams, String typeCode, TerminalConfig deviceConfig, byte[] packet) {
        if (callerParams.hipassRegist.equals("1")) {
            // this packet variant carries 10 extra bytes before the device info item
            int extraOffset = 0;
            if (-27 == packet[6] && 17 == packet[9]) {
                extraOffset = 10;
            }

            ByteFieldReader.readInt(packet, 11, 2);
            ByteFieldReader.validate(packet);
            ByteFieldReader.readString(packet, 13, 4);
            ByteFieldReader.readString(packet, 17, 2);
            int trackLength = Integer.parseInt(ByteFieldReader.readString(packet, 19, 2));
            ByteFieldReader.readString(packet, 21, trackLength);
            int offset = trackLength + 21;
            this.expiryCode = ByteFieldReader.readString(packet, offset, 1);
            offset = PacketHelper.skipField(offset, 1, packet, 2, 2);
            Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            int encodedLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            this.encodedData = ByteFieldReader.readString(packet, offset, encodedLength);
            offset += encodedLength;
            int base64Length = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            String base64Field = ByteFieldReader.readString(packet, offset, base64Length);
            StringUtils.dumpBytes(packet, offset, base64Length);
            new String(Base64.decode(base64Field, 2));
            this.base64Data = base64Field;
            offset += base64Length;
            int firstSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset = PacketHelper.skipField(offset, 4, packet, firstSkipLength, firstSkipLength);
            int secondSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset = PacketHelper.skipField(offset, 4, packet, secondSkipLength, secondSkipLength);
            int len = ByteFieldReader.readInt(packet, offset, 2);
            offset += 2;
            this.workingKeyIpek = new byte[len];
            System.arraycopy(packet, offset, this.workingKeyIpek, 0, len);
            ByteFieldReader.readString(packet, offset, 4);
            offset += 4;
            ByteFieldReader.readString(packet, offset, 1);
            offset += 1;
            ByteFieldReader.readString(packet, offset, 1);
            offset += 1;
            ByteFieldReader.readString(packet, offset, 1);
            offset += 1;
            ByteFieldReader.readString(packet, offset, 1);
            offset += 1 + 12;
            ByteFieldReader.readString(packet, offset, 10);
            offset += 10;
            ByteFieldReader.readString(packet, offset, 16);
            offset += 16;
            this.fieldYBackup = ByteFieldReader.readString(packet, offset, 12);
            offset += 12;
            this.refNumberBackup = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            this.merchantNameBackup = ByteFieldReader.readString(packet, offset, 1);
            if (this.merchantNameBackup.isEmpty()) {
                this.merchantNameBackup = StringUtils.padding(1);
            }

            offset += 1;
            this.terminalIdBackup = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            this.batchNoBackup = ByteFieldReader.readString(packet, offset, 16);
            offset += 16;
            this.traceNoBackup = ByteFieldReader.readString(packet, offset, 1);
            offset += 1;
            String data1 = ByteFieldReader.readString(packet, offset, 64);
            offset += 64;
            String data2 = ByteFieldReader.readString(packet, offset, 32);
            offset += 32;
            String data3 = ByteFieldReader.readString(packet, offset, 40);
            offset += 40;
            String data4 = ByteFieldReader.readString(packet, offset, 16);
            offset += 16;
            String data5 = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            String data6 = ByteFieldReader.readString(packet, offset, 8);
            offset += 8;
            String data7 = ByteFieldReader.readString(packet, offset, 4);
            offset += 4;
            String data8 = ByteFieldReader.readString(packet, offset, 10);
            offset += 10;
            String data9 = ByteFieldReader.readString(packet, offset, 6);
            offset += 6;
            String data10 = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            String data11 = ByteFieldReader.readString(packet, offset, 4);
            offset += 4;
            String data12 = ByteFieldReader.readString(packet, offset, 6);
            offset += 6;
            String data13 = ByteFieldReader.readString(packet, offset, 6);
            offset += 6;
            String data14 = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            String data15 = ByteFieldReader.readString(packet, offset, 8);
            offset += 8;
            String data16 = ByteFieldReader.readString(packet, offset, 2);
            offset += 2;
            String data17 = ByteFieldReader.readString(packet, offset, 4);
            offset += 4;
            String data18 = ByteFieldReader.readString(packet, offset, 4);
            offset += 4;
            String data19 = ByteFieldReader.readString(packet, offset, 4);
            String data20 = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(packet, offset + 4, 8) : StringUtils.padding(8);
            int lengthOffset = ByteFieldReader.readInt(packet, 11, 2) + 13;
            int itemOffset = PacketHelper.addOffsets(lengthOffset, 2, ByteFieldReader.readInt(packet, lengthOffset, 2), 2) + extraOffset;
            StringUtils.dumpBytes(packet, itemOffset, 2);
            int itemLength = ByteFieldReader.readInt(packet, itemOffset, 2);
            this.dongleInfoSubItem = new DeviceInfoItem(packet, itemOffset + 2, itemLength, 2);
            this.dongleInfoSubItem.setCatId(deviceConfig.catId);
            this.dongleInfoSubItem.setCompanyNum(deviceConfig.companyNum);
            this.dongleInfoSubItem.setProductNum(deviceConfig.productNum);
            StringBuilder sb = new StringBuilder();
            sb.append(this.terminalIdBackup);
            sb.append(this.batchNoBackup);
            PacketHelper.appendAll(sb, this.traceNoBackup, data1, data2, data3);
            PacketHelper.appendAll(sb, data4, data5, data6, data7);
            PacketHelper.appendAll(sb, data8, data9, data10, data11);
            PacketHelper.appendAll(sb, data12, data13, data14, data15);
            PacketHelper.appendAll(sb, data16, data17, data18, data19);
            this.authCodeBackup = sb.append(data20).toString();
            this.responseTextBackup = StringUtils.padding(24);
            new String();
            String encodedLengthText = String.format("%04d", Integer.valueOf(this.encodedData.length()));
            new String();
            String base64LengthText = String.format("%04d", Integer.valueOf(this.base64Data.length()));
            this.acquirerIdBackup = this.dongleInfoSubItem.getDongleSerial() + StringUtils.padding(16 - this.dongleInfoSubItem.getDongleSerial().length()) + this.dongleInfoSubItem.getProductNum()
                    + StringUtils.padding(16 - this.dongleInfoSubItem.getProductNum().length()) + encodedLengthText + this.encodedData + base64LengthText + this.base64Data;
            StringBuilder acquirerBuilder = new StringBuilder().append(this.acquirerIdBackup);
            this.acquirerIdBackup = PacketHelper.padTo(this.acquirerIdBackup, 344, acquirerBuilder);
        } else {
            this.dongleInfoSubItem = new DeviceInfoItem();
            this.dongleInfoSubItem.setCatId(deviceConfig.catId);
            this.dongleInfoSubItem.setCompanyNum(deviceConfig.companyNum);
            this.dongleInfoSubItem.setProductNum(deviceConfig.productNum);
        }

        String regist = callerParams.hipassRegist;
        boolean registered = regist.equals("1");
        String userId = callerParams.hipassUserId;
        if (registered) {
            this.receiptLineOne = PacketHelper.padTo(userId, 20, ChecksumUtil.builderFor(userId));
            this.receiptLineTwo = "TK01" + StringUtils.padding(0);
            this.receiptLineThree = StringUtils.padding(196);
            this.headerLine = this.buildHeaderLine(callerParams) + StringUtils.padding(81 - this.buildHeaderLine(callerParams).length());
            this.suffix = this.headerLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
        } else if (regist.equals("0")) {
            this.receiptLineOne = PacketHelper.padTo(userId, 20, ChecksumUtil.builderFor(userId));
            this.receiptLineTwo = "TK01" + StringUtils.padding(0);
            this.receiptLineThree = StringUtils.padding(196);
            this.shortLine = this.buildShortLine(callerParams) + StringUtils.padding(81 - this.buildShortLine(callerParams).length());
            this.suffix = this.shortLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
        }

        this.session = new TransactionHeader(context, separator, typeCode, "SP", this.acquirerIdBackup, this.dongleInfoSubItem, this.suffix.length(), 0);
        StringUtils.clear(packet);
    }
}
