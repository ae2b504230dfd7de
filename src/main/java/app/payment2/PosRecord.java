/*
 * Builds the fixed-width request record for a card terminal payment or cancel from payment
 * amounts, a payment URI and optional extra data. The constructor fills every field inherited from
 * ReceiptData, using space or zero fillers for unused fields. It then joins them in
 * buildRecordString and creates a CardTerminalRequest sized to that record's length. prepare
 * rebuilds the request with function DF and flow type 7. parseResponse extends the parent's
 * parsing with four more blocks and the trailer.
 */
package app.payment2;
import fields.FieldUtils;

import format.StringFormatter;
import text.Concat;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import app.payment.core.StringUtils;

import common.ChecksumUtil;



public final class PosRecord extends ReceiptData {
    public final Context context;

    public PosRecord(Context context, boolean isCancel, DeviceInfoItem deviceInfoItem, PaymentUriParams paymentUriParams, String paymentURI, boolean isWallet, HashMap<String, String> additionalData) {
        this.context = context;
        this.amounts = paymentUriParams;
        this.installmentText = "";
        this.storeName = "";
        this.messageLine2 = "";
        this.messageLine1 = "";
        this.approvalNumber = "";
        this.transactionDateTime = "";
        this.deviceInfo = deviceInfoItem;
        // Total and VAT are formatted with a ten-# pattern and then padded against ten zeros for
        // the amount fields. hasBalance is true only when VAT is above zero, and it is passed to
        // setAmountFields further down.
        String amountSt = StringFormatter.formatNumber(paymentUriParams.getTotal().doubleValue(), "##########");
        String balanceSt = StringFormatter.formatNumber(this.amounts.getVat().doubleValue(), "##########");
        boolean hasBalance = this.amounts.getVat().doubleValue() > 0.0;
        this.installmentText = "00";
        this.currencyCode = "410";
        this.amountText = StringFormatter.padLeft(amountSt, "0000000000");
        this.reservedAmountText = StringUtils.repeatZero(10);
        this.otherAmountText = StringFormatter.padLeft(balanceSt, "0000000000");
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
        // Wallet payments mark the member field with PW and others with PA, between 4 and 10 space
        // fillers.
        this.memberInfo = StringUtils.repeatSpace(4) + (isWallet ? "PW" : "PA") + StringUtils.repeatSpace(10);
        this.merchantData = StringUtils.repeatSpace(40);
        this.optionData = StringUtils.repeatSpace(5);
        this.setAmountFields(hasBalance);
        this.terminalOption = StringUtils.repeatSpace(4);
        this.printOption = StringUtils.repeatSpace(4);
        // For a wallet cancel the reference gets a REFNO prefix, while plain payments and card
        // cancels use the URI as it is. The result is padded to 37 characters for track2.
        paymentURI = StringUtils.withSeparator(paymentURI, "=");
        String reference = paymentURI;
        if (isCancel && isWallet) {
            reference = "REFNO" + paymentURI;
        }
        this.track2 = Concat.padTo(reference, 37, ChecksumUtil.newBuilder(reference));
        this.entryType = "B";
        String uscFunction = "DE";
        String flowType = " ";
        // A cancel uses function DF and flow type 0. It copies the original approval number and
        // date into originalApprovalNumber and originalTransactionDate, so additionalData must then be non-null and hold
        // APPROVAL_NUM_CANCEL.
        if (isCancel) {
            uscFunction = "DF";
            flowType = "0";
            String approvalNum = additionalData.get("APPROVAL_NUM_CANCEL");
            // An approval number shorter than 12 characters is padded to 12 to fill the width of
            // the 12-space default it replaces; the approval date is copied as given.
            if (approvalNum.length() < 12) {
                StringBuilder stringBuilder = new StringBuilder().append(approvalNum);
                approvalNum = StringUtils.padToLength(approvalNum, 12, stringBuilder);
            }
            String approvalDate = additionalData.get("APPROVAL_DATE_CANCEL");
            this.originalApprovalNumber = approvalNum;
            this.originalTransactionDate = approvalDate;
        }
        // USC_MUF is applied after the cancel block, so it sees the cancel values already set;
        // with a null map this step is skipped.
        if (additionalData != null) {
            String uscMuf = additionalData.get("USC_MUF");
            this.setAdditionalData(uscMuf);
        }
        // The record is built last, once every field is final, and stored in suffix. Its length
        // sizes the terminal request, so a later field change needs both rebuilt, as prepare does
        // for the request.
        String record = this.suffix = this.buildRecordString();
        this.terminal = new CardTerminalRequest(context, flowType, uscFunction, "CC", "", deviceInfoItem, record.length(), Integer.MAX_VALUE);
    }

    /**
     * Joins the fields in a fixed order with no separators. taxAmountText and tipAmountText are
     * the only parts not assigned in this file.
     */
    public final String buildRecordString() {
        return this.track2 + this.entryType + this.installmentText + this.currencyCode + this.amountText + this.reservedAmountText + this.otherAmountText + this.originalApprovalNumber + this.originalTransactionDate + this.cancelReason + this.pointCardNumber + this.pointCardExpiry + this.serviceFlag + this.cashReceiptNumber + this.serviceAmountText + this.additionalCode + this.additionalData + this.memberInfo + this.merchantData + this.optionData + this.taxAmountText
                + this.tipAmountText + this.terminalOption + this.printOption;
    }

    @Override
    public final void parseResponse(byte[] bufferBuffer) {
        super.parseResponse(bufferBuffer);
        // The four 28-character blocks are consecutive: 1586 plus 28 is 1614, and so on, ending at
        // offset 1698 before the trailer is read.
        FieldUtils.readField(bufferBuffer, 1586, 28);
        FieldUtils.readField(bufferBuffer, 1614, 28);
        FieldUtils.readField(bufferBuffer, 1642, 28);
        FieldUtils.readField(bufferBuffer, 1670, 28);
        FieldUtils.readTrailer(bufferBuffer);
    }

    @Override
    public final void prepare() {
        String REC;
        REC = this.buildRecordString();
        // Unlike the constructor, this always uses flow type 7 and function DF whatever the record
        // holds, and it leaves suffix unchanged.
        CardTerminalRequest cardTerminalRequest = new CardTerminalRequest(this.context, "7", "DF", "CC", "", this.deviceInfo, REC.length(), Integer.MAX_VALUE);
        this.terminal = cardTerminalRequest;
    }

    @Override
    public final void clear() {
        super.clear();
    }
}
