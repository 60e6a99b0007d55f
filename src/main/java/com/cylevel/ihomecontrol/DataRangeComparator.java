/*
 * Orders JSON entries ascending by their "start" string read as a long.
 */
package com.cylevel.ihomecontrol;

import java.util.Comparator;

class DataRangeComparator implements Comparator<JSON> {
	@Override
	public int compare(JSON o1, JSON o2) {
		// A missing or non-numeric "start" makes Long.valueOf throw.
		long value1=Long.valueOf(o1.getString("start"));
		long value2=Long.valueOf(o2.getString("start"));
		if (value1==value2) return 0;
		// Direct comparison avoids subtraction overflow; for example, start 5 against 9 gives -1.
		return value2>value1 ? -1 : 1;
	}
}
