package app.payment2;

import android.content.Context;

import amount.Amount2;
import com.briberel.win4pos.device.DeviceInfoItem;
import common.ChecksumUtil;
import helper.FieldUtils;
import util.StringUtils;

import java.util.HashMap;

public final class MaskedApprovalRequest extends ReceiptStatus {

    public final Context appContext;

    public MaskedApprovalRequest(Context context, boolean cancel, DeviceInfoItem deviceInfoItem, Amount2 amount2, String maskedCard, boolean irc, HashMap<String, String> responseMap) {
        this.amounts = amount2;
        this.appContext = context;
        fillDefaults();
        maskedCard = new StringBuilder().append(maskedCard).append("=").toString();
        this.trackData = FieldUtils.padTo(maskedCard, 37, ChecksumUtil.builderOf(maskedCard));
        this.typeCode = "K";
        if (irc) {
            this.idType = "01";
        }
        String transType = "K5";
        String cancelFlag = " ";
        if (cancel) {
            this.approvalNum = (String) responseMap.get("APPROVAL_NUM_CANCEL");
            if (this.approvalNum.length() < 12) {
                this.approvalNum = FieldUtils.padTo(this.approvalNum, 12, new StringBuilder().append(this.approvalNum));
            }
            this.approvalDate = (String) responseMap.get("APPROVAL_DATE_CANCEL");
            this.cancelType = (String) responseMap.get("TYPE_CANCEL");
            transType = "K6";
            cancelFlag = "0";
        }
        if (responseMap != null) {
            setTrailer((String) responseMap.get("USC_MUF"));
        }
        fillAmounts(this.amounts.total().doubleValue() > 0.0d);
        this.suffix = new StringBuilder().append(this.header).append(this.trackData).append(this.typeCode).append(this.idType).append(this.installment).append(this.amount).append(this.serviceCharge).append(this.tax).append(this.approvalNum).append(this.approvalDate).append(this.cardInfo).append(this.pinBlock).append(this.signFlag).append(this.merchantData).append(this.cancelType).append(this.refNumber).append(this.reserved).append(this.posInfo).append(this.filler).append(this.trailer).toString();
        this.session = new CardTerminalRequest(this.appContext, cancelFlag, transType, "KK", "", deviceInfoItem, this.suffix.length(), 0);
    }

    @Override
    public final void parseResponse(byte[] data) {
        super.parseResponse(data);
        StringUtils.wipe(data);
    }

    @Override
    public final void unsupported() {
        this.session = new CardTerminalRequest(this.appContext, "7", "K6", "KK", "", this.deviceInfo, this.suffix.length(), 0);
    }

    public final String getMaskedNumber() {
        String digits = this.trackData.replaceAll("[^0-9]", "");
        if (this.idType.equals("01")) {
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
