/*
 * Shows swipeable placement instructions for the sensor named by the "thngID" extra. The device
 * type picks the title and the list of page layouts. A ViewPager backed by PageViewAdapter
 * inflates one layout per page. Scroll callbacks rebuild the row of page dots and switch the
 * bottom button between Skip and Done. Either label opens EditBPSActivity for the same device and
 * closes this screen.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BPSPlacingActivity extends AnalyticsActivity {
	
	private String thngID;
    private iHomeDevice device;
	private Button doneButton;
	
	/**
	 * Layout IDs, one per page. The adapter and updateDots both read it, so it must be set before
	 * the pager and dots are built.
	 */
	private int[] pages;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bps_placing);
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		
		thngID = getIntent().getStringExtra("thngID");				
		device = HomeCenter.deviceWithThngID(thngID);

		// Only these three types assign pages, and the code after the switch relies on pages being
		// set.
		DeviceType deviceType = device.deviceType();
		switch (deviceType) {
		
			case MotionBPS:
				textViewTitle.setText("Motion Sensor Placing");
				pages = new int[] {R.layout.motion_sensor_placing1_pager_item};
				break;
				
			case LeakBPS:
				textViewTitle.setText("Leak Sensor Placing");
				pages = new int[] {R.layout.leak_sensor_placing1_pager_item};
				break;
				
			case DoorBPS: {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// Width in dp: 1080 px at density 3.0 gives 360 dp, which is too narrow for
				// "Sensor " in the title.
				float screenWidthDp = dm.widthPixels / dm.density;
				
				textViewTitle.setText("Door/Window " + (screenWidthDp > 400 ? "Sensor " : "") + "Mounting");
				pages = new int[] {R.layout.door_sensor_placing1_pager_item, R.layout.door_sensor_placing2_pager_item, R.layout.door_sensor_placing3_pager_item};
				break;
			}	
		}											
		
		doneButton = (Button) findViewById(R.id.doneButton);		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BPSPlacingActivity.this, EditBPSActivity.class);
				intent.putExtra("thngID", thngID);
		        startActivity(intent);
		        finish();
			}
		});
				
	    ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);	    	    
	    viewPager.setAdapter(new PageViewAdapter());
	    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int index) {
			}
			
			@Override
			public void onPageScrolled(int index, float arg1, int arg2) {				
				// While dragging, scroll reports the page at the left edge, so the dots follow the
				// swipe instead of waiting for it to settle.
				updateDots(index);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}
		});	    
	    // Draws the dots and sets the button label for the first page before any scrolling.
	    updateDots(0);
	}
	
	/**
	 * Rebuilds every dot on each call, dimmed to 0.3 alpha, then brightens the one at index in
	 * green. With one page the dots are hidden and the button reads Done at once, because index 0
	 * is also the last page.
	 */
	private void updateDots(int index) {
		LinearLayout layoutSwipeAlphaDots = (LinearLayout) findViewById(R.id.swipeDotsLayout);
		layoutSwipeAlphaDots.setVisibility(pages.length > 1 ? View.VISIBLE : View.GONE);
		
		TextView[] textViewDots = new TextView[pages.length];
	    layoutSwipeAlphaDots.removeAllViews();
		
		for (int i = 0; i < pages.length; i++) {
			
			textViewDots[i] = new TextView(this);
			textViewDots[i].setText(Html.fromHtml("&#8226;"));
			textViewDots[i].setTextSize(20);
			textViewDots[i].setTextColor(HomeCenter.getColorWithID(this, R.color.light_gray));
			textViewDots[i].setAlpha((float)0.3);
			layoutSwipeAlphaDots.addView(textViewDots[i]);
		}
		
		
		textViewDots[index].setAlpha(1);
		textViewDots[index].setTextColor(HomeCenter.getColorWithID(this, R.color.green));
		
		if (index == pages.length - 1) {
			doneButton.setText("Done");
		} else {
			doneButton.setText("Skip");
		}		
	}
	
	private class PageViewAdapter extends PagerAdapter {
		private LayoutInflater layoutInflater;
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// The inflated view is added to the container and returned as the page key. That is
			// why isViewFromObject compares by identity and destroyItem removes the same view.
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = layoutInflater.inflate(pages[position], container, false);
			
			container.addView(view);
			
			return view;
		}
		
		@Override
		public int getCount() {
			return pages.length;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
