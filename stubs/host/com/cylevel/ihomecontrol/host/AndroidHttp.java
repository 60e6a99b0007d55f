package com.cylevel.ihomecontrol.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Host piece: Android's HttpURLConnection for plain http. On a phone, writing a POST or PUT body
 * needs no setDoOutput(true) first; the JVM's connection refuses it. This wraps the JVM's own
 * connection and turns output on when the body is written, as Android does. The JVM must run with
 * --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED so its handler can be reached.
 */
final class AndroidHttp extends URLStreamHandler {
    private final URLStreamHandler jvmHandler;

    private AndroidHttp(URLStreamHandler jvmHandler) {
        this.jvmHandler = jvmHandler;
    }

    private static boolean installed;

    static synchronized void install() {
        if (installed)
            return;
        try {
            URLStreamHandler jvm = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
            AndroidHttp android = new AndroidHttp(jvm);
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? android : null);
            installed = true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected java.net.URLConnection openConnection(URL url) throws IOException {
        return new Connection(url, (HttpURLConnection) new URL(null, url.toString(), jvmHandler).openConnection());
    }

    /**
     * Only the methods overridden here reach the JVM connection. Calls such as setUseCaches,
     * setInstanceFollowRedirects or setFixedLengthStreamingMode only change this wrapper.
     * getDoOutput, getConnectTimeout and getReadTimeout read this wrapper's fields, which the
     * forwarded setters never change.
     */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection jvm;

        Connection(URL url, HttpURLConnection jvm) {
            super(url);
            this.jvm = jvm;
        }

        @Override public void connect() throws IOException { jvm.connect(); }
        @Override public void disconnect() { jvm.disconnect(); }
        @Override public boolean usingProxy() { return jvm.usingProxy(); }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            super.setRequestMethod(method);
            jvm.setRequestMethod(method);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (!jvm.getDoOutput())
                jvm.setDoOutput(true);
            return jvm.getOutputStream();
        }

        @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { jvm.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return jvm.getRequestProperty(key); }
        @Override public void setDoOutput(boolean doOutput) { jvm.setDoOutput(doOutput); }
        @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
        @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return jvm.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
        @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
        @Override public String getHeaderField(String name) { return jvm.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return jvm.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return jvm.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
        @Override public String getContentType() { return jvm.getContentType(); }
        @Override public int getContentLength() { return jvm.getContentLength(); }
    }
}
