/*
 * Kinds of device the app tells apart, plus an Unknown value.
 */
package com.cylevel.ihomecontrol;

enum DeviceType {
	SmartPlug,
	SmartMonitor,
	MotionBPS,
	LeakBPS,
	DoorBPS,
	Unknown
}
