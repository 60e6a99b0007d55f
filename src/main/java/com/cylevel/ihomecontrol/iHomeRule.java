/*
 * Holds one on/off schedule entry of a plug, read from a positional array through RuleIndex
 * ordinals and written back as a start array plus an optional end array. Recurrence is a bit mask
 * in which bit w-1 stands for weekday w, with w from 1 to 7. Times are clock hours and minutes
 * compared on today's date, so an end earlier than its start is taken to fall on the next day.
 */
package com.cylevel.ihomecontrol;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class iHomeRule implements Cloneable {
	
	String name;
	String uuid;
	
	boolean enabled;
	boolean targetPowerState;
	int startHour;
	int startMinute;
	int endHour;
	int endMinute;
	boolean endTimeEnabled;
	
	int recurrence;
	
	boolean needSave;
	
	iHomeRule() {}
	
	iHomeRule(JSON obj) {
		uuid = (String)obj.get(RuleIndex.UUID.ordinal());
		// Any uuid longer than four characters is cut to four and the rule is flagged so the
		// schedule gets rewritten.
		if (uuid.length() > 4) { // truncate uuid to 4 characters and mark rule for saving
			uuid = uuid.substring(0, 4);
			needSave = true;
		}
		String sName = (String)obj.get(RuleIndex.Name.ordinal());
		if (sName.length() > 0) {
			name = sName;
			enabled = obj.get(RuleIndex.Enabled.ordinal()).toString().equals("1");
			targetPowerState = obj.get(RuleIndex.TargetPowerState.ordinal()).toString().equals("1");
			String hour = obj.get(RuleIndex.StartHour.ordinal()).toString();
			startHour = Integer.valueOf(hour);
			startMinute = Integer.valueOf(obj.get(RuleIndex.StartMinute.ordinal()).toString());
			recurrence = Integer.valueOf(obj.get(RuleIndex.Recurrence.ordinal()).toString());
			
			// A named rule defaults to ending one hour after it starts, wrapping at midnight:
			// 23:30 gives 0:30.
			endHour = startHour + 1;
			if (endHour == 24) endHour = 0;
			endMinute = startMinute;
		} else {
			endHour = Integer.valueOf(obj.get(RuleIndex.StartHour.ordinal()).toString());
			endMinute = Integer.valueOf(obj.get(RuleIndex.StartMinute.ordinal()).toString());
		}
	}	
	
	boolean isEqualToRule(iHomeRule rule) {
		// targetPowerState and needSave are not part of the comparison.
		return uuid.equals(rule.uuid) &&
			name.equals(rule.name) &&
			enabled == rule.enabled &&
			startHour == rule.startHour &&
			startMinute == rule.startMinute &&
			endHour == rule.endHour &&
			endMinute == rule.endMinute &&
			recurrence == rule.recurrence &&
			endTimeEnabled == rule.endTimeEnabled;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	iHomeRule copy() {
		try {
			return (iHomeRule)clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Copies every data field except needSave.
	 */
	void copyFromRule(iHomeRule otherRule) {
		uuid = otherRule.uuid;
		name = otherRule.name;
		enabled = otherRule.enabled;
		targetPowerState = otherRule.targetPowerState;
		startHour = otherRule.startHour;
		startMinute = otherRule.startMinute;
		endHour = otherRule.endHour;
		endMinute = otherRule.endMinute;
		recurrence = otherRule.recurrence;
		endTimeEnabled = otherRule.endTimeEnabled;
	}

	String startJSONString() {		
		return String.format("[%d, %d, %d, %d, %d, \"%s\", \"%s\", %d]",
				enabled ? 1 : 0, targetPowerState ? 1 : 0, startHour, startMinute, recurrence, uuid, name, 2);
	}
	
	String endJSONString() {
		int r = 0;
		// An end that falls on the next day moves every weekday bit up by one. Days 1 and 2 (0b11)
		// become days 2 and 3 (0b110). Day 7 wraps round to bit 0, and no bit is left above day 7.
		r = (recurrence << (endsNextDay() ? 1 : 0)) & 0x7F;
		if (endsNextDay()) if (recurringOnWeekday(7)) r |= 1;
		return String.format("[%d, %d, %d, %d, %d, \"%s\", \"\", %d]",
				enabled ? 1 : 0, targetPowerState ? 0 : 1, endHour, endMinute, r, uuid,  2);
	}
	
	/**
	 * Weekday w tests bit w-1; for w = 3 the mask is 0b100.
	 */
	boolean recurringOnWeekday(int w) {
		int mask = recurrence;
		mask &= (1 << (w - 1));
		
		return mask > 0; 
	}
	
	/**
	 * Both times fall on today's date, so an end clock time earlier than the start means the next
	 * day; equal times do not.
	 */
	boolean endsNextDay() { return endDate().compareTo(startDate()) < 0; }
	
	Date startDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	Date endDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, endHour);
		cal.set(Calendar.MINUTE, endMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	void updateRecurrenceDay(int w, boolean turnOn) {
		int rec = recurrence;
		if (turnOn) recurrence |= 1 << (w - 1);
		else recurrence = ~(1 << (w - 1)) & recurrence;

		// The last remaining day cannot be cleared: if the mask would become 0, the previous value
		// is restored.
		if (recurrence == 0)
			recurrence = rec;
	}
	
	String timeScheduleDescription() {
		
		if (recurrence == 0) return "";
		
		// The short-name array is indexed by Calendar day constants starting at 1, matching
		// weekdays 1 to 7 here.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		String s = "Every ";
		boolean every = true;
		for (int i = 1; i <= 7; i++) {
			if (recurringOnWeekday(i)) {
				if (s.length() > "Every ".length()) s += ", ";
				s += weekdays[i];
			} else every = false;
		}
		// With all seven days set, the listed names are replaced by "Every day".
		if (every) s = "Every day from ";
		else s += " from ";
		s += HomeCenter.timeFormat(startHour, startMinute);
		if (endTimeEnabled) s += " to " + HomeCenter.timeFormat(endHour, endMinute);
		return s;
	}
}
