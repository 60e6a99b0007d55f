/*
 * Shows one device's settings and actions as a list, for the device named by the "thngID" intent
 * extra. onCreate looks the device up through HomeCenter, builds a fixed list of row labels and
 * binds it to ListAdapter. A tap on a row is routed by its label string in itemSelectedAction, and
 * getView styles each row by the same labels. So a label has to be changed in both places at once.
 * While the screen is resumed, periodic updates call reloadData, which fetches the device again
 * and redraws the rows. The Footer row carries buttons for adding a rule, removing the device and,
 * on some models, remote control pairing.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditDeviceActivity extends AnalyticsActivity
{
    /**
     * Current snapshot of the device. reloadData replaces it, and callbacks change its powerState
     * and name in place after a successful request.
     */
    private iHomeDevice device;
    private ListView listView;
    /**
     * Kept from the intent so reloadData can look the device up again on each refresh.
     */
    private String thngID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);

        Intent intent = getIntent();
        thngID = intent.getStringExtra("thngID");

        // When no device has this id the screen closes before any view is bound, so the rest of
        // the class can assume device is set.
        this.device = HomeCenter.deviceWithThngID(thngID);

        if (device == null)
        {
            finish();
            return;
        }

        // List order is row order. getView gives position 1 the STATISTICS header, so that header
        // sits on "Historical Consumption" for iSP8 and on "Power Usage History" for other models.
        final List<String> items = new ArrayList<>();

        items.add("Device");
        if (device.model().equals("iSP8"))
        {
            items.add("Historical Consumption");
        }
        items.add("Power Usage History");
        items.add("Device Name");
        items.add("Service Type");
        items.add("Time Zone");
        items.add("Firmware Version");
        items.add("Check for update");
        items.add("Footer");

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The position indexes the same list the adapter was built from, so it maps
                // straight to the tapped label.
                EditDeviceActivity.this.itemSelectedAction(items.get(position));
            }
        });

        ListAdapter adapter = new ListAdapter(this, items);
        listView.setAdapter(adapter);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditDeviceActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each update response triggers reloadData. The updates are stopped in onPause, so the
        // rows are not refreshed while the screen is hidden.
        HomeCenter.startPeriodicUpdates(false, new CompletionHandler()
        {
            public void handle(Object response)
            {
                EditDeviceActivity.this.reloadData();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        HomeCenter.stopPeriodicUpdates();
    }

    /**
     * Posts to the main looper because the callbacks that call this may arrive off the UI thread,
     * and the views may only be touched on the main thread. invalidateViews redraws the visible
     * rows from the new device without rebuilding the adapter.
     */
    private void reloadData()
    {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EditDeviceActivity.this.device = HomeCenter.deviceWithThngID(thngID);
                // A device removed elsewhere leaves nothing to show, as in onCreate.
                if (device == null)
                {
                    finish();
                    return;
                }
                listView.invalidateViews();
            }
        });
    }

    /**
     * Routes a tap by its row label. Labels with no branch here, such as "Firmware Version" and
     * "Footer", do nothing when tapped.
     */
    private void itemSelectedAction(String item)
    {
        if (item.equals("Device"))
        {
            // Asks for the opposite of the current power state. The local flag is flipped only
            // when the response carries no error, so a failed request leaves the row showing the
            // old state.
            EvrythngAPI.enableDevice(device, !device.powerState, new CompletionHandler()
            {
                public void handle(Object response)
                {
                    if (JSON.error(response) == null)
                    {
                        device.powerState = !device.powerState;
                        reloadData();
                    }
                }
            });
        }

        else if (item.equals("Device Name"))
        {
            editDeviceName();
        }
        else if (item.equals("Service Type"))
        {
            Intent intent = new Intent(this, ServiceTypeActivity.class);
            intent.putExtra("thngID", device.thngID);
            startActivity(intent);
        }
        else if (item.equals("Time Zone"))
        {
            Intent intent = new Intent(this, TimeZoneActivity.class);
            intent.putExtra("thngID", thngID);
            startActivity(intent);
        }
        else if (item.equals("Power Usage History"))
        {
            Intent intent = new Intent(this, PowerUsageHistoryActivity.class);
            intent.putExtra("thngID", thngID);
            startActivity(intent);

            // Logs the analytics event after the history screen is started, with the device type
            // name as its only attribute.
            Map<FabricAttribute, Object> attributes = new HashMap<>();
            attributes.put(FabricAttribute.Type, device.deviceType().name());
            FabricAnalytics.logEvent(FabricEvent.StateHistory, attributes);
        }
        else if (item.equals("Historical Consumption"))
        {
            Intent intent = new Intent(this, HistoricalDataActivity.class);
            intent.putExtra("thngID", thngID);
            startActivity(intent);
        }
        else if (item.equals("Check for update"))
        {
            // The completion handler ignores the response, so this method only starts the check
            // and logs the manual-update event.
            iHomeAPI.checkFirmwareUpdateForDevice(EditDeviceActivity.this, device, false, new CompletionHandler()
            {
                public void handle(Object response) {}
            });

            Map<FabricAttribute, Object> attributes = new HashMap<>();
            attributes.put(FabricAttribute.Type, device.deviceType().name());
            FabricAnalytics.logEvent(FabricEvent.FirmwareUpdateManual, attributes);
        }
    }

    /**
     * Prompts for a new name and stops quietly, with no request sent, on a null response, an empty
     * string or the current name. For example, renaming "Lamp" to "Lamp" stops at the equality
     * check. The alphanumeric and uniqueness checks then run in that order, and the new name is
     * stored locally only after the server update succeeds.
     */
    void editDeviceName()
    {
        HomeCenter.textAlertWithCompletion(this, "Rename \"" + device.name + "\":", "Enter a new name", 0, "Rename", new CompletionHandler()
        {
            public void handle(Object response)
            {
                if (response == null) return;

                // The name is final so the nested update callback can capture it and store it on
                // success.
                final String name = (String)response;

                if (name.length() <= 0) return;
                if (name.equals(device.name)) return;

                if (HomeCenter.validateAlphanumericString(name, EditDeviceActivity.this) == false) return;
                if (HomeCenter.validateUniqueDeviceName(name, EditDeviceActivity.this) == false) return;

                EvrythngAPI.updateDeviceName(device, name, new CompletionHandler()
                {
                    public void handle(Object response)
                    {
                        String error = JSON.error(response);
                        if (error != null)
                        {
                            HomeCenter.alert(EditDeviceActivity.this, error);
                        }
                        else
                        {
                            device.name = name;
                            reloadData();
                        }
                    }});
            }});
    }

    /**
     * A null response closes this screen, a "Cancel" response is dropped silently, and any other
     * string is shown to the user as an alert.
     */
    private void hideDeviceAction()
    {
        HomeCenter.alertRemoveDeviceWithCompletion(this, device, new CompletionHandler()
        {
            public void handle(Object response)
            {
                if (response == null)
                {
                    EditDeviceActivity.this.finish();
                }
                else if (!response.equals("Cancel"))
                {
                    HomeCenter.alert(EditDeviceActivity.this, (String) response);
                }
            }});
    }

    /**
     * Pairing is refused locally when the device is offline. Otherwise the "_startRfPairing"
     * action is sent, and only after it succeeds does RemoteControlActivity open with status
     * "init".
     */
    private void initiateRemoteControlPairing()
    {
        if (!device.connected)
        {
            HomeCenter.alert(this, "Device is not currently connected");
        }
        else
        {
            EvrythngAPI.updateDeviceSendAction(device, "_startRfPairing", new CompletionHandler()
            {
                public void handle(Object response)
                {
                    String error = JSON.error(response);
                    if (error != null)
                    {
                        HomeCenter.alert(EditDeviceActivity.this, error);
                    }
                    else
                    {
                        Intent intent = new Intent(EditDeviceActivity.this, RemoteControlActivity.class);
                        intent.putExtra("thngID", device.thngID);
                        intent.putExtra("status", "init");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Needs the device to be connected and to have at least one paired button. The
     * "_deleteRfPairing" action must succeed before RemoteControlActivity opens with status
     * "remove".
     */
    private void removeRemoteControlPairing()
    {
        if (!device.connected)
        {
            HomeCenter.alert(this, "Device is not currently connected");
        }
        else if (device.num_paired_buttons == 0)
        {
            HomeCenter.alert(this, "Device is not currently paired with a remote control");
        }
        else
        {
            EvrythngAPI.updateDeviceSendAction(device, "_deleteRfPairing", new CompletionHandler()
            {
                public void handle(Object response)
                {
                    String error = JSON.error(response);
                    if (error != null)
                    {
                        HomeCenter.alert(EditDeviceActivity.this, error);
                    }
                    else
                    {
                        Intent intent = new Intent(EditDeviceActivity.this, RemoteControlActivity.class);
                        intent.putExtra("thngID", device.thngID);
                        intent.putExtra("status", "remove");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Each row gets its own view type, because getViewTypeCount returns the item count and
     * getItemViewType returns the position. A recycled view is therefore only handed back to the
     * same position, which keeps per-row changes such as visible headers, hidden content and added
     * buttons from leaking into other rows.
     */
    class ListAdapter extends ArrayAdapter<Object>
    {
        public ListAdapter(Context context, List<String> items)
        {
            // The labels are passed as an Object array, and the base adapter writes each label
            // into textViewTitle.
            super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }

        @Override
        public int getViewTypeCount() {
            return this.getCount();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base adapter inflates list_item or reuses convertView. Views shown by an earlier
            // call for this position stay as they were, since a view is only reused for its own
            // position.
            View view = super.getView(position, convertView, parent);

            RelativeLayout relativeLayoutFooter = (RelativeLayout)view.findViewById(R.id.relativeLayoutFooter);
            RelativeLayout relativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeader);
            TextView textViewFooter = (TextView)view.findViewById(R.id.textViewFooter);
            TextView textViewHeader = (TextView)view.findViewById(R.id.textViewHeader);
            ImageView imageViewLeft = (ImageView)view.findViewById(R.id.imageViewLeft);
            TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
            TextView textViewDetails = (TextView)view.findViewById(R.id.textViewDetails);

            String item = (String)getItem(position);

            textViewTitle.setText(item);

            // Connected and in use gives "Connected to iHome Cloud\nIn Use: Yes\nModel: …".
            // Offline gives "Not Connected\nIn Use: \nModel: …", with the in-use value left blank.
            if (position == 1)
            {
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("STATISTICS");
                textViewFooter.setText(String.format("%s\nIn Use: %s\nModel: %s",
                        device.connected ? "Connected to iHome Cloud" : "Not Connected",
                        device.connected ? (device.inUse ? "Yes" : "No") : "",
                        device.model()));
            }

            // The Device row shows the device name in place of its label, with an empty footer and
            // a visible separator under it.
            if (item.equals("Device"))
            {
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");

                view.findViewById(R.id.viewFooterSeparator).setVisibility(View.VISIBLE);

                textViewTitle.setText(device.name);

                String serviceTypeKey = device.serviceTypeKey;
                // An empty or "other" key uses the outlet icon. For example, key "" with power off
                // loads "service_type_icons/outlet_off.png", and key "lamp" with power on loads
                // "lamp_bolt.png".
                if (serviceTypeKey.length() <= 0 || serviceTypeKey.equals("other"))
                    serviceTypeKey = "outlet";

                String imagePath = String.format("service_type_icons/%s_%s.png", serviceTypeKey, device.powerState ? "bolt" : "off");

                // The title is bold while the device is on and normal while it is off.
                textViewTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/AvenirNextLTPro-Regular.otf"), device.powerState ? Typeface.BOLD : Typeface.NORMAL);

                // If the asset is missing, the IOException is printed and the icon and its width
                // are left unchanged.
                try {
                    InputStream is = getResources().getAssets().open(imagePath);
                    imageViewLeft.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                    // Makes the icon square by giving it a width equal to its layout height.
                    imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (item.equals("Device Name"))
            {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("DETAILS");

                textViewDetails.setText(device.name);
            }
            else if (item.equals("Service Type"))
            {
                // Entry 0 always sets the text first, and any later entry whose key matches
                // overwrites it. There is no break, so when several keys match, the last one wins.
                // For example, with ["a|A","b|B"] and key "b", the text becomes "A" and then "B".
                String[] serviceTypes = getResources().getStringArray(R.array.service_types);

                // Entries are "key|name"; the first entry is the fallback when no key matches
                for (int index = 0; index < serviceTypes.length; index++)
                {
                    String[] items = serviceTypes[index].split("\\|");
                    if (index == 0 || items[0].equals(device.serviceTypeKey))
                        textViewDetails.setText(items[1]);
                }
            }
            else if (item.equals("Time Zone"))
            {
                // Only the last path segment is shown, with underscores turned to spaces, so
                // "America/New_York" becomes "New York".
                String name = device.timeZone.replace("_", " ");
                String[] parts = name.split("/");
                name = parts[parts.length-1];
                textViewDetails.setText(name);
            }
            else if (item.equals("Firmware Version"))
            {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("FIRMWARE");

                textViewDetails.setText(device.firmwareVersion);

                textViewTitle.setFocusable(true);
            }
            else if (item.equals("Wi-Fi Version"))
            {
                textViewDetails.setText(device.wifiVersion);
                textViewDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                textViewTitle.setFocusable(true);
            }
            else if (item.equals("Historical Consumption"))
            {
                imageViewLeft.setImageResource(R.drawable.historical_consumption);
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            else if (item.equals("Power Usage History"))
            {
                imageViewLeft.setImageResource(R.drawable.power_state_history);
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            else if (item.equals("Footer"))
            {
                // The Footer row hides the normal title content and keeps only the footer area,
                // which holds the buttons.
                RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.relativeLayoutContent);
                relativeLayout.setVisibility(View.GONE);
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");

                LinearLayout linearLayoutButtons = (LinearLayout)view.findViewById(R.id.linearLayoutButtons);

                // Buttons are built only while the container is empty. The view for this position
                // is reused on every redraw, including those from invalidateViews, so without this
                // check each redraw would append another set of buttons.
                if (linearLayoutButtons.getChildCount() == 0)
                {
                    Button button;
                    LinearLayout.LayoutParams layoutParams;

                    button = HomeCenter.newButton(getApplicationContext(), "Add a Rule", R.color.green);

                    // One LayoutParams object with 15dp margins on all sides is shared by every
                    // button added below.
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int margin = HomeCenter.dipToPixels(15);
                    layoutParams.setMargins(margin, margin, margin, margin);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaves the request in MainActivity.requestedAction and closes this
                            // screen, without starting any activity here.
                            MainActivity.requestedAction = RequestedAction.AddRule;
                            EditDeviceActivity.this.finish();
                        }
                    });

                    linearLayoutButtons.addView(button, layoutParams);

                    button = HomeCenter.newButton(getApplicationContext(), "Remove Device", R.color.red);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideDeviceAction();
                        }
                    });

                    linearLayoutButtons.addView(button, layoutParams);

                    // The two remote control pairing buttons are added only for the iSP6 and iSP8
                    // models.
                    if (device.model().equals("iSP6") || device.model().equals("iSP8"))
                    {
                        button = HomeCenter.newButton(getApplicationContext(), "Initiate Remote Control Pairing", R.color.blue);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initiateRemoteControlPairing();
                            }
                        });

                        linearLayoutButtons.addView(button, layoutParams);

                        button = HomeCenter.newButton(getApplicationContext(), "Remove Remote Control Pairing", R.color.blue);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeRemoteControlPairing();
                            }
                        });

                        linearLayoutButtons.addView(button, layoutParams);
                    }
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Works with getViewTypeCount so that every position has its own view type.
            return position;
        }
    }
}
