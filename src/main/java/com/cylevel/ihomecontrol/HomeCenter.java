/*
 * Keeps app-wide static state and helpers for the app as its Application subclass. It holds the
 * device lists parsed from the cloud device feed, stores preferences in a private
 * SharedPreferences file whose values can be RSA-encrypted with a key pair in the Android
 * keystore, shows dialogs and toasts from any thread by posting to the main looper, and pushes
 * rule edits to every device holding a rule. onCreate must run before any helper, because it sets
 * the static context and keystore that the preference, resource and system-service helpers use. A
 * repeating Timer calls updateRemoteDevices, which rebuilds the lists through loadRemoteDevices;
 * the rule helpers then read those lists and the shared pendingRule. A lifecycle tracker counts
 * started activities so the alert helpers know whether a dialog can be shown.
 */
package com.cylevel.ihomecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class HomeCenter extends Application {
    /**
     * Every device from the last parsed feed after same-serial duplicates are dropped;
     * loadRemoteDevices replaces the list object rather than editing it, and logout resets it to
     * empty.
     */
    static List<iHomeDevice> allRemoteDevices;
    /**
     * Subset of allRemoteDevices shown to the user: sensors first, then plugs, leaving out any
     * device tagged TAG_INACTIVE.
     */
    static List<iHomeDevice> validRemoteDevices;
    /**
     * Feed entries tagged "Nest-structure", kept apart from the device lists and rebuilt on every
     * load.
     */
    static List<NestStructure> nestStructures;

    // Constants
    static final String TAG_NEW = "New";
    /**
     * unhideDevice sets this tag, and loadRemoteDevices also uses it to choose between two
     * disconnected entries with the same serial number.
     */
    static final String TAG_ACTIVE = "Active";
    /**
     * hideDevice sets this tag, and loadRemoteDevices leaves devices carrying it out of
     * validRemoteDevices.
     */
    static final String TAG_INACTIVE = "Inactive";
    static final String TAG_ACKNOWLEDGED = "Acknowledged";
    static final String TAG_SENSOR_RULE = "Rule-structure";
    static String NO_INTERNET_ERROR = "No internet connection.";
    static final String TAG_DUPLICATE = "Duplicate";
    static final String TAG_DELETE = "Delete";
    static final String TAG_REPLACED = "Replaced";

    static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy_policy";
    static final String TERMS_OF_SERVICE_URL = "http://www.vendor.example/terms_and_conditions";

    // Internal state
    static int TIMER_PERIOD = 10;
    /**
     * Application context set in onCreate; the preference, resource, network and version helpers
     * all dereference it, so they throw a NullPointerException if used before onCreate has run.
     */
    private static Context context;
    /**
     * Holds only the timer from the most recent startPeriodicUpdates call, which is the one
     * stopPeriodicUpdates cancels.
     */
    private static Timer timer;
    /**
     * Set while a device fetch is in flight, so overlapping timer ticks skip the request and get
     * null back instead.
     */
    private static boolean busyUpdatingRemoteDevices;

    /**
     * Number of activities between onStart and onStop, kept by AppLifecycleTracker; zero makes
     * alert show a toast and alertWithCompletion skip its dialog.
     */
    private static int activitiesRunning;
    /**
     * True once a feed has been parsed; cleared when the last activity stops and on logout, so the
     * next successful load runs verifyDevicesCustomFields again.
     */
    static boolean remoteDevicesLoaded;

    /**
     * Keystore alias of the RSA key pair that encryptString and decryptString use.
     */
    private static final String alias = "iHomeControl";
    /**
     * Rule being created or edited; updateRule, deleteRule and ruleWithUUID read it, and
     * addPendingRuleWithName replaces it.
     */
    static iHomeRule pendingRule;
    /**
     * Stays null if loading failed in onCreate, in which case encryptString and decryptString fall
     * into their catch blocks and return an empty string.
     */
    private static KeyStore keyStore;
    /**
     * Server-supplied body for the firmware dialog, trimmed with one newline appended; set before
     * the timer that reads it is started.
     */
    private static String firmwareUpdateAlertMessage;
    /**
     * Counts from the latest firmware dialog refresh, logged together with the user's button
     * choice.
     */
    private static int connectedCount;
    private static int disconnectedCount;
    static final String LEARN_MORE_URL = "http://www.vendor.example/applearnmore";

    /**
     * Runs once per process before any activity: sets the static context and empty lists, fixes
     * the developer-mode preferences, then makes sure the RSA key pair exists. Every exception
     * from the keystore step is only printed, so startup continues even when the keystore can't be
     * used.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Fabric (Crashlytics)
        Fabric.with(this, new Crashlytics());

        // Set context and utilities
        context = getApplicationContext();
        // Empty lists from the start let lookups such as deviceWithThngID iterate nothing before
        // the first load instead of failing on null.
        allRemoteDevices = new ArrayList<>();
        validRemoteDevices = new ArrayList<>();
        nestStructures = new ArrayList<>();

        // Has to follow the context assignment above, since setPreference writes through context.
        setupDeveloperMode();

        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/AvenirNextLTPro-Regular.otf");

        // Check if iHomeControl alias keys exist
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider is loaded with a null parameter, as it takes no stream
            // or password, and must be loaded before containsAlias can be asked.
            keyStore.load(null);

            // If not generate the keys
            if (!keyStore.containsAlias(alias)) {
                // The self-signed certificate's validity runs from now to 20 years ahead;
                // KeyPairGeneratorSpec requires both a start and an end date.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 20);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=" + alias + ", O=Vendor, C=US"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime()).build();
                // Generating through the AndroidKeyStore provider stores the pair under the alias,
                // so on the next launch containsAlias finds it and this branch is skipped.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Register Lifecycle CallBacks
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    /**
     * Maintains activitiesRunning from start and stop callbacks. Going from zero to one started
     * activity sets CloudStatusAPI's check-with-alert flag, and returning to zero clears
     * remoteDevicesLoaded so device fields are checked again when the user comes back.
     */
    class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {
            // When switching between activities the next one starts before the previous one stops,
            // so the count stays above zero and the app isn't treated as backgrounded.
            activitiesRunning--;
            if (activitiesRunning == 0) {
                remoteDevicesLoaded = false;
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Checked before the increment, so only the first activity to start after all were
            // stopped triggers the status check.
            if (activitiesRunning == 0)
                CloudStatusAPI.setNeedToCheckStatusWithAlert(true);

            activitiesRunning++;
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    }

    /**
     * Logout
     */
    public static void logout() {
        // Stopped first so no new tick can refill the lists after they are emptied below; a tick
        // already running is not interrupted by cancel.
        stopPeriodicUpdates();

        // Passing a null value skips encryption and writes null, so getPreference returns null for
        // each of these credentials afterwards.
        setPreference("accessToken", null, true);
        setPreference("evrythngAPIKey", null, true);
        setPreference("evrythngUserID", null, true);

        // New list objects rather than clear(), so any code still holding the old lists keeps
        // iterating its own contents.
        allRemoteDevices = new ArrayList<>();
        validRemoteDevices = new ArrayList<>();
        nestStructures = new ArrayList<>();

        // Makes the first load after the next login run verifyDevicesCustomFields again.
        remoteDevicesLoaded = false;
    }

    /**
     * Setup Developer Mode preferences
     */
    private void setupDeveloperMode() {
        // A null iHomeAPI.STAGING_URL forces staging off and hides the developer option; otherwise
        // the option is shown and any stored useStagingURL choice is left as it is.
        if (iHomeAPI.STAGING_URL == null) {
            setPreference("useStagingURL", "no", false);
            setPreference("showDeveloperMode", "no", false);
        } else
            setPreference("showDeveloperMode", "yes", false);
    }

    /**
     * Utility Methods
     */

    static boolean isStagingMode() {
        // True only for the exact stored string "yes"; a missing value or any other text means the
        // production URL.
        String preference = getPreference("useStagingURL", false);
        return preference != null && preference.equals("yes");
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, two
     * digits per byte and 32 characters in all; byte 0x0A becomes "0A" and then "0a". Any
     * exception gives an empty string.
     */
    static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder md5 = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                md5.append(String.format("%02X", aMessageDigest));
            return md5.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encrypts the UTF-8 bytes with the public key of the keystore pair using RSA with PKCS#1 v1.5
     * padding and returns Base64 text, which Base64.DEFAULT wraps with line breaks. As a single
     * RSA block the input is limited to the key size in bytes minus 11. Any failure prints the
     * trace and returns an empty string, which setPreference then stores.
     */
    private static String encryptString(String string) {
        try {
            // Retrieve keys from the keystore
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // Encrypt
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream inputStream = new CipherOutputStream(outputStream, cipher);
            inputStream.write(string.getBytes("UTF-8"));
            // Closing the CipherOutputStream calls doFinal, which is when the RSA block is written
            // to outputStream; reading the buffer before close would give no bytes.
            inputStream.close();

            // Return encrypted string
            byte[] vals = outputStream.toByteArray();
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses encryptString: Base64-decodes, decrypts with the private key, reads the plaintext
     * until end of stream and decodes it as UTF-8. Any failure, such as text that was never
     * encrypted, returns an empty string, which getPreference turns into null.
     */
    private static String decryptString(String string) {
        try {
            // Retrieve keys from the keystore
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // Decrypt
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream inputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.DEFAULT)), cipher);
            // Bytes are gathered in a list because the plaintext length is unknown until the
            // stream ends, then copied into an array for the String constructor.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = inputStream.read()) != -1)
                values.add((byte)nextByte);

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++)
                bytes[i] = values.get(i);

            inputStream.close();

            // Return decrypted string
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes to the private "HomeCenterDB" file with commit(), which returns only once the write
     * is done, so a getPreference call right after sees the value. A null key is ignored, and a
     * null value is written unencrypted.
     */
    @SuppressLint("ApplySharedPref")
    static void setPreference(String key, String value, boolean encrypt) {
        if (key == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeCenterDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // When encryption fails, encryptString returns "", so the key ends up holding an empty
        // string, which getPreference reports as null.
        if (value != null && encrypt)
            value = encryptString(value);

        editor.putString(key, value).commit();
    }

    /**
     * Reads from the same file; decrypt must match how the value was written, because decrypting
     * plain text gives null and reading encrypted text without decrypting returns the Base64
     * ciphertext.
     */
    static String getPreference(String key, boolean decrypt) {
        if (key == null)
            return null;

        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeCenterDB", Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(key, null);

        if (string != null && decrypt)
            string = decryptString(string);

        // Empty strings, including a failed decryption, are turned into null so callers test only
        // one case.
        if (string != null && string.length() == 0)
            string = null;

        return string;
    }

    /**
     * Same private mode as the main store, but for a file named by the caller.
     */
    static SharedPreferences getSharedPreferences(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the view's background with the rounded_corners drawable and tints it; the cast
     * requires that resource to inflate to a GradientDrawable.
     */
    static void roundCornersWithColor(View view, int colorId) {
        view.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable drawable = (GradientDrawable)view.getBackground();
        drawable.setColor(getColorWithID(view.getContext(), colorId));
    }

    /**
     * Context.getColor exists only from API 23, so older versions go through the deprecated
     * Resources.getColor.
     */
    static int getColorWithID(Context ctx, int colorId) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? ctx.getColor(colorId) : ctx.getResources().getColor(colorId);
    }

    /**
     * Shows a message from any thread. A message containing "///" is split into title and body, so
     * "Error///Try again" gives title "Error" and body "Try again". With no started activity it
     * shows a long toast of "title : body"; otherwise an OK dialog, plus an Open Link button when
     * the body holds a URL. Each call is also logged as an analytics Alert event.
     */
    static void alert(final Context ctx, String message) {
        // Only the first two pieces are used: "A///B///C" gives title "A" and body "B".
        String[] strings = message.contains("///") ? message.split(Pattern.quote("///")) : null;
        final String title = (strings != null) ? strings[0] : null;
        final String msg = (strings == null) ? message : strings[1];

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Evaluated when the runnable runs on the main thread, not when alert was called.
                if (activitiesRunning == 0) {
                    String toastString = (title == null) ? msg : title + " : " + msg;
                    // The application context is used because no activity is available to host a
                    // dialog.
                    Toast.makeText(HomeCenter.context, toastString, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog alertDialog = (new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).create();
                    alertDialog.setTitle(title);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    String finalMsg = msg;
                    // Finds the first link starting with http, https, ftp or www that sits at the
                    // start of the text or after a non-word character; group 1 begins at the
                    // scheme or "www", so that preceding character is left out of the URL.
                    Pattern regex = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                    Matcher regexMatcher =  regex.matcher(finalMsg);
                    if (regexMatcher.find()) {
                        int start = regexMatcher.start(1);
                        // end() is the end of the whole match, which is also where the link text
                        // ends.
                        int end = regexMatcher.end();
                        final String url = finalMsg.substring(start, end);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Open Link", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Started from the application context, so a new task is required
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        });

                        finalMsg = finalMsg.replace(url, "");
                    }

                    alertDialog.setMessage(finalMsg);

                    alertDialog.show();
                }
            }
        });

        // Logged straight away on the calling thread, before the toast or dialog appears; the
        // title is used when there is one, otherwise the whole raw message.
        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        attributes.put(FabricAttribute.Title, (title != null) ? title : message);
        FabricAnalytics.logEvent(FabricEvent.Alert, attributes);
    }

    /**
     * Confirms and removes a device from the app. Non-owners get an error string at once. On
     * Remove, all the device's rules are deleted first and the device is then tagged Inactive, so
     * it leaves validRemoteDevices on the next load. The completion gets an error string,
     * "Cancel", or JSON.error of the hide response.
     */
    static void alertRemoveDeviceWithCompletion(final Context ctx, final iHomeDevice device, final CompletionHandler completion) {
        if (!device.isOwner) {
            completion.handle("Device can only be removed by the user that created it");
            return;
        }

        String name = device.name;
        String _message = "Please note, access to %s will still be available for shared users and third party integrations.\n\n" +
                "In order to completely remove access to %s please perform a factory reset (press and " +
                "hold the button on the %s for a full 15 seconds).";
        // The same device name fills all three %s slots of the message.
        String message = String.format(_message, name, name, name);
        String _title = "You are about to remove %s from your app.";
        String title = String.format(_title, name);
        alertWithCompletion(ctx, title, message, "Cancel", "Remove", null, new CompletionHandler() {
            public void handle(Object response) {
                // The dialog reports the title of the button pressed, so this literal must match
                // the positiveButtonTitle passed above; when no activity is started
                // alertWithCompletion replies "", which lands in the Cancel branch.
                if (response.equals("Remove")) {
                    device.deleteAllRulesWithCompletionHandler(new CompletionHandler() {
                        public void handle(Object response) {
                            String error = JSON.error(response);
                            // If deleting the rules fails the device is not hidden, and only that
                            // error is reported.
                            if (error != null)
                                completion.handle(error);
                            else {
                                hideDevice(device, new CompletionHandler() {
                                    public void handle(Object response) {
                                        completion.handle(JSON.error(response));
                                    }
                                });
                            }
                        }
                    });
                } else
                    completion.handle("Cancel");
            }
        });
    }

    /**
     * Shows a dialog with up to three buttons and hands the completion the title of the button
     * pressed. With no started activity it completes with "" at once and shows nothing. Showing is
     * posted to the main looper, so it can be called from a network callback.
     */
    static void alertWithCompletion(
            final Context ctx,
            final String title,
            final String message,
            final String negativeButtonTitle,
            final String positiveButtonTitle,
            final String neutralButtonTitle,
            final CompletionHandler completion
    ) {
        if (activitiesRunning == 0) {
            completion.handle("");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog alertDialog = buildAlertWithCompletion(ctx, title, message, negativeButtonTitle, positiveButtonTitle, neutralButtonTitle, completion);
                alertDialog.show();
            }
        });

        // The analytics event is logged before the posted dialog actually appears.
        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        attributes.put(FabricAttribute.Title, (title != null) ? title : message);
        FabricAnalytics.logEvent(FabricEvent.Alert, attributes);
    }

    /**
     * Builds but doesn't show the dialog; a null title, message or button title leaves that part
     * out, and each button dismisses the dialog before calling the completion with its own title.
     */
    static AlertDialog buildAlertWithCompletion(
            final Context ctx,
            final String title,
            final String message,
            final String negativeButtonTitle,
            final String positiveButtonTitle,
            final String neutralButtonTitle,
            final CompletionHandler completion
    ) {
        AlertDialog alertDialog = (new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).create();

        if (title != null)
            alertDialog.setTitle(title);
        if (message != null)
            alertDialog.setMessage(message);

        if (negativeButtonTitle != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    completion.handle(negativeButtonTitle);
                }
            });
        }

        if (positiveButtonTitle != null) {
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    completion.handle(positiveButtonTitle);
                }
            });
        }

        if (neutralButtonTitle != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    completion.handle(neutralButtonTitle);
                }
            });
        }

        // Without this, dismissing by back press or an outside tap would close the dialog without
        // ever calling the completion.
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    /**
     * Lists the items with none preselected (-1) and passes the tapped index as an Integer to the
     * completion, closing on the first tap. It doesn't check activitiesRunning, and the dialog
     * stays cancelable, so closing it with back or an outside tap calls no completion.
     */
    static void singleChoiceAlertWithCompletion(final Context ctx, final String title, final String[] items, final CompletionHandler completion) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                (new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).setTitle(title)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                completion.handle(which);
                            }
                        }).show();
            }
        });

        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        attributes.put(FabricAttribute.Title, title);
        FabricAnalytics.logEvent(FabricEvent.Alert, attributes);
    }

    /**
     * Fetches the in-app message, then shows a Cancel/Update dialog whose body a Timer rebuilds
     * from the live connection state of the given devices. A null response, no started activity or
     * a finishing activity completes with "" and shows nothing. A button press stops the timer,
     * passes the button title on and logs it with the latest counts. ctx must be an Activity, as
     * it is cast for isFinishing and isDestroyed.
     */
    static void firmwareUpdateAlertWithCompletion(final Context ctx, final ArrayList<iHomeDevice> devices, final CompletionHandler completion) {
        iHomeAPI.getInAppMessage(new CompletionHandler() {
            public void handle(Object response) {
                if (response == null) {
                    completion.handle("");
                    return;
                }

                JSON json = new JSON(response);
                final String title = json.getString("title");
                // Kept in a static field because firmwareUpdateAlertTimerAction reads it on the
                // timer thread.
                firmwareUpdateAlertMessage = json.getString("message").trim() + "\n";

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Checked on the main thread after the fetch returns, since the activity
                        // may have stopped or begun finishing while waiting.
                        if (activitiesRunning == 0 || ((Activity)ctx).isFinishing()) {
                            completion.handle("");
                            return;
                        }

                        // A local Timer, separate from the static refresh timer, so cancelling one
                        // leaves the other running.
                        final Timer timer = new Timer();
                        final AlertDialog alert = buildAlertWithCompletion(ctx, title, "Checking status...", "Cancel", "Update", null, new CompletionHandler() {
                            public void handle(Object response) {
                                timer.cancel();
                                completion.handle(response);
                                HashMap<FabricAttribute, Object> attributes = new HashMap<>();
                                attributes.put(FabricAttribute.Selection, response);
                                attributes.put(FabricAttribute.ConnectedCount, connectedCount);
                                attributes.put(FabricAttribute.DisconnectedCount, disconnectedCount);
                                FabricAnalytics.logEvent(FabricEvent.FirmwareUpdate, attributes);
                            }
                        });
                        alert.show();

                        // The first run is immediate, replacing "Checking status..." straight
                        // away. After that the text is rebuilt every 5000 ms, until the dialog's
                        // activity is gone.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                if (((Activity)ctx).isDestroyed()) {
                                    timer.cancel();
                                    return;
                                }
                                firmwareUpdateAlertTimerAction(alert, devices);
                            }
                        }, 0, 5000);
                    }
                });
            }
        });
    }

    /**
     * Runs on the timer thread. Each device is looked up by thngID in the current
     * allRemoteDevices, so its connected flag reflects the latest refresh rather than the list
     * passed in. If all are connected the body becomes a prompt to press Update; otherwise
     * disconnected devices are listed in red and then connected ones in green, numbered in one
     * sequence, and Update is enabled only when at least one is connected.
     */
    private static void firmwareUpdateAlertTimerAction(final AlertDialog alert, ArrayList<iHomeDevice> devices) {
        final ArrayList<iHomeDevice> connectedDevices = new ArrayList<>();
        final ArrayList<iHomeDevice> disconnectedDevices = new ArrayList<>();
        for (iHomeDevice _device : devices) {
            iHomeDevice device = deviceWithThngID(_device.thngID);
            // A device missing from the latest feed counts as disconnected; the entry passed in,
            // not the refreshed one, is listed, so its name is the one the caller had.
            if (device != null && device.connected)
                connectedDevices.add(_device);
            else
                disconnectedDevices.add(_device);
        }

        connectedCount = connectedDevices.size();
        disconnectedCount = disconnectedDevices.size();

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean enableUpdateButton = true;
        int row = 1;
        if (disconnectedDevices.size() == 0)
            builder.append("Thanks for your attention. Please press “Update” below to complete the firmware update on your device(s).");
        else {
            builder.append(firmwareUpdateAlertMessage);

            for (iHomeDevice device : disconnectedDevices) {
                builder.append(String.format("\n%d. %s - Disconnected", row++, device.name));
                int color = getColorWithID(alert.getContext(), R.color.red);
                // The last 12 characters are exactly "Disconnected", so only that word is red;
                // with two disconnected and one connected device the rows are numbered 1, 2 and
                // then 3.
                builder.setSpan(new ForegroundColorSpan(color), builder.length() - 12, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            for (iHomeDevice device : connectedDevices) {
                builder.append(String.format("\n%d. %s - Connected", row++, device.name));
                int color = getColorWithID(alert.getContext(), R.color.green);
                // 9 is the length of "Connected", so only that word turns green.
                builder.setSpan(new ForegroundColorSpan(color), builder.length() - 9, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            enableUpdateButton = connectedDevices.size() > 0;
        }

        final boolean finalEnableUpdateButton = enableUpdateButton;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                alert.setMessage(builder);
                // getButton returns the button only once the dialog has been shown; alert.show()
                // runs before the timer is scheduled, so the button exists here.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(finalEnableUpdateButton);
            }
        });
    }

    /**
     * Prompts for one line of text and raises the soft keyboard. Cancel completes with null; the
     * positive button completes with the trimmed text. When inputType is 0 or less the text must
     * also pass validateAlphanumericString, and if it fails an alert is shown and the completion
     * is not called at all.
     */
    static void textAlertWithCompletion(
            final Context ctx,
            final String title,
            final String message,
            final int inputType,
            final String positiveButtonTitle,
            final CompletionHandler completion
    ) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                final AlertDialog alertDialog = (new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).create();
                final EditText editText = new EditText(ctx);

                // Only positive values replace the EditText's default type; callers pass 0 for
                // plain text checked against letters, digits, spaces and hyphens.
                if (inputType > 0)
                    editText.setInputType(inputType);

                if (title != null)
                    alertDialog.setTitle(title);
                if (message != null)
                    alertDialog.setMessage(message);

                alertDialog.setView(editText);
                // Posting defers the keyboard request until the EditText is attached in the shown
                // dialog, where showSoftInput can take effect.
                editText.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                editText.setSingleLine();

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        completion.handle(null);
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String text = editText.getText().toString().trim();
                        if (inputType > 0 || validateAlphanumericString(text, ctx))
                            completion.handle(text);
                    }
                });

                alertDialog.setCancelable(false);

                alertDialog.show();
            }
        });

        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        attributes.put(FabricAttribute.Title, title == null ? message : title);
        FabricAnalytics.logEvent(FabricEvent.Alert, attributes);
    }

    /**
     * Periodic Updates
     */
    static void startPeriodicUpdates(boolean delay, final CompletionHandler completion) {
        // With the default TIMER_PERIOD of 10 this is 10000 ms; delay true waits one full period
        // before the first refresh, false refreshes immediately and then every period.
        final int _timerPeriod = TIMER_PERIOD * 1000;
        timer = new Timer();
        // Ticks run on the Timer's own background thread, so updateRemoteDevices is called off the
        // main thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                updateRemoteDevices(completion);
            }
        }, delay ? _timerPeriod : 0, _timerPeriod);
    }

    /**
     * Cancelling stops future ticks only; a fetch already started still finishes and still updates
     * the static lists.
     */
    static void stopPeriodicUpdates() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Fetches the device feed unless one is already running, in which case the completion gets
     * null at once. A response whose JSON holds an array is loaded into the static lists, and the
     * first such load since remoteDevicesLoaded was cleared also pushes custom-field updates. The
     * completion always gets the raw response, and the busy flag is cleared only after it returns.
     */
    static void updateRemoteDevices(final CompletionHandler completion) {
        if (!busyUpdatingRemoteDevices) {
            busyUpdatingRemoteDevices = true;
            EvrythngAPI.devices(new CompletionHandler() {
                public void handle(Object response) {
                    JSON json = new JSON(response);
                    if (json.array != null) {
                        // Load remote devices
                        loadRemoteDevices(json);

                        // Verify custom fields
                        if (!remoteDevicesLoaded)
                            verifyDevicesCustomFields();

                        remoteDevicesLoaded = true;
                    }

                    completion.handle(response);
                    busyUpdatingRemoteDevices = false;
                }
            });
        } else
            completion.handle(null);
    }

    /**
     * For each visible device whose stored OS, OS version or app version differs from this phone,
     * asks EvrythngAPI to update its custom fields, ignoring the responses; a device last stored
     * with app version "1.2 (5)" is updated when appVersion now returns "1.3 (6)".
     */
    private static void verifyDevicesCustomFields() {
        for (iHomeDevice device : validRemoteDevices) {
            if (!device.currentOS.equals("Android")
                    || !device.currentOSVersion.equals(androidVersion())
                    || !device.currentAppVersion.equals(appVersion())) {

                EvrythngAPI.updateDeviceCustomFields(device, new CompletionHandler() {
                    public void handle(Object response) {

                    }
                });
            }
        }
    }

    /**
     * Parses one feed array and replaces nestStructures, allRemoteDevices and validRemoteDevices
     * with the results. Entries tagged "Nest-structure" become NestStructure objects; the rest
     * become devices, are compared with the previous allRemoteDevices for firmware changes and are
     * de-duplicated by serial number. The static lists are assigned only after the loop, so
     * readers see either the old set or the new one. If any firmware changed, one alert names
     * every updated device.
     */
    static void loadRemoteDevices(JSON json) {
        List<iHomeDevice> devices = new ArrayList<>();
        // Shadows the static field of the same name, which is why the assignment after the loop
        // goes through HomeCenter.nestStructures.
        List<NestStructure> nestStructures = new ArrayList<>();
        List<iHomeDevice> duplicateDevices = new ArrayList<>();
        StringBuilder updatedDevices = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            JSON _device = new JSON(json.get(i));
            JSON tags = _device.getJSON("tags");
            if (tags != null) {
                boolean isNestStructure = false;
                for (int j = 0; j < tags.length(); j++) {
                    if (tags.get(j).equals("Nest-structure")) {
                        isNestStructure = true;
                        break;
                    }
                }

                if (isNestStructure) {
                    nestStructures.add(new NestStructure(_device));
                    // Structures skip all the device parsing below.
                    continue;
                }
            }

            // Load iProducts
            iHomeDevice device = new iHomeDevice(_device);

            String model = device.model();
            // Only for model iSP6X: when EvrythngAPI maps the model to a product ID different from
            // the device's own, fixProductID is called with the mapped ID.
            if (model.equalsIgnoreCase("iSP6X")) {
                String productId = EvrythngAPI.productIDWithModel(model);
                if (productId != null && !productId.equals(device.productID))
                    EvrythngAPI.fixProductID(device, productId);
            }

            if (device.firmwareVersion != null && allRemoteDevices != null) {
                for (iHomeDevice existingDevice : allRemoteDevices) {
                    // A change counts only if the earlier version was non-empty, so a device seen
                    // for the first time isn't announced; old "1.0" and new "1.1" for a device
                    // named Lamp adds "\"Lamp\"", and later names follow after ", ".
                    if (existingDevice.thngID.equals(device.thngID)
                            && existingDevice.firmwareVersion.length() > 0
                            && !existingDevice.firmwareVersion.equals(device.firmwareVersion)) {
                        if (updatedDevices.length() > 0) updatedDevices.append(", ");
                        updatedDevices.append(String.format("\"%s\"", device.name));
                    }
                }
            }

            // Check for duplicate
            boolean isDuplicate = false;
            // Iterates a copy because the body can remove _current from devices.
            for (iHomeDevice _current : new ArrayList<>(devices)) {
                if (device.serialNumber.equalsIgnoreCase(_current.serialNumber)) {
                    // Among entries sharing a serial number, ignoring case, the earlier one is
                    // replaced only if it is disconnected and the new one is connected, or if the
                    // new one is tagged Active and the earlier isn't; otherwise the newcomer is
                    // the duplicate. Earlier disconnected and new connected, for example, moves
                    // the earlier one to duplicateDevices and keeps the new one.
                    if (!_current.connected && (device.connected || (!_current.tags.contains(TAG_ACTIVE) && device.tags.contains(TAG_ACTIVE)))) {
                        devices.remove(_current);
                        duplicateDevices.add(_current);
                    } else
                        isDuplicate = true;
                }
            }

            if (isDuplicate)
                duplicateDevices.add(device);
            else
                devices.add(device);
        }

        // Populate all remote devices
        allRemoteDevices = devices;

        // Nest Structures
        HomeCenter.nestStructures = nestStructures;

        // Load Sensors
        List<iHomeDevice> tmpValidDevices = new ArrayList<>();
        // Sensors are added before plugs, so validRemoteDevices is grouped by kind, each group
        // keeping feed order.
        for (iHomeDevice device : devices) {
            if (device.isSensor() && !device.tags.contains(TAG_INACTIVE))
                tmpValidDevices.add(device);
        }

        // Load Plugs
        for (iHomeDevice device : devices) {
            if (device.isPlug() && !device.tags.contains(TAG_INACTIVE))
                tmpValidDevices.add(device);
        }

        // Populate valid remote devices
        validRemoteDevices = tmpValidDevices;

        // getCurrentActivity returns null when it finds no unpaused activity, and then no firmware
        // notice is shown.
        if (updatedDevices.length() > 0) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                String message = String.format("Firmware for %s was successfully updated.", updatedDevices.toString());
                HomeCenter.alert(currentActivity, message);
            }
        }
    }

    /**
     * Short toast on the application context, posted to the main looper so it works from
     * background threads.
     */
    static void toastAlert(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(HomeCenter.context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the framework's private ActivityThread.mActivities map by reflection and returns the
     * activity of the first record whose paused field is false. With several unpaused activities,
     * which one comes back depends on the map's iteration order. Any reflection failure returns
     * null, as does a map in which every activity is paused.
     */
    @SuppressWarnings({"unchecked"})
    static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>)activitiesField.get(activityThread);
            if (activities == null)
                return null;

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity)activityField.get(activityRecord);
                }
            }
        } catch (Exception exception) {
            return null;
        }

        return null;
    }

    /**
     * Linear search of allRemoteDevices by exact thngID; null when absent, including for a null
     * argument, since equals(null) is false.
     */
    static iHomeDevice deviceWithThngID(String thngId) {
        for (iHomeDevice device : allRemoteDevices) {
            if (device.thngID.equals(thngId))
                return device;
        }

        return null;
    }

    /**
     * Union of all devices' rule UUIDs in first-seen order, each listed once even when the same
     * rule is stored on several devices.
     */
    static ArrayList<String> allRulesUUID() {
        ArrayList<String> rules = new ArrayList<>();
        for (iHomeDevice device : HomeCenter.allRemoteDevices) {
            for (String uuid : device.allRulesUUID()) {
                if (!rules.contains(uuid))
                    rules.add(uuid);
            }
        }

        return rules;
    }

    /**
     * Collects sensor rule UUIDs longer than 10 characters, skipping a rule whose single condition
     * has property "battery" or "autohealthcheck"; there is no duplicate check here, and short IDs
     * like the 4-character ones from addPendingRuleWithName are left out by the length test.
     */
    static ArrayList<String> allSensorRulesUUID() {
        ArrayList<String> rules = new ArrayList<>();
        for (iHomeDevice device : HomeCenter.allRemoteDevices) {
            for (SensorRule rule : device.sensorRules) {
                int ruleCount = rule.conditions.length();
                boolean shouldSkip = false;
                if (ruleCount == 1) {
                    JSON _rule = new JSON(rule.conditions.get(0));
                    String property = _rule.getString("property");
                    if (property.equals("battery") || property.equals("autohealthcheck"))
                        shouldSkip = true;
                }

                if (rule.uuid.length() > 10 && !shouldSkip)
                    rules.add(rule.uuid);
            }
        }

        return rules;
    }

    /**
     * Same length filter applied to the rules of every NestStructure.
     */
    static ArrayList<String> allNestRulesUUID() {
        ArrayList<String> rules = new ArrayList<>();
        for (NestStructure nestStructure : HomeCenter.nestStructures) {
            for (NestRule rule : nestStructure.rules) {
                if (rule.uuid.length() > 10)
                    rules.add(rule.uuid);
            }
        }

        return rules;
    }

    /**
     * Returns the first structure owning a rule with this UUID, or null; uuid must not be null,
     * since it is the receiver of equals.
     */
    static NestStructure nestStructureWithRuleUUID(String uuid) {
        for (NestStructure nestStructure : new ArrayList<>(HomeCenter.nestStructures)) {
            for (NestRule rule : nestStructure.rules) {
                if (uuid.equals(rule.uuid))
                    return nestStructure;
            }
        }

        return null;
    }

    /**
     * Formats versionName and versionCode as, for example, "2.4 (31)", the string
     * verifyDevicesCustomFields compares; a failed package lookup gives "".
     */
    static String appVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException exc) {
            exc.printStackTrace();
            return "";
        }
    }

    static String androidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the maker: manufacturer "abc" with model "X1" gives "Abc X1", while a model
     * already starting with the manufacturer string is used alone; the prefix test is
     * case-sensitive.
     */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Network operator name as reported by TelephonyManager, which can be empty when the phone
     * isn't registered on a network.
     */
    static String carrierName() {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * The pending rule wins if its UUID matches. Otherwise the copy from the device with the
     * greatest lastUpdated is returned: copies on devices updated at 100 and 250 give the one from
     * 250. Ties keep the first device, and a device whose lastUpdated is 0 or less is never
     * picked, so the result can be null even though a copy exists.
     */
    static iHomeRule ruleWithUUID(String uuid) {
        if (pendingRule != null && pendingRule.uuid.equals(uuid))
            return pendingRule;

        iHomeRule ruleAtLastUpdated = null;
        long longVal = 0;
        for (iHomeDevice device : allRemoteDevices) {
            iHomeRule _rule = device.ruleWithUUID(uuid);
            if (_rule != null) {
                if (device.lastUpdated > longVal) {
                    longVal = device.lastUpdated;
                    ruleAtLastUpdated = _rule;
                }
            }
        }

        return ruleAtLastUpdated;
    }

    /**
     * True when every device's copy equals the reference from ruleWithUUID, so a pending edit that
     * differs from the stored copies reads as not synced; with no copies anywhere it is true.
     */
    static boolean isRuleSynced(String uuid) {
        iHomeRule rule = ruleWithUUID(uuid);
        for (iHomeDevice device : allRemoteDevices) {
            iHomeRule _rule = device.ruleWithUUID(uuid);
            if (_rule != null && !_rule.isEqualToRule(rule))
                return false;
        }

        return true;
    }

    /**
     * False as soon as any device holding the rule is disconnected; true when no device holds it.
     */
    static boolean checkRuleDevicesConnected(String uuid) {
        for (iHomeDevice device : allRemoteDevices) {
            iHomeRule _rule = device.ruleWithUUID(uuid);
            if (_rule != null && !device.connected)
                return false;
        }

        return true;
    }

    /**
     * Takes a JSON array of objects with an "id" field; IDs missing from allRemoteDevices are
     * ignored rather than treated as disconnected.
     */
    static boolean checkDevicesConnected(JSON devices) {
        for (int j = 0; j < devices.length(); j++) {
            iHomeDevice device = deviceWithThngID((new JSON(devices.get(j))).getString("id"));
            if (device != null && !device.connected)
                return false;
        }

        return true;
    }

    static void updateRule(String thngId, boolean enabled, CompletionHandler completion) {
        // Writes enabled into pendingRule before pushing it, so pendingRule must already be the
        // rule being toggled.
        pendingRule.enabled = enabled;
        updateRule(thngId, completion);
    }

    /**
     * Shared by updateRule and deleteRule: the number of device saves still outstanding and the
     * first error seen. Both methods reset them, so only one such operation can be tracked at a
     * time.
     */
    static int updateRuleCount;
    static Object updateRuleErrorResult;
    /**
     * Pushes pendingRule to every device holding a rule with this UUID and calls the completion
     * once, after the last device answers, with the first error response or null. With three
     * devices where the second fails, the count goes 3, 2, 1, 0 and the completion gets the second
     * response.
     */
    static void updateRule(String thngId, final CompletionHandler completion) {
        updateRuleCount = 0;
        updateRuleErrorResult = null;
        // Counted in full before any save starts, so a save that answers synchronously can't bring
        // the count to zero early.
        for (iHomeDevice device : allRemoteDevices) {
            if (device.hasRuleWithUUID(thngId))
                updateRuleCount++;
        }

        if (updateRuleCount == 0) {
            completion.handle(null);
            return;
        }

        for (iHomeDevice device : allRemoteDevices) {
            if (device.hasRuleWithUUID(thngId)) {
                updatePendingRuleForDevice(device, new CompletionHandler() {
                    public void handle(Object response) {
                        if (JSON.error(response) != null && updateRuleErrorResult == null)
                            updateRuleErrorResult = response;

                        updateRuleCount--;
                        if (updateRuleCount == 0)
                            completion.handle(updateRuleErrorResult);
                    }
                });
            }
        }
    }

    /**
     * Skips the save when the device's copy already equals pendingRule and isn't flagged needSave.
     * Otherwise copies pendingRule into the device's rule but keeps that device's own
     * targetPowerState, saves the schedule, and on error restores the rule from the snapshot taken
     * first. pendingRule must be set and the device must hold a rule with its UUID.
     */
    private static void updatePendingRuleForDevice(iHomeDevice device, final CompletionHandler completion) {
        final iHomeRule rule = device.ruleWithUUID(pendingRule.uuid);

        if (rule.isEqualToRule(pendingRule) && !rule.needSave) {
            completion.handle(null);
            return;
        }

        final iHomeRule origRule = rule.copy();

        rule.copyFromRule(HomeCenter.pendingRule);

        // Set original target power state
        rule.targetPowerState = origRule.targetPowerState;

        // Cleared before saving, so a later update skips this device unless the rule differs
        // again.
        rule.needSave = false;
        device.updateScheduleWithCompletionHandler(new CompletionHandler() {
            public void handle(Object response) {
                if (JSON.error(response) != null)
                    rule.copyFromRule(origRule);

                completion.handle(response);
            }
        });
    }

    /**
     * Devices whose rules include this UUID, in allRemoteDevices order.
     */
    static ArrayList<iHomeDevice> devicesWithRule(String thngId) {
        ArrayList<iHomeDevice> matchingDevices = new ArrayList<>();
        for (iHomeDevice device : HomeCenter.allRemoteDevices) {
            if (device.hasRuleWithUUID(thngId))
                matchingDevices.add(device);
        }

        return matchingDevices;
    }

    /**
     * Flips targetPowerState on this one device's copy of the rule, saves its schedule, and
     * restores the copy from the snapshot if the save returns an error; other devices' copies are
     * untouched.
     */
    static void updateRuleToggleDevice(String thngId, iHomeDevice device, final CompletionHandler completion) {
        final iHomeRule rule = device.ruleWithUUID(thngId);
        final iHomeRule origRule = rule.copy();

        rule.targetPowerState = !origRule.targetPowerState;

        device.updateScheduleWithCompletionHandler(new CompletionHandler() {
            public void handle(Object response) {
                if (JSON.error(response) != null)
                    rule.copyFromRule(origRule);

                completion.handle(response);
            }
        });
    }

    /**
     * Accepts only ASCII letters, digits, spaces and hyphens, and the empty string; "Living
     * Room-2" passes and "Café" fails, and a failure shows an alert when ctx isn't null.
     */
    static boolean validateAlphanumericString(String alphanumericString, Context ctx) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z -]*");
        if (pattern.matcher(alphanumericString).matches())
            return true;
        else {
            if (ctx != null)
                alert(ctx, "Please use only alphanumeric characters and spaces. The name does not support special characters.");
            return false;
        }
    }

    /**
     * Rules
     */
    static void deleteRule(String thngId, final CompletionHandler completion) {
        // Same counting pattern as updateRule, but removes the rule from each device. Each
        // device's deletion uses pendingRule.uuid rather than thngId, so pendingRule must be the
        // rule being deleted.
        updateRuleCount = 0;
        updateRuleErrorResult = null;
        for (iHomeDevice device : allRemoteDevices) {
            if (device.hasRuleWithUUID(thngId))
                updateRuleCount++;
        }

        if (updateRuleCount == 0) {
            completion.handle(null);
            return;
        }

        for (iHomeDevice device : allRemoteDevices) {
            if (device.hasRuleWithUUID(thngId)) {
                deletePendingRuleForDevice(device, new CompletionHandler() {
                    public void handle(Object response) {
                        if (JSON.error(response) != null && updateRuleErrorResult == null)
                            updateRuleErrorResult = response;

                        updateRuleCount--;
                        if (updateRuleCount == 0)
                            completion.handle(updateRuleErrorResult);
                    }
                });
            }
        }
    }

    /**
     * Removes the rule from the device's list and saves; on error the device gets back a copy of
     * its full previous list in the original order. A device without a rule of that UUID completes
     * with null.
     */
    static void deletePendingRuleForDevice(final iHomeDevice device, final CompletionHandler completion) {
        final iHomeRule rule = device.ruleWithUUID(pendingRule.uuid);
        if (rule != null) {
            final ArrayList<iHomeRule> origRules = new ArrayList<>(device.rules);
            device.rules.remove(rule);

            device.updateScheduleWithCompletionHandler(new CompletionHandler() {
                public void handle(Object response) {
                    if (JSON.error(response) != null)
                        device.rules = origRules;

                    completion.handle(response);
                }
            });
        } else
            completion.handle(null);
    }

    /**
     * Returns false, leaving pendingRule as it was, when any device already has a rule with this
     * name. Otherwise it creates pendingRule with a 4-character uppercase ID made from the first
     * four characters of a random UUID, such as "3F9A", enabled, targeting power on, with the
     * recurrence shown and start and end times from iHomeDevice's default dates. Nothing is saved
     * to any device here.
     */
    static boolean addPendingRuleWithName(String name) {
        for (iHomeDevice device : allRemoteDevices) {
            if (device.hasRuleWithName(name))
                return false;
        }

        HomeCenter.pendingRule = new iHomeRule();
        HomeCenter.pendingRule.uuid = UUID.randomUUID().toString().toUpperCase().substring(0, 4);
        HomeCenter.pendingRule.name = name;
        HomeCenter.pendingRule.enabled = true;
        HomeCenter.pendingRule.targetPowerState = true;
        HomeCenter.pendingRule.recurrence = 127;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(iHomeDevice.defaultStartDate());
        HomeCenter.pendingRule.startHour = calendar.get(Calendar.HOUR_OF_DAY);
        HomeCenter.pendingRule.startMinute = calendar.get(Calendar.MINUTE);
        calendar.setTime(iHomeDevice.defaultEndDate());
        HomeCenter.pendingRule.endHour = calendar.get(Calendar.HOUR_OF_DAY);
        HomeCenter.pendingRule.endMinute = calendar.get(Calendar.MINUTE);
        HomeCenter.pendingRule.endTimeEnabled = true;

        return true;
    }

    /**
     * First device owning a sensor rule with this ID, or null.
     */
    static iHomeDevice sensorWithRuleUUID(String rid) {
        for (iHomeDevice device : HomeCenter.allRemoteDevices) {
            for (SensorRule rule : device.sensorRules) {
                if (rid.equals(rule.uuid))
                    return device;
            }
        }

        return null;
    }

    /**
     * Serial numbers are compared ignoring case, as in the duplicate check of loadRemoteDevices.
     */
    static iHomeDevice deviceWithSerialNumber(String serialNumber) {
        for (iHomeDevice device : allRemoteDevices) {
            if (device.serialNumber.equalsIgnoreCase(serialNumber))
                return device;
        }

        return null;
    }

    /**
     * Finds a drawable resource ID by field name through reflection on R.drawable; -1 when no such
     * field exists.
     */
    static int getDrawableId(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result; 10 dp at density
     * 2.0 gives 20.
     */
    static int dipToPixels(int dipValue) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Hiding is only a tag change: the device stays in allRemoteDevices but leaves
     * validRemoteDevices on the next load.
     */
    static void hideDevice(iHomeDevice device, CompletionHandler completion) {
        device.setTagWithCompletionHandler(TAG_INACTIVE, completion);
    }

    static void unhideDevice(iHomeDevice device, CompletionHandler completion) {
        device.setTagWithCompletionHandler(TAG_ACTIVE, completion);
    }

    /**
     * TimePicker.getHour and getMinute exist from API 23, so older versions use the deprecated
     * getters; the result is {hour, minute}.
     */
    static int[] getHourMinute(TimePicker timePicker) {
        timePicker.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return new int[] {timePicker.getHour(), timePicker.getMinute()};
        else
            return new int[] {timePicker.getCurrentHour(), timePicker.getCurrentMinute()};
    }

    /**
     * Needs a non-empty string; "" throws StringIndexOutOfBoundsException, unlike capitalize.
     */
    static String capitalizedFirstLetter(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Creates a button with white text on the rounded background tinted with colorId.
     */
    static Button newButton(Context context, String title, int colorId) {
        Button button = new Button(context);
        button.setText(title);
        HomeCenter.roundCornersWithColor(button, colorId);
        button.setTextColor(Color.WHITE);
        return button;
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is none.
     */
    static Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Converts 24-hour values to 12-hour text with a lowercase suffix: 0:05 gives "12:05am", 12:30
     * gives "12:30pm" and 13:05 gives "1:05pm"; minutes are padded to two digits, hours aren't.
     */
    static String timeFormat(int hour, int minute) {
        String am_pm = hour < 12 ? "am" : "pm";
        if (hour > 12)
            hour -= 12;
        if (hour == 0)
            hour = 12;

        return String.format("%d:%02d%s", hour, minute, am_pm);
    }

    /**
     * Compares names ignoring case against visible devices only, so a hidden device's name can be
     * reused; shows an alert and returns false on the first match.
     */
    public static boolean validateUniqueDeviceName(String name, Context ctx) {
        boolean unique = true;
        for (iHomeDevice device : validRemoteDevices) {
            if (device.name.equalsIgnoreCase(name)) {
                HomeCenter.alert(ctx, "Device name already exist.");
                unique = false;
                break;
            }
        }
        return unique;
    }

    /**
     * 100 °C gives 212 °F, and 0 °C gives 32 °F.
     */
    static double celsiusToFahrenheit(double celsius) {
        return (celsius * 1.8) + 32;
    }

    /**
     * Inverse of celsiusToFahrenheit: 212 °F gives 100 °C.
     */
    static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) / 1.8;
    }
}
