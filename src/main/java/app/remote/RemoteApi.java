/*
 * Sends JSON or raw-file POST requests to the management server at baseUrl and hands each result
 * back on the main thread. Each JSON call builds a body and passes it to send, which starts a
 * thread that runs request; uploadLog starts its own thread and calls request with the file's
 * bytes. request writes the body, reads the reply and hands the status and text to deliver.
 * deliver posts onResponse, or onError(-1) when no reply text was read. post uses the shared
 * static listener instead of a callback argument, so listener has to be assigned before post is
 * called.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;

import app.payment2.TerminalConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 관리서버(TMS) 통신. 요청은 별도 스레드에서 보내고, 결과는 메인 스레드에서 콜백으로 전달한다.
 * onResponse의 code는 HTTP 상태코드, onError는 서버에 닿지 못한 경우(-1).
 */
public class RemoteApi {

    /** 서버 주소 (설정 win4pos.api.url, 예: http://127.0.0.1:8080/) */
    public static String baseUrl = System.getProperty("win4pos.api.url", "http://203.0.113.12/");

    /** post()의 결과를 받는 콜백 (post 전에 설정) */
    public static ResponseCallback listener;

    /**
     * onResponse receives any HTTP status, 4xx and 5xx included, with whatever the error stream
     * held. onError is only ever called with -1, after an exception.
     */
    public interface ResponseCallback {
        void onResponse(int code, String body);
        void onError(int code);
    }

    /** 업데이트 / 로그 업로드 요청 여부 확인 */
    public void requestUpdateInfo(TerminalConfig config, String callbackAppUrl, ResponseCallback callback) {
        // Android's JSONObject.put with a null value removes the key, so a null callbackAppUrl or
        // number leaves that field out of the body.
        JSONObject param = new JSONObject();
        try {
            param.put("appCd", "FINPAYVCAT");
            param.put("serialNo", config.posNumber);
            param.put("registrationNo", config.bizNumber);
            param.put("callbackAppUrl", callbackAppUrl);
        } catch (JSONException e) {
        }
        send("app/tms/getupdateinfo.json", param, callback);
    }

    /** 이벤트 로그 전송 */
    public static void sendEventLog(JSONArray events, ResponseCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("appCd", "FINPAYVCAT");
            param.put("eventList", events);
        } catch (JSONException e) {
        }
        send("app/tms/seteventlog.json", param, callback);
    }

    /** 다중 사업자 삭제 */
    public static void deleteMultiBusinessNo(String mainSerialNo, String mainRegistrationNo, String serialNo, String registrationNo, ResponseCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("appCd", "FINPAYVCAT");
            param.put("mainSerialNo", mainSerialNo);
            param.put("mainRegistrationNo", mainRegistrationNo);
            param.put("subSerialNo", serialNo);
            param.put("subRegistrationNo", registrationNo);
        } catch (JSONException e) {
        }
        send("app/tms/delmultibizno.json", param, callback);
    }

    /** 단말기 설정(장치 목록, 옵션) 전송 */
    public static void setMasterInfo(String serialNo, String registrationNo, String key, JSONArray devices, JSONObject config, ResponseCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("appCd", "FINPAYVCAT");
            param.put("serialNo", serialNo);
            param.put("registrationNo", registrationNo);
            param.put("deviceKey", key);
            param.put("deviceInfo", devices);
            param.put("appOptionInfo", config);
        } catch (JSONException e) {
        }
        send("app/tms/setmasterinfo.json", param, callback);
    }

    /** 로그 파일 업로드 */
    public static void uploadLog(File file, ResponseCallback callback) {
        new Thread(() -> {
            try {
                // The file name travels URL-encoded in the query because the body carries only the
                // raw file bytes. A read or encoding failure reports -1 through deliver.
                request("app/tms/uploadlog.json?fileName=" + URLEncoder.encode(file.getName(), "UTF-8"),
                        "application/octet-stream", Files.readAllBytes(file.toPath()), callback);
            } catch (Exception e) {
                deliver(callback, -1, null);
            }
        }).start();
    }

    /** 경로로 JSON 전송, 결과는 listener로 */
    public static void post(String path, JSONObject param) {
        send(path, param, listener);
    }

    /**
     * The body is serialised on the caller's thread before the worker starts, so changes made to
     * param after the call do not reach the request.
     */
    static void send(String path, JSONObject param, ResponseCallback callback) {
        byte[] body = param.toString().getBytes(StandardCharsets.UTF_8);
        new Thread(() -> request(path, "application/json; charset=utf-8", body, callback)).start();
    }

    static void request(String path, String contentType, byte[] body, ResponseCallback callback) {
        HttpURLConnection con = null;
        try {
            // path resolves against baseUrl, so baseUrl needs its trailing slash for the relative
            // path to be appended after the server's path. A path starting with / would replace
            // that server path instead.
            con = (HttpURLConnection) new URL(new URL(baseUrl), path).openConnection();
            // The timeouts are 10 s to connect and 30 s for each read. A timeout throws an
            // exception and ends as onError(-1).
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            // Statuses from 400 up are read from the error stream, which may be null; in that case
            // the body stays empty and onResponse still receives the status.
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    // read returns -1 at the end of the stream. Stopping at any n <= 0 also ends
                    // the loop on a zero-length read.
                    for (int n; (n = is.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                }
            }
            // The reply is decoded as UTF-8 whatever charset the server declares.
            deliver(callback, code, buf.toString("UTF-8"));
        } catch (Exception e) {
            // Any exception reports -1, even one thrown after a status code was read.
            deliver(callback, -1, null);
        } finally {
            // disconnect runs on every path, including after deliver has queued the callback.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * A null callback skips delivery, so a caller that wants no result can pass null.
     */
    static void deliver(ResponseCallback callback, int code, String body) {
        if (callback == null) {
            return;
        }
        // Posting to the main looper lets callbacks touch views, while the HTTP work stays on the
        // worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (body == null) {
                callback.onError(code);
            } else {
                callback.onResponse(code, body);
            }
        });
    }
}
