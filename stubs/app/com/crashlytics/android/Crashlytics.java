package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting service, not served by any registry); it
 * reports nothing.
 */
public class Crashlytics {
}
