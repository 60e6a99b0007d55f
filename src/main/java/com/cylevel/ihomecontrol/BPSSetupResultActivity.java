/*
 * Reports the result of sensor setup for the device named by the "thngID" extra. If no device
 * matches, failure text shows at once. Otherwise it polls the cloud for the device's latest "rssi"
 * value, retrying every two seconds for up to 15 requests. It then shows success with a signal
 * rating, or a contact-support message. The rssi and device fields carry the result to the Next
 * button: after a reading it opens placement instructions, on failure it goes back to adding a
 * device, and while verifying it does nothing.
 */
package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BPSSetupResultActivity extends AnalyticsActivity {

	private String thngID;
	private iHomeDevice device;
	
	/**
	 * Stays 0 until a reading arrives; nextButtonAction takes a negative value as a finished
	 * signal test.
	 */
	private int rssi = 0;
	private int retryCount = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bps_setup_result);

		thngID = getIntent().getStringExtra("thngID");				
		device = HomeCenter.deviceWithThngID(thngID);				
		
		TextView textViewResult = (TextView) findViewById(R.id.textViewResult);
		TextView textViewDetails = (TextView) findViewById(R.id.textViewDetails);

		ImageView imageView = (ImageView) findViewById(R.id.imageView);		
		imageView.setVisibility(View.INVISIBLE);
		
		Button buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextButtonAction();
			}
		});
				
		if (device == null) {
			textViewResult.setText("Setup was unsuccessful.");
			textViewDetails.setText("Unfortunately we were unable to connect your device to the network. This is likely due to an incorrect network password or imprecise entry of the device PIN. Please reset the device and try the setup process again. If the problem persists, please contact Northwind customer support for further assistance.");

		} else {
			textViewResult.setText("Verifying cloud connection...");
			textViewDetails.setText("");
			
			checkSignal();
		}
	}
		
	/**
	 * Each call counts one attempt, and the 16th call gives up. So at most 15 requests are made,
	 * with a 2 second wait after each empty response, about 30 seconds of waiting in all.
	 */
	private void checkSignal() {
		retryCount++;
		if (retryCount > 15) {
			showContactSupport();
			return;
		}
		
		EvrythngAPI.getRecentValuesForDevice(device, "rssi", new CompletionHandler() {
			@Override
			public void handle(Object data) {
				JSON jsonArray = new JSON(data);
				
				// An empty array means no reading has been reported yet, so the next poll is
				// scheduled.
				if (jsonArray.length() > 0) {
					JSON jsonObject = new JSON(jsonArray.get(0));
					rssi = jsonObject.getInt("value");
					
					updateSignalLevel();
								
				} else {
					// Posted to the main looper, so the retry does not depend on the thread that
					// delivered the response.
					final Handler handler = new Handler(Looper.getMainLooper()); 
		            handler.postDelayed(new Runnable() { 
		                 @Override 
		                 public void run() { 	                	 
		                	 checkSignal();
		                 } 
		            }, 2000);
				}
			}
		});		
	}
	
	private void updateSignalLevel() {
		final Activity activity = this;
		// UI changes go through runOnUiThread because this is reached from the network callback.
		runOnUiThread(new Runnable() {	            		
    		@Override
    		public void run() {
    			TextView textViewDetails = (TextView) findViewById(R.id.textViewDetails);
    			
    			// Below -80 is weak. From -80 to -70 inclusive rates Good, and above -70 rates
    			// Excellent: -75 gives "a Good" and -65 gives "an Excellent".
    			if (rssi < -80) {
    				textViewDetails.setText("Wi-Fi setup is complete but we are detecting a weak connection between your sensor and router.\n\nThe likely causes of a weak signal are:\n- Walls and floors\n- Competing Wi-Fi networks\n- Other electronics\n\nIf possible, move closer to your router and run the signal test again.\n\nA weak signal is not ideal but still OK for use. The app will automatically notify you if the sensor ever loses Wi-Fi connectivity. Tap \"Next\" to learn about placing your sensor.\n\nOtherwise, please refer to the app’s Help Section for troubleshooting tips.");
    				
    			} else {
                	// An empty name falls back to the word "device".
                	String name = device.name.length() > 0 ? device.name : "device";
    				
    				textViewDetails.setText("You have successfully connected your " + name + " to your account.\n\n"
                			+ "Great news! We did a test and your sensor currently has " + (rssi > -70 ? "an Excellent" : "a Good") + " signal. "
                			+ "Tap \"Next\" to learn about placing your sensor.");
    			} 
    			
    			activity.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
    			
    			TextView textViewResult = (TextView) findViewById(R.id.textViewResult);
    			textViewResult.setText("Setup Success!");
    		}
		});
	}
	
	private void showContactSupport() {
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {            			
    			TextView textViewResult = (TextView) findViewById(R.id.textViewResult);
    			TextView textViewDetails = (TextView) findViewById(R.id.textViewDetails);
				
				textViewResult.setText("Setup was unsuccessful.");
				textViewDetails.setText("We were unable to detect a device connection. This may be due to having an old firmware. Please contact support @ 800-555-0199 for further instructions.");
				
				// Clearing the device makes Next send the user back to add a device.
				device = null;
    		}
		});		
	}
	
	private void nextButtonAction() {
		
		if (device == null) {
			Intent intent = new Intent(BPSSetupResultActivity.this, AddNewDeviceActivity.class);
			startActivity(intent);
			finish();
		
		} else if (rssi < 0) {
			Intent intent = new Intent(BPSSetupResultActivity.this, BPSPlacingActivity.class);
			intent.putExtra("thngID", thngID);
			startActivity(intent);
			finish();
		}
	}
}
