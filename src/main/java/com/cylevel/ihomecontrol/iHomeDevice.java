/*
 * Builds one device's model from a cloud JSON record and keeps it in step with the server through
 * EvrythngAPI. The constructor reads identifiers, properties and custom fields, and derives a
 * zombie or connected state for silent devices. It also rebuilds the plug schedule from paired
 * start and end entries and loads sensor rules, writing sensor rules back when it had to correct
 * them. The model, and from it the device type, comes from productID and firmwareVersion, and that
 * type picks which rule list and upload path the other methods use. The static evtUserID must be
 * set before any device is built so that ownership is judged correctly.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iHomeDevice {
	
	/**
	 * Current user's ID; each constructor compares the record's owner against it, so it must be
	 * set before parsing.
	 */
	static String evtUserID;

	String thngID;
	String serialNumber;
	String productID;
	String name;
	String timeZone;
	boolean isOwner;
	boolean connected;
	boolean powerState;
	boolean inUse;
	String firmwareVersion;
	String actualFirmwareVersion;
	String wifiVersion;
	boolean buzzer;
	int cooldown;
	String battery;
	boolean zombie;
	ArrayList<iHomeRule> rules;
	long lastUpdated;
	
	JSON tags;
	
	boolean rf_pairing_status;
	int num_paired_buttons;
	
	String serviceTypeKey;
	String roomName;
	String initialOS;
	String initialOSVersion;
	String initialAppVersion;
	String currentOS;
	String currentOSVersion;
	String currentAppVersion;
	public String debug;

	// sensor properties
	private double temperature;
	int humidity;
	
	double lightLevel;
	
	boolean motionDetected;
	boolean soundDetected;
	boolean leakDetected;
	boolean doorState;
	int lightLevelThreshold;
	int motionDetectorSilenceDuration;
	int soundDetectionThreshold;
	int soundDetectorSilenceDuration;
	int temperatureDisplayUnits;
	ArrayList<SensorRule> sensorRules;
	
	String pendingFWVer;
	
	iHomeDevice(JSON obj) {
		thngID = obj.getString("id");
		name = obj.getString("name");
		productID = obj.getString("product");
		lastUpdated = Long.valueOf(obj.getString("updatedAt"));
		
		tags = obj.getJSON("tags");
		// A record without a usable tag array gets an empty one, so later contains(), length() and
		// put() calls always have a list to work on.
		if (tags.array == null) tags = new JSON("[]");
		
		JSON identifiers = obj.getJSON("identifiers");
		serialNumber = identifiers.getString("serial_num");
		isOwner = identifiers.getString("owner").equals(evtUserID);
		
		JSON properties = obj.getJSON("properties");
		connected = properties.getBoolean("~connected");
		powerState = properties.getBoolean("currentpowerstate1");
		inUse = properties.getBoolean("outletinuse1");
		timeZone = properties.getString("timezone");
		firmwareVersion = properties.getString("appfwversion");
		actualFirmwareVersion = properties.getString("actual_fw_version");
		wifiVersion = properties.getString("wififwversion");
		buzzer = properties.getBoolean("buzzer");
		cooldown = properties.getInt("cooldown");
		battery = properties.getString("battery");
		// Only a silent device (empty battery and not connected) is checked further: it becomes a
		// zombie if factory reset, or if the connected flag is missing and the record is five or
		// more minutes old.
		if ((battery.length() == 0) && !connected) {
			boolean factoryReset = properties.getBoolean("factoryreset");
			// '~connected' property absent or device factory reset
			if (!properties.has("~connected") || factoryReset) {
				if (factoryReset) zombie = true;
				else {
					// if factoryreset property is false, we need to check date of device addition
					Double addedAt = obj.getLong("createdAt") * 0.001d;
					Double currentTime = System.currentTimeMillis() * 0.001d;
					// createdAt is in milliseconds and both values are turned into seconds; the
					// cast truncates the difference before integer division, so 299 s gives 4
					// minutes (still treated as connected) and 300 s gives 5 (zombie).
					int minutesPassed = (int) (currentTime - addedAt) / 60;
					if (minutesPassed < 5) connected = true;
					else zombie = true;
				}
			}
		}
		// isBPS() goes through model(), which reads firmwareVersion, so this check must stay after
		// firmwareVersion is assigned.
		if (isBPS()) {
			pendingFWVer = identifiers.getString("firmware_version");
			// A pending version is kept only when it is non-empty and differs from the installed
			// one; otherwise it is null.
			if (pendingFWVer.equals("") || pendingFWVer.equals(firmwareVersion))
				pendingFWVer = null;
		}
		
		rules = new ArrayList<>();
		JSON ruleArray = properties.getJSON("schedule");
		for (int i = 0; i < ruleArray.length(); i++) {
			iHomeRule newRule = new iHomeRule(new JSON(ruleArray.get(i)));
			// Named entries are start rules; a nameless entry carries only an end time and is
			// merged into the rule with the same uuid, so it must come after its start entry in
			// the array.
			if (newRule.name != null) rules.add(newRule);
			else {
				iHomeRule rule = ruleWithUUID(newRule.uuid);
				rule.endMinute = newRule.endMinute;
				rule.endHour = newRule.endHour;
				rule.endTimeEnabled = true;
			}			
		}
		rf_pairing_status = properties.getBoolean("rf_pairing_status");
		num_paired_buttons = properties.getInt("num_paired_buttons");
		
		JSON customFields = obj.getJSON("customFields");
		serviceTypeKey = customFields.getString("service_type");
		roomName = customFields.getString("room_name");
		initialOS = customFields.getString("initial_setup_os");
		initialOSVersion = customFields.getString("initial_setup_os_version");
		initialAppVersion = customFields.getString("initial_setup_app_version");
		currentOS = customFields.getString("current_os");
		currentOSVersion = customFields.getString("current_os_version");
		currentAppVersion = customFields.getString("current_app_version");
		
		debug = customFields.getString("debug");
		
		// sensor properties
		temperature = properties.getDouble("temperature");
		humidity = properties.getInt("humidity");
		
		lightLevel = properties.getDouble("lightlevel");
		
		motionDetected = properties.getBoolean("motiondetected");
		soundDetected = properties.getBoolean("sounddetected");
		leakDetected = properties.getBoolean("leakdetected");
		doorState = properties.getBoolean("doorstate");
		lightLevelThreshold = properties.getInt("lightlevelthreshold");
		motionDetectorSilenceDuration = properties.getInt("motiondetectorsilenceduration");
		soundDetectionThreshold = properties.getInt("sounddetectionthreshold");
		soundDetectorSilenceDuration = properties.getInt("soundetectorsilenceduration");
		temperatureDisplayUnits = properties.getInt("temperaturedisplayunits");
		sensorRules = new ArrayList<SensorRule>();
		JSON sensorRuleArray = properties.getJSON("rule");
		boolean needUpdateRules = false;
		for (int i = 0; i < sensorRuleArray.length(); i++) {
			SensorRule newRule = new SensorRule(new JSON(sensorRuleArray.get(i)));
			
			// Sensor rules load disabled unless the device carries the "Rule-structure" tag, which
			// deleteAllRulesWithCompletionHandler removes.
			if (!tags.contains("Rule-structure"))
				newRule.enabled = false;
			
			// if rule has notify users, but no devices, and notify flag is 0
			// then set notify flag to 1
			if ((newRule.notifyUserIDs.size() > 0) && (newRule.devices.length() == 0) && !newRule.getNotify()) {
				newRule.setNotify(true);
				needUpdateRules = true;
			}
			sensorRules.add(newRule);
		}
		// If any rule's notify flag was switched on above, the whole sensor rule list is uploaded
		// again, and the result is ignored.
		if (needUpdateRules) updateSensorRulesWithCompletionHandler(new CompletionHandler() {
			@Override
			public void handle(Object resp) {
			}
		});
	}

	ArrayList<String> allRulesUUID() {
		ArrayList<String> list = new ArrayList<String>();
		for (iHomeRule r : rules) list.add(r.uuid);
		return list;
	}
	
	/**
	 * Linear search returning the first rule whose uuid matches, or null when none does.
	 */
	iHomeRule ruleWithUUID(String id) {
		for (iHomeRule r : rules) if (r.uuid.equals(id)) return r;
		
		return null;
	}
	
	boolean hasRuleWithUUID(String id) { return ruleWithUUID(id) != null; }
	
	void updateScheduleWithCompletionHandler(final CompletionHandler completion) {
		EvrythngAPI.updateDeviceProperty(this, "schedule", rulesJSONString(), new CompletionHandler() {
			@Override
			public void handle(Object obj) {
				// On success the first element of the response holds the server timestamp, which
				// becomes lastUpdated; the caller's handler receives the raw response whether or
				// not there was an error.
				JSON js = new JSON(obj);
				if (js.error() == null) {
					JSON firstObj = new JSON(js.get(0));
					lastUpdated = Long.valueOf(firstObj.getString("timestamp"));
				}
				completion.handle(obj);
			}
		});
	}
	
	/**
	 * Flattens the schedule into one array in which each rule contributes its start entry,
	 * followed by its end entry when endTimeEnabled; an empty list gives "[]".
	 */
	private String rulesJSONString() {
		String result = "[";
		for (iHomeRule r : rules) {
			// Once the first start entry is written the string is longer than ten characters, so
			// every later rule is preceded by a separator.
			if (result.length() > 10) result += ", ";
			result += r.startJSONString();
			if (r.endTimeEnabled) result += ", " + r.endJSONString();
		}
		
		return result + "]";
	}
	
	/**
	 * The uuid must belong to a rule in the list, since the lookup result is dereferenced
	 * directly.
	 */
	boolean targetForRule(String uuid) { return ruleWithUUID(uuid).targetPowerState; }
	
	boolean hasRuleWithName(String name) {
		for (iHomeRule r : rules)
			if (r.name.equals(name)) return true;
		
		return false;
	}
	
	/**
	 * Rounds the current time down to a whole epoch hour and adds one; at 10:20 this gives 11:00.
	 */
	static Date defaultStartDate() {
		long current = System.currentTimeMillis() / 1000;
		long startTime = current / 3600 + 1;
		startTime *= 3600 * 1000;
		
		return new Date(startTime);
	}
	
	/**
	 * Same rounding as defaultStartDate but three hours ahead, so 10:20 gives 13:00, two hours
	 * after the default start.
	 */
	static Date defaultEndDate() {
		long current = System.currentTimeMillis() / 1000;
		long endTime = current / 3600 + 3;
		endTime *= 3600 * 1000;
		
		return new Date(endTime);
	}
	
	String model() {
		String m = EvrythngAPI.modelByProductID(productID);
		// An iSP6 running firmware 0.2.8 or 0.2.14 is reported as iSP6X.
		if (m.equalsIgnoreCase("iSP6") && (firmwareVersion.equals("0.2.8") || firmwareVersion.equals("0.2.14")))
			return "iSP6X";
		return m;
	}

	static DeviceType deviceTypeByModel(String model) {
		if (model.equals("iSB01")) return DeviceType.MotionBPS;
		if (model.equals("iSB02")) return DeviceType.LeakBPS;
		if (model.equals("iSB04")) return DeviceType.DoorBPS;
		if (model.equals("iSS50")) return DeviceType.SmartMonitor;
		String[] plugModels = new String[] {"iSP5", "iSP6", "iSP8", "iSP6X", "iSP100"};
		// Plug models match regardless of case, while the sensor models above need an exact match.
		for (String m : plugModels) if (m.equalsIgnoreCase(model)) return DeviceType.SmartPlug;
		
		return DeviceType.Unknown;
	}
	
	DeviceType deviceType() { return deviceTypeByModel(model()); }
	
	boolean isPlug() { return deviceType() == DeviceType.SmartPlug; }
	
	boolean isSensor() {
		DeviceType dt = deviceType();
		// Any known type other than a plug counts, so SmartMonitor is a sensor here as well as the
		// three BPS types.
		return dt != DeviceType.Unknown && dt != DeviceType.SmartPlug;
	}
	
	Bitmap bpsIcon(Context ctx) {
		String iconName = "leak";
		DeviceType dt = deviceType();
		if (dt == DeviceType.MotionBPS) iconName = "motion";
		else if (dt == DeviceType.LeakBPS) iconName = "leak";
		else iconName = "door";
		// Builds an asset path such as "service_type_icons/motion_sensor_on.png"; if the asset
		// cannot be opened the method returns null.
		String filename = String.format("service_type_icons/%s_sensor_%s.png", 
				iconName, bpsState() ? "on" : "off");
		Bitmap bitmap = null;
		try {
			InputStream is = ctx.getResources().getAssets().open(filename);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	boolean bpsState() { 
		DeviceType dt = deviceType();
		
		// Motion and leak devices report their detection flag; every other type reports doorState.
		return (dt == DeviceType.MotionBPS) ? motionDetected : 
			(dt == DeviceType.LeakBPS ? leakDetected: doorState); 
	}

	boolean isBPS() {
		DeviceType[] types = new DeviceType[] {DeviceType.MotionBPS, DeviceType.LeakBPS, DeviceType.DoorBPS};
		DeviceType dt = deviceType();
		for (DeviceType t : types) if (t == dt) return true;
		
		return false;
	}
	
	double temperature() {
		// The stored value is treated as Celsius and converted only when the display units setting
		// is 1.
		if (temperatureDisplayUnits == 1) return HomeCenter.celsiusToFahrenheit(temperature);
		return temperature;
	}
	
	SensorRule sensorRuleWithUUID(String uuid) {
		for (SensorRule r : sensorRules) {
			if (r.uuid.equals(uuid)) return r;
		}
		return null;
	}
	
	/**
	 * Sends the full sensor rule list, never a single rule, so local edits must be made in
	 * sensorRules before calling this.
	 */
	void updateSensorRulesWithCompletionHandler(final CompletionHandler completionHandler) {
		JSONArray array = new JSONArray();
		
		for (SensorRule r : sensorRules)
			array.put(sensorRuleObj(r));
		EvrythngAPI.updateSensorRules(this, array.toString(), completionHandler);
	}
	
	private JSONObject sensorRuleObj(SensorRule r) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("uuid", r.uuid);
			jobj.put("label", r.label);
			// Booleans go to the server as 1 or 0.
			jobj.put("enabled", r.enabled ? 1 : 0);
			jobj.put("devices", r.devices.array);
			jobj.put("conditions", r.conditions.array);
			// Start, end and repeat fields are written only for time-restricted rules; other rules
			// carry no time window.
			if (r.timeRestrictionEnabled) {
				JSONObject starts = new JSONObject();
				starts.put("hour", r.startHour);
				starts.put("minute", r.startMinute);
				
				JSONObject ends = new JSONObject();
				ends.put("hour", r.endHour);
				ends.put("minute", r.endMinute);
				
				jobj.put("starts", starts);
				jobj.put("ends", ends);
				
				jobj.put("repeats", r.recurrence);
			}
			
			JSON notifications = new JSON("[]");
			for (String uuid : r.notifyUserIDs)
				notifications.put(new JSON(String.format("{\"evrythng_user_id\" : \"%s\"}", uuid)).object);
			
			jobj.put("notifications", notifications.array);
			
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
			// A serialization failure yields null, which the caller puts into the upload array as
			// is.
			return null;			
		}
	}
	
	/**
	 * Replaces an existing rule at its current position so list order is kept, or appends a rule
	 * whose uuid is new; nothing is uploaded.
	 */
	void updateSensorRule(SensorRule r) {
		SensorRule cur = sensorRuleWithUUID(r.uuid);
		if (cur != null) {
			int index = sensorRules.indexOf(cur);
			sensorRules.set(index, r);
		} else sensorRules.add(r);
	}
	
	void deleteSensorRuleWithUUID(String uuid) {
		SensorRule cur = sensorRuleWithUUID(uuid);
		if (cur != null) {
			int index = sensorRules.indexOf(cur);
			sensorRules.remove(index);
		}
	}
	
	void deleteAllRulesWithCompletionHandler(final CompletionHandler completionHandler) {
		// Sensor devices (iSS50 or any BPS) clear their sensor rules, drop the "Rule-structure"
		// tag without waiting for it and upload the empty list; plugs clear and upload their
		// schedule instead.
		if (model().equals("iSS50") || isBPS()) {
			sensorRules.clear();
			unsetTagWithCompletionHandler("Rule-structure", new CompletionHandler() {
				@Override
				public void handle(Object resp) {
				}
			});
			updateSensorRulesWithCompletionHandler(completionHandler);
		}
		else {
			rules.clear();
			updateScheduleWithCompletionHandler(completionHandler);
		}
	}
	
	void setTagWithCompletionHandler(String tag, @NonNull CompletionHandler completionHandler) {
		// An already present tag causes no request, and the handler is called at once with null.
		if (tags.contains(tag)) {
			completionHandler.handle(null);
			return;
		}
		ArrayList<String> statusTags = new ArrayList<String>(Arrays.asList(
				new String[] {"Active", "Inactive", "Duplicate"}));
		// Active, Inactive and Duplicate exclude each other, so setting one drops any other of the
		// three before it is added.
		if (statusTags.contains(tag)) {
			JSON newTags = new JSON("[]");
			for (int i = 0; i < tags.length(); i++) {
				String oldTag = (String)tags.get(i);
				if (!statusTags.contains(oldTag)) {
					newTags.put(oldTag);
				}
			}
			tags = newTags;
		}
		// The local tag list is changed before the request, so it already holds the new tag while
		// the upload is in progress.
		tags.put(tag);
		EvrythngAPI.updateDeviceTagsWithCompletionHandler(this, completionHandler);
	}

	void unsetTagWithCompletionHandler(String tag, CompletionHandler completionHandler) {
		if (!tags.contains(tag)) {
			completionHandler.handle(null);
			return;
		}
		// Every occurrence of the tag is removed, not just the first.
		JSON newTags = new JSON("[]");
		for (int i = 0; i < tags.length(); i++) {
			String oldTag = (String)tags.get(i);
			if (!oldTag.equals(tag)) {
				newTags.put(oldTag);
			}
		}
		tags = newTags;
		EvrythngAPI.updateDeviceTagsWithCompletionHandler(this, completionHandler);
	}

	void verifyScheduleWithCompletionHandler(CompletionHandler completionHandler) {
		boolean save = false;
		// A save happens only if some rule was marked needSave, which iHomeRule sets when it
		// shortens an over-long uuid.
		for (iHomeRule r : rules) {
			if (r.needSave) {
				save = true;
				break;
			}
		}
		if (save) updateScheduleWithCompletionHandler(completionHandler);
		else completionHandler.handle(null);
	}

	public boolean isConnected() {
		// For battery-powered sensors the stored connected flag is ignored and the answer comes
		// from DevicesFragment.
		if (isBPS()) return DevicesFragment.isBpsConnected(this);
		return connected;
	}
}
