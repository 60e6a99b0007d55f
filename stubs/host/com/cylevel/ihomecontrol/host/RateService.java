package com.cylevel.ihomecontrol.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the utility-rate service: it answers the residential, commercial and industrial
 * rates ($ per kWh) of the locations it knows, in the shape the service uses, and an error for
 * a missing key or an unknown location.
 */
public class RateService extends StandInServer {
    /** Residential rates by address, as the app sends it. */
    public final Map<String, Double> rates = new HashMap<>();

    @Override
    protected Reply handle(Request request) throws Exception {
        String address = request.query.get("address");
        if (request.query.getOrDefault("api_key", "").isEmpty())
            return Reply.json(403, new JSONObject().put("errors", new JSONArray().put("An API key is required.")));
        Double rate = address == null ? null : rates.get(address);
        if (rate == null)
            return Reply.json(200, new JSONObject().put("outputs", new JSONObject()).put("errors", new JSONArray().put("No utility was found for this location.")));
        JSONObject outputs = new JSONObject().put("utility_name", "Local Power Company")
                .put("residential", rate).put("commercial", rate * 0.8).put("industrial", rate * 0.6);
        return Reply.json(200, new JSONObject().put("inputs", new JSONObject().put("address", address))
                .put("outputs", outputs).put("errors", new JSONArray()).put("warnings", new JSONArray()));
    }
}
