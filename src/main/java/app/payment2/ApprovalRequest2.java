/*
 * Builds a card-approval request message in one of three ways: from track text with keyed entry,
 * from ready-made track text with device info supplied by the caller, or by parsing a binary
 * reader buffer in an encrypted, extended or plain layout. Each constructor fills the inherited
 * message fields and builds the body with buildPayload. Only then does it create the
 * CardTerminalRequest header, because the header is sized from the body's length. Cancel requests
 * copy the original approval number, date and separator out of the response map. The byte buffers
 * received by parseResponse and the binary constructor are handed to StringUtils.wipe once their
 * fields have been copied out.
 */
package app.payment2;
import codec.ByteFieldReader;
import fields.FieldUtils;

import text.Concat;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import amount.Amount2;
import com.briberel.win4pos.device.DeviceInfoItem;
import app.payment.core.StringUtils;

import java.util.HashMap;

/**
 * 온라인 승인 요청 전문 Class.
 */
public final class ApprovalRequest2 extends ReceiptData {

    /**
     * Context given to every CardTerminalRequest built here, including the one rebuilt later by
     * prepare.
     */
    public final Context appContext;
    /**
     * Tag for the Log.d length messages in buildPayload and in the binary constructor.
     */
    public final String logTag = ApprovalRequest2.class.getSimpleName();
    /**
     * Set only by the binary constructor; true means the buffer went through
     * buildFromEncryptedTrack and entry type "S".
     */
    public boolean secureMode = false;

    /**
     * Keyed-entry ("K") request from track text. The message type is chosen as follows. A
     * card-affirm request that is not a cancel gets "D7". A card-affirm cancel gets "D8" when
     * StringUtils.checkTrack accepts the track, else "D2". Otherwise the type is "D1", or "D2" for
     * a cancel. Example: cardAffirm=true, cancel=true with a track that checkTrack rejects gives
     * "D2".
     */
    public ApprovalRequest2(Context context, TerminalConfig deviceConfig, boolean cancel, boolean cardAffirm, Amount2 amount2, int lineNo, String trackData, HashMap<String, String> responseMap) {
        this.amounts = amount2;
        this.installment = lineNo;
        this.appContext = context;
        // Fields assigned after this call take precedence over anything it sets for the same
        // fields.
        buildFromReference(trackData, false);
        this.entryType = "K";
        // Empty acquirer block; this path sends no key or encrypted data in the header.
        this.acquirerIdBackup = "";
        String transType;
        if (cardAffirm) {
            if (!cancel) {
                transType = "D7";
            } else {
                transType = StringUtils.checkTrack(trackData) ? "D8" : "D2";
            }
        } else {
            transType = cancel ? "D2" : "D1";
        }
        // On a cancel, responseMap must be non-null and hold these keys, since the approval number
        // is read and measured before any null check.
        if (cancel) {
            this.originalApprovalNumber = responseMap.get("APPROVAL_NUM_CANCEL");
            // Short approval numbers go through Concat.padTo with a target width of 12, so an
            // 8-character number is brought up to 12.
            if (this.originalApprovalNumber.length() < 12) {
                this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
            }
            this.originalTransactionDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
            this.separator = (String) responseMap.get("TYPE_CANCEL");
        }
        // The "USC_MUF" value is applied before buildPayload so that it can reach the body.
        if (responseMap != null) {
            setAdditionalData((String) responseMap.get("USC_MUF"));
        }
        // The body has to exist before the header below, which takes suffix.length() as its size.
        this.suffix = buildPayload();
        // A fresh DeviceInfoItem filled from the terminal config: business number, POS number and
        // terminal number.
        this.deviceInfo = new DeviceInfoItem();
        this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
        this.deviceInfo.setProductNum(deviceConfig.posNumber);
        this.deviceInfo.setCatId(deviceConfig.terminalNumber);
        this.terminal = new CardTerminalRequest(this.appContext, this.separator, transType, "CC", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
    }

    /**
     * Same flow for track text that is already prepared. Here the caller supplies the entry type
     * and the DeviceInfoItem, and the message type can only be "D1" or "D2".
     */
    public ApprovalRequest2(Context context, boolean cancel, Amount2 amount2, int lineNo, String transType, String text, DeviceInfoItem deviceInfoItem, HashMap<String, String> map) {
        this.amounts = amount2;
        this.installment = lineNo;
        this.appContext = context;
        buildFromTrackText(text);
        this.entryType = transType;
        this.acquirerIdBackup = "";
        String messageType = cancel ? "D2" : "D1";
        if (cancel) {
            this.originalApprovalNumber = (String) map.get("APPROVAL_NUM_CANCEL");
            if (this.originalApprovalNumber.length() < 12) {
                this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
            }
            this.originalTransactionDate = (String) map.get("APPROVAL_DATE_CANCEL");
            this.separator = (String) map.get("TYPE_CANCEL");
        }
        if (map != null) {
            setAdditionalData((String) map.get("USC_MUF"));
        }
        this.suffix = buildPayload();
        // Stores the caller's object by reference, so later changes to it are seen by this
        // request.
        this.deviceInfo = deviceInfoItem;
        this.terminal = new CardTerminalRequest(context, this.separator, messageType, "CC", this.acquirerIdBackup, deviceInfoItem, this.suffix.length(), 2147483646);
    }

    /**
     * Lets the parent parse the reply, then passes the buffer to StringUtils.wipe; callers should
     * treat the buffer as spent after this call.
     */
    @Override
    public final void parseResponse(byte[] data) {
        super.parseResponse(data);
        StringUtils.wipe(data);
    }

    /**
     * Replaces the header with fixed separator "7", type "D2" and an empty acquirer block. The
     * fresh payload is used only for its length; suffix keeps the value it had.
     */
    @Override
    public final void prepare() {
        String payload = buildPayload();
        this.terminal = new CardTerminalRequest(this.appContext, "7", "D2", "CC", "", this.deviceInfo, payload.length(), 0);
    }

    /**
     * Joins the inherited fields in a fixed order that sets each field's position in the body, so
     * inserting or reordering one shifts every later field. StringBuilder appends a null field as
     * the text "null".
     */
    public final String buildPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.track2).append(this.entryType).append(this.installmentText).append(this.currencyCode).append(this.amountText).append(this.reservedAmountText);
        sb.append(this.otherAmountText).append(this.originalApprovalNumber).append(this.originalTransactionDate).append(this.cancelReason).append(this.pointCardNumber).append(this.pointCardExpiry);
        sb.append(this.serviceFlag).append(this.cashReceiptNumber).append(this.serviceAmountText).append(this.additionalCode).append(this.additionalData).append(this.memberInfo);
        sb.append(this.merchantData).append(this.optionData).append(this.taxAmountText);
        sb.append(this.tipAmountText).append(this.terminalOption).append(this.printOption);
        // Only the body length is logged, never its content.
        Log.d(this.logTag, "ms\uce74\ub4dc\uc2b9\uc778\uc804\ubb38 \uae38\uc774 : " + sb.length());
        return sb.toString();
    }

    /**
     * Parses a binary reader buffer. If secure is set, the encrypted path is used. Otherwise a
     * byte value of -29 at index 6 selects the extended layout, and anything else falls to the
     * plain layout. All three paths end the same way: message type "D1", or "D2" for a cancel, a
     * 344-wide acquirer block, the body, and then the header.
     */
    public ApprovalRequest2(int lineNo, Context context, Amount2 amount2, TerminalConfig deviceConfig, HashMap<String, String> responseMap, boolean secure, boolean cancel, byte[] data) {
        this.amounts = amount2;
        this.installment = lineNo;
        this.appContext = context;
        this.secureMode = secure;
        if (secure) {
            // The blockOffset, thirdBlockLength, keyInfo and encryptedData fields are read
            // straight after this call.
            buildFromEncryptedTrack(data);
            this.entryType = "S";
            // Device info is parsed from thirdBlockLength bytes at blockOffset. The config values
            // then overwrite CAT id, business number and product number.
            this.deviceInfo = new DeviceInfoItem(data, this.blockOffset, this.thirdBlockLength, 2);
            this.deviceInfo.setCatId(deviceConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
            this.deviceInfo.setProductNum(deviceConfig.posNumber);
            // Right-pads the product number to 16 with StringUtils.padding; a 10-character number
            // gets 6 more.
            String productField = this.deviceInfo.getProductNum() + StringUtils.padding(16 - this.deviceInfo.getProductNum().length());
            new String();
            // Four-digit zero-padded length prefix; a 40-character keyInfo gives "0040".
            String dataLength = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
            new String();
            String base64Length = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
            // Acquirer block: dongle serial, 6 spaces, 16-wide product field, prefixed keyInfo,
            // prefixed encryptedData, then spaces numbering 344 - (data + key + 40). Example: key
            // 40 and data 200 give 64 fill spaces. The total works out to the serial length plus
            // 334, so it is exactly 344 when the serial has 10 characters.
            this.acquirerIdBackup = new StringBuilder().append(this.deviceInfo.getDongleSerial()).append(StringUtils.repeatSpace(6)).append(productField).append(dataLength).append(this.keyInfo).append(base64Length).append(this.encryptedData).append(StringUtils.repeatSpace(344 - (this.encryptedData.length() + (this.keyInfo.length() + 36 + 4)))).toString();
            String transType;
            // Cancel fields come from responseMap just as in the other constructors.
            if (cancel) {
                this.originalApprovalNumber = (String) responseMap.get("APPROVAL_NUM_CANCEL");
                if (this.originalApprovalNumber.length() < 12) {
                    this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
                }
                this.originalTransactionDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
                this.separator = (String) responseMap.get("TYPE_CANCEL");
                transType = "D2";
            } else {
                transType = "D1";
            }
            if (responseMap != null) {
                setAdditionalData((String) responseMap.get("USC_MUF"));
            }
            this.suffix = buildPayload();
            this.terminal = new CardTerminalRequest(context, this.separator, transType, "CC", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
        } else if (-29 == data[6]) {
            buildFromExtendedTrackData(data);
            int infoStart = ByteFieldReader.readInt(data, 11, 2);
            ByteFieldReader.readInt(data, 13, 2);
            ByteFieldReader.inspect(data);
            ByteFieldReader.readString(data, 15, 4);
            ByteFieldReader.readString(data, 19, 2);
            // Two-digit ASCII length of the variable field starting at 23; "08" puts the entry
            // type at offset 31.
            int length = Integer.parseInt(ByteFieldReader.readString(data, 21, 2));
            ByteFieldReader.readString(data, 23, length);
            int offset = length + 23;
            this.entryType = StringUtils.readCString(data, offset, 1);
            offset = FieldUtils.skip(offset, 1, data, 2, 2);
            // From here, each value is preceded by a 4-digit ASCII length; offset is advanced by 4
            // past the prefix and then by the value's length.
            Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            this.keyInfo = StringUtils.readCString(data, offset, length);
            offset += length;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            String encoded = ByteFieldReader.readString(data, offset, length);
            String tag = this.logTag;
            new String(Base64.decode(encoded, Base64.NO_WRAP));
            // Kept as Base64 text, and its length is the one prefixed in the acquirer block.
            this.encryptedData = encoded;
            offset += length;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset = FieldUtils.skip(offset, 4, data, length, length);
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset = FieldUtils.skip(offset, 4, data, length, length);
            // Two-byte binary length, followed by that many raw key bytes copied into keyBytes.
            length = ByteFieldReader.readInt(data, offset, 2);
            offset += 2;
            this.keyBytes = new byte[length];
            System.arraycopy(data, offset, this.keyBytes, 0, length);
            ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            // Advances past the one-byte field and 12 further bytes.
            offset += 1 + 12;
            ByteFieldReader.readString(data, offset, 10);
            offset += 10;
            ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            // Fixed-width fields are copied into the backup fields: 12, 2, 1, 2, 16 and 1
            // characters wide.
            this.fieldYBackup = StringUtils.readCString(data, offset, 12);
            offset += 12;
            this.refNumberBackup = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            this.merchantNameBackup = ByteFieldReader.readString(data, offset, 1);
            // An empty read becomes one padding character so the one-wide field keeps its width.
            if (this.merchantNameBackup.isEmpty()) {
                this.merchantNameBackup = StringUtils.padding(1);
            }
            offset += 1;
            this.terminalIdBackup = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            this.batchNoBackup = ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            this.traceNoBackup = ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            // Twenty fixed-width chunks, in wire order, that are joined back into authCodeBackup
            // below.
            String chunk64 = ByteFieldReader.readString(data, offset, 64);
            offset += 64;
            String chunk32 = ByteFieldReader.readString(data, offset, 32);
            offset += 32;
            String chunk40 = ByteFieldReader.readString(data, offset, 40);
            offset += 40;
            String chunk16 = ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            String chunk2 = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk8 = ByteFieldReader.readString(data, offset, 8);
            offset += 8;
            String chunk4 = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk10 = ByteFieldReader.readString(data, offset, 10);
            offset += 10;
            String chunk6 = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk2b = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk4b = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk6b = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk6c = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk2c = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk8b = ByteFieldReader.readString(data, offset, 8);
            offset += 8;
            String chunk2d = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk4c = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk4d = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk4e = ByteFieldReader.readString(data, offset, 4);
            // Offset is not advanced after chunk4e, so the 8 extra characters read when
            // refNumberBackup is "04" start at offset + 4.
            String optionalPart = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(data, offset + 4, 8) : "";
            // The info block is found from the header value, not the running offset: length at
            // value + 13, block two bytes later. A value of 500 puts the length at 513 and the
            // block at 515.
            infoStart += 11;
            int infoOffset = infoStart + 2;
            int infoLength = ByteFieldReader.readInt(data, infoOffset, 2);
            this.deviceInfo = new DeviceInfoItem(data, infoOffset + 2, infoLength, 2);
            this.deviceInfo.setCatId(deviceConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
            this.deviceInfo.setProductNum(deviceConfig.posNumber);
            // authCodeBackup is terminalIdBackup and batchNoBackup, then the twenty-one values
            // from traceNoBackup to chunk4e appended through FieldUtils.appendFour, then the
            // optional part.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.terminalIdBackup);
            stringBuilder.append(this.batchNoBackup);
            FieldUtils.appendFour(stringBuilder, this.traceNoBackup, chunk64, chunk32, chunk40);
            FieldUtils.appendFour(stringBuilder, chunk16, chunk2, chunk8, chunk4);
            FieldUtils.appendFour(stringBuilder, chunk10, chunk6, chunk2b, chunk4b);
            FieldUtils.appendFour(stringBuilder, chunk6b, chunk6c, chunk2c, chunk8b);
            FieldUtils.appendFour(stringBuilder, chunk2d, chunk4c, chunk4d, chunk4e);
            this.authCodeBackup = stringBuilder.append(optionalPart).toString();
            // The pad length is 32 minus the optional part's length: 24 when that part has 8
            // characters, 32 when it is empty.
            this.responseTextBackup = StringUtils.padding(32 - optionalPart.length());
            new String();
            String dataLength = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
            new String();
            String base64Length = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
            // Serial and product number are each padded to 16, followed by the length-prefixed
            // keyInfo and encryptedData. Example: 16+16+4+40+4+200 = 280 characters before
            // FieldUtils.padTo widens it toward 344.
            this.acquirerIdBackup = new StringBuilder().append(this.deviceInfo.getDongleSerial()).append(StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length())).append(this.deviceInfo.getProductNum()).append(StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length())).append(dataLength).append(this.keyInfo).append(base64Length).append(this.encryptedData).toString();
            this.acquirerIdBackup = FieldUtils.padTo(this.acquirerIdBackup, 344, new StringBuilder().append(this.acquirerIdBackup));
            String transType;
            if (cancel) {
                this.originalApprovalNumber = (String) responseMap.get("APPROVAL_NUM_CANCEL");
                if (this.originalApprovalNumber.length() < 12) {
                    this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
                }
                this.originalTransactionDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
                this.separator = (String) responseMap.get("TYPE_CANCEL");
                transType = "D2";
            } else {
                transType = "D1";
            }
            if (responseMap != null) {
                setAdditionalData((String) responseMap.get("USC_MUF"));
            }
            // The body again comes before the header, whose size is taken from it.
            this.suffix = buildPayload();
            Log.d(tag, "MS\uce74\ub4dc \uc2b9\uc778\uc804\ubb38 \uae38\uc774 : " + this.suffix.length());
            this.terminal = new CardTerminalRequest(context, this.separator, transType, "CC", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
            // The buffer is wiped only after every field, keyBytes and device info have been taken
            // from it.
            StringUtils.wipe(data);
        } else {
            // Plain layout, parsed like the extended one but with header offsets two lower. Here
            // the device-info block is located from the running offset.
            String tag = this.logTag;
            buildFromTrackData(data);
            ByteFieldReader.readInt(data, 11, 2);
            ByteFieldReader.inspect(data);
            ByteFieldReader.readString(data, 13, 4);
            ByteFieldReader.readString(data, 17, 2);
            int length = Integer.parseInt(ByteFieldReader.readString(data, 19, 2));
            ByteFieldReader.readString(data, 21, length);
            int offset = length + 21;
            this.entryType = StringUtils.readCString(data, offset, 1);
            offset = FieldUtils.skip(offset, 1, data, 2, 2);
            Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            this.keyInfo = StringUtils.readCString(data, offset, length);
            offset += length;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset += 4;
            String encoded = ByteFieldReader.readString(data, offset, length);
            new String(Base64.decode(encoded, Base64.NO_WRAP));
            this.encryptedData = encoded;
            offset += length;
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset = FieldUtils.skip(offset, 4, data, length, length);
            length = Integer.parseInt(ByteFieldReader.readString(data, offset, 4));
            offset = FieldUtils.skip(offset, 4, data, length, length);
            length = ByteFieldReader.readInt(data, offset, 2);
            offset += 2;
            this.keyBytes = new byte[length];
            System.arraycopy(data, offset, this.keyBytes, 0, length);
            ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            ByteFieldReader.readString(data, offset, 1);
            offset += 1 + 12;
            ByteFieldReader.readString(data, offset, 10);
            offset += 10;
            ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            this.fieldYBackup = StringUtils.readCString(data, offset, 12);
            offset += 12;
            this.refNumberBackup = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            this.merchantNameBackup = ByteFieldReader.readString(data, offset, 1);
            if (this.merchantNameBackup.isEmpty()) {
                this.merchantNameBackup = StringUtils.padding(1);
            }
            offset += 1;
            this.terminalIdBackup = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            this.batchNoBackup = ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            this.traceNoBackup = ByteFieldReader.readString(data, offset, 1);
            offset += 1;
            String chunk64 = ByteFieldReader.readString(data, offset, 64);
            offset += 64;
            String chunk32 = ByteFieldReader.readString(data, offset, 32);
            offset += 32;
            String chunk40 = ByteFieldReader.readString(data, offset, 40);
            offset += 40;
            String chunk16 = ByteFieldReader.readString(data, offset, 16);
            offset += 16;
            String chunk2 = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk8 = ByteFieldReader.readString(data, offset, 8);
            offset += 8;
            String chunk4 = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk10 = ByteFieldReader.readString(data, offset, 10);
            offset += 10;
            String chunk6 = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk2b = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk4b = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk6b = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk6c = ByteFieldReader.readString(data, offset, 6);
            offset += 6;
            String chunk2c = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk8b = ByteFieldReader.readString(data, offset, 8);
            offset += 8;
            String chunk2d = ByteFieldReader.readString(data, offset, 2);
            offset += 2;
            String chunk4c = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk4d = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            String chunk4e = ByteFieldReader.readString(data, offset, 4);
            offset += 4;
            // Offset already sits past chunk4e here, so the optional 8 characters start right at
            // it.
            String optionalPart = this.refNumberBackup.equals("04") ? ByteFieldReader.readString(data, offset, 8) : "";
            // FieldUtils.addOffsets gives the position of the two-byte block length, counted from
            // the end of chunk4e.
            int infoLengthOffset = FieldUtils.addOffsets(offset, 8, 24, 2);
            // The length and start are stored in fields because DeviceInfoItem is built from them
            // at once.
            this.thirdBlockLength = StringUtils.readInt32(data, infoLengthOffset, 2);
            this.blockOffset = infoLengthOffset + 2;
            this.deviceInfo = new DeviceInfoItem(data, this.blockOffset, this.thirdBlockLength, 2);
            this.deviceInfo.setCatId(deviceConfig.terminalNumber);
            this.deviceInfo.setCompanyNum(deviceConfig.bizNumber);
            this.deviceInfo.setProductNum(deviceConfig.posNumber);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.terminalIdBackup);
            stringBuilder.append(this.batchNoBackup);
            FieldUtils.appendFour(stringBuilder, this.traceNoBackup, chunk64, chunk32, chunk40);
            FieldUtils.appendFour(stringBuilder, chunk16, chunk2, chunk8, chunk4);
            FieldUtils.appendFour(stringBuilder, chunk10, chunk6, chunk2b, chunk4b);
            FieldUtils.appendFour(stringBuilder, chunk6b, chunk6c, chunk2c, chunk8b);
            FieldUtils.appendFour(stringBuilder, chunk2d, chunk4c, chunk4d, chunk4e);
            this.authCodeBackup = stringBuilder.append(optionalPart).toString();
            this.responseTextBackup = StringUtils.padding(32 - optionalPart.length());
            new String();
            String dataLength = String.format("%04d", new Object[]{Integer.valueOf(this.keyInfo.length())});
            new String();
            String base64Length = String.format("%04d", new Object[]{Integer.valueOf(this.encryptedData.length())});
            // Same 344-wide acquirer block as in the extended layout: two 16-wide padded
            // identifiers, then the length-prefixed key and data.
            this.acquirerIdBackup = new StringBuilder().append(this.deviceInfo.getDongleSerial()).append(StringUtils.repeatSpace(16 - this.deviceInfo.getDongleSerial().length())).append(this.deviceInfo.getProductNum()).append(StringUtils.repeatSpace(16 - this.deviceInfo.getProductNum().length())).append(dataLength).append(this.keyInfo).append(base64Length).append(this.encryptedData).toString();
            this.acquirerIdBackup = FieldUtils.padTo(this.acquirerIdBackup, 344, new StringBuilder().append(this.acquirerIdBackup));
            String transType;
            if (cancel) {
                this.originalApprovalNumber = (String) responseMap.get("APPROVAL_NUM_CANCEL");
                if (this.originalApprovalNumber.length() < 12) {
                    this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
                }
                this.originalTransactionDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
                this.separator = (String) responseMap.get("TYPE_CANCEL");
                transType = "D2";
            } else {
                transType = "D1";
            }
            if (responseMap != null) {
                setAdditionalData((String) responseMap.get("USC_MUF"));
            }
            // Built before the header for the same size reason.
            this.suffix = buildPayload();
            Log.d(tag, "MS\uce74\ub4dc \uc2b9\uc778\uc804\ubb38 \uae38\uc774 : " + this.suffix.length());
            this.terminal = new CardTerminalRequest(context, this.separator, transType, "CC", this.acquirerIdBackup, this.deviceInfo, this.suffix.length(), 0);
            StringUtils.wipe(data);
        }
        // Reached after every branch; for the secure path this is the only wipe of the buffer.
        StringUtils.wipe(data);
    }
}
