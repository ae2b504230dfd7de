/*
 * Holds request fields and reply fields for a terminal exchange that carries no card data.
 * buildRequest fills fixed defaults and the amount text from amounts, which must be set first;
 * setAmountFields and setAdditionalData can then replace the tax, tip, service and additional
 * fields. parseResponse passes the reply to the terminal, reads the two message lines, and reads
 * approval details only when the terminal's resultCode is "0000". clear resets terminal and
 * amounts and sets them and the text fields to null.
 */
package app.payment2;


import com.briberel.win4pos.device.DeviceInfoItem;

import fields.FieldUtils;
import format.StringFormatter;
import amount.Amount;

public class ReceiptStatus {
    public String tipAmountText;
    public String reservedText;
    public String additionalCode;
    public String additionalData;
    public DeviceInfoItem deviceInfo;
    public String suffix;
    public CardTerminalRequest terminal;
    public Amount amounts;
    public String approvalDateTime;
    public String approvalNumber;
    public String messageLine1;
    public String messageLine2;
    public String merchantName;
    public String transactionId;
    public String installmentText;
    public String entryType;
    public String spareText1;
    public String spareText2;
    public String currencyCode;
    public String amountText;
    public String reservedAmountText;
    public String otherAmountText;
    public String originalApprovalNumber;
    public String originalTransactionDate;
    public String pointCardExpiry;
    public String serviceFlag;
    public String cashReceiptNumber;
    public String serviceAmountText;
    public String cardFlag;
    public String taxAmountText;

    /**
     * Resets terminal and amounts before dropping them, so buildRequest and setAmountFields throw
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
        this.additionalData = null;
        this.additionalCode = null;
        this.reservedText = null;
        this.tipAmountText = null;
        this.taxAmountText = null;
        this.cardFlag = null;
        this.serviceAmountText = null;
        this.cashReceiptNumber = null;
        this.serviceFlag = null;
        this.pointCardExpiry = null;
        this.originalTransactionDate = null;
        this.originalApprovalNumber = null;
        this.otherAmountText = null;
        this.reservedAmountText = null;
        this.amountText = null;
        this.currencyCode = null;
        this.installmentText = null;
        this.spareText2 = null;
        this.spareText1 = null;
        this.entryType = null;
        this.transactionId = null;
        this.merchantName = null;
        this.messageLine2 = null;
        this.messageLine1 = null;
        this.approvalNumber = null;
        this.approvalDateTime = null;
        this.suffix = null;
        System.gc();
    }

    /**
     * Sets every request field to a fixed default; amountText and otherAmountText are the only
     * ones taken from amounts.
     */
    public final void buildRequest() {
        this.installmentText = "";
        this.transactionId = "";
        this.merchantName = "";
        this.messageLine2 = "";
        this.messageLine1 = "";
        this.approvalNumber = "";
        this.approvalDateTime = "";
        String amountValue = StringFormatter.formatNumber(this.amounts.getAmount().doubleValue(), "##########");
        String otherAmountValue = StringFormatter.formatNumber(this.amounts.getOtherAmount().doubleValue(), "##########");
        this.entryType = "00";
        this.installmentText = "00";
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountValue, "0000000000");
        this.reservedAmountText = FieldUtils.zeros(10);
        this.otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
        this.originalApprovalNumber = FieldUtils.spaces(12);
        this.originalTransactionDate = FieldUtils.spaces(6);
        this.pointCardExpiry = FieldUtils.spaces(4);
        this.serviceFlag = FieldUtils.spaces(1);
        this.cashReceiptNumber = FieldUtils.spaces(10);
        this.serviceAmountText = FieldUtils.spaces(8);
        this.cardFlag = FieldUtils.spaces(1);
        // Tax and tip start as zeros and the service fields as spaces; setAmountFields replaces
        // them only if it is called after this method.
        this.taxAmountText = FieldUtils.zeros(8);
        this.tipAmountText = FieldUtils.zeros(8);
        this.reservedText = FieldUtils.spaces(7);
        // The additional fields start empty and stay empty unless setAdditionalData receives at
        // least 4 characters.
        this.additionalCode = "";
        this.additionalData = "";
    }

    /**
     * Reads the message lines from bytes 1200 and 1216 for any result, catching and printing
     * exceptions from those reads, so a short reply still reaches the result check.
     */
    public void parseResponse(byte[] data) {
        this.terminal.parseResponse(data);
        try {
            this.messageLine1 = FieldUtils.extract(data, 1200, 16);
            this.messageLine2 = FieldUtils.extract(data, 1216, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resultCode must be non-null after terminal.parseResponse or equals throws; the approval
        // date, approval number, merchant name and transaction id are read only on "0000".
        if (this.terminal.resultCode.equals("0000")) {
            this.approvalDateTime = FieldUtils.extract(data, 1160, 12);
            FieldUtils.extract(data, 1172, 6);
            this.approvalNumber = FieldUtils.extract(data, 1178, 12);
            this.merchantName = FieldUtils.extract(data, 1232, 20);
            this.transactionId = FieldUtils.extract(data, 1420, 12);
        }
    }

    /**
     * Writes tax and tip as eight-digit text and, only when hasServiceCharge is true, sets
     * serviceFlag to "S" and fills serviceAmountText.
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
     * Splits value into a 4-character code and up to 64 characters of data padded to 64; a null
     * value or one shorter than 4 changes nothing.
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

    // Throws a NullPointerException when called.
    public void process() {
        throw null;
    }
}
