/*
 * Shows the public status page in a WebView that stays transparent until the page loads. Scripts
 * then hide the page logo and turn off text selection and the touch callout, and the view fades
 * in. The cancel button closes the screen, and an analytics event is logged each time the screen
 * opens.
 */
package com.cylevel.ihomecontrol;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class CloudStatusActivity extends AnalyticsActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_status);

		final WebView webView=(WebView)findViewById(R.id.webView1);
		// The view starts at zero alpha so the page is not seen before the injected scripts have
		// restyled it.
		webView.setAlpha(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.evaluateJavascript("document.getElementById('statuspage_logo').style.display='none';",null);
				webView.evaluateJavascript("document.documentElement.style.webkitUserSelect='none';",null);
				webView.evaluateJavascript("document.documentElement.style.webkitTouchCallout='none';",null);

				// The fade runs over 200 ms, and the alpha is then set to 1 so the view stays
				// visible after the animation ends.
				AlphaAnimation anim=new AlphaAnimation(0,1);
				anim.setDuration(200);
				webView.startAnimation(anim);
				webView.setAlpha(1);
			}
		});
		// The base URL can be overridden with the "status.page.url" system property.
		webView.loadUrl(System.getProperty("status.page.url", "https://app.status.io")+"/pages/5a835662fd94f97d486ed109");

		((ImageButton)findViewById(R.id.imageButtonCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FabricAnalytics.logEvent(FabricEvent.CloudStatusRead,null);
	}
}
