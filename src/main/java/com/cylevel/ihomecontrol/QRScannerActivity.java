/*
 * Scans a QR code with the embedded barcode scanner's CaptureManager, or lets the user type the
 * PIN instead, and returns the result to the calling activity. The manager is configured from the
 * launching intent and saved state. It needs the activity's resume, pause, destroy and save-state
 * calls, which the overrides forward to it. The status text names the product from the
 * "selectedType" extra. Manual entry returns the typed text under "SCAN_RESULT" with RESULT_OK.
 * Cancel finishes with no result.
 */
package com.cylevel.ihomecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRScannerActivity extends AnalyticsActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_scanner);

        String productTitle = getIntent().getStringExtra("selectedType");

        barcodeScannerView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
        capture = new CaptureManager(this, barcodeScannerView);
        // initializeFromIntent must run before decode so that scan options from the intent and any
        // restored state are applied first.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
        barcodeScannerView.setStatusText("Point camera on the QR Code printed on the " + productTitle);

        // manual entry
        Button manualEntry = (Button)findViewById(R.id.buttonManualEntry);
        HomeCenter.roundCornersWithColor(manualEntry, R.color.green);
        manualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeCenter.textAlertWithCompletion(QRScannerActivity.this, "Manual Entry", "Please enter the 8 digits pin:", InputType.TYPE_CLASS_NUMBER, "Continue", new CompletionHandler() {
                    @Override
                    public void handle(Object textValue) {
                        // A null value sets no result, so finishing reports the default canceled
                        // result to the caller. The screen closes in either case.
                        if (textValue != null) {
                            Intent returnIntent = new Intent();
                            // This uses the same "SCAN_RESULT" key as a camera scan, so the caller
                            // can read either one the same way.
                            returnIntent.putExtra("SCAN_RESULT", (String)textValue);
                            setResult(RESULT_OK, returnIntent);
                        }
                        finish();
                    }
                });
            }
        });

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
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles a key first. Only keys it does not consume fall back to the
        // default activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
