/*
 * Runs one authentication exchange off the UI thread. onPreExecute builds a TransactionSession for
 * the device. doInBackground sends the header payload plus request data through the SendClient
 * singleton and parses the reply into that session. onPostExecute either hands the decoded session
 * key to the current device connector or reports failure through the listener. The session field
 * is created before the background step, shared by all three steps, and cleared at the end of each
 * onPostExecute path.
 */
package app.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceInfoItem;

import app.pay.base.DongleKeyFailureListener;

import app.payment2.DeviceSession;

import app.payment2.CardTerminalRequest;
import app.payment2.TransactionSession;

import app.payment.core.StringUtils;

/**
 * 인증서버에 인증정보를 요청하고, 성공하면 받은 키 교환 데이터를 단말기로 전달한다.
 *
 *
 */
public final class AuthTask extends AsyncTask<String, String, String> {

	/**
	 * When set, this must be a DongleKeyFailureListener, because onPostExecute casts it to that
	 * type; null skips every callback.
	 */
	public AuthListener listener;
	public final Context context;
	public TransactionSession authRequest;
	public final DeviceInfoItem deviceInfo;
	/**
	 * 생성자
	 * 
	 * @param context
	 * @param deviceInfo
	 */
	public AuthTask(Context context, DeviceInfoItem deviceInfo) {
		this.context = context;
		this.deviceInfo = deviceInfo;
	}
    /**
     * 전송하기 전 작업 수행
     */
	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		// Built here, before doInBackground reads it, so calling doInBackground without going
		// through execute would find no session.
		this.authRequest = new TransactionSession(this.context, this.deviceInfo);
	}
    /**
     * 인증 요청 전문을 전송하고 응답을 해석한다.
     * 
     * @param params
     * @return 성공 시 "SUCCESS", 실패 시 null
     */
	@Override
	public final String doInBackground(String... params) {
		TransactionSession txn = this.authRequest;
		String payload = "";
		CardTerminalRequest header = txn.request;
		// With no request header, the empty payload is still sent.
		if (header != null) {
			payload = header.buildPayload() + txn.requestData;
			Log.e("FDKServerAuthItem", "송신전문 => " + payload);
		}
		byte[] received = SendClient.getInstance(this.context).sendRequest(payload);

		publishProgress(params);
		if (received == null) {
			// 실패 통보는 onPostExecute에서 한 번만 (여기서도 하면 다음 리더기를 건너뛴다)
		} else {
			TransactionSession txnResp = this.authRequest;
			CardTerminalRequest resp = txnResp.request;
			resp.parseResponse(received);
			// Approval number and date are read as C strings at fixed offsets even when the result
			// code is not a success, so onPostExecute can show them in the failure message.
			txnResp.approvalNum = StringUtils.readCString(received, 1062, 16);
			txnResp.approvalDate = StringUtils.readCString(received, 1078, 16);
			// Only a 0000 result carries key data: a two-character field at 1094, a four-digit
			// length at 1096, and that many characters from offset 1100.
			if (resp.resultCode.equals("0000")) {
				String version = StringUtils.readField(received, 1094, 2);
				String keyLenStr = StringUtils.readField(received, 1096, 4);
				int keyLen;
				try {
					keyLen = Integer.parseInt(keyLenStr);
				} catch (NumberFormatException e) {
					keyLen = -1;
				}
				// Rejects a non-numeric or negative length, or one running past the buffer end;
				// for example, a 1200-byte reply allows at most 100 characters. Returning null
				// here makes onPostExecute report the connection failure message.
				if (keyLen < 0 || keyLen > received.length - 1100) {
					StringUtils.clear(received);
					return null;
				}
				String rawData = StringUtils.readField(received, 1100, keyLen);
				txnResp.sessionKey = Base64.decode(rawData, Base64.NO_WRAP);
			}

			StringUtils.clear(received);
			// SUCCESS means a reply arrived, not that it was approved; onPostExecute checks the
			// result code again.
			return "SUCCESS";
		}

		return null;
	}
	@Override
	public final void onCancelled() {
		super.onCancelled();
	}
	@Override
	public final void onCancelled(String string) {
		super.onCancelled(string);
	}
	@Override
	public final void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
    /**
     * 전송이 끝난 후 결과처리
     */
	@Override
	public final void onPostExecute(String result) {
		super.onPostExecute(result);
		if ("SUCCESS".equals(result)) {
			if (this.authRequest.request.resultCode.equals("0000")) {
				deviceInfo.getCatId();
				if (this.listener != null) {
					TransactionSession atn = this.authRequest;
					// Throws ClassCastException if the listener is some other AuthListener
					// implementation.
					DongleKeyFailureListener listener = ((DongleKeyFailureListener) this.listener);
					WIN4POS_SET activity = listener.activity;
					String logTag = activity.logTag;
					final DeviceSession current = activity.currentDevice;
					final DeviceConnector con = current.connector;
					final String modelName = current.modelName;
					String enc = Base64.encodeToString(atn.sessionKey, Base64.NO_WRAP);
					activity.startKeyTimeout();
					// Sends the raw key bytes that doInBackground decoded from Base64.
					con.sendCommandKeyExchange(atn.sessionKey);
				}
				if (this.authRequest != null) {
					this.authRequest.clear();
				}
			} else {
				// The failure text carries the approval number and date fields read from the
				// reply.
				String result1 = String.format("인증정보요청실패. %s %s", this.authRequest.approvalNum, this.authRequest.approvalDate);
				if (this.listener != null) {
					CardTerminalRequest txnRequest = this.authRequest.request;
					((DongleKeyFailureListener) this.listener).onExchangeFailed(result1, this.deviceInfo);
				}

				if (this.authRequest != null) {
					this.authRequest.clear();
				}

			}
		} else {

			// Reached when no reply came back or the key length was invalid; the session is
			// cleared before the listener is told.
			if (this.authRequest != null) {
				this.authRequest.clear();
			}

			if (this.listener != null) {
				((DongleKeyFailureListener) this.listener).onExchangeFailed("FirstData로 부터 값을 받아오지 못하였습니다\n인터넷 상태를 확인 해 주시기 바랍니다.", this.deviceInfo);
			}
		}

	}
	/**
	 * 인증 결과 리스너 인터페이스
	 *
	 *
	 */
	public interface AuthListener {
		void onExchangeFailed(String message, DeviceInfoItem device);
	}
}
