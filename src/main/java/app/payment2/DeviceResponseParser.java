/*
 * Parses a card reader's byte buffer into the payment fields inherited from ReceiptData and builds
 * a CardTerminalRequest for an approval or a cancel. The constructor picks a layout by device
 * type. Known types go through buildFromExtendedTrackData alone. Type B and every other type walk
 * a length-prefixed layout with a running offset, store reply fields in the backup fields, build a
 * 344-wide requestData, and then create the terminal request sized by buildMessage. buildMessage
 * joins the shared fields in a fixed order, so suffix has to be rebuilt after any field changes,
 * as sendPinEvent does. parseResponse masks fixed ranges of a successful reply and then wipes the
 * buffer.
 */
package app.payment2;
import codec.ByteFieldReader;

import text.Concat;

import android.content.Context;
import android.util.Base64;

import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DevicePinEventItem;

import java.util.HashMap;

import amount.Amount2;
import core.AppUtils;
import util.AppState;
import app.payment.core.StringUtils;

/**
 * Keeps the Context and the request payload so that later calls to sendPinEvent and prepare can
 * build new requests without the original buffer.
 */
public final class DeviceResponseParser extends ReceiptData {
	public final Context appContext;
	/**
	 * Assigned only by the two byte-layout branches of the constructor, so it stays null for known
	 * device types; sendPinEvent sends it again with the PIN request, and clear sets it back to
	 * null.
	 */
	public String requestData;

	public DeviceResponseParser(Context ctx, TerminalConfig cfg, DeviceInfoItem devInfo,
								boolean isCancel, Amount2 amt, int seqNo, byte[] dataBuf,
								HashMap<String, String> extraParams) {
		amounts = amt;
		deviceInfo = devInfo;
		installment = seqNo;
		appContext = ctx;
		// The device type comes from the devInfo argument, and it alone decides which byte layout
		// is read below.
		final String deviceType = deviceInfo.getDeviceType();

		if (AppUtils.isKnownType(deviceType)) {
			buildFromExtendedTrackData(dataBuf);
		}
		else if (deviceType.equals(AppState.TYPE_B)) {
			buildFromTrackData(dataBuf);
			// PIN entry marker bytes in the header
			boolean pinEntry = -27 == dataBuf[6] && 17 == dataBuf[9];
			ByteFieldReader.readNumber(dataBuf, 11, 2);
			ByteFieldReader.readChecksum(dataBuf);
			ByteFieldReader.readString(dataBuf, 13, 4);
			String action = ByteFieldReader.readString(dataBuf, 17, 2);
			// The track length is two ASCII decimal digits, and a non-digit throws
			// NumberFormatException, which aborts construction; for example "37" means the track
			// spans bytes 21 to 57 and pos becomes 58.
			int trackLen = Integer.parseInt(ByteFieldReader.readString(dataBuf, 19, 2));
			ByteFieldReader.readString(dataBuf, 21, trackLen);
			int pos = trackLen + 21;
			entryType = StringUtils.readCString(dataBuf, pos, 1);
			pos = StringUtils.computeOffset(pos, 1, dataBuf, 2, 2);
			Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			// Each variable field from here on starts with a 4-digit ASCII length; pos moves past
			// the prefix and then the data, so a wrong length shifts every read that follows;
			// "0016", for example, consumes 4 + 16 bytes.
			int card4Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			keyInfo = StringUtils.readCString(dataBuf, pos, card4Len); pos += card4Len;
			int bin4Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			String bin4 = ByteFieldReader.readString(dataBuf, pos, bin4Len); pos += bin4Len;
			// bin4 is copied into a String before its source bytes are handed to wipeRange, so the
			// value survives whatever wipeRange does to the buffer.
			AppUtils.wipeRange(dataBuf, pos - bin4Len, bin4Len);
			// Base64.decode throws IllegalArgumentException on malformed input, so a bad field
			// stops the constructor here; encryptedData keeps the encoded text, not the decoded
			// bytes.
			new String(Base64.decode(bin4, Base64.NO_WRAP));
			encryptedData = bin4;
			int extraLen = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4));
			pos = StringUtils.computeOffset(pos, 4, dataBuf, extraLen, extraLen);
			int extra2Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4));
			pos = StringUtils.computeOffset(pos, 4, dataBuf, extra2Len, extra2Len);
			// Unlike the ASCII-digit lengths above, this length is a 2-byte number;
			// System.arraycopy throws IndexOutOfBoundsException if keyLen bytes are not available
			// from pos.
			int keyLen = ByteFieldReader.readNumber(dataBuf, pos, 2); pos += 2;
			keyBytes = new byte[keyLen];
			System.arraycopy(dataBuf, pos, keyBytes, 0, keyLen);
			ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			// Twelve bytes are skipped without being read.
			pos += 12;
			ByteFieldReader.readString(dataBuf, pos, 10); pos += 10;
			ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			String cardLabel = ByteFieldReader.readString(dataBuf, pos, 12); pos += 12;
			// From here the fixed-width reply fields go into the backup fields; buildMessage
			// appends them after the regular fields.
			fieldYBackup = cardLabel;
			String respCode = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			refNumberBackup = respCode;
			String affiliateCode = ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			merchantNameBackup = affiliateCode;
			// An empty one-byte affiliate field is replaced with padding of width 1, so the
			// message keeps the same width it has when the field is present.
			if (merchantNameBackup.isEmpty()) merchantNameBackup = AppUtils.padding(1);
			String termId = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			terminalIdBackup = termId;
			String refNo = ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			batchNoBackup = refNo;
			String extraRef = ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			traceNoBackup = extraRef;
			String apprId = ByteFieldReader.readString(dataBuf, pos, 64); pos += 64;
			String apprCd = ByteFieldReader.readString(dataBuf, pos, 32); pos += 32;
			String acqId  = ByteFieldReader.readString(dataBuf, pos, 40); pos += 40;
			String vanInfo = ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			String pubCode = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String pubName = ByteFieldReader.readString(dataBuf, pos, 8); pos += 8;
			String issCode = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String issName = ByteFieldReader.readString(dataBuf, pos, 10); pos += 10;
			String macAddr = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String readType = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String merchNo = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tid2 = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String sign = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String bizType = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String custName = ByteFieldReader.readString(dataBuf, pos, 8); pos += 8;
			String pointFlag = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String paySeq = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tranDate = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tranTime = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			// Only response code "04" reads the 8-byte card kind from the reply; any other code
			// uses 8 padding characters, so the record gets an 8-wide slot either way; pos is not
			// advanced because this is the last field read.
			String cardKind = refNumberBackup.equals("04")
					? ByteFieldReader.readString(dataBuf, pos, 8)
					: AppUtils.padding(8);

			// The 2-byte header length at offset 11 plus 13 locates a second length field; for
			// example a header value of 200 gives lenOffset 213, and sumOffsets builds packOffset
			// from it, adding 10 when a PIN entry was detected.
			int lenOffset = ByteFieldReader.readNumber(dataBuf, 11, 2) + 13;
			int packOffset = StringUtils.sumOffsets(lenOffset, 2, ByteFieldReader.readNumber(dataBuf, lenOffset, 2), 2)
					+ (pinEntry ? 10 : 0);

			AppUtils.wipeRange(dataBuf, packOffset, 2);
			int packLen = ByteFieldReader.readNumber(dataBuf, packOffset, 2);
			// The device info is rebuilt from the packet, which replaces the devInfo passed in,
			// and the terminal, business and POS numbers are then taken from cfg.
			deviceInfo = new DeviceInfoItem(dataBuf, packOffset + 2, packLen, 2);
			deviceInfo.setCatId(cfg.terminalNumber);
			deviceInfo.setCompanyNum(cfg.bizNumber);
			deviceInfo.setProductNum(cfg.posNumber);

			// The order of appends here fixes where each reply field sits inside authCodeBackup,
			// which buildMessage emits as one block.
			StringBuilder recBuf = new StringBuilder();
			recBuf.append(terminalIdBackup).append(batchNoBackup);
			StringUtils.appendAll(recBuf, traceNoBackup, apprId, apprCd, acqId);
			StringUtils.appendAll(recBuf, vanInfo, pubCode, pubName, issCode);
			StringUtils.appendAll(recBuf, issName, macAddr, readType, merchNo);
			StringUtils.appendAll(recBuf, tid2, sign, bizType, custName);
			StringUtils.appendAll(recBuf, pointFlag, paySeq, tranDate, tranTime);
			recBuf.append(cardKind);
			authCodeBackup = recBuf.toString();
			responseTextBackup = StringUtils.repeatSpace(24);

			String respLine;
			new String();
			// Both lengths are zero-padded to 4 digits, so a keyInfo of length 88 gives "0088"; a
			// length above 9999 would produce 5 digits and shift the layout.
			respLine = String.format("%04d", keyInfo.length());
			String paySrvcVer;
			new String();
			paySrvcVer = String.format("%04d", encryptedData.length());

			// The payload is the dongle serial padded to 16, the product number padded to 16, then
			// keyInfo and encryptedData, each preceded by its 4-digit length; a 10-character
			// serial, for example, gets 6 characters of padding.
			requestData = deviceInfo.getDongleSerial() + AppUtils.padding(16 - deviceInfo.getDongleSerial().length())
					+ deviceInfo.getProductNum() + AppUtils.padding(16 - deviceInfo.getProductNum().length())
					+ respLine + keyInfo + paySrvcVer + encryptedData;

			StringBuilder tmp = new StringBuilder().append(requestData);
			requestData = StringUtils.padRight(requestData, 344, tmp);

			String tranKind;
			if (isCancel) {
				// For a cancel, extraParams must contain APPROVAL_NUM_CANCEL; a missing map or key
				// makes length() throw NullPointerException, and numbers shorter than 12
				// characters are padded to 12.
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

			// The additional data has to be set before buildMessage runs, otherwise suffix and the
			// length passed to the request would leave it out.
			if (extraParams != null) setAdditionalData(extraParams.get("USC_MUF"));
			suffix = buildMessage();

			terminal = new CardTerminalRequest(ctx, separator, tranKind, "CC",
					requestData, deviceInfo, suffix.length(), 0);
			// The PIN request is built after the normal one and replaces terminal and suffix; the
			// 2-digit action read at offset 17 becomes cancelReason, and a cancel sends S8 instead
			// of S7.
			if (pinEntry) {
				sendPinEvent(action, new DevicePinEventItem(753699, dataBuf, true).getPinData(), !isCancel);
			}

			AppUtils.wipe(dataBuf);
		}
		else {
			// Same field sequence as the type B branch, but the header is two bytes longer, so the
			// fixed offsets start at 23 instead of 21, and there is no PIN-entry check.
			buildFromExtendedTrackData(dataBuf);
			int respLenTmp = ByteFieldReader.readNumber(dataBuf, 11, 2);
			ByteFieldReader.readNumber(dataBuf, 13, 2);
			ByteFieldReader.readChecksum(dataBuf);
			ByteFieldReader.readString(dataBuf, 15, 4);
			ByteFieldReader.readString(dataBuf, 19, 2);
			int trackLen = Integer.parseInt(ByteFieldReader.readString(dataBuf, 21, 2));
			ByteFieldReader.readString(dataBuf, 23, trackLen);
			int pos = trackLen + 23;
			entryType = StringUtils.readCString(dataBuf, pos, 1);
			pos = StringUtils.computeOffset(pos, 1, dataBuf, 2, 2);
			Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			int card4Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			keyInfo = StringUtils.readCString(dataBuf, pos, card4Len); pos += card4Len;
			int bin4Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4)); pos += 4;
			String bin4 = ByteFieldReader.readString(dataBuf, pos, bin4Len); pos += bin4Len;
			AppUtils.wipeRange(dataBuf, pos - bin4Len, bin4Len);
			new String(Base64.decode(bin4, Base64.NO_WRAP));
			encryptedData = bin4;
			int extraLen = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4));
			pos = StringUtils.computeOffset(pos, 4, dataBuf, extraLen, extraLen);
			int extra2Len = Integer.parseInt(ByteFieldReader.readString(dataBuf, pos, 4));
			pos = StringUtils.computeOffset(pos, 4, dataBuf, extra2Len, extra2Len);
			int keyLen = ByteFieldReader.readNumber(dataBuf, pos, 2); pos += 2;
			keyBytes = new byte[keyLen];
			System.arraycopy(dataBuf, pos, keyBytes, 0, keyLen);
			ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			pos += 12;
			ByteFieldReader.readString(dataBuf, pos, 10); pos += 10;
			ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			String cardLabel = ByteFieldReader.readString(dataBuf, pos, 12); pos += 12;
			fieldYBackup = cardLabel;
			String respCode = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			refNumberBackup = respCode;
			String affiliateCode = ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			merchantNameBackup = affiliateCode;
			if (merchantNameBackup.isEmpty()) merchantNameBackup = AppUtils.padding(1);
			String termId = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			terminalIdBackup = termId;
			String refNo = ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			batchNoBackup = refNo;
			String extraRef = ByteFieldReader.readString(dataBuf, pos, 1); pos += 1;
			traceNoBackup = extraRef;
			String apprId = ByteFieldReader.readString(dataBuf, pos, 64); pos += 64;
			String apprCd = ByteFieldReader.readString(dataBuf, pos, 32); pos += 32;
			String acqId  = ByteFieldReader.readString(dataBuf, pos, 40); pos += 40;
			String vanInfo = ByteFieldReader.readString(dataBuf, pos, 16); pos += 16;
			String pubCode = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String pubName = ByteFieldReader.readString(dataBuf, pos, 8); pos += 8;
			String issCode = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String issName = ByteFieldReader.readString(dataBuf, pos, 10); pos += 10;
			String macAddr = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String readType = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String merchNo = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tid2 = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String sign = ByteFieldReader.readString(dataBuf, pos, 6); pos += 6;
			String bizType = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String custName = ByteFieldReader.readString(dataBuf, pos, 8); pos += 8;
			String pointFlag = ByteFieldReader.readString(dataBuf, pos, 2); pos += 2;
			String paySeq = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tranDate = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String tranTime = ByteFieldReader.readString(dataBuf, pos, 4); pos += 4;
			String cardKind = refNumberBackup.equals("04")
					? ByteFieldReader.readString(dataBuf, pos, 8)
					: AppUtils.padding(8);

			// The pack length sits 13 bytes past the header length value; for example a value of
			// 300 reads the pack length at 313 and the pack data from 315.
			int packOffset = respLenTmp + 11;
			packOffset += 2;
			int packLen = ByteFieldReader.readNumber(dataBuf, packOffset, 2);
			deviceInfo = new DeviceInfoItem(dataBuf, packOffset + 2, packLen, 2);
			deviceInfo.setCatId(cfg.terminalNumber);
			deviceInfo.setCompanyNum(cfg.bizNumber);
			deviceInfo.setProductNum(cfg.posNumber);

			StringBuilder recBuf = new StringBuilder();
			recBuf.append(terminalIdBackup).append(batchNoBackup);
			StringUtils.appendAll(recBuf, traceNoBackup, apprId, apprCd, acqId);
			StringUtils.appendAll(recBuf, vanInfo, pubCode, pubName, issCode);
			StringUtils.appendAll(recBuf, issName, macAddr, readType, merchNo);
			StringUtils.appendAll(recBuf, tid2, sign, bizType, custName);
			StringUtils.appendAll(recBuf, pointFlag, paySeq, tranDate, tranTime);
			recBuf.append(cardKind);
			authCodeBackup = recBuf.toString();
			responseTextBackup = StringUtils.repeatSpace(24);

			String respLine2;
			new String();
			respLine2 = String.format("%04d", keyInfo.length());
			String srvcVer2;
			new String();
			srvcVer2 = String.format("%04d", encryptedData.length());

			requestData = deviceInfo.getDongleSerial() + AppUtils.padding(16 - deviceInfo.getDongleSerial().length())
					+ deviceInfo.getProductNum() + AppUtils.padding(16 - deviceInfo.getProductNum().length())
					+ respLine2 + keyInfo + srvcVer2 + encryptedData;

			StringBuilder tmp = new StringBuilder().append(requestData);
			requestData = StringUtils.padRight(requestData, 344, tmp);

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

			AppUtils.wipe(dataBuf);
		}
		AppUtils.wipe(dataBuf);
	}

	@Override
	public final void clear() {
		requestData = null;
		super.clear();
	}

	@Override
	public final void parseResponse(byte[] dataBuf) {
		super.parseResponse(dataBuf);
		if (terminal.resultCode.equals("0000") && dataBuf.length > 1720) {
			AppUtils.maskRange(dataBuf, 1719, 2);
			AppUtils.maskRange(dataBuf, 1721, 8);
			AppUtils.maskRange(dataBuf, 1729, 32);
			AppUtils.maskRange(dataBuf, 1761, 510);
		}
		AppUtils.wipe(dataBuf);
	}

	@Override
	public final void prepare() {
		String message = buildMessage();
		terminal = new CardTerminalRequest(appContext, "7", "S2", "CC",
				"", deviceInfo, message.length(), 0);
	}

	/**
	 * cancelReason is the numeric action plus 50, so "12" becomes "62"; the PIN bytes are turned
	 * into hex before the array is cleared, and suffix is rebuilt so the request length includes
	 * the new fields.
	 */
	public final void sendPinEvent(String action, byte[] pinData, boolean isApproval) {
		cancelReason = Integer.toString(Integer.parseInt(action) + 50);
		pointCardNumber = StringUtils.bytesToHex(pinData);
		ByteFieldReader.clearBuffer(pinData);

		String type = isApproval ? "S7" : "S8";
		suffix = buildMessage();
		terminal = new CardTerminalRequest(appContext, separator, type, "CC",
				requestData, deviceInfo, suffix.length(), 0);
	}

	/**
	 * Java string concatenation writes a null field as the text "null", so every field should be
	 * set before this is called; the length of the result is what each CardTerminalRequest
	 * receives.
	 */
	public final String buildMessage() {
		return track2 + entryType + installmentText + currencyCode + amountText
				+ reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate
				+ cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText
				+ additionalCode + additionalData + memberInfo + merchantData + optionData
				+ taxAmountText + tipAmountText + terminalOption + printOption + fieldYBackup
				+ refNumberBackup + merchantNameBackup + authCodeBackup + responseTextBackup;
	}
}
