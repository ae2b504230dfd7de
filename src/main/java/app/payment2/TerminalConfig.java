package app.payment2;

import android.util.Base64;

import app.payment.core.StringUtils;

/**
 * One BIZ_LIST row: the business the terminal was initialised for. terminalNumber is the CAT id,
 * bizNumber the company number and posNumber the product number sent in the VAN header.
 */
public final class TerminalConfig {

    public String posConfirm;
    public String terminalNumber;
    public String bizNumber;
    public String bizName;
    public String ownerName;
    public String bizAddress;
    public String bizCallNumber;
    public String posNumber;
    public String keyIndex;
    public String destPk;

    /** An entry not yet certified: text fields empty, as the business list shows them. */
    public TerminalConfig(String posConfirm) {
        this(posConfirm, "", "", "", "", "", "", "", "", "");
    }

    public TerminalConfig(String posConfirm, String terminalNumber, String bizNumber, String bizName, String ownerName,
                          String bizAddress, String bizCallNumber, String posNumber, String keyIndex, String destPk) {
        this.posConfirm = posConfirm;
        // BIZ_LIST keeps the terminal number Base64-encoded (BizListDb.saveBiz); the entry holds it decoded.
        this.terminalNumber = StringUtils.isEmpty(terminalNumber) ? terminalNumber
                : new String(Base64.decode(terminalNumber, Base64.NO_WRAP));
        this.bizNumber = bizNumber;
        this.bizName = bizName;
        this.ownerName = ownerName;
        this.bizAddress = bizAddress;
        this.bizCallNumber = bizCallNumber;
        this.posNumber = posNumber;
        this.keyIndex = keyIndex;
        this.destPk = destPk;
    }
}
