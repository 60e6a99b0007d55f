/*
 * Lets the user pick a service type for one device from the service_types string array, whose
 * entries are "type|label" pairs. The list shows each label with an icon from the assets and a
 * check mark on the selected row. selectedIdx holds that selection; it starts from the device's
 * serviceTypeKey and changes on a row or check-icon tap. "Set" stores the chosen type on the
 * device, sends the custom fields through EvrythngAPI and closes the screen, while Cancel just
 * closes it.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//Used to select the Service Type for an iHomeDevice
//The serviceTypeKey will be used to update the device CustomFields
public class ServiceTypeActivity extends AnalyticsActivity {

    private iHomeDevice device;
    private String[] serviceTypes;
    private ListView listView;
    /**
     * Stays 0 if no entry's type matches the device, so the first entry is then shown checked.
     */
    private int selectedIdx = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_type);

        final Intent intent = getIntent();
        device = HomeCenter.deviceWithThngID(intent.getStringExtra("thngID"));

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                selectedIdx = position;
                // Redraws the visible rows so the check icon moves to the new selection.
                listView.invalidateViews();
            }
        });

        Button button = (Button) findViewById(R.id.buttonContinue);
        button.setText("Set");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButtonAction();
            }
        });

        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonCancel);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        List<String> items = new ArrayList<>();
        serviceTypes = getResources().getStringArray(R.array.service_types);

        for (int i=0; i<serviceTypes.length; i++) {

            // split takes a regex, so the bar is escaped; an entry without a bar leaves no
            // tokens[1] and throws.
            String[] tokens = serviceTypes[i].split("\\|");
            String type = tokens[0], key = tokens[1];

            items.add(key);

            // With duplicate types, the last matching entry is the one selected.
            if (type.equals(device.serviceTypeKey))
                selectedIdx = i;
        }

        ListAdapter listAdapter = new ListAdapter(this, items);
        listView.setAdapter(listAdapter);

    }


    private void doneButtonAction() {

        // The type is set on the device before the request, and the screen closes without waiting
        // for the reply; the callback only reports an error and does not restore the old key.
        device.serviceTypeKey = serviceTypes[selectedIdx].split("\\|")[0];
        EvrythngAPI.updateDeviceCustomFields(device, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                String errMsg = JSON.error(object);
                if (errMsg != null)
                    HomeCenter.alert(ServiceTypeActivity.this, errMsg);
            }
        });

        finish();
    }


    /**
     * Same one-view-type-per-position scheme as the threshold screen, so recycled views stay with
     * their own rows.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        public ListAdapter(Context context, List<String> items) {
            super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewLeft);
            Button button = (Button) view.findViewById(R.id.buttonSwitch);

            String item = (String) getItem(position);
            textViewTitle.setText(item);

            // i == 0 seeds stype with the first entry's type, and a later entry whose label equals
            // this row's label overrides it; a label with no match therefore gets the first
            // entry's icon.
            String stype = "other";
            for (int i=0; i<serviceTypes.length; i++) {

                String[] tokens = serviceTypes[i].split("\\|");
                String type = tokens[0], key = tokens[1];

                if (i == 0 || key.equals(item))
                    stype = type;
            }

            // Loads "service_type_icons/<type>_off.png", using "outlet" for an empty type or
            // "other"; if the file cannot be opened, the trace is printed and the image view keeps
            // whatever it showed before.
            String filename = String.format("service_type_icons/%s_off.png", (stype.length() > 0 && !stype.equals("other") ? stype : "outlet"));
            AssetManager assetManager = getResources().getAssets();
            try {
                InputStream inputStream = assetManager.open(filename);

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            imageView.getLayoutParams().width = imageView.getLayoutParams().height;

            button.setBackgroundResource(position == selectedIdx ? R.drawable.check_icon : R.drawable.uncheck_icon);
            button.getLayoutParams().width = button.getLayoutParams().height;
            // The check icon itself is clickable and selects its row the same way a row tap does.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectedIdx = position;
                    listView.invalidateViews();
                }
            });

            return view;
        }
    }
}
