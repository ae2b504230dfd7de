/*
 * Holds the request fields for one card payment and the fields read back from the terminal's
 * reply. One build method fills the request text fields from one kind of card input: an encrypted
 * reader frame, a scrambled Base64 track frame in two layouts, plain track text, or a reference
 * number. Every build method reads amounts, so amounts must be set first, and every one ends by
 * calling setAmountFields. getTerminalMessage and getTerminalDetail return the terminal's payloads
 * with suffix appended. parseResponse passes the reply to the terminal and, for replies longer
 * than 1305 bytes, copies reply fields from fixed byte positions; clear resets terminal and
 * amounts and then sets both to null.
 */
package app.payment2;
import codec.ByteFieldReader;


import android.util.Base64;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.Objects;

import builders.BuilderOps;
import fields.FieldUtils;
import format.StringFormatter;
import strings.StringOps;
import amount.Amount;

/**
 * The class is not final, and clear, parseResponse and prepare are not final, so a subclass can
 * replace them; the build and formatting methods are final.
 */
public class ReceiptData {
    /**
     * receiptLine1 to receiptLine4 are read by parseResponse from consecutive 28-character slots
     * starting at reply byte 1586, and each build method except buildFromEncryptedTrack sets them
     * to empty strings.
     */
    public String receiptLine1;
    public String spare3;
    public String receiptLine2;
    public String spare4;
    public String receiptLine3;
    public String spare5;
    public String receiptLine4;
    public String spare6;
    public String reserved1;
    public String spare7;
    public String reserved2;
    public String spare8;
    public String reserved3;
    /**
     * setAmountFields fills taxAmountText and tipAmountText from amounts, so they change whenever
     * a build method runs.
     */
    public String taxAmountText;
    public String reserved4;
    public String tipAmountText;
    public String reserved5;
    /**
     * terminalOption and printOption are set to four-space text at the end of every build method.
     */
    public String terminalOption;
    public String reserved6;
    public String printOption;
    public String reserved7;
    /**
     * Holds the encrypted bytes copied out of the reader frame by buildFromEncryptedTrack;
     * unscramble runs on it before it is Base64-encoded into encryptedData, and clear passes it to
     * FieldUtils.wipe.
     */
    public byte[] encryptedBlock;
    public String reserved8;
    public byte[] spareBytes;
    public String reserved9;
    public String spareText;
    public String reserved10;
    public String reserved11;
    public String reserved12;

    // Lengths and offsets of the blocks inside the card reader frame.
    public int firstBlockLength;
    public int secondBlockLength;
    public int thirdBlockLength;
    public int blockOffset;
    /**
     * buildFromEncryptedTrack sets these offsets. Each one points at a length field, and the data
     * follows that field: one length byte for the track, two bytes for key info, encrypted data
     * and tail.
     */
    public int trackOffset;
    public int trackLength;
    public int keyInfoOffset;
    public int keyInfoLength;
    public int encryptedOffset;
    public int encryptedLength;
    public int tailOffset;
    /**
     * Appended to the terminal payload by getTerminalMessage and getTerminalDetail.
     */
    public String suffix;
    public int tailLength;
    /**
     * Must be non-null before parseResponse runs, because that method calls it without a check;
     * the two payload getters return an empty string when it is null.
     */
    public CardTerminalRequest terminal;
    /**
     * Card track text that every build method pads toward 37 characters; pan is taken from the
     * part before the first "=".
     */
    public String track2;
    /**
     * Source of the amount, other amount, service charge, tax and tip values; every build method
     * and setAmountFields dereference it without a null check.
     */
    public Amount amounts;
    public String keyInfo;
    public DeviceInfoItem deviceInfo;
    /**
     * Encoded with NO_PADDING and NO_WRAP, so the text has no trailing "=" characters and no line
     * breaks.
     */
    public String encryptedData;
    public String entryType;
    public String pan;
    public String installmentText;
    /**
     * maskedPan is derived from pan, except in buildFromReference, which sets it to the raw
     * reference text.
     */
    public String maskedPan;
    public String currencyCode;
    /**
     * Written into installmentText through padLeft with the two-zero pattern by each build method
     * except those in ReceiptStatus.
     */
    public int installment;
    public String amountText;
    public String transactionDateTime;
    public String reservedAmountText;
    public String approvalNumber;
    public String otherAmountText;
    public String merchantNumber;
    public String originalApprovalNumber;
    public String messageLine1;
    public String originalTransactionDate;
    public String messageLine2;
    public String cancelReason;
    public String cardName;
    public String pointCardNumber;
    public String issuerCode;
    public String pointCardExpiry;
    public String issuerName;
    public String serviceFlag;
    public String acquirerCode;
    public String cashReceiptNumber;
    public String acquirerName;
    public String serviceAmountText;
    public String terminalNumber;
    public String additionalCode;
    /**
     * Read by parseResponse from the 10 bytes at reply position 1457; clear leaves it as it is.
     */
    public String transactionNumber;
    public String additionalData;
    public String storeName;
    public String memberInfo;
    public String balanceAmount;
    public String merchantData;
    public String cardKind;
    public String optionData;
    public String serialNumber;
    public String spare1;
    public String referenceNumber;
    public String spare2;
    // Card-reader fields the subclasses copy into the request: the 344-character block sent in the
    // header, the chip or key bytes, and the parts of the chip record appended to the body.
    public String acquirerIdBackup;
    public byte[] keyBytes;
    public String fieldYBackup;
    public String refNumberBackup;
    public String merchantNameBackup;
    public String terminalIdBackup;
    public String batchNoBackup;
    public String traceNoBackup;
    public String authCodeBackup;
    public String responseTextBackup;
    /**
     * Evaluates to "ReceiptData" for instances of this class as well, because it uses the class
     * literal and not getClass().
     */
    public final String tag = ReceiptData.class.getSimpleName();
    /**
     * Starts as a single space; clear sets it to null and nothing shown here sets it again.
     */
    public String separator = " ";

    /**
     * Resets the owned terminal and amounts before dropping them, so those objects are cleared
     * even if other code still refers to them. After this call, any build method throws
     * NullPointerException until amounts is assigned again.
     */
    public void clear() {
        CardTerminalRequest cardTerminalRequest = this.terminal;
        if (cardTerminalRequest != null) {
            cardTerminalRequest.reset();
        }
        Amount amount = this.amounts;
        if (amount != null) {
            amount.clear();
        }
        this.terminal = null;
        this.amounts = null;
        this.referenceNumber = null;
        this.receiptLine4 = null;
        this.receiptLine3 = null;
        this.receiptLine2 = null;
        this.receiptLine1 = null;
        this.spareText = null;
        this.printOption = null;
        this.terminalOption = null;
        this.tipAmountText = null;
        this.taxAmountText = null;
        this.spare8 = null;
        this.spare7 = null;
        this.spare6 = null;
        this.spare5 = null;
        this.spare4 = null;
        this.spare3 = null;
        this.spare2 = null;
        this.spare1 = null;
        this.optionData = null;
        this.merchantData = null;
        this.memberInfo = null;
        this.additionalData = null;
        this.additionalCode = null;
        this.serviceAmountText = null;
        this.cashReceiptNumber = null;
        this.serviceFlag = null;
        this.pointCardExpiry = null;
        this.pointCardNumber = null;
        this.cancelReason = null;
        this.originalTransactionDate = null;
        this.originalApprovalNumber = null;
        this.otherAmountText = null;
        this.reservedAmountText = null;
        this.amountText = null;
        this.currencyCode = null;
        this.installmentText = null;
        this.entryType = null;
        this.encryptedData = null;
        this.keyInfo = null;
        this.track2 = null;
        this.serialNumber = null;
        this.balanceAmount = null;
        this.storeName = null;
        this.terminalNumber = null;
        this.acquirerName = null;
        this.acquirerCode = null;
        this.issuerName = null;
        this.issuerCode = null;
        this.cardName = null;
        this.messageLine2 = null;
        this.messageLine1 = null;
        this.merchantNumber = null;
        this.approvalNumber = null;
        this.transactionDateTime = null;
        this.maskedPan = null;
        this.pan = null;
        this.separator = null;
        this.suffix = null;
        // The two byte arrays are passed to FieldUtils.wipe; the lengths and offsets are then
        // zeroed so that the stale frame layout is not kept.
        FieldUtils.wipe(this.encryptedBlock);
        FieldUtils.wipe(this.spareBytes);
        this.tailLength = 0;
        this.tailOffset = 0;
        this.encryptedLength = 0;
        this.encryptedOffset = 0;
        this.keyInfoLength = 0;
        this.keyInfoOffset = 0;
        this.trackLength = 0;
        this.trackOffset = 0;
        this.installment = 0;
        // System.gc only asks the JVM to collect garbage; it does not guarantee that the collector
        // runs.
        System.gc();
    }

    /**
     * Parses an encrypted reader frame. It reads the block and field lengths, takes the track, key
     * info and encrypted bytes, derives pan and maskedPan, and fills the fixed-width request
     * fields. It leaves receiptLine1 to receiptLine4 unchanged, unlike the other build methods.
     */
    public final void buildFromEncryptedTrack(byte[] data) {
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
        // The amounts are formatted before anything else is parsed, so a missing amounts object
        // fails before the frame is read.
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        // The check is strictly greater than zero, so a zero or negative charge leaves serviceFlag
        // and serviceAmountText as the spaces set below.
        boolean hasServiceCharge = this.amounts.getServiceCharge().doubleValue() > 0.0;
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        ByteFieldReader.readInt(data, 7, 2);
        // The first block length is at byte 11. The second length field follows the first block at
        // 11 + 2 + firstBlockLength; for example, firstBlockLength 20 puts it at byte 33.
        this.firstBlockLength = ByteFieldReader.readInt(data, 11, 2);
        this.secondBlockLength = ByteFieldReader.readInt(data, this.firstBlockLength + 13, 2);
        // With firstBlockLength 20 and secondBlockLength 10, the third length field is at 20 + 11
        // + 2 + 10 + 2 = 45.
        this.thirdBlockLength = ByteFieldReader.readInt(data, this.firstBlockLength + 11 + 2 + this.secondBlockLength + 2, 2);
        this.blockOffset = StringOps.sum(this.firstBlockLength + 11 + 2, this.secondBlockLength, 2, 2);
        this.trackOffset = 16;
        // The track length is a single byte at 16, so the track characters start at byte 17.
        this.trackLength = ByteFieldReader.readInt(data, 16, 1);
        // Equals trackLength + 22; for example, a 37-byte track puts the key info length field at
        // byte 59.
        this.keyInfoOffset = this.trackOffset + 1 + this.trackLength + 1 + 2 + 2;
        this.keyInfoLength = ByteFieldReader.readInt(data, this.keyInfoOffset, 2);
        // Continuing the example, keyInfoLength 10 gives encryptedOffset 59 + 2 + 10 = 71, and
        // encryptedLength 48 would give tailOffset 71 + 2 + 48 = 121.
        this.encryptedOffset = this.keyInfoOffset + 2 + this.keyInfoLength;
        this.encryptedLength = ByteFieldReader.readInt(data, this.encryptedOffset, 2);
        this.tailOffset = this.encryptedOffset + 2 + this.encryptedLength;
        this.tailLength = ByteFieldReader.readInt(data, this.tailOffset, 2);
        // The track is padded with 37 - trackLength spaces, so the code expects trackLength to be
        // at most 37.
        this.track2 = ByteFieldReader.readString(data, this.trackOffset + 1, this.trackLength) + FieldUtils.spaces(37 - this.trackLength);
        // Without "=" the whole padded track, with its spaces removed, is used as pan.
        if (this.track2.contains("=")) {
            String track = this.track2;
            this.pan = this.maskedPan = track.substring(0, track.indexOf("="));
        } else {
            this.pan = this.maskedPan = this.track2.replaceAll(" ", "");
        }
        // A pan that already contains "F" characters has them shown as "*"; any other pan goes
        // through FieldUtils.mask instead.
        if (this.pan.contains("F")) {
            this.maskedPan = this.pan.replace("F", "*");
        } else {
            this.maskedPan = FieldUtils.mask(this.pan);
        }
        this.maskedPan = FieldUtils.normalize(this.maskedPan);
        // The array is sized from the two-byte length, and the bytes are copied from just after
        // that length field.
        this.encryptedBlock = new byte[this.encryptedLength];
        this.keyInfo = ByteFieldReader.readHex(data, this.keyInfoOffset + 2, this.keyInfoLength);
        System.arraycopy(data, this.encryptedOffset + 2, this.encryptedBlock, 0, this.encryptedLength);
        // Runs unscramble on the copied bytes before Base64 encoding, so encryptedData is built
        // from the unscrambled bytes.
        ByteFieldReader.unscramble(this.encryptedBlock);
        this.encryptedData = Base64.encodeToString(this.encryptedBlock, Base64.NO_PADDING | Base64.NO_WRAP);
        // This path sets entry type "C"; the other build methods use FieldUtils.zeros(1).
        this.entryType = "C";
        this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.cancelReason = FieldUtils.spaces(2);
        this.pointCardNumber = FieldUtils.spaces(16);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.additionalCode = FieldUtils.spaces(4);
        this.additionalData = FieldUtils.spaces(64);
        this.memberInfo = FieldUtils.spaces(16);
        this.merchantData = FieldUtils.spaces(40);
        this.optionData = FieldUtils.spaces(5);
        // Must run after serviceFlag and serviceAmountText are set to spaces, because it
        // overwrites them only when there is a service charge; calling it earlier would let the
        // space fill erase "S" and the charge.
        setAmountFields(hasServiceCharge);
        this.terminalOption = FieldUtils.spaces(4);
        this.printOption = FieldUtils.spaces(4);
    }

    /**
     * Parses a scrambled frame whose track is Base64 text: two ASCII digits at byte 19 give the
     * text length, and the text starts at byte 21.
     */
    public final void buildFromTrackData(byte[] data) {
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
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        boolean hasServiceCharge = this.amounts.getServiceCharge().doubleValue() > 0.0;
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        ByteFieldReader.readInt(data, 11, 2);
        int length = data.length;
        // unscramble runs on the caller's array before the string fields are read, so it must come
        // before the readString calls.
        ByteFieldReader.unscramble(data);
        ByteFieldReader.readString(data, 13, 4);
        ByteFieldReader.readString(data, 17, 2);
        // Integer.parseInt on the two-character length throws NumberFormatException if those bytes
        // are not digits.
        String encodedTrack = ByteFieldReader.readString(data, 21, Integer.parseInt(ByteFieldReader.readString(data, 19, 2)));
        this.track2 = new String(Base64.decode(encodedTrack, Base64.NO_WRAP));
        // NUL characters in the decoded track become spaces, so padding and the "=" search work on
        // printable text.
        this.track2 = this.track2.replace('\0', ' ');
        StringBuilder builder = new StringBuilder().append(this.track2);
        String padded = StringOps.padRight(this.track2, 37, builder);
        this.track2 = padded;
        // If the decoded track has no "=", indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        this.pan = padded.substring(0, padded.indexOf("="));
        if (this.pan.contains("F")) {
            this.maskedPan = this.pan.replace("F", "*");
        } else {
            this.maskedPan = FieldUtils.mask(this.pan);
        }
        this.maskedPan = FieldUtils.normalize(this.maskedPan);
        this.entryType = FieldUtils.zeros(1);
        this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.cancelReason = FieldUtils.spaces(2);
        this.pointCardNumber = FieldUtils.spaces(16);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.additionalCode = FieldUtils.spaces(4);
        this.additionalData = FieldUtils.spaces(64);
        this.memberInfo = FieldUtils.spaces(16);
        this.merchantData = FieldUtils.spaces(40);
        this.optionData = FieldUtils.spaces(5);
        setAmountFields(hasServiceCharge);
        this.terminalOption = FieldUtils.spaces(4);
        this.printOption = FieldUtils.spaces(4);
    }

    /**
     * Same as buildFromTrackData except that the header is two bytes longer: the length digits are
     * at byte 21 and the Base64 text starts at byte 23.
     */
    public final void buildFromExtendedTrackData(byte[] data) {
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
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        boolean hasServiceCharge = this.amounts.getServiceCharge().doubleValue() > 0.0;
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        ByteFieldReader.readInt(data, 11, 2);
        ByteFieldReader.readInt(data, 13, 2);
        int length = data.length;
        ByteFieldReader.unscramble(data);
        ByteFieldReader.readString(data, 15, 4);
        ByteFieldReader.readString(data, 19, 2);
        // The same rule applies as in buildFromTrackData: the length must be two digits, and the
        // decoded track must contain "=" or the pan substring throws.
        String encodedTrack = ByteFieldReader.readString(data, 23, Integer.parseInt(ByteFieldReader.readString(data, 21, 2)));
        this.track2 = new String(Base64.decode(encodedTrack, Base64.NO_WRAP));
        this.track2 = this.track2.replace('\0', ' ');
        StringBuilder builder = new StringBuilder().append(this.track2);
        String padded = StringOps.padRight(this.track2, 37, builder);
        this.track2 = padded;
        this.pan = padded.substring(0, padded.indexOf("="));
        if (this.pan.contains("F")) {
            this.maskedPan = this.pan.replace("F", "*");
        } else {
            this.maskedPan = FieldUtils.mask(this.pan);
        }
        this.maskedPan = FieldUtils.normalize(this.maskedPan);
        this.entryType = FieldUtils.zeros(1);
        this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.cancelReason = FieldUtils.spaces(2);
        this.pointCardNumber = FieldUtils.spaces(16);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.additionalCode = FieldUtils.spaces(4);
        this.additionalData = FieldUtils.spaces(64);
        this.memberInfo = FieldUtils.spaces(16);
        this.merchantData = FieldUtils.spaces(40);
        this.optionData = FieldUtils.spaces(5);
        setAmountFields(hasServiceCharge);
        this.terminalOption = FieldUtils.spaces(4);
        this.printOption = FieldUtils.spaces(4);
    }

    /**
     * Builds the request from plain track text, such as manually entered card data.
     */
    public final void buildFromTrackText(String track) {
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
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        boolean hasServiceCharge = this.amounts.getServiceCharge().doubleValue() > 0.0;
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        // Appends "=" only when the text lacks it, so the pan substring below always finds a
        // separator; for example, "1234567890123456" becomes "1234567890123456=" before padding.
        String withSeparator = BuilderOps.newBuilder(track).append(track.contains("=") ? "" : "=").toString();
        String padded = StringOps.padRight(withSeparator, 37, BuilderOps.newBuilder(withSeparator));
        this.track2 = padded;
        this.pan = padded.substring(0, padded.indexOf("="));
        if (this.pan.contains("F")) {
            this.maskedPan = this.pan.replace("F", "*");
        } else {
            this.maskedPan = FieldUtils.mask(this.pan);
        }
        this.maskedPan = FieldUtils.normalize(this.maskedPan);
        this.entryType = FieldUtils.zeros(1);
        this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.cancelReason = FieldUtils.spaces(2);
        this.pointCardNumber = FieldUtils.spaces(16);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.additionalCode = FieldUtils.spaces(4);
        this.additionalData = FieldUtils.spaces(64);
        this.memberInfo = FieldUtils.spaces(16);
        this.merchantData = FieldUtils.spaces(40);
        this.optionData = FieldUtils.spaces(5);
        setAmountFields(hasServiceCharge);
        this.terminalOption = FieldUtils.spaces(4);
        this.printOption = FieldUtils.spaces(4);
    }

    /**
     * Builds the request from a reference number rather than card data; kpMember only changes
     * memberInfo.
     */
    public final void buildFromReference(String reference, boolean kpMember) {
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
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        boolean hasServiceCharge = this.amounts.getServiceCharge().doubleValue() > 0.0;
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        // A reference of up to 12 characters gets a "REFNO" prefix. For example, "12345678" gives
        // track2 "REFNO12345678=" and pan "REFNO12345678", while a 16-character reference is used
        // as is with "=" appended.
        if (12 < reference.length()) {
            this.track2 = reference.concat("=");
        } else {
            this.track2 = StringOps.concat("REFNO", reference, "=");
        }
        StringBuilder builder = new StringBuilder().append(this.track2);
        String padded = StringOps.padRight(this.track2, 37, builder);
        this.track2 = padded;
        this.pan = padded.substring(0, padded.indexOf("="));
        // Keeps the unprefixed reference here, so maskedPan holds no mask.
        this.maskedPan = reference;
        this.entryType = FieldUtils.zeros(1);
        this.installmentText = StringFormatter.padLeft("" + this.installment, "00");
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.cancelReason = FieldUtils.spaces(2);
        this.pointCardNumber = FieldUtils.spaces(16);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.additionalCode = FieldUtils.spaces(4);
        this.additionalData = FieldUtils.spaces(64);
        // Both branches give 16 characters: 4 spaces, "KP" and 10 spaces, or 16 spaces.
        if (kpMember) {
            this.memberInfo = FieldUtils.spaces(4) + "KP" + FieldUtils.spaces(10);
        } else {
            this.memberInfo = FieldUtils.spaces(16);
        }
        this.merchantData = FieldUtils.spaces(40);
        this.optionData = FieldUtils.spaces(5);
        setAmountFields(hasServiceCharge);
        this.terminalOption = FieldUtils.spaces(4);
        this.printOption = FieldUtils.spaces(4);
    }

    /**
     * Passes the reply to the terminal first. It copies the other fields only when the reply is
     * longer than 1305 bytes; shorter replies leave the fields set by the build method, which are
     * mostly empty strings.
     */
    public void parseResponse(byte[] data) {
        this.terminal.parseResponse(data);
        if (data.length > 1305) {
            // Reads the same 37-character track layout that the build methods send, starting at
            // reply byte 1020.
            this.referenceNumber = FieldUtils.extract(data, 1020, 37);
            if (this.referenceNumber.contains("=")) {
                this.referenceNumber = this.referenceNumber.substring(0, this.referenceNumber.indexOf("="));
                // Cuts at "=" and keeps the first 8 characters of a card number:
                // "1234567890123456=..." becomes "12345678". A reference starting with "REFNO" is
                // not shortened.
                if (!this.referenceNumber.contains("REFNO") && 8 < this.referenceNumber.length()) {
                    this.referenceNumber = this.referenceNumber.substring(0, 8);
                }
            }
            // Removes the prefix added by buildFromReference, so "REFNO12345678" becomes
            // "12345678".
            if (this.referenceNumber.contains("REFNO")) {
                this.referenceNumber = this.referenceNumber.replace("REFNO", "");
            }
            // The approval, merchant, message, card, issuer, acquirer, terminal, store and balance
            // fields follow at fixed widths from byte 1305.
            this.transactionDateTime = FieldUtils.extract(data, 1305, 12);
            FieldUtils.extract(data, 1317, 6);
            this.approvalNumber = FieldUtils.extract(data, 1323, 12);
            FieldUtils.extract(data, 1335, 2);
            this.merchantNumber = FieldUtils.extract(data, 1337, 15);
            FieldUtils.extract(data, 1352, 1);
            FieldUtils.extract(data, 1353, 10);
            this.messageLine1 = FieldUtils.extract(data, 1363, 16);
            this.messageLine2 = FieldUtils.extract(data, 1379, 16);
            this.cardName = FieldUtils.extract(data, 1395, 32);
            this.issuerCode = FieldUtils.extract(data, 1427, 2);
            this.issuerName = FieldUtils.extract(data, 1429, 8);
            this.acquirerCode = FieldUtils.extract(data, 1437, 2);
            this.acquirerName = FieldUtils.extract(data, 1439, 8);
            this.terminalNumber = FieldUtils.extract(data, 1447, 10);
            this.transactionNumber = FieldUtils.extract(data, 1457, 10);
            this.storeName = FieldUtils.extract(data, 1467, 20);
            this.balanceAmount = FieldUtils.extract(data, 1487, 12);
            this.cardKind = FieldUtils.extract(data, 1499, 2);
            this.serialNumber = FieldUtils.extract(data, 1501, 6);
            FieldUtils.extract(data, 1507, 1);
            FieldUtils.extract(data, 1509, 2);
            // The four receipt lines are 28 characters each, at bytes 1586, 1614, 1642 and 1670.
            this.receiptLine1 = FieldUtils.extract(data, 1586, 28);
            this.receiptLine2 = FieldUtils.extract(data, 1614, 28);
            this.receiptLine3 = FieldUtils.extract(data, 1642, 28);
            this.receiptLine4 = FieldUtils.extract(data, 1670, 28);
        }
        FieldUtils.extract(data, 0, data.length);
    }

    /**
     * Returns an empty string after clear or before a terminal is assigned.
     */
    public final String getTerminalMessage() {
        if (this.terminal == null) {
            return "";
        }
        // Java string concatenation appends the text "null" when suffix is null.
        return this.terminal.buildPayload() + this.suffix;
    }

    /**
     * Returns the terminal's cancel payload with suffix appended, or an empty string when no
     * terminal is set.
     */
    public final String getTerminalDetail() {
        CardTerminalRequest cardTerminalRequest = this.terminal;
        if (cardTerminalRequest == null) {
            return "";
        }
        Objects.toString(cardTerminalRequest);
        this.terminal.buildCancelPayload();
        return this.terminal.buildCancelPayload() + this.suffix;
    }

    /**
     * Writes the tax and tip into eight-digit text from amounts and, only when hasServiceCharge is
     * true, sets serviceFlag to "S" and fills serviceAmountText; otherwise those two keep their
     * previous values.
     */
    public final void setAmountFields(boolean hasServiceCharge) {
        this.taxAmountText = StringFormatter.padLeft(StringFormatter.formatNumber(this.amounts.getTax().doubleValue(), "########"), "00000000");
        if (hasServiceCharge) {
            String serviceAmount = StringFormatter.formatNumber(this.amounts.getServiceCharge().doubleValue(), "########");
            this.serviceFlag = "S";
            this.serviceAmountText = StringFormatter.padLeft(serviceAmount, "00000000");
        }
        this.tipAmountText = StringFormatter.padLeft(StringFormatter.formatNumber(this.amounts.getTip().doubleValue(), "########"), "00000000");
    }

    /**
     * Splits value into a 4-character code and up to 64 characters of data padded to 64. For
     * example, "AB12hello" gives additionalCode "AB12" and "hello" followed by 59 spaces. A null
     * value or one shorter than 4 changes nothing, and a value of exactly 4 characters changes
     * only additionalCode.
     */
    public final void setAdditionalData(String value) {
        if (value != null && value.length() >= 4) {
            this.additionalCode = value.substring(0, 4);
            int length = value.length() - 4;
            if (length > 0) {
                if (length > 64) {
                    length = 64;
                }
                this.additionalData = value.substring(4, length + 4) + FieldUtils.spaces(64 - length);
            }
        }
    }

    /**
     * Does nothing here; it is not final, so a subclass can override it.
     */
    public void prepare() {}

    /**
     * Before a build method or parseResponse sets the two lines, Java concatenation shows them as
     * "null".
     */
    public final String getDisplayMessage() {
        return this.messageLine1 + "\n" + this.messageLine2;
    }
}
