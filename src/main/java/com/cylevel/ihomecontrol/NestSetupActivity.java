/*
 * Shows the Nest authorization page in a web view, with the Evrythng API key as the access token,
 * and closes once a loaded page body reports success. After each page load it hides the progress
 * bar and injects JavaScript that turns off text selection and the touch callout. It then reads
 * the body HTML. A short body starting with "Success" records the Nest setup in AppRating and
 * finishes. Any other short body shows an error alert whose OK reloads the same URL. The cancel
 * button finishes without any check.
 */
package com.cylevel.ihomecontrol;

import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class NestSetupActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nest_setup);

        // The URL is built as nestAuthURL + "?access_token=" + key. It is final so the page
        // callback can reload exactly the same address after a failure.
        final String authURL = String.format("%s?access_token=%s", NestManager.nestAuthURL, EvrythngAPI.evrythngAPIKey());
        final WebView webView = (WebView)findViewById(R.id.webView1);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // The injected scripts and the body read below run inside the page, so JavaScript has to
        // be enabled before the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        // onPageFinished runs after every load, including the reload done on failure, so the body
        // check repeats each time. The reload waits for the user to acknowledge the failure, so a
        // page that keeps failing does not reload on its own.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                webView.evaluateJavascript("document.documentElement.style.webkitUserSelect='none';", null);
                webView.evaluateJavascript("document.documentElement.style.webkitTouchCallout='none';", null);
                // The body is read only after both style scripts have been queued.
                webView.evaluateJavascript("document.body.innerHTML", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Bodies of 100 or more characters match neither branch, so longer pages
                        // are left on screen without an alert.
                        if (value.length() < 100) {
                            // evaluateJavascript delivers its result JSON-encoded, so a string
                            // result starts with a double quote. That is why the prefix includes
                            // the quote character.
                            if (value.startsWith("\"Success")) {
                                AppRating.didSetupNest();
                                finish();
                            } else {
                                HomeCenter.alertWithCompletion(NestSetupActivity.this, null, "An error occured, please try again", null, "OK", null, new CompletionHandler() {
                                    @Override
                                    public void handle(Object button) {
                                        // Only the "OK" button reloads. Any other value leaves the
                                        // failed page showing.
                                        if (button.equals("OK"))
                                            webView.loadUrl(authURL);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        // The first load is started only after the client is installed, so its onPageFinished is
        // not missed.
        webView.loadUrl(authURL);

        // Cancel
        ImageButton imageButtonCancel = (ImageButton)findViewById(R.id.imageButtonCancel);
        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
