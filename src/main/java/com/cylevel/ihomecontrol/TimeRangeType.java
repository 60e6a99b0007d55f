/*
 * Lists four time range lengths, from daily through annually.
 */
package com.cylevel.ihomecontrol;

enum TimeRangeType
{
	TimeRangeTypeDaily,
	TimeRangeTypeWeekly,
	TimeRangeTypeMonthly,
	TimeRangeTypeAnnually
}
