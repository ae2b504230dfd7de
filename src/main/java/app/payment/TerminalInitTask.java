/*
 * Performs a device initialization exchange as an AsyncTask. onPreExecute makes a
 * TransactionSession, doInBackground sends its header payload and request data through the
 * SendClient singleton and copies fixed-offset reply fields into the session, and onPostExecute
 * reports the outcome. On a 0000 result the device receives its terminal id, and the listener gets
 * the device and the still-filled session. On any other result or a missing reply, the listener
 * gets a code and message, then the device and session are cleared.
 */
package app.payment;

import android.content.Context;
import android.os.AsyncTask;

import com.briberel.win4pos.device.DeviceInfoItem;

import app.payment2.CardTerminalRequest;
import app.payment2.TransactionSession;

import app.payment.core.StringUtils;

/**
 * 인증시스템과의 인증절차를 수행한다. 인증서버로부터 디바이스 식별번호를 전송받아서 디바이스 객체와 함께 콜백메소드를 호출한다.
 *
 *
 */
public final class TerminalInitTask extends AsyncTask<String, String, String> {

	/**
	 * Optional; with null, results are dropped silently, but the failure paths still clear the
	 * device and session.
	 */
	public Listener listener;
	public final Context context;
	public TransactionSession request;
	public final DeviceInfoItem deviceInfo;
	/**
	 * 생성자
	 * 
	 * @param context
	 * @param deviceInfo
	 */
	public TerminalInitTask(Context context, DeviceInfoItem deviceInfo) {
		this.context = context;
		this.deviceInfo = deviceInfo;
	}
	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		this.request = new TransactionSession(this.context, this.deviceInfo);
	}
	@Override
	public final String doInBackground(String... params) {
		String payload;
		payload = "";
		TransactionSession transaction = this.request;
		// A missing header still sends an empty payload.
		if (transaction.request == null) {
			payload = "";
		} else {
			payload = transaction.request.buildPayload() + transaction.requestData;
		}
		byte[] received = SendClient.getInstance(context).sendRequest(payload);

		publishProgress(params);
		// Clears early here; onPostExecute clears again and reports code 10001.
		if (received == null) {
			if (this.request != null) {
				this.request.clear();
			}
			return null;
		} else {
			TransactionSession txnResp = this.request;
			txnResp.request.parseResponse(received);
			// Fields sit at fixed positions in the reply; for example, the approval number spans
			// bytes 1062 to 1077 and the date bytes 1078 to 1093.
			txnResp.approvalNum = StringUtils.readField(received, 1062, 16);
			txnResp.approvalDate = StringUtils.readField(received, 1078, 16);
			StringUtils.readField(received, 1094, 10);
			txnResp.typeCode = StringUtils.readField(received, 1104, 10);
			txnResp.track = StringUtils.readField(received, 1114, 20);
			txnResp.pinData = StringUtils.readField(received, 1134, 40);
			txnResp.signData = StringUtils.readField(received, 1174, 12);
			StringUtils.readField(received, 1186, 12);
			StringUtils.readField(received, 1198, 20);
			StringUtils.readField(received, 1218, 5);
			StringUtils.readField(received, 1223, 5);
			StringUtils.readField(received, 1228, 48);
			StringUtils.readField(received, 1276, 48);
			txnResp.slipNo = StringUtils.readField(received, 1324, 2);
			txnResp.terminalId = StringUtils.readField(received, 1326, 16);
			StringUtils.readField(received, 1342, 1);
			txnResp.tradeKey = StringUtils.readField(received, 1343, 2);
			StringUtils.clear(received);
			// Returned whenever a reply arrived, whatever its result code; onPostExecute checks
			// that code.
			return "SUCCESS";
		}
	}
	@Override
	public final void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
	@Override
	public final void onPostExecute(String result) {
		super.onPostExecute(result);
		if ((result != null) && (result.equals("SUCCESS"))) {
			TransactionSession txnRequest = this.request;
			CardTerminalRequest header = txnRequest.request;
			if ("0000".equals(header.resultCode)) {
				// The catId is taken from the header's terminalId field.
				this.deviceInfo.setCatId(this.request.request.terminalId);
				if (this.listener != null) {
					// The session is not cleared on this path, so the listener may keep using it.
					this.listener.onSuccess(this.deviceInfo, this.request);
				}
			} else {
				if (this.listener != null) {
					// The message is the approval number and date joined with no separator, and
					// the listener runs before the device and session are cleared.
					this.listener.onFailure(this.request.request.resultCode, this.request.approvalNum + this.request.approvalDate);
				}
				if (this.deviceInfo != null) {
					this.deviceInfo.clear();
				}
				if (this.request != null) {
					this.request.clear();
				}
			}
		} else {
			TransactionSession txnRequest = this.request;
			if (this.listener != null) {
				// 10001 is the code used when no reply was received.
				this.listener.onFailure("10001", "FirstData로 부터 값을 받아오지 못하였습니다\n인터넷 상태를 확인 해 주시기 바랍니다.");
			}
			if (txnRequest != null) {
				txnRequest.clear();
			}
			if (this.deviceInfo != null) {
				this.deviceInfo.clear();
			}
			if (this.request != null) {
				this.request.clear();
			}
		}
	}
	/**
	 * 인증 결과 리스너 인터페이스
	 *
	 *
	 */
	public interface Listener {
		void onFailure(String code, String message);
		void onSuccess(DeviceInfoItem device, TransactionSession request);
	}
}
