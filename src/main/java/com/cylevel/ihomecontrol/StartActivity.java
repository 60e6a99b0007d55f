package com.cylevel.ihomecontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Entry screen for logged-out users: log in, sign up, learn more, and a cloud-status warning.
 */
public class StartActivity extends AnalyticsActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // set log in button to open login activity, be rounded and green
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        HomeCenter.roundCornersWithColor(buttonLogin, R.color.green);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goto log in activity and finish
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                // Finishes so Back does not return here; SignUpActivity's cancel starts this
                // screen again.
                finish();
            }
        });

        // set sign up button to open sign up activity, be rounded and blue
        Button buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
        HomeCenter.roundCornersWithColor(buttonSignUp, R.color.blue);
        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goto sign up activity and finish
                startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
                finish();
            }
        });

        // set learn more button to open browser to learn more link
        Button buttonLearnMore = (Button) findViewById(R.id.buttonLearnMore);
        buttonLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/learnmore")));
            }
        });

        // Status is fetched only when needed, and the alert is shown only if the cloud is down and
        // an alert is still due.
        if (CloudStatusAPI.needToCheckStatus()) {
            CloudStatusAPI.updateCloudStatusWithCompletion(new CompletionHandler() {
                @Override
                public void handle(Object object) {
                    // check if cloud is down
                    if (CloudStatusAPI.cloudIsDown() && CloudStatusAPI.needToShowAlert()) {
                        // show alert to inform user of that situation
                        HomeCenter.alertWithCompletion(StartActivity.this, null, CloudStatusAPI.errorDescription(), "OK", "Details", null, new CompletionHandler() {
                            @Override
                            public void handle(Object object) {
                                // goto cloud status page if user requested to
                                if (object.equals("Details")) {
                                    // The completion receives the tapped button's title; "OK" only
                                    // dismisses the alert.
                                    startActivity(new Intent(StartActivity.this, CloudStatusActivity.class));
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
