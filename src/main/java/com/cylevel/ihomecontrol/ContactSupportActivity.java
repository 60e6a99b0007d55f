/*
 * A form for opening a support case: the user picks a topic, types details and submits. Topics are
 * a JSON map from category code to label. The label appears on the topic button and is mapped back
 * to its code when the form is submitted. Submitting checks the input, fetches the account user,
 * then sends the request with the user's name and email. Each asynchronous result is posted to the
 * main looper before views change. The screen also offers a dial button and changes its
 * support-hours text outside Eastern weekday hours.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ContactSupportActivity extends AnalyticsActivity {
	private ProgressBar progressBar;
	private JSON topics;
	private EditText editTextDetails;
	private Button buttonTopic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_support);

		//Progress bar
		this.progressBar=(ProgressBar)findViewById(R.id.progressBar1);

		//Texts
		this.topics=new JSON("{\"3.45\": \"Initial setup\", \"3.48\": \"Help setting up a rule, zone, or scene\",\"3.49\": \"Help sharing the plug with other users\", \"3.50\": \"Other setup issue\",\"5.55\": \"The plug doesn’t power on\", \"5.56\": \"Defective plug\",\"16.51\": \"I lose connectivity with the plug\", \"16.52\": \"Sharing feature is not working properly\",\"16.53\": \"App Issues\", \"16.54\": \"Other\"}");
		this.editTextDetails=(EditText)findViewById(R.id.editTextDetails);

		//Topic button
		this.buttonTopic=((Button)findViewById(R.id.buttonTopic));
		HomeCenter.roundCornersWithColor(this.buttonTopic,R.color.green);
		buttonTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topicButtonAction();
			}
		});

		//Submit button
		Button buttonSubmit=((Button)findViewById(R.id.buttonSubmit));
		HomeCenter.roundCornersWithColor(buttonSubmit,R.color.green);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitButtonAction();
			}
		});

		//Support button
		Button buttonSupport=((Button)findViewById(R.id.buttonSupport));
		// The number dialled is the button's own text, so the layout text has to be a dialable
		// number.
		final String phoneNumber=((Button)findViewById(R.id.buttonSupport)).getText().toString();
		buttonSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent=new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+phoneNumber));
				// The dialer starts only if some activity can handle the dial intent; if none can,
				// the tap does nothing.
				List<ResolveInfo> activities=getApplication().getPackageManager().queryIntentActivities(callIntent,0);
				boolean isIntentSafe=activities.size()>0;
				if (isIntentSafe) {
					startActivity(callIntent);
				}
			}
		});

		//Cancel button
		((ImageButton)findViewById(R.id.imageButtonCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Change text outside phone support hours
		Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		int currentHour=cal.get(Calendar.HOUR_OF_DAY);
		int currentDay=cal.get(Calendar.DAY_OF_WEEK);
		boolean weekDay=currentDay>=Calendar.MONDAY && currentDay<=Calendar.FRIDAY;
		// The hours run from 8 through 15 inclusive, so 15:59 counts as in hours and 16:00 does
		// not; Saturday and Sunday are always out of hours.
		boolean timeRight=currentHour>=8 && currentHour<16;
		// This check runs once in onCreate, so the text does not change if the screen stays open
		// across a boundary.
		if (!(weekDay && timeRight)) {
			((TextView)findViewById(R.id.textViewSupport)).setText("Phone Support:\nMonday - Friday 8:00am - 4:00pm ET");
			((TextView)findViewById(R.id.textViewEmail)).setText("OR email us immediately:");
		}
	}
	
	private void topicButtonAction() {
		ArrayList<String> arrayList=new ArrayList<>();
		// The picker lists labels in the order keys() returns them, and the chosen position
		// indexes the same items array.
		for (Iterator<String> it=topics.object.keys(); it.hasNext();) {
			String key=it.next();
			arrayList.add(topics.getString(key));
		}
		final String[] items=arrayList.toArray(new String[0]);
		HomeCenter.singleChoiceAlertWithCompletion(ContactSupportActivity.this,"Select Topic",items,new CompletionHandler() {
			@Override
			public void handle(Object obj) {
				int index=(Integer)obj;
				buttonTopic.setText(items[index]);
			}
		});
	}

	private void submitButtonAction() {
		//Check details
		final String topic=buttonTopic.getText().toString();
		final String details=editTextDetails.getText().toString().trim();
		// A button text that still contains "choose a topic" means no topic was picked. When
		// details are also empty, the topic message is shown first: for example, empty details and
		// no topic give "Please choose a topic".
		if (details.length()==0 || topic.contains("choose a topic")) {
			HomeCenter.alert(this,topic.contains("choose a topic") ? "Please choose a topic" : "Please share any details on the issue");
			return;
		}
		// The keyboard is hidden only when a view has focus, since the window token comes from
		// that view.
		final View focus=getCurrentFocus();
		if (focus!=null) {
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(),0);
		}
		progressBar.setVisibility(View.VISIBLE);

		//Get account info
		iHomeAPI.accountUserWithCompletionHandler(new CompletionHandler() {
			@Override
			public void handle(final Object obj) {
				// The account callback may arrive off the main thread, so handling is posted to
				// the main looper before the progress bar and alerts are touched.
				Handler handler=new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						JSON result=new JSON(obj);
						if (result.error()==null) {					
							String first_name=result.getString("first_name");
							String last_name=result.getString("last_name");
							final String email=result.getString("email");

							//Get the category ID
							String tag=null;
							for (Iterator<String> it=topics.object.keys(); it.hasNext(); ) {
								String key=it.next();
								if (topics.getString(key).equals(topic)) {
									tag=key;
									break;
								}
							}

							//Send request
 							iHomeAPI.submitSupportRequest(first_name,last_name,email,details,tag,new CompletionHandler() {
								@Override
								public void handle(final Object obj) {
									Handler handler=new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The progress bar is hidden on both outcomes here; if
											// the account lookup fails, it is hidden in the else
											// branch below.
											progressBar.setVisibility(View.INVISIBLE);
											JSON json=new JSON(obj);
											if (json.error()==null) {
												int result = json.getInt("id");
												// %d needs the case ID as an integer, and the email
												// shown is the one from the account lookup.
												String message=String.format("Case ID: %d\nOur support team will respond to \"%s\" within 24hrs or the next business day\n(usually sooner).",result,email);
												// The screen closes only after the user dismisses
												// the confirmation; on error it stays open so the
												// user can retry.
												HomeCenter.alertWithCompletion(ContactSupportActivity.this,null,message,null,"OK",null,new CompletionHandler() {
													@Override
													public void handle(Object obj) {
														finish();
													}
												});
											} else {
												HomeCenter.alert(ContactSupportActivity.this,json.error());
											}
										}
									});
								}
							});
						} else {
							progressBar.setVisibility(View.INVISIBLE);
							HomeCenter.alert(ContactSupportActivity.this,result.error());
						}
					}
				});
			}
		 });
	}
}
