/*
 * Builds the fixed-width card request body for a sale or a cancel and pairs it with a
 * CardTerminalRequest that supplies the header and trailer. The constructor fills every body field
 * with defaults, then overrides the amounts, track data and cancel references. It then calls
 * buildMessage and sizes the terminal request by that message's length. parseResponse lets
 * ReceiptData parse the reply first and then copies four receipt lines from a fixed offset; clear
 * drops those lines again.
 */
package app.payment2;

import format.StringFormatter;

import android.content.Context;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.HashMap;

import common.ChecksumUtil;
import format.TextSizer;
import amount.Amount;
import text.Concat;
import app.payment.core.StringUtils;

public final class CardPaymentMessage extends ReceiptData {

	public final Context context;

	public CardPaymentMessage(Context context, boolean isCancel, DeviceInfoItem deviceInfo,
			Amount amounts, String refNo, HashMap<String, String> align) {
		this.context = context;
		this.amounts = amounts;

		installmentText = "";
		storeName = "";
		messageLine2 = "";
		messageLine1 = "";
		approvalNumber = "";
		transactionDateTime = "";
		this.deviceInfo = deviceInfo;


		String amount = TextSizer.format(this.amounts.getAmount().doubleValue(), "##########");
		String amount_EX = TextSizer.format(this.amounts.getExtraAmount().doubleValue(), "##########");

		// Any positive extra amount turns this flag on for setAmountFields; zero or a negative
		// value leaves it off.
		boolean b_AmountEx = this.amounts.getExtraAmount().doubleValue() > 0;

		installmentText = "00";
		currencyCode = "410";
		amountText = StringFormatter.padLeft(amount, "0000000000");
		reservedAmountText = StringUtils.repeatZero(10);
		otherAmountText = StringFormatter.padLeft(amount_EX, "0000000000");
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
		memberInfo = StringUtils.repeatSpace(4) + "ZP" + StringUtils.repeatSpace(10);
		merchantData = StringUtils.repeatSpace(40);
		optionData = StringUtils.repeatSpace(5);

		setAmountFields(b_AmountEx);

		terminalOption = StringUtils.repeatSpace(4);
		printOption = StringUtils.repeatSpace(4);
		entryType = "B";

		// Sales always use refNo plus '='. For a cancel, a refNo of 12 characters or fewer gets a
		// REFNO prefix, so 123456 becomes REFNO123456=, while a 13-character refNo only gets the
		// '='. refNo must be non-null on the cancel path because length() is called on it.
		String tempNum = Concat.concat(refNo, "=");
		if (isCancel) {
			int checkNumLen = 12;

			if (checkNumLen < refNo.length())
				tempNum = refNo.concat("=");
			else
				tempNum = Concat.concat("REFNO", refNo, "=");

			String pp = tempNum;

			track2 = Concat.padTo(pp, 37, ChecksumUtil.newBuilder(pp));
		} else {


			String pp = tempNum;
			track2 = Concat.padTo(pp, 37, ChecksumUtil.newBuilder(pp));


		}

		if (isCancel) {
			// Cancels require align to be non-null and to hold APPROVAL_NUM_CANCEL, because
			// length() is called on the value; the null check further down only covers the sale
			// path.
			originalApprovalNumber = align.get("APPROVAL_NUM_CANCEL");

			if (originalApprovalNumber.length() < 12)
			{
				StringBuilder tmp = new StringBuilder().append(originalApprovalNumber);
				originalApprovalNumber = Concat.padTo(originalApprovalNumber, 12, tmp);
			}
			originalTransactionDate = align.get("APPROVAL_DATE_CANCEL");

		}
		// A cancel selects D2 and 0, a sale D1 and a space; these become the barVersion and
		// panVersion arguments of CardTerminalRequest.
		String tempCheckKind;
		String tempEasyCD = "";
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
			setAdditionalData(align.get("USC_MUF"));
		}

		// suffix is built only after every field, including additionalData, is set, because its
		// length is passed on and becomes the transNo length field in the request header.
		suffix = buildMessage();
		terminal = new CardTerminalRequest(context, tempEasyCD, tempCheckKind, "CC", "",
				deviceInfo, suffix.length(), 0x7fffffff);

	}

	@Override
	public final void clear() {
		receiptLine4 = null;
		receiptLine3 = null;
		receiptLine2 = null;
		receiptLine1 = null;

		super.clear();
	}

	@Override
	public final void parseResponse(byte[] barr) {
		super.parseResponse(barr);

		// Four 28-char blocks at 1586–1697. super.parseResponse runs first because barr is wiped at
		// the end.
		int index = 1586;
		receiptLine1 = StringUtils.readCString(barr, index, 28);
		index += 28;
		receiptLine2 = StringUtils.readCString(barr, index, 28);
		index += 28;
		receiptLine3 = StringUtils.readCString(barr, index, 28);
		index += 28;
		receiptLine4 = StringUtils.readCString(barr, index, 28);
		index += 28;

		StringUtils.wipe(barr);
	}

	@Override
	public final void prepare() {
		String message = buildMessage();
		// Replaces terminal using fixed arguments (panVersion 7, barVersion D2, kind
		// Integer.MAX_VALUE); suffix still holds the message built by the constructor.
		terminal = new CardTerminalRequest(context, "7", "D2", "CC", "", deviceInfo,
				message.length(), Integer.MAX_VALUE);
	}

	/**
	 * Field order is the wire layout, so moving or resizing one field shifts every later offset;
	 * for example, memberInfo spans 16 characters (4 spaces, ZP, 10 spaces).
	 */
	public final String buildMessage() {
		StringBuilder buf = new StringBuilder();
		buf.append(track2);
		buf.append(entryType);
		buf.append(installmentText);
		buf.append(currencyCode);
		buf.append(amountText);
		buf.append(reservedAmountText);
		buf.append(otherAmountText);
		buf.append(originalApprovalNumber);
		buf.append(originalTransactionDate);
		buf.append(cancelReason);
		buf.append(pointCardNumber);
		buf.append(pointCardExpiry);
		buf.append(serviceFlag);
		buf.append(cashReceiptNumber);
		buf.append(serviceAmountText);
		buf.append(additionalCode);
		buf.append(additionalData);
		buf.append(memberInfo);
		buf.append(merchantData);
		buf.append(optionData);
		buf.append(taxAmountText);
		buf.append(tipAmountText);
		buf.append(terminalOption);
		buf.append(printOption);

		return buf.toString();
	}
}
