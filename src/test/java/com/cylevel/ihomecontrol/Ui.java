/*
 * Every action on the screen is followed by a short Phone.run, so that work the app has posted
 * runs before the test looks again. Every wait goes through Phone.waitFor with WAIT. Dialog text
 * is gathered by walking the views of the dialog's window. List rows are built fresh by calling
 * the adapter's getView, so a row found by title is a new view drawn from the adapter's current
 * data, not the view on screen.
 */
package com.cylevel.ihomecontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

/** What the tests do on the screen, as a user would. */
final class Ui {
    /**
     * The upper bound handed to Phone.waitFor in every wait here.
     */
    static final long WAIT = 8000;

    private Ui() {}

    /**
     * Sets the text directly, with no key events. Unlike click, it does not check that the field
     * is shown.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails the test if the view is hidden or sits under a hidden parent.
        assertTrue(view.isShown());
        view.performClick();
        Phone.run(50);
    }

    /** Logs in with the seeded account from the start screen and waits for the main screen. */
    static MainActivity logIn() {
        HomeCenter.setPreference("welcomeScreen3", "true", false);
        Phone.launch();
        click(Phone.waitFor(StartActivity.class, WAIT), R.id.buttonLogin);
        LoginActivity login = Phone.waitFor(LoginActivity.class, WAIT);
        type(login, R.id.editTextEmail, StandIns.EMAIL);
        type(login, R.id.editTextPassword, StandIns.PASSWORD);
        click(login, R.id.buttonLogin);
        MainActivity main = Phone.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        // Waits for HomeCenter to report that remote devices are loaded, so device rows can be
        // found. It then lets 200 more pass before returning.
        assertTrue(Phone.waitFor(() -> HomeCenter.remoteDevicesLoaded, WAIT));
        Phone.run(200);
        return main;
    }

    /** The showing dialog's title and message, or null when none shows. */
    static String dialogText() {
        Dialog dialog = Phone.dialog();
        if (dialog == null)
            return null;
        StringBuilder text = new StringBuilder();
        // Visible TextViews in tree order, each followed by a newline, so callers test the text
        // with contains or startsWith.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    static String waitForDialog() {
        // If no dialog shows within WAIT, the result of this wait is ignored and dialogText gives
        // null.
        Phone.waitFor(() -> Phone.dialog() != null, WAIT);
        return dialogText();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Edit fields are left out, so typed input never appears in the dialog text.
        if (view instanceof TextView && !(view instanceof EditText))
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Types into the dialog's text field, if it has one, and presses its button of that title. */
    static void answerDialog(String text, String button) {
        Dialog dialog = Phone.dialog();
        assertNotNull("no dialog", dialog);
        // A null text skips typing, as dismissDialog relies on. Otherwise the first EditText found
        // depth-first gets the text.
        if (text != null)
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        AlertDialog alert = (AlertDialog) dialog;
        // The buttons are tried in the order positive, negative, neutral. The first one whose
        // title equals the given name exactly is pressed; a slot the dialog lacks gives null and
        // is skipped.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (alert.getButton(which) != null && alert.getButton(which).getText().toString().equals(button)) {
                alert.getButton(which).performClick();
                Phone.run(50);
                return;
            }
        }
        throw new AssertionError("no button " + button + " in " + dialogText());
    }

    static void dismissDialog() {
        // Works only when one of the dialog's buttons is titled exactly "OK".
        answerDialog(null, "OK");
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The row the list's adapter draws at this position. */
    static View row(ListView list, int position) {
        // Passing no convertView makes the adapter build a new view, so this works even for rows
        // that are off screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowTitle(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** The position of the first row whose title is this, or -1. */
    static int rowNamed(ListView list, String title) {
        // Builds each row in turn to read its title. If titles repeat, the lowest position wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rowTitle(list, i).equals(title))
                return i;
        return -1;
    }

    /** Bold as the row draws it: a bold typeface, or a regular one drawn bold. */
    static boolean bold(View row) {
        TextView title = (TextView) row.findViewById(R.id.textViewTitle);
        return (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0) || title.getPaint().isFakeBoldText();
    }

    static void tapRow(ListView list, String title) {
        int position = rowNamed(list, title);
        // Fails with the missing title named, instead of letting a -1 position reach the list.
        assertTrue("no row " + title, position >= 0);
        tapRow(list, position);
    }

    static void tapRow(ListView list, int position) {
        // Goes to the list's item click listener with the freshly built row and the adapter's id
        // for that position.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        Phone.run(50);
    }

    /** Picks an entry of the list dialog that shows. */
    static void choose(String item) {
        Phone.waitFor(() -> Phone.dialog() != null, WAIT);
        // Whatever dialog shows is cast to AlertDialog, so this is meant for list dialogs only.
        ListView list = ((AlertDialog) Phone.dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                // Passes no view and uses the position as the id. The listener gets only the
                // index.
                list.performItemClick(null, i, i);
                Phone.run(50);
                return;
            }
        throw new AssertionError("no entry " + item);
    }
}
