/*
 * Model of a rule that NestRule parses from server JSON or creates with defaults, and that can
 * copy another rule's settings into itself. Recurrence is a bit mask with one bit per Calendar
 * weekday. startDate and endDate turn the stored hours and minutes into today's times, and
 * timeScheduleDescription builds readable text from the days and times.
 */
package com.cylevel.ihomecontrol;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class NestRule {

    String uuid;
    String label;
    String trigger;
    boolean enabled;
    JSON devices;

    boolean timeRestrictionEnabled;
    int startHour;
    int startMinute;
    int endHour;
    int endMinute;
    /**
     * Bit (weekday-1) is set for each Calendar weekday from 1 (Sunday) to 7 (Saturday); 0x7f means
     * all seven days.
     */
    int recurrence;

    NestRule() {}

    public NestRule(JSON json)
    {
        uuid = json.getString("uuid");
        label = json.getString("label");
        trigger = json.getString("trigger");
        enabled = json.getBoolean("enabled");
        devices = json.getJSON("devices");
        // The time fields are read only when "starts" is present; otherwise they keep their
        // default zero and false values. A missing "ends" reads as 0:00.
        if (json.has("starts")) {
            timeRestrictionEnabled = true;

            startHour = json.getJSON("starts").getInt("hour");
            startMinute = json.getJSON("starts").getInt("minute");

            endHour = json.getJSON("ends").getInt("hour");
            endMinute = json.getJSON("ends").getInt("minute");

            recurrence = json.getInt("repeats");
        }
    }

    static NestRule createNewRuleWithName(String name)
    {
        NestRule newRule = new NestRule();

        newRule.uuid = UUID.randomUUID().toString().toUpperCase();
        newRule.label = name;
        newRule.trigger = "Home";
        newRule.enabled = true;

        // A new rule gets default times and every day filled in even though the time restriction
        // starts off, so turning the restriction on already has values to show.
        newRule.recurrence = 0x7f;
        Calendar cal = Calendar.getInstance();
        cal.setTime(iHomeDevice.defaultStartDate());
        newRule.startHour = cal.get(Calendar.HOUR_OF_DAY);
        newRule.startMinute = cal.get(Calendar.MINUTE);
        cal.setTime(iHomeDevice.defaultEndDate());
        newRule.endHour = cal.get(Calendar.HOUR_OF_DAY);
        newRule.endMinute = cal.get(Calendar.MINUTE);
        newRule.timeRestrictionEnabled = false;

        newRule.devices = new JSON("[]");

        return newRule;
    }

    void copyFromRule(NestRule source)
    {
        uuid = source.uuid;
        label = source.label;
        trigger = source.trigger;
        enabled = source.enabled;
        timeRestrictionEnabled = source.timeRestrictionEnabled;
        // Times and recurrence are copied only when the source has a restriction; otherwise this
        // rule keeps its own earlier time values.
        if (timeRestrictionEnabled) {
            startHour = source.startHour;
            startMinute = source.startMinute;
            endHour = source.endHour;
            endMinute = source.endMinute;
            recurrence = source.recurrence;
        }
        // The new wrapper shares the source's JSONArray, so devices added through either rule show
        // up in both.
        devices = new JSON(source.devices.array);
    }

    boolean recurringOnWeekday(int weekday)
    {
        // Example: weekday 3 (Tuesday) tests bit 1<<2 = 4.
        return ((recurrence & (1 << (weekday-1))) > 0);
    }

    void updateRecurrenceDay(int weekday, boolean checked)
    {
        int oldRecurrence = recurrence;
        if (checked)
            recurrence |= (1 << (weekday-1));
        else
            recurrence &= ~(1 << (weekday-1));

        // The last remaining day cannot be cleared. Example: with 0x04 set, unchecking weekday 3
        // would give 0, so 0x04 is restored.
        if (recurrence == 0) recurrence = oldRecurrence;
    }

    Date startDate()
    {
        // The result uses today's date with the stored hour and minute and zero seconds.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    Date endDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    String timeScheduleDescription()
    {
        if (!timeRestrictionEnabled) return "Every day";
        if (recurrence == 0) return "";

        // getShortWeekdays is indexed 1 to 7 like Calendar weekdays, and the names follow the
        // default locale.
        String[] dow = new DateFormatSymbols().getShortWeekdays();
        String dowText = "Every ";
        boolean everyDay = true;
        for (int i = 1; i <= 7; i++) {
            if (recurringOnWeekday(i)) {
                // "Every " is 6 characters long, so a comma is added only after the first day
                // name.
                if (dowText.length() > 6) dowText += ", ";
                dowText += dow[i];
            }
            else everyDay = false;
        }

        // Example: recurrence 0x22 sets bits 1 and 5, weekdays 2 and 6, giving "Every Mon, Fri
        // from ... to ..." in an English locale; with all seven bits set the day list is replaced
        // by "Every day".
        if (everyDay) dowText = "Every day";

        dowText += " from ";
        dowText += HomeCenter.timeFormat(startHour, startMinute);
        dowText += " to ";
        dowText += HomeCenter.timeFormat(endHour, endMinute);

        return dowText;
    }
}
