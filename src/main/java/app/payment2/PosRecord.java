package app.payment2;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import stringutil.StringUtils;

import checksum.ChecksumUtil;

import fieldutil.FieldUtils;

import textutil.TextSizer;

/**
 * Builds the fixed-width record for a payment or cancel, together with the CardTerminalRequest
 * that carries it.
 */
public final class PosRecord extends ReceiptData {
    public final Context context;

    public PosRecord(Context context, boolean isCancel, DeviceInfoItem deviceInfoItem, PaymentUriParams paymentUriParams, String paymentURI, boolean isWallet, HashMap<String, String> additionalData) {
        this.context = context;
        this.amounts = paymentUriParams;
        this.txType = "";
        this.footer = "";
        this.P066PR = "";
        this.P066UF = "";
        this.P066LF = "";
        this.P066MF = "";
        this.deviceInfo = deviceInfoItem;
        // Amounts are formatted without decimals and then padded to the ten-character pattern,
        // keeping the field width fixed.
        String amountSt = TextSizer.formatNumber(paymentUriParams.getTotalAmount().doubleValue(), "##########");
        String balanceSt = TextSizer.formatNumber(this.amounts.getVatAmount().doubleValue(), "##########");
        boolean hasBalance = this.amounts.getVatAmount().doubleValue() > 0.0;
        this.txType = "00";
        this.termCode = "410";
        this.amount = TextSizer.padWithPattern(amountSt, "0000000000");
        this.ref = FieldUtils.numericField(10);
        this.balance = TextSizer.padWithPattern(balanceSt, "0000000000");
        this.EMV_stan = FieldUtils.blankField(12);
        this.EMV_auth_code = FieldUtils.blankField(6);
        this.EMV_host_stid = FieldUtils.blankField(2);
        this.EMV_host_date_time = FieldUtils.blankField(16);
        this.EMV_app_name = FieldUtils.blankField(4);
        this.EMV_additional_application_masking = FieldUtils.blankField(1);
        this.EMV_2 = FieldUtils.blankField(10);
        this.EMV_4 = FieldUtils.blankField(8);
        this.EMV_5 = FieldUtils.blankField(4);
        this.LTM_purge_date = FieldUtils.blankField(64);
        // Four blanks, the wallet marker PW or PA, then ten blanks.
        this.MRO_USC_PAN_SEQ_NR = FieldUtils.blankField(4) + (isWallet ? "PW" : "PA") + FieldUtils.blankField(10);
        this.LTM_purge_date_2 = FieldUtils.blankField(40);
        this.DRV_USC_PAN_EXP_DATE = FieldUtils.blankField(5);
        this.fillAmounts(hasBalance);
        this.terminalBackupPan = FieldUtils.blankField(4);
        this.terminalBackupExpDate = FieldUtils.blankField(4);
        paymentURI = StringUtils.withSeparator(paymentURI, "=");
        String reference = paymentURI;
        // The REFNO prefix is added only for a wallet cancel. The reference is then brought to 37
        // characters.
        if (isCancel && isWallet) {
            reference = "REFNO" + paymentURI;
        }
        this.reference = StringUtils.padToLength(reference, 37, ChecksumUtil.builderFor(reference));
        this.bmpMsgClass = "B";
        String uscFunction = "DE";
        String flowType = " ";
        // A cancel uses function DF and flow type 0. It copies the original approval number and
        // date into EMV_stan and EMV_auth_code, so additionalData must then be non-null and hold
        // APPROVAL_NUM_CANCEL.
        if (isCancel) {
            uscFunction = "DF";
            flowType = "0";
            String approvalNum = additionalData.get("APPROVAL_NUM_CANCEL");
            if (approvalNum.length() < 12) {
                StringBuilder stringBuilder = new StringBuilder().append(approvalNum);
                approvalNum = StringUtils.padToLength(approvalNum, 12, stringBuilder);
            }
            String approvalDate = additionalData.get("APPROVAL_DATE_CANCEL");
            this.EMV_stan = approvalNum;
            this.EMV_auth_code = approvalDate;
        }
        if (additionalData != null) {
            String uscMuf = additionalData.get("USC_MUF");
            this.setTrailer(uscMuf);
        }
        // The record must be complete before the request is built, because its length is passed to
        // the request.
        String record = this.recordString = this.buildRecordString();
        this.session = new CardTerminalRequest(context, flowType, uscFunction, "CC", "", deviceInfoItem, record.length(), Integer.MAX_VALUE);
    }

    public final String buildRecordString() {
        // The concatenation order defines the record layout. Changing the order or a field width
        // shifts every later field.
        return this.reference + this.bmpMsgClass + this.txType + this.termCode + this.amount + this.ref + this.balance + this.EMV_stan + this.EMV_auth_code + this.EMV_host_stid + this.EMV_host_date_time + this.EMV_app_name + this.EMV_additional_application_masking + this.EMV_2 + this.EMV_4 + this.EMV_5 + this.LTM_purge_date + this.MRO_USC_PAN_SEQ_NR + this.LTM_purge_date_2 + this.DRV_USC_PAN_EXP_DATE + this.currency
                + this.additionalAmount + this.terminalBackupPan + this.terminalBackupExpDate;
    }

    @Override
    public final void parseRecord(byte[] bufferBuffer) {
        super.parseRecord(bufferBuffer);
        // Four 28-character fields from offset 1586 follow what the superclass reads. Their values
        // are not stored here.
        FieldUtils.readField(bufferBuffer, 1586, 28);
        FieldUtils.readField(bufferBuffer, 1614, 28);
        FieldUtils.readField(bufferBuffer, 1642, 28);
        FieldUtils.readField(bufferBuffer, 1670, 28);
        FieldUtils.readTrailer(bufferBuffer);
    }

    @Override
    public final void onEmpty() {
        String REC;
        REC = this.buildRecordString();
        // Replaces the session with a request using flow type 7 and function DF over the current
        // record.
        CardTerminalRequest cardTerminalRequest = new CardTerminalRequest(this.context, "7", "DF", "CC", "", this.deviceInfo, REC.length(), Integer.MAX_VALUE);
        this.session = cardTerminalRequest;
    }

    @Override
    public final void reset() {
        super.reset();
    }
}
