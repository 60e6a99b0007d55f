/*
 * Runs a five-page swipeable intro: a ViewPager inflates one layout per page from pages, and a
 * page-change listener redraws the dot indicators, sets the title and shows the Done button only
 * on the last page. pages must be filled before the adapter and updateDots use it, which is why
 * onCreate sets it first. The titles array in the listener is indexed by the same position, so it
 * must hold one entry per page. Done simply finishes the activity.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WelcomeScreenActivity extends AnalyticsActivity {
	private TextView textViewTitle;
	private TextView[] screenDots;
	private LinearLayout swipeDotsLayout;
	private Button doneButton;
	/**
	 * Layout IDs, one per page in swipe order; the length sets the page count, the number of dots
	 * and the last-page check.
	 */
	private int[] pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_screen);

		pages = new int[] { R.layout.welcome_screen1_pager_item, R.layout.welcome_screen2_pager_item, R.layout.welcome_screen3_pager_item, R.layout.welcome_screen4_pager_item, R.layout.welcome_screen5_pager_item };

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);	// view pager
		viewPager.setAdapter(new PageViewAdapter());
		viewPager.setOnPageChangeListener(viewPagerSwipeListener);

		// dots for view pager
		swipeDotsLayout = (LinearLayout) findViewById(R.id.swipeDotsLayout);
		// A single page needs no indicator.
		if (pages.length == 1) swipeDotsLayout.setVisibility(View.GONE);
		screenDots = new TextView[pages.length];
		updateDots(0);

		// done button
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// title
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
	}

	/**
	 * Recreates every dot on each call, all light gray at 30% alpha, then turns the one at
	 * position white and opaque; with five pages and position 2, the third dot is lit.
	 */
	private void updateDots(int position) {
		swipeDotsLayout.removeAllViews();

		for (int i = 0; i < pages.length; i++) {
			screenDots[i] = new TextView(this);
			screenDots[i].setText(Html.fromHtml("&#8226;"));
			screenDots[i].setTextSize(20);
			screenDots[i].setTextColor(HomeCenter.getColorWithID(this, R.color.light_gray));
			screenDots[i].setAlpha(0.3f);
			swipeDotsLayout.addView(screenDots[i]);
		}

		screenDots[position].setAlpha(1.0f);
		screenDots[position].setTextColor(Color.WHITE);
	}

	public class PageViewAdapter extends PagerAdapter {
		private LayoutInflater layoutInflater;

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflated page itself is returned as the key object, which isViewFromObject
			// compares by identity.
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(pages[position], container, false);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	ViewPager.OnPageChangeListener viewPagerSwipeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateDots(position);

			// update Done button and title
			if (position == pages.length - 1) {
				doneButton.setVisibility(View.VISIBLE);
			} else {
				doneButton.setVisibility(View.GONE);
			}

			// Indexed by page position, so it needs one title for each entry in pages.
			String[] titles = new String[] {"Welcome", "iSB01", "iSB02", "iSB04", "IFTTT"};
			textViewTitle.setText(titles[position]);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};
}
