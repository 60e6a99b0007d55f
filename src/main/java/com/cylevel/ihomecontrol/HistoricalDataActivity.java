/*
 * Shows a device's recorded consumption readings as one chart per time range, either as energy or
 * as cost. setRangeType fills ranges with RANGE_COUNT consecutive periods, and the ViewPager has
 * one page per range. Selecting a page calls loadChart, which fetches that range's readings and
 * passes them to drawChart. drawChart sums the readings into hour, day or month buckets and fills
 * the current page's ChartImageView, multiplying by a rate in cost mode. The ranges list, the map
 * of inflated pages and the latest readings are shared by all of these steps.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Charts a plug's energy readings over a day, week, month or year, as consumption or as energy
 * cost. Each pager page is one range, sorted by start; back, next and today move between them.
 * A tap on an energy cost chart opens the rate editor.
 */
public class HistoricalDataActivity extends AnalyticsActivity {
    /** Each reading holds the kWh used since the reading before it. */
    static final String CONSUMPTION_KEY = "consumption1";
    /**
     * How many ranges setRangeType builds; back on the first page adds more one at a time.
     */
    private static final int RANGE_COUNT = 12;
    /**
     * Request code that onActivityResult matches to recognise the rate editor's answer.
     */
    private static final int EDIT_RATE_REQUEST = 1;

    /**
     * Looked up from the intent's thngID; onCreate finishes when it is null, so later code can use
     * it without checking.
     */
    private iHomeDevice device;
    private GraphMode graphMode = GraphMode.GraphModeConsumption;
    private TimeRangeType rangeType;
    /**
     * Each entry is a JSON with start, end and title strings. A page's position is its index here;
     * the last index is treated as the range holding now and index 0 as the earliest.
     */
    private final ArrayList<JSON> ranges = new ArrayList<>();
    /**
     * Views the adapter has currently instantiated, keyed by position; drawChart draws only into
     * the entry for the current item.
     */
    private final Map<Integer, View> pages = new HashMap<>();
    private ViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Null while a fetch is pending or after a failed one, which makes drawChart return without
     * drawing.
     */
    private ArrayList<JSON> readings;
    /**
     * The stored user rate; 0 means none is set, and rate() then falls back to locationRate.
     */
    private float customRate;
    private float locationRate;
    /**
     * loading is true while one values request is outstanding; reloadPending records that another
     * page was asked for meanwhile.
     */
    private boolean loading, reloadPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_data);

        // With no device the activity finishes before any listener or adapter is set up.
        device = HomeCenter.deviceWithThngID(getIntent().getStringExtra("thngID"));
        if (device == null) {
            finish();
            return;
        }

        String rate = HomeCenter.getPreference("utilityRate", false);
        // A missing preference leaves customRate at 0, so energy cost uses the location's rate.
        customRate = (rate != null) ? Float.valueOf(rate) : 0;

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                // Next relies on setCurrentItem clamping to the last page, so at the current range
                // it stays put; today jumps straight to the last index.
                if (id == R.id.consumptionButton) setGraphMode(GraphMode.GraphModeConsumption);
                else if (id == R.id.energyCostButton) setGraphMode(GraphMode.GraphModeEnergyCost);
                else if (id == R.id.dayButton) setRangeType(TimeRangeType.TimeRangeTypeDaily);
                else if (id == R.id.weekButton) setRangeType(TimeRangeType.TimeRangeTypeWeekly);
                else if (id == R.id.monthButton) setRangeType(TimeRangeType.TimeRangeTypeMonthly);
                else if (id == R.id.yearButton) setRangeType(TimeRangeType.TimeRangeTypeAnnually);
                else if (id == R.id.arrowBackButton) previousRange();
                else if (id == R.id.arrowNextButton) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                else if (id == R.id.todayButton) viewPager.setCurrentItem(ranges.size() - 1);
            }
        };
        // Every button shares the one listener, which dispatches on the clicked view's id.
        int[] buttons = {R.id.consumptionButton, R.id.energyCostButton, R.id.dayButton, R.id.weekButton,
                R.id.monthButton, R.id.yearButton, R.id.arrowBackButton, R.id.arrowNextButton, R.id.todayButton};
        for (int id : buttons)
            findViewById(id).setOnClickListener(listener);

        // The adapter and pager must exist before setGraphMode and setRangeType below, because
        // both reach showRange or the pager.
        adapter = new ChartPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                loadChart();
            }
        });

        // setGraphMode draws nothing yet because readings is still null; setRangeType then builds
        // the ranges and starts the first load.
        setGraphMode(GraphMode.GraphModeConsumption);
        setRangeType(TimeRangeType.TimeRangeTypeDaily);
    }

    private void setGraphMode(GraphMode mode) {
        graphMode = mode;
        boolean cost = mode == GraphMode.GraphModeEnergyCost;
        findViewById(R.id.consumptionButton).setBackgroundResource(cost ? R.drawable.consumption_button_unselected : R.drawable.consumption_button_selected);
        findViewById(R.id.energyCostButton).setBackgroundResource(cost ? R.drawable.energy_cost_button_selected : R.drawable.energy_cost_button_unselected);
        drawChart();
    }

    /**
     * Rebuilds the pages as the last RANGE_COUNT ranges of the type, ending with the current one.
     */
    private void setRangeType(TimeRangeType type) {
        // The loop matches each button's index to type.ordinal(), so the enum's order must be day,
        // week, month, year.
        rangeType = type;
        // Week and month have no selected border of their own, so a selected one is filled blue.
        int[] buttons = {R.id.dayButton, R.id.weekButton, R.id.monthButton, R.id.yearButton};
        // A 0 entry means "no drawable"; the loop fills that button with the blue colour instead.
        int[] selected = {R.drawable.left_blue_button_border_selected, 0, 0, R.drawable.right_blue_button_border_selected};
        int[] unselected = {R.drawable.left_blue_button_border_unselected, R.drawable.week_button_border, R.drawable.month_button_border, R.drawable.right_blue_button_border_unselected};
        for (int i = 0; i < buttons.length; i++) {
            Button button = (Button) findViewById(buttons[i]);
            boolean on = i == type.ordinal();
            if (on && selected[i] == 0) button.setBackgroundColor(HomeCenter.getColorWithID(this, R.color.blue));
            else button.setBackgroundResource(on ? selected[i] : unselected[i]);
            button.setTextColor(on ? Color.WHITE : HomeCenter.getColorWithID(this, R.color.blue));
        }

        // Each pass steps to one millisecond before the range just built, which lands in the
        // previous range. For example, daily at 14:00 gives today 00:00 to tomorrow 00:00, then
        // yesterday, and so on for twelve days, newest first.
        ranges.clear();
        long time = System.currentTimeMillis();
        for (int i = 0; i < RANGE_COUNT; i++) {
            JSON range = rangeContaining(time);
            ranges.add(range);
            time = Long.valueOf(range.getString("start")) - 1;
        }
        // The loop produced the newest range first, so sorting reorders the list before showRange
        // selects the last index.
        Collections.sort(ranges, new DataRangeComparator());
        showRange(ranges.size() - 1);
    }

    /**
     * On the first page, the range before it is added so back always leads further into the past.
     */
    private void previousRange() {
        // Any page after the first simply moves back one.
        int position = viewPager.getCurrentItem();
        if (position > 0) {
            viewPager.setCurrentItem(position - 1);
            return;
        }
        // The new range ends just before the earliest start. After sorting it takes index 0 and
        // every other range moves up one, so position 0 now holds a different range.
        ranges.add(rangeContaining(Long.valueOf(ranges.get(0).getString("start")) - 1));
        Collections.sort(ranges, new DataRangeComparator());
        showRange(0);
    }

    /**
     * After the ranges changed: a new page loads through onPageSelected; the same page, which now
     * holds another range, loads here.
     */
    private void showRange(int position) {
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page,
        // so titles follow the changed list.
        adapter.notifyDataSetChanged();
        // When the position does not change, onPageSelected does not fire, so the load has to be
        // started here.
        if (viewPager.getCurrentItem() == position)
            loadChart();
        else
            viewPager.setCurrentItem(position, false);
    }

    /**
     * Adding one unit of this field to a range's start gives its end.
     */
    private int calendarField() {
        switch (rangeType) {
            case TimeRangeTypeWeekly: return Calendar.WEEK_OF_YEAR;
            case TimeRangeTypeMonthly: return Calendar.MONTH;
            case TimeRangeTypeAnnually: return Calendar.YEAR;
            default: return Calendar.DAY_OF_MONTH;
        }
    }

    /**
     * {"start", "end" (ms, end excluded), "title"} of the range of the current type holding time.
     */
    private JSON rangeContaining(long time) {
        // Uses the default time zone and locale; the fields below truncate the time to local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.SUNDAY is 1 and DAY_OF_WEEK runs 1 to 7. A Wednesday (4) therefore moves back 3
        // days, to the Sunday that starts its week.
        if (rangeType == TimeRangeType.TimeRangeTypeWeekly)
            calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        else if (rangeType == TimeRangeType.TimeRangeTypeMonthly)
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        else if (rangeType == TimeRangeType.TimeRangeTypeAnnually)
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        long start = calendar.getTimeInMillis();
        // Adding a calendar unit, rather than a fixed number of milliseconds, keeps a range to
        // whole days even when a day has 23 or 25 hours.
        calendar.add(calendarField(), 1);
        long end = calendar.getTimeInMillis();

        String title;
        // A week's title uses end - 1 so that it shows the last included day, the Saturday, rather
        // than the excluded following Sunday.
        if (rangeType == TimeRangeType.TimeRangeTypeDaily) title = format("EEEE, MMM d, yyyy", start);
        else if (rangeType == TimeRangeType.TimeRangeTypeWeekly) title = format("MMM d", start) + " - " + format("MMM d, yyyy", end - 1);
        else if (rangeType == TimeRangeType.TimeRangeTypeMonthly) title = format("MMMM yyyy", start);
        else title = format("yyyy", start);

        // Times are kept as strings in the JSON and parsed back with Long.valueOf wherever they
        // are read.
        JSON range = new JSON("{}");
        range.put("start", String.valueOf(start));
        range.put("end", String.valueOf(end));
        range.put("title", title);
        return range;
    }

    private static String format(String pattern, long time) {
        // Locale.US keeps month and weekday names in English whatever the device's locale.
        return new SimpleDateFormat(pattern, Locale.US).format(time);
    }

    /**
     * Fetches the readings of the current page. Only one request runs at a time, because the
     * values of a listing gather in one shared array; a change meanwhile fetches again after it.
     */
    private void loadChart() {
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        // Clearing the readings stops drawChart from drawing stale data onto the newly selected
        // page until the fetch returns.
        readings = null;
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        // The range is taken from the page that is current when the request starts.
        JSON range = ranges.get(viewPager.getCurrentItem());
        EvrythngAPI.getValuesForDevice(device, CONSUMPTION_KEY, Long.valueOf(range.getString("start")), Long.valueOf(range.getString("end")), new CompletionHandler() {
            public void handle(final Object response) {
                // Posting to the main looper runs the handling on the UI thread, whatever thread
                // calls the handler.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        loading = false;
                        // This response is dropped and the page that is now current is fetched
                        // instead; the progress bar stays visible through the new load.
                        if (reloadPending) {
                            reloadPending = false;
                            loadChart();
                            return;
                        }
                        findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                        JSON json = new JSON(response);
                        // On error the readings stay null, so no page is drawn; the progress bar
                        // has already been hidden.
                        if (json.error() != null) {
                            HomeCenter.alert(HistoricalDataActivity.this, json.error());
                            return;
                        }
                        readings = new ArrayList<>();
                        for (int i = 0; i < json.length(); i++)
                            readings.add(new JSON(json.get(i)));
                        // The bucket loop in drawChart walks the readings once, in order, so they
                        // must be sorted by timestamp.
                        Collections.sort(readings, new TimestampComparator());
                        drawChart();
                    }
                });
            }
        });
    }

    /**
     * A positive custom rate wins over the location's rate; with neither, the result is 0.
     */
    private float rate() {
        return (customRate > 0) ? customRate : locationRate;
    }

    /**
     * Energy cost needs a rate: the custom one, else the one of the device's location, asked
     * for once.
     */
    private void drawChart() {
        if (readings == null)
            return;
        // The lookup uses the device's time zone id, or else the phone's default zone id.
        // drawChart runs again only when the returned residential rate is positive.
        if (graphMode == GraphMode.GraphModeEnergyCost && rate() == 0) {
            String address = (device.timeZone.length() > 0) ? device.timeZone : java.util.TimeZone.getDefault().getID();
            NrelAPI.utilityRatesForLocation(address, new CompletionHandler() {
                public void handle(final Object response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            JSON json = new JSON(response);
                            locationRate = (float) json.getJSON("outputs").getDouble("residential");
                            if (locationRate > 0)
                                drawChart();
                            else
                                HomeCenter.alert(HistoricalDataActivity.this, json.error() != null ? json.error() : "The utility rate of this location is not available. Tap the chart to enter your own rate.");
                        }
                    });
                }
            });
            return;
        }

        // The current page may not be inflated yet; in that case instantiateItem calls drawChart
        // once it has added the page.
        View page = pages.get(viewPager.getCurrentItem());
        if (page == null)
            return;

        JSON range = ranges.get(viewPager.getCurrentItem());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(range.getString("start")));
        long end = Long.valueOf(range.getString("end"));
        // Buckets are hours for a day (24), months for a year (12) and days for a week (7) or a
        // month (28 to 31).
        int bucketField = rangeType == TimeRangeType.TimeRangeTypeDaily ? Calendar.HOUR_OF_DAY :
                rangeType == TimeRangeType.TimeRangeTypeAnnually ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        boolean cost = graphMode == GraphMode.GraphModeEnergyCost;

        ArrayList<JSON> data = new ArrayList<>();
        int reading = 0;
        // reading is never reset, so each reading is looked at once across all buckets. For
        // example, with a 02:00–03:00 bucket, a reading at 02:30 is summed there, while one at
        // 03:10 ends the inner loop and is counted in the next bucket.
        for (int x = 0; calendar.getTimeInMillis() < end; x++) {
            long bucketStart = calendar.getTimeInMillis();
            String label = label(calendar, x);
            calendar.add(bucketField, 1);
            double sum = 0;
            for (; reading < readings.size() && Long.valueOf(readings.get(reading).getString("timestamp")) < calendar.getTimeInMillis(); reading++) {
                // Readings stamped before the range's start are skipped rather than summed into
                // the first bucket.
                if (Long.valueOf(readings.get(reading).getString("timestamp")) >= bucketStart)
                    sum += readings.get(reading).getDouble("value");
            }
            JSON point = new JSON("{}");
            point.put("x", x);
            // Buckets still to come are gaps in the line.
            point.put("y", bucketStart > System.currentTimeMillis() ? "" : String.valueOf(cost ? sum * rate() : sum));
            point.put("label", label);
            data.add(point);
        }

        ChartImageView chart = (ChartImageView) page.findViewById(R.id.chartImageView);
        chart.setData(data);
        // Cost is shown in dollars, a day's chart in Wh and the longer ranges in kWh.
        chart.setUnits(cost ? "$" : (rangeType == TimeRangeType.TimeRangeTypeDaily ? "Wh" : "kWh"));
        chart.setColor(HomeCenter.getColorWithID(this, cost ? R.color.blue : R.color.green));
        chart.drawGraph();
    }

    private String label(Calendar calendar, int x) {
        switch (rangeType) {
            // A day labels every sixth hour, giving 12am, 6am, 12pm and 6pm. A month labels days
            // 1, 8, 15, 22 and 29, and a year labels Jan, Apr, Jul and Oct. A week labels every
            // day.
            case TimeRangeTypeDaily: return (x % 6 == 0) ? format("ha", calendar.getTimeInMillis()).toLowerCase(Locale.US) : "";
            case TimeRangeTypeWeekly: return format("EEE", calendar.getTimeInMillis());
            case TimeRangeTypeMonthly: return (x % 7 == 0) ? String.valueOf(x + 1) : "";
            default: return (x % 3 == 0) ? format("MMM", calendar.getTimeInMillis()) : "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor answers 0 when the location's rate is to be used again.
        if (requestCode == EDIT_RATE_REQUEST && resultCode == RESULT_OK) {
            // A 0 sent back makes rate() fall back to the location's rate, which drawChart then
            // looks up if it is not known yet.
            customRate = data.getFloatExtra("utilityRate", 0);
            drawChart();
        }
    }

    private class ChartPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The title is set when the page is created; a changed range list reaches the titles
            // because every page is rebuilt.
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_pager_item, container, false);
            ((TextView) view.findViewById(R.id.chartTitleTextView)).setText(ranges.get(position).getString("title"));
            view.findViewById(R.id.chartImageView).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps only act in cost mode. The editor is given the rate currently in use
                    // and whether it is the custom one.
                    if (graphMode != GraphMode.GraphModeEnergyCost)
                        return;
                    Intent intent = new Intent(HistoricalDataActivity.this, EditUtilityCostActivity.class);
                    intent.putExtra("utilityCost", rate());
                    intent.putExtra("hasCustom", customRate > 0);
                    startActivityForResult(intent, EDIT_RATE_REQUEST);
                }
            });
            container.addView(view);
            pages.put(position, view);
            // The readings may have arrived before this page existed, so the current page is drawn
            // as soon as it is added.
            if (position == viewPager.getCurrentItem())
                drawChart();
            return view;
        }

        @Override
        public int getCount() {
            return ranges.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged destroys and recreates all of
            // them.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The map entry is removed only if it still points to this view, so a newer page at
            // the same position keeps its entry.
            if (pages.get(position) == object)
                pages.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
