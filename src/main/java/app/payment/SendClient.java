/*
 * Sends request frames to one host and port through the native iPos bridge and returns the reply
 * bytes. A single shared instance comes from getInstance, and its address is read from system
 * properties in the constructor. The two counted send methods first store a net-cancel number and
 * advance the payment counter in preferences, then frame and send; sendRawRequest sends without
 * touching the counters. Every send method maps status 0 to the trimmed reply buffer, -1 to a
 * one-byte array and any other status to null.
 */
package app.payment;
import codec.ByteFieldReader;

import android.content.Context;
import android.content.SharedPreferences;

import fdk.jni.iPos;

import app.payment.core.AppPrefs;
import app.payment.core.CounterStore;
import app.payment.core.StringUtils;


public final class SendClient {

	/**
	 * The constructor always overwrites these, so these initial values are never the address used.
	 */
	public String host = "203.0.113.10";
	public int port = 13076;
	public static SendClient instance;
	public final iPos terminal;
	public final Context context;
	public SendClient(Context context) {
		this.context = context;
		this.terminal = new iPos();
		// 설정 win4pos.van.host / win4pos.van.port 가 있으면 그 주소로 (예: 127.0.0.1)
		this.host = System.getProperty("win4pos.van.host", "203.0.113.11");
		this.port = Integer.getInteger("win4pos.van.port", 23076);
	}
	/**
	 * Lazily creates one instance bound to the first context passed in; contexts passed on later
	 * calls are ignored.
	 */
	public static SendClient getInstance(Context context) {
		if (instance == null) {
			instance = new SendClient(context);
		}
		return instance;
	}
	public final byte[] sendRequest(String request) {
		// 망취소용 번호를 저장하고 결제 고유번호를 1 증가시킨다 (999999 초과 시 처음부터)
		AppPrefs prefs = AppPrefs.getInstance(this.context);
		int netCancelNumber = prefs.nextNumber();
		SharedPreferences.Editor edit = prefs.prefs.edit();
		edit.putInt("UNIQUE_PAY_NUMBER_NETCANCEL", netCancelNumber);
		edit.commit();
		CounterStore counterStore = AppPrefs.getInstance(this.context);
		int paymentCounter = counterStore.getInt(0, "UNIQUE_PAY_NUMBER");
		SharedPreferences.Editor edit2 = counterStore.prefs.edit();
		// Wraps after passing 999999: a stored 999999 becomes 1000000, and 1000000 becomes 0 + 1 =
		// 1.
		edit2.putInt("UNIQUE_PAY_NUMBER", (paymentCounter > 999999 ? 0 : paymentCounter) + 1);
		edit2.commit();
		// Request and reply buffers are fixed at 4096 bytes, and that same limit is passed to the
		// native calls.
		byte[] in = new byte[4096];
		byte[] out = new byte[4096];
		int len = terminal.StringToByteArray(request, in, 4096);
		int status = terminal.SendRequestByte(in, len, out, 4096, host, port);
		StringUtils.clear(in);
		if (status == 0) {
			StringUtils.trim(out);
			return out;
		} else if (status == -1) {
			// Status -1 yields a non-null one-byte array, distinct from the null returned for
			// other nonzero statuses.
			return new byte[1];
		} else {
			return null;
		}
	}
	public final byte[] sendRequestWithData(String header, String payload) {
			AppPrefs prefs = AppPrefs.getInstance(this.context);
			int netCancelNumber = prefs.nextNumber();
			SharedPreferences.Editor edit = prefs.prefs.edit();
			edit.putInt("UNIQUE_PAY_NUMBER_NETCANCEL", netCancelNumber);
			edit.commit();
			CounterStore counterStore = AppPrefs.getInstance(this.context);
			int paymentCounter = counterStore.getInt(0, "UNIQUE_PAY_NUMBER");
			SharedPreferences.Editor edit2 = counterStore.prefs.edit();
			edit2.putInt("UNIQUE_PAY_NUMBER", (paymentCounter > 999999 ? 0 : paymentCounter) + 1);
			edit2.commit();
			// 앞 36자는 문자열, 나머지는 16진 문자열로 변환해 이어 붙인다
			String request = header + payload.substring(0, 36);
			byte[] in = new byte[4096];
			byte[] data = new byte[2000];
			byte[] out = new byte[4096];
			int len = terminal.StringToByteArray(request, in, 4096);
			int dataLen = terminal.HexStringToByteArray(payload.substring(36), data, 2000);
			// Decoded bytes go right after the string bytes, so len plus dataLen must stay below
			// 4096 to leave room for the terminator.
			System.arraycopy(data, 0, in, len, dataLen);
			int totalLen = dataLen + len;
		    // The 0x0D terminator is counted in the length sent, which is why totalLen + 1 is
		    // passed below.
		    in[totalLen] = 0x0D;
		    ByteFieldReader.finalizeFrame(in);
			int status = this.terminal.SendRequestByte(in, totalLen + 1, out, 4096, this.host, this.port);
			StringUtils.clear(in);
			if (status == 0) {
				StringUtils.trim(out);
				return out;
			} else if (status == -1) {
				return new byte[1];
			} else {
				return null;
			}
	}

	public final byte[] sendRawRequest(String request) {
			byte[] in = new byte[4096];
			byte[] out = new byte[4096];
			int len = terminal.StringToByteArray(request, in, 4096);
			int status = terminal.SendRequestByte(in, len, out, 4096, host, port);
			StringUtils.clear(in);
			if (status == 0) {
				StringUtils.trim(out);
				return out;
			} else if (status == -1) {
				return new byte[1];
			} else {
				return null;
			}
	}
}
