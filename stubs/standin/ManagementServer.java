package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the management server (TMS) behind app.remote.RemoteApi: HTTP on loopback, serving the
 * paths RemoteApi posts to. It keeps what it is sent (options and devices per terminal, sub-businesses
 * per main business, events, uploaded logs) and answers from that; the update check answers from
 * updateUrl / updateType / sendLogDate (null: nothing offered or requested).
 * Start: ManagementServer.start(0) in-process, or `java standin.ManagementServer PORT`.
 */
public final class ManagementServer {

    public final Map<String, JSONObject> masters = new LinkedHashMap<>();
    public final Map<String, JSONArray> subBiz = new LinkedHashMap<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final Map<String, byte[]> logs = new LinkedHashMap<>();
    public final List<JSONObject> receipts = new ArrayList<>();
    public volatile String updateUrl;
    public volatile String updateType = "N";
    public volatile String sendLogDate;
    private final HttpServer server;

    private ManagementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/tms/", this::handle);
        server.start();
    }

    public static ManagementServer start(int port) throws IOException {
        return new ManagementServer(port);
    }

    public static void main(String[] args) throws IOException {
        ManagementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("management server: " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        int code = 200;
        JSONObject body = new JSONObject();
        try {
            synchronized (this) {
                if (path.endsWith("/uploadlog.json")) {
                    String query = ex.getRequestURI().getRawQuery();
                    String name = query != null && query.startsWith("fileName=")
                            ? URLDecoder.decode(query.substring(9), "UTF-8") : "log";
                    logs.put(name, in);
                    body.put("fileName", name).put("size", in.length);
                } else {
                    JSONObject req = new JSONObject(new String(in, StandardCharsets.UTF_8));
                    code = answer(path.substring(path.lastIndexOf('/') + 1), req, body);
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        String text;
        try {
            text = new JSONObject().put("header", new JSONObject().put("resCd", code == 200 ? "0000" : "9999"))
                    .put("body", body).toString();
        } catch (JSONException e) {
            text = "{}";
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private int answer(String name, JSONObject req, JSONObject body) throws JSONException {
        switch (name) {
            case "getmasterinfo.json": {
                String key = req.getString("serialNo") + "|" + req.getString("registrationNo");
                JSONObject master = masters.get(key);
                body.put("appOptionInfo", master == null ? JSONObject.NULL : master.get("appOptionInfo"));
                JSONArray subs = subBiz.get(key);
                body.put("subBizInfo", subs == null ? new JSONArray() : subs);
                return 200;
            }
            case "setmasterinfo.json":
                masters.put(req.getString("serialNo") + "|" + req.getString("registrationNo"), req);
                return 200;
            case "setmultibizno.json": {
                JSONArray subs = req.getJSONArray("subBizInfo");
                for (int i = 0; i < subs.length(); i++) {
                    JSONObject sub = subs.getJSONObject(i);
                    removeSub(req, sub.getString("subRegistrationNo"));
                    subsOf(req).put(sub);
                }
                return 200;
            }
            case "delmultibizno.json":
                body.put("deleted", removeSub(req, req.getString("subRegistrationNo")));
                return 200;
            case "seteventlog.json": {
                JSONArray list = req.getJSONArray("eventList");
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                }
                body.put("count", list.length());
                return 200;
            }
            case "setpaylist.json": {
                JSONArray list = req.getJSONArray("payList");
                for (int i = 0; i < list.length(); i++) {
                    receipts.add(list.getJSONObject(i));
                }
                body.put("count", list.length());
                return 200;
            }
            case "getupdateinfo.json":
                body.put("updateYn", updateUrl == null ? "N" : "Y").put("updateUrl", updateUrl == null ? "" : updateUrl)
                        .put("updateType", updateType)
                        .put("sendLogYn", sendLogDate == null ? "N" : "Y").put("sendLogDate", sendLogDate == null ? "" : sendLogDate);
                return 200;
            default:
                return 404;
        }
    }

    private JSONArray subsOf(JSONObject req) throws JSONException {
        String key = req.getString("mainSerialNo") + "|" + req.getString("mainRegistrationNo");
        JSONArray subs = subBiz.get(key);
        if (subs == null) {
            subs = new JSONArray();
            subBiz.put(key, subs);
        }
        return subs;
    }

    private boolean removeSub(JSONObject req, String registrationNo) throws JSONException {
        JSONArray subs = subsOf(req);
        for (int i = 0; i < subs.length(); i++) {
            if (subs.getJSONObject(i).getString("subRegistrationNo").equals(registrationNo)) {
                subs.remove(i);
                return true;
            }
        }
        return false;
    }
}
