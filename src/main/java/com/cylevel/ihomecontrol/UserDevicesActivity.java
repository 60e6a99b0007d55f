/*
 * Picks which devices to share with another user, either for a new share to the email passed in or
 * to edit an existing share passed as the "iHomeShare" JSON. The list holds the owned devices plus
 * any already shared; each tap toggles a device in sharedThngIDs, and reloadData redraws the
 * checkmarks from that list. Done sends the selection to the share or update call, and an existing
 * share also gets a footer row whose button deletes it. Each request ends in handleResult, which
 * closes the screen or shows the error.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class UserDevicesActivity extends AnalyticsActivity {

	/**
	 * The current selection, seeded from the existing share's devices and toggled by taps.
	 */
	private List<String> sharedThngIDs;
	private ProgressBar progressBar;
	private ArrayList<String> items;
	/**
	 * Thng IDs in row order; row positions index into this list, and the footer, when present,
	 * sits one past its end.
	 */
	private List<String> allThngIDs;
	/**
	 * Non-null only in existing-share mode, which is when no email is given.
	 */
	private JSON iHomeShare;
	private String email;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_devices);
        
        // Progress UI
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        
        // Pick out sharing options
        email = getIntent().getStringExtra("email");
        
        // Update mode, collect existing thngIDs
        sharedThngIDs = new ArrayList<String>();
        // Without an email the screen edits an existing share, so that share's devices start
        // checked.
        if (email == null)
        {
        	// Grab sharing object and continue
        	iHomeShare = new JSON(getIntent().getStringExtra("iHomeShare"));
        	JSON devices = iHomeShare.getJSON("devices");
        	for (int i = 0; i < devices.length(); i++)
        		sharedThngIDs.add((String) devices.get(i));
        }
        
		// Setup interactions
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemSelectedAction(position);
			}
		});
		
		// Button presses
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doneButtonAction();
			}
		});
		
		ImageButton imageButtonCancel = (ImageButton) findViewById(R.id.imageButtonCancel);
		imageButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		reloadData();
	}

	private void reloadData() {
			
		// Make sure we run on main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {

				// Compile all thng IDs
				allThngIDs = new ArrayList<String>();
    	        for (iHomeDevice device : HomeCenter.validRemoteDevices) {
    	            // Only devices this user owns are offered from the remote device list.
    	            if (device.isOwner) { allThngIDs.add(device.thngID); }
    	        }
    	        
    	        // Make sure we add any previously shared device, even though we are now not the owner
        		for (String sharedThngID : sharedThngIDs) {
        			// Shared IDs missing from the owned list are appended after it, so a device
        			// still in the share shows up even when it is no longer owned.
        			boolean exists = false;
        			for (String thngID : allThngIDs)
        				if (thngID.equals(sharedThngID))
        					exists = true;
        			
        			if (!exists)
        				allThngIDs.add(sharedThngID);
        		}
    	        
    	        // Create list names
    	        items = new ArrayList<String>();
    	        for (String thngID : allThngIDs) {
    	        	iHomeDevice device = HomeCenter.deviceWithThngID(thngID);
    	            // Devices unknown to HomeCenter get a generic label.
    	            items.add(device == null ? "(Remote device)" : device.name);
    	        }
    	        
    	        // Add delete button cell in existing share mode
    	        if (iHomeShare != null)
    	        	items.add("Footer");
    	        
    	        // Reload table (but avoid scrolling)
    			int index = listView.getFirstVisiblePosition();
    	        View v = listView.getChildAt(0);
    	        int top = (v == null) ? 0 : v.getTop();
    			ListAdapter adapter = new ListAdapter(UserDevicesActivity.this, items);
    			listView.setAdapter(adapter);
    			listView.setSelectionFromTop(index, top);
	        
			}
    	    
		});
	}
	
	protected void itemSelectedAction(int position) {
		
		// Check if user is trying to change devices of a shared iHome Control device instead of using the shared list
		String thngID = allThngIDs.get(position);
		// Devices already in the existing share cannot be toggled here; the check is a substring
		// search over the serialized device array, and it returns before the selection changes.
		if (iHomeShare != null && iHomeShare.getJSON("devices").jsonString().contains(thngID))
		{
			HomeCenter.alert(this, "Please note: If you would like to change the devices shared with the user, please remove the 'Share' to that user and then re-add the user.");
			return;
		}
		
		// Toggle selection marker
		boolean found = false;
		for (String existingThngID : sharedThngIDs) {
			if (thngID.equals(existingThngID)) {
				// Breaking right after the removal keeps the for-each from advancing over the
				// changed list.
				sharedThngIDs.remove(existingThngID);
				found = true;
				break;
			}
		}
			
		// Add to shares
		if (!found)
			sharedThngIDs.add(thngID);
		
		// Update cell
		reloadData();	
	}
	
	private void doneButtonAction() {
		
		// Start progress
		progressBar.setVisibility(View.VISIBLE);
		// An email means a new share to that address; otherwise the existing share's id is updated
		// with the selection.
		if (email != null)
		{
			iHomeAPI.shareDevicesWithUser(sharedThngIDs, email, new CompletionHandler() {
				@Override  public void handle(Object result) {
					handleResult(result);
				}
			});
		}
		else
		{
			iHomeAPI.updateShareIDAddDevices(iHomeShare.getInt("id"), sharedThngIDs, new CompletionHandler() {
				@Override public void handle(Object result) {
					handleResult(result);
				}
			});
		}
	}
	
	private void handleResult(Object result) {
		
		// Hiding goes through the main looper so it runs on the UI thread whichever thread
		// delivers the result.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
		
		// A non-null error string keeps the screen open with an alert; otherwise the request
		// succeeded and the screen closes.
		String errorString = JSON.error(result);
		if (errorString != null) {
			HomeCenter.alert(UserDevicesActivity.this, errorString);
		} else {
			finish();
		}
		
	}

	protected void removeAllDevices() {
		
		progressBar.setVisibility(View.VISIBLE);
		// The screen closes once the share is deleted; an error is shown instead.
		iHomeAPI.deleteShareID(iHomeShare.getInt("id"), new CompletionHandler() {
			@Override public void handle(Object result) {
				handleResult(result);
			}
		});
		
	}
	
	@SuppressWarnings("hiding")
	class ListAdapter extends ArrayAdapter<Object> {
		
		public ListAdapter(Context context, List<String> items) {
			super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
		}
		
		/**
		 * There is one view type per position, so the footer's view is only recycled for the
		 * footer row and the button-count check below holds for each row.
		 */
		@Override public int getViewTypeCount() {
			return getCount();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			// Reuse native view
			View view = super.getView(position, convertView, parent);
        	
        	// Set cell title
        	RelativeLayout relativeLayoutFooter = (RelativeLayout) view.findViewById(R.id.relativeLayoutFooter);
        	TextView textViewFooter = (TextView) view.findViewById(R.id.textViewFooter);
        	
        	ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
			TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			String item = (String) getItem(position);
			textViewTitle.setText(item);
			
			// The "Footer" marker item turns its row into the remove-share footer instead of a
			// device row.
			if (item.equals("Footer"))
			{
				view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
				relativeLayoutFooter.setVisibility(View.VISIBLE);
				textViewFooter.setText("");
					
				// Make sure button is only added once
				LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
				// The row view can be reused for this position, so the button is only added while
				// the container is still empty.
				if (linearLayoutButtons.getChildCount() == 0) {
					
					Button button = HomeCenter.newButton(getApplicationContext(), "Remove Share", R.color.red);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int small = HomeCenter.dipToPixels(15);
			        params.setMargins(small, small, small, small);
			        button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			        	removeAllDevices();
			        } });
			
			        linearLayoutButtons.addView(button, params);
				
				}
				
			}
			else
			{
				
				// Device rows share positions with allThngIDs, because items was built from it in
				// the same order.
				String thngID = allThngIDs.get(position);

				// Show checkmark if device is in the share list
				boolean isShared = false;
				for (String shared : sharedThngIDs) if (thngID.equals(shared)) isShared = true;
				imageViewLeft.setBackgroundResource(isShared ? R.drawable.check_icon : R.drawable.uncheck_icon);
				// The width copies the height to keep the check icon square.
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
				
			}
			
			return view;
		}
		
		@Override public int getItemViewType(int position) {
			return position;
		}
		
	}
}
