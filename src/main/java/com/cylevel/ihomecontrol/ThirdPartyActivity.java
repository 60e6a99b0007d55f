/*
 * Browses a catalogue of partners and products read from the ThirdParty.json asset, either as the
 * full list of one kind or as the detail of a single entry. At the top level the two navigation
 * buttons switch between the partner and product lists. Tapping a row starts a new instance of
 * this screen with the row's key, the current mode and the next level, so each drill-down is its
 * own activity on the back stack. A detail screen lists the entry itself, then the keys it
 * cross-references, and for partners an info row. The Nest entry swaps the learn-more link for a
 * connect or disconnect action driven by NestManager's status.
 */
package com.cylevel.ihomecontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThirdPartyActivity extends AnalyticsActivity {
	
	enum ViewMode { Partner, Product, Info }

	/**
	 * Parsed catalogue with "partners" and "products" maps; it stays null if the asset cannot be
	 * read.
	 */
	private JSON model;
	private ListView listView;
	/**
	 * Row keys for the current adapter, rebuilt on every reload; the click listener reads the
	 * tapped key from here.
	 */
	private List<Object> items;
	private Button buttonPartner, buttonProduct, buttonLearnMore;
	private ViewMode viewMode = ViewMode.Partner;
	private String key;
	private int level = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_party);
		
		ImageButton imageButtonCancel = (ImageButton) findViewById(R.id.imageButtonCancel);
		imageButtonCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
	
		// The model must be loaded before the key check below, which looks up the entry's
		// learnMoreUrl.
		initModel();

		buttonPartner = (Button) findViewById(R.id.buttonPartner);
		buttonPartner.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { viewMode = ViewMode.Partner; reloadData(); } });

		buttonProduct = (Button) findViewById(R.id.buttonProduct);
		buttonProduct.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { viewMode = ViewMode.Product; reloadData(); } });

		key = getIntent().getStringExtra("key");
		
		buttonLearnMore = (Button) findViewById(R.id.buttonLearnMore);
		HomeCenter.roundCornersWithColor(buttonLearnMore, R.color.green);
		buttonLearnMore.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { learnMoreButtonAction(); } });
		
		if (key != null) {
			
			// Only detail screens take the mode from the intent; the top level keeps the Partner
			// default until a navigation button is pressed.
			viewMode = (ViewMode)getIntent().getSerializableExtra("mode");
		
			level = getIntent().getIntExtra("level", 0);
			
			// Hide navigation components
			buttonPartner.setVisibility(View.GONE);
			buttonProduct.setVisibility(View.GONE);
			findViewById(R.id.textViewHeader).setVisibility(View.GONE);
			
			// Show learn more button if there is a link
			JSON partners = model.getJSON("partners");
			// An empty learnMoreUrl keeps the button hidden; for Nest, reloadData shows it anyway
			// with a connection label.
			if (partners.getJSON(key).getString("learnMoreUrl").length() > 0)
				buttonLearnMore.setVisibility(View.VISIBLE);
			
		}
		
		// Setup selection
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent(ThirdPartyActivity.this, ThirdPartyActivity.class);
				
				// In a product detail at level 1 the rows below the header are partner keys, so
				// the next screen opens in partner mode; key, mode and level + 1 travel as extras
				// that onCreate reads back.
				ViewMode inputViewMode = viewMode;
				if (viewMode == ViewMode.Product && level == 1)
					inputViewMode = ViewMode.Partner;
						
				intent.putExtra("mode", inputViewMode);
				intent.putExtra("key", (String)items.get(position));
				intent.putExtra("level", level + 1);
				startActivity(intent);
				
			}
		});
		
		reloadData();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The Nest status is fetched each time its detail shows, also on return from the Nest
		// setup. The completion reloads the screen so the button label reflects the fetched
		// status.
		if (key != null && key.equals("Nest"))
			NestManager.updateStatusWithCompletion(new CompletionHandler() {
				@Override public void handle(Object result) { reloadData(); }
			});
	}
	
	private void learnMoreButtonAction() {
		
		// Nest toggles its connection instead of opening a page: a "connected" status disconnects
		// and then reloads the label, while any other or missing status starts the connect flow.
		if (key.equals("Nest"))
		{
			if (NestManager.nestStatus != null && NestManager.nestStatus.equals("connected"))
			{
				NestManager.disconnectFromNestWithCompletion(new CompletionHandler() {
					@Override public void handle(Object result) { reloadData(); }
				});
			}
			else
			{
				NestManager.connectWithNest(ThirdPartyActivity.this);
			}
		}
		else
		{
			JSON partners = model.getJSON("partners");
			String url = partners.getJSON(key).getString("learnMoreUrl");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
	
	void reloadData () {
		
		// Posting to the main looper lets completion handlers call this from any thread, while
		// every view update still runs on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { // Make sure we run on main thread

			boolean showPartners = viewMode == ViewMode.Partner;
			
			// Navigation button state
			buttonPartner.setBackgroundResource(showPartners ? R.drawable.left_blue_button_border_selected : R.drawable.left_blue_button_border_unselected);
			buttonProduct.setBackgroundResource(showPartners ? R.drawable.right_blue_button_border_unselected : R.drawable.right_blue_button_border_selected);
			
			int blue = HomeCenter.getColorWithID(ThirdPartyActivity.this, R.color.blue);
			buttonPartner.setTextColor(showPartners ? Color.WHITE : blue);
			buttonProduct.setTextColor(showPartners ? blue : Color.WHITE);
			
			// Create list of keys
			items = new ArrayList<Object>();
			JSON hashes = model.getJSON(showPartners ? "partners" : "products");
			
			// Either display the whole list, or just one partner/product and list keys below
			if (key == null)
			{
				for (Iterator<String> i = hashes.object.keys(); i.hasNext(); ) {
					String hashKey = i.next();
					items.add(hashKey);					
				}
			}
			else
			{
				// Detail rows: index 0 is the entry's own key, then its cross-referenced keys,
				// then for partners the info string as the last row, which getView turns into the
				// info cell.
				JSON hash = hashes.getJSON(key);
				items.add(key);
		
				JSON keys = hash.getJSON(showPartners ? "productKeys" : "partnerKeys");
				for (int i = 0; i < keys.length(); i++) {
					items.add(keys.get(i));
				}
				if (showPartners)
					items.add(hash.getString("info"));
			}
			
			// Redisplay
			int index = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        int top = (v == null) ? 0 : v.getTop();
			
			ListAdapter adapter = new ListAdapter(ThirdPartyActivity.this, items);
			listView.setAdapter(adapter);

			listView.setSelectionFromTop(index, top);
			
			// Update Learn More button if Nest is selected
			if (key != null && key.equals("Nest")) {
				
				buttonLearnMore.setVisibility(View.VISIBLE);
				buttonLearnMore.setText(NestManager.nestStatus == null ? "Getting Nest Connection Status..." : (NestManager.nestStatus.equals("connected") ? "Disconnect from Nest" : "Connect with Nest"));
			}
			
		} });
		
	}
	
	/**
	 * Reads the asset line by line into one string with the line breaks dropped, which JSON
	 * tolerates; an IOException only prints a trace and leaves model null.
	 */
	private void initModel () {

		StringBuilder text = new StringBuilder();
		try
		{
			InputStream is = getAssets().open("ThirdParty.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line;
			while ((line = reader.readLine()) != null)
				text.append(line);
		    
			reader.close();
			model = new JSON(text.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
	}
	
	@SuppressWarnings("hiding")
	class ListAdapter extends ArrayAdapter<Object> {
		
		public ListAdapter(Context context, List<Object> items) {
			super(context, R.layout.third_party_list_item, R.id.textViewTitle, items.toArray());
		}
		
		/**
		 * Each position has its own view type, so a recycled row view only comes back for the same
		 * position; this keeps the one-time image enlargement and the hidden image of the info row
		 * from leaking into other rows.
		 */
		@Override public int getViewTypeCount() {
			return getCount();
		}
		
		/**
		 * Rows can be tapped on the top-level list, and in a product detail at level 1 for the
		 * partner rows below the header; every other detail row only displays, so drill-down stops
		 * at a partner detail.
		 */
		@Override public boolean isEnabled(int position) {
			return key == null || (viewMode == ViewMode.Product && level == 1 && position > 0);
		}
		
		@Override public int getItemViewType(int position) {
			return position;
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuse native view
			View view = super.getView(position, convertView, parent);
			
			TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
			TextView textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
			
			String string = (String)getItem(position);
			
			// Get specific view mode for presentation. Will default to main view mode.
			ViewMode _viewMode = viewMode;
			// Rows after the header list the other kind of key, so they take the opposite mode; in
			// a partner detail the last row is the info text.
			if (key != null && position > 0)
			{
				_viewMode = viewMode == ViewMode.Partner ? ViewMode.Product : ViewMode.Partner;
				
				// Replace last cell with an info cell
				if (viewMode == ViewMode.Partner && position == items.size() - 1)
					_viewMode = ViewMode.Info;
			}
			
			if (_viewMode == ViewMode.Product)
			{
				// Show product name in header
				textViewTitle.setVisibility(View.VISIBLE);
				
				// Get product name
				JSON products = model.getJSON("products");
				JSON product = products.getJSON(string);
				// Builds "name (model, model)": name "Hub" with models ["A","B"] gives "Hub (A,
				// B)", and no models gives "Hub ()".
				StringBuilder productName = new StringBuilder(product.getString("name") + " (");
				
				// Collect models
				JSON productModels = product.getJSON("models");
				for (int i = 0; i < productModels.length(); i++) {
					productName.append(productModels.get(i));
					if (i < productModels.length() - 1)
						productName.append(", ");
				}
				
				productName.append(")");
				textViewTitle.setText(productName.toString());
				
				// Adjust image view size to enlarge head cell, once for a freshly inflated row
				if (convertView == null) {
					int height = imageView.getLayoutParams().height;
					imageView.getLayoutParams().height = height * 2;
				}
				
			}
			else if (_viewMode == ViewMode.Info)
			{
				imageView.setVisibility(View.GONE);
				textViewInfo.setVisibility(View.VISIBLE);
				
				JSON partners = model.getJSON("partners");
				String text = partners.getJSON(key).getString("info");
				textViewInfo.setText(Html.fromHtml(text));
			}
			
			// Load corresponding icon from assets, and display
			String path = String.format("third_party_connection/%s.png", string);
			try {
				InputStream is = getResources().getAssets().open(path);
				imageView.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return view;
		}
	}
}
