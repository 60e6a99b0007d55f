/*
 * Tests the consumption history screen reached from the Coffee Maker's device settings. Each chart
 * is checked by adding up the y values in the chart's private data list, read by reflection. That
 * sum is compared with the consumption1 readings the deviceCloud holds for the same time range, so
 * totals are checked without depending on how readings are bucketed. Ranges start at local
 * midnight and are moved with cloned Calendars. The checks cover the day, month and year views,
 * the arrow and today buttons, and cost at a custom or location rate.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class HistoricalDataTest extends AppTest {
    /**
     * Reaches the screen the way a user would: the accessory button on the Coffee Maker row opens
     * its settings, and the "Historical Consumption" row opens the history.
     */
    private static HistoricalDataActivity openHistory() {
        MainActivity main = Ui.logIn();
        ListView devices = MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class));
        Ui.row(devices, Ui.rowNamed(devices, "Coffee Maker")).findViewById(R.id.buttonAccessory).performClick();
        EditDeviceActivity settings = Phone.waitFor(EditDeviceActivity.class, WAIT);
        Ui.tapRow((ListView) settings.findViewById(R.id.listView1), "Historical Consumption");
        return Phone.waitFor(HistoricalDataActivity.class, WAIT);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The activity's pages map is keyed by pager position; this returns the view for the current
     * item, or null if that position has no entry yet.
     */
    private static View page(HistoricalDataActivity history) {
        Map<Integer, View> pages = field(history, "pages");
        return pages.get(((ViewPager) history.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /**
     * Returns null while the current page is not built, so total can poll without throwing.
     */
    private static ChartImageView chart(HistoricalDataActivity history) {
        View page = page(history);
        return page == null ? null : (ChartImageView) page.findViewById(R.id.chartImageView);
    }

    private static String title(HistoricalDataActivity history) {
        return ((TextView) page(history).findViewById(R.id.chartTitleTextView)).getText().toString();
    }

    /**
     * A missing chart or null data counts as 0, so the method can be polled before the page loads.
     * For example, points with y of 10 and 20.5 give 30.5.
     */
    private static double total(HistoricalDataActivity history) {
        ArrayList<JSON> data = chart(history) == null ? null : field(chart(history), "data");
        double total = 0;
        for (JSON point : data == null ? new ArrayList<JSON>() : data)
            total += point.getDouble("y");
        return total;
    }

    /** kWh the plug reported from start (included) to end. */
    private static double reported(Calendar start, Calendar end) throws Exception {
        String coffee = StandIns.deviceCloud.thngNamed("Coffee Maker").getString("id");
        double total = 0;
        // The range is half-open: a reading stamped exactly at end is left to the next range, so
        // adjacent ranges such as last year and this year never count it twice.
        for (JSONObject reading : StandIns.deviceCloud.history(coffee, "consumption1"))
            if (reading.getLong("timestamp") >= start.getTimeInMillis() && reading.getLong("timestamp") < end.getTimeInMillis())
                total += reading.getDouble("value");
        return total;
    }

    private static void waitForTotal(HistoricalDataActivity history, double expected) {
        // The result of waitFor is ignored, but assertEquals runs after the wait, so a timeout
        // still fails and reports both values.
        Phone.waitFor(() -> Math.abs(total(history) - expected) < 1e-6, WAIT);
        assertEquals(expected, total(history), 1e-6);
    }

    /**
     * Clearing the fields down to milliseconds gives local midnight exactly; leftover milliseconds
     * would shift range edges that are compared with millisecond timestamps.
     */
    private static Calendar today() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static Calendar shift(Calendar calendar, int field, int amount) {
        // Works on a clone, so the day, month and year calendars the tests reuse as bases stay
        // unchanged.
        Calendar shifted = (Calendar) calendar.clone();
        shifted.add(field, amount);
        return shifted;
    }

    @Test
    public void consumptionIsChartedByDayAndYearAndTheArrowsMoveTheRange() throws Exception {
        HistoricalDataActivity history = openHistory();
        Calendar day = today();
        waitForTotal(history, reported(day, shift(day, Calendar.DAY_OF_MONTH, 1)));
        // The day title is formatted with a US-locale pattern: full weekday, short month, day and
        // year.
        assertEquals(new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.US).format(day.getTime()), title(history));
        assertEquals("Wh", field(chart(history), "units"));
        // The day view is expected to hold 24 data points and to use Wh; the year view below
        // switches to kWh.
        assertEquals(24, ((ArrayList<?>) field(chart(history), "data")).size());

        Ui.click(history, R.id.yearButton);
        Calendar year = today();
        // On a calendar already at midnight, day 1 of the year gives the first instant of the
        // current year.
        year.set(Calendar.DAY_OF_YEAR, 1);
        waitForTotal(history, reported(year, shift(year, Calendar.YEAR, 1)));
        assertEquals(String.valueOf(year.get(Calendar.YEAR)), title(history));
        assertEquals("kWh", field(chart(history), "units"));

        Ui.click(history, R.id.arrowBackButton);
        // One step back covers the previous year, from its start up to the start of the current
        // year.
        waitForTotal(history, reported(shift(year, Calendar.YEAR, -1), year));
        assertEquals(String.valueOf(year.get(Calendar.YEAR) - 1), title(history));

        // Back then next cancel out, leaving the previous year; the today button then returns to
        // the current year.
        Ui.click(history, R.id.arrowBackButton);
        Ui.click(history, R.id.arrowNextButton);
        waitForTotal(history, reported(shift(year, Calendar.YEAR, -1), year));
        Ui.click(history, R.id.todayButton);
        waitForTotal(history, reported(year, shift(year, Calendar.YEAR, 1)));
        assertEquals(String.valueOf(year.get(Calendar.YEAR)), title(history));
    }

    @Test
    public void energyCostPricesTheReadingsAtTheCustomOrTheLocationsRate() throws Exception {
        HistoricalDataActivity history = openHistory();
        Ui.click(history, R.id.monthButton);
        Calendar month = today();
        month.set(Calendar.DAY_OF_MONTH, 1);
        double kWh = reported(month, shift(month, Calendar.MONTH, 1));
        waitForTotal(history, kWh);

        Ui.click(history, R.id.energyCostButton);
        // Before any custom rate is saved, the cost total is expected to be kWh times 0.2, shown
        // in "$".
        waitForTotal(history, kWh * 0.2);
        assertEquals("$", field(chart(history), "units"));

        // Tapping the chart opens the rate editor.
        chart(history).performClick();
        EditUtilityCostActivity rate = Phone.waitFor(EditUtilityCostActivity.class, WAIT);
        Ui.type(rate, R.id.editText1, "0.5");
        Ui.click(rate, R.id.saveButton);
        Phone.waitFor(HistoricalDataActivity.class, WAIT);
        waitForTotal(history, kWh * 0.5);
        // The custom rate is stored as the string preference "utilityRate".
        assertEquals("0.5", HomeCenter.getPreference("utilityRate", false));

        chart(history).performClick();
        // Saving without typing keeps the stored rate of 0.5.
        Ui.click(Phone.waitFor(EditUtilityCostActivity.class, WAIT), R.id.saveButton);
        Phone.waitFor(HistoricalDataActivity.class, WAIT);
        assertEquals("0.5", HomeCenter.getPreference("utilityRate", false));

        chart(history).performClick();
        rate = Phone.waitFor(EditUtilityCostActivity.class, WAIT);
        // Choosing the location option and saving removes the preference, and the total goes back
        // to the 0.2 rate.
        Ui.click(rate, R.id.locationOptionView);
        Ui.click(rate, R.id.saveButton);
        Phone.waitFor(HistoricalDataActivity.class, WAIT);
        waitForTotal(history, kWh * 0.2);
        assertEquals(null, HomeCenter.getPreference("utilityRate", false));
    }
}
