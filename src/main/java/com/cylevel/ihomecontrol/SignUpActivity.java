/*
 * One screen serves both account creation and editing, chosen by whether the launching intent
 * carries an editFlag extra. In edit mode the password fields and several layout sections are
 * hidden and the current name and email are loaded from the account; in sign-up mode the submit
 * button stays dimmed until the check box is ticked. doSubmit validates the fields in a fixed
 * order and sends either an edit or a register request, posting each result back to the main
 * looper before touching views. The progress bar is shown while a request is in flight and hidden
 * when its result arrives.
 */
package com.cylevel.ihomecontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class SignUpActivity extends AnalyticsActivity {
	
	/**
	 * True when launched for editing; it decides which fields are shown, which checks doSubmit
	 * applies and where Cancel goes.
	 */
	private boolean editFlag;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		// check if we are editing the account
		editFlag = (getIntent().getStringExtra("editFlag") != null);
		
		if (editFlag) {
			// hide password fields
			findViewById(R.id.editTextPassword).setVisibility(View.GONE);
			findViewById(R.id.editTextPasswordRepeat).setVisibility(View.GONE);
			
			findViewById(R.id.textView1).setVisibility(View.GONE);
			// INVISIBLE keeps these sections' space in the layout, while the GONE fields above
			// give up their space entirely.
			findViewById(R.id.linearLayout1).setVisibility(View.INVISIBLE);
			findViewById(R.id.linearLayout2).setVisibility(View.INVISIBLE);
			
			// retrieve user info
			progressBar.setVisibility(View.VISIBLE);
			iHomeAPI.accountUserWithCompletionHandler(new CompletionHandler() {
				@Override
				public void handle(final Object result) {
					// The completion may arrive off the main thread, so all view work is posted to
					// the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							
							String errorMessage = JSON.error(result);
							if (errorMessage != null) {
								// Without the account data the form cannot be prefilled, so
								// dismissing the error closes the screen.
								HomeCenter.alertWithCompletion(SignUpActivity.this, null, errorMessage, null, "OK", null, new CompletionHandler() {
									@Override
									public void handle(Object object) {
										finish();
									}
								});
							}
							else {
								JSON json = new JSON(result);
								((EditText) findViewById(R.id.editTextFirstName)).setText(json.getString("first_name"));
								((EditText) findViewById(R.id.editTextLastName)).setText(json.getString("last_name"));
								((EditText) findViewById(R.id.editTextEmail)).setText(json.getString("email"));
							}
						}
					});
				}
			});
		}
		
		// set cancel button to finish
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		HomeCenter.roundCornersWithColor(buttonCancel, R.color.light_gray);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sign-up mode reopens StartActivity, which finished itself when it launched
				// this screen; in edit mode finishing simply returns to the screen that opened it.
				if (!editFlag) {
					startActivity(new Intent(getApplicationContext(), StartActivity.class));
				}
				
				// close activity
				finish();
			}
		});
		
		// set terms of service and privacy policy to open browser properly
		Button buttonTermsOfService = (Button) findViewById(R.id.buttonTermsOfService);
		buttonTermsOfService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms_and_conditions")));
			}
		});
		Button buttonPrivacyPolicy = (Button) findViewById(R.id.buttonPrivacyPolicy);
		buttonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy_policy")));
			}
		});
		
		// set submit button according to edit flag
		final Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
		if (!editFlag) {
			// The dimming is only a cue: the button stays clickable and doSubmit itself ignores
			// taps until the box is checked.
			buttonSubmit.setAlpha(0.5f);
		}
		
		// make submit button green and rounded, with an action when its clicked
		HomeCenter.roundCornersWithColor(buttonSubmit, R.color.green);
		
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
		
		// add a listener to the check box that will change the opacity of the submit button according to its value
		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Full opacity while checked, half while unchecked, matching the initial 0.5 set
				// above.
				buttonSubmit.setAlpha(isChecked ? 1.0f : 0.5f);
			}
		});
		
		// show staging label if in staging mode
		if (HomeCenter.isStagingMode()) {
			findViewById(R.id.textViewStaging).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads and trims all five fields, then runs the checks in order and alerts on the first
	 * failure only, e.g. an empty first name is reported even if the email is also malformed.
	 */
	void doSubmit() {
		String firstName = ((EditText) findViewById(R.id.editTextFirstName)).getText().toString().trim();
		String lastName = ((EditText) findViewById(R.id.editTextLastName)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.editTextEmail)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString().trim();
		String repeatPassword = ((EditText) findViewById(R.id.editTextPasswordRepeat)).getText().toString().trim();
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1);
		// check if the user selected the check box
		if (editFlag || checkBox.isChecked()) {
			if (firstName.length() < 1 || !HomeCenter.validateAlphanumericString(firstName, null)) {
				HomeCenter.alert(this, "First Name is not valid");
			}
			else if (lastName.length() < 1 || !HomeCenter.validateAlphanumericString(lastName, null)) {
				HomeCenter.alert(this, "Last Name is not valid");
			}
			else if (!iHomeAPI.isValidEmail(email)) {
				HomeCenter.alert(this, "The email format entered is not valid. Please use a valid email address.");
			}
			else if (!editFlag && (password.length() < 8)) {
				HomeCenter.alert(this, "Password too short. Please use 8 characters or more.");
			}
			else if (!editFlag && !password.equals(repeatPassword)) {
				HomeCenter.alert(this, "The entered passwords do not match. Please double check that both the password and password repeat match.");
			}
			// otherwise, register/edit the user
			else {
				progressBar.setVisibility(View.VISIBLE);
				
				if (editFlag) {
					iHomeAPI.edit(firstName, lastName, email, new CompletionHandler() {
						@Override
						public void handle(final Object result) {

							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.INVISIBLE);
									
									String errorMessage = JSON.error(result);
									if (errorMessage != null) {
										HomeCenter.alert(SignUpActivity.this, errorMessage);
									}
									else {
										// A successful edit just closes the screen, returning to
										// the one that opened it.
										finish();
									}
								}
							});
						}
					});
				}
				else {
					HomeCenter.logout();
					iHomeAPI.register(firstName, lastName, email, password, new CompletionHandler() {
						@Override
						public void handle(final Object result) {

							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.INVISIBLE);
									
									String errorMessage = JSON.error(result);
									if (errorMessage != null) {
										HomeCenter.alert(SignUpActivity.this, errorMessage);
									} else {
										// open main activity
										startActivity(new Intent(getApplicationContext(), MainActivity.class));
										
										// close this activity
										finish();
										
										// The sign-up event is logged after finish(), which does
										// not stop this runnable from running to its end.
										Map<FabricAttribute, Object> attributes = new HashMap<>();
										attributes.put(FabricAttribute.Type, FabricValue.SignUp);
										FabricAnalytics.logEvent(FabricEvent.Authentication, attributes);
									}
								}
							});
						}
					});
				}
			}
		}
	}
}
