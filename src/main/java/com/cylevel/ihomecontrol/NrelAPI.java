/*
 * Requests utility rates for an address from the NREL API on a new background thread, then passes
 * the parsed JSON body to a completion handler. The handler runs on that worker thread, so callers
 * that update views must move back to the main thread themselves.
 */
package com.cylevel.ihomecontrol;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NrelAPI {
    static final String apiKey = "YOUR_NREL_API_KEY";
    /**
     * The host comes from the "nrel.api.url" system property when it is set, otherwise the public
     * developer host. The rates path is appended in either case.
     */
    static final String apiURL = System.getProperty("nrel.api.url", "https://developer.nrel.gov") + "/api/utility_rates/v3.json";

    static void utilityRatesForLocation(String address, CompletionHandler completion) {
        // The address is encoded for the query string, and its slashes become "+".
        String urlParams = String.format("address=%s", Uri.encode(address).replace("%2F", "+"));
        apiCommandWithParams(urlParams, completion);
    }

    private static void apiCommandWithParams(String params, final CompletionHandler completion) {
        // The key goes first and the caller's parameters follow, giving
        // apiURL?api_key=...&address=....
        final String url = String.format("%s?api_key=%s&%s", apiURL, apiKey, params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This error object is what the handler receives when an exception is thrown
                // before the response is parsed.
                JSON result = new JSON("{\"error\": \"YO MAMA\"}");
                try {
                    URL obj = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestMethod("GET");
                    int responseCode = con.getResponseCode();

                    InputStream in;
                    // Status codes 200 through 206 read the normal body. Any other code reads the
                    // error stream, so API error bodies are still parsed and returned.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_PARTIAL) {
                        in = con.getInputStream();
                    } else {
                        in = con.getErrorStream();
                    }
                    // With no stream, result is set to null. Building the reader from a null
                    // stream then throws, so the handler receives null.
                    if (in == null)
                        result = null;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");

                    reader.close();

                    result = new JSON(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs once after the attempt, both on success and after any caught exception.
                completion.handle(result);
            }
        }).start();
    }
}
