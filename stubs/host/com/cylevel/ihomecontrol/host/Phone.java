package com.cylevel.ihomecontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: the part of Android's activity manager that Robolectric leaves to the test. It
 * starts the launcher activity, starts each activity the app asks for on top of the one that asked
 * (refusing one that the manifest does not declare),
 * closes finished ones and hands their results back, and lets the main looper and the app's own
 * threads run in step with real time. Intents that no activity of the app takes are kept, as the
 * ones Android would hand to another app.
 */
public final class Phone {
    /** Intents for other apps, such as links to view, in the order the app sent them. */
    public static final List<Intent> otherApps = new ArrayList<>();

    private static final List<Entry> stack = new ArrayList<>();
    private static long lastStep;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private Phone() {}

    /** Starts the app's launcher activity, as tapping its icon does, and lets it settle. */
    public static Activity launch() {
        close();
        otherApps.clear();
        lastStep = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        Radio.atHome(app);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        run(100);
        return top();
    }

    /** Leaves the app: the activity in front stops, and all of them are destroyed. */
    public static void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i).controller;
            if (i == stack.size() - 1)
                controller.pause().stop();
            controller.destroy();
        }
        stack.clear();
    }

    /** The activity in front is made anew, as on a configuration change such as a rotation. */
    public static Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        run(100);
        return top();
    }

    /** The activity in front, or null when the app has closed. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        return type.isInstance(top) ? (T) top : null;
    }

    /** Lets the app run for this long. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until the condition holds; false when it did not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    /** Lets the app run until an activity of this type is in front. */
    public static <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        waitFor(() -> type.isInstance(top()), timeoutMillis);
        return top(type);
    }

    private static void step() {
        // The main looper's clock moves on as far as real time did, so delays the app posts last
        // as long as they would on a phone.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(now - lastStep, 500))));
        lastStep = now;
        Activity top = top();
        ShadowActivity.IntentForResult next;
        while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            start(next.intent, top, next.requestCode);
            top = top();
        }
        closeFinished();
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void start(Intent intent, Activity caller, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        // The system's permission dialog: allowPermissions answers it.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return;
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName()))
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            // As Android's activity manager, an activity the manifest does not declare is refused.
            app.getPackageManager().getActivityInfo(component, 0);
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ActivityNotFoundException("Unable to find explicit activity class " + component.toShortString()
                    + "; have you declared this activity in your AndroidManifest.xml?");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Entry(controller, caller, requestCode));
        controller.setup();
        if (below != null)
            below.controller.saveInstanceState(new android.os.Bundle()).stop();
    }

    private static void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop)
                entry.controller.pause();
            if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isFinishing())
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            if (wasTop && !stack.isEmpty())
                stack.get(stack.size() - 1).controller.restart().resume();
            entry.controller.stop().destroy();
        }
    }

    /** The user allows what the activity in front last asked permission for. */
    public static void allowPermissions() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(50);
    }

    /** The dialog in front, if one is showing over the activity in front. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context == top() ? dialog : null;
    }

    /** What the screen shows: the activity, its visible texts and buttons, a dialog and a toast. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("Screen: ").append(top == null ? "(app closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null)
            describe(top.getWindow().getDecorView(), out, "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("Dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        if (ShadowToast.getLatestToast() != null)
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (!otherApps.isEmpty())
            out.append("Handed to other apps: ").append(otherApps).append('\n');
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                String kind = view instanceof Button ? "[" : view instanceof EditText ? "{" : "";
                String close = view instanceof Button ? "]" : view instanceof EditText ? "}" : "";
                out.append(indent).append(kind).append(text.toString().trim().replace("\n", " / ")).append(close).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (view instanceof AdapterView)
                out.append(indent).append("list:\n");
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), out, view instanceof AdapterView ? indent + "  " : indent);
        }
    }
}
