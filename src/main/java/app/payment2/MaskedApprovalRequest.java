/*
 * Builds a "KK" request from a masked card number. The number plus "=" goes into a 37-wide field,
 * followed by entry marker "K", the amounts and the optional cancel data. The message is an
 * approval "K5" with cancel flag " ", or a cancel "K6" with flag "0". The header is sized from the
 * joined body, and getMaskedNumber formats the digits of that field for display.
 */
package app.payment2;

import text.Concat;

import android.content.Context;

import amount.Amount2;
import com.briberel.win4pos.device.DeviceInfoItem;
import common.ChecksumUtil;
import app.payment.core.StringUtils;

import java.util.HashMap;

public final class MaskedApprovalRequest extends ReceiptStatus {

    /**
     * Kept for the header rebuilt in process.
     */
    public final Context appContext;

    public MaskedApprovalRequest(Context context, boolean cancel, DeviceInfoItem deviceInfoItem, Amount2 amount2, String maskedCard, boolean irc, HashMap<String, String> responseMap) {
        this.amounts = amount2;
        this.appContext = context;
        this.deviceInfo = deviceInfoItem;
        buildRequest();
        // "=" ends the number before Concat.padTo widens it to 37; a 16-digit number gives 17
        // characters before padding.
        maskedCard = new StringBuilder().append(maskedCard).append("=").toString();
        this.spareText1 = Concat.padTo(maskedCard, 37, ChecksumUtil.newBuilder(maskedCard));
        this.spareText2 = "K";
        // "01" here also selects the first display format in getMaskedNumber.
        if (irc) {
            this.installmentText = "01";
        }
        String transType = "K5";
        String cancelFlag = " ";
        if (cancel) {
            this.originalApprovalNumber = (String) responseMap.get("APPROVAL_NUM_CANCEL");
            if (this.originalApprovalNumber.length() < 12) {
                this.originalApprovalNumber = Concat.padTo(this.originalApprovalNumber, 12, new StringBuilder().append(this.originalApprovalNumber));
            }
            this.originalTransactionDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
            this.cardFlag = (String) responseMap.get("TYPE_CANCEL");
            transType = "K6";
            cancelFlag = "0";
        }
        if (responseMap != null) {
            setAdditionalData((String) responseMap.get("USC_MUF"));
        }
        // setAmountFields receives true only when the total is above zero.
        setAmountFields(this.amounts.getTotal().doubleValue() > 0.0d);
        // Fixed field order of this body; the header length below is taken from it.
        this.suffix = new StringBuilder().append(this.entryType).append(this.spareText1).append(this.spareText2).append(this.installmentText).append(this.currencyCode).append(this.amountText).append(this.reservedAmountText).append(this.otherAmountText).append(this.originalApprovalNumber).append(this.originalTransactionDate).append(this.pointCardExpiry).append(this.serviceFlag).append(this.cashReceiptNumber).append(this.serviceAmountText).append(this.cardFlag).append(this.taxAmountText).append(this.tipAmountText).append(this.reservedText).append(this.additionalCode).append(this.additionalData).toString();
        this.terminal = new CardTerminalRequest(this.appContext, cancelFlag, transType, "KK", "", deviceInfoItem, this.suffix.length(), 0);
    }

    @Override
    public final void parseResponse(byte[] data) {
        super.parseResponse(data);
        StringUtils.wipe(data);
    }

    /**
     * Rebuilds the header as a "K6" with separator "7", sized from the existing suffix.
     */
    @Override
    public final void process() {
        this.terminal = new CardTerminalRequest(this.appContext, "7", "K6", "KK", "", this.deviceInfo, this.suffix.length(), 0);
    }

    /**
     * Keeps only the digits. With "01", up to 10 digits become e.g. "1234567890" to
     * "12*-**-*7890". A number starting with "0" that has at most 11 digits becomes "01012345678"
     * to "010-****-5678", and substring throws if it has fewer than 7. Other numbers of up to 13
     * digits keep their first six and end in "-*******". Longer numbers in the "01" and other
     * branches come back unmasked.
     */
    public final String getMaskedNumber() {
        String digits = this.spareText1.replaceAll("[^0-9]", "");
        if (this.installmentText.equals("01")) {
            if (digits.length() <= 10) {
                digits = new StringBuilder().append(digits.substring(0, 2)).append("*-**-*").append(digits.substring(6)).toString();
            }
        } else if (!digits.startsWith("0") || digits.length() > 11) {
            if (digits.length() <= 13) {
                digits = new StringBuilder().append(digits.substring(0, 6)).append("-*******").toString();
            }
        } else {
            digits = new StringBuilder().append(digits.substring(0, 3)).append("-****-").append(digits.substring(7)).toString();
        }
        return digits;
    }
}
