/*
 * Holds the connection state for NestManager as static fields. nestAuthURL and nestStatus are
 * refreshed from EvrythngAPI.nestConnect and then used to open NestSetupActivity. connectWithNest
 * reuses a cached non-empty URL and otherwise refreshes first. Disconnecting clears the URL, so
 * the next connect refreshes again.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;

class NestManager {

    public static String nestAuthURL;
    public static String nestStatus;

    static void updateStatusWithCompletion(final CompletionHandler completion)
    {
        EvrythngAPI.nestConnect(new CompletionHandler() {
           @Override
           public void handle(Object json) {
               JSON response = new JSON(json);

               // getString returns "" for a missing key, so after a refresh these fields are empty
               // rather than null.
               nestAuthURL = response.getString("authUrl");
               nestStatus = response.getString("status");

               // The completion always gets null; callers read the static fields instead.
               completion.handle(null);
           }
        });
    }

    static void connectWithNest(final Context ctx)
    {
        if ((nestAuthURL != null) && (nestAuthURL.length() > 0)) {
            // If we already know the Nest URL, we just proceed with it
            nestSetup(ctx);
        } else {
            // First connect with EVRYTHNG, to get a Nest authorization URL
            updateStatusWithCompletion(new CompletionHandler() {
                @Override
                public void handle(Object o) {
                    if ((nestAuthURL != null) && (nestAuthURL.length() > 0)) {
                        // We can now connect to the Nest authorization URL
                        nestSetup(ctx);
                    }
                    else if ((nestAuthURL != null) && nestStatus.equals("error"))
                        HomeCenter.alert(ctx, "Failed to connect to Nest server, please try again. if the problem persists please contact support in the Settings section of this app.");
                }
            });
        }
    }

    static void disconnectFromNestWithCompletion(final CompletionHandler completion)
    {
        EvrythngAPI.nestDisconnect(new CompletionHandler() {
            @Override
            public void handle(Object o) {
                // Any error in the disconnect response is recorded as status "error"; the URL is
                // cleared either way.
                nestStatus = ((JSON.error(o) != null) ? "error" : "disconnected");
                nestAuthURL = null;
                completion.handle(null);
            }
        });
    }

    private static void nestSetup(Context ctx)
    {
        ctx.startActivity(new Intent(ctx, NestSetupActivity.class));
    }
}
