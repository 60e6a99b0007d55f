/*
 * Shows the users that devices are shared with, under a leading Add User row, and sends each tap
 * either to an invite prompt or to a detail screen. onResume fetches the shares into iHomeShares,
 * and reloadData turns them into the items list on the main thread. The adapter and the tap
 * handler both rely on row i (i ≥ 1) matching share i-1 in that array. Tapping row 0 first checks
 * for a connected device the user owns, then asks for an email; any other row passes its share as
 * a JSON string to UserDevicesActivity.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends AnalyticsActivity {
	/**
	 * Row captions: index 0 is the Add User row, followed by one email per share, so row i maps to
	 * share i-1.
	 */
	private List<String> items;
	/**
	 * Shares from the last successful fetch; while it is null the list shows only the Add User
	 * row.
	 */
	private JSON iHomeShares;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users);

		// list view
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				itemSelectedAction(position);
			}
		});

		// cancel button
		ImageButton cancelButton = (ImageButton) findViewById(R.id.imageButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// load data
		reloadData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// reload shares, then update the views
		iHomeAPI.sharesWithCompletionHandler(new CompletionHandler() {
			@Override
			public void handle(Object obj) {
				// A failed fetch leaves the previous shares and list in place.
				if (JSON.error(obj) == null) {
					iHomeShares = new JSON(obj);
					reloadData();
				}
			}
		});
	}

	/**
	 * Rebuilds items from iHomeShares and swaps in a fresh adapter, posting the work to the main
	 * looper because it is also called from the fetch callback; the list keeps its scroll
	 * position.
	 */
	private void reloadData() {
		Handler handler = new Handler(Looper.getMainLooper());	// need main thread
		handler.post(new Runnable() {
			public void run() {
				items = new ArrayList<String>();

				// first item is Add User
				items.add("Add User");

				if (iHomeShares != null) {
					for (int i=0; i<iHomeShares.length(); i++) {
						JSON share = new JSON(iHomeShares.get(i));
						items.add(share.getString("email"));
					}
				}

				// Records the first visible row and its pixel offset because setAdapter resets the
				// scroll; for example, row 3 scrolled 12px up gives top -12, which
				// setSelectionFromTop then restores.
				int index = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();

				// view adapter
				ListAdapter adapter = new ListAdapter(UsersActivity.this, items);
				listView.setAdapter(adapter);		// update list view content
				listView.setSelectionFromTop(index, top);
			}
		});
	}

	/**
	 * Maps a one-letter share status to a label; an unknown code gives an empty string, and a null
	 * status would throw.
	 */
	private String statusDescription(String status) {
		if (status.equals("P")) return "Pending";
		if (status.equals("A")) return "Accepted";
		if (status.equals("D")) return "Declined";
		if (status.equals("R")) return "Processing";
		if (status.equals("C")) return "Completed";
		return "";
	}

	class ListAdapter extends ArrayAdapter<Object> {
		public ListAdapter(Context context, List<String> items) {
			super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
		}

		/**
		 * With one view type per row, convertView is only reused for the same position, so a share
		 * row's visible description never carries into the Add User row, nor its header and icon
		 * the other way.
		 */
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

			RelativeLayout relativeLayoutHeader = (RelativeLayout) v.findViewById(R.id.relativeLayoutHeader);
			TextView textViewHeader = (TextView) v.findViewById(R.id.textViewHeader);
			ImageView imageViewLeft = (ImageView) v.findViewById(R.id.imageViewLeft);
			TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
			TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);

			// items
			String username = (String) this.getItem(position);
			textViewTitle.setText(username);

			// Rows are told apart by their text, not their index; any other row reads share
			// position-1, so iHomeShares must be non-null whenever the list has more than one row.
			if (username.equals("Add User")) {	// caption and icon for Add User
				relativeLayoutHeader.setVisibility(View.VISIBLE);
				textViewHeader.setText("iHome Cloud Users");
				imageViewLeft.setImageResource(R.drawable.add_icon);
				// Makes the icon square by matching its width to its height.
				imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
			} else {
				JSON share = new JSON(iHomeShares.get(position - 1));
				textViewDescription.setText(statusDescription(share.getString("status")));
				textViewDescription.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

	private void itemSelectedAction(int position) {
		if (position == 0) {
			boolean validDeviceFound = false;
			// Any connected device the user owns is enough; the loop does not stop at the first
			// match.
			for (iHomeDevice device : HomeCenter.validRemoteDevices) {
				if (device.connected && device.isOwner) {
					validDeviceFound = true;
				}
			}

			if (validDeviceFound) {
				addUser();
			}
			else {
				HomeCenter.alert(this, "There are no devices to share. Please add a device and try again.");
			}
		}
		else {
			// devices shared with selected user
			Intent showDetail = new Intent(UsersActivity.this, UserDevicesActivity.class);
			// Row 2, for example, opens share 1, the second share.
			JSON share = new JSON(iHomeShares.get(position - 1));
			showDetail.putExtra("iHomeShare", share.jsonString());
			startActivity(showDetail);
		}
	}

	private void addUser() {
		HomeCenter.textAlertWithCompletion(this, "Add User", "Enter user email to share with", 32, "Share", new CompletionHandler() {
			@Override
			public void handle(Object obj) {
				// A null result means the prompt closed without an email, so nothing happens.
				if (obj == null) return;
				String email = (String)obj;

				if (!iHomeAPI.isValidEmail(email)) {
					HomeCenter.alert(UsersActivity.this, "The email format is not valid. Please enter a valid email address.");
					return;
				}

				// share devices with selected user
				Intent showDetail = new Intent(UsersActivity.this, UserDevicesActivity.class);
				showDetail.putExtra("email", email);
				startActivity(showDetail);

				// report to Fabric
				FabricAnalytics.logEvent(FabricEvent.SharingUserInvite, null);
			}
		});
	}
}
