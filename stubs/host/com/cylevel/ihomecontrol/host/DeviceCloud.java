package com.cylevel.ihomecontrol.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device cloud (the app's EvrythngAPI), which commands real devices and is not
 * rebuilt: it keeps thngs with their tags, custom fields, identifiers and properties, each property
 * with a timestamped history, and the products list. A thng belongs to the account whose key
 * created it. Listings are paged with the Link header the app follows.
 */
public class DeviceCloud extends StandInServer {
    public static final String[] MODELS = {"iSP5", "iSP6", "iSP8", "iSP6X", "iSP100", "iSS50", "iSB01", "iSB02", "iSB04"};

    /** Actions that set one property to their value, and the property the app reads it from. */
    static final Map<String, String> ACTION_PROPERTIES = Map.of(
            "_setTemperatureDisplayUnits", "temperaturedisplayunits",
            "_setLightThreshold", "lightlevelthreshold",
            "_setSoundThreshold", "sounddetectionthreshold",
            "_setSoundDetectorSilenceDuration", "soundetectorsilenceduration",
            "_setMotionDetectorSilenceDuration", "motiondetectorsilenceduration",
            "_setFirmwareUpgradeURL", "fw_upgrade_url");

    public static final class Account {
        public final String key = random(40);
        public final String userId = random(24);
        /** Whether the account's Nest is connected through the Nest connector. */
        public boolean nestConnected;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, JSONObject> thngs = new LinkedHashMap<>();
    private final Map<String, Account> owners = new HashMap<>();
    /** Devices' own keys, each good for its thng's properties alone. */
    private final Map<String, String> thngKeys = new HashMap<>();
    /** Property histories by thng id and key, newest first. */
    private final Map<String, Map<String, List<JSONObject>>> histories = new HashMap<>();
    private final JSONArray products = new JSONArray();
    /** Actions the app sent, oldest first, each with its "thng" and "timestamp". */
    public final List<JSONObject> actions = new ArrayList<>();
    /** While set, actions and property writes are refused, as when a device does not answer. */
    public volatile boolean refuseCommands;
    private long lastTimestamp;

    public DeviceCloud() {
        for (String model : MODELS)
            try {
                products.put(new JSONObject().put("id", random(24)).put("fn", model));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
    }

    static String random(int length) {
        StringBuilder out = new StringBuilder();
        while (out.length() < length)
            out.append(UUID.randomUUID().toString().replace("-", ""));
        return out.substring(0, length);
    }

    public synchronized Account newAccount() {
        Account account = new Account();
        accounts.put(account.key, account);
        return account;
    }

    public synchronized String productId(String model) throws Exception {
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("fn").equals(model))
                return products.getJSONObject(i).getString("id");
        return null;
    }

    /** Adds a thng as the app or a device would create it, owned by the account. */
    public synchronized JSONObject addThng(Account owner, String name, String model, String serial, JSONObject properties) throws Exception {
        long now = now();
        JSONObject thng = new JSONObject().put("id", random(24)).put("name", name).put("product", productId(model))
                .put("createdAt", now).put("updatedAt", now).put("tags", new JSONArray())
                .put("identifiers", new JSONObject().put("serial_num", serial).put("owner", owner.userId))
                .put("customFields", new JSONObject()).put("properties", new JSONObject());
        thngs.put(thng.getString("id"), thng);
        owners.put(thng.getString("id"), owner);
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            setProperty(thng.getString("id"), key, properties.get(key));
        }
        return thng;
    }

    /** Takes a thng away, as when it is deleted from the account elsewhere. */
    public synchronized void removeThng(String id) {
        thngs.remove(id);
        owners.remove(id);
    }

    public synchronized JSONObject thng(String id) {
        return thngs.get(id);
    }

    public synchronized JSONObject thngNamed(String name) {
        for (JSONObject thng : thngs.values())
            if (thng.optString("name").equals(name))
                return thng;
        return null;
    }

    /** Sets a property as the device reports it: the value is kept in the history with its time. */
    public synchronized long setProperty(String thngId, String key, Object value) throws Exception {
        long timestamp = now();
        recordProperty(thngId, key, value, timestamp);
        return timestamp;
    }

    /** Adds a past reading to a property's history; the current value stays the newest one. */
    public synchronized void recordProperty(String thngId, String key, Object value, long timestamp) throws Exception {
        List<JSONObject> history = histories.computeIfAbsent(thngId, id -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>());
        int at = 0;
        while (at < history.size() && history.get(at).getLong("timestamp") > timestamp)
            at++;
        history.add(at, new JSONObject().put("value", value).put("timestamp", timestamp));
        JSONObject thng = thngs.get(thngId);
        thng.getJSONObject("properties").put(key, history.get(0).get("value"));
        thng.put("updatedAt", Math.max(thng.getLong("updatedAt"), timestamp));
    }

    public synchronized List<JSONObject> history(String thngId, String key) {
        Map<String, List<JSONObject>> properties = histories.get(thngId);
        List<JSONObject> history = properties == null ? null : properties.get(key);
        return history == null ? new ArrayList<>() : new ArrayList<>(history);
    }

    public synchronized void clear() {
        thngs.clear();
        owners.clear();
        histories.clear();
        accounts.clear();
        thngKeys.clear();
        actions.clear();
        refuseCommands = false;
    }

    /** Distinct, rising timestamps, so each stored value has its own time. */
    private long now() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (request.path.equals("connectors/nest/authorize"))
            return nestAuthorization(accounts.get(request.query.get("access_token")));
        String[] path = request.path.split("/");
        Account account = request.authorization == null ? null : accounts.get(request.authorization);
        String deviceThng = request.authorization == null ? null : thngKeys.get(request.authorization);
        if (deviceThng != null && path.length == 4 && path[1].equals(deviceThng) && path[2].equals("properties"))
            account = owners.get(deviceThng);
        if (account == null)
            return error(401, "Access denied: the API key is not valid.");

        if (request.path.equals("thngs") && request.method.equals("POST")) {
            JSONObject body = request.object();
            JSONObject thng = addThng(account, body.getString("name"), "", body.getJSONObject("identifiers").optString("serial_num"),
                    body.optJSONObject("properties") == null ? new JSONObject() : body.getJSONObject("properties"));
            thng.put("product", body.opt("product")).put("tags", body.optJSONArray("tags")).put("identifiers", body.getJSONObject("identifiers"))
                    .put("customFields", body.optJSONObject("customFields"));
            return Reply.json(201, thng);
        }
        if (request.path.equals("auth/evrythng/thngs") && request.method.equals("POST")) {
            String thngId = request.object().getString("thngId");
            if (owners.get(thngId) != account)
                return error(404, "The thng was not found.");
            String key = random(40);
            thngKeys.put(key, thngId);
            return Reply.json(201, new JSONObject().put("thngId", thngId).put("thngApiKey", key));
        }

        if (request.path.equals("connectors/nest") && request.method.equals("GET"))
            return Reply.json(200, new JSONObject().put("authUrl", url() + "/connectors/nest/authorize")
                    .put("status", account.nestConnected ? "connected" : "disconnected"));
        if (request.path.equals("connectors/nest/auth") && request.method.equals("DELETE")) {
            account.nestConnected = false;
            return Reply.json(200, new JSONObject());
        }

        if (request.path.equals("products") && request.method.equals("GET"))
            return Reply.json(200, products);
        if (request.path.equals("thngs") && request.method.equals("GET"))
            return page(request, visibleThngs(account));

        JSONObject thng = path.length > 1 && path[0].equals("thngs") ? thngs.get(path[1]) : null;
        if (path[0].equals("thngs") && (thng == null || owners.get(path[1]) != account))
            return error(404, "The thng was not found.");

        if (path.length == 4 && path[2].equals("actions") && request.method.equals("POST")) {
            JSONObject action = request.object();
            JSONObject fields = action.optJSONObject("customFields");
            String refusal = applyAction(path[1], path[3], fields == null ? new JSONObject() : fields);
            if (refusal != null)
                return error(400, refusal);
            actions.add(action.put("thng", path[1]).put("timestamp", now()));
            return Reply.json(201, action);
        }
        if (path.length == 4 && path[2].equals("properties") && request.method.equals("PUT")) {
            if (refuseCommands)
                return error(400, "The device did not accept the change.");
            JSONArray values = request.array();
            JSONArray stored = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                Object value = values.getJSONObject(i).get("value");
                long timestamp = setProperty(path[1], path[3], value);
                stored.put(new JSONObject().put("key", path[3]).put("value", value).put("timestamp", timestamp));
                // The plug's part: it switches to the state it is told to.
                if (path[3].equals("targetpowerstate1"))
                    setProperty(path[1], "currentpowerstate1", Integer.valueOf(String.valueOf(value)));
            }
            return Reply.json(200, stored);
        }
        if (path.length == 4 && path[2].equals("properties") && request.method.equals("GET")) {
            long from = Long.parseLong(request.query.getOrDefault("from", "0"));
            long to = Long.parseLong(request.query.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
            List<JSONObject> values = new ArrayList<>();
            for (JSONObject value : history(path[1], path[3]))
                if (value.getLong("timestamp") >= from && value.getLong("timestamp") <= to)
                    values.add(value);
            return page(request, values);
        }
        if (path.length == 2 && request.method.equals("PUT")) {
            JSONObject update = request.object();
            for (String field : new String[] {"name", "product", "tags", "customFields", "identifiers"})
                if (update.has(field))
                    thng.put(field, update.get(field));
            thng.put("updatedAt", now());
            return Reply.json(200, thng);
        }
        return error(404, "Unknown request: " + request.method + " " + request.path);
    }

    /**
     * The page a Nest connection passes through (Nest's own sign-in is not rebuilt): it connects
     * the account, whose Nest home then shows as a structure thng, and says Success.
     */
    private Reply nestAuthorization(Account account) throws Exception {
        if (account == null)
            return Reply.text(401, "text/html", "<html><body>The access token is not valid.</body></html>");
        account.nestConnected = true;
        boolean known = false;
        for (Map.Entry<String, JSONObject> thng : thngs.entrySet())
            known |= owners.get(thng.getKey()) == account && thng.getValue().getJSONArray("tags").toString().contains("Nest-structure");
        if (!known) {
            JSONObject structure = addThng(account, "Home", "", "", new JSONObject().put("schedule", new JSONArray()));
            structure.put("tags", new JSONArray().put("Nest-structure"));
        }
        return Reply.text(200, "text/html", "<html><body>Success</body></html>");
    }

    /**
     * The device's part of an action, plain: it sets the property the action names. Returns why
     * the action is refused, or null.
     */
    protected String applyAction(String thngId, String type, JSONObject fields) throws Exception {
        if (refuseCommands)
            return "The device did not accept the action.";
        JSONObject thng = thngs.get(thngId);
        if (type.equals("_turnOn") || type.equals("_turnOff"))
            setProperty(thngId, "currentpowerstate1", type.equals("_turnOn") ? 1 : 0);
        else if (type.equals("_setName"))
            thng.put("name", fields.getString("desired_value"));
        else if (type.equals("_startRfPairing")) {
            // The remote's button is pressed at once: one more button is paired.
            setProperty(thngId, "num_paired_buttons", thng.getJSONObject("properties").optInt("num_paired_buttons") + 1);
            setProperty(thngId, "rf_pairing_status", 0);
        } else if (type.equals("_deleteRfPairing")) {
            setProperty(thngId, "num_paired_buttons", 0);
            setProperty(thngId, "rf_pairing_status", 0);
        } else if (ACTION_PROPERTIES.containsKey(type))
            setProperty(thngId, ACTION_PROPERTIES.get(type), fields.has("url") ? fields.get("url") : fields.get("desired_value"));
        else
            return "Unknown action " + type;
        return null;
    }

    private List<JSONObject> visibleThngs(Account account) {
        List<JSONObject> visible = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : thngs.entrySet())
            if (owners.get(entry.getKey()) == account)
                visible.add(0, entry.getValue());
        return visible;
    }

    /** One page of items; when more follow, a Link header names the next page's token. */
    private Reply page(Request request, List<JSONObject> items) {
        int perPage = Integer.parseInt(request.query.getOrDefault("perPage", "30"));
        String token = request.query.get("nextPageToken");
        int from = token == null ? 0 : Integer.parseInt(token.substring("page".length()));
        int to = Math.min(items.size(), from + perPage);
        Reply reply = Reply.json(200, new JSONArray(items.subList(from, to)));
        if (to < items.size()) {
            StringBuilder next = new StringBuilder(url()).append('/').append(request.path).append('?');
            for (Map.Entry<String, String> parameter : request.query.entrySet())
                if (!parameter.getKey().equals("nextPageToken"))
                    next.append(parameter.getKey()).append('=').append(parameter.getValue()).append('&');
            reply.header("Link", "<" + next + "nextPageToken=page" + to + ">; rel=\"next\"");
        }
        return reply;
    }

    static Reply error(int status, String message) throws Exception {
        return Reply.json(status, new JSONObject().put("status", status).put("errors", new JSONArray().put(message)));
    }
}
