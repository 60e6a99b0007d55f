package com.cylevel.ihomecontrol.host;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud status service: it reports the status that the run or test sets, in
 * the shape the app reads (the app's status entry with its two containers, the incidents and the
 * active maintenance), and a plain status page.
 */
public class StatusService extends StandInServer {
    static final String APP = "5a835c2a4833457d0b25a81e";
    static final String DEVICE_CLOUD = "5a835ab620d0fe7cd125d2c0";
    static final String ACCOUNT_CLOUD = "5a835662fd94f97d486ed118";

    private int appStatus = 100, deviceCloudStatus = 100, accountCloudStatus = 100;
    private final JSONArray incidents = new JSONArray();

    /** Status codes: 100 operational, 200 planned maintenance, 300 degraded ... 500 disruption. */
    public synchronized void set(int app, int deviceCloud, int accountCloud) {
        appStatus = app;
        deviceCloudStatus = deviceCloud;
        accountCloudStatus = accountCloud;
    }

    public synchronized void addIncident(String id) throws Exception {
        incidents.put(new JSONObject().put("_id", id).put("name", "Cloud incident"));
    }

    public synchronized void clear() {
        set(100, 100, 100);
        while (incidents.length() > 0)
            incidents.remove(0);
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (request.path.startsWith("pages"))
            return Reply.text(200, "text/html", "<html><body><div id=\"statuspage_logo\">Status</div>"
                    + "<p>Overall status: " + appStatus + "</p></body></html>");
        JSONArray containers = new JSONArray()
                .put(new JSONObject().put("id", DEVICE_CLOUD).put("status_code", deviceCloudStatus))
                .put(new JSONObject().put("id", ACCOUNT_CLOUD).put("status_code", accountCloudStatus));
        JSONObject status = new JSONObject().put("id", APP).put("status_code", appStatus).put("containers", containers);
        JSONObject result = new JSONObject().put("status", new JSONArray().put(status)).put("incidents", incidents)
                .put("maintenance", new JSONObject().put("active", new JSONArray()));
        return Reply.json(200, new JSONObject().put("result", result));
    }
}
