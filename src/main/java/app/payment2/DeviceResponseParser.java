package app.payment2;

import calc.OffsetCalc;
import text.Concat;

import android.content.Context;
import android.util.Base64;

import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DevicePinEventItem;

import java.util.HashMap;

import amount.Amount2;
import util.AppState;
import app.payment.core.StringUtils;

public final class DeviceResponseParser extends ReceiptData {
	public final Context appContext;
	public String requestData;

	public DeviceResponseParser(Context ctx, TerminalConfig cfg, DeviceInfoItem devInfo,
								boolean isCancel, Amount2 amt, int seqNo, byte[] dataBuf,
								HashMap<String, String> extraParams) {
		amounts = amt;
		deviceInfo = devInfo;
		installment = seqNo;
		appContext = ctx;
		final String deviceType = deviceInfo.getDeviceType();

		if (AppState.TYPE_C.equals(deviceType)) {
			buildFromExtendedTrackData(dataBuf);
		}
		else if (deviceType.equals(AppState.TYPE_B)) {
			buildFromTrackData(dataBuf);
			// PIN entry marker bytes in the header
			boolean pinEntry = -27 == dataBuf[6] && 17 == dataBuf[9];
			StringUtils.readInt32(dataBuf, 11, 2);
			StringUtils.bytesToHex(dataBuf);
			StringUtils.readCString(dataBuf, 13, 4);
			String action = StringUtils.readCString(dataBuf, 17, 2);
			int trackLen = Integer.parseInt(StringUtils.readCString(dataBuf, 19, 2));
			StringUtils.readCString(dataBuf, 21, trackLen);
			int pos = trackLen + 21;
			entryType = StringUtils.readCString(dataBuf, pos, 1);
			pos = OffsetCalc.skip(pos, 1, dataBuf, 2, 2);
			Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			int card4Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			keyInfo = StringUtils.readCString(dataBuf, pos, card4Len); pos += card4Len;
			int bin4Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			String bin4 = StringUtils.readCString(dataBuf, pos, bin4Len); pos += bin4Len;
			StringUtils.wipe(dataBuf, pos - bin4Len, bin4Len);
			new String(Base64.decode(bin4, Base64.NO_WRAP));
			encryptedData = bin4;
			int extraLen = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4));
			pos = OffsetCalc.skip(pos, 4, dataBuf, extraLen, extraLen);
			int extra2Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4));
			pos = OffsetCalc.skip(pos, 4, dataBuf, extra2Len, extra2Len);
			int keyLen = StringUtils.readInt32(dataBuf, pos, 2); pos += 2;
			keyBytes = new byte[keyLen];
			System.arraycopy(dataBuf, pos, keyBytes, 0, keyLen);
			StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			pos += 12;
			StringUtils.readCString(dataBuf, pos, 10); pos += 10;
			StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			String cardLabel = StringUtils.readCString(dataBuf, pos, 12); pos += 12;
			fieldYBackup = cardLabel;
			String respCode = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			refNumberBackup = respCode;
			String affiliateCode = StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			merchantNameBackup = affiliateCode;
			if (merchantNameBackup.isEmpty()) merchantNameBackup = StringUtils.repeatSpace(1);
			String termId = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			terminalIdBackup = termId;
			String refNo = StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			batchNoBackup = refNo;
			String extraRef = StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			traceNoBackup = extraRef;
			String apprId = StringUtils.readCString(dataBuf, pos, 64); pos += 64;
			String apprCd = StringUtils.readCString(dataBuf, pos, 32); pos += 32;
			String acqId  = StringUtils.readCString(dataBuf, pos, 40); pos += 40;
			String vanInfo = StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			String pubCode = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String pubName = StringUtils.readCString(dataBuf, pos, 8); pos += 8;
			String issCode = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String issName = StringUtils.readCString(dataBuf, pos, 10); pos += 10;
			String macAddr = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String readType = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String merchNo = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tid2 = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String sign = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String bizType = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String custName = StringUtils.readCString(dataBuf, pos, 8); pos += 8;
			String pointFlag = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String paySeq = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tranDate = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tranTime = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String cardKind = refNumberBackup.equals("04")
					? StringUtils.readCString(dataBuf, pos, 8)
					: StringUtils.repeatSpace(8);

			int lenOffset = StringUtils.readInt32(dataBuf, 11, 2) + 13;
			int packOffset = OffsetCalc.sum(lenOffset, 2, StringUtils.readInt32(dataBuf, lenOffset, 2), 2)
					+ (pinEntry ? 10 : 0);

			StringUtils.wipe(dataBuf, packOffset, 2);
			int packLen = StringUtils.readInt32(dataBuf, packOffset, 2);
			deviceInfo = new DeviceInfoItem(dataBuf, packOffset + 2, packLen, 2);
			deviceInfo.setCatId(cfg.terminalNumber);
			deviceInfo.setCompanyNum(cfg.bizNumber);
			deviceInfo.setProductNum(cfg.posNumber);

			StringBuilder recBuf = new StringBuilder();
			recBuf.append(terminalIdBackup).append(batchNoBackup);
			Concat.appendAll(recBuf, traceNoBackup, apprId, apprCd, acqId);
			Concat.appendAll(recBuf, vanInfo, pubCode, pubName, issCode);
			Concat.appendAll(recBuf, issName, macAddr, readType, merchNo);
			Concat.appendAll(recBuf, tid2, sign, bizType, custName);
			Concat.appendAll(recBuf, pointFlag, paySeq, tranDate, tranTime);
			recBuf.append(cardKind);
			authCodeBackup = recBuf.toString();
			responseTextBackup = StringUtils.repeatSpace(24);

			String respLine;
			new String();
			respLine = String.format("%04d", keyInfo.length());
			String paySrvcVer;
			new String();
			paySrvcVer = String.format("%04d", encryptedData.length());

			requestData = deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - deviceInfo.getDongleSerial().length())
					+ deviceInfo.getProductNum() + StringUtils.repeatSpace(16 - deviceInfo.getProductNum().length())
					+ respLine + keyInfo + paySrvcVer + encryptedData;

			StringBuilder tmp = new StringBuilder().append(requestData);
			requestData = Concat.padTo(requestData, 344, tmp);

			String tranKind;
			if (isCancel) {
				if ((originalApprovalNumber = extraParams.get("APPROVAL_NUM_CANCEL")).length() < 12) {
					StringBuilder tp2 = new StringBuilder().append(originalApprovalNumber);
					originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, tp2);
				}
				originalTransactionDate = extraParams.get("APPROVAL_DATE_CANCEL");
				separator = extraParams.get("TYPE_CANCEL");
				tranKind = "S2";
			} else {
				tranKind = "S1";
			}

			if (extraParams != null) setAdditionalData(extraParams.get("USC_MUF"));
			suffix = buildMessage();

			terminal = new CardTerminalRequest(ctx, separator, tranKind, "CC",
					requestData, deviceInfo, suffix.length(), 0);
			if (pinEntry) {
				sendPinEvent(action, new DevicePinEventItem(753699, dataBuf, true).getPinData(), !isCancel);
			}

			StringUtils.wipe(dataBuf);
		}
		else {
			buildFromExtendedTrackData(dataBuf);
			int respLenTmp = StringUtils.readInt32(dataBuf, 11, 2);
			StringUtils.readInt32(dataBuf, 13, 2);
			StringUtils.bytesToHex(dataBuf);
			StringUtils.readCString(dataBuf, 15, 4);
			StringUtils.readCString(dataBuf, 19, 2);
			int trackLen = Integer.parseInt(StringUtils.readCString(dataBuf, 21, 2));
			StringUtils.readCString(dataBuf, 23, trackLen);
			int pos = trackLen + 23;
			entryType = StringUtils.readCString(dataBuf, pos, 1);
			pos = OffsetCalc.skip(pos, 1, dataBuf, 2, 2);
			Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			int card4Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			keyInfo = StringUtils.readCString(dataBuf, pos, card4Len); pos += card4Len;
			int bin4Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4)); pos += 4;
			String bin4 = StringUtils.readCString(dataBuf, pos, bin4Len); pos += bin4Len;
			StringUtils.wipe(dataBuf, pos - bin4Len, bin4Len);
			new String(Base64.decode(bin4, Base64.NO_WRAP));
			encryptedData = bin4;
			int extraLen = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4));
			pos = OffsetCalc.skip(pos, 4, dataBuf, extraLen, extraLen);
			int extra2Len = Integer.parseInt(StringUtils.readCString(dataBuf, pos, 4));
			pos = OffsetCalc.skip(pos, 4, dataBuf, extra2Len, extra2Len);
			int keyLen = StringUtils.readInt32(dataBuf, pos, 2); pos += 2;
			keyBytes = new byte[keyLen];
			System.arraycopy(dataBuf, pos, keyBytes, 0, keyLen);
			StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			pos += 12;
			StringUtils.readCString(dataBuf, pos, 10); pos += 10;
			StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			String cardLabel = StringUtils.readCString(dataBuf, pos, 12); pos += 12;
			fieldYBackup = cardLabel;
			String respCode = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			refNumberBackup = respCode;
			String affiliateCode = StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			merchantNameBackup = affiliateCode;
			if (merchantNameBackup.isEmpty()) merchantNameBackup = StringUtils.repeatSpace(1);
			String termId = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			terminalIdBackup = termId;
			String refNo = StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			batchNoBackup = refNo;
			String extraRef = StringUtils.readCString(dataBuf, pos, 1); pos += 1;
			traceNoBackup = extraRef;
			String apprId = StringUtils.readCString(dataBuf, pos, 64); pos += 64;
			String apprCd = StringUtils.readCString(dataBuf, pos, 32); pos += 32;
			String acqId  = StringUtils.readCString(dataBuf, pos, 40); pos += 40;
			String vanInfo = StringUtils.readCString(dataBuf, pos, 16); pos += 16;
			String pubCode = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String pubName = StringUtils.readCString(dataBuf, pos, 8); pos += 8;
			String issCode = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String issName = StringUtils.readCString(dataBuf, pos, 10); pos += 10;
			String macAddr = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String readType = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String merchNo = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tid2 = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String sign = StringUtils.readCString(dataBuf, pos, 6); pos += 6;
			String bizType = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String custName = StringUtils.readCString(dataBuf, pos, 8); pos += 8;
			String pointFlag = StringUtils.readCString(dataBuf, pos, 2); pos += 2;
			String paySeq = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tranDate = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String tranTime = StringUtils.readCString(dataBuf, pos, 4); pos += 4;
			String cardKind = refNumberBackup.equals("04")
					? StringUtils.readCString(dataBuf, pos, 8)
					: StringUtils.repeatSpace(8);

			int packOffset = respLenTmp + 11;
			packOffset += 2;
			int packLen = StringUtils.readInt32(dataBuf, packOffset, 2);
			deviceInfo = new DeviceInfoItem(dataBuf, packOffset + 2, packLen, 2);
			deviceInfo.setCatId(cfg.terminalNumber);
			deviceInfo.setCompanyNum(cfg.bizNumber);
			deviceInfo.setProductNum(cfg.posNumber);

			StringBuilder recBuf = new StringBuilder();
			recBuf.append(terminalIdBackup).append(batchNoBackup);
			Concat.appendAll(recBuf, traceNoBackup, apprId, apprCd, acqId);
			Concat.appendAll(recBuf, vanInfo, pubCode, pubName, issCode);
			Concat.appendAll(recBuf, issName, macAddr, readType, merchNo);
			Concat.appendAll(recBuf, tid2, sign, bizType, custName);
			Concat.appendAll(recBuf, pointFlag, paySeq, tranDate, tranTime);
			recBuf.append(cardKind);
			authCodeBackup = recBuf.toString();
			responseTextBackup = StringUtils.repeatSpace(24);

			String respLine2;
			new String();
			respLine2 = String.format("%04d", keyInfo.length());
			String srvcVer2;
			new String();
			srvcVer2 = String.format("%04d", encryptedData.length());

			requestData = deviceInfo.getDongleSerial() + StringUtils.repeatSpace(16 - deviceInfo.getDongleSerial().length())
					+ deviceInfo.getProductNum() + StringUtils.repeatSpace(16 - deviceInfo.getProductNum().length())
					+ respLine2 + keyInfo + srvcVer2 + encryptedData;

			StringBuilder tmp = new StringBuilder().append(requestData);
			requestData = Concat.padTo(requestData, 344, tmp);

			String tranKind2;
			if (isCancel) {
				if ((originalApprovalNumber = extraParams.get("APPROVAL_NUM_CANCEL")).length() < 12) {
					StringBuilder tp2 = new StringBuilder().append(originalApprovalNumber);
					originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, tp2);
				}
				originalTransactionDate = extraParams.get("APPROVAL_DATE_CANCEL");
				separator = extraParams.get("TYPE_CANCEL");
				tranKind2 = "S2";
			} else {
				tranKind2 = "S1";
			}

			if (extraParams != null) setAdditionalData(extraParams.get("USC_MUF"));
			suffix = buildMessage();

			terminal = new CardTerminalRequest(ctx, separator, tranKind2, "CC",
					requestData, deviceInfo, suffix.length(), 0);

			StringUtils.wipe(dataBuf);
		}
		StringUtils.wipe(dataBuf);
	}

	@Override
	public final void clear() {
		requestData = null;
		super.clear();
	}

	@Override
	public final void parseResponse(byte[] dataBuf) {
		super.parseResponse(dataBuf);
		if (terminal.sequenceNo.equals("0000") && dataBuf.length > 1720) {
			StringUtils.wipe(dataBuf, 1719, 2);
			StringUtils.wipe(dataBuf, 1721, 8);
			StringUtils.wipe(dataBuf, 1729, 32);
			StringUtils.wipe(dataBuf, 1761, 510);
		}
		StringUtils.wipe(dataBuf);
	}

	@Override
	public final void prepare() {
		String message = buildMessage();
		terminal = new CardTerminalRequest(appContext, "7", "S2", "CC",
				"", deviceInfo, message.length(), 0);
	}

	public final void sendPinEvent(String action, byte[] pinData, boolean isApproval) {
		cancelReason = Integer.toString(Integer.parseInt(action) + 50);
		pointCardNumber = StringUtils.bytesToHex(pinData);
		StringUtils.wipe(pinData);

		String type = isApproval ? "S7" : "S8";
		suffix = buildMessage();
		terminal = new CardTerminalRequest(appContext, separator, type, "CC",
				requestData, deviceInfo, suffix.length(), 0);
	}

	public final String buildMessage() {
		return track2 + entryType + installmentText + currencyCode + amountText
				+ reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate
				+ cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText
				+ additionalCode + additionalData + memberInfo + merchantData + optionData
				+ taxAmountText + tipAmountText + terminalOption + printOption + fieldYBackup
				+ refNumberBackup + merchantNameBackup + authCodeBackup + responseTextBackup;
	}
}
