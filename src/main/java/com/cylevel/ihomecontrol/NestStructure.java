/*
 * Holds one Nest structure thing: its name, its ID and its schedule rules. The constructor builds
 * one NestRule per entry of the input's "properties"."schedule" array. Rules are looked up,
 * replaced, appended or removed by UUID in memory only. updateScheduleWithCompletionHandler
 * serializes the whole list into a JSON array and sends it through EvrythngAPI for this thing's
 * ID. The call's result is passed on to the caller's handler.
 */
package com.cylevel.ihomecontrol;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NestStructure {

    String name;
    String thngID;
    ArrayList<NestRule> rules;

    /**
     * Linear scan over a copy of the list that returns the first rule whose uuid matches. With
     * duplicate UUIDs, later matches are never returned.
     */
    NestRule ruleWithUUID(String uuid) {
        // Returns the rule with the provided UUID, or null
        for (NestRule rule : new ArrayList<>(rules)) {
            if (rule.uuid.equals(uuid))
                return rule;
        }
        return null;
    }

    /**
     * Expects the keys "id", "name" and "properties"."schedule". The schedule is read as an array,
     * and each element becomes its own NestRule.
     */
    public NestStructure(JSON properties) {
        JSON structureDict = properties;
        thngID = structureDict.getString("id");
        name = structureDict.getString("name");

        JSON propertiesDict = structureDict.getJSON("properties");
        rules = new ArrayList<>();
        JSON scheduleJSON = propertiesDict.getJSON("schedule");
        for (int i=0; i<scheduleJSON.length(); i++) {
            NestRule rule = new NestRule(new JSON(scheduleJSON.get(i)));
            rules.add(rule);
        }
    }

    void updateScheduleWithCompletionHandler(final CompletionHandler completion) {
        JSON updateScheduleParams = new JSON("[]");
        // Each rule becomes one object in the array. An example is {"uuid": "...", "label": "...",
        // "trigger": "away", "enabled": 1}, with optional time and device fields after it.
        for (NestRule rule : new ArrayList<>(rules)) {
            // the label is user text, so it is quoted and escaped as a JSON string
            JSON item = new JSON(String.format("{\"uuid\": \"%s\", \"label\": %s, \"trigger\": \"%s\", \"enabled\": %s}",
                    rule.uuid, JSONObject.quote(rule.label), rule.trigger.toLowerCase(), rule.enabled? "1" : "0"));
            // "starts", "ends" and "repeats" are sent only when the rule's time restriction is on.
            // Otherwise the rule carries none of them.
            if (rule.timeRestrictionEnabled) {
                try {
                    JSONObject start = new JSONObject();
                    start.put("hour", rule.startHour);
                    start.put("minute", rule.startMinute);
                    JSONObject end = new JSONObject();
                    end.put("hour", rule.endHour);
                    end.put("minute", rule.endMinute);
                    item.put("starts", start);
                    item.put("ends", end);
                } catch (JSONException e) {
                }

                item.put("repeats", rule.recurrence);
            }
            // "devices" is omitted entirely when the rule has no devices, rather than sent as an
            // empty array.
            if (rule.devices.length() > 0) {
                item.put("devices", rule.devices.array);
            }
            updateScheduleParams.put(item.object);
        }

        EvrythngAPI.updateNestStructure(thngID, updateScheduleParams.jsonString(), new CompletionHandler() {
            @Override
            public void handle(Object error) {
                completion.handle(error);
            }
        });
    }

    /**
     * A rule whose UUID already exists replaces the old one at the same index, which keeps the
     * list order. An unknown UUID is appended at the end.
     */
    void updateRule(NestRule rule) {
        NestRule existingRule = ruleWithUUID(rule.uuid);
        if (existingRule != null) {
            int index = rules.indexOf(existingRule);
            rules.set(index, rule);
        } else {
            rules.add(rule);
        }
    }

    /**
     * Removes the first rule with this UUID. An unknown UUID leaves the list unchanged.
     */
    public void deleteRuleWithUUID(String uuid) {
        NestRule rule = ruleWithUUID(uuid);
        if (rule != null)
            rules.remove(rule);
    }
}
