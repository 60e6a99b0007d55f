package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Leaves for the main screen only after both the remote device update and a 2 s delay have
 * finished; logged-out users go to the start screen.
 */
public class SplashActivity extends Activity {
	
	private String notification;
	private boolean remoteUpdated, delayElapsed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// save notification value in order to send it to main activity
		notification = getIntent().getStringExtra("notification");
		
		// if user was logged in
		if (iHomeAPI.isLoggedIn()) {
			// update devices from cloud so main activity opens with the right one
			HomeCenter.updateRemoteDevices(new CompletionHandler() {
				@Override
				public void handle(Object object) {
					// set value for remote updated flag and start main (if elapsed time flag is also set)
					remoteUpdated = true;
					// Whichever of the two finishes second performs the navigation.
					startMain();
				}
			});
		}
		
		// set main handler
		Handler handler = new Handler(Looper.getMainLooper());
		// The splash screen stays up for at least 2000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// if user is logged in
				if (iHomeAPI.isLoggedIn()) {
					// set value for elapsed time flag and start main (if remote updated flag is also set)
					delayElapsed = true;
					startMain();
				}
				else {
					// goto start screen and finish this activity
					startActivity(new Intent(getApplicationContext(), StartActivity.class));
					finish();
				}
			}
		}, 2000);
	}
	
	// method called when updating completes or elapsed time flag is set
	// it will hide the spinning wheel and send the user to the main activity
	void startMain() {
		// check both flags to be set (otherwise wait for the other to call this method)
		if (remoteUpdated && delayElapsed) {
			// hide loading spinner
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				}
			});
			
			// initialize main activity
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// send notification if available
			if (notification != null && notification.length() > 0) {
				intent.putExtra("notification", notification);
			}
			startActivity(intent);
			finish();
			
			Map<FabricAttribute, Object> attributes = new HashMap<>();
			attributes.put(FabricAttribute.Type, FabricValue.AutoLogin);
			FabricAnalytics.logEvent(FabricEvent.Authentication, attributes);
		}
	}
}
