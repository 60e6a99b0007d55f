/*
 * Logs a Screen event through FabricAnalytics on every resume, naming the screen by its local
 * class name without a trailing "Activity", so AddRuleActivity becomes AddRule.
 */
package com.cylevel.ihomecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.HashMap;

@SuppressLint("Registered")
public class AnalyticsActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		String className = getLocalClassName();
		if (className.endsWith("Activity")) className = className.substring(0, className.length()-8);
		HashMap<FabricAttribute,Object> viewAttributes = new HashMap<FabricAttribute,Object>();
		viewAttributes.put(FabricAttribute.Name, className);
		FabricAnalytics.logEvent(FabricEvent.Screen, viewAttributes);
	}
	
}
