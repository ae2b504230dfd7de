/*
 * Builds a request text marked "LP" from a token and the order amounts. It is an approval ("D1")
 * or, when cancelled is set, a cancellation ("D2") carrying the original approval number and date
 * from the map. The constructor fills the inherited ReceiptData fields, derives pan and maskedPan,
 * builds suffix with buildPayload and passes its length to a CardTerminalRequest. prepare rebuilds
 * the payload for a "DF" request, and parseResponse lets the superclass read the record before
 * parts of it are scrubbed.
 */
package app.payment2;

import common.ChecksumUtil;
import format.StringFormatter;
import text.Concat;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import format.TextSizer;
import strings.StrUtils;
import amount.Amount;
import app.payment.core.StringUtils;

public final class LoyaltyRequest extends ReceiptData 
{

	public final Context context;
	
	public LoyaltyRequest(Context context, boolean cancelled, DeviceInfoItem deviceInfoItem, Amount amount, String token, HashMap<String, String> references) {
		this.context = context;
		amounts = amount;
		// 12자리 이하의 참조번호에는 REFNO 접두어를 붙임
		String reference = token.length() > 12 ? token : StrUtils.concatAll("REFNO", token, "=");
		deviceInfo = deviceInfoItem;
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
		String totalAmount = TextSizer.formatNumber(amounts.getAddTotalPrice().doubleValue(), "##########");
		boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
		String otherAmountValue = StringFormatter.formatNumber(amounts.getBalance().doubleValue(), "##########");

		track2 = Concat.join(reference, "=");
		track2 = Concat.padTo(track2, 37, new StringBuilder(track2));
		// pan is the text before the first "="; for token "123" that is "REFNO123". maskedPan keeps
		// reference with the prefix included.
		pan = track2.substring(0, track2.indexOf("="));
		maskedPan = reference;
		entryType = StringUtils.repeatZero(1);
		// installment is never assigned in this class, so the inherited value is used.
		installmentText = StringFormatter.padLeft("" + installment, "00");
		currencyCode = "410";
		amountText = StringFormatter.padLeft(totalAmount, "0000000000");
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
		memberInfo = StringUtils.repeatSpace(4) + "LP" + StringUtils.repeatSpace(10);
		merchantData = StringUtils.repeatSpace(40);
		optionData = StringUtils.repeatSpace(5);
		setAmountFields(hasNetAmount);
		terminalOption = StringUtils.repeatSpace(4);
		printOption = StringUtils.repeatSpace(4);
		// track2 is rebuilt here after pan was already taken from the earlier value, and
		// code is not recomputed.
		String prefixed = StrUtils.concat(reference, "=");
		track2 = Concat.padTo(prefixed, 37, ChecksumUtil.newBuilder(prefixed));
		entryType = "B";
		String requestCode;
		// serialCode goes into the separator position of CardTerminalRequest: "0" for a
		// cancellation and a single space otherwise.
		String serialCode;
		if(cancelled) {
			// A cancellation needs references non-null with APPROVAL_NUM_CANCEL present; a number
			// shorter than 12 characters is padded to 12.
			if ((originalApprovalNumber = references.get("APPROVAL_NUM_CANCEL")).length() < 12)
			{
				originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, new StringBuilder(originalApprovalNumber));
			}
			originalTransactionDate = references.get("APPROVAL_DATE_CANCEL");
			requestCode = "D2";
			serialCode = "0";
		}
		else 
		{
			requestCode = "D1";
			serialCode = " ";
		}
		if(references != null)
		{
			setAdditionalData(references.get("USC_MUF"));
		}
		// suffix reads the second track2 and the final entryType "B", since both are assigned
		// above.
		suffix = buildPayload();
		terminal = new CardTerminalRequest(context, serialCode, requestCode, "CC", "", deviceInfoItem, suffix.length(), 2147483645);
	}

	@Override
	public final void parseResponse(byte[] record) 
	{
		super.parseResponse(record);
		// The four offsets step by 28, the same count passed with each: 1586, 1614, 1642 and 1670.
		// They run after the superclass has parsed the record and before the whole-record scrub.
		StringUtils.scrubRange(record, 1586, 28);
		StringUtils.scrubRange(record, 1614, 28);
		StringUtils.scrubRange(record, 1642, 28);
		StringUtils.scrubRange(record, 1670, 28);
		StringUtils.scrub(record);
	}

	@Override
	public final void prepare() 
	{
		String payload = buildPayload();
		// Unlike the constructor, this call uses separator "7", request code "DF" and
		// Integer.MAX_VALUE.
		terminal = new CardTerminalRequest(context, "7", "DF", "CC", "", deviceInfo, payload.length(), Integer.MAX_VALUE);
	}

	@Override
	public final void clear() 
	{
		super.clear();
	}

	public final String buildPayload() 
	{
		return track2 + entryType + installmentText + currencyCode + amountText + reservedAmountText + otherAmountText + originalApprovalNumber + originalTransactionDate + cancelReason + pointCardNumber + pointCardExpiry + serviceFlag + cashReceiptNumber + serviceAmountText + additionalCode + additionalData + memberInfo + merchantData + optionData + taxAmountText + tipAmountText + terminalOption + printOption;
	}
}
