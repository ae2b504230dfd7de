/*
 * Builds a card payment request from a raw dongle response, an amount source and device details,
 * and keeps it in fields inherited from ReceiptStatus. The constructor runs buildRequest, then
 * parses the response in one of two layouts chosen by structured. Each layout assembles
 * requestPayload from the dongle serial, the product number and the response's length-prefixed
 * fields, and builds a body string from the inherited text fields. Both end the same way: cancel
 * or approval values are applied, the body is stored in suffix, and a CardTerminalRequest is
 * created with the body length. process later rebuilds that request from suffix, so the
 * constructor must complete first.
 */
package app.payment2;

import app.payment.core.StringUtils;
import text.Concat;

import android.content.Context;
import android.util.Base64;

import amount.Amount;
import com.briberel.win4pos.device.DeviceInfoItem;
import format.Padding;
import util.MessageUtils;
import common.ChecksumUtil;

import java.util.HashMap;

public final class PaymentTransaction extends ReceiptStatus {
    public final Context context;

    /** RequestPayload 전문 */
    public String requestPayload;

    /**
     * Card text before the first '=' on the structured path; the other path keeps that text in a
     * local, so this stays null there.
     */
    public String rawHeader;
    /**
     * Display form of the card number on both paths: 'F' characters become '*', otherwise
     * maskCardNumber masks it, and formatCardNumber runs last.
     */
    public String maskedNumber;

    public PaymentTransaction(Context context, boolean structured, boolean isHusik, DeviceInfoItem dev, Amount data,
            byte[] response, boolean hasDongle, HashMap<String, String> husikInfo) {

        this.amounts = data;
        this.context = context;
        // buildRequest runs after amounts and context are set and before either branch, so every
        // field the branches assign overrides what it set.
        this.buildRequest();

        this.deviceInfo = dev;
        String eventId = "K6";
        if (structured) {
            String dummy;

            // Structured layout: a one-byte card text length at offset 16, the card text from 17,
            // then the card type byte right after it. With info1Len 20 the text fills 17..36 and
            // the type sits at 37; the range check covers both.
            int info1Len = MessageUtils.readInt(response, 16, 1);
            checkRange(response, 17, info1Len + 1);
            // 카드 구분 값의 위치
            int cardTypePos = info1Len + 17;
            int infoPos = Padding.sum(cardTypePos, 1, 2, 2);
            // info2 has a two-byte length; this check also covers the two-byte info3 length that
            // follows it, and info3's own bytes are checked after that.
            int info2Len = MessageUtils.readInt(response, infoPos, 2);
            infoPos += 2;
            checkRange(response, infoPos, info2Len + 2);
            int info3Pos = infoPos + info2Len;
            int info3Len = MessageUtils.readInt(response, info3Pos, 2);
            checkRange(response, info3Pos + 2, info3Len);

            String tempNumber = MessageUtils.readString(response, 16 + 1, info1Len);
            // Pads the card text to 37 characters. The text must contain '=', since substring with
            // an indexOf result of -1 throws StringIndexOutOfBoundsException.
            tempNumber += MessageUtils.spaces(37 - info1Len);

            rawHeader = tempNumber.substring(0, tempNumber.indexOf("="));
            if (rawHeader.contains("F")) {
                maskedNumber = rawHeader.replace("F", "*");
            } else {
                maskedNumber = (MessageUtils.maskCardNumber(rawHeader, hasDongle));
            }

            maskedNumber = MessageUtils.formatCardNumber(maskedNumber);

            byte[] moduMessage = new byte[info3Len];

            String info2 = MessageUtils.readHex(response, infoPos, info2Len);
            info3Pos += 2;
            System.arraycopy(response, info3Pos, moduMessage, 0, info3Len);
            // The info3 bytes enter the request as Base64 with no padding and no line breaks.
            String moduMessageStr =
                    Base64.encodeToString(moduMessage, Base64.NO_PADDING | Base64.NO_WRAP);

            String product = dev.getProductNum();
            String spacing = MessageUtils.spaces(16 - product.length());
            product += spacing;

            dummy = new String();
            // Each variable field is prefixed by its length as four zero-filled digits; for
            // example, 16 characters gives 0016.
            spacing = String.format("%04d", info2.length());

            String info4 = spacing;

            dummy = new String();
            spacing = String.format("%04d", moduMessageStr.length());

            String info5 = spacing;

            // The trailing space count is 344 less 40 and less the lengths of info2 and the Base64
            // text.
            requestPayload =
                    dev.getDongleSerial() + MessageUtils.spaces(6) + product + info4 + info2
                            + info5 + moduMessageStr
                            + MessageUtils.spaces(344 - (12 + 24 + info2.length() + 4 + moduMessageStr.length()));

            spareText1 = tempNumber;

            // A card type byte of 'F' or 'M' becomes 'S'; any other character passes through
            // unchanged.
            tempNumber = String.valueOf((char) response[cardTypePos]);
            if ("F".equals(tempNumber))
                tempNumber = "S";
            else if ("M".equals(tempNumber))
                tempNumber = "S";

            spareText2 = tempNumber;
            if (spareText2 == null)
                spareText2 = "S";
            if (spareText2.length() == 0)
                spareText2 = "S";

            // Without a dongle, installmentText keeps the value set by buildRequest.
            if (hasDongle) {
                installmentText = "01";
            }

            String dongleTrailer;
            // On either layout, the cancel path needs husikInfo to be non-null and to hold
            // APPROVAL_NUM_CANCEL, or a NullPointerException follows; a number shorter than 12
            // characters is padded to 12 by Concat.padTo.
            if (isHusik) { // 취소
                // 취소 승인번호는 12자리로 변환처리
                originalApprovalNumber = husikInfo.get("APPROVAL_NUM_CANCEL");
                if (originalApprovalNumber.length() < 12) {
                    originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, new StringBuilder().append(originalApprovalNumber));
                }
                originalTransactionDate = husikInfo.get("APPROVAL_DATE_CANCEL");
                cardFlag = husikInfo.get("TYPE_CANCEL");
                dongleTrailer = "0";
            } else {
                dongleTrailer = " ";
                eventId = "K5";
            }

            // husikInfo may be null on the approval path. The trailer is then left as buildRequest
            // set it.
            if (husikInfo != null) {
                setAdditionalData(husikInfo.get("USC_MUF"));
            }

            // Amount fields are set with a flag that is true only when the CUP deposit is above
            // zero.
            setAmountFields(this.amounts.getCupDeposit().doubleValue() > 0);
            String payload =
                    entryType + spareText1 + spareText2 + installmentText + currencyCode + amountText + reservedAmountText + otherAmountText
                            + originalApprovalNumber + originalTransactionDate + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText
                            + cardFlag + taxAmountText + tipAmountText + reservedText + additionalCode + additionalData;
            // Kept so process() can rebuild the header with the same body length.
            suffix = payload;
            // 헤더 클래스 생성.
            terminal = new CardTerminalRequest(context, dongleTrailer, eventId, "KK", requestPayload, dev, payload.length(), 0);

        } else {
            String dummy;

            deviceInfo = dev;
            // Text layout: validate runs on the whole response, and a two-digit decimal length at
            // offset 19 gives the size of the Base64 card text that starts at 21. With length 48
            // the text fills 21..68. Then come a one-byte card type at 69, two bytes at 70, four
            // bytes at 72, and from 76 two fields, each prefixed with a four-digit decimal length.
            int info1Len = MessageUtils.readInt(response, 11, 2);
            int info2Len = response.length;
            MessageUtils.validate(response);
            String info4 = MessageUtils.readString(response, 12 + 1, 4);
            MessageUtils.readString(response, 17, 2);

            // A length that is not decimal text makes parseInt throw NumberFormatException; the
            // same holds for the four-digit lengths read below.
            int sign1Len = Integer.parseInt(StringUtils
                    .readCString(response, 14 + 1 + 4, 2));

            int infoPos = 14 + 1 + 4 + 2;

            checkRange(response, infoPos, sign1Len);
            String tempNumber = MessageUtils.readString(response, infoPos, sign1Len);
            infoPos += sign1Len;

            // The Base64 card text is decoded before padding, and the decoded text must contain
            // '=' for the substring below.
            tempNumber = new String(Base64.decode(tempNumber, Base64.NO_WRAP));
            String info5 = Padding.padEnd(tempNumber,
                    37, ChecksumUtil.newBuilder(tempNumber));

            String plainNumber = tempNumber.substring(0,
                    tempNumber.indexOf("="));

            if (plainNumber.contains("F")) {
                maskedNumber = plainNumber.replace("F", "*");
            } else {
                maskedNumber = (MessageUtils.maskCardNumber(plainNumber, hasDongle));
            }

            maskedNumber = MessageUtils.formatCardNumber(maskedNumber);

            spareText2 = StringUtils.readCString(response, infoPos, 1);
            infoPos += 1;
            MessageUtils.readString(response, infoPos, 2);
            infoPos += 2;

            Integer.parseInt(MessageUtils.readString(response, infoPos, 4));

            String info6Enc;
            String info2;

            infoPos += 4;

            int info2Len2 =
                    Integer.parseInt(MessageUtils.readString(response, infoPos, 4));
            infoPos += 4;
            checkRange(response, infoPos, info2Len2);
            info2 = MessageUtils.readString(response, infoPos, info2Len2);
            infoPos += info2Len2;

            int info3Len2 =
                    Integer.parseInt(MessageUtils.readString(response, infoPos, 4));
            infoPos += 4;
            checkRange(response, infoPos, info3Len2);
            info6Enc = MessageUtils.readString(response, infoPos, info3Len2);

            new String(Base64.decode(info6Enc, Base64.NO_WRAP));

            // 전문 결합

            dummy = new String();
            String spacing = String.format("%04d", info2.length());

            String info4Len = spacing;

            dummy = new String();
            spacing = String.format("%04d", info6Enc.length());

            String info5Len = spacing;

            // Here serial and product are each padded to 16 characters, and Padding.padEnd then
            // fills the whole payload toward 344.
            requestPayload =
                    deviceInfo.getDongleSerial()
                            + MessageUtils.spaces(16 - deviceInfo.getDongleSerial().length())
                            + deviceInfo.getProductNum()
                            + MessageUtils.spaces(16 - deviceInfo.getProductNum().length())
                            + info4Len + info2 + info5Len + info6Enc;

            requestPayload =
                    Padding.padEnd(requestPayload, 344, new StringBuilder().append(requestPayload));

            spareText1 = info5;

            // A null or empty card type read from the response falls back to 'S'.
            if (spareText2 == null)
                spareText2 = "S";

            if (spareText2.length() == 0)
                spareText2 = "S";

            if (hasDongle) {
                installmentText = "01";
            }

            String dongleTrailer;
            if (isHusik) { // 취소
                // 취소 승인번호는 12자리로 변환처리
                originalApprovalNumber = husikInfo.get("APPROVAL_NUM_CANCEL");
                if (originalApprovalNumber.length() < 12) {
                    originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, new StringBuilder().append(originalApprovalNumber));
                }
                originalTransactionDate = husikInfo.get("APPROVAL_DATE_CANCEL");
                cardFlag = husikInfo.get("TYPE_CANCEL");
                dongleTrailer = "0";
            } else {
                dongleTrailer = " ";
                eventId = "K5";
            }

            if (husikInfo != null) {
                setAdditionalData(husikInfo.get("USC_MUF"));
            }

            setAmountFields(this.amounts.getCupDeposit().doubleValue() > 0);
            String payload =
                    entryType + spareText1 + spareText2 + installmentText + currencyCode + amountText + reservedAmountText + otherAmountText
                            + originalApprovalNumber + originalTransactionDate + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText
                            + cardFlag + taxAmountText + tipAmountText + reservedText + additionalCode + additionalData;
            suffix = payload;
            // 헤더 클래스 생성.
            terminal = new CardTerminalRequest(context, dongleTrailer, eventId, "KK", requestPayload, dev, payload.length(), 0);
        }

        MessageUtils.wipe(response); // 응답 데이터를 지운다.
    }

    /**
     * Rejects a range that does not fit inside data. Comparing offset with data.length - length
     * avoids the int overflow that offset + length could hit. With 50 bytes, offset 40 and length
     * 12 give 40 > 38, so it throws IllegalArgumentException.
     */
    private static void checkRange(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IllegalArgumentException("length out of range");
        }
    }

    /**
     * 거래 데이터를 초기화한다.
     */
    @Override
    public final void clear() {
        // Drops this class's request and card fields before the inherited fields are cleared.
        requestPayload = null;
        rawHeader = null;
        maskedNumber = null;
        super.clear();
    }

    @Override
    public final void parseResponse(byte[] response) {

        super.parseResponse(response);

        MessageUtils.wipe(response); // 응답 데이터를 지운다.
    }

    /**
     * Replaces the terminal request with trailer "7", event K6, an empty request payload and the
     * stored body length; suffix must already have been set by the constructor.
     */
    @Override
    public final void process() {
        // 헤더 클래스 생성.
        terminal = new CardTerminalRequest(context, "7", "K6", "KK", "", deviceInfo, suffix.length(), 0);
    }
}
