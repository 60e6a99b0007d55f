/*
 * Orders JSON records ascending by their "timestamp" string parsed as a long.
 */
package com.cylevel.ihomecontrol;

import java.util.Comparator;

class TimestampComparator implements Comparator<JSON> {
	 
	@Override
	public int compare(JSON j1, JSON j2) {
		return Long.valueOf(j1.getString("timestamp")).compareTo(Long.valueOf(j2.getString("timestamp")));
	}
 
}
