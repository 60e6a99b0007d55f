/*
 * Provides the screen for creating or editing one rule that a Nest structure triggers. The
 * structure is picked from HomeCenter.nestStructures by an intent index, and the rule is looked up
 * by an intent UUID. All edits go to a separate working rule, pendingRule. Every handler changes
 * pendingRule and then calls reloadData, which rebuilds the row labels and a fresh ListAdapter;
 * getView then draws each row from pendingRule's current state. Saving validates pendingRule,
 * writes it into the structure with updateRule and pushes the schedule. Deleting removes the rule
 * by UUID and pushes the schedule. Both finish the activity on the main thread once the push
 * succeeds.
 */
package com.cylevel.ihomecontrol;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class EditNestRuleActivity extends AnalyticsActivity {

	/**
	 * Taken from the intent; it looks up an existing rule, names a new rule through
	 * createNewRuleWithName, and is the key deleteRuleAction removes.
	 */
	private String ruleUUID;
	/**
	 * True when the structure has no rule with ruleUUID. It hides the header Save button, adds the
	 * footer Create Rule button and reports AppRating.didSetupRule after a successful save.
	 */
	private boolean isNewRule;
	private NestStructure nestStructure;
	/**
	 * Working copy that every edit on this screen changes; the structure only receives it in
	 * saveButtonAction through updateRule.
	 */
	private NestRule pendingRule;
	private ListView listView;
	/**
	 * Row labels in display order. Device rows come first, so a position below
	 * pendingRule.devices.length() always means a device row in both the click listener and
	 * getView.
	 */
	private List<String> items;
	private ProgressBar progressBar;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_nest_rule);

		TextView labelTitle = (TextView) findViewById(R.id.textViewTitle);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		Intent intent = getIntent();
		ruleUUID = intent.getStringExtra("ruleUUID");
		// Falls back to structure index 0 when the intent carries no index.
		nestStructure = HomeCenter.nestStructures.get(intent.getIntExtra("nestStructureIdx", 0));
		NestRule rule = nestStructure.ruleWithUUID(ruleUUID);
		isNewRule = (rule == null);
		
		if (rule != null) {
			labelTitle.setText("Edit Nest Rule");
			// An existing rule is copied into a fresh rule, so edits here are made on that object
			// rather than on rule itself.
			pendingRule = NestRule.createNewRuleWithName("");
			pendingRule.copyFromRule(rule);
		}
		else {
			labelTitle.setText("Create Nest Rule");
			pendingRule = NestRule.createNewRuleWithName(ruleUUID);
		}
		
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	// With two devices, positions 0 and 1 open the remove prompt and position 2 is
		    	// "Add Device..."; later rows are dispatched by their label.
		    	if (position < pendingRule.devices.length()) {
		    		alertRemoveDevice(position);
		    	}
		    	else {
		    		itemSelectedAction(items.get(position));
		    	}
		    }
		});
		
		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveButtonAction();
			}
		});
		// A new rule is saved through the footer's Create Rule button instead.
		if (isNewRule) {
			buttonSave.setVisibility(View.GONE);
		}
		
		ImageButton imageButtonCancel = (ImageButton) findViewById(R.id.imageButtonCancel);
		imageButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		reloadData();
	}
	
	private void reloadData() {
		// Posting to the main looper makes the rebuild run on the UI thread, after the click or
		// dialog callback that asked for it has returned.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				items = new ArrayList<String>();
				
				// One placeholder label per device; getView replaces it with the device's name.
				for (int i=0; i<pendingRule.devices.length(); i++) {
					items.add("Device");
				}
				items.add("Add Device...");
				
				items.add("Rule Name");
				items.add("Rule Type");
				items.add("Nest Structure");
				items.add("Nest Trigger Type");
				items.add("Time Window");
				
				// The three schedule rows exist only while the time window is on. With two devices
				// and the window on, the list has 2 + 1 + 5 + 3 + 1 = 12 rows; with it off, it has
				// 9.
				if (pendingRule.timeRestrictionEnabled) {
					items.add("Starts");
					items.add("Ends");
					items.add("Repeat");
				}
				
				items.add("Footer");
				
				// Keep the current scroll position across the adapter reset
				int index = listView.getFirstVisiblePosition();
			    View v = listView.getChildAt(0);
			    int top = (v == null) ? 0 : v.getTop();

				// A new adapter is built on each reload because the row set and the per-position
				// view types change with the device count and the time window.
				ListAdapter adapter = new ListAdapter(EditNestRuleActivity.this, items);
				listView.setAdapter(adapter);
				listView.setSelectionFromTop(index, top);
			}	
		});
	}
	
	/**
	 * Footer text: the schedule summary when the time window is on, otherwise a fixed explanation.
	 */
	String detailedDescription() {
		return pendingRule.timeRestrictionEnabled ? pendingRule.timeScheduleDescription() : "Using a time window means the Nest rule will only trigger during those times.";
	}
	
	/**
	 * Each position has its own view type, so a recycled convertView only comes from the same
	 * position. getView sets header, footer, repeat and button visibility without resetting them,
	 * which relies on that.
	 */
	class ListAdapter extends ArrayAdapter<Object> {
		public ListAdapter(Context context, List<String> items) {
			super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
		}
		
		@Override
		public int getViewTypeCount() {
			return getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			RelativeLayout relativeLayoutFooter = (RelativeLayout) v.findViewById(R.id.relativeLayoutFooter);
			RelativeLayout relativeLayoutHeader = (RelativeLayout) v.findViewById(R.id.relativeLayoutHeader);
			TextView textViewFooter = (TextView) v.findViewById(R.id.textViewFooter);
			TextView textViewHeader = (TextView) v.findViewById(R.id.textViewHeader);
			ImageView imageViewLeft = (ImageView) v.findViewById(R.id.imageViewLeft);
			Button buttonSwitch = (Button) v.findViewById(R.id.buttonSwitch);
			TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
			TextView textViewDetails = (TextView) v.findViewById(R.id.textViewDetails);
			
			String item = (String) getItem(position);
			textViewTitle.setText(item);
			
			if (position == 0) {
				relativeLayoutHeader.setVisibility(View.VISIBLE);
				textViewHeader.setText("DEVICES");
			}
			
			if (position < pendingRule.devices.length()) {
				// Each devices entry is a JSON object whose "id" matches an iHomeDevice thngID and
				// whose "targetpowerstate1" is the power state the rule sets.
				JSON device = new JSON(pendingRule.devices.get(position));
				final iHomeDevice homeDevice = HomeCenter.deviceWithThngID(device.getString("id"));

				textViewTitle.setText(homeDevice.name);
				
				boolean state = device.getBoolean("targetpowerstate1");
				buttonSwitch.setBackgroundResource(state ? R.drawable.switch_on : R.drawable.switch_off);
				// Makes the switch 1.6 times as wide as it is tall.
				buttonSwitch.getLayoutParams().width = (int) (buttonSwitch.getLayoutParams().height * 1.6);
				
				buttonSwitch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						// Rebuilds the devices array and inverts the target state of every entry
						// whose id matches this row's device, then replaces pendingRule.devices.
						JSONArray jsonDevices = new JSONArray();
						for (int i=0; i<pendingRule.devices.length(); i++) {
							JSON device = new JSON(pendingRule.devices.get(i));
							if (device.getString("id").equals(homeDevice.thngID)) {
								device.put("targetpowerstate1", !device.getBoolean("targetpowerstate1"));
							}
							jsonDevices.put(device.object);
						}
						pendingRule.devices = new JSON(jsonDevices);

						reloadData();
					}
				});
			}

			if (item.equals("Add Device...")) {
				imageViewLeft.setImageResource(R.drawable.add_icon);
				// Makes the add icon square, using its height.
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
			}

			else if (item.equals("Rule Name")) {
				// "Rule Name" is the first detail row, so the DETAILS header goes on it.
				relativeLayoutHeader.setVisibility(View.VISIBLE);
				textViewHeader.setText("DETAILS");
				textViewDetails.setText(pendingRule.label);
			}
			
			else if (item.equals("Rule Type")) {
				textViewDetails.setText("Nest Trigger");
				textViewTitle.setFocusable(true);
			}

			else if (item.equals("Nest Structure")) {
				textViewDetails.setText(nestStructure.name);
				textViewTitle.setFocusable(true);
			}

			else if (item.equals("Nest Trigger Type")) {
				textViewDetails.setText(HomeCenter.capitalizedFirstLetter(pendingRule.trigger));
			}
			
			else if (item.equals("Time Window")) {
				// The switch shows pendingRule.timeRestrictionEnabled; toggling it adds or removes
				// the Starts, Ends and Repeat rows on the next reload.
				buttonSwitch.setBackgroundResource(pendingRule.timeRestrictionEnabled ? R.drawable.switch_on : R.drawable.switch_off);
				buttonSwitch.getLayoutParams().width = (int) (buttonSwitch.getLayoutParams().height * 1.6);
				
				buttonSwitch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						pendingRule.timeRestrictionEnabled = !pendingRule.timeRestrictionEnabled;
						reloadData();
					}
				});
				textViewTitle.setFocusable(true);
			}
			
			else if (item.equals("Starts")) {
			    // Formats the start time in 12-hour form, for example 13:05 becomes "1:05 PM".
			    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
			    textViewDetails.setText(sdf.format(pendingRule.startDate()));
			}

			else if (item.equals("Ends")) {
			    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
			    textViewDetails.setText(sdf.format(pendingRule.endDate()));
			}
			
			else if (item.equals("Repeat")) {
				LinearLayout linearLayoutRepeat = (LinearLayout) v.findViewById(R.id.linearLayoutRepeat);
				linearLayoutRepeat.setVisibility(View.VISIBLE);
				// Day buttons are tagged "1".."7", matching the weekday indices
				for (int i=1; i<=7; i++) {
					ImageButton imageButton = (ImageButton) linearLayoutRepeat.findViewWithTag(String.format("%d", i));
					// English weekday names run from index 1, Sunday, to 7, Saturday. For example,
					// i = 2 with Monday enabled loads the drawable "repeat_monday_checked".
					String day = new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[i].toLowerCase();
					String state = pendingRule.recurringOnWeekday(i) ? "checked" : "unchecked";
					imageButton.setImageResource(HomeCenter.getDrawableId(String.format("repeat_%s_%s", day, state)));
					imageButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { 
							toggleDayAction(v);
						}
					});
				}

			}
			
			else if (item.equals("Footer")) {
				// The footer row hides the normal content and shows only the description and the
				// action buttons.
				v.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
				relativeLayoutFooter.setVisibility(View.VISIBLE);
				textViewFooter.setText(detailedDescription());
				
				LinearLayout linearLayoutButtons = (LinearLayout) v.findViewById(R.id.linearLayoutButtons);
				// Buttons are added only when the container is empty. The footer's view is reused
				// for its own position, so later reloads would otherwise stack duplicate buttons.
				if (linearLayoutButtons.getChildCount() == 0) {
					Button button = HomeCenter.newButton(getApplicationContext(), "Create Rule", R.color.green);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int margin = HomeCenter.dipToPixels(15);
					params.setMargins(margin, margin, margin, margin);
					
					// A new rule gets a green Create Rule button, and a second, red button becomes
					// Delete Rule. An existing rule has only one button, which is relabelled
					// Delete Rule and recoloured red.
					if (isNewRule) {
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) { 
								saveButtonAction();
							}
						});
						linearLayoutButtons.addView(button, params);
						button = HomeCenter.newButton(getApplicationContext(), "", R.color.red);
					}
					
					button.setText("Delete Rule");
					HomeCenter.roundCornersWithColor(button, R.color.red);
					
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { 
							deleteRuleAction();
						}
					});
					
					linearLayoutButtons.addView(button, params);
					
				}
			}
			
			return v;
		}
	}

	void toggleDayAction(View view) {
		// The tag is the weekday number "1".."7" set in the Repeat row, and it is passed to
		// updateRecurrenceDay as is.
		int weekday = Integer.parseInt((String) view.getTag());
		boolean isEnabled = !pendingRule.recurringOnWeekday(weekday);
		pendingRule.updateRecurrenceDay(weekday, isEnabled);
		reloadData();
	}

	/**
	 * Only these labels react to a click; Rule Type, Nest Structure, Time Window, Repeat, device
	 * switches and Footer do nothing here.
	 */
	private void itemSelectedAction(String item) {
		if (item.startsWith("Add Device")) {
			addDeviceAction();
		}
		else if (item.equals("Rule Name")) {
			editRuleName();
		}
		else if (item.equals("Nest Trigger Type")) {
			selectNestTriggerType();
		}
		else if (item.equals("Starts")) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Hour and minute are read from the picker view through
					// HomeCenter.getHourMinute rather than from the callback arguments.
					int[] hourMinute = HomeCenter.getHourMinute(view);
					pendingRule.startHour = hourMinute[0];
					pendingRule.startMinute = hourMinute[1];
					reloadData();
				}
			}, pendingRule.startHour, pendingRule.startMinute, false);
			timePickerDialog.show();
		}
		else if (item.equals("Ends")) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					int[] hourMinute = HomeCenter.getHourMinute(view);
					pendingRule.endHour = hourMinute[0];
					pendingRule.endMinute = hourMinute[1];
					reloadData();
				}
			}, pendingRule.endHour, pendingRule.endMinute, false);
			timePickerDialog.show();
		}
	}
	
	private void selectNestTriggerType() {
		// The chosen index maps to "Home" or "Away", which is stored as the trigger and shown
		// capitalized in its row.
		final String types[] = {"Home", "Away"};
		HomeCenter.singleChoiceAlertWithCompletion(this, "Select Nest Trigger Type", types, new CompletionHandler() {
			@Override
			public void handle(Object object) {
				pendingRule.trigger = types[(Integer) object];
				reloadData();
			}
		});
	}

	private void editRuleName() {
		CompletionHandler completionHandler = new CompletionHandler() {
			public void handle(Object object) {
				// A null result leaves the name unchanged. So does an empty or identical name, or
				// a name that fails validateAlphanumericString.
				if (object == null) {
					return;
				}
				String newName = (String) object;
				if (newName.length() > 0 && !newName.equals(pendingRule.label)) {
					if (HomeCenter.validateAlphanumericString(newName, EditNestRuleActivity.this)) {
						pendingRule.label = newName;
						reloadData();
					}
				}
			}
		};
		HomeCenter.textAlertWithCompletion(
				this,
				"Rename \"" + pendingRule.label + "\":", "Enter a new name", 0,
				"Rename", completionHandler);
	}
	
	/**
	 * Checks run in order and stop at the first failure: a valid name, at least one device, then a
	 * label unused by any other rule in the structure. A rule matching its own uuid is skipped, so
	 * renaming to the current name passes.
	 */
	void saveButtonAction() {
		if (!HomeCenter.validateAlphanumericString(pendingRule.label, this)) {
			return;
		}
		
		if (pendingRule.devices.length() == 0) {
			HomeCenter.alert(this, "Please choose a SmartPlug to associate with this rule.");
			return;
		}
		
		for (NestRule r : nestStructure.rules) {
			if (r.label.equals(pendingRule.label) && !r.uuid.equals(pendingRule.uuid)) {
				HomeCenter.alert(this, "Name already exists. Please create a different name for this rule.");
				return;
			}
		}
		
		progressBar.setVisibility(View.VISIBLE);

		// The structure is updated locally before the schedule push, and it is not rolled back
		// here when the push reports an error.
		nestStructure.updateRule(pendingRule);

		nestStructure.updateScheduleWithCompletionHandler(new CompletionHandler() {
			public void handle(Object object) {
				// The completion may arrive off the UI thread, so the progress bar and alerts are
				// handled in a post to the main looper.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.INVISIBLE);
						// JSON.error extracts an error message from the result; null means the
						// push succeeded.
						String error = JSON.error(object);
						if (error != null) {
							HomeCenter.alert(EditNestRuleActivity.this, error);
						}
						else {
							if (isNewRule) {
								AppRating.didSetupRule();
							}
							// Even after a successful save, a failed device connection check shows
							// a warning, and the screen closes only once it is dismissed.
							if (!HomeCenter.checkDevicesConnected(pendingRule.devices)) {
								CompletionHandler completionHandler = new CompletionHandler() {
									@Override
									public void handle(Object object) {
										finish();
									}
								};
								HomeCenter.alertWithCompletion(EditNestRuleActivity.this, null,
										"There was an error communicating with some of your devices. " +
												"Please verify they are powered on, and within WiFi range.",
										null, "OK", null, completionHandler);
							}
							else {
								finish();
							}
						}
					}
				});
			}
		});
	}
	
	void deleteRuleAction() {
		progressBar.setVisibility(View.VISIBLE);

		// Removes the rule by the UUID from the intent, not by pendingRule, then pushes the
		// updated schedule the same way saving does.
		nestStructure.deleteRuleWithUUID(ruleUUID);

	    nestStructure.updateScheduleWithCompletionHandler(new CompletionHandler() {
			public void handle(Object object) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.INVISIBLE);

						String error = JSON.error(object);
						if (error != null) {
							HomeCenter.alert(EditNestRuleActivity.this, error);
						}
						else {
							finish();
						}
					}
				});
			}
		});
	}
	
	private void addDeviceAction() {
		// Offer only plugs that are not already part of the rule
		final ArrayList<iHomeDevice> allDevices = new ArrayList<iHomeDevice>();
		// Lists only plugs from HomeCenter.validRemoteDevices whose thngID is not already an id in
		// pendingRule.devices.
		for (iHomeDevice d : HomeCenter.validRemoteDevices) {
			boolean selected = false;
			for (int i=0; i<pendingRule.devices.length(); i++) {
				JSON selectedDevice = new JSON(pendingRule.devices.get(i));
				if (selectedDevice.getString("id").equals(d.thngID)) {
					selected = true;
				}
			}
			
			if (!selected && d.isPlug()) {
				allDevices.add(d);
			}
		}
		
		// When every plug is already in the rule, or none exists, nothing is shown.
		if (allDevices.size() == 0) {
			return;
		}
		
		String[] items = new String[allDevices.size()];
		for (int i=0; i<allDevices.size(); i++) {
			iHomeDevice d = allDevices.get(i);
			items[i] = d.name;
		}
				
		CompletionHandler completionHandler = new CompletionHandler() {
			public void handle(Object object) {
				// The dialog returns the chosen index into allDevices, which matches the order of
				// items.
				iHomeDevice device = allDevices.get((Integer) object);
				// A newly added plug starts with targetpowerstate1 set to 1, and it is appended to
				// the existing array in place.
				JSON p = new JSON(String.format("{\"id\": \"%s\", \"targetpowerstate1\": 1}", device.thngID));
				pendingRule.devices.array.put(p.object);
				reloadData();
			}
		};
		HomeCenter.singleChoiceAlertWithCompletion(this, "Add Device", items, completionHandler);
	}
	
	private void alertRemoveDevice(int index) {
		JSON device = new JSON(pendingRule.devices.get(index));
		final iHomeDevice homeDevice = HomeCenter.deviceWithThngID(device.getString("id"));

		CompletionHandler completionHandler = new CompletionHandler() {
			public void handle(Object object) {
				// Only the "Remove" answer changes the rule. Every entry with this device's id is
				// dropped, and the remaining entries keep their order.
				if (object.equals("Remove")) {
			    	JSONArray jsonDevices = new JSONArray();
			    	for (int i=0; i<pendingRule.devices.length(); i++) {
			    		JSON device = new JSON(pendingRule.devices.get(i));
			    		if (!device.getString("id").equals(homeDevice.thngID)) {
			    			jsonDevices.put(device.object);
			    		}
			    	}
			    	pendingRule.devices = new JSON(jsonDevices);
					reloadData();
				}
			}
		};
		HomeCenter.alertWithCompletion(this, String.format("Remove device '%s' ?", homeDevice.name),
				null, "Cancel", "Remove", null, completionHandler);
	}

}
