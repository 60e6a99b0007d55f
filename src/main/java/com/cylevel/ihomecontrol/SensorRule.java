/*
 * Holds one sensor-trigger rule: its label, enabled flag, devices and conditions arrays, notified
 * user IDs and an optional daily time window. A rule is either parsed from JSON or built fresh by
 * createNewRuleWithName. The time window repeats on the weekdays set in a bitmask, where bit
 * (weekday - 1) stands for Calendar weekday 1 to 7. Notification helpers test membership of the
 * user ID read when the object is constructed.
 */
package com.cylevel.ihomecontrol;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class SensorRule {
	String uuid;
	String label;
	boolean enabled;
	JSON devices, conditions;
	
	/* Notifications */
	Collection<String> notifyUserIDs = new ArrayList<String>();
	private String currentUserID = EvrythngAPI.evrythngUserID();
	
	/* Time restriction */
	boolean timeRestrictionEnabled;
	int startHour;
	int startMinute;
	int endHour;
	int endMinute;
	/**
	 * Weekday bitmask: Calendar weekday d uses bit (d - 1), and 0x7F sets all seven days.
	 */
	int recurrence;
	
	/* Methods */
	
	private SensorRule() {}
	
	SensorRule(JSON json) {
		this();
		
		uuid = json.getString("uuid");
		
		label = json.getString("label");
		enabled = json.getBoolean("enabled");
		devices = json.getJSON("devices");
		conditions = json.getJSON("conditions");
		
		JSON notifications = json.getJSON("notifications");
		for (int i = 0; i < notifications.length(); ++i) {
			JSON notification = new JSON(notifications.get(i));
			notifyUserIDs.add(notification.getString("evrythng_user_id"));
		}
		
		// The window fields are read only when "starts" is present, and "ends" and "repeats" are
		// read with it. Without it the restriction is off and every field stays 0.
		if (json.has("starts")) {
			timeRestrictionEnabled = true;
			
			startHour = json.getJSON("starts").getInt("hour");
			startMinute = json.getJSON("starts").getInt("minute");
		
			endHour = json.getJSON("ends").getInt("hour");
			endMinute = json.getJSON("ends").getInt("minute");
			
			recurrence = json.getInt("repeats");
		}
	}
	
	void setNotify(boolean notify) {
		if (notify)
			notifyUserIDs.add(currentUserID);
		else
			notifyUserIDs.remove(currentUserID);
	}
	
	boolean getNotify() {
		return notifyUserIDs.contains(currentUserID);
	}
	
	static SensorRule createNewRuleWithName(String name) {
		SensorRule rule = new SensorRule();
		rule.uuid = UUID.randomUUID().toString().toUpperCase();
		rule.label = name;
		rule.enabled = true;
		rule.devices = new JSON("[]");
		rule.conditions = new JSON("[]");
		rule.timeRestrictionEnabled = false;
		// 0x7F repeats on every day. Start and end times are still filled from the device
		// defaults, so they are set if the restriction is switched on later.
		rule.recurrence = 0x7F;
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(iHomeDevice.defaultStartDate());
		rule.startHour = calendar.get(Calendar.HOUR_OF_DAY);
		rule.startMinute = calendar.get(Calendar.MINUTE);
	
		calendar.setTime(iHomeDevice.defaultEndDate());
		rule.endHour = calendar.get(Calendar.HOUR_OF_DAY);
		rule.endMinute = calendar.get(Calendar.MINUTE);
			
		return rule;
	}
	
	boolean recurringOnWeekday(int weekday) {
		// For weekday 3 (Tuesday), the mask is 1 << 2 = 4, and 0x7F & 4 = 4, which is greater than
		// 0, so this returns true.
		return (((1 << (weekday - 1)) & recurrence) > 0);
	}
	
	void updateRecurrenceDay(int day, boolean enabled) {
		int oldRecurrence = recurrence;
		
		if (enabled)
			recurrence |= (1 << (day - 1));
		else
			recurrence &= ~(1 << (day - 1));
		
		// The last remaining day cannot be cleared. With recurrence 0x04, disabling day 3 gives 0,
		// so the old 0x04 is restored.
		if (recurrence == 0)
			recurrence = oldRecurrence;
	}
	
	/**
	 * Gives today's date at the start time, with seconds and milliseconds set to zero.
	 */
	Date startDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	Date endDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, endHour);
		calendar.set(Calendar.MINUTE, endMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	void copyFromRule(SensorRule rule) {
		uuid = rule.uuid;
		label = rule.label;
		enabled = rule.enabled;
		
		timeRestrictionEnabled = rule.timeRestrictionEnabled;
		// When the source has no restriction, this object keeps its own time and recurrence
		// values.
		if (timeRestrictionEnabled) {
			startHour = rule.startHour;
			startMinute = rule.startMinute;
			endHour = rule.endHour;
			endMinute = rule.endMinute;
			recurrence = rule.recurrence;
		}
		
		devices = new JSON(rule.devices.array);			
		conditions = new JSON(rule.conditions.array);
		
		// Copied into a new list, so changing notifications here leaves the source's collection
		// unchanged.
		notifyUserIDs = new ArrayList<>(rule.notifyUserIDs);
	}
    
	String timeScheduleDescription() {
		if (!timeRestrictionEnabled)
			return "every day";
		
		if (recurrence == 0)
			return "";
		
		String[] weekDayNames = new DateFormatSymbols().getShortWeekdays();
		String description = "Every ";
		
		boolean everyDay = true;
		
		// getShortWeekdays is indexed by Calendar weekday 1 to 7. "Every " is 6 characters long,
		// so a comma is added only after the first name. Recurrence 0x05 gives "Every Sun, Tue" in
		// an English locale.
		for (int i = 1; i <= 7; ++i) {
			if (!recurringOnWeekday(i)) {
				everyDay = false;
			} else {
				if (description.length() > 6)
					description += ", ";
				description += weekDayNames[i];
			}
		}
		
		// When all seven bits are set, the day list is replaced by "every day" before the time
		// range is appended.
		if (everyDay) {
			description = "every day";
		}
		
		description += " from ";
		description += HomeCenter.timeFormat(startHour, startMinute);
		description += " to ";
		description += HomeCenter.timeFormat(endHour, endMinute);
		
		return description;
	}
}
