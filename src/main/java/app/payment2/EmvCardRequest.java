/*
 * Builds a card payment or cancel request from the raw bytes a card reader returns, choosing one
 * of three parsing paths: chip data when fromChip is set, a frame whose byte 6 is -29, or any
 * other track frame. Each path pulls key info, Base64 encrypted data and a set of fixed-width
 * backup fields out of data, builds a DeviceInfoItem stamped with the terminal's configured
 * numbers, and lays out requestData as a 344-character block. The constructor then concatenates
 * the body with buildMessage and frames it in a CardTerminalRequest with request code S1, or S2
 * for a cancel. Afterwards sendPinResponse, addSignData and prepare rebuild suffix and terminal
 * from the same fields, and parseResponse hands response bytes to StringUtils.wipe.
 */
package app.payment2;

import app.payment.core.StringUtils;
import calc.OffsetCalc;
import text.Concat;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import codec.ByteFieldReader;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DevicePinEventItem;
import amount.Amount2;

import java.util.HashMap;

/**
 * Most fields written here (keyBytes, keyInfo, encryptedData, entryType, the *Backup strings,
 * suffix, terminal, separator) belong to ReceiptData. buildMessage joins them in a fixed order
 * with no delimiters, so every field must be set before any call that frames a request.
 */
public final class EmvCardRequest extends ReceiptData {
    /**
     * Records which constructor path ran; the constructor assigns it on both the chip and the
     * track paths, so the default only matters before construction completes.
     */
    public boolean isChipCard = true;
    /**
     * Kept so that prepare, sendPinResponse and addSignData can build a new CardTerminalRequest
     * after the constructor has returned.
     */
    public final Context appContext;
    /**
     * Fixed-width block of dongle serial, product number, a four-digit length and keyInfo, a
     * four-digit length and encryptedData, padded to 344 characters; passed unchanged to every
     * CardTerminalRequest and set to null by clear.
     */
    public String requestData;

    /**
     * When isCancel is true, extras must be non-null and hold a String under APPROVAL_NUM_CANCEL,
     * because it is dereferenced before the null check further down. counter is stored as
     * installment.
     */
    public EmvCardRequest(Context context, TerminalConfig terminalConfig, DeviceInfoItem deviceInfoItem, boolean fromChip, boolean isCancel, boolean useTypeCodeS, Amount2 amounts, int counter, byte[] data, HashMap extras) {
        String simpleName = EmvCardRequest.class.getSimpleName();
        this.amounts = amounts;
        this.deviceInfo = deviceInfoItem;
        this.installment = counter;
        this.appContext = context;
        if (fromChip) {
            // Chip data as read by the dongle
            this.isChipCard = true;
            // Must run first: the lines below read tailOffset, tailLength, blockOffset,
            // thirdBlockLength, keyInfo and encryptedData, and nothing earlier in this constructor
            // sets them.
            buildFromEncryptedTrack(data);
            this.entryType = useTypeCodeS ? "S" : "C";
            // The chip tail is copied starting two bytes past tailOffset; for example tailOffset
            // 100 and tailLength 150 copy data[102] through data[251] into keyBytes.
            this.keyBytes = new byte[this.tailLength];
            StringBuilder sb = new StringBuilder();
            sb.append("동글에서 읽어온 길이 ");
            sb.append(data.length);
            sb.append(" / CHIP길이위치 : ");
            sb.append(this.tailOffset);
            sb.append(" / CHIP길이 : ");
            sb.append(this.tailLength);
            Log.e(simpleName, sb.toString());
            System.arraycopy(data, this.tailOffset + 2, this.keyBytes, 0, this.tailLength);
            StringBuilder emvMessage = new StringBuilder();
            emvMessage.append("동글에서 읽어온 EMV 데이터 ");
            emvMessage.append(this.keyBytes.length);
            Log.i(simpleName, emvMessage.toString());
            // Backup fields come from fixed positions in keyBytes: bytes 0 to 11 as text, byte 12
            // as two hex characters, byte 13 as text, byte 14 as hex and byte 23 as text; the
            // batch field is not read on this path and is filled with 16 spaces instead.
            this.fieldYBackup = ByteFieldReader.readAscii(this.keyBytes, 0, 12);
            this.refNumberBackup = ByteFieldReader.readHex(this.keyBytes, 12, 1);
            this.merchantNameBackup = ByteFieldReader.readAscii(this.keyBytes, 13, 1);
            // An empty read is replaced by one space so that the field keeps its one-character
            // width inside buildMessage.
            if (this.merchantNameBackup.isEmpty()) {
                this.merchantNameBackup = StringUtils.repeatSpace(1);
            }
            this.batchNoBackup = StringUtils.repeatSpace(16);
            this.terminalIdBackup = ByteFieldReader.readHex(this.keyBytes, 14, 1);
            this.traceNoBackup = ByteFieldReader.readAscii(this.keyBytes, 23, 1);
            String cardData;
            // The 64-character card field depends on refNumberBackup and merchantNameBackup; every
            // variant reads from keyBytes[24] and pads on the basis of two hex characters per byte
            // read.
            if (this.refNumberBackup.equals("03")) {
                if (this.merchantNameBackup.equals("M")) {
                    // 18 bytes give 36 hex characters, and 28 spaces bring the field to exactly
                    // 64.
                    cardData = StringUtils.bytesToHexRange(this.keyBytes, 24, 18) + StringUtils.repeatSpace(28);
                } else {
                    if (this.merchantNameBackup.equals("D")) {
                        int length = 0;
                        // Counts bytes up to the first space byte (32), at most 32 of them; for
                        // example a 10-byte run gives 20 hex characters followed by 44 spaces.
                        while (this.keyBytes[length + 24] != 32 && 32 > length) {
                            length++;
                        }
                        StringBuilder trackBuilder = new StringBuilder();
                        trackBuilder.append(ByteFieldReader.readHex(this.keyBytes, 24, length));
                        trackBuilder.append(StringUtils.repeatSpace(64 - (length * 2)));
                        cardData = trackBuilder.toString();
                    } else {
                        StringBuilder trackBuilder = new StringBuilder();
                        byte[] emvBytes = this.keyBytes;
                        // Byte 24 is read unsigned as a count, and the count byte itself is
                        // included in the read; for example a value of 15 reads 16 bytes, giving
                        // 32 hex characters and 32 spaces.
                        int trackLength = this.keyBytes[24] & 255;
                        trackBuilder.append(ByteFieldReader.readHex(emvBytes, 24, trackLength + 1));
                        trackBuilder.append(StringUtils.repeatSpace(64 - ((trackLength + 1) * 2)));
                        String track = trackBuilder.toString();
                        ByteFieldReader.readHex(this.keyBytes, 24, trackLength + 5);
                        cardData = track;
                    }
                }
            } else {
                StringBuilder trackBuilder = new StringBuilder();
                byte[] emvBytes = this.keyBytes;
                // This variant halves the signed byte at 24; for example 30 gives 15, so 16 bytes
                // are read, giving 32 hex characters followed by 32 spaces.
                int trackLength = this.keyBytes[24] / 2;
                trackBuilder.append(ByteFieldReader.readHex(emvBytes, 24, trackLength + 1));
                trackBuilder.append(StringUtils.repeatSpace(64 - ((trackLength + 1) * 2)));
                cardData = trackBuilder.toString();
            }
            // Keeps the card field at its fixed 64-character width when the read produced more
            // characters than that.
            if (64 < cardData.length()) {
                cardData = cardData.substring(0, 64);
            }
            StringBuilder chipBuilder = new StringBuilder();
            byte[] chipBytes = this.keyBytes;
            // The chip field length is the signed byte at 56, and the data starts at 57; for
            // example 8 gives 16 hex characters plus 16 spaces, which is the field's 32-character
            // width.
            byte chipLength = this.keyBytes[56];
            chipBuilder.append(ByteFieldReader.readHex(chipBytes, 57, chipLength));
            chipBuilder.append(StringUtils.repeatSpace(32 - (chipLength * 2)));
            String chipData = chipBuilder.toString();
            String reservedData = StringUtils.repeatSpace(40);
            // Device info is read from the block that buildFromEncryptedTrack located, and its cat
            // id, company and product numbers are then replaced with the values from
            // TerminalConfig, as on the other two paths.
            this.deviceInfo = new DeviceInfoItem(data, this.blockOffset, this.thirdBlockLength, 2);
            this.deviceInfo.setCatId(terminalConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(terminalConfig.bizNumber);
            this.deviceInfo.setProductNum(terminalConfig.posNumber);
            // Fields in order: terminal id (2), batch (16), trace (1), card (64), chip (32) and
            // reserved (40), which is 155 characters, followed by the hex of keyBytes from offset
            // 93 up to tailLength.
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(this.terminalIdBackup);
            messageBuilder.append(this.batchNoBackup);
            Concat.appendAll(messageBuilder, this.traceNoBackup, cardData, chipData, reservedData);
            messageBuilder.append(StringUtils.bytesToHexRange(this.keyBytes, 93, this.tailLength - 93));
            this.authCodeBackup = messageBuilder.toString();
            // The chip path uses 32 spaces here, while the two track paths use 24.
            this.responseTextBackup = StringUtils.repeatSpace(32);
            StringBuilder productBuilder = new StringBuilder();
            productBuilder.append(this.deviceInfo.getProductNum());
            productBuilder.append(StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length()));
            String paddedProduct = productBuilder.toString();
            new String();
            // Zero-padded four-digit length prefixes, so a keyInfo of 88 characters gives "0088".
            String encodedLengthText = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
            new String();
            String base64LengthText = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
            String dongleSerial = this.deviceInfo.getDongleSerial();
            // The padding reserves 40 characters (serial, six spaces, 16-character product and one
            // prefix, plus 4 for the other prefix), so the block totals the serial length plus
            // 334; a 10-character serial gives exactly 344.
            int fixedLength = this.keyInfo.length() + 36 + 4;
            this.requestData = dongleSerial + StringUtils.repeatSpace(6) + paddedProduct + encodedLengthText + this.keyInfo
                    + base64LengthText + this.encryptedData + StringUtils.repeatSpace(344 - (this.encryptedData.length() + fixedLength));
            String requestCode;
            if (isCancel) {
                // For a cancel, the original approval number is lengthened toward 12 characters by
                // Concat.padTo, and the original date and the separator come from extras; the
                // separator is not assigned on a plain approval.
                this.originalApprovalNumber = (String) extras.get("APPROVAL_NUM_CANCEL");
                if (this.originalApprovalNumber.length() < 12) {
                    StringBuilder approvalBuilder = new StringBuilder();
                    approvalBuilder.append(this.originalApprovalNumber);
                    this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, approvalBuilder);
                }
                this.originalTransactionDate = (String) extras.get("APPROVAL_DATE_CANCEL");
                this.separator = (String) extras.get("TYPE_CANCEL");
                requestCode = "S2";
            } else {
                requestCode = "S1";
            }
            if (extras != null) {
                // Runs for both approvals and cancels whenever extras is present, and it must run
                // before buildMessage because additionalData is part of the body.
                setAdditionalData((String) extras.get("USC_MUF"));
            }
            // The body is built only after every field above is set; its length is passed to
            // CardTerminalRequest alongside requestData.
            this.suffix = buildMessage();
            this.terminal = new CardTerminalRequest(context, this.separator, requestCode, "CC", this.requestData, this.deviceInfo, this.suffix.length(), 0);
            // The raw reader bytes are handed to StringUtils.wipe once nothing more is read from
            // them.
            StringUtils.wipe(data);
        } else {
            this.isChipCard = false;
            // A byte 6 of -29 selects the extended layout, whose header fields sit two bytes later
            // than in the plain track layout below.
            if (-29 == data[6]) {
                buildFromExtendedTrackData(data);
                // The two bytes at 11 give a header length that later locates the device info
                // block: its two-byte length sits at headerLength + 13, so a header length of 200
                // puts the length at 213 and the block at 215.
                int headerLength = ByteFieldReader.readInt(data, 11, 2);
                ByteFieldReader.readInt(data, 13, 2);
                ByteFieldReader.decode(data);
                ByteFieldReader.readAscii(data, 15, 4);
                ByteFieldReader.readAscii(data, 19, 2);
                // Two ASCII digits at 21 give the length of a variable field starting at 23, and
                // the one-character entry type follows that field; for example a length of 16 puts
                // the entry type at 39.
                int fieldLength = Integer.parseInt(ByteFieldReader.readAscii(data, 21, 2));
                ByteFieldReader.readAscii(data, 23, fieldLength);
                int typeCodeOffset = fieldLength + 23;
                this.entryType = StringUtils.readCString(data, typeCodeOffset, 1);
                int responseCodeOffset = OffsetCalc.skip(typeCodeOffset, 1, data, 2, 2);
                Integer.parseInt(ByteFieldReader.readAscii(data, responseCodeOffset, 4));
                int encodedLengthOffset = responseCodeOffset + 4;
                // keyInfo and encryptedData are each preceded by a four-digit ASCII length; for
                // example "0032" means 32 characters of keyInfo followed by the next prefix 32
                // bytes later.
                int encodedLength = Integer.parseInt(ByteFieldReader.readAscii(data, encodedLengthOffset, 4));
                int encodedOffset = encodedLengthOffset + 4;
                this.keyInfo = StringUtils.readCString(data, encodedOffset, encodedLength);
                int base64LengthOffset = encodedOffset + encodedLength;
                int base64Length = Integer.parseInt(ByteFieldReader.readAscii(data, base64LengthOffset, 4));
                int base64Offset = base64LengthOffset + 4;
                String base64Text = ByteFieldReader.readAscii(data, base64Offset, base64Length);
                StringUtils.copyRange(data, base64Offset, base64Length);
                new String(Base64.decode(base64Text, Base64.NO_WRAP));
                // encryptedData keeps the Base64 text itself, and its length goes into the
                // request's second four-digit prefix.
                this.encryptedData = base64Text;
                int firstSkipOffset = base64Offset + base64Length;
                // The two following length-prefixed blocks are not kept; each length feeds
                // OffsetCalc.skip to reach the next offset, ending at the two-byte EMV length.
                int firstSkipLength = Integer.parseInt(ByteFieldReader.readAscii(data, firstSkipOffset, 4));
                int secondSkipOffset = OffsetCalc.skip(firstSkipOffset, 4, data, firstSkipLength, firstSkipLength);
                int secondSkipLength = Integer.parseInt(ByteFieldReader.readAscii(data, secondSkipOffset, 4));
                int emvLengthOffset = OffsetCalc.skip(secondSkipOffset, 4, data, secondSkipLength, secondSkipLength);
                int emvLength = ByteFieldReader.readInt(data, emvLengthOffset, 2);
                int emvOffset = emvLengthOffset + 2;
                // keyBytes receives the emvLength bytes that follow the two-byte length; the fixed
                // fields below are read from data at offsets counted from emvOffset.
                this.keyBytes = new byte[emvLength];
                System.arraycopy(data, emvOffset, this.keyBytes, 0, emvLength);
                ByteFieldReader.readAscii(data, emvOffset, 4);
                int firstFlagOffset = emvOffset + 4;
                ByteFieldReader.readAscii(data, firstFlagOffset, 1);
                int secondFlagOffset = firstFlagOffset + 1;
                ByteFieldReader.readAscii(data, secondFlagOffset, 1);
                int thirdFlagOffset = secondFlagOffset + 1;
                ByteFieldReader.readAscii(data, thirdFlagOffset, 1);
                int fourthFlagOffset = thirdFlagOffset + 1;
                ByteFieldReader.readAscii(data, fourthFlagOffset, 1);
                // Twelve bytes after the fourth one-byte flag come a 10-byte field and a 16-byte
                // field, so the backup fields begin at emvOffset + 46.
                int serialOffset = fourthFlagOffset + 1 + 12;
                ByteFieldReader.readAscii(data, serialOffset, 10);
                int blockOffset = serialOffset + 10;
                ByteFieldReader.readAscii(data, blockOffset, 16);
                int fieldYOffset = blockOffset + 16;
                this.fieldYBackup = ByteFieldReader.readAscii(data, fieldYOffset, 12);
                int refNumberOffset = fieldYOffset + 12;
                this.refNumberBackup = ByteFieldReader.readAscii(data, refNumberOffset, 2);
                int merchantNameOffset = refNumberOffset + 2;
                this.merchantNameBackup = ByteFieldReader.readAscii(data, merchantNameOffset, 1);
                if (this.merchantNameBackup.isEmpty()) {
                    this.merchantNameBackup = StringUtils.repeatSpace(1);
                }
                int terminalIdOffset = merchantNameOffset + 1;
                this.terminalIdBackup = ByteFieldReader.readAscii(data, terminalIdOffset, 2);
                int batchNoOffset = terminalIdOffset + 2;
                this.batchNoBackup = ByteFieldReader.readAscii(data, batchNoOffset, 16);
                int traceNoOffset = batchNoOffset + 16;
                this.traceNoBackup = ByteFieldReader.readAscii(data, traceNoOffset, 1);
                int cardDataOffset = traceNoOffset + 1;
                // Card, chip and reserved fields are taken as text at their full widths of 64, 32
                // and 40, unlike the chip path, which builds them from hex.
                String cardData = ByteFieldReader.readAscii(data, cardDataOffset, 64);
                int chipDataOffset = cardDataOffset + 64;
                String chipData = ByteFieldReader.readAscii(data, chipDataOffset, 32);
                int reservedOffset = chipDataOffset + 32;
                String reservedData = ByteFieldReader.readAscii(data, reservedOffset, 40);
                int emvField01Offset = reservedOffset + 40;
                // Sixteen fields with widths 16, 2, 8, 4, 10, 6, 2, 4, 6, 6, 2, 8, 2, 4, 4, 4 take
                // 88 characters in all and are appended in this order to authCodeBackup.
                String emvField01 = ByteFieldReader.readAscii(data, emvField01Offset, 16);
                int emvField02Offset = emvField01Offset + 16;
                String emvField02 = ByteFieldReader.readAscii(data, emvField02Offset, 2);
                int emvField03Offset = emvField02Offset + 2;
                String emvField03 = ByteFieldReader.readAscii(data, emvField03Offset, 8);
                int emvField04Offset = emvField03Offset + 8;
                String emvField04 = ByteFieldReader.readAscii(data, emvField04Offset, 4);
                int emvField05Offset = emvField04Offset + 4;
                String emvField05 = ByteFieldReader.readAscii(data, emvField05Offset, 10);
                int emvField06Offset = emvField05Offset + 10;
                String emvField06 = ByteFieldReader.readAscii(data, emvField06Offset, 6);
                int emvField07Offset = emvField06Offset + 6;
                String emvField07 = ByteFieldReader.readAscii(data, emvField07Offset, 2);
                int emvField08Offset = emvField07Offset + 2;
                String emvField08 = ByteFieldReader.readAscii(data, emvField08Offset, 4);
                int emvField09Offset = emvField08Offset + 4;
                String emvField09 = ByteFieldReader.readAscii(data, emvField09Offset, 6);
                int emvField10Offset = emvField09Offset + 6;
                String emvField10 = ByteFieldReader.readAscii(data, emvField10Offset, 6);
                int emvField11Offset = emvField10Offset + 6;
                String emvField11 = ByteFieldReader.readAscii(data, emvField11Offset, 2);
                int emvField12Offset = emvField11Offset + 2;
                String emvField12 = ByteFieldReader.readAscii(data, emvField12Offset, 8);
                int emvField13Offset = emvField12Offset + 8;
                String emvField13 = ByteFieldReader.readAscii(data, emvField13Offset, 2);
                int emvField14Offset = emvField13Offset + 2;
                String emvField14 = ByteFieldReader.readAscii(data, emvField14Offset, 4);
                int emvField15Offset = emvField14Offset + 4;
                String emvField15 = ByteFieldReader.readAscii(data, emvField15Offset, 4);
                int emvField16Offset = emvField15Offset + 4;
                String emvField16 = ByteFieldReader.readAscii(data, emvField16Offset, 4);
                // Only when refNumberBackup is "04" are 8 more characters read after the sixteenth
                // field; otherwise 8 spaces keep the width the same.
                String authData = this.refNumberBackup.equals("04") ? StringUtils.readCString(data, emvField16Offset + 4, 8) : StringUtils.repeatSpace(8);
                headerLength += 11;
                int deviceLengthOffset = headerLength + 2;
                int deviceInfoLength = ByteFieldReader.readInt(data, deviceLengthOffset, 2);
                this.deviceInfo = new DeviceInfoItem(data, deviceLengthOffset + 2, deviceInfoLength, 2);
                this.deviceInfo.setCatId(terminalConfig.terminalNumber);
                this.deviceInfo.setCompanyNum(terminalConfig.bizNumber);
                this.deviceInfo.setProductNum(terminalConfig.posNumber);
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(this.terminalIdBackup);
                messageBuilder.append(this.batchNoBackup);
                // When every read returns its full width, authCodeBackup is 2 + 16 + 1 + 64 + 32 +
                // 40 + 88 + 8 = 251 characters long.
                Concat.appendAll(messageBuilder, this.traceNoBackup, cardData, chipData, reservedData);
                Concat.appendAll(messageBuilder, emvField01, emvField02, emvField03, emvField04);
                Concat.appendAll(messageBuilder, emvField05, emvField06, emvField07, emvField08);
                Concat.appendAll(messageBuilder, emvField09, emvField10, emvField11, emvField12);
                Concat.appendAll(messageBuilder, emvField13, emvField14, emvField15, emvField16);
                this.authCodeBackup = messageBuilder.append(authData).toString();
                this.responseTextBackup = StringUtils.repeatSpace(24);
                new String();
                String encodedLengthText = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
                new String();
                String base64LengthText = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
                // Serial and product are each padded to 16 characters, and then Concat.padTo is
                // given the 344-character target for the whole block.
                this.requestData = this.deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length())
                        + this.deviceInfo.getProductNum() + StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length())
                        + encodedLengthText + this.keyInfo + base64LengthText + this.encryptedData;
                StringBuilder requestBuilder = new StringBuilder();
                requestBuilder.append(this.requestData);
                this.requestData = Concat.padTo(this.requestData, 344, requestBuilder);
                String requestCode;
                if (isCancel) {
                    // extras is dereferenced here before the null check below, so a cancel needs
                    // extras to be present.
                    this.originalApprovalNumber = (String) extras.get("APPROVAL_NUM_CANCEL");
                    if (this.originalApprovalNumber.length() < 12) {
                        StringBuilder approvalBuilder = new StringBuilder();
                        approvalBuilder.append(this.originalApprovalNumber);
                        this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, approvalBuilder);
                    }
                    this.originalTransactionDate = (String) extras.get("APPROVAL_DATE_CANCEL");
                    this.separator = (String) extras.get("TYPE_CANCEL");
                    requestCode = "S2";
                } else {
                    requestCode = "S1";
                }
                if (extras != null) {
                    setAdditionalData((String) extras.get("USC_MUF"));
                }
                // The body is built from the fields set above, and its length sizes the
                // CardTerminalRequest frame.
                this.suffix = buildMessage();
                this.terminal = new CardTerminalRequest(context, this.separator, requestCode, "CC", this.requestData, this.deviceInfo, this.suffix.length(), 0);
                StringUtils.wipe(data);
            } else {
                // Plain track layout: a PIN block is present only when byte 6 is -27 and byte 9 is
                // 17, and every header field sits two bytes earlier than in the extended layout.
                buildFromTrackData(data);
                boolean hasPinBlock = -27 == data[6] && 17 == data[9];
                ByteFieldReader.readInt(data, 11, 2);
                ByteFieldReader.decode(data);
                ByteFieldReader.readAscii(data, 13, 4);
                // These two ASCII characters are kept for sendPinResponse, which parses them as an
                // integer.
                String sequenceText = ByteFieldReader.readAscii(data, 17, 2);
                int fieldLength = Integer.parseInt(ByteFieldReader.readAscii(data, 19, 2));
                ByteFieldReader.readAscii(data, 21, fieldLength);
                int typeCodeOffset = fieldLength + 21;
                // With a field length of 16 read at 19, the variable field spans 21 to 36 and the
                // entry type sits at 37.
                this.entryType = StringUtils.readCString(data, typeCodeOffset, 1);
                int responseCodeOffset = OffsetCalc.skip(typeCodeOffset, 1, data, 2, 2);
                Integer.parseInt(ByteFieldReader.readAscii(data, responseCodeOffset, 4));
                int encodedLengthOffset = responseCodeOffset + 4;
                int encodedLength = Integer.parseInt(ByteFieldReader.readAscii(data, encodedLengthOffset, 4));
                int encodedOffset = encodedLengthOffset + 4;
                this.keyInfo = StringUtils.readCString(data, encodedOffset, encodedLength);
                int base64LengthOffset = encodedOffset + encodedLength;
                int base64Length = Integer.parseInt(ByteFieldReader.readAscii(data, base64LengthOffset, 4));
                int base64Offset = base64LengthOffset + 4;
                String base64Text = ByteFieldReader.readAscii(data, base64Offset, base64Length);
                StringUtils.copyRange(data, base64Offset, base64Length);
                new String(Base64.decode(base64Text, Base64.NO_WRAP));
                this.encryptedData = base64Text;
                int firstSkipOffset = base64Offset + base64Length;
                int firstSkipLength = Integer.parseInt(ByteFieldReader.readAscii(data, firstSkipOffset, 4));
                int secondSkipOffset = OffsetCalc.skip(firstSkipOffset, 4, data, firstSkipLength, firstSkipLength);
                int secondSkipLength = Integer.parseInt(ByteFieldReader.readAscii(data, secondSkipOffset, 4));
                int emvLengthOffset = OffsetCalc.skip(secondSkipOffset, 4, data, secondSkipLength, secondSkipLength);
                int emvLength = ByteFieldReader.readInt(data, emvLengthOffset, 2);
                int emvOffset = emvLengthOffset + 2;
                this.keyBytes = new byte[emvLength];
                System.arraycopy(data, emvOffset, this.keyBytes, 0, emvLength);
                ByteFieldReader.readAscii(data, emvOffset, 4);
                int firstFlagOffset = emvOffset + 4;
                ByteFieldReader.readAscii(data, firstFlagOffset, 1);
                int secondFlagOffset = firstFlagOffset + 1;
                ByteFieldReader.readAscii(data, secondFlagOffset, 1);
                int thirdFlagOffset = secondFlagOffset + 1;
                ByteFieldReader.readAscii(data, thirdFlagOffset, 1);
                int fourthFlagOffset = thirdFlagOffset + 1;
                ByteFieldReader.readAscii(data, fourthFlagOffset, 1);
                int serialOffset = fourthFlagOffset + 1 + 12;
                ByteFieldReader.readAscii(data, serialOffset, 10);
                int blockOffset = serialOffset + 10;
                ByteFieldReader.readAscii(data, blockOffset, 16);
                int fieldYOffset = blockOffset + 16;
                this.fieldYBackup = ByteFieldReader.readAscii(data, fieldYOffset, 12);
                int refNumberOffset = fieldYOffset + 12;
                this.refNumberBackup = ByteFieldReader.readAscii(data, refNumberOffset, 2);
                int merchantNameOffset = refNumberOffset + 2;
                this.merchantNameBackup = ByteFieldReader.readAscii(data, merchantNameOffset, 1);
                if (this.merchantNameBackup.isEmpty()) {
                    this.merchantNameBackup = StringUtils.repeatSpace(1);
                }
                int terminalIdOffset = merchantNameOffset + 1;
                this.terminalIdBackup = ByteFieldReader.readAscii(data, terminalIdOffset, 2);
                int batchNoOffset = terminalIdOffset + 2;
                this.batchNoBackup = ByteFieldReader.readAscii(data, batchNoOffset, 16);
                int traceNoOffset = batchNoOffset + 16;
                this.traceNoBackup = ByteFieldReader.readAscii(data, traceNoOffset, 1);
                int cardDataOffset = traceNoOffset + 1;
                String cardData = ByteFieldReader.readAscii(data, cardDataOffset, 64);
                int chipDataOffset = cardDataOffset + 64;
                String chipData = ByteFieldReader.readAscii(data, chipDataOffset, 32);
                int reservedOffset = chipDataOffset + 32;
                String reservedData = ByteFieldReader.readAscii(data, reservedOffset, 40);
                int emvField01Offset = reservedOffset + 40;
                String emvField01 = ByteFieldReader.readAscii(data, emvField01Offset, 16);
                int emvField02Offset = emvField01Offset + 16;
                String emvField02 = ByteFieldReader.readAscii(data, emvField02Offset, 2);
                int emvField03Offset = emvField02Offset + 2;
                String emvField03 = ByteFieldReader.readAscii(data, emvField03Offset, 8);
                int emvField04Offset = emvField03Offset + 8;
                String emvField04 = ByteFieldReader.readAscii(data, emvField04Offset, 4);
                int emvField05Offset = emvField04Offset + 4;
                String emvField05 = ByteFieldReader.readAscii(data, emvField05Offset, 10);
                int emvField06Offset = emvField05Offset + 10;
                String emvField06 = ByteFieldReader.readAscii(data, emvField06Offset, 6);
                int emvField07Offset = emvField06Offset + 6;
                String emvField07 = ByteFieldReader.readAscii(data, emvField07Offset, 2);
                int emvField08Offset = emvField07Offset + 2;
                String emvField08 = ByteFieldReader.readAscii(data, emvField08Offset, 4);
                int emvField09Offset = emvField08Offset + 4;
                String emvField09 = ByteFieldReader.readAscii(data, emvField09Offset, 6);
                int emvField10Offset = emvField09Offset + 6;
                String emvField10 = ByteFieldReader.readAscii(data, emvField10Offset, 6);
                int emvField11Offset = emvField10Offset + 6;
                String emvField11 = ByteFieldReader.readAscii(data, emvField11Offset, 2);
                int emvField12Offset = emvField11Offset + 2;
                String emvField12 = ByteFieldReader.readAscii(data, emvField12Offset, 8);
                int emvField13Offset = emvField12Offset + 8;
                String emvField13 = ByteFieldReader.readAscii(data, emvField13Offset, 2);
                int emvField14Offset = emvField13Offset + 2;
                String emvField14 = ByteFieldReader.readAscii(data, emvField14Offset, 4);
                int emvField15Offset = emvField14Offset + 4;
                String emvField15 = ByteFieldReader.readAscii(data, emvField15Offset, 4);
                int emvField16Offset = emvField15Offset + 4;
                String emvField16 = ByteFieldReader.readAscii(data, emvField16Offset, 4);
                String authData = this.refNumberBackup.equals("04") ? StringUtils.readCString(data, emvField16Offset + 4, 8) : StringUtils.repeatSpace(8);
                // The device info block follows the header; a PIN block adds 10 bytes before it
                int deviceBlockOffset = ByteFieldReader.readInt(data, 11, 2) + 13;
                int deviceLengthOffset = OffsetCalc.sum(deviceBlockOffset, 2, StringUtils.readInt32(data, deviceBlockOffset, 2), 2) + (hasPinBlock ? 10 : 0);
                StringUtils.copyRange(data, deviceLengthOffset, 2);
                int deviceInfoLength = ByteFieldReader.readInt(data, deviceLengthOffset, 2);
                this.deviceInfo = new DeviceInfoItem(data, deviceLengthOffset + 2, deviceInfoLength, 2);
                this.deviceInfo.setCatId(terminalConfig.terminalNumber);
                this.deviceInfo.setCompanyNum(terminalConfig.bizNumber);
                this.deviceInfo.setProductNum(terminalConfig.posNumber);
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(this.terminalIdBackup);
                messageBuilder.append(this.batchNoBackup);
                Concat.appendAll(messageBuilder, this.traceNoBackup, cardData, chipData, reservedData);
                Concat.appendAll(messageBuilder, emvField01, emvField02, emvField03, emvField04);
                Concat.appendAll(messageBuilder, emvField05, emvField06, emvField07, emvField08);
                Concat.appendAll(messageBuilder, emvField09, emvField10, emvField11, emvField12);
                Concat.appendAll(messageBuilder, emvField13, emvField14, emvField15, emvField16);
                // authCodeBackup uses the same field order and widths as on the extended path.
                this.authCodeBackup = messageBuilder.append(authData).toString();
                this.responseTextBackup = StringUtils.repeatSpace(24);
                new String();
                String encodedLengthText = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
                new String();
                String base64LengthText = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
                this.requestData = this.deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length())
                        + this.deviceInfo.getProductNum() + StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length())
                        + encodedLengthText + this.keyInfo + base64LengthText + this.encryptedData;
                StringBuilder requestBuilder = new StringBuilder();
                requestBuilder.append(this.requestData);
                this.requestData = Concat.padTo(this.requestData, 344, requestBuilder);
                String requestCode;
                if (isCancel) {
                    this.originalApprovalNumber = (String) extras.get("APPROVAL_NUM_CANCEL");
                    if (this.originalApprovalNumber.length() < 12) {
                        StringBuilder approvalBuilder = new StringBuilder();
                        approvalBuilder.append(this.originalApprovalNumber);
                        this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, approvalBuilder);
                    }
                    this.originalTransactionDate = (String) extras.get("APPROVAL_DATE_CANCEL");
                    this.separator = (String) extras.get("TYPE_CANCEL");
                    requestCode = "S2";
                } else {
                    requestCode = "S1";
                }
                if (extras != null) {
                    setAdditionalData((String) extras.get("USC_MUF"));
                }
                this.suffix = buildMessage();
                this.terminal = new CardTerminalRequest(context, this.separator, requestCode, "CC", this.requestData, this.deviceInfo, this.suffix.length(), 0);
                // The PIN response replaces the suffix and terminal built just above, using S7 for
                // an approval and S8 for a cancel. It must run before data is wiped, because
                // DevicePinEventItem reads its PIN data from that array.
                if (hasPinBlock) {
                    sendPinResponse(sequenceText, new DevicePinEventItem(753699, data, true).getPinData(), !isCancel);
                }
                StringUtils.wipe(data);
            }
        }
        StringUtils.wipe(data);
    }

    @Override
    public final void clear() {
        // requestData is this class's own field, so it is cleared here before the superclass
        // clears the rest.
        this.requestData = null;
        super.clear();
    }

    @Override
    public final void parseResponse(byte[] data) {
        // The superclass runs first; terminal.resultCode is read only after it returns.
        super.parseResponse(data);
        // Clears card fields from a "0000" response
        if (this.terminal.resultCode.equals("0000") && data.length > 1720) {
            // The four ranges are contiguous and together cover offsets 1719 through 2270 of the
            // response.
            StringUtils.wipe(data, 1719, 2);
            StringUtils.wipe(data, 1721, 8);
            StringUtils.wipe(data, 1729, 32);
            StringUtils.wipe(data, 1761, 510);
        }
        // Runs for every response, whatever its result code.
        StringUtils.wipe(data);
    }

    @Override
    public final void prepare() {
        // The message is built only to measure its length; suffix keeps its earlier value, and
        // this frame carries separator "7", code S2 and an empty request block.
        String message = buildMessage();
        this.terminal = new CardTerminalRequest(this.appContext, "7", "S2", "CC", "", this.deviceInfo, message.length(), 0);
    }

    public final void sendPinResponse(String sequenceText, byte[] pinData, boolean isApproval) {
        // The sequence text must parse as an integer, or a NumberFormatException is thrown; for
        // example "03" gives a cancelReason of "53".
        this.cancelReason = Integer.toString(Integer.parseInt(sequenceText) + 50);
        if (this.isChipCard) {
            // The PIN bytes become a hex string in pointCardNumber before ByteFieldReader.encode
            // is applied to the array, so the later encode does not change the stored text.
            this.pointCardNumber = StringUtils.bytesToHex(pinData);
        } else {
            this.pointCardNumber = StringUtils.bytesToHex(pinData);
        }
        ByteFieldReader.encode(pinData);
        String requestCode = isApproval ? "S7" : "S8";
        // Rebuilds the body so that the new cancelReason and pointCardNumber are included, then
        // reframes it with the same separator and requestData.
        this.suffix = buildMessage();
        this.terminal = new CardTerminalRequest(this.appContext, this.separator, requestCode, "CC", this.requestData, this.deviceInfo, this.suffix.length(), 0);
    }

    /**
     * The signature (on-screen or from the pad) follows the body, its four-digit length after it;
     * the request is framed again with the same message code so the header's length counts it.
     */
    public final void addSignData(String signData) {
        // For example 1200 characters of signature add the text "1200"; this reads
        // terminal.messageCode, so a terminal must already have been built.
        this.suffix = this.suffix + signData + String.format("%04d", signData.length());
        this.terminal = new CardTerminalRequest(this.appContext, this.separator, this.terminal.messageCode, "CC", this.requestData, this.deviceInfo, this.suffix.length(), 0);
    }

    /**
     * Joins the fields with no separators, so the layout relies on each field already having its
     * fixed width; a null field appears as the text "null", as StringBuilder does. The last five
     * fields are the ones set in the constructor.
     */
    public final String buildMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.track2);
        sb.append(this.entryType);
        sb.append(this.installmentText);
        sb.append(this.currencyCode);
        sb.append(this.amountText);
        sb.append(this.reservedAmountText);
        sb.append(this.otherAmountText);
        sb.append(this.originalApprovalNumber);
        sb.append(this.originalTransactionDate);
        sb.append(this.cancelReason);
        sb.append(this.pointCardNumber);
        sb.append(this.pointCardExpiry);
        sb.append(this.serviceFlag);
        sb.append(this.cashReceiptNumber);
        sb.append(this.serviceAmountText);
        sb.append(this.additionalCode);
        sb.append(this.additionalData);
        sb.append(this.memberInfo);
        sb.append(this.merchantData);
        sb.append(this.optionData);
        sb.append(this.taxAmountText);
        sb.append(this.tipAmountText);
        sb.append(this.terminalOption);
        sb.append(this.printOption);
        sb.append(this.fieldYBackup);
        sb.append(this.refNumberBackup);
        sb.append(this.merchantNameBackup);
        sb.append(this.authCodeBackup);
        sb.append(this.responseTextBackup);
        return sb.toString();
    }
}
