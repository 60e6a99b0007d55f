/*
 * A client must call prov/secure-session first, which sets the session id and key; every other
 * path answers 403 until its session_id query matches, and reset clears both, so a reset device
 * needs a new session. Bodies with a data field are decoded with crypt, which also encodes the
 * replies, and device-creds starts a thread that reports to the cloud at deviceCloudUrl.
 */
package com.cylevel.ihomecontrol.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a device being set up (plain; a device is not rebuilt): in setup mode it offers
 * its own access point and answers the provisioning calls with the scheme of the app's js.htm
 * (a secret from its PIN and both nonces, messages XORed with a key stream). Given the home
 * Wi-Fi's name and password it joins that network; given its cloud key it reports itself to
 * the device cloud as a device would.
 */
public class SetupDevice extends StandInServer {
    private final String deviceCloudUrl;
    public String model, serial, pin, ssid, bssid;
    /** Whether its access point is up, and whether it has joined the home network. */
    public volatile boolean inSetupMode, onHomeNetwork;
    public String thngId, thngApiKey;
    private String sessionId, key;

    SetupDevice(String deviceCloudUrl) {
        this.deviceCloudUrl = deviceCloudUrl;
    }

    /** Puts a new device of this model in setup mode, its access point named as its type's are. */
    public synchronized void reset(String model, String ssid, String pin) {
        this.model = model;
        this.ssid = ssid;
        this.pin = pin;
        serial = "a0:c5:f2:" + DeviceCloud.random(6).replaceAll("(..)(?!$)", "$1:");
        bssid = "02:" + DeviceCloud.random(10).replaceAll("(..)(?!$)", "$1:");
        inSetupMode = true;
        onHomeNetwork = false;
        sessionId = key = thngId = thngApiKey = null;
    }

    static String fnv(String text) {
        int h = 0x811c9dc5;
        for (int i = 0; i < text.length(); i++) {
            h ^= text.charAt(i);
            h *= 16777619;
        }
        return String.format("%08x", h);
    }

    static String digest(String text) {
        return fnv(text) + fnv(text + "|1") + fnv(text + "|2") + fnv(text + "|3");
    }

    private byte[] crypt(byte[] bytes, String iv) {
        StringBuilder stream = new StringBuilder();
        for (int j = 0; stream.length() < bytes.length * 2; j++)
            stream.append(fnv(key + iv + j));
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            out[i] = (byte) (bytes[i] ^ Integer.parseInt(stream.substring(i * 2, i * 2 + 2), 16));
        return out;
    }

    private JSONObject decrypt(JSONObject message) throws Exception {
        String data = message.getString("data");
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        return new JSONObject(new String(crypt(bytes, message.getString("iv")), StandardCharsets.UTF_8));
    }

    private Reply encrypted(JSONObject message) throws Exception {
        String iv = DeviceCloud.random(16);
        StringBuilder data = new StringBuilder();
        for (byte b : crypt(message.toString().getBytes(StandardCharsets.UTF_8), iv))
            data.append(String.format("%02x", b));
        return Reply.json(200, new JSONObject().put("iv", iv).put("data", data));
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (request.path.equals("prov/secure-session")) {
            String deviceNonce = DeviceCloud.random(16);
            sessionId = DeviceCloud.random(12);
            key = digest(pin + request.object().getString("client_nonce") + deviceNonce);
            return Reply.json(200, new JSONObject().put("session_id", sessionId).put("device_nonce", deviceNonce)
                    .put("proof", digest("device" + key)));
        }
        if (sessionId == null || !sessionId.equals(request.query.get("session_id")))
            return Reply.json(403, new JSONObject().put("error", "No secure session."));
        JSONObject body = request.body.isEmpty() ? null : request.object();
        JSONObject message;
        try {
            message = body == null || !body.has("data") ? body : decrypt(body);
        } catch (Exception e) {
            return Reply.json(400, new JSONObject().put("error", "The message could not be read."));
        }

        if (request.path.equals("prov/network")) {
            Radio.deviceNetwork(message.optString("ssid"), message.optString("key"));
            return encrypted(new JSONObject().put("success", 1));
        }
        if (request.path.equals("prov/net-info") && request.method.equals("GET"))
            return encrypted(new JSONObject().put("configured", 1));
        if (request.path.equals("prov/net-info")) {
            Radio.leaveSetupMode(this);
            return encrypted(new JSONObject().put("success", 1));
        }
        if (request.path.equals("device-creds") && request.method.equals("GET"))
            return encrypted(new JSONObject().put("serial_no", serial).put("model", model));
        if (request.path.equals("device-creds")) {
            thngApiKey = message.getString("evrythng.api_key");
            thngId = message.getString("evrythng.thng_id");
            new Thread(this::reportToCloud).start();
            return body.has("data") ? encrypted(new JSONObject().put("success", 1)) : Reply.json(200, new JSONObject().put("success", 1));
        }
        return Reply.json(404, new JSONObject().put("error", "Unknown request."));
    }

    /** What a device reports once it has its cloud key. */
    private void reportToCloud() {
        try {
            boolean sensor = model.startsWith("iSB");
            report("~connected", true);
            report("appfwversion", "1.0.0");
            report("rssi", -55);
            report(sensor ? "autohealthcheck" : "currentpowerstate1", sensor ? 1 : 0);
            if (sensor)
                report("battery", "OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void report(String property, Object value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(deviceCloudUrl + "/thngs/" + thngId + "/properties/" + property).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", thngApiKey);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONArray().put(new JSONObject().put("value", value)).toString().getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 200)
            throw new IllegalStateException("The device cloud refused " + property);
        connection.getInputStream().transferTo(new ByteArrayOutputStream());
    }
}
