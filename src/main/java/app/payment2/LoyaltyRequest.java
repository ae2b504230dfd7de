package app.payment2;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import format.TextSizer;
import model.Amount;
import strings.StrUtils;
import text.Builders;
import util.StringUtils;

public final class LoyaltyRequest extends ReceiptData 
{

	public final Context context;
	
	public LoyaltyRequest(Context context, boolean cancelled, DeviceInfoItem deviceInfoItem, Amount amount, String token, HashMap<String, String> references) {
		this.context = context;
		amounts = amount;
		// 12자리 이하의 참조번호에는 REFNO 접두어를 붙임
		String reference = token.length() > 12 ? token : StrUtils.concatAll("REFNO", token, "=");
		deviceInfo = deviceInfoItem;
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
		String totalAmount = TextSizer.formatNumber(amounts.getAddTotalPrice().doubleValue(), "##########");
		boolean hasNetAmount = amounts.getPayCardTotal().doubleValue() > 0.;
		String balanceAmount = TextSizer.formatNumber(amounts.getBalance().doubleValue(), "##########");

		decodedText = StrUtils.concat(reference, "=");
		decodedText = StrUtils.pad(decodedText, 37, new StringBuilder(decodedText));
		// code is the text before the first "="; for token "123" that is "REFNO123". hash keeps
		// reference with the prefix included.
		code = decodedText.substring(0, decodedText.indexOf("="));
		hash = reference;
		typeCode = StringUtils.numericFiller(1);
		sequenceNo = TextSizer.padToMask("" + counter, "00");
		terminalCode = "410";
		amountPadded = TextSizer.padToMask(totalAmount, "0000000000");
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
		cardToken = StringUtils.filler(4) + "LP" + StringUtils.filler(10);
		randomFortyChars = StringUtils.filler(40);
		randomFiveChars = StringUtils.filler(5);
		fillAmounts(hasNetAmount);
		cardMaskBackup = StringUtils.filler(4);
		expiryBackup = StringUtils.filler(4);
		// decodedText is rebuilt here after code was already taken from the earlier value, and
		// code is not recomputed.
		String prefixed = StrUtils.concat(reference, "=");
		decodedText = StrUtils.pad(prefixed, 37, Builders.of(prefixed));
		typeCode = "B";
		String requestCode;
		String serialCode;
		// A cancellation needs references to hold APPROVAL_NUM_CANCEL and sends D2 with serial
		// code "0". An approval sends D1 with a single space.
		if(cancelled) {
			if ((randomDigitsTwelve = references.get("APPROVAL_NUM_CANCEL")).length() < 12)
			{
				randomDigitsTwelve = StrUtils.pad(randomDigitsTwelve, 12, new StringBuilder(randomDigitsTwelve));
			}
			randomDigitsSix = references.get("APPROVAL_DATE_CANCEL");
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
			setTrailer(references.get("USC_MUF"));
		}
		suffix = buildPayload();
		session = new CardTerminalRequest(context, serialCode, requestCode, "CC", "", deviceInfoItem, suffix.length(), 2147483645);
	}

	@Override
	public final void parseRecord(byte[] record) 
	{
		super.parseRecord(record);
		// These are four adjacent 28-byte ranges from 1586 to 1697, handled only after the parent
		// has parsed the record: 1586 + 28 = 1614, and so on up to 1670 + 28 = 1698.
		StringUtils.scrubRange(record, 1586, 28);
		StringUtils.scrubRange(record, 1614, 28);
		StringUtils.scrubRange(record, 1642, 28);
		StringUtils.scrubRange(record, 1670, 28);
		StringUtils.scrub(record);
	}

	@Override
	public final void onEmpty() 
	{
		String payload = buildPayload();
		// This follow-up uses code DF and Integer.MAX_VALUE, whereas the constructor passes
		// 2147483645.
		session = new CardTerminalRequest(context, "7", "DF", "CC", "", deviceInfo, payload.length(), Integer.MAX_VALUE);
	}

	@Override
	public final void reset() 
	{
		super.reset();
	}

	public final String buildPayload() 
	{
		// Same field order as ApprovalRequest.buildPayload. Reordering moves every later field.
		return decodedText + typeCode + sequenceNo + terminalCode + amountPadded + randomDigitsTen + balancePadded + randomDigitsTwelve + randomDigitsSix + randomDigitsTwo + randomDigitsSixteen + randomDigitsFour + statusFlag + randomDigitsTenB + timeStamp + headerPart + trailerPart + cardToken + randomFortyChars + randomFiveChars + currencyBackup + amountFieldBackup + cardMaskBackup + expiryBackup;
	}
}
