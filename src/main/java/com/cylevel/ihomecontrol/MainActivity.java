/*
 * Main tabbed screen: a ViewPager shows three fragments (devices, rules, settings), and three tab
 * buttons switch pages and are restyled to match the selected one. onCreate also loads the product
 * list, shows the welcome screen once, and registers for push notifications on a background
 * thread. onResume may check cloud status and firmware, and starts periodic updates whose results
 * reload all three fragments. It then carries out any pending requestedAction and shows a new
 * in-app message. onPause stops the periodic updates. A notification text carried by the launch
 * intent or a new intent is shown as an alert.
 */
package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";

    /**
     * Static so another screen can set it before this activity resumes; onResume acts on it once
     * and then resets it to None.
     */
    static RequestedAction requestedAction;

    /**
     * Sender ID passed to InstanceID.getToken when registering for push notifications.
     */
    private final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    private DevicesFragment devicesFragment;
    private RulesFragment rulesFragment;
    private SettingsFragment settingsFragment;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Bundle extras = getIntent().getExtras();
        // The launch intent goes through the same notification handling as later intents.
        if (extras != null) onNewIntent(getIntent());

        // These are the instances the adapter hands out, and onResume reloads them directly. After
        // a recreation the adapter replaces them with the pages the fragment manager restored.
        devicesFragment = new DevicesFragment();
        rulesFragment = new RulesFragment();
        settingsFragment = new SettingsFragment();

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // The page listener is attached only afterwards, so the first page has to be styled and
        // logged explicitly.
        selectPage(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        ((Button) findViewById(R.id.buttonDevices)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the page triggers onPageSelected, which restyles the tabs; the button
                // handlers do not restyle them themselves.
                viewPager.setCurrentItem(0);
            }
        });

        ((Button) findViewById(R.id.buttonRules)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        ((Button) findViewById(R.id.buttonSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });

        // Load the list of supported product models from the EVRYTHNG account
        EvrythngAPI.getProducts();

        // Show the welcome screen if it has not been shown yet
        if (HomeCenter.getPreference("welcomeScreen3", false) == null) {
            // The key is written before the welcome activity starts, so later onCreate calls find
            // it set and skip the screen.
            HomeCenter.setPreference("welcomeScreen3", "true", false);
            startActivity(new android.content.Intent(getApplicationContext(), WelcomeScreenActivity.class));
        }

        registerForPushNotifications();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a non-empty "notification" extra has any effect; other intents are ignored.
        String message = intent.getStringExtra("notification");
        if (message != null && message.length() > 0) {
            // Blank-line breaks become "///", the same separator the in-app message places between
            // its title and body.
            HomeCenter.alert(this, message.replace("\n\n", "///"));
            CloudStatusAPI.skipAlert = true;
        }
    }

    private void registerForPushNotifications()
    {
        // The token request runs on its own thread because InstanceID.getToken blocks on network
        // work and cannot run on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(MainActivity.this.getApplicationContext());
                    String token = instanceID.getToken(PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                    iHomeAPI.registerDeviceToken(token);

                    Log.d(TAG, "Push notifications are available on this device");
                } catch (Exception e) {
                    Log.d(TAG, "Push notifications are not available on this device : " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Firmware is auto-checked only when the cloud status check reports the cloud as up. When
        // the cloud is down, an alert appears only if CloudStatusAPI says one is needed.
        if (CloudStatusAPI.needToCheckStatus()) CloudStatusAPI.updateCloudStatusWithCompletion(new CompletionHandler() {
            public void handle(Object o) {
                if (CloudStatusAPI.cloudIsDown()) {
                    if (CloudStatusAPI.needToShowAlert()) {
                        HomeCenter.alertWithCompletion(
                            MainActivity.this,
                            null,
                            CloudStatusAPI.errorDescription(),
                            "OK",
                            "Details",
                            null,
                            new CompletionHandler() {
                                public void handle(Object o) {
                                    // The completion receives the title of the button that was
                                    // tapped; only "Details" opens CloudStatusActivity.
                                    if (o.equals("Details")) MainActivity.this.startActivity(new Intent(MainActivity.this, CloudStatusActivity.class));
                                }
                            }
                        );
                    }
                } else if (CloudStatusAPI.needToCheckFirmware()) iHomeAPI.autoCheckFirmware(MainActivity.this, null);
            }
        });

        HomeCenter.startPeriodicUpdates(false, new CompletionHandler() {
            @Override
            public void handle(Object json) {
                // Only the NO_INTERNET_ERROR message sets noInternet; other errors still reload
                // the fragments with noInternet false.
                String error = JSON.error(json);
                boolean noInternet = ((error != null) && error.equals(HomeCenter.NO_INTERNET_ERROR));

                // The second argument is true only while the devices page is the visible page.
                devicesFragment.reloadData(noInternet, viewPager.getCurrentItem() == 0);
                rulesFragment.reloadData();
                settingsFragment.reloadData();
            }
        });

        // A support request switches to the settings page and opens contact support there. An
        // add-rule request switches to the rules page and opens AddRuleActivity.
        if (requestedAction == RequestedAction.Support) {
            viewPager.setCurrentItem(2);
            settingsFragment.contactSupport();
        } else if (requestedAction == RequestedAction.AddRule) {
            viewPager.setCurrentItem(1);
            startActivity(new android.content.Intent(this, com.cylevel.ihomecontrol.AddRuleActivity.class));
        }
        // Reset on every resume, including when nothing was requested, so each request runs once.
        requestedAction = RequestedAction.None;

        AppRating.checkShowAlert(this);

        // Show the in-app message only if it differs from the last one shown
        iHomeAPI.getInAppMessage(new CompletionHandler() {
            @Override
            public void handle(Object o) {
                if (o != null) {
                    JSON json = new JSON(o);
                    // A message without an id reads as 0, through getInt's default.
                    int msgId = json.getInt("id");

                    String lastMsgId = HomeCenter.getPreference("lastMsgId", false);
                    // The stored id is a decimal string. For example, with "12" stored, a message
                    // with id 13 is shown and "13" is stored, and id 12 again shows nothing.
                    if (lastMsgId == null || Integer.parseInt(lastMsgId) != msgId) {
                        HomeCenter.alert(MainActivity.this, json.getString("title") + "///" + json.getString("message"));
                        HomeCenter.setPreference("lastMsgId", String.format("%d", msgId), false);
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With the stop here and the start in onResume, periodic updates run only while this
        // screen is in the foreground.
        HomeCenter.stopPeriodicUpdates();
    }

    private void selectPage(int position)
    {
        Button b0 = (Button) findViewById(R.id.buttonDevices);
        Button b1 = (Button) findViewById(R.id.buttonRules);
        Button b2 = (Button) findViewById(R.id.buttonSettings);

        // Both typefaces are loaded from assets on every page change. The selected tab gets the
        // bold face and the selected icon; the others get the regular face and the plain icon.
        Typeface tfRegular = Typeface.createFromAsset(getAssets(),"fonts/AvenirNextLTPro-Regular.otf");
        Typeface tfBold = Typeface.createFromAsset(getAssets(),"fonts/AvenirNextLTPro-Bold.otf");
        b0.setTypeface((position == 0) ? tfBold : tfRegular);
        b1.setTypeface((position == 1) ? tfBold : tfRegular);
        b2.setTypeface((position == 2) ? tfBold : tfRegular);

        b0.setCompoundDrawablesWithIntrinsicBounds(null, (position == 0) ?
                getDrawableWithID(R.drawable.devices_icon_selected) :
                getDrawableWithID(R.drawable.devices_icon), null, null);
        b1.setCompoundDrawablesWithIntrinsicBounds(null, (position == 1) ?
                getDrawableWithID(R.drawable.rules_icon_selected) :
                getDrawableWithID(R.drawable.rules_icon), null, null);
        b2.setCompoundDrawablesWithIntrinsicBounds(null, (position == 2) ?
                getDrawableWithID(R.drawable.settings_icon_selected) :
                getDrawableWithID(R.drawable.settings_icon), null, null);

        // Analytics: log screen access event
        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        // Any position other than 1 or 2 is logged as "Devices".
        String name = "Devices";
        if (position == 1) name = "Rules";
        else if (position == 2) name = "Settings";
        attributes.put(FabricAttribute.Name, name);
        FabricAnalytics.logEvent(FabricEvent.Screen, attributes);
    }

    private Drawable getDrawableWithID(int drawableID) {
        Drawable drawable = null;
        // getDrawable with a theme exists only from API 21; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable = getResources().getDrawable(drawableID, getTheme());
        else
            drawable = getResources().getDrawable(drawableID);
        return drawable;
    }

    /**
     * getItem always returns the same three fragment instances. Any position beyond 1 maps to
     * settings, matching the fixed count of 3.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) return devicesFragment;
            else if (position == 1) return rulesFragment;
            else return settingsFragment;
        }

        @Override
        public int getCount() {
            // Must match the three tab buttons and the three branches in getItem and
            // instantiateItem.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored page is handed out in place of getItem's, so the fields follow it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The casts depend on the page order 0 = devices, 1 = rules, 2 = settings, which
            // getItem also uses.
            if (position == 0) devicesFragment = (DevicesFragment) fragment;
            else if (position == 1) rulesFragment = (RulesFragment) fragment;
            else settingsFragment = (SettingsFragment) fragment;
            return fragment;
        }
    }
}
