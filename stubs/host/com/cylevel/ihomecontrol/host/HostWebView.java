/*
 * loadUrl fetches the page on a worker thread, then on the main looper builds a fresh Rhino scope,
 * runs the page's scripts and calls onPageFinished; evaluateJavascript runs in that same scope.
 */
package com.cylevel.ihomecontrol.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host piece: a WebView that loads its page and runs its script, which Robolectric's does not.
 * Pages come from the app's assets (file:///android_asset/) or over HTTP; the page's scripts run
 * in Rhino beside a small document (its body's innerHTML, element styles), then the client hears
 * onPageFinished. evaluateJavascript hands back the value as JSON, as a phone's WebView does.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView webView;
    private Scriptable scope;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        new Thread(() -> {
            String page;
            try {
                page = fetch(url);
            } catch (IOException e) {
                page = "<html><body>Web page not available</body></html>";
            }
            String html = page;
            new Handler(Looper.getMainLooper()).post(() -> {
                open(html);
                // Only onPageFinished is called; a phone's WebView first calls onPageStarted, and
                // on a failed load onReceivedError, neither of which happens here.
                WebViewClient client = getWebViewClient();
                if (client != null)
                    client.onPageFinished(webView, url);
            });
        }).start();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String result = evaluate(script);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
    }

    private String fetch(String url) throws IOException {
        InputStream in;
        if (url.startsWith("file:///android_asset/"))
            in = webView.getContext().getAssets().open(url.substring("file:///android_asset/".length()));
        else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        if (in != null)
            try (InputStream stream = in) {
                stream.transferTo(page);
            }
        return page.toString(StandardCharsets.UTF_8);
    }

    /** A new page: a fresh script scope with its document, then the page's own scripts. */
    private void open(String html) {
        Matcher body = BODY.matcher(html);
        String text = body.find() ? body.group(1) : html;
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            scope = context.initStandardObjects();
            // getElementById gives a new empty element for any id, where a real document gives the
            // matching element or null.
            context.evaluateString(scope, "var document = {documentElement: {style: {}}, body: {innerHTML: "
                    + org.json.JSONObject.quote(SCRIPT.matcher(text).replaceAll("").trim())
                    + "}, getElementById: function (id) { return {id: id, style: {}}; }};", "document", 1, null);
            Matcher script = SCRIPT.matcher(html);
            while (script.find())
                context.evaluateString(scope, script.group(1), webView.getUrl(), 1, null);
        } finally {
            Context.exit();
        }
    }

    private String evaluate(String script) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            if (scope == null)
                scope = context.initStandardObjects();
            Object value = context.evaluateString(scope, script, "evaluateJavascript", 1, null);
            Object json = NativeJSON.stringify(context, scope, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RuntimeException e) {
            return "null";
        } finally {
            Context.exit();
        }
    }
}
