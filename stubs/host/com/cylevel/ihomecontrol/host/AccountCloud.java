/*
 * Keeps users in a map keyed by lower-cased email, and pairs each one at creation with a new
 * DeviceCloud account whose key and user id go into the session reply. Under api/v3/, only login,
 * register and password reset are answered without a token. Every other call first finds the user
 * whose current token matches, so each login or register replaces the token and the one issued
 * before stops working. A profile update checks that no other user holds the new email, then files
 * the user under it. Notification devices, shares and support cases all take their ids from one
 * shared counter, so ids rise across the three. A firmware check compares dotted versions part by
 * part, with a missing or empty part counting as zero. It returns a copy of the stored entry with
 * NEW true only when that entry's version is higher.
 */
package com.cylevel.ihomecontrol.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the account cloud (the app's iHomeAPI): a small working replacement that keeps
 * users in memory, checks passwords, issues a token with a device-cloud key and user id at login
 * and register, and answers the calls under /api/v3/ for the token in "Authorization: token ...".
 * Failures come in the forms the app reads: "detail", "error" or a field's list of messages.
 */
public class AccountCloud extends StandInServer {
    public static final class User {
        public String firstName, lastName, email, password, token;
        public DeviceCloud.Account account;
        final List<JSONObject> notificationDevices = new ArrayList<>();
        /** The user's shares of devices with others, as {id, email, status, devices}. */
        public final List<JSONObject> shares = new ArrayList<>();
    }

    private final DeviceCloud deviceCloud;
    private final Map<String, User> users = new LinkedHashMap<>();
    /** Emails a password reset was asked for, oldest first. */
    public final List<String> passwordResets = new ArrayList<>();
    /** The apps that in-app messages are kept for, as {id, name, platform}. */
    public final JSONArray apps = new JSONArray();
    /** In-app messages by app id, newest first, as {id, title, message}. */
    public final Map<Integer, JSONArray> messages = new LinkedHashMap<>();
    /** Support cases as sent, each with its "id". */
    public final List<JSONObject> supportCases = new ArrayList<>();
    /** The newest firmware of each model, as {version, details, firmware_url}. */
    public final Map<String, JSONObject> firmware = new LinkedHashMap<>();
    private int nextId = 1;

    public AccountCloud(DeviceCloud deviceCloud) {
        this.deviceCloud = deviceCloud;
    }

    public synchronized User addUser(String firstName, String lastName, String email, String password) {
        User user = new User();
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.password = password;
        user.account = deviceCloud.newAccount();
        users.put(email.toLowerCase(), user);
        return user;
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase());
    }

    public synchronized List<JSONObject> notificationDevices(User user) {
        return new ArrayList<>(user.notificationDevices);
    }

    public synchronized void clear() {
        users.clear();
        passwordResets.clear();
        messages.clear();
        firmware.clear();
        supportCases.clear();
        while (apps.length() > 0)
            apps.remove(0);
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (!request.path.startsWith("api/v3/"))
            return error(404, "Not found.");
        String command = request.path.substring("api/v3/".length());
        String method = request.method;

        if (command.equals("login") && method.equals("POST")) {
            JSONObject body = request.object();
            User user = users.get(body.optString("email").toLowerCase());
            if (user == null || !user.password.equals(body.optString("password")))
                return error(400, "Unable to log in with provided credentials.");
            return Reply.json(200, session(user));
        }
        if (command.equals("register") && method.equals("POST")) {
            JSONObject body = request.object();
            String email = body.optString("email");
            if (users.containsKey(email.toLowerCase()))
                return Reply.json(400, new JSONObject().put("email", new JSONArray().put("A user with that email address already exists.")));
            if (body.optString("password").length() < 8)
                return Reply.json(400, new JSONObject().put("password", new JSONArray().put("This password is too short.")));
            User user = addUser(body.optString("first_name"), body.optString("last_name"), email, body.optString("password"));
            return Reply.json(201, session(user));
        }
        if (command.equals("password/reset") && method.equals("POST")) {
            passwordResets.add(request.object().optString("email"));
            return Reply.json(200, new JSONObject().put("success", 1).put("message", "Password reset e-mail has been sent."));
        }

        User user = null;
        if (request.authorization != null && request.authorization.startsWith("token "))
            for (User candidate : users.values())
                if (request.authorization.substring(6).equals(candidate.token))
                    user = candidate;
        if (user == null)
            return error(401, request.authorization == null ? "Authentication credentials were not provided." : "Invalid token.");

        if (command.equals("user") && method.equals("GET"))
            return Reply.json(200, profile(user));
        if (command.equals("user") && method.equals("PUT")) {
            JSONObject body = request.object();
            String email = body.optString("email", user.email);
            User other = users.get(email.toLowerCase());
            if (other != null && other != user)
                return Reply.json(400, new JSONObject().put("email", new JSONArray().put("A user with that email address already exists.")));
            users.remove(user.email.toLowerCase());
            user.firstName = body.optString("first_name", user.firstName);
            user.lastName = body.optString("last_name", user.lastName);
            user.email = email;
            users.put(email.toLowerCase(), user);
            return Reply.json(200, profile(user));
        }
        if (command.equals("notification/device") && method.equals("GET"))
            return Reply.json(200, new JSONArray(user.notificationDevices));
        if (command.equals("notification/device") && method.equals("POST")) {
            JSONObject body = request.object();
            JSONObject device = new JSONObject().put("id", nextId++).put("platform", body.optString("platform")).put("token", body.optString("token"));
            user.notificationDevices.add(device);
            return Reply.json(201, device);
        }
        if (command.startsWith("notification/device/") && method.equals("DELETE")) {
            int id = Integer.parseInt(command.substring("notification/device/".length()));
            if (!user.notificationDevices.removeIf(device -> device.optInt("id") == id))
                return error(404, "Not found.");
            return Reply.json(204, null);
        }
        if (command.equals("firmware/check") && method.equals("POST")) {
            JSONObject body = request.object();
            JSONObject newest = firmware.get(body.optString("product"));
            boolean newer = newest != null && compareVersions(newest.getString("version"), body.optString("version")) > 0;
            JSONObject answer = newer ? new JSONObject(newest.toString()) : new JSONObject();
            return Reply.json(200, answer.put("NEW", newer));
        }
        if (command.equals("share") && method.equals("GET"))
            return Reply.json(200, new JSONArray(user.shares));
        if (command.equals("share") && method.equals("POST")) {
            JSONObject body = request.object();
            if (body.optString("email").equalsIgnoreCase(user.email))
                return Reply.json(400, new JSONObject().put("email", new JSONArray().put("Devices cannot be shared with yourself.")));
            JSONObject share = new JSONObject().put("id", nextId++).put("email", body.optString("email"))
                    .put("status", "P").put("devices", body.optJSONArray("devices"));
            user.shares.add(share);
            return Reply.json(201, share);
        }
        if (command.matches("share/\\d+(/add)?")) {
            int id = Integer.parseInt(command.split("/")[1]);
            JSONObject share = null;
            for (JSONObject candidate : user.shares)
                if (candidate.getInt("id") == id)
                    share = candidate;
            if (share == null)
                return error(404, "Not found.");
            if (method.equals("DELETE")) {
                user.shares.remove(share);
                return Reply.json(204, null);
            }
            if (method.equals("POST") && command.endsWith("/add"))
                return Reply.json(200, share.put("devices", request.object().optJSONArray("devices")));
        }
        if (command.equals("support/request") && method.equals("POST")) {
            JSONObject supportCase = request.object().put("id", nextId++);
            supportCases.add(supportCase);
            return Reply.json(201, supportCase);
        }
        if (command.equals("messages/apps") && method.equals("GET"))
            return Reply.json(200, apps);
        if (command.startsWith("messages/") && method.equals("GET")) {
            JSONArray appMessages = messages.get(Integer.valueOf(command.substring("messages/".length())));
            return appMessages == null ? error(404, "Not found.") : Reply.json(200, appMessages);
        }
        return error(404, "Not found.");
    }

    /** Compares dotted versions number by number: "0.4.10" is newer than "0.4.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (difference != 0)
                return difference;
        }
        return 0;
    }

    private JSONObject session(User user) throws Exception {
        user.token = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("token", user.token)
                .put("everythng_api_key", user.account.key)
                .put("evrythng_user_id", user.account.userId);
    }

    private static JSONObject profile(User user) throws Exception {
        return new JSONObject().put("first_name", user.firstName).put("last_name", user.lastName).put("email", user.email);
    }

    static Reply error(int status, String detail) throws Exception {
        return Reply.json(status, new JSONObject().put("detail", detail));
    }
}
