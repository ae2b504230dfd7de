/*
 * Builds the fixed-order approval request text for a card terminal and wraps it in a
 * CardTerminalRequest. Each constructor fills the inherited ReceiptData fields from the amounts, a
 * key or reference number and an installment counter. It then joins those fields through
 * buildPayload or buildAltPayload into suffix and passes that text's length to the terminal
 * request. The second constructor can also mark the request as a cancellation, taking the original
 * approval number, date and separator from a map. prepare later rebuilds the payload from the
 * current fields and replaces terminal, and parseResponse hands the record to the superclass
 * before scrubbing it.
 */
package app.payment2;

import format.StringFormatter;
import text.Concat;

import android.content.Context;
import android.util.Log;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import strings.StrUtils;
import amount.Amount;
import amount.Amount2;
import app.payment.core.StringUtils;

	//승인 요청!!!
	public final class ApprovalRequest extends ReceiptData {

		/**
		 * Picks the branch. In the constructors, 1 selects buildAltPayload, request type "NC" and
		 * a last argument of 2147483645, and any other value selects buildPayload, "CC" and
		 * Integer.MAX_VALUE. prepare tests for 0 instead, so a value such as 2 goes through
		 * buildPayload here but through buildAltPayload in prepare.
		 */
		public final int payType;
		/**
		 * Used only as the tag of the debug lines written by the two payload builders.
		 */
		public final String logTag;
		public final Context context;
		
		/**
		 * trackingCounter becomes installment, and key becomes the start of track2. Both branches
		 * set the same fields in the same order. They differ only in the memberInfo marker, the
		 * flag given to setAmountFields, the payload builder and the CardTerminalRequest
		 * arguments.
		 */
		public ApprovalRequest(Context context, DeviceInfoItem deviceInfoItem, Amount2 amount, int trackingCounter, String key, int payType) {
			
			this.payType = payType;
			// payType 1: 페이코 전문, 그 외: 카카오페이 전문
			if (payType != 1) {
				logTag = ApprovalRequest.class.getSimpleName();
				
				amounts = amount;
				
				installment = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;

				// Receipt and reply fields are cleared to empty strings; none of them takes part
				// in the payload built below.
				receiptLine4 = "";
				receiptLine3 = "";
				receiptLine2 = "";
				receiptLine1 = "";
				serialNumber = "";
				balanceAmount = "";
				storeName = "";
				terminalNumber = "";
				acquirerName = "";
				acquirerCode = "";
				issuerName = "";
				issuerCode = "";
				cardName = "";
				messageLine2 = "";
				messageLine1 = "";
				merchantNumber = "";
				approvalNumber = "";
				transactionDateTime = "";
				
				// Both amounts go through a ten-character '#' pattern and then padLeft against a
				// ten-zero template. amountValue reads the addTotalPrice field directly, while the
				// other amount comes from getBalance().
				String amountValue = StringFormatter.formatNumber(amount.addTotalPrice.doubleValue(), "##########");
				String otherAmountValue 	= StringFormatter.formatNumber(amounts.getBalance().doubleValue(),	 	"##########");

				// track2 is key joined with "=", then padded to 37 by Concat.padTo, which is
				// seeded with a builder holding the same text. It is the first payload segment, so
				// any change in its width shifts every later field.
				track2 = Concat.join(key, "=");
				track2 = Concat.padTo(track2, 37, new StringBuilder(track2)).toString();
				// This zero is replaced by "B" before the payload is built, so it only shows if
				// that later assignment is removed.
				entryType 				= StringUtils.repeatZero(1);
				installmentText 				= StringFormatter.padLeft("" + installment, "00");
				currencyCode 			= "410";
				amountText 		= StringFormatter.padLeft(amountValue, "0000000000");
				reservedAmountText 		= StringUtils.repeatZero(10);
				otherAmountText  	= StringFormatter.padLeft(otherAmountValue, "0000000000");
				originalApprovalNumber 		= StringUtils.repeatSpace(12);
				originalTransactionDate 			= StringUtils.repeatSpace(6);
				cancelReason 				= StringUtils.repeatSpace(2);
				pointCardNumber		= StringUtils.repeatSpace(16);
				pointCardExpiry 				= StringUtils.repeatSpace(4);
				serviceFlag 						= StringUtils.repeatSpace(1);
				cashReceiptNumber 		= StringUtils.repeatSpace(10);
				serviceAmountText 						= StringUtils.repeatSpace(8);
				additionalCode 				= StringUtils.repeatSpace(4);
				additionalData 					= StringUtils.repeatSpace(64);
				// The "KP" marker sits between the repeatSpace(4) and repeatSpace(10) runs; the
				// other branch puts "PC" in the same spot.
				memberInfo 					= StringUtils.repeatSpace(4) + "KP" + StringUtils.repeatSpace(10);
				merchantData 		= StringUtils.repeatSpace(40);
				optionData 				= StringUtils.repeatSpace(5);
				// This path always passes false, while the other branch passes true only when
				// getPayCardTotal() is strictly above zero. taxAmountText and tipAmountText appear
				// in the payload but are not assigned in this class.
				setAmountFields(false);
				terminalOption 		= StringUtils.repeatSpace(4);
				printOption 				= StringUtils.repeatSpace(4);
				
				
				entryType = "B";
				acquirerIdBackup = "";
				// suffix must be built after every field above, because buildPayload reads them at
				// call time. CardTerminalRequest receives only its length, so a field edited after
				// this line leaves that length stale.
				suffix = buildPayload();
				// separator is inherited and not set by this constructor, so whatever it already
				// holds is passed through.
				terminal = new CardTerminalRequest(context, separator, "CI", "CC", acquirerIdBackup, deviceInfoItem, suffix.length(), Integer.MAX_VALUE);
			} else {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				installment = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				
				receiptLine4 = "";
				receiptLine3 = "";
				receiptLine2 = "";
				receiptLine1 = "";
				serialNumber = "";
				balanceAmount = "";
				storeName = "";
				terminalNumber = "";
				acquirerName = "";
				acquirerCode = "";
				issuerName = "";
				issuerCode = "";
				cardName = "";
				messageLine2 = "";
				messageLine1 = "";
				merchantNumber = "";
				approvalNumber = "";
				transactionDateTime = "";
				
				String amountValue 	= StringFormatter.formatNumber(amount.addTotalPrice.doubleValue(), 		"##########");
				boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
				String otherAmountValue = StringFormatter.formatNumber(amounts.getBalance().doubleValue(),	 	"##########");

				track2 = Concat.join(key, "=");
				track2 = Concat.padTo(track2, 37, new StringBuilder(track2)).toString();
				entryType = StringUtils.repeatZero(1);
				installmentText = StringFormatter.padLeft("" + installment, "00");
				currencyCode = "410";
				amountText = StringFormatter.padLeft(amountValue, 		"0000000000");
				reservedAmountText = StringUtils.repeatZero(10);
				otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
				originalApprovalNumber = StringUtils.repeatSpace(12);
				originalTransactionDate = StringUtils.repeatSpace(6);
				cancelReason = StringUtils.repeatSpace(2);
				pointCardNumber = StringUtils.repeatSpace(16);
				pointCardExpiry = StringUtils.repeatSpace(4);
				serviceFlag = StringUtils.repeatSpace(1);
				cashReceiptNumber = StringUtils.repeatSpace(10);
				serviceAmountText = StringUtils.repeatSpace(8);
				additionalCode = StringUtils.repeatSpace(4);
				additionalData = StringUtils.repeatSpace(64);
				memberInfo = StringUtils.repeatSpace(4) + "PC" + StringUtils.repeatSpace(10);
				merchantData = StringUtils.repeatSpace(40);
				optionData = StringUtils.repeatSpace(5);
				setAmountFields(hasNetAmount);
				terminalOption = StringUtils.repeatSpace(4);
				printOption = StringUtils.repeatSpace(4);

				entryType = "B";
				acquirerIdBackup = "";
				suffix = buildAltPayload();
				terminal = new CardTerminalRequest(context, separator, "CI", "NC", acquirerIdBackup, deviceInfoItem, suffix.length(), 2147483645);
			}
		}
		
		/**
		 * When cancelled is true, references must be non-null and hold APPROVAL_NUM_CANCEL,
		 * APPROVAL_DATE_CANCEL and TYPE_CANCEL, and the request code becomes "D2"; otherwise it is
		 * "D1".
		 */
		public ApprovalRequest(Context context, boolean cancelled, DeviceInfoItem deviceInfoItem, Amount amount, int trackingCounter, String referenceNo, HashMap references, int payType) {
			
			this.payType = payType;
			if (payType != 1) {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				installment = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				// On this path the request fields come from buildFromReference(referenceNo, true).
				// This constructor itself sets only entryType, acquirerIdBackup, the cancel values
				// and the additional data.
				buildFromReference(referenceNo, true);
				entryType = "B";
				acquirerIdBackup = "";
				String requestCode;
				if (cancelled) {
					// A number shorter than 12 characters is padded to 12 through Concat.padTo,
					// and a longer one is kept. A missing key gives null, so the length() call
					// throws NullPointerException.
					if ((originalApprovalNumber = (String) references.get("APPROVAL_NUM_CANCEL")).length() < 12) {
						originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, new StringBuilder(originalApprovalNumber));
					}
					originalTransactionDate = (String) references.get("APPROVAL_DATE_CANCEL");
					// TYPE_CANCEL replaces the inherited separator, which then becomes the second
					// CardTerminalRequest argument.
					separator = (String) references.get("TYPE_CANCEL");
					requestCode = "D2";
				} else {
					requestCode = "D1";
				}
				if (references != null) {
					// This runs after buildFromReference, so the USC_MUF value is applied on top
					// of what that call set.
					setAdditionalData((String) references.get("USC_MUF"));
				}
				suffix = buildPayload();
				terminal = new CardTerminalRequest(context, separator, requestCode, "CC", acquirerIdBackup, deviceInfo, suffix.length(), Integer.MAX_VALUE);
			} else {
				logTag = ApprovalRequest.class.getSimpleName();
				amounts = amount;
				installment = trackingCounter;
				deviceInfo = deviceInfoItem;
				this.context = context;
				
				receiptLine4 = "";
				receiptLine3 = "";
				receiptLine2 = "";
				receiptLine1 = "";
				serialNumber = "";
				balanceAmount = "";
				storeName = "";
				terminalNumber = "";
				acquirerName = "";
				acquirerCode = "";
				issuerName = "";
				issuerCode = "";
				cardName = "";
				messageLine2 = "";
				messageLine1 = "";
				merchantNumber = "";
				approvalNumber = "";
				transactionDateTime = "";
				
				// Uses getAddTotalPrice(), where the key-based constructor reads the addTotalPrice
				// field.
				String amountValue = StringFormatter.formatNumber(amount.getAddTotalPrice().doubleValue(), "##########");
				boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
				String otherAmountValue = StringFormatter.formatNumber(amounts.getBalance().doubleValue(), "##########");
				
				// 12자리 이하의 참조번호에는 REFNO 접두어를 붙임
				if (12 < referenceNo.length()) {
					track2 = referenceNo.concat("=");
				} else {
					track2 = Concat.concat("REFNO", referenceNo, "=");
				}
				track2 = Concat.padTo(track2, 37, new StringBuilder(track2));
				// pan is everything before the first "=". For referenceNo "123456" it is
				// "REFNO123456", while maskedPan keeps the unprefixed "123456".
				pan = track2.substring(0, track2.indexOf("="));
				maskedPan = referenceNo;
				entryType = StringUtils.repeatZero(1);
				installmentText = StringFormatter.padLeft("" + installment, "00");
				currencyCode = "410";
				amountText = StringFormatter.padLeft(amountValue, "0000000000");
				reservedAmountText = StringUtils.repeatZero(10);
				otherAmountText = StringFormatter.padLeft(otherAmountValue, "0000000000");
				// Left blank here and overwritten below only when cancelled is true.
				originalApprovalNumber = StringUtils.repeatSpace(12);
				originalTransactionDate = StringUtils.repeatSpace(6);
				cancelReason = StringUtils.repeatSpace(2);
				pointCardNumber = StringUtils.repeatSpace(16);
				pointCardExpiry = StringUtils.repeatSpace(4);
				serviceFlag = StringUtils.repeatSpace(1);
				cashReceiptNumber = StringUtils.repeatSpace(10);
				serviceAmountText = StringUtils.repeatSpace(8);
				additionalCode = StringUtils.repeatSpace(4);
				additionalData = StringUtils.repeatSpace(64);
				memberInfo = StringUtils.repeatSpace(4) + "PC" + StringUtils.repeatSpace(10);
				merchantData = StringUtils.repeatSpace(40);
				optionData = StringUtils.repeatSpace(5);
				setAmountFields(hasNetAmount);
				terminalOption = StringUtils.repeatSpace(4);
				printOption = StringUtils.repeatSpace(4);
				
				entryType = "B";
				acquirerIdBackup = "";
				String requestCode;
				if (cancelled) {
					if ((originalApprovalNumber = (String) references.get("APPROVAL_NUM_CANCEL")).length() < 12) {
						originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, new StringBuilder(originalApprovalNumber));
					}
					originalTransactionDate = (String) references.get("APPROVAL_DATE_CANCEL");
					separator = (String) references.get("TYPE_CANCEL");
					requestCode = "D2";
				} else {
					requestCode = "D1";
				}
				if (references != null) {
					// Runs after additionalData received its blank run, so the USC_MUF value is
					// the one passed in.
					setAdditionalData((String) references.get("USC_MUF"));
				}
				// Built only after the cancel fields and additional data are set, so they are part
				// of suffix and of its length.
				suffix = buildAltPayload();
				terminal = new CardTerminalRequest(context, separator, requestCode, "NC", acquirerIdBackup, deviceInfo, suffix.length(), 2147483645);
			}
		}
		
		/**
		 * The superclass reads the record first, and StringUtils.scrub runs only afterwards.
		 * Anything needed from the buffer must therefore be taken during the super call.
		 */
		@Override
		public final void parseResponse(byte[] record) {
			super.parseResponse(record);
			StringUtils.scrub(record);
		}
		
		@Override
		public final void prepare() {
			switch (payType) {
				case 0: {
					String payload = buildPayload();
					terminal = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo, payload.length(), 0);
					return;
				}
				default: {
					String payload = buildAltPayload();
					terminal = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo, payload.length(), 0);
					return;
				}
			}
		}
		
		/**
		 * Joins the fields in a fixed order, and the terminal request gets only this text's
		 * length, so reordering or resizing a field changes the message layout. It produces the
		 * same text as buildAltPayload; only the logged label differs.
		 */
		public final String buildPayload() {
			String payloadText = track2 + entryType + installmentText + currencyCode + amountText + reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate + cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText + additionalCode + additionalData + memberInfo + merchantData + optionData + taxAmountText + tipAmountText + terminalOption + printOption;
			Log.d(logTag, "카카오페이 승인전문 길이 : " + payloadText.length());
			return payloadText;
		}

		public final String buildAltPayload() {
			String payloadText = track2 + entryType + installmentText + currencyCode + amountText + reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate + cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText + additionalCode + additionalData + memberInfo + merchantData + optionData + taxAmountText + tipAmountText + terminalOption + printOption;
			Log.d(logTag,  "페이코 승인전문 길이 : " + payloadText.length());
			return payloadText;
		}
		
	}
