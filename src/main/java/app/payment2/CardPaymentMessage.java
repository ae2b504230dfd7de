package app.payment2;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import common.ChecksumUtil;
import format.TextSizer;
import model.Amount;
import text.Concat;
import util.StringUtils;

/**
 * Builds the card message body and the CardTerminalRequest that wraps it.
 */
public final class CardPaymentMessage extends ReceiptData {

	public final Context context;

	public CardPaymentMessage(Context context, boolean isCancel, DeviceInfoItem deviceInfo,
			Amount amounts, String refNo, HashMap<String, String> align) {
		this.context = context;
		this.amounts = amounts;

		sequenceNo = "";
		fieldV = "";
		fieldN = "";
		fieldM = "";
		fieldK = "";
		fieldJ = "";
		this.deviceInfo = deviceInfo;


		// b_AmountEx is true only for a strictly positive extra amount.
		String amount = TextSizer.format(this.amounts.getAmount().doubleValue(), "##########");
		String amount_EX = TextSizer.format(this.amounts.getExtraAmount().doubleValue(), "##########");

		boolean b_AmountEx = this.amounts.getExtraAmount().doubleValue() > 0;

		sequenceNo = "00";
		terminalCode = "410";
		amountPadded = TextSizer.fit(amount, "0000000000");
		randomDigitsTen = StringUtils.numberFiller(10);
		balancePadded = TextSizer.fit(amount_EX, "0000000000");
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
		cardToken = StringUtils.filler(4) + "ZP" + StringUtils.filler(10);
		randomFortyChars = StringUtils.filler(40);
		randomFiveChars = StringUtils.filler(5);

		fillAmounts(b_AmountEx);

		cardMaskBackup = StringUtils.filler(4);
		expiryBackup = StringUtils.filler(4);
		typeCode = "B";

		String tempNum = Concat.concat(refNo, "=");
		if (isCancel) {
			int checkNumLen = 12;

			// A cancel reference longer than 12 chars is used as is; otherwise it gets the "REFNO"
			// prefix. Both forms end with "=" before padding to 37.
			if (checkNumLen < refNo.length())
				tempNum = refNo.concat("=");
			else
				tempNum = Concat.concat("REFNO", refNo, "=");

			String pp = tempNum;

			decodedText = Concat.padTo(pp, 37, ChecksumUtil.builderFor(pp));
		} else {


			String pp = tempNum;
			decodedText = Concat.padTo(pp, 37, ChecksumUtil.builderFor(pp));


		}

		if (isCancel) {
			// A cancel requires align with APPROVAL_NUM_CANCEL present; the null check further
			// down does not cover this path. A shorter approval number is padded to 12.
			randomDigitsTwelve = align.get("APPROVAL_NUM_CANCEL");

			if (randomDigitsTwelve.length() < 12)
			{
				StringBuilder tmp = new StringBuilder().append(randomDigitsTwelve);
				randomDigitsTwelve = Concat.padTo(randomDigitsTwelve, 12, tmp);
			}
			randomDigitsSix = align.get("APPROVAL_DATE_CANCEL");

		}
		String tempCheckKind;
		String tempEasyCD = "";
		// These become barVersion and panVersion of the request, D2/"0" for cancel and D1/" " for
		// sale.
		if (isCancel) {
			tempCheckKind = "D2";
			tempEasyCD = "0";
		}
		else {
			tempCheckKind = "D1";
			tempEasyCD = " ";
		}

		if(align != null)
		{
			setTrailer(align.get("USC_MUF"));
		}

		// The body must be built before the request, because its length feeds transNo. 0x7fffffff
		// is Integer.MAX_VALUE, which gives trancode "00".
		suffix = buildMessage();
		session = new CardTerminalRequest(context, tempEasyCD, tempCheckKind, "CC", "",
				deviceInfo, suffix.length(), 0x7fffffff);

	}

	@Override
	public final void reset() {
		blockD = null;
		blockC = null;
		blockB = null;
		blockA = null;

		super.reset();
	}

	@Override
	public final void parseRecord(byte[] barr) {
		super.parseRecord(barr);

		// Four 28-char blocks at 1586–1697. super.parseRecord runs first because barr is wiped at
		// the end.
		int index = 1586;
		blockA = StringUtils.readString(barr, index, 28);
		index += 28;
		blockB = StringUtils.readString(barr, index, 28);
		index += 28;
		blockC = StringUtils.readString(barr, index, 28);
		index += 28;
		blockD = StringUtils.readString(barr, index, 28);
		index += 28;

		StringUtils.wipe(barr);
	}

	@Override
	public final void onEmpty() {
		String message = buildMessage();
		// Uses the cancel-kind version "D2" with Integer.MAX_VALUE, so trancode is "00".
		session = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo,
				message.length(), Integer.MAX_VALUE);
	}

	public final String buildMessage() {
		StringBuilder buf = new StringBuilder();
		buf.append(decodedText);
		buf.append(typeCode);
		buf.append(sequenceNo);
		buf.append(terminalCode);
		buf.append(amountPadded);
		buf.append(randomDigitsTen);
		buf.append(balancePadded);
		buf.append(randomDigitsTwelve);
		buf.append(randomDigitsSix);
		buf.append(randomDigitsTwo);
		buf.append(randomDigitsSixteen);
		buf.append(randomDigitsFour);
		buf.append(statusFlag);
		buf.append(randomDigitsTenB);
		buf.append(timeStamp);
		buf.append(headerPart);
		buf.append(trailerPart);
		buf.append(cardToken);
		buf.append(randomFortyChars);
		buf.append(randomFiveChars);
		buf.append(currencyBackup);
		buf.append(amountFieldBackup);
		buf.append(cardMaskBackup);
		buf.append(expiryBackup);

		return buf.toString();
	}
}
