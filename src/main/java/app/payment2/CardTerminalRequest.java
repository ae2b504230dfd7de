/*
 * Assembles the header and trailer that wrap a card message and reads a few values back from the
 * terminal's reply. The full constructor writes both from DeviceInfoItem data, the caller's
 * version and model codes and the current time. buildPayload and buildCancelPayload then place a
 * six-character sequence number from AppPrefs between them. The no-argument constructor only
 * blanks the strings and leaves context null, so the payload builders depend on the full
 * constructor.
 */
package app.payment2;


import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.briberel.win4pos.device.DeviceInfoItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import common.ChecksumUtil;
import format.TextSizer;
import text.Concat;
import app.payment.core.AppPrefs;
import app.payment.core.StringUtils;

public final class CardTerminalRequest {

	public final String tag = CardTerminalRequest.class.getSimpleName();
	public Context context;
	public String terminalId;
	public String trailer;
	public String header;
	public String resultCode;
	/** The message code the full constructor wrote into the header (e.g. "S1"). */
	public String messageCode;

	public CardTerminalRequest() {
		resultCode = "";
		terminalId = "";
		trailer = "";
		header = "";
	}

	/**
	 * Nulls the parsed and built strings, so the object has to be constructed again before another
	 * payload is made.
	 */
	public final void reset() {
		resultCode = null;
		terminalId = null;
		trailer = null;
		header = null;

		System.gc();
	}

	// Fixed-width response layout; only the terminal id and the sequence number are kept.
	public final void parseResponse(byte[] barr) {
		// Read widths follow the order of the fields the constructor appends (344 for utilityCode
		// and the blank block, 70 for martNo, 4 for transNo). Summing them puts terminalId at
		// bytes 908–915, the 18th field, where the request carries getCatId(). resultCode lands at
		// bytes 965–968, the 25th field, where the request carries T4.
		int index = 0;
		StringUtils.readString(barr, index, 2);
		index += 2;
		StringUtils.readString(barr, index, 44);
		index += 44;
		StringUtils.readString(barr, index, 344);
		index += 344;
		StringUtils.readString(barr, index, 44);
		index += 44;
		StringUtils.readString(barr, index, 344);
		index += 344;
		StringUtils.readString(barr, index, 2);
		index += 2;
		StringUtils.readString(barr, index, 16);
		index += 16;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 70);
		index += 70;
		StringUtils.readString(barr, index, 4);
		index += 4;
		StringUtils.readString(barr, index, 2);
		index += 2;
		StringUtils.readString(barr, index, 2);
		index += 2;
		StringUtils.readString(barr, index, 2);
		index += 2;
		StringUtils.readString(barr, index, 1);
		index += 1;
		StringUtils.readString(barr, index, 1);
		index += 1;
		terminalId = StringUtils.readString(barr, index, 8);
		index += 8;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 10);
		index += 10;
		StringUtils.readString(barr, index, 12);
		index += 12;
		StringUtils.readString(barr, index, 6);
		index += 6;
		StringUtils.readString(barr, index, 1);
		index += 1;
		resultCode = StringUtils.readString(barr, index, 4);
		index += 4;
		StringUtils.readString(barr, index, 20);
		index += 20;
		StringUtils.readString(barr, index, 12);
		index += 12;
		StringUtils.readString(barr, index, 19);
	}

	/**
	 * Uses the counter stored under UNIQUE_PAY_NUMBER_NETCANCEL instead of getPayNumber, fitted to
	 * the six-character zero template, and logs it before wrapping it in header and trailer.
	 */
	public final String buildCancelPayload() {
		AppPrefs aPer = AppPrefs.getInstance(context.getApplicationContext());
		String strTemp = TextSizer.fit(
				Integer.toString(aPer.getValue(1, "UNIQUE_PAY_NUMBER_NETCANCEL")), "000000");
		String msg = "[SEND] 망취소 거래일련번호 : " + strTemp;
		Log.i(tag, msg);
		return new StringBuilder().append(header).append(strTemp).append(trailer).toString();
	}

	/**
	 * The fitted number becomes the six-character field at offset 958 that parseResponse skips.
	 */
	public final String buildPayload() {
		AppPrefs aPer = AppPrefs.getInstance(context.getApplicationContext());
		String strTemp = TextSizer.fit(
				Integer.toString(aPer.getPayNumber()), "000000");
		
		return new StringBuilder().append(header).append(strTemp).append(trailer).toString();
	}

	/**
	 * header, trailer and messageCode are set only when deviceInfo is non-null; otherwise they
	 * stay null.
	 */
	public CardTerminalRequest(Context context, String panVersion,
                               String barVersion, String posModel, String easycd,
                               DeviceInfoItem deviceInfo, int sereciptLength, int msgKind) {
		this.context = context;
		Date date = null;
		String trancode = "01";
		String ps_head = "$PS";
		String ps = "0000";

		int Receipttrancode = msgKind;

		// Integer.MAX_VALUE, 2147483646 and 2147483645 select trancode 00, and any other value
		// selects 01; the two lower values also switch the device prefix to $PC and PC00. Both
		// CardPaymentMessage callers pass Integer.MAX_VALUE, so they get 00 with $PS.
		if ((Integer.MAX_VALUE == Receipttrancode)
				|| (2147483646 == Receipttrancode)
				|| (2147483645 == Receipttrancode)) {
			trancode = "00";
		} else
			trancode = "01";

		if ((2147483646 == Receipttrancode) || (2147483645 == Receipttrancode)) {
			ps = "PC00";
			ps_head = "$PC";
		}

		String utilityCode = "";

		if (deviceInfo != null) {

			String moduleName = deviceInfo.getModelName();
			String sw_version = deviceInfo.getPOSVersion();
			String cat_Serial = deviceInfo.getPOSSerialNum();
			String dkey = deviceInfo.getDongleSerial()
					+ StringUtils.filler(6);
			String cat_key = deviceInfo.getDeviceVersion();

			// CardPaymentMessage always passes an empty easycd, so its requests take this branch;
			// its barVersion is D1 or D2, which triggers neither blanking case below.
			if (TextUtils.isEmpty(easycd)) {
				utilityCode = Concat.padTo(dkey, 344,
						ChecksumUtil.builderFor(dkey));

				// For these codes cat_key is blanked before deviceBlock and T5 are built from it,
				// and trancode is forced to 00 whatever msgKind chose.
				if (barVersion.equals("K5") || barVersion.equals("K6")
						|| barVersion.equals("S2") || barVersion.equals("DE")
						|| barVersion.equals("DF") || barVersion.equals("DO")) {

					StringUtils.filler(16);
					utilityCode = StringUtils.filler(344);
					cat_key = StringUtils.filler(4);
					trancode = "00";

				} else if (barVersion.equals("DP")) {

					utilityCode = StringUtils.filler(344);

				}

			} else {
				utilityCode = easycd;
			}
			String deviceBlock = ps_head + ps + moduleName + cat_key + cat_Serial
					+ sw_version + StringUtils.filler(5);
			String sequenceLength = StringUtils.filler(44);

			String blankUtilityBlock = StringUtils.filler(344);
			String cat_serial = StringUtils.filler(16);
			String msgAppVer = StringUtils.filler(10);
			String modelcode = deviceInfo.getCompanyNum();

			String martNo = StringUtils.filler(70);
			String transNo = new String();
			// The length field is 120 plus the body length, zero-padded to four digits, so a
			// 300-character body gives 0420.
			transNo = String.format("%04d", 120 + sereciptLength);


			String flag = "";
			String EasyCD1 = "";

			// An empty posModel falls back to DN, an empty barVersion to DP, and an empty
			// panVersion becomes a single space.
			if (TextUtils.isEmpty(posModel))
				EasyCD1 = "DN";
			else
				EasyCD1 = posModel;
			if (TextUtils.isEmpty(barVersion))
				flag = "DP";
			else
				flag = barVersion;
			messageCode = flag;
			if (TextUtils.isEmpty(panVersion))
				panVersion = " ";

			String vanCode = deviceInfo.getCatId();

			String deller_code = "A5";

			String compnayNo = deviceInfo.getProductNum();
			String agency_id = "FDK_TEST  ";
			String trans_company = "FDK_IT00  ";

			date = new Date(System.currentTimeMillis());
			String requestDateTime = new SimpleDateFormat("yyMMddHHmmss").format(date);

			String T3 = StringUtils.filler(1);
			String T4 = StringUtils.filler(4);
			String T5 = Concat.padTo(cat_key, 20,
					ChecksumUtil.builderFor(cat_key));

			String T7 = StringUtils.filler(12);

			String vctpz = StringUtils.filler(19);
			StringBuilder utilityMsg1 = new StringBuilder();
			utilityMsg1.append(trancode);
			utilityMsg1.append(deviceBlock);
			utilityMsg1.append(utilityCode);
			utilityMsg1.append(sequenceLength);
			utilityMsg1.append(blankUtilityBlock);
			Concat.appendAll(utilityMsg1, "00", cat_serial, "   1.0.0.1", msgAppVer);
			Concat.appendAll(utilityMsg1, modelcode, martNo, transNo, deller_code);
			Concat.appendAll(utilityMsg1, EasyCD1, flag, panVersion, "S");
			header = utilityMsg1.append(vanCode).append(compnayNo).append(agency_id)
					.append(trans_company).append(requestDateTime).toString();
			trailer = T3 + T4 + T5 + T7 + vctpz;

		}
	}

}
