package app.payment2;

import android.content.Context;
import android.util.Log;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import format.TextSizer;
import model.Amount;
import model.Amount2;
import strings.StrUtils;
import util.StringUtils;

	//승인 요청!!!
	public final class ApprovalRequest extends ReceiptData {

		/**
		 * payType selects the layout for the life of the object. In the constructors, 1 gets
		 * buildAltPayload, token "PC", code "NC" and limit 2147483645. Every other value gets
		 * buildPayload, token "KP", code "CC" and Integer.MAX_VALUE.
		 */
		public final int payType;
		public final String logTag;
		public final Context context;
		
		/**
		 * New approval with no earlier reference. key plus "=" is passed through StrUtils.pad with
		 * width 37, so key "ABC" starts as "ABC=" before padding.
		 */
		public ApprovalRequest(Context context, DeviceInfoItem deviceInfoItem, Amount2 amount, int trackingCounter, String key, int payType) {
			
			this.payType = payType;
			// payType 1: 페이코 전문, 그 외: 카카오페이 전문
			if (payType != 1) {
				logTag = ApprovalRequest.class.getSimpleName();
				
				amounts = amount;
				
				counter = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;

				merchantName = "";
				terminalId = "";
				batchNo = "";
				traceNo = "";
				fieldY = "";
				fieldW = "";
				fieldV = "";
				fieldT = "";
				fieldS = "";
				fieldR = "";
				fieldQ = "";
				fieldP = "";
				fieldO = "";
				fieldN = "";
				fieldM = "";
				fieldL = "";
				fieldK = "";
				fieldJ = "";
				
				// Amounts are formatted without grouping or decimals, then fitted to the ten-zero
				// mask, so the mask sets each amount field's width.
				String amountText = TextSizer.formatNumber(amount.addTotalPrice.doubleValue(), "##########");
				String balanceAmount 	= TextSizer.formatNumber(amounts.getBalance().doubleValue(),	 	"##########");

				decodedText = StrUtils.concat(key, "=");
				decodedText = StrUtils.pad(decodedText, 37, new StringBuilder(decodedText)).toString();
				typeCode 				= StringUtils.numericFiller(1);
				sequenceNo 				= TextSizer.padToMask("" + counter, "00");
				terminalCode 			= "410";
				amountPadded 		= TextSizer.padToMask(amountText, "0000000000");
				randomDigitsTen 		= StringUtils.numericFiller(10);
				balancePadded  	= TextSizer.padToMask(balanceAmount, "0000000000");
				randomDigitsTwelve 		= StringUtils.filler(12);
				randomDigitsSix 			= StringUtils.filler(6);
				randomDigitsTwo 				= StringUtils.filler(2);
				randomDigitsSixteen		= StringUtils.filler(16);
				randomDigitsFour 				= StringUtils.filler(4);
				statusFlag 						= StringUtils.filler(1);
				randomDigitsTenB 		= StringUtils.filler(10);
				timeStamp 						= StringUtils.filler(8);
				headerPart 				= StringUtils.filler(4);
				trailerPart 					= StringUtils.filler(64);
				cardToken 					= StringUtils.filler(4) + "KP" + StringUtils.filler(10);
				randomFortyChars 		= StringUtils.filler(40);
				randomFiveChars 				= StringUtils.filler(5);
				fillAmounts(false);
				cardMaskBackup 		= StringUtils.filler(4);
				expiryBackup 				= StringUtils.filler(4);
				
				
				// This replaces the filler digit assigned above. It must stay before buildPayload,
				// which reads the fields when it is called.
				typeCode = "B";
				separator = "";
				// suffix must exist before the session is created, because the session's length
				// argument is taken from it.
				suffix = buildPayload();
				session = new CardTerminalRequest(context, transactionType, "CI", "CC", separator, deviceInfoItem, suffix.length(), Integer.MAX_VALUE);
			} else {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				counter = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				
				merchantName = "";
				terminalId = "";
				batchNo = "";
				traceNo = "";
				fieldY = "";
				fieldW = "";
				fieldV = "";
				fieldT = "";
				fieldS = "";
				fieldR = "";
				fieldQ = "";
				fieldP = "";
				fieldO = "";
				fieldN = "";
				fieldM = "";
				fieldL = "";
				fieldK = "";
				fieldJ = "";
				
				String amountText 	= TextSizer.formatNumber(amount.addTotalPrice.doubleValue(), 		"##########");
				boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
				String balanceAmount = TextSizer.formatNumber(amounts.getBalance().doubleValue(),	 	"##########");

				decodedText = StrUtils.concat(key, "=");
				decodedText = StrUtils.pad(decodedText, 37, new StringBuilder(decodedText)).toString();
				typeCode = StringUtils.numericFiller(1);
				sequenceNo = TextSizer.padToMask("" + counter, "00");
				terminalCode = "410";
				amountPadded = TextSizer.padToMask(amountText, 		"0000000000");
				randomDigitsTen = StringUtils.numericFiller(10);
				balancePadded = TextSizer.padToMask(balanceAmount, "0000000000");
				randomDigitsTwelve = StringUtils.filler(12);
				randomDigitsSix = StringUtils.filler(6);
				randomDigitsTwo = StringUtils.filler(2);
				randomDigitsSixteen = StringUtils.filler(16);
				randomDigitsFour = StringUtils.filler(4);
				statusFlag = StringUtils.filler(1);
				randomDigitsTenB = StringUtils.filler(10);
				timeStamp = StringUtils.filler(8);
				headerPart = StringUtils.filler(4);
				trailerPart = StringUtils.filler(64);
				cardToken = StringUtils.filler(4) + "PC" + StringUtils.filler(10);
				randomFortyChars = StringUtils.filler(40);
				randomFiveChars = StringUtils.filler(5);
				fillAmounts(false);
				cardMaskBackup = StringUtils.filler(4);
				expiryBackup = StringUtils.filler(4);

				typeCode = "B";
				separator = "";
				suffix = buildAltPayload();
				session = new CardTerminalRequest(context, transactionType, "CI", "NC", separator, deviceInfoItem, suffix.length(), 2147483645);
			}
		}
		
		/**
		 * Approval or cancellation tied to an earlier transaction. When cancelled is true,
		 * references must be non-null and contain APPROVAL_NUM_CANCEL, because its length is read
		 * before the null check below. That value, APPROVAL_DATE_CANCEL and TYPE_CANCEL then
		 * replace the approval number, date and transaction type, and the request code becomes D2
		 * instead of D1.
		 */
		public ApprovalRequest(Context context, boolean cancelled, DeviceInfoItem deviceInfoItem, Amount amount, int trackingCounter, String referenceNo, HashMap references, int payType) {
			
			this.payType = payType;
			if (payType != 1) {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				counter = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				initialize(referenceNo, true);
				typeCode = "B";
				separator = "";
				String requestCode;
				if (cancelled) {
					// An approval number shorter than 12 characters is passed through StrUtils.pad
					// to width 12. A longer one is kept as it is.
					if ((randomDigitsTwelve = (String) references.get("APPROVAL_NUM_CANCEL")).length() < 12) {
						randomDigitsTwelve = StrUtils.pad(randomDigitsTwelve, 12, new StringBuilder(randomDigitsTwelve));
					}
					randomDigitsSix = (String) references.get("APPROVAL_DATE_CANCEL");
					transactionType = (String) references.get("TYPE_CANCEL");
					requestCode = "D2";
				} else {
					requestCode = "D1";
				}
				if (references != null) {
					setTrailer((String) references.get("USC_MUF"));
				}
				suffix = buildPayload();
				session = new CardTerminalRequest(context, transactionType, requestCode, "CC", separator, deviceInfo, suffix.length(), Integer.MAX_VALUE);
			} else {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				counter = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				
				merchantName = "";
				terminalId = "";
				batchNo = "";
				traceNo = "";
				fieldY = "";
				fieldW = "";
				fieldV = "";
				fieldT = "";
				fieldS = "";
				fieldR = "";
				fieldQ = "";
				fieldP = "";
				fieldO = "";
				fieldN = "";
				fieldM = "";
				fieldL = "";
				fieldK = "";
				fieldJ = "";
				
				String amountText = TextSizer.formatNumber(amount.getAddTotalPrice().doubleValue(), "##########");
				boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
				String balanceAmount = TextSizer.formatNumber(amounts.getBalance().doubleValue(), "##########");
				
				// 12자리 이하의 참조번호에는 REFNO 접두어를 붙임
				if (12 < referenceNo.length()) {
					decodedText = referenceNo.concat("=");
				} else {
					decodedText = StrUtils.concatAll("REFNO", referenceNo, "=");
				}
				decodedText = StrUtils.pad(decodedText, 37, new StringBuilder(decodedText));
				// code is everything before the first "=". For referenceNo "123456" it is
				// "REFNO123456", while hash keeps the unprefixed "123456".
				code = decodedText.substring(0, decodedText.indexOf("="));
				hash = referenceNo;
				typeCode = StringUtils.numericFiller(1);
				sequenceNo = TextSizer.padToMask("" + counter, "00");
				terminalCode = "410";
				amountPadded = TextSizer.padToMask(amountText, "0000000000");
				randomDigitsTen = StringUtils.numericFiller(10);
				balancePadded = TextSizer.padToMask(balanceAmount, "0000000000");
				randomDigitsTwelve = StringUtils.filler(12);
				randomDigitsSix = StringUtils.filler(6);
				randomDigitsTwo = StringUtils.filler(2);
				randomDigitsSixteen = StringUtils.filler(16);
				randomDigitsFour = StringUtils.filler(4);
				statusFlag = StringUtils.filler(1);
				randomDigitsTenB = StringUtils.filler(10);
				timeStamp = StringUtils.filler(8);
				headerPart = StringUtils.filler(4);
				trailerPart = StringUtils.filler(64);
				cardToken = StringUtils.filler(4) + "PC" + StringUtils.filler(10);
				randomFortyChars = StringUtils.filler(40);
				randomFiveChars = StringUtils.filler(5);
				fillAmounts(hasNetAmount);
				cardMaskBackup = StringUtils.filler(4);
				expiryBackup = StringUtils.filler(4);
				
				typeCode = "B";
				separator = "";
				String requestCode;
				if (cancelled) {
					if ((randomDigitsTwelve = (String) references.get("APPROVAL_NUM_CANCEL")).length() < 12) {
						randomDigitsTwelve = StrUtils.pad(randomDigitsTwelve, 12, new StringBuilder(randomDigitsTwelve));
					}
					randomDigitsSix = (String) references.get("APPROVAL_DATE_CANCEL");
					transactionType = (String) references.get("TYPE_CANCEL");
					requestCode = "D2";
				} else {
					requestCode = "D1";
				}
				if (references != null) {
					setTrailer((String) references.get("USC_MUF"));
				}
				suffix = buildAltPayload();
				session = new CardTerminalRequest(context, transactionType, requestCode, "NC", separator, deviceInfo, suffix.length(), 2147483645);
			}
		}
		
		@Override
		public final void parseRecord(byte[] record) {
			// The parent reads the record first. StringUtils.scrub must stay after the super call.
			super.parseRecord(record);
			StringUtils.scrub(record);
		}
		
		@Override
		public final void onEmpty() {
			// Here only payType 0 uses buildPayload, and every other value, 1 included, uses
			// buildAltPayload. Both send type 7, code D2, "CC" and limit 0.
			switch (payType) {
				case 0: {
					String payload = buildPayload();
					session = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo, payload.length(), 0);
					return;
				}
				default: {
					String payload = buildAltPayload();
					session = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo, payload.length(), 0);
					return;
				}
			}
		}
		
		public final String buildPayload() {
			// The concatenation order is the message layout, and moving one field shifts every
			// field after it. buildAltPayload joins the same fields in the same order and differs
			// only in its log label.
			String payloadText = decodedText + typeCode + sequenceNo + terminalCode + amountPadded + randomDigitsTen + balancePadded + randomDigitsTwelve + randomDigitsSix + randomDigitsTwo + randomDigitsSixteen + randomDigitsFour + statusFlag + randomDigitsTenB + timeStamp + headerPart + trailerPart + cardToken + randomFortyChars + randomFiveChars + currencyBackup + amountFieldBackup + cardMaskBackup + expiryBackup;
			Log.d(logTag, "카카오페이 승인전문 길이 : " + payloadText.length());
			return payloadText;
		}

		public final String buildAltPayload() {
			String payloadText = decodedText + typeCode + sequenceNo + terminalCode + amountPadded + randomDigitsTen + balancePadded + randomDigitsTwelve + randomDigitsSix + randomDigitsTwo + randomDigitsSixteen + randomDigitsFour + statusFlag + randomDigitsTenB + timeStamp + headerPart + trailerPart + cardToken + randomFortyChars + randomFiveChars + currencyBackup + amountFieldBackup + cardMaskBackup + expiryBackup;
			Log.d(logTag,  "페이코 승인전문 길이 : " + payloadText.length());
			return payloadText;
		}
		
	}
