/*
 * Charts one reading of a sensor over the last WINDOW seconds from the local history table, and
 * tops that table up from the server. Each refresh first calls loadHistory, which compares the
 * held range in the device preferences with the window. It asks the server only for the missing
 * tail, or for the whole window when the held range starts after the window start. StoreTask then
 * inserts the rows in one transaction on a background thread and records the new range only on
 * success. The static loading set is shared by every chart page, so pages of the same device start
 * at most one query between them.
 */
package com.galdador.airmonitor2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.LineChartView;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A history page of the device screen (argument "datatype": one TYPE_*; "noMore" on the last page):
 * one reading of the last 24 hours as a line chart. The rows live in tblAQXHistory (keyed by the
 * sensor's BLE MAC); the time range held there is DEVICE_&lt;MAC&gt; "historyFrom" / "historyTo"
 * (seconds, -1 none). Only the part of the range that is not held is asked of the server
 * (BeltariaService.queryHistory), at most one query per device at a time.
 */
public class DeviceChartFragment extends DevicePageFragment {
    /**
     * TYPE_* values index COLUMNS and TITLES, so they must stay within 0..5 and keep the order of
     * those arrays.
     */
    public static final int TYPE_PM25 = 0;
    public static final int TYPE_PM100 = 1;
    public static final int TYPE_CO2 = 2;
    public static final int TYPE_VOC = 3;
    public static final int TYPE_HUMIDITY = 4;
    public static final int TYPE_TEMPARATURE = 5;

    /** The time the charts span, seconds. */
    public static final long WINDOW = 24 * 60 * 60;
    /** A held range that ends less than this before now (seconds) is not extended. */
    public static final long MIN_GAP = 60;

    /** tblAQXHistory columns and titles, by TYPE_*. */
    private static final String[] COLUMNS = {"pm25", "pm100", "co2", "voc", "humidity", "temperature"};
    private static final int[] TITLES = {R.string.chart_title_pm25, R.string.chart_title_pm100, R.string.chart_title_co2,
            R.string.chart_title_voc, R.string.chart_title_humidity, R.string.chart_title_temperature};
    /** Server row keys (BeltariaService.toRecordJSON's), in the order of ROW_COLUMNS. */
    private static final String[] ROW_KEYS = {"PM25", "PM100", "CO2", "VOC", "Humidity", "Temperature", "BatteryLevel"};
    /**
     * Paired by index with ROW_KEYS: the server key at position k fills column k, so both arrays
     * must keep the same order and length.
     */
    private static final String[] ROW_COLUMNS = {"pm25", "pm100", "co2", "voc", "humidity", "temperature", "battery"};

    /** Devices (BLE MAC) whose history is being fetched. */
    private static final Set<String> loading = new HashSet<String>();

    /**
     * Used when no datatype argument is given.
     */
    private int dataType = TYPE_PM25;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dataType = getArguments().getInt("datatype", TYPE_PM25);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_device_chart, container, false);
        // Only the temperature page switches its title to Fahrenheit, following the activity's
        // unit setting.
        boolean unitF = dataType == TYPE_TEMPARATURE && parent != null && parent.isUnitF();
        ((TextView) root.findViewById(R.id.chart_title)).setText(unitF ? R.string.chart_title_temperature_f : TITLES[dataType]);
        View next = root.findViewById(R.id.chart_next_page);
        // The last page hides its next-page control; the click listener is set either way.
        if (getArguments() != null && getArguments().getBoolean("noMore", false)) {
            next.setVisibility(View.GONE);
        }
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.nextPage();
            }
        });
        draw();
        return root;
    }

    @Override
    public void refreshCurrentValue() {
        // Draws what is already stored straight away. Fetched rows are drawn later by StoreTask
        // when the query finishes.
        loadHistory();
        draw();
    }

    /** Asks the server for the part of the last WINDOW seconds that tblAQXHistory does not hold. */
    private void loadHistory() {
        if (parent == null || parent.getSensor() == null) {
            return;
        }
        final String mac = parent.getSensor().getMac();
        String userId = parent.getAccountUserId();
        // Nothing is fetched without a signed-in user, or while a query for this MAC is still
        // running. The check and the add below both run on the main thread.
        if (userId == null || userId.length() == 0 || loading.contains(mac)) {
            return;
        }
        final Context context = parent.getApplicationContext();
        final SharedPreferences preferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        long from = preferences.getLong("historyFrom", -1L);
        long to = preferences.getLong("historyTo", -1L);
        // Seconds, like historyFrom, historyTo and meatureDatetime.
        final long end = System.currentTimeMillis() / 1000;
        final long windowStart = end - WINDOW;
        final long start;
        final long keepFrom;
        // Example with end = 100000, so windowStart = 13600. With no held range, or one starting
        // after 13600 (say 20000), it refetches 13600..100000 and the kept range restarts at
        // 13600. A held range of 10000..99970 is only 30 s old, under MIN_GAP, so nothing is
        // asked. A held range of 10000..90000 asks for 90000..100000 and keeps 10000, recording
        // 10000..100000 after storing.
        if (from < 0 || to < 0 || from > windowStart) {
            start = windowStart;
            keepFrom = windowStart;
        } else if (end - to < MIN_GAP) {
            return;
        } else {
            start = to;
            keepFrom = from;
        }
        // Marked before the request, so further refreshes of any page for this MAC stop at the
        // check above until the callback or StoreTask removes it.
        loading.add(mac);
        // The server is queried by the stored Wi-Fi MAC, falling back to the BLE MAC when none is
        // stored. Rows are still stored under the BLE MAC.
        BeltariaService.queryHistory(context, userId, preferences.getString("WifiMac", mac), start, end, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int result, String strResponse) {
                JSONArray rows = null;
                // Rows count only on HTTP 200 with ret OK and a data array. Any parse failure
                // falls through to the error path.
                if (result == 200) {
                    try {
                        JSONObject json = new JSONObject(strResponse);
                        if (json.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                            rows = json.getJSONArray("data");
                        }
                    } catch (Exception e) {
                        rows = null;
                    }
                }
                if (rows == null) {
                    R2Activity.logHelper(Log.ERROR, "queryHistory Error:" + result + " " + strResponse);
                    // Released on failure so the next refresh can try again; the held range stays
                    // as it was.
                    loading.remove(mac);
                    return;
                }
                // keepFrom and end become the recorded range only if every row is stored.
                new StoreTask(DeviceChartFragment.this, context, mac, rows, preferences, keepFrom, end).execute();
            }
        });
    }

    /**
     * Stores fetched rows off the main thread, then records the range and redraws the page that
     * asked; other pages redraw when they become active.
     */
    private static class StoreTask extends AsyncTask<Void, Void, Boolean> {
        private final DeviceChartFragment fragment;
        private final Context context;
        private final String mac;
        private final JSONArray rows;
        private final SharedPreferences preferences;
        private final long from, to;

        StoreTask(DeviceChartFragment fragment, Context context, String mac, JSONArray rows, SharedPreferences preferences, long from, long to) {
            this.fragment = fragment;
            this.context = context;
            this.mac = mac;
            this.rows = rows;
            this.preferences = preferences;
            this.from = from;
            this.to = to;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SQLiteDatabase db = R2DatabaseHelper.getInstance(context).getWritableDatabase();
            // One transaction: a bad row (missing PublishTime, unparsable date or number) throws,
            // and endTransaction runs without success. No row of this batch is kept and the range
            // is not recorded.
            db.beginTransaction();
            try {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("macAddress", mac);
                    // The shared formatter is locked for the parse because this runs on a
                    // background thread. The date becomes epoch seconds, matching the stored
                    // range.
                    synchronized (Utils.ISO8601Format) {
                        values.put("meatureDatetime", Utils.ISO8601Format.parse(row.getString("PublishTime")).getTime() / 1000);
                    }
                    for (int k = 0; k < ROW_KEYS.length; k++) {
                        // A reading missing from a row leaves its column empty, and draw skips
                        // such rows for that reading.
                        if (row.has(ROW_KEYS[k])) {
                            values.put(ROW_COLUMNS[k], row.getDouble(ROW_KEYS[k]));
                        }
                    }
                    db.insertOrThrow("tblAQXHistory", null, values);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                R2Activity.logHelper(Log.ERROR, "store history Error:" + e.toString());
                return false;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Only a full store extends historyFrom and historyTo. Otherwise the same range is
            // asked for again on a later refresh.
            if (done) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("historyFrom", from);
                editor.putLong("historyTo", to);
                editor.apply();
            }
            // Released in every case, so a later refresh may query again.
            loading.remove(mac);
            // The page may have been detached while the task ran, and draw needs it attached for
            // its string resources.
            if (fragment.isAdded()) {
                fragment.draw();
            }
        }
    }

    /** Draws this page's reading of the last WINDOW seconds from tblAQXHistory. */
    private void draw() {
        // root is null before onCreateView and after onDestroyView, and without a sensor there is
        // no MAC to query.
        if (root == null || parent == null || parent.getSensor() == null) {
            return;
        }
        long end = System.currentTimeMillis() / 1000;
        String column = COLUMNS[dataType];
        // Rows of this MAC inside the window that have this reading, oldest first, so the last
        // value is the latest.
        Cursor cursor = R2DatabaseHelper.getInstance(parent).getReadableDatabase().rawQuery(
                "SELECT meatureDatetime, " + column + " FROM tblAQXHistory WHERE macAddress = ? AND meatureDatetime >= ? AND "
                        + column + " IS NOT NULL ORDER BY meatureDatetime",
                new String[]{parent.getSensor().getMac(), String.valueOf(end - WINDOW)});
        // The arrays are sized from the row count, so each row fills index i in turn.
        long[] times = new long[cursor.getCount()];
        float[] values = new float[times.length];
        for (int i = 0; cursor.moveToNext(); i++) {
            times[i] = cursor.getLong(0);
            values[i] = cursor.getFloat(1);
            if (dataType == TYPE_TEMPARATURE && parent.isUnitF()) {
                // Stored in Celsius: 25 becomes 25 * 9 / 5 + 32 = 77 when the activity shows
                // Fahrenheit.
                values[i] = values[i] * 9 / 5 + 32;
            }
        }
        cursor.close();
        ((LineChartView) root.findViewById(R.id.chart_view)).setData(times, values, end - WINDOW, end);
        TextView summary = (TextView) root.findViewById(R.id.chart_summary);
        if (values.length == 0) {
            summary.setText(R.string.chart_no_history);
        } else {
            // Shows the newest value with one decimal; for example 68.04 shows as 68.0.
            summary.setText(getString(R.string.chart_latest_formatter, String.format("%.1f", values[values.length - 1])));
        }
    }
}
