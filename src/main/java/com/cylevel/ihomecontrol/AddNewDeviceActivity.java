/*
 * Runs a step-by-step wizard for adding a device. The user picks one of five device types from a
 * list. Each accepted Next tap raises a counter, and the counter decides which instruction slide
 * appears before control passes to DeviceDiscoveryActivity. Three slide layouts start parked one
 * screen-width to the right and animate into place when shown. The activity and its list adapter
 * share selectedIdx: row taps and the check button both set it, and it drives the check marks and
 * the Next flow.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

import java.util.ArrayList;
import java.util.List;

public class AddNewDeviceActivity extends AnalyticsActivity {

	/**
	 * Row labels in display order. The row index is also the device-type key in nextButtonAction
	 * and the icon key in the adapter, so reordering entries means changing both.
	 */
	private List<String> items;
	private ListView listView;
	/**
	 * -1 means no row has been chosen yet.
	 */
	private int selectedIdx = -1;
	
	private RelativeLayout sliderLayout1;
	private RelativeLayout sliderLayout2;
	private LinearLayout   sliderLayout3;
	
	/**
	 * Number of accepted Next taps, which selects the wizard step. This class never resets it, so
	 * the step sequence assumes the chosen row stays the same between taps.
	 */
	private int nextClickCount = 0;
	
	/**
	 * Label of the selected row, stored on each Next tap. It is used in the slide text and passed
	 * to discovery.
	 */
	private String selectedType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_device);

		sliderLayout1 = (RelativeLayout)findViewById(R.id.relativeLayoutSlider1);
		sliderLayout2 = (RelativeLayout)findViewById(R.id.relativeLayoutSlider2);
		sliderLayout3 = (LinearLayout)findViewById(R.id.linearLayoutSlider3);

		// Setting each slide's X to the full display width places it just past the right edge. The
		// later translationX(0) animation then slides it in to its laid-out position.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		sliderLayout1.setX(metrics.widthPixels);
		sliderLayout2.setX(metrics.widthPixels);
		sliderLayout3.setX(metrics.widthPixels);
		
		listView = (ListView)findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectedIdx = position;
				// Redrawing the rows makes the adapter re-evaluate which check icon each row
				// shows.
				listView.invalidateViews();
			}
		});
		
		Button nextButton = (Button)findViewById(R.id.buttonNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextButtonAction();
			}
		});
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.imageButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		items = new ArrayList<String>();
		items.add("iHome SmartPlug");
		items.add("iHome SmartMonitor");
		items.add("Motion Sensor");
		items.add("Leak Sensor");
		items.add("Door/Window Sensor");
		
		ListAdapter adapter = new ListAdapter(this,items);
		listView.setAdapter(adapter);
	}
		
	private void nextButtonAction() {
		// Taps made before any row is selected are ignored and do not advance the counter.
		if (selectedIdx < 0) return;
		
		nextClickCount++;
		selectedType = items.get(selectedIdx);
		
		// SmartPlug (row 0) shows the reset slide, then Wi-Fi, and discovers on the third tap.
		// SmartMonitor (row 1) goes straight to Wi-Fi and discovers on the second. Any tap past
		// the last step also starts discovery.
		if (selectedIdx == 0) {
			if (nextClickCount == 1) {
				showSmartPlugSlide();
			} else if (nextClickCount==2) {
				showWiFiSlide(DeviceType.SmartPlug);
			} else {
				startDiscovery();
			}
		}
		else if (selectedIdx == 1) {
			if (nextClickCount==1) {
				showWiFiSlide(DeviceType.SmartMonitor);
			} else {
				startDiscovery();
			}			
		}
		else  // Sensors
		{
			// Rows 2 and 3 map to motion and leak; any other row reaching here is treated as the
			// door sensor. Sensors show batteries, reset and Wi-Fi, then discover on the fourth
			// tap.
			DeviceType type = selectedIdx==2 ? DeviceType.MotionBPS : selectedIdx==3 ? DeviceType.LeakBPS : DeviceType.DoorBPS;
			
			if (nextClickCount == 1) {
				showBatteriesSlide(type);
			} else if (nextClickCount == 2) {
				showResetSlide(type);
			}  else if (nextClickCount == 3){
				showWiFiSlide(type);
			} else {
				startDiscovery();
			}			
		}
	}
	
	private void startDiscovery() {
		Intent intent = new Intent(this, DeviceDiscoveryActivity.class);
		// Discovery receives the row label, for example "Leak Sensor", under the "selectedType"
		// key, not a DeviceType.
		intent.putExtra("selectedType", selectedType);
		startActivity(intent);
		// Finishing removes the wizard from the back stack, so leaving discovery does not return
		// to a half-advanced slide.
		finish();
	}

	/**
	 * Reuses the first slide's layout for text. The first image is hidden, the first label is
	 * centred and carries the reset steps, and the other two labels are blanked.
	 */
	private void showSmartPlugSlide() {
		TextView title = (TextView)findViewById(R.id.textViewTitle1);
		TextView bat1 = (TextView)findViewById(R.id.textViewBatteries1);
		TextView bat2 = (TextView)findViewById(R.id.textViewBatteries2);
		TextView bat3 = (TextView)findViewById(R.id.textViewBatteries3);
		findViewById(R.id.imageViewBatteries1).setVisibility(View.GONE);
		bat1.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText(selectedType);		
		
		bat1.setText("We recommend to reset your iHome SmartPlug before attempting the setup process. To do so, connect your SmartPlug to a powered outlet. Wait a few seconds then press-and-hold the button for 12 FULL seconds before releasing it. Your SmartPlug will reset and then the LED will blink green again to indicate it is ready for setup.");
		bat2.setText("");
		bat3.setText("");
		
		sliderLayout1.setVisibility(View.VISIBLE);
		sliderLayout1.animate().translationX(0.0f);
	}
	
	/**
	 * Fills the first slide with three installation pictures for the sensor. Types other than
	 * motion and leak fall through to the door pictures.
	 */
	private void showBatteriesSlide(DeviceType type) {
		TextView title = (TextView)findViewById(R.id.textViewTitle1);
		ImageView bat1 = (ImageView)findViewById(R.id.imageViewBatteries1);
		ImageView bat2 = (ImageView)findViewById(R.id.imageViewBatteries2);
		ImageView bat3 = (ImageView)findViewById(R.id.imageViewBatteries3);
		
		title.setText("Please install batteries in order to set up the device");
		bat1.setImageResource(type==DeviceType.MotionBPS ? R.drawable.motion_sensor_batteries1 : type==DeviceType.LeakBPS ? R.drawable.leak_sensor_batteries1 : R.drawable.door_sensor_batteries1);
		bat2.setImageResource(type==DeviceType.MotionBPS ? R.drawable.motion_sensor_batteries2 : type==DeviceType.LeakBPS ? R.drawable.leak_sensor_batteries2 : R.drawable.door_sensor_batteries2);
		bat3.setImageResource(type==DeviceType.MotionBPS ? R.drawable.motion_sensor_batteries3 : type==DeviceType.LeakBPS ? R.drawable.leak_sensor_batteries3 : R.drawable.door_sensor_batteries3);
		
		sliderLayout1.setVisibility(View.VISIBLE);
		sliderLayout1.animate().translationX(0.0f);
	}
	
	/**
	 * Second slide, showing how to put a sensor into setup mode, with a per-sensor picture.
	 */
	private void showResetSlide(DeviceType type) {
		TextView title = (TextView)findViewById(R.id.textViewTitle2);
		ImageView icon = (ImageView)findViewById(R.id.imageViewInstructions2);
		
		title.setText("Next, please press and hold the sensor\u2019s button for five (5) seconds to put it into setup mode.");
		icon.setImageResource(type==DeviceType.MotionBPS ? R.drawable.motion_sensor_press : type==DeviceType.LeakBPS ? R.drawable.leak_sensor_press : R.drawable.door_sensor_press);
				
		sliderLayout2.setVisibility(View.VISIBLE);
		sliderLayout2.animate().translationX(0.0f);
	}

	private void showWiFiSlide(DeviceType type) {
		ImageView icon = (ImageView)findViewById(R.id.imageViewInstructions3);
		// Five-way choice of header picture. Any type not matched earlier falls back to the smart
		// monitor image.
		icon.setImageResource(type==DeviceType.MotionBPS ? R.drawable.motion_sensor : type==DeviceType.LeakBPS ? R.drawable.leak_sensor : type==DeviceType.DoorBPS ? R.drawable.door_sensor :
			type==DeviceType.SmartPlug ? R.drawable.add_smart_plug : R.drawable.add_smart_monitor);
		
		TextView instructions = (TextView)findViewById(R.id.textViewInstructions3);
		instructions.setText(Html.fromHtml("Please complete the Wi-Fi setup process <u>before mounting</u> the sensor. We recommend performing setup in the same location you intend to place your sensor."));	
		
		// Plugs and monitors are not mounted, so the mounting advice is hidden and the product
		// picture is fitted inside its view.
		if (type==DeviceType.SmartPlug || type==DeviceType.SmartMonitor) {
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			instructions.setVisibility(View.GONE);
		}
		
		TextView textViewNetworkName = (TextView)findViewById(R.id.textViewNetworkName);
		TextView textViewNext = (TextView)findViewById(R.id.textViewNext);
		TextView textViewNote = (TextView)findViewById(R.id.textViewNote);
		// Both texts embed the row label, so a leak sensor reads "add your Leak Sensor".
		textViewNext.setText("Tap \u201cNext\u201d to add your " + selectedType + " to the same network. To ensure a successful setup process, we recommend temporarily disabling cellular service on your device before continuing. This can be done in the device Settings.");		
		textViewNote.setText("Note: If you prefer a different Wi-Fi network please connect to it and return to the app to continue with setup. The " + selectedType + " should be connected to a 2.4GHz network.");		
	
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The current network name is shown exactly as the Wi-Fi service returns it, with no
		// reformatting.
		String networkName = wifiManager.getConnectionInfo().getSSID();
		
		textViewNetworkName.setText(networkName);
		
		sliderLayout3.setVisibility(View.VISIBLE);
		sliderLayout3.animate().translationX(0.0f);
	}

	/**
	 * Row adapter that shows each device label with its picture, a header above the first row and
	 * a check button bound to selectedIdx.
	 */
	class ListAdapter extends ArrayAdapter<Object> {
		
        public ListAdapter(Context context, List<String> items) {
           // The labels are copied into an array for the base adapter, so later changes to items
           // do not reach the list.
           super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            
            TextView textViewTitle = (TextView)v.findViewById(R.id.textViewTitle);
            ImageView imageViewLeft = (ImageView)v.findViewById(R.id.imageViewLeft);
            Button imageViewRight = (Button)v.findViewById(R.id.buttonSwitch);
    		RelativeLayout headerLayout = (RelativeLayout)v.findViewById(R.id.relativeLayoutHeader);
    		TextView textViewHeader = (TextView)v.findViewById(R.id.textViewHeader);
            
    		// Only row 0 gets the header. Other rows hide it explicitly, so a recycled view never
    		// keeps a header.
    		if (position == 0) {
                headerLayout.setVisibility(View.VISIBLE);
            	textViewHeader.setText("PLEASE SELECT THE TYPE OF DEVICE TO SET UP");
            } else
                headerLayout.setVisibility(View.GONE);
            
            textViewTitle.setText((String)getItem(position));
            
            switch (position) {
            case 0:
            	imageViewLeft.setImageResource(R.drawable.add_smart_plug);
            	break;

            case 1:
            	imageViewLeft.setImageResource(R.drawable.add_smart_monitor);
            	break;

            case 2:
            	imageViewLeft.setImageResource(R.drawable.add_motion_sensor);
            	break;
            	
            case 3:
            	imageViewLeft.setImageResource(R.drawable.add_leak_sensor);
            	break;
            	
            case 4:
            	imageViewLeft.setImageResource(R.drawable.add_door_sensor);
            	break;
            }
            
            // Sizes are given in dp and converted per device, for example a 130 × 100 dp picture
            // and 100 dp rows.
            imageViewLeft.getLayoutParams().width = HomeCenter.dipToPixels(130);
            imageViewLeft.getLayoutParams().height = HomeCenter.dipToPixels(100);
            View linearLayout = v.findViewById(R.id.linearLayoutTitle);
            linearLayout.getLayoutParams().height = HomeCenter.dipToPixels(100);
            
            View relativeLayout = v.findViewById(R.id.relativeLayoutContent);
            relativeLayout.getLayoutParams().height = HomeCenter.dipToPixels(100);
            
            imageViewRight.setBackgroundResource(position == selectedIdx ? R.drawable.check_icon : R.drawable.uncheck_icon);
            // Copying the height into the width makes the check button square.
            imageViewRight.getLayoutParams().width = imageViewRight.getLayoutParams().height;
            // The check button repeats the row-tap behaviour, because a clickable button inside a
            // row takes the touch instead of the list.
            imageViewRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedIdx = position;
					listView.invalidateViews();
				}
			});
            
            return v;
        }
    }
}
