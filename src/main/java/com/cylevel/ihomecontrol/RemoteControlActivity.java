/*
 * Shows progress while a remote control is paired with, or unpaired from, the device named by the
 * "thngID" extra. The "status" extra, "init" or "remove", picks the opening message. Periodic
 * HomeCenter updates run only while the screen is resumed. After each update, updateStatus
 * compares origDevice's paired-button count with the matching entry in
 * HomeCenter.validRemoteDevices. A higher count reports success, a lower count reports removal.
 * With no change, the screen reports a stop once pairing status is off or more than 50 seconds
 * have passed.
 */
package com.cylevel.ihomecontrol;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RemoteControlActivity extends AnalyticsActivity {

    private TextView statusTextView;
    private ImageView imageViewSpinner;
    private long startTime;
    private iHomeDevice origDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_control);

        origDevice = HomeCenter.deviceWithThngID(getIntent().getStringExtra("thngID"));

        String status = getIntent().getStringExtra("status");
        statusTextView = (TextView)findViewById(R.id.textViewStatus);

        // Any other status value leaves the layout's default text in place.
        if (status.equals("init")) {
            statusTextView.setText("Device is ready to pair. Press the button on the remote control to pair with this SmartPlug.");
        } else if (status.equals("remove")) {
            statusTextView.setText("Remote control pairing removal is in progress...");
        }

        imageViewSpinner = (ImageView)findViewById(R.id.imageViewSpinner);
        imageViewSpinner.setVisibility(View.VISIBLE);
        imageViewSpinner.setBackgroundResource(R.drawable.spinner_animation);
        AnimationDrawable spinner = (AnimationDrawable)imageViewSpinner.getBackground();
        // Starts the spinner's frame animation. The status checks hide the spinner again.
        spinner.run();

        // The launch time is the base for the 50-second limit in updateStatus.
        startTime = System.currentTimeMillis();

        // cancel
        ImageButton imageButtonCancel = (ImageButton)findViewById(R.id.imageButtonCancel);
        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopped again in onPause, so updates do not keep running while the screen is in the
        // background.
        HomeCenter.startPeriodicUpdates(false, new CompletionHandler() {
            @Override
            public void handle(Object error) {
                updateStatus();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        HomeCenter.stopPeriodicUpdates();
    }

    private void updateStatus() {
        long nowTime = System.currentTimeMillis();
        // seconds since the screen was opened
        final long elapsedTime = (nowTime - startTime) / 1000L;

        // Every entry with a matching thngID schedules its own UI update.
        for (final iHomeDevice device : HomeCenter.validRemoteDevices) {
            if (device.thngID.equals(origDevice.thngID)) {
                // View changes are posted to the main looper, because this runs inside the update
                // handler.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, 2 paired buttons at launch and 3 now means a remote was
                        // added.
                        if (origDevice.num_paired_buttons < device.num_paired_buttons) {
                            statusTextView.setText("Remote control paired successfully.");
                            imageViewSpinner.setVisibility(View.INVISIBLE);
                        } else if (origDevice.num_paired_buttons > device.num_paired_buttons) {
                            statusTextView.setText("Remote control pairing has been removed successfully.");
                            imageViewSpinner.setVisibility(View.INVISIBLE);
                        } else {
                            // With the count unchanged, the spinner keeps running until pairing
                            // status turns off or the time limit passes.
                            if (!device.rf_pairing_status || elapsedTime > 50L) {
                                statusTextView.setText("Remote control pairing stopped.");
                                imageViewSpinner.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }
}
