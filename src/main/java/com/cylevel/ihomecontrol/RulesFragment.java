/*
 * Shows time-schedule, sensor-trigger and Nest-trigger rules in one scrolling list, followed by a
 * footer row that holds a warning and an "Add a Rule" button. reloadData, always run on the main
 * thread, fetches the three UUID lists from HomeCenter and joins them, in that order, with a
 * "Footer" marker into a new adapter. The three lists are shared state: both the adapter and the
 * row click handler use their sizes to map a flat position back to its section. Tapping a rule row
 * flips its enabled state through an asynchronous cloud call, and shows the spinner while the call
 * runs. The call's completion sets hideSpinner, so the spinner is hidden only when reloadData next
 * runs.
 */
package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.ArrayMap;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RulesFragment extends Fragment {
	
	private ProgressBar spinner;
	private ListView listView;
	private TextView textView1, textView2;
	private ImageView imageViewCloudStatus;
	
	/**
	 * Placeholder views for the empty state. They are visible only when the list holds nothing but
	 * the footer.
	 */
	private ArrayList<View> emptyViews;
	/**
	 * Set by the completion of each toggle action. The next reloadData reads it and then clears
	 * it.
	 */
	private boolean hideSpinner = false;
	/**
	 * Cleared in reloadData, then set by getView when a rendered row has a sync or connection
	 * problem. The footer reads it when it is drawn, so it reflects only the rows rendered before
	 * the footer.
	 */
	private boolean warningFlag;
	
	/**
	 * The rows appear in this order: rules, then sensorRules, then nestRules. Click positions and
	 * section headers are computed from these sizes, so the sizes must match the adapter built
	 * from the same lists.
	 */
	private ArrayList<String> rules, sensorRules, nestRules;
	
	public static final String RULE_WARNING =
			"There was an error communicating with some of your devices. Please verify they are powered on, and within WiFi range.";
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rules, container, false);
		
		spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
		listView = (ListView) view.findViewById(R.id.listView1);
		imageViewCloudStatus = (ImageView) view.findViewById(R.id.imageViewCloudStatus);
		imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());
		
		/* Cloud status button */
		ImageButton cloudStatusButton = (ImageButton) view.findViewById(R.id.imageButtonCloudStatus);
		cloudStatusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CloudStatusActivity.class));
				CloudStatusAPI.setNeedToCheckStatusWithAlert(false);
			}
		});
		
		textView1 = (TextView) view.findViewById(R.id.textView1);
		textView2 = (TextView) view.findViewById(R.id.textView2);
		
		emptyViews = new ArrayList<View>();
		emptyViews.add(textView1);
		emptyViews.add(textView2);
		emptyViews.add(view.findViewById(R.id.imageView1));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position is shifted through each section in turn. With 3 rules, 2 sensor rules
				// and 1 Nest rule, position 4 fails the first test, becomes 1 and picks sensor
				// rule 1, then becomes -1 and skips Nest. Position 6, the footer, matches no
				// section.
				if (position < rules.size())
					timeScheduleCheckButtonAction(position);
				
				position = position - rules.size();
				
				if (position >= 0 && position < sensorRules.size())
					sensorTriggerCheckButtonAction(position);
					
				position = position - sensorRules.size();
				
				if (position >= 0 && position < nestRules.size())
					nestTriggerCheckButtonAction(position);
			}
		});
	
		reloadData();
		
		return view;
	}
	
	void reloadData() {
		// Posting to the main looper lets any thread call this, because every view is touched
		// inside the runnable. If the fragment has been detached, the runnable does nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null)
					return;
				
				// When remote devices are missing, the message is shown and the method returns.
				// Any previous adapter stays in place.
				if (!HomeCenter.remoteDevicesLoaded) {
					textView1.setText("iHome Cloud connection required to display rules. Please check your Internet service.");
					textView2.setVisibility(View.GONE);
					
					return;
				}
				
				if (HomeCenter.validRemoteDevices == null)
					return;
				
				textView1.setText("Rules help your devices help you.");
				imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());
				
				List<Object> list = new ArrayList<Object>();
				// Only time schedules are sorted, by name. Sensor and Nest rules keep the order
				// HomeCenter returns.
				rules = sortRules(HomeCenter.allRulesUUID());
				
				sensorRules = HomeCenter.allSensorRulesUUID();
				nestRules = HomeCenter.allNestRulesUUID();
				// Cleared before the new adapter is attached, because getView sets it again as
				// rows are drawn.
				warningFlag = false;

				list.addAll(rules);
				list.addAll(sensorRules);
				list.addAll(nestRules);
				// getView recognises the footer by comparing this exact string.
				list.add("Footer");
							
				// The first visible position and its pixel offset are saved before the adapter is
				// swapped. They are restored afterwards, so a reload does not scroll the list back
				// to the top.
				int position = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				int offset = (v == null) ? 0 : v.getTop();
				
				ListAdapter adapter = new ListAdapter(activity, list);
				listView.setAdapter(adapter);

				listView.setSelectionFromTop(position, offset);

				for (View view: emptyViews) {
					// The footer is always present, so a size above 1 means at least one rule
					// exists.
					view.setVisibility(list.size() > 1 ? View.GONE : View.VISIBLE);
				}
				
				if (rules.size() > 0 || sensorRules.size() > 0 || nestRules.size() > 0) {
					// The count is reported only when at least one rule exists.
					AppRating.setNumberOfRules(rules.size() + sensorRules.size() + nestRules.size());
				}
				
				if (hideSpinner) {
					spinner.setVisibility(View.INVISIBLE);
					hideSpinner = false;
				}
			}
		});
	}
	
	/* Private */

	private ArrayList<String> sortRules(ArrayList<String> rules) {
		// Maps each rule UUID to its name so the UUIDs can be sorted by name. Two rules may share
		// a name, and both stay.
		final Map<String, String> map = new ArrayMap<String, String>();
		ArrayList<String> sortedRules = new ArrayList<String>();
		
		for (String uuid: rules) {
			// Sorting compares names by lower case, so "alarm" comes before "Bedroom".
			// Collections.sort is stable, so rules with equal names keep their input order.
			iHomeRule rule = HomeCenter.ruleWithUUID(uuid);
			map.put(uuid, rule.name);
			sortedRules.add(uuid);
		}
		
		Collections.sort(sortedRules, new Comparator<String>() {

			@Override
			public int compare(String s1, String s2) {
				return map.get(s1).toLowerCase().compareTo(map.get(s2).toLowerCase());
			}
		});
	
		return sortedRules;
	}
	
	/**
	 * Each row gets its own view type: the type count equals the item count and the type is the
	 * position. A recycled view therefore only returns to the same position. This matters because
	 * getView switches headers, the footer and descriptions on but never switches them off.
	 */
	class ListAdapter extends ArrayAdapter<Object> {
		
		public ListAdapter(Context context, List<Object> transactions) {
            // The base adapter first writes each item's text, its UUID, into textViewTitle.
            // getView then overwrites it for rule rows.
            super(context, R.layout.list_item, R.id.textViewTitle, transactions.toArray());
        }
		
		@Override
		public int getViewTypeCount() {
			return getCount();
		}
		
	    @Override
	    public int getItemViewType(int position) {
	    	return position;
	    }

	    @NonNull
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View view = super.getView(position, convertView, parent);
	        
	        RelativeLayout relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeader);
	        TextView textViewHeader = (TextView) view.findViewById(R.id.textViewHeader);
	       
	        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
	        ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
	        Button buttonSwitch = (Button) view.findViewById(R.id.buttonSwitch);
	        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
	        
	        // Every item is a String, either a rule UUID or the footer marker.
	        String ruleUUID = (String) getItem(position);
			if (ruleUUID.equals("Footer")) {
				view.findViewById(R.id.relativeLayoutFooter).setVisibility(View.VISIBLE);
				view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
				
				TextView textViewFooter = (TextView) view.findViewById(R.id.textViewFooter);
				textViewFooter.setText(warningFlag ? RULE_WARNING : "");

				if (warningFlag) {
					ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonCheck);
					imageButton.setVisibility(View.VISIBLE);
					imageButton.setBackgroundResource(R.drawable.warning_icon);
					// Makes the warning icon square, sized to the left image's height.
					imageButton.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
				}
				
				LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
				// The footer view only comes back for the footer position, so this check stops a
				// second "Add a Rule" button from being added when that view is rebound.
				if (linearLayout.getChildCount() != 0) {
					return view;
				}
				
				Button button = HomeCenter.newButton(getActivity().getApplicationContext(),
						"Add a Rule", R.color.green);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				int margin = HomeCenter.dipToPixels(15);
				params.setMargins(margin, margin, margin, margin);
				
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AddRuleActivity.class);
						startActivity(intent);
					}
				});
				
				linearLayout.addView(button, params);
				return view;
			}
			
	        // The section is chosen by position range. The first row of each section shows that
	        // section's header.
	        if (position < rules.size()) {
	        	if (position == 0) {
	        		relativeLayoutHeader.setVisibility(View.VISIBLE);
					textViewHeader.setText("TIME SCHEDULES");
	        	}
	    		
				final iHomeRule rule = HomeCenter.ruleWithUUID(ruleUUID);
	    		
	        	textViewTitle.setText(rule.name);

	        	textViewDescription.setVisibility(View.VISIBLE);
	        	textViewDescription.setText(rule.timeScheduleDescription());
				
	        	/* Image on the left: check/uncheck */
				imageViewLeft.setBackgroundResource(rule.enabled ? R.drawable.check_icon : R.drawable.uncheck_icon);
				
				// Sets the width equal to the layout height, so the check icon is square.
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
				
				/* Button on the right: info/warning */
				boolean connected = HomeCenter.isRuleSynced(ruleUUID) && HomeCenter.checkRuleDevicesConnected(ruleUUID);
				
				buttonSwitch.setBackgroundResource(connected ? R.drawable.info_icon : R.drawable.warning_icon);
				if (!connected)
					warningFlag = true;
			
				buttonSwitch.getLayoutParams().width = buttonSwitch.getLayoutParams().height;

				buttonSwitch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						infoButtonAction(rule);
					}
				});
	        }
	        else if (position < rules.size()+sensorRules.size()) {
	        	if (position - rules.size() == 0) {
	        		relativeLayoutHeader.setVisibility(View.VISIBLE);
					textViewHeader.setText("SENSOR TRIGGERS");
	        	}
	        	
				final iHomeDevice sensor = HomeCenter.sensorWithRuleUUID(ruleUUID);
				final SensorRule rule = sensor.sensorRuleWithUUID(ruleUUID);
				
				textViewTitle.setText(rule.label);
				
				textViewDescription.setVisibility(View.VISIBLE);
				textViewDescription.setText(sensor.name);
				
				/* Image on the left: check/uncheck */
				imageViewLeft.setBackgroundResource(rule.enabled ? R.drawable.check_icon : R.drawable.uncheck_icon);
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
				
				// A sensor rule that allowEditRule rejects gets no icon and no click listener on
				// its right-hand button.
				if (allowEditRule(rule)) {
					/* Button on the right: info/warning */
					boolean connected = sensor.isConnected() && HomeCenter.checkDevicesConnected(rule.devices);
					buttonSwitch.setBackgroundResource(connected ? R.drawable.info_icon : R.drawable.warning_icon);
					if (!connected)
						warningFlag = true;
				
					buttonSwitch.getLayoutParams().width = buttonSwitch.getLayoutParams().height;

					buttonSwitch.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							infoButtonAction(rule);
						}
					});
				}
			}
	        else {
	        	if (position - (rules.size()+sensorRules.size()) == 0) {
	        		relativeLayoutHeader.setVisibility(View.VISIBLE);
					textViewHeader.setText("NEST TRIGGERS");
	        	}
	        	
				final NestStructure structure = HomeCenter.nestStructureWithRuleUUID(ruleUUID);
				final NestRule rule = structure.ruleWithUUID(ruleUUID);
				
				textViewTitle.setText(rule.label);
				
				textViewDescription.setVisibility(View.VISIBLE);
				textViewDescription.setText(structure.name);				
				
				imageViewLeft.setBackgroundResource(rule.enabled ? R.drawable.check_icon : R.drawable.uncheck_icon);
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

				// Nest rows check only the rule's devices. There is no structure-level connection
				// check.
				boolean connected = HomeCenter.checkDevicesConnected(rule.devices);
				buttonSwitch.setBackgroundResource(connected ? R.drawable.info_icon : R.drawable.warning_icon);
				if (!connected)
					warningFlag = true;

				buttonSwitch.getLayoutParams().width = buttonSwitch.getLayoutParams().height;

				buttonSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoButtonAction(rule);
					}
				});
	        }
	        
	        return view;
	    }
	}
	
	/**
	 * Returns false only when the single condition's property is "battery" or "autohealthcheck". A
	 * rule with zero or several conditions is always editable.
	 */
	private boolean allowEditRule(SensorRule rule) {
		if (rule.conditions.length() == 1) {
			JSON condition = new JSON(rule.conditions.get(0));
			String property = condition.getString("property");

			if (property.equals("battery") || property.equals("autohealthcheck"))
				return false;
		}

		return true;
	}
	

	/* Actions */
	
	private void infoButtonAction(iHomeRule rule) {
		Intent intent = new Intent(getActivity(), EditTimeRuleActivity.class);
		intent.putExtra("ruleUUID", rule.uuid);
		startActivity(intent);
	}
	
	private void infoButtonAction(SensorRule rule) {
		Intent intent = new Intent(getActivity(), EditSensorRuleActivity.class);
		intent.putExtra("ruleUUID", rule.uuid);
		startActivity(intent);
	}
	
	private void infoButtonAction(NestRule rule) {
		Intent intent = new Intent(getActivity(), EditNestRuleActivity.class);
		intent.putExtra("ruleUUID", rule.uuid);

		// Finds the structure's index in HomeCenter.nestStructures by thngID. If no entry matches,
		// the loop ends with idx equal to the list size.
		NestStructure structure = HomeCenter.nestStructureWithRuleUUID(rule.uuid);
		int idx;
		for (idx = 0; idx < HomeCenter.nestStructures.size(); idx++)
			if (HomeCenter.nestStructures.get(idx).thngID.equals(structure.thngID))
				break;
		intent.putExtra("nestStructureIdx", idx);

		startActivity(intent);
	}
	
	/**
	 * Unlike the sensor and Nest toggles, this one does not flip the local flag. It sends the
	 * negated value to HomeCenter.updateRule, and keeps a copy of the rule in pendingRule until
	 * the call completes.
	 */
	private void timeScheduleCheckButtonAction(int position) {
		spinner.setVisibility(View.VISIBLE);
		String ruleUUID = rules.get(position);
		iHomeRule rule = HomeCenter.ruleWithUUID(ruleUUID);
		
		// Keep a copy of the rule while the cloud update is pending.
		HomeCenter.pendingRule = rule.copy();
		
		HomeCenter.updateRule(ruleUUID, !rule.enabled, new CompletionHandler() {
			
			@Override
			public void handle(final Object object) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						// pendingRule is cleared on both success and failure.
						HomeCenter.pendingRule = null;
						String error = JSON.error(object);
						if (error != null)
							HomeCenter.alert(getActivity(), error);

						// The list is not reloaded here. The spinner disappears on the next
						// reloadData.
						hideSpinner = true;
					}
				});
			}
		});
	}
	
	private void sensorTriggerCheckButtonAction(int position) {
		spinner.setVisibility(View.VISIBLE);
		iHomeDevice sensor = HomeCenter.sensorWithRuleUUID(sensorRules.get(position));
		// Flips the local flag first, because the sensor's whole rule set is uploaded from its
		// in-memory rules. A failed upload flips it back.
		final SensorRule rule = sensor.sensorRuleWithUUID(sensorRules.get(position));
		rule.enabled = !rule.enabled;
			
		sensor.updateSensorRulesWithCompletionHandler(new CompletionHandler() {
			
			@Override
			public void handle(final Object object) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						String error = JSON.error(object);
						if (error != null) {
							// Undoes the optimistic flip made before the upload.
							rule.enabled = !rule.enabled;
							HomeCenter.alert(getActivity(), error);
						}

						hideSpinner = true;
					}
				});
			}
		});
	}
	
	private void nestTriggerCheckButtonAction(int position) {
		spinner.setVisibility(View.VISIBLE);
		String ruleUUID = nestRules.get(position);
		NestStructure structure = HomeCenter.nestStructureWithRuleUUID(ruleUUID);
		final NestRule rule = structure.ruleWithUUID(ruleUUID);
		// Flipped locally before the structure's schedule is uploaded, and back if that fails.
		rule.enabled = !rule.enabled;
			
		structure.updateScheduleWithCompletionHandler(new CompletionHandler() {
			
			@Override
			public void handle(final Object object) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						String error = JSON.error(object);
						if (error != null) {
							rule.enabled = !rule.enabled;
							HomeCenter.alert(getActivity(), error);
						}

						hideSpinner = true;
					}
				});
			}
		});
	}
}
