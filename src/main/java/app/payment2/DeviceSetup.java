/*
 * Turns a terminal response packet and the caller's Hipass parameters into a request held in the
 * fields inherited from ReceiptData. The constructor branches on callerParams.hipassRegist. If it
 * is "1" and packet[6] is -29, the constructor parses the packet itself; for any other "1" packet
 * it delegates to initFromPacket with "MJ", and for "0" it delegates with "MD". Parsing moves a
 * running offset through ASCII length-prefixed fields and then reads the device info item. It
 * builds acquirerIdBackup and a suffix (header or token line plus three receipt lines). Only after
 * both exist is CardTerminalRequest created, and the packet is cleared last.
 */
package app.payment2;
import codec.ByteFieldReader;

import format.StringFormatter;
import text.Concat;

import android.content.Context;
import android.util.Base64;

import com.briberel.win4pos.device.DeviceInfoItem;

import common.PacketHelper;
import common.ChecksumUtil;
import fdk.jni.iPos;
import app.payment.core.StringUtils;

public final class DeviceSetup extends ReceiptData {

    // Body of the Hipass request: owner line (registration) or token line, then the user id,
    // token type and filler.
    public String headerLine;
    /**
     * Token line used in place of headerLine when hipassRegist is "0": the token, '=', the user
     * id, padded toward 81 characters.
     */
    public String shortLine;
    /**
     * First receipt line of the suffix: the caller's user id padded toward 20 characters.
     */
    public String receiptLineOne;
    /**
     * Second receipt line: the literal "TK01" followed by padding(0).
     */
    public String receiptLineTwo;
    /**
     * Third receipt line: padding(196), filler only.
     */
    public String receiptLineThree;
    /**
     * Set by buildHeaderLine to two spaces, not to a caller value.
     */
    public String hipassName;
    /**
     * The fields from hipassBirth down are copies of caller parameters, refreshed each time
     * buildHeaderLine or buildShortLine runs.
     */
    public String hipassBirth;
    public String hipassTelCompany;
    public String hipassTelNum;
    public String hipassUserId;
    public String hipassCardPass;
    public String hipassToken;

    /**
     * Chooses the parse path from hipassRegist and the byte at packet[6]. hipassRegist must be
     * non-null because equals is called on it. A value other than "1" or "0" leaves every field
     * untouched and creates no terminal request.
     */
    public DeviceSetup(Context context, PaymentUriParams callerParams, TerminalConfig deviceConfig, boolean firstFlag, boolean secondFlag, byte[] packet) {
        if (callerParams.hipassRegist.equals("1")) {
            // The signed byte -29 selects a layout with an extra two-byte field at 13. This shifts
            // the track length to 21 and the track to 23, two bytes later than the layout
            // initFromPacket reads.
            if (-29 == packet[6]) {
                // Starts every printed receipt field as an empty string before parsing, so no
                // earlier value is carried into this request.
                this.receiptLine4 = "";
                this.receiptLine3 = "";
                this.receiptLine2 = "";
                this.receiptLine1 = "";
                this.serialNumber = "";
                this.balanceAmount = "";
                this.storeName = "";
                this.terminalNumber = "";
                this.acquirerName = "";
                this.acquirerCode = "";
                this.issuerName = "";
                this.issuerCode = "";
                this.cardName = "";
                this.messageLine2 = "";
                this.messageLine1 = "";
                this.merchantNumber = "";
                this.approvalNumber = "";
                this.transactionDateTime = "";
                ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.readInt(packet, 13, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 15, 4);
                ByteFieldReader.readString(packet, 19, 2);
                // The track length is two ASCII digits at 21, and the Base64 track follows at 23.
                // For example, "40" means bytes 23 to 62. Non-digit text makes Integer.parseInt
                // throw NumberFormatException.
                String encodedTrack = ByteFieldReader.readString(packet, 23, Integer.parseInt(ByteFieldReader.readString(packet, 21, 2)));
                // Decodes the Base64 track into text using the platform default charset.
                this.track2 = new String(Base64.decode(encodedTrack, Base64.NO_WRAP));
                StringBuilder trackBuilder = new StringBuilder().append(this.track2);
                // Concat.padTo brings the decoded track toward 37 characters before the PAN is cut
                // from it.
                String paddedTrack = Concat.padTo(this.track2, 37, trackBuilder);
                this.track2 = paddedTrack;
                // The PAN is everything before the first '='. For "1234567890123456=2512" it is
                // "1234567890123456". A track with no '=' gives indexOf -1, and substring then
                // throws StringIndexOutOfBoundsException.
                this.pan = paddedTrack.substring(0, paddedTrack.indexOf("="));
                // If the reader has already masked digits with 'F', those become '*'. Otherwise
                // StringUtils.maskCardNumber masks the PAN. Either result is then grouped in
                // fours.
                if (this.pan.contains("F")) {
                    this.maskedPan = this.pan.replace("F", "*");
                } else {
                    this.maskedPan = StringUtils.maskCardNumber(this.pan);
                }

                this.maskedPan = StringUtils.groupByFour(this.maskedPan);
                // Fills the fixed-width request fields with defaults: zeros for numeric ones,
                // spaces for text ones, and currency code "410".
                this.entryType = StringUtils.repeatZero(1);
                // Left-pads the inherited installment count against the "00" pattern.
                this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
                this.currencyCode = "410";
                this.reservedAmountText = StringUtils.repeatZero(10);
                this.originalApprovalNumber = StringUtils.repeatSpace(12);
                this.originalTransactionDate = StringUtils.repeatSpace(6);
                this.cancelReason = StringUtils.repeatSpace(2);
                this.pointCardNumber = StringUtils.repeatSpace(16);
                this.pointCardExpiry = StringUtils.repeatSpace(4);
                this.serviceFlag = StringUtils.repeatSpace(1);
                this.cashReceiptNumber = StringUtils.repeatSpace(10);
                this.serviceAmountText = StringUtils.repeatSpace(8);
                this.additionalCode = StringUtils.repeatSpace(4);
                this.additionalData = StringUtils.repeatSpace(64);
                this.memberInfo = StringUtils.repeatSpace(16);
                this.merchantData = StringUtils.repeatSpace(40);
                this.optionData = StringUtils.repeatSpace(5);
                this.terminalOption = StringUtils.repeatSpace(4);
                this.printOption = StringUtils.repeatSpace(4);
                // The two-byte length at 11 is kept for locating the device info item later. After
                // 11 is added below, the item length sits at dataLength + 13.
                int dataLength = ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.readInt(packet, 13, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 15, 4);
                ByteFieldReader.readString(packet, 19, 2);
                int trackLength = Integer.parseInt(ByteFieldReader.readString(packet, 21, 2));
                ByteFieldReader.readString(packet, 23, trackLength);
                // Moves the offset past the track. A track length of 40 puts the entry type at 63.
                int offset = trackLength + 23;
                this.entryType = StringUtils.readCString(packet, offset, 1);
                // PacketHelper.skipField steps past the one-byte entry type and the following
                // field.
                offset = PacketHelper.skipField(offset, 1, packet, 2, 2);
                Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                // A four-digit ASCII length precedes keyInfo. "0032" reads 32 bytes and moves the
                // offset 32 further.
                int encodedLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                this.keyInfo = StringUtils.readCString(packet, offset, encodedLength);
                offset += encodedLength;
                // Same four-digit length prefix, this time for the Base64 block.
                int base64Length = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset += 4;
                String base64Field = ByteFieldReader.readString(packet, offset, base64Length);
                StringUtils.dumpBytes(packet, offset, base64Length);
                new String(Base64.decode(base64Field, Base64.NO_WRAP));
                // encryptedData keeps the Base64 text, not its decoded bytes. Its character count
                // is what base64LengthText later records.
                this.encryptedData = base64Field;
                offset += base64Length;
                // Skips two more length-prefixed blocks, each with a four-digit length followed by
                // that many bytes.
                int firstSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset = PacketHelper.skipField(offset, 4, packet, firstSkipLength, firstSkipLength);
                int secondSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
                offset = PacketHelper.skipField(offset, 4, packet, secondSkipLength, secondSkipLength);
                // A two-byte binary length, then that many bytes copied into keyBytes. A length
                // running past the packet's end makes System.arraycopy throw
                // IndexOutOfBoundsException.
                int lenWkIpek = ByteFieldReader.readInt(packet, offset, 2);
                offset += 2;
                this.keyBytes = new byte[lenWkIpek];
                System.arraycopy(packet, offset, this.keyBytes, 0, lenWkIpek);
                ByteFieldReader.readString(packet, offset, 4);
                offset += 4;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                offset += 1;
                ByteFieldReader.readString(packet, offset, 1);
                // Steps past the one-byte field just read plus 12 further bytes.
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
                // An empty read is replaced by padding(1), so the field is never an empty string.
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
                // The next nineteen fields have fixed widths summing to 224 bytes. Together with
                // the 2, 16 and 1 bytes before them and the 8-byte val20, they make up
                // authCodeBackup, 251 characters at full width.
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
                // The offset is not advanced after val19, so val20 is read four bytes on. It is
                // read only when refNumberBackup is "04"; otherwise it is padding(8).
                String val20 = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(packet, offset + 4, 8) : StringUtils.padding(8);
                // With dataLength 300, the item length is read at 313 and DeviceInfoItem parses
                // from 315.
                dataLength += 11;
                int itemOffset = dataLength + 2;
                int itemLength = ByteFieldReader.readInt(packet, itemOffset, 2);
                this.deviceInfo = new DeviceInfoItem(packet, itemOffset + 2, itemLength, 2);
                // The packet's device info is kept, but the terminal, business and POS numbers are
                // overwritten from deviceConfig.
                this.deviceInfo.setCatId(deviceConfig.terminalNumber);
                this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
                this.deviceInfo.setProductNum(deviceConfig.posNumber);
                StringBuilder sb = new StringBuilder();
                sb.append(this.terminalIdBackup);
                sb.append(this.batchNoBackup);
                // The concatenation order is fixed: terminal id, batch, trace, then val1 to val20
                // in read order.
                PacketHelper.appendAll(sb, this.traceNoBackup, val1, val2, val3);
                PacketHelper.appendAll(sb, val4, val5, val6, val7);
                PacketHelper.appendAll(sb, val8, val9, val10, val11);
                PacketHelper.appendAll(sb, val12, val13, val14, val15);
                PacketHelper.appendAll(sb, val16, val17, val18, val19);
                this.authCodeBackup = sb.append(val20).toString();
                this.responseTextBackup = StringUtils.padding(24);
                new String();
                // Length prefixes are written as four zero-padded digits: a 32-character keyInfo
                // gives "0032". Lengths above 9999 would produce more than four digits.
                String encodedLengthText = String.format("%04d", Integer.valueOf(this.keyInfo.length()));
                new String();
                String base64LengthText = String.format("%04d", Integer.valueOf(this.encryptedData.length()));
                // The layout is the dongle serial and the product number, each space-filled to 16,
                // then the keyInfo length, keyInfo, the Base64 length and the Base64 text. A
                // four-character serial "AB12" is followed by 12 spaces.
                this.acquirerIdBackup = this.deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length()) + this.deviceInfo.getProductNum()
                        + StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length()) + encodedLengthText + this.keyInfo + base64LengthText + this.encryptedData;
                StringBuilder acquirerBuilder = new StringBuilder().append(this.acquirerIdBackup);
                // The combined string is then brought to 344 characters by PacketHelper.padTo.
                this.acquirerIdBackup = PacketHelper.padTo(this.acquirerIdBackup, 344, acquirerBuilder);
                String userId = callerParams.hipassUserId;
                // Pads the user id toward 20 characters. A five-character id gets padding(15).
                this.receiptLineOne = userId + StringUtils.padding(20 - userId.length());
                this.receiptLineTwo = "TK01" + StringUtils.padding(0);
                this.receiptLineThree = StringUtils.padding(196);
                // buildHeaderLine runs twice, once for the text and once for its length. Both
                // calls read the same callerParams, so they yield the same string, padded toward
                // 81.
                this.headerLine = this.buildHeaderLine(callerParams) + StringUtils.padding(81 - this.buildHeaderLine(callerParams).length());
                // The suffix is the header line followed by the three receipt lines. Its length,
                // not its text, is what the terminal request receives.
                this.suffix = this.headerLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
                // Builds the request with type "MJ", subtype "SP", the inherited separator,
                // acquirerIdBackup and the suffix length. This must follow the suffix assembly
                // above.
                this.terminal = new CardTerminalRequest(context, separator, "MJ", "SP", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
                // Clears the packet after every field has been read from it; nothing may read the
                // packet after this call.
                StringUtils.clear(packet);
            } else {
                // Any other "1" response gets the same blank receipt fields and defaults, then is
                // parsed by initFromPacket using the layout two bytes shorter.
                this.receiptLine4 = "";
                this.receiptLine3 = "";
                this.receiptLine2 = "";
                this.receiptLine1 = "";
                this.serialNumber = "";
                this.balanceAmount = "";
                this.storeName = "";
                this.terminalNumber = "";
                this.acquirerName = "";
                this.acquirerCode = "";
                this.issuerName = "";
                this.issuerCode = "";
                this.cardName = "";
                this.messageLine2 = "";
                this.messageLine1 = "";
                this.merchantNumber = "";
                this.approvalNumber = "";
                this.transactionDateTime = "";
                ByteFieldReader.readInt(packet, 11, 2);
                ByteFieldReader.validate(packet);
                ByteFieldReader.readString(packet, 13, 4);
                ByteFieldReader.readString(packet, 17, 2);
                String encodedTrack = ByteFieldReader.readString(packet, 21, Integer.parseInt(ByteFieldReader.readString(packet, 19, 2)));
                this.track2 = new String(Base64.decode(encodedTrack, Base64.NO_WRAP));
                StringBuilder trackBuilder = new StringBuilder().append(this.track2);
                String paddedTrack = Concat.padTo(this.track2, 37, trackBuilder);
                this.track2 = paddedTrack;
                this.pan = paddedTrack.substring(0, paddedTrack.indexOf("="));
                if (this.pan.contains("F")) {
                    this.maskedPan = this.pan.replace("F", "*");
                } else {
                    this.maskedPan = StringUtils.maskCardNumber(this.pan);
                }

                this.maskedPan = StringUtils.groupByFour(this.maskedPan);
                this.entryType = StringUtils.repeatZero(1);
                this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
                this.currencyCode = "410";
                this.reservedAmountText = StringUtils.repeatZero(10);
                this.originalApprovalNumber = StringUtils.repeatSpace(12);
                this.originalTransactionDate = StringUtils.repeatSpace(6);
                this.cancelReason = StringUtils.repeatSpace(2);
                this.pointCardNumber = StringUtils.repeatSpace(16);
                this.pointCardExpiry = StringUtils.repeatSpace(4);
                this.serviceFlag = StringUtils.repeatSpace(1);
                this.cashReceiptNumber = StringUtils.repeatSpace(10);
                this.serviceAmountText = StringUtils.repeatSpace(8);
                this.additionalCode = StringUtils.repeatSpace(4);
                this.additionalData = StringUtils.repeatSpace(64);
                this.memberInfo = StringUtils.repeatSpace(16);
                this.merchantData = StringUtils.repeatSpace(40);
                this.optionData = StringUtils.repeatSpace(5);
                this.terminalOption = StringUtils.repeatSpace(4);
                this.printOption = StringUtils.repeatSpace(4);
                this.initFromPacket(context, callerParams, "MJ", deviceConfig, packet);
            }
        } else if (callerParams.hipassRegist.equals("0")) {
            // A non-registration request uses type "MD". initFromPacket then skips packet parsing
            // and builds the token line.
            this.initFromPacket(context, callerParams, "MD", deviceConfig, packet);
        }
    }

    /**
     * Records the caller's Hipass details and joins them with '=' after the two-space name. Birth
     * "900101", telecom "01", number "0000", user "u1" and card password "12" give "
     * =900101=01=0000=u1=12".
     */
    public final String buildHeaderLine(PaymentUriParams callerParams) {
        iPos posLib = new iPos();
        byte[] rawBytes = new byte[512];
        int len = posLib.StringToByteArray("\ud64d\uae38\ub3d9", rawBytes, 512);
        System.arraycopy(rawBytes, 0, new byte[len], 0, len);
        // The name part is always two spaces regardless of callerParams.
        this.hipassName = "  ";
        this.hipassBirth = callerParams.hipassBirth;
        this.hipassTelCompany = callerParams.hipassTelCompany;
        this.hipassTelNum = callerParams.hipassTelNum;
        this.hipassUserId = callerParams.hipassUserId;
        this.hipassCardPass = callerParams.hipassCardPass;
        return this.hipassName + "=" + this.hipassBirth + "=" + this.hipassTelCompany + "=" + this.hipassTelNum + "=" + this.hipassUserId + "=" + this.hipassCardPass;
    }

    /**
     * Returns token '=' user id: token "tk9" and user "u1" give "tk9=u1". It also records both
     * values in the hipass fields.
     */
    public final String buildShortLine(PaymentUriParams callerParams) {
        this.hipassToken = callerParams.hipassToken;
        this.hipassUserId = callerParams.hipassUserId;
        return this.hipassToken + "=" + this.hipassUserId;
    }

    /**
     * Parses the packet only when hipassRegist is "1", reading the same field sequence as the
     * constructor's -29 path but two bytes earlier. It then builds the suffix and the terminal
     * request with the given typeCode, and clears the packet.
     */
    public final void initFromPacket(Context context, PaymentUriParams callerParams, String typeCode, TerminalConfig deviceConfig, byte[] packet) {
        if (callerParams.hipassRegist.equals("1")) {
            // this packet variant carries 10 extra bytes before the device info item
            int extraOffset = 0;
            if (-27 == packet[6] && 17 == packet[9]) {
                extraOffset = 10;
            }

            // In this layout the length is at 11, the track-length digits at 19 and the track at
            // 21. There is no extra two-byte field at 13.
            ByteFieldReader.readInt(packet, 11, 2);
            ByteFieldReader.validate(packet);
            ByteFieldReader.readString(packet, 13, 4);
            ByteFieldReader.readString(packet, 17, 2);
            int trackLength = Integer.parseInt(ByteFieldReader.readString(packet, 19, 2));
            ByteFieldReader.readString(packet, 21, trackLength);
            // Places the entry type right after the track. A track length of 40 puts it at 61.
            int offset = trackLength + 21;
            this.entryType = StringUtils.readCString(packet, offset, 1);
            offset = PacketHelper.skipField(offset, 1, packet, 2, 2);
            Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            // keyInfo and the Base64 block each carry a four-digit ASCII length prefix, read the
            // same way as in the constructor.
            int encodedLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            this.keyInfo = StringUtils.readCString(packet, offset, encodedLength);
            offset += encodedLength;
            int base64Length = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset += 4;
            String base64Field = ByteFieldReader.readString(packet, offset, base64Length);
            StringUtils.dumpBytes(packet, offset, base64Length);
            new String(Base64.decode(base64Field, Base64.NO_WRAP));
            this.encryptedData = base64Field;
            offset += base64Length;
            int firstSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset = PacketHelper.skipField(offset, 4, packet, firstSkipLength, firstSkipLength);
            int secondSkipLength = Integer.parseInt(ByteFieldReader.readString(packet, offset, 4));
            offset = PacketHelper.skipField(offset, 4, packet, secondSkipLength, secondSkipLength);
            // Two-byte binary length followed by the bytes copied into keyBytes.
            int len = ByteFieldReader.readInt(packet, offset, 2);
            offset += 2;
            this.keyBytes = new byte[len];
            System.arraycopy(packet, offset, this.keyBytes, 0, len);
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
            // An empty one-byte read is replaced by padding(1), keeping the field non-empty.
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
            // data20 is present only when refNumberBackup equals "04"; it is read eight bytes at
            // four past data19's offset.
            String data20 = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(packet, offset + 4, 8) : StringUtils.padding(8);
            // The length at 11 plus 13 locates a second two-byte length. For a value of 300, that
            // length is read at 313.
            int lengthOffset = ByteFieldReader.readInt(packet, 11, 2) + 13;
            // PacketHelper.addOffsets combines that position, the second length and the two 2-byte
            // widths to find the item. extraOffset adds 10 bytes for the flagged variant.
            int itemOffset = PacketHelper.addOffsets(lengthOffset, 2, ByteFieldReader.readInt(packet, lengthOffset, 2), 2) + extraOffset;
            StringUtils.dumpBytes(packet, itemOffset, 2);
            int itemLength = ByteFieldReader.readInt(packet, itemOffset, 2);
            this.deviceInfo = new DeviceInfoItem(packet, itemOffset + 2, itemLength, 2);
            // Replaces the parsed terminal, business and POS numbers with those from deviceConfig.
            this.deviceInfo.setCatId(deviceConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
            this.deviceInfo.setProductNum(deviceConfig.posNumber);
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
            // Four zero-padded digits per length, as in the constructor: a 120-character Base64
            // block gives "0120".
            String encodedLengthText = String.format("%04d", Integer.valueOf(this.keyInfo.length()));
            new String();
            String base64LengthText = String.format("%04d", Integer.valueOf(this.encryptedData.length()));
            this.acquirerIdBackup = this.deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length()) + this.deviceInfo.getProductNum()
                    + StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length()) + encodedLengthText + this.keyInfo + base64LengthText + this.encryptedData;
            StringBuilder acquirerBuilder = new StringBuilder().append(this.acquirerIdBackup);
            // Brings the acquirer block toward 344 characters before it is passed to the request.
            this.acquirerIdBackup = PacketHelper.padTo(this.acquirerIdBackup, 344, acquirerBuilder);
        } else {
            // The non-registration path reads nothing from the packet. It uses an empty
            // DeviceInfoItem with the configured numbers and leaves acquirerIdBackup as it already
            // was.
            this.deviceInfo = new DeviceInfoItem();
            this.deviceInfo.setCatId(deviceConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
            this.deviceInfo.setProductNum(deviceConfig.posNumber);
        }

        String regist = callerParams.hipassRegist;
        boolean registered = regist.equals("1");
        String userId = callerParams.hipassUserId;
        // Both branches build the same three receipt lines. Only the leading line differs: owner
        // details for "1", the token line for "0".
        if (registered) {
            // Pads the user id toward 20 characters through PacketHelper.padTo, seeded with a
            // builder from ChecksumUtil.builderFor.
            this.receiptLineOne = PacketHelper.padTo(userId, 20, ChecksumUtil.builderFor(userId));
            this.receiptLineTwo = "TK01" + StringUtils.padding(0);
            this.receiptLineThree = StringUtils.padding(196);
            this.headerLine = this.buildHeaderLine(callerParams) + StringUtils.padding(81 - this.buildHeaderLine(callerParams).length());
            this.suffix = this.headerLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
        } else if (regist.equals("0")) {
            this.receiptLineOne = PacketHelper.padTo(userId, 20, ChecksumUtil.builderFor(userId));
            this.receiptLineTwo = "TK01" + StringUtils.padding(0);
            this.receiptLineThree = StringUtils.padding(196);
            // buildShortLine is called twice, for its text and its length, and returns the same
            // token '=' user id string both times.
            this.shortLine = this.buildShortLine(callerParams) + StringUtils.padding(81 - this.buildShortLine(callerParams).length());
            this.suffix = this.shortLine + this.receiptLineOne + this.receiptLineTwo + this.receiptLineThree;
        }

        // The typeCode passed in ("MJ" or "MD") becomes the request type. The suffix must already
        // be set, because its length is read here.
        this.terminal = new CardTerminalRequest(context, separator, typeCode, "SP", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
        // Clears the packet once the request exists, so the caller's buffer no longer holds the
        // parsed data.
        StringUtils.clear(packet);
    }
}
