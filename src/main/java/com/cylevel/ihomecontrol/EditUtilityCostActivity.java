/*
 * Lets the user choose between a location-based default utility rate and a custom rate typed into
 * a field, tracked as selection 0 or 1. Tapping either option or typing into the field updates the
 * check icons and the selection. Save either clears the stored preference or checks and stores the
 * typed rate, then returns the rate in the result intent and closes.
 */
package com.cylevel.ihomecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class EditUtilityCostActivity extends AnalyticsActivity
{
    final private String UTILITY_RATE_KEY = "utilityRate";
    private float utilityRate;
    private TextView customOptionVw;
    private TextView locationOptionVw;
    private Button saveButton;
    private EditText editText;
    /**
     * 0 means the location default and 1 means the custom rate; Save decides by this value alone.
     */
    private int selection = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.activity_edit_utility_cost);	
					
		Intent intent = getIntent();
		// Without the extra the rate is 0, and the field shows "0.0".
		utilityRate = intent.getFloatExtra("utilityCost", 0);
        selection = 0;
		editText = (EditText) findViewById(R.id.editText1);
		editText.setText(String.valueOf(utilityRate));
		boolean hasCustomRate = intent.getBooleanExtra("hasCustom", false);
		locationOptionVw = (TextView) findViewById(R.id.locationOptionView);
		customOptionVw = (TextView) findViewById(R.id.customOptionView);
		if (hasCustomRate) {
			selection = 1;
			customOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon, 0, 0, 0);
			locationOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_icon, 0, 0, 0); 
		} else {
			locationOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon, 0, 0, 0);
			customOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_icon, 0, 0, 0); 
		}
				
		saveButton = (Button) findViewById(R.id.saveButton);
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView viewSelected = (TextView) v;
				viewSelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon, 0, 0, 0);
				if (v.equals(locationOptionVw)) {
					customOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_icon, 0, 0, 0);
					selection = 0;
					editText.clearFocus();
				}
				else if (v.equals(customOptionVw))
				{
					locationOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_icon, 0, 0, 0);   
					editText.requestFocus();
					selection = 1;
				}
			}
		};		

		
		// Added after the field's first setText, so the initial value does not select the custom
		// option; any later edit does.
		editText.addTextChangedListener(new TextWatcher(){
	
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				customOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_icon, 0, 0, 0);
				locationOptionVw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_icon, 0, 0, 0);
				selection=1;
			}
			
		});

		locationOptionVw.setOnClickListener(listener);
		customOptionVw.setOnClickListener(listener);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selection==0) //Value default
				{
					// The default option returns 0 and stores a null preference value for the key.
					utilityRate = 0;
					HomeCenter.setPreference(UTILITY_RATE_KEY, null ,false);
				}
				else
				{
					try {
						utilityRate = Float.valueOf(editText.getText().toString()).floatValue();
					} catch (NumberFormatException e) {
						HomeCenter.alert(EditUtilityCostActivity.this, "Please enter valid value");
						return;
					}
					// Accepts 0.01 to 100 inclusive; for example, "0.005" and "150" are both
					// rejected and the screen stays open.
					if(utilityRate<0.01f || utilityRate>100.00f)
					{
						HomeCenter.alert(EditUtilityCostActivity.this, "Please enter valid value");
						return;
					}
					HomeCenter.setPreference(UTILITY_RATE_KEY, String.valueOf(utilityRate) ,false);
				}
				Intent intent = new Intent();
				// The result goes under "utilityRate", while the incoming value was read from
				// "utilityCost".
				intent.putExtra("utilityRate", utilityRate);
				EditUtilityCostActivity.this.setResult(RESULT_OK,intent);
				finish();
			}
			
		});
		
		ImageButton b = (ImageButton)this.findViewById(R.id.imageButtonCancel);
								
		b.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v)
	        {
	            finish();
	        }
		});
	}
}
