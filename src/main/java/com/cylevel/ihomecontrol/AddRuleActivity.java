/*
 * Collects the choices needed to start a new rule and then opens the matching rule editor. The
 * choices are a name, whether to control a plug or get a sensor notification, a rule type or
 * notification channel, and for Nest rules a home. All choices sit in one list that reloadData
 * rebuilds, and its rows grow with the chosen option. Row positions therefore double as ordinals
 * into RuleOption, RuleType and NotificationType and as indices into HomeCenter.nestStructures.
 * The click handler and the adapter share selection fields. Nest status updates and periodic
 * HomeCenter updates trigger reloads while the screen is visible.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddRuleActivity extends AnalyticsActivity {

	private ListView listView;
	private String ruleName;
	private RuleOption selectedOption;
	private RuleType selectedType;
	private NotificationType selectedNotificationType;
	/**
	 * Defaults to 0, so the first Nest home shows as checked before any structure row is tapped.
	 */
	private int selectedStructureIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_rule);
		
		listView = (ListView)findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				itemSelectedAction(position);
			}
		});
		
		Button continueButton = (Button)findViewById(R.id.buttonContinue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueButtonAction();
			}
		});
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.imageButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Draws the list at once, then again when the Nest status request completes.
		reloadData();
		
		NestManager.updateStatusWithCompletion(new CompletionHandler() {
			@Override
			public void handle(Object object) {
				reloadData();
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		// Periodic updates run only while the screen is visible; they start here and stop in
		// onPause.
		HomeCenter.startPeriodicUpdates(false,new CompletionHandler() {
			@Override
			public void handle(Object object) {
				reloadData();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		HomeCenter.stopPeriodicUpdates();
	}

	private void reloadData() {
		// Posting to the main looper lets completion handlers call this from any thread while the
		// adapter is still replaced on the UI thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<String> items = new ArrayList<String>();
				items.add("Rule name");
				items.add("Control a plug");
				items.add("Receive Sensor Notification");
				// Rows 0 to 2 always exist. Under ControlDevice, rule types follow at rows 3 to 5,
				// and a Nest rule adds one row per structure from row 6. Under Notification, a
				// single channel row sits at row 3.
				if (selectedOption == RuleOption.ControlDevice) {
					items.add("Schedule");
					items.add("Sensor");
					items.add("Nest Home/Away");
					if (selectedType == RuleType.NestTrigger) {
                        for (NestStructure ns : HomeCenter.nestStructures) {
                            items.add(ns.name);
                        }
					}
				}
				else if (selectedOption == RuleOption.Notification) {
					items.add("Push Notification");
				}

				// The first visible row and its pixel offset are saved here and restored after the
				// new adapter is set. This keeps each reload from jumping the list back to the
				// top.
				int index = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				
				// A new adapter is built each time because its view-type count equals its row
				// count, and the list reads that count only when an adapter is set.
				ListAdapter adapter = new ListAdapter(AddRuleActivity.this,items);
				listView.setAdapter(adapter);
				
				listView.setSelectionFromTop(index, top);
			}
		});
	}
	
	void itemSelectedAction(int position) {
		// Row 1 selects RuleOption ordinal 0 and row 2 ordinal 1. Rows from 3 are read relative to
		// the current option, so row 4 under ControlDevice is RuleType ordinal 1.
		if (position == 0) {
			editRuleName();
		}
		else if (position <= 2) {
			selectedOption = RuleOption.values()[position-1];
			reloadData();
		}
		else {
			if (selectedOption == RuleOption.ControlDevice && position <= 5) {
				final RuleType selection = RuleType.values()[position-3];
				if (selection == RuleType.NestTrigger) {
					// A Nest rule needs a status of exactly "connected". Otherwise the user is
					// offered the connection flow, and the type is stored only if they choose to
					// connect, with no reload here.
					if (NestManager.nestStatus==null || !NestManager.nestStatus.equals("connected")) {
						HomeCenter.alertWithCompletion(this, null, "Please connect with your Nest account before creating a Nest Rule.", "Cancel", "Connect with Nest", null, new CompletionHandler() {
							@Override
							public void handle(Object selButton) {
								if (selButton.equals("Connect with Nest")) {
									NestManager.connectWithNest(AddRuleActivity.this);
									selectedType = selection;
								}
							}
						});
						return;
					}
				}

				selectedType = selection;
				reloadData();
			}
			else if (selectedOption == RuleOption.Notification) {
				// Under Notification only row 3 reaches here, giving ordinal 0.
				selectedNotificationType = NotificationType.values()[position-3];
				reloadData();				
			}
			else {
				// Structure rows start at 6, so row 6 selects nestStructures index 0.
				selectedStructureIndex = position - 6;
				reloadData();
			}
		}	
	}
	
	
	void editRuleName() {
		HomeCenter.textAlertWithCompletion(this, "Enter rule name", null, 0, "Set", new CompletionHandler() {
			@Override
			public void handle(Object object) {
				// A null result means the dialog was cancelled. An empty name, or one that fails
				// the alphanumeric check, leaves the current name unchanged.
				if (object==null) return;
				String name = (String)object;
				if (name.length() > 0 && HomeCenter.validateAlphanumericString(name,AddRuleActivity.this)) {
					ruleName = name;
					reloadData();
				}
			}
		});		
	}
	
	
	void continueButtonAction() {
		// Checks run in a fixed order: name first, then the Notification option. That option takes
		// precedence over any rule type left selected from an earlier ControlDevice choice.
		if (ruleName == null) {
			HomeCenter.alert(this, "Please select rule name");
			return;
		}
		
		if (selectedOption == RuleOption.Notification) {
			if (selectedNotificationType == null) {
				HomeCenter.alert(this, "Please select notification type");
				return;
			}
			
	        Intent intent = new Intent(this, EditSensorRuleActivity.class);
	        // The sensor, notification and Nest editors receive the rule name under the "ruleUUID"
	        // key. Only the schedule path passes HomeCenter.pendingRule.uuid instead.
	        intent.putExtra("ruleUUID", ruleName);
	        // Enums are Serializable, so the channel is sent through putExtra's Serializable
	        // overload.
	        intent.putExtra("NotificationType", selectedNotificationType);
	        startActivity(intent);
	        finish();				
		}
		else if (selectedType == RuleType.Sensor) {
	        Intent intent = new Intent(this, EditSensorRuleActivity.class);
	        intent.putExtra("ruleUUID", ruleName);
	        startActivity(intent);
	        finish();
		}
		else if (selectedType == RuleType.TimeSchedule) {
			// A true result means the pending rule was created and its uuid goes to the editor;
			// false is reported as a duplicate name.
			boolean existed = HomeCenter.addPendingRuleWithName(ruleName);
			if (existed) {
		        Intent intent = new Intent(this, EditTimeRuleActivity.class);
		        intent.putExtra("ruleUUID", HomeCenter.pendingRule.uuid);
		        startActivity(intent);
		        finish();
			}
			else {
				HomeCenter.alert(this, "Name already exists. Please create a different name for this rule.");				
			}				
		}
		else if (selectedType == RuleType.NestTrigger) {
			// Until the Nest structures are loaded there is none to pick.
			if (selectedStructureIndex >= HomeCenter.nestStructures.size()) {
				HomeCenter.alert(this, "Please select a Nest home");
				return;
			}
			// The name only has to be unique among the chosen structure's rules, and the
			// comparison is exact and case-sensitive.
			for (NestRule rule : HomeCenter.nestStructures.get(selectedStructureIndex).rules) {
				if (rule.label.equals(ruleName)) {
					HomeCenter.alert(this, "Name already exists. Please create a different name for this rule.");				
					return;
				}
			}
			
	        Intent intent = new Intent(this, EditNestRuleActivity.class);
	        intent.putExtra("ruleUUID", ruleName);
			intent.putExtra("nestStructureIdx", selectedStructureIndex);
	        startActivity(intent);
	        finish();				
		}
		else {
			// Reached when ControlDevice was chosen without a rule type, or when no option was
			// chosen at all.
			HomeCenter.alert(this, "Please select rule type");
		}
	}
	
	class ListAdapter extends ArrayAdapter<Object> {
		
        public ListAdapter(Context context, List<String> items) {
           super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }
        
        /**
         * Each position gets its own view type, so a row is never recycled into a different
         * position. getView only shows headers and never hides them, so a shared view could
         * otherwise carry a stray header.
         */
        public int getViewTypeCount() {
            return getCount();
        }

        public int getItemViewType(int position) {
            return position;
	    }
        
        @NonNull
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
    		RelativeLayout headerLayout = (RelativeLayout)v.findViewById(R.id.relativeLayoutHeader);
    		TextView textViewHeader = (TextView)v.findViewById(R.id.textViewHeader);
            ImageView imageViewLeft = (ImageView)v.findViewById(R.id.imageViewLeft);
            TextView textViewTitle = (TextView)v.findViewById(R.id.textViewTitle);
            
            String item = (String)getItem(position);
			textViewTitle.setText(item);
            
            // Headers are picked by row label and mark the first row of each group. The rule-name
            // row shows the entered name instead of its label.
            if (item.equals("Rule name")) {
                headerLayout.setVisibility(View.VISIBLE);
                textViewHeader.setText("RULE NAME");
                textViewTitle.setText(ruleName != null && ruleName.length() > 0 ? ruleName : "");
            }
            else if (item.equals("Control a plug")) {
                headerLayout.setVisibility(View.VISIBLE);
            	textViewHeader.setText("WHAT DO YOU WANT TO DO?");
            }            
            else if (item.equals("Schedule")) {
                headerLayout.setVisibility(View.VISIBLE);
            	textViewHeader.setText("RULE TYPE");
            }            
            else if (item.equals("Push Notification")) {
                headerLayout.setVisibility(View.VISIBLE);
            	textViewHeader.setText("WHERE DO YOU WANT TO RECEIVE THE NOTIFICATION");
            }            
            
            int backRes = R.drawable.uncheck_icon;
            if (position >= 1 && position <= 2) {
            	RuleOption option = RuleOption.values()[position-1];
                imageViewLeft.setBackgroundResource(option == selectedOption ? R.drawable.check_icon : backRes);
       			// Copying the height into the width keeps the check icon square.
       			imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            else if (position >= 3 && position <= 5) {
            	int index = position - 3;
            	// Under Notification only index 0 is reached, because that list has a single row
            	// at 3.
            	if (selectedOption == RuleOption.ControlDevice) {
                	RuleType type = RuleType.values()[index];
                	imageViewLeft.setBackgroundResource(type == selectedType ? R.drawable.check_icon : backRes);
            	}
            	else {
            		NotificationType ntype = NotificationType.values()[index];
					imageViewLeft.setBackgroundResource(ntype == selectedNotificationType ? R.drawable.check_icon : backRes);                	
            	}
       			imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            else if (position >= 6) {
            	// Structure rows begin at 6, so row 7 is structure 1 and is checked when
            	// selectedStructureIndex is 1.
            	int structIndex = position - 6;
            	if (structIndex==0) {
            		headerLayout.setVisibility(View.VISIBLE);
            		textViewHeader.setText("NEST STRUCTURE");
            	}
            	imageViewLeft.setBackgroundResource(structIndex == selectedStructureIndex ? R.drawable.check_icon : backRes);
       			imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            
            return v;
        }
    }
}
