/*
 * Holds a "DP"/"DN" terminal request and the per-transaction values gathered for it. The
 * constructor builds the fixed request text and header, and clear drops the gathered values and
 * resets the request.
 */
package app.payment2;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;
import app.payment.core.StringUtils;

public final class TransactionSession {

    public final CardTerminalRequest request;
    public final String requestData;
    public String signData;
    public String pinData;
    public String track;
    public String slipNo;
    public String terminalId;
    public String tradeKey;
    public String approvalNum;
    public String approvalDate;
    public String typeCode;
    public byte[] sessionKey;

    /**
     * Sets the caller's CAT id to 8 padding characters. The request is "00", the company number, a
     * fixed literal and 20 padding characters, with the header sized from that text.
     */
    public TransactionSession(Context context, DeviceInfoItem deviceInfoItem) {
        String filler = StringUtils.padding(20);
        deviceInfoItem.setCatId(StringUtils.padding(8));
        this.requestData = new StringBuilder().append("00").append(deviceInfoItem.getCompanyNum()).append("4320150526").append(filler).toString();
        this.request = new CardTerminalRequest(context, null, "DP", "DN", "", deviceInfoItem, this.requestData.length(), 0);
    }

    /**
     * Nulls the gathered strings and resets the request; sessionKey and requestData are left as
     * they are.
     */
    public final void clear() {
        this.tradeKey = null;
        this.terminalId = null;
        this.slipNo = null;
        this.signData = null;
        this.pinData = null;
        this.track = null;
        this.typeCode = null;
        this.approvalDate = null;
        this.approvalNum = null;
        if (this.request != null) {
            this.request.reset();
        } else {
            System.gc();
        }
    }
}
