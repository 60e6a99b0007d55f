/*
 * Builds the settings screen as a single list of text labels whose membership depends on staging
 * mode and a developer preference, and routes each tap by comparing the tapped label's text.
 * onCreateView fills the list, and ListAdapter renders it, adding section headers, detail text and
 * the staging switch by matching the same strings. Actions either open activities or web pages, or
 * chain asynchronous iHomeAPI calls through CompletionHandler callbacks before showing alerts. The
 * labels are the shared key between list building, rendering and dispatch, so renaming one means
 * changing all three places.
 */
package com.cylevel.ihomecontrol;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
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

public class SettingsFragment extends Fragment {
	
	/**
	 * Row labels in display order; the same list backs the adapter and is indexed by click
	 * position, so a position maps straight to its label.
	 */
	private List<String> items;
	/**
	 * Kept so reloadData can retint the icon later; it stays null until onCreateView runs, which
	 * is why reloadData checks it.
	 */
	private ImageView imageViewCloudStatus;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// populate layout
		final View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		// set cloud status color
		imageViewCloudStatus = (ImageView) v.findViewById(R.id.imageViewCloudStatus);
		imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());
		// go to cloud status page when clicking corresponding image button
		((ImageButton) v.findViewById(R.id.imageButtonCloudStatus)).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	startActivity(new Intent(getActivity(), CloudStatusActivity.class));
            	// Opening the status page by hand also turns off the pending status-check alert
            	// flag.
            	CloudStatusAPI.setNeedToCheckStatusWithAlert(false);
             }
		});
		
		// configure list
		items = new ArrayList<String>();
		items.add("What's new");
		items.add("App Version");
		// The server row is added only in staging mode, shifting every later position by one;
		// dispatch compares labels rather than positions, so actions still match their rows.
		if (HomeCenter.isStagingMode()) {
			items.add("iHome Server");
		}
		items.add("Log Out of iHome Account");
		items.add("Edit iHome Account");
		items.add("Reset iHome Account Password");
		items.add("Sharing");
		items.add("Explore and Connect Third-party Products");
		items.add("Contact Support");
		items.add("Device Setup Help");
		items.add("Privacy Policy");
		items.add("Apps");
		items.add("Products");
		
		// Developer rows appear only when the stored preference is exactly "yes"; a null or any
		// other value leaves them out.
		String value = HomeCenter.getPreference("showDeveloperMode", false);
		if ((value != null) && (value.equals("yes"))) {
			items.add("Use Staging iHome Server");
			items.add("Reset notification devices");
		}
		
		ListView lv = (ListView) v.findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				// The position indexes items directly because the adapter below is built from this
				// same list in the same order.
				itemSelectedAction(items.get(position));
			}
		});
		
		// On a freshly inflated list there are no child views yet, so getChildAt(0) returns null
		// and the top offset falls back to 0.
		int index = lv.getFirstVisiblePosition();
		View firstVisibleView = lv.getChildAt(0);
		//getTop gives you the distance of the top of your cell from the top of the listview.
		int firstPositionTop = (firstVisibleView == null ? 0 : firstVisibleView.getTop());

		lv.setAdapter(new ListAdapter(getActivity(), items));
		lv.setSelectionFromTop(index, firstPositionTop);

		return v;
	}
	
	/**
	 * Posts to the main looper so callers on any thread can update the view; it does nothing if
	 * the view has not been created yet.
	 */
	void reloadData() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (imageViewCloudStatus != null) {
					imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());
				}
            }
      });
	}
		
	/**
	 * Log Out is matched with contains and the rest by exact text; labels with no branch, such as
	 * App Version, iHome Server and Use Staging iHome Server, do nothing when tapped, the last
	 * being driven by its own switch.
	 */
	private void itemSelectedAction(String item) {
		if (item.equals("What's new")) {
			startActivity(new Intent(getActivity(), WelcomeScreenActivity.class));
			FabricAnalytics.logEvent(FabricEvent.WhatsNew, null);
		}
		else if (item.contains("Log Out")) {
			logout();
			FabricAnalytics.logEvent(FabricEvent.Logout, null);
		}
		else if (item.equals("Edit iHome Account")) {
			Intent intent = new Intent(getActivity(), SignUpActivity.class);
			// SignUpActivity only checks that this extra is present, so any non-null value puts it
			// in edit mode.
			intent.putExtra("editFlag", "1");
			startActivity(intent);
		}
		else if (item.equals("Reset iHome Account Password")) {
			resetPassword();
		}
		else if (item.equals("Sharing")) {
			startActivity(new Intent(getActivity(), UsersActivity.class));
		}
		else if (item.equals("Explore and Connect Third-party Products")) {
			startActivity(new Intent(getActivity(), ThirdPartyActivity.class));
			AppRating.didVisitPartnersPage();
			FabricAnalytics.logEvent(FabricEvent.TPConnect, null);
		}
		else if (item.equals("Contact Support")) {
			contactSupport();
			FabricAnalytics.logEvent(FabricEvent.ContactSupport, null);
		}
		else if (item.equals("Device Setup Help")) {
			deviceSetupHelp();
			FabricAnalytics.logEvent(FabricEvent.DeviceSetupHelp, null);
		}
		else if (item.equals("Privacy Policy")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
		}
		else if (item.equals("Apps")) { 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APPS_URL)));
		}
		else if (item.equals("Products")) { 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRODUCTS_URL)));
		}
		else if (item.equals("Reset notification devices")) {
			iHomeAPI.resetNotificationDevices();
		}
	}
	
	private static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy_policy/";
	private static final String APPS_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";
	private static final String PRODUCTS_URL = "http://www.vendor.example/products/";
	
	private void deviceSetupHelp() {
		final String[] array = {"iSP5", "iSP6/iSP6X", "iSP8", "iSP100", "iSS50", "iSB01", "iSB02", "iSB04"};
		HomeCenter.singleChoiceAlertWithCompletion(getActivity(), "Please select device model:", array, new CompletionHandler() {
			@Override
			public void handle(Object object) {
				// The handler receives the chosen index into array; the combined iSP6/iSP6X entry
				// is reduced to iSP6X so the URL path has one segment, e.g. index 1 gives
				// .../product/iSP6X while index 0 gives .../product/iSP5.
				int selection = (Integer) object;
				String model = array[selection];
				if (model.contains("iSP6X")) {
					model = "iSP6X";
				}
				
				String url = String.format("https://www.vendor.example/support/product/%s", model);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
	
	private void logout() {
		// The device token is removed first, and only in its callback, whatever its result, is the
		// local session cleared, the start screen opened and the hosting activity finished.
		iHomeAPI.removeDeviceTokenWithCompletionHandler(new CompletionHandler() {
			@Override
			public void handle(Object object) {
				HomeCenter.logout();
				startActivity(new Intent(getActivity(), StartActivity.class));
				getActivity().finish();
			}
		});
	}
	
	public void contactSupport() {
		startActivity(new Intent(getActivity(), ContactSupportActivity.class));
	}
	
	private void resetPassword() {
		// Three asynchronous steps: fetch the account to learn its email, ask for confirmation
		// showing that email, then request the reset; an error at the first or last step is shown
		// as an alert and ends the chain.
		iHomeAPI.accountUserWithCompletionHandler(new CompletionHandler() {
			@Override
			public void handle(Object object) {
				String errorMessage = JSON.error(object);
				if (errorMessage != null) {
					HomeCenter.alert(getActivity(), errorMessage);
				}
				else {
					JSON json = new JSON(object);
					final String email = json.getString("email");
					
					HomeCenter.alertWithCompletion(getActivity(), "Reset iHome Account Password", email, "Cancel", "Reset", null, new CompletionHandler() {
						@Override
						public void handle(Object object) {
							// The dialog passes back the title of the tapped button, so only
							// "Reset" proceeds and Cancel does nothing.
							if (object.equals("Reset")){
								iHomeAPI.resetPassword(email, new CompletionHandler() {
									@Override
									public void handle(Object object) {
										String errorMessage = JSON.error(object);
										if (errorMessage != null) {
											HomeCenter.alert(getActivity(), errorMessage);
										}
										else {
											HomeCenter.alert(getActivity(), "Your password has been reset. You will be receiving an email with a link to a web page in which you can enter a new password.");
										}
									}
								});
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Renders each label into list_item, showing the header bar above the first row of each
	 * section and adding detail text or a switch on specific rows.
	 */
	class ListAdapter extends ArrayAdapter<Object> {

		public ListAdapter(Context context, List<String> List) {
			super(context, R.layout.list_item, R.id.textViewTitle, List.toArray());
		}

		@Override
		public int getViewTypeCount() {
			// Each position is its own view type (see getItemViewType), so a recycled view only
			// comes back to the same row; getView sets headers visible but never hides them, and
			// this keeps one row's header from showing on another.
			return getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.relativeLayoutHeader);
			TextView textViewHeader = (TextView) v.findViewById(R.id.textViewHeader);
			TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
			TextView textViewDetails = (TextView) v.findViewById(R.id.textViewDetails);
			
			String item = (String) getItem(position);
			textViewTitle.setText(item);
			
			// Rows that open a section show the header bar with that section's title above them.
			if (item.equals("What's new")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("ABOUT");
			}
			else if (item.contains("App Ver")) {
				textViewTitle.setFocusable(true);
				textViewDetails.setText(HomeCenter.appVersion());
			}
			else if (item.equals("iHome Server")) {
				textViewTitle.setFocusable(true);
				textViewDetails.setText("Staging");
			}
			else if (item.equals("Log Out of iHome Account")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("ACCOUNT SETTINGS");
			}
			else if (item.equals("Explore and Connect Third-party Products")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("THIRD-PARTY CONNECTIONS");
			}
			else if (item.equals("Contact Support")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("SUPPORT");
			}
			else if (item.equals("Apps")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("MORE FROM IHOME");
			}
			else if (item.equals("Use Staging iHome Server")) {
				layout.setVisibility(View.VISIBLE);
				textViewHeader.setText("DEVELOPMENT");
				
				Button button = (Button) v.findViewById(R.id.buttonSwitch);
				// The switch image reflects the current staging mode each time the row is drawn.
				button.setBackgroundResource(HomeCenter.isStagingMode() ? R.drawable.switch_on : R.drawable.switch_off);
				
				// The width is 1.6 times the layout height, e.g. a height of 50 px gives a width
				// of 80 px.
				button.getLayoutParams().width = (int) (button.getLayoutParams().height * 1.6);
				// set switch action
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turning staging off needs no confirmation: the preference is set to "no"
						// and the user is logged out.
						if (HomeCenter.isStagingMode()) {
							HomeCenter.setPreference("useStagingURL", "no", false);
							logout();
						}
						else {
							String text = "Please" + " enter password:";
							HomeCenter.textAlertWithCompletion(getActivity(), "Use Staging iHome Server", text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "Continue", new CompletionHandler() {
								@Override
								public void handle(Object object) {
									String password = (String) object;
									if (HomeCenter.md5(PRIVACY_POLICY_URL).substring(7, 13).equals(password)) {
										// A matching entry turns staging on and logs out; any
										// other entry leaves the preference unchanged and shows no
										// message.
										HomeCenter.setPreference("useStagingURL", "yes", false);
										logout();
									}
								}
							});
						}
					}
				});
				
				textViewTitle.setFocusable(true);
			}
			
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}
	}
}
