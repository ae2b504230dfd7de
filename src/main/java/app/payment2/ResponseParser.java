/*
 * Splits a terminal reply at its FS separators and stores selected segments in named fields by
 * ordinal. The constructor does all the parsing. The getters then mask the card number and fall
 * back to errorText for empty display text when code is not 0000.
 */
package app.payment2;

import com.briberel.win4pos.device.TerminalPacket;

import text.Concat;
import app.payment.core.StringUtils;

public final class ResponseParser {

	public int fs_index;
	public int fs_found;
	public int fs_err;
	public String header;
	public String code;
	public String amount;
	public String currency;
	public String status;
	public String reserved;
	public String cardNo;
	public String cardHolder;
	public String issuer;
	public String primaryText;
	public String type;
	public String time;
	public String date;
	public String secondaryText;
	public String merchantId;
	public String terminalId;
	public String errorText;
	public String authCode;
	public String dateTime;
	public String traceNo;
	public String batchNo;

	public ResponseParser(byte[] barr) {

		fs_index = 0;
		fs_found = 0;
		fs_err = 0;
		header = null;
		code = null;
		amount = null;
		currency = null;
		status = null;
		reserved = null;
		cardNo = null;
		cardHolder = null;
		issuer = null;
		primaryText = "";
		type = null;
		time = null;
		date = null;
		secondaryText = "";
		merchantId = null;
		terminalId = null;
		errorText = null;
		authCode = null;
		dateTime = null;
		traceNo = null;
		batchNo = null;

		// Bytes before the first FS and after the last FS are never stored. Each read starts at
		// the separator byte itself and runs up to the next separator: separators at 5 and 9 give
		// readString(barr, 5, 4), covering bytes 5–8.
		int i = 2;
		while (i < barr.length) {
			if (barr[i] == TerminalPacket.FS) {
				if (fs_found == 0) {
					fs_found = i;
				} else if (fs_err == 0) {
					fs_err = i;
					String str = StringUtils.readString(barr, fs_found, fs_err - fs_found);
					// Ordinals without a case, such as 5, 10, 14–19, 26–30, 32–34 and anything
					// above 36, are read and then dropped.
					switch (fs_index) {
					case 0:
						this.header = str;
						break;

					case 1:
						this.code = str;
						break;

					case 2:
						this.amount = str;
						break;

					case 3:
						this.currency = str;
						break;

					case 4:
						this.status = str;
						break;

					case 31:
						this.reserved = str;
						break;

					case 35:
						this.cardNo = str;
						break;

					case 36:
						this.cardHolder = str;
						break;

					case 21:
						this.issuer = str;
						break;
						
					case 20:
						this.primaryText = str;
						break;

					case 23:
						this.type = str;
						break;

					case 24:
						this.time = str;
						break;

					case 25:
						this.date = str;
						break;

					case 22:
						this.secondaryText = str;
						break;

					case 11:
						this.merchantId = str;
						break;

					case 12:
						this.terminalId = str;
						break;

					case 13:
						this.errorText = str;
						break;

					case 6:
						this.authCode = str;
						break;

					case 7:
						this.dateTime = str;
						break;

					case 8:
						this.traceNo = str;
						break;

					case 9:
						this.batchNo = str;
						break;
						
					}

					fs_index++;
					fs_found = fs_err;
					fs_err = 0;
				}
			}
			i++;
		}

	}

	public final String getCardNo() {
		if (!StringUtils.isEmpty(cardNo)) {
			// Requires a cardNo of at least 11 characters; the nine characters at indexes 2–10 go
			// to StringUtils.mask and the first two are dropped.
			String masked = StringUtils.mask(cardNo.substring(2, 11));
			return masked;
		}
		return "";
	}
	
	/**
	 * An empty primaryText is replaced by errorText whenever code is anything but 0000, null
	 * included; the result is null if segment 13 never arrived.
	 */
	public final String getPrimaryText() {
		String str = Concat.appendAndBuild(new StringBuilder(), primaryText, "");
		if (StringUtils.isEmpty(str)) {
			if (!"0000".equals(code)) {
				str = errorText;
			}
		}
		return str;
	}

	/**
	 * Same fallback as getPrimaryText, applied to segment 22.
	 */
	public final String getSecondaryText() {
		String str = Concat.appendAndBuild(new StringBuilder(), secondaryText, "");
		if (StringUtils.isEmpty(str)) {
			if (!"0000".equals(code)) {
				str = errorText;
			}
		}
		return str;
	}
}
