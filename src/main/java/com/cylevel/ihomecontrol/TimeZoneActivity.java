/*
 * Lets the user pick a new time zone for one device by searching the platform's time zone IDs. The
 * search field starts with the city part of the device's current zone, each edit rebuilds the list
 * of matches, and tapping a match sends it as the device's "timezone" property. The screen closes
 * on success or shows the error and stays open.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneActivity extends AnalyticsActivity {

	private iHomeDevice device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_zone);
		
		// Get device
		device = HomeCenter.deviceWithThngID(getIntent().getStringExtra("thngID"));
		
		// Set device specific time zone text
        EditText editText1 = (EditText) findViewById(R.id.editText1);
        
        // Keeps the last path segment with underscores as spaces, so "America/New_York" gives "New
        // York".
        String[] split = device.timeZone.replace("_", " ").split("/");
        String name = split[split.length - 1];
        // The text is set before the watcher is attached, so it triggers no search; the explicit
        // first refresh covers that.
        editText1.setText(name);
        
		// Catch time zone search text edits
		editText1.addTextChangedListener(new TextWatcher() {
			
			@Override public void afterTextChanged(Editable s) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshList();
			}
			
		});
	
		// Do a first list refresh
		refreshList();
		
	}
	
	void refreshList () {
		
		// Extract search string
		EditText editText1 = (EditText) findViewById(R.id.editText1);
		// Spaces become underscores to match the ID form, so typing "new york" finds
		// "America/New_York"; the match is a case-insensitive substring test.
		String text = editText1.getText().toString().trim().replace(" ", "_");
		
		// Search into time zones
		ArrayList<String> items = new ArrayList<String>();
		// An empty search leaves the list empty rather than showing every zone.
		if (text.length() > 0) {
			
			String timeZones[] = TimeZone.getAvailableIDs();
			// Only IDs containing "/" are kept, which getView relies on to find at least two
			// segments.
			for (int i = 0; i < timeZones.length; i++)
				if (timeZones[i].contains("/") && timeZones[i].toLowerCase().contains(text.toLowerCase()))
					items.add(timeZones[i]);
			
		}
		
		// Process results
		ListView listView = (ListView) findViewById(R.id.listView1);
		// The listener is replaced on each refresh so that it reads the items list built in this
		// call.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Update device property
				EvrythngAPI.updateDeviceProperty(device, "timezone", items.get(position), new CompletionHandler() {
					@Override public void handle(Object result) {
						
						// Handle errors or fall through
						String error = JSON.error(result);
						if (error != null) HomeCenter.alert(TimeZoneActivity.this, error);
						else finish();
						
					} } );
				
			}} );
		
		int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
		listView.setAdapter(new ListAdapter(TimeZoneActivity.this, items));
		listView.setSelectionFromTop(index, top);
		
	}
	
	@SuppressWarnings("hiding")
	class ListAdapter extends ArrayAdapter<Object> {
		
		public ListAdapter(Context context, List<String> items) {
			super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuse native view
			View view = super.getView(position, convertView, parent);
			
			// Update view
			TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
	        
	        String timeZone = (String) getItem(position);
	        String[] split = timeZone.replace("_", " ").split("/");
	        // For example "America/Argentina/Buenos_Aires" shows "Buenos Aires, Argentina
	        // (America)" and "Europe/Paris" shows "Paris (Europe)".
	        String format = String.format("%s (%s)", split[1], split[0]);
	        if (split.length == 3) format = String.format("%s, %s (%s)", split[2], split[1], split[0]);
			textViewTitle.setText(format);
			
			return view;
		}
	}
}
