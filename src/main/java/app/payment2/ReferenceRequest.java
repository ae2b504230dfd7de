package app.payment2;

import android.content.Context;
import android.util.Log;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import amount.Amount2;
import core.AppUtils;
import textutil.StringUtils;

public final class ReferenceRequest extends ReceiptData {
	public final Context appContext;

	public ReferenceRequest(Context ctx, DeviceConfig cfg, boolean isCancel,
							 String pathOrData, Amount2 amt, int seqNo,
							 HashMap<String, String> extraParams) {
		amounts = amt;
		counter = seqNo;
		appContext = ctx;
		deviceInfo = new DeviceInfoItem();
		deviceInfo.setCompanyNum(cfg.companyNum);
		deviceInfo.setProductNum(cfg.productNum);
		deviceInfo.setCatId(cfg.catId);
		boolean cancelKeyFlag = false;

		if (isCancel && 12 >= pathOrData.length()) {
			pathOrData = StringUtils.extractField("REFNO", pathOrData, "=");
			cancelKeyFlag = true;
		}

		parseText(pathOrData);
		if (cancelKeyFlag) {
			typeCode = "K";
		}
		else {
			typeCode = "B";
		}

		cardHash = "";
		String type = isCancel ? "D2" : "D1";

		if (isCancel) {
			if ((randomDigitsTwelve = extraParams.get("APPROVAL_NUM_CANCEL")).length() < 12) {
				StringBuilder tp2 = new StringBuilder().append(randomDigitsTwelve);
				randomDigitsTwelve = StringUtils.padRight(randomDigitsTwelve, 12, tp2);
			}
			randomDigitsSix = extraParams.get("APPROVAL_DATE_CANCEL");
			separator = extraParams.get("TYPE_CANCEL");
		}

		if (extraParams != null) setTrailer(extraParams.get("USC_MUF"));
		suffix = buildMessage();
		session = new CardTerminalRequest(ctx, separator, type, "CC",
				cardHash, deviceInfo, suffix.length(), 2147483646);
	}

	@Override
	public final void parseRecord(byte[] dataBuf) {
		super.parseRecord(dataBuf);
		AppUtils.wipe(dataBuf);
	}

	@Override
	public final void onEmpty() {
		String message = buildMessage();
		session = new CardTerminalRequest(appContext, "7", "D2", "CC",
				"", deviceInfo, message.length(), 0);
	}

	public final String buildMessage() {
		String msg = terminalCode + typeCode + sequenceNo + secondaryCode + amountPadded
				+ randomDigitsTen + balancePadded + randomDigitsTwelve + randomDigitsSix
				+ pinActionCode + pinChecksum + randomDigitsFour + statusFlag + randomDigitsTenB + timeStamp
				+ headerPart + trailerPart + cardToken + randomFortyChars + randomFiveChars
				+ extraFieldBackup + amountFieldBackup + cardMaskBackup + expiryBackup;
		Log.d(tag, "ms\uce74\ub4dc\uc2b9\uc778\uc804\ubb38 \uae38\uc774 : " + msg.length());
		return msg;
	}
}
