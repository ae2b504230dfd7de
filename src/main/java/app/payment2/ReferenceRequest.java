/*
 * Builds a card terminal request from a text input rather than a device byte buffer. The
 * constructor fills the device info from TerminalConfig, parses the text with buildFromTrackText,
 * and sets entry type K for a short cancel input or B otherwise. It then sizes the request by
 * buildMessage, whose layout ends at printOption, with none of the backup fields that
 * DeviceResponseParser appends.
 */
package app.payment2;

import text.Concat;

import android.content.Context;
import android.util.Log;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import amount.Amount2;
import core.AppUtils;
import app.payment.core.StringUtils;

public final class ReferenceRequest extends ReceiptData {
	public final Context appContext;

	public ReferenceRequest(Context ctx, TerminalConfig cfg, boolean isCancel,
							 String pathOrData, Amount2 amt, int seqNo,
							 HashMap<String, String> extraParams) {
		amounts = amt;
		installment = seqNo;
		appContext = ctx;
		deviceInfo = new DeviceInfoItem();
		deviceInfo.setCompanyNum(cfg.bizNumber);
		deviceInfo.setProductNum(cfg.posNumber);
		deviceInfo.setCatId(cfg.terminalNumber);
		boolean cancelKeyFlag = false;

		// A cancel input of 12 characters or fewer is treated as a key-value text: the REFNO value
		// is extracted from it and the entry type becomes K.
		if (isCancel && 12 >= pathOrData.length()) {
			pathOrData = StringUtils.extractField("REFNO", pathOrData, "=");
			cancelKeyFlag = true;
		}

		buildFromTrackText(pathOrData);
		if (cancelKeyFlag) {
			entryType = "K";
		}
		else {
			entryType = "B";
		}

		// acquirerIdBackup is emptied here because it is passed below as the request payload.
		acquirerIdBackup = "";
		String type = isCancel ? "D2" : "D1";

		if (isCancel) {
			if ((originalApprovalNumber = extraParams.get("APPROVAL_NUM_CANCEL")).length() < 12) {
				StringBuilder tp2 = new StringBuilder().append(originalApprovalNumber);
				originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, tp2);
			}
			originalTransactionDate = extraParams.get("APPROVAL_DATE_CANCEL");
			separator = extraParams.get("TYPE_CANCEL");
		}

		if (extraParams != null) setAdditionalData(extraParams.get("USC_MUF"));
		suffix = buildMessage();
		// The type is D2 for a cancel and D1 otherwise, and the request length comes from the
		// suffix built just above.
		terminal = new CardTerminalRequest(ctx, separator, type, "CC",
				acquirerIdBackup, deviceInfo, suffix.length(), 2147483646);
	}

	@Override
	public final void parseResponse(byte[] dataBuf) {
		super.parseResponse(dataBuf);
		// The reply buffer is wiped after ReceiptData has parsed it.
		AppUtils.wipe(dataBuf);
	}

	@Override
	public final void prepare() {
		// Replaces terminal with a D2 request that has separator "7" and an empty payload.
		String message = buildMessage();
		terminal = new CardTerminalRequest(appContext, "7", "D2", "CC",
				"", deviceInfo, message.length(), 0);
	}

	public final String buildMessage() {
		String msg = track2 + entryType + installmentText + currencyCode + amountText
				+ reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate
				+ cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText
				+ additionalCode + additionalData + memberInfo + merchantData + optionData
				+ taxAmountText + tipAmountText + terminalOption + printOption;
		Log.d(tag, "ms\uce74\ub4dc\uc2b9\uc778\uc804\ubb38 \uae38\uc774 : " + msg.length());
		return msg;
	}
}
