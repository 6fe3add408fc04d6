/*
 * Shows the bound air sensors on a home list and keeps each row's reading current from two
 * sources: BLE advertisement packets and a periodic cloud device query that runs only while an
 * account is logged in. Every path writes into the shared sensors map, keyed by upper-case BLE
 * MAC, and then calls SensorAdapter.notifyDataSetChanged, which rebuilds and re-sorts the rows.
 * onResume decides the route (account login, first-run setup or normal start), sets isAlive and
 * posts the runnables on the main-looper handler. onPause stops the scan, cancels the loops and
 * saves each device's last values to its DEVICE_<MAC> preferences. Firmware metadata fetched from
 * the server drives a one-time new-version popup and a per-row badge.
 */
package com.galdador.airmonitor2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.NavigationView;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every list, runnable and callback below runs on the main-looper handler or on UI callbacks, so
 * the sensors map and the flags need no locking.
 */
public class HomeActivity extends R2Activity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "HomeActivity";
    private static final Logger LOG = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Static, so it is shared by every instance; once set, the enable-Bluetooth request is not
     * repeated until onCreate clears it.
     */
    public static boolean ignoreBLE = false;
    /**
     * Filled from the package versionName in onCreate, or "Unknown Version" when the package
     * lookup fails.
     */
    public static String APP_VERSION = null;
    private ListView listViewSensors;
    private SensorAdapter adapterSensors;
    private BroadcastUtils broadcastUtils;
    private Handler handler;
    private MenuItem menuMap;
    /**
     * Drawer item whose title shows the logged-in account with a logout link, or the login label
     * when there is no account.
     */
    private MenuItem menuAcerId;

    /**
     * True between the normal branch of onResume and onPause; the scan callback, the remote query
     * and the version fetch all do nothing while it is false.
     */
    boolean isAlive = false;
    /**
     * Set while a remote device query is in flight, so the refresh button does not start a second
     * query on top of it.
     */
    boolean isQuqeryDevice = false;
    /**
     * Set only by the refresh button, so the server-unavailable dialog is shown for a manual
     * refresh and not for the silent one-minute poll.
     */
    boolean triggerRefresh = false;

    private android.app.Dialog mPermissionDialog = null;
    private android.app.Dialog mAlertDialog = null;

    /**
     * Keys are upper-case BLE MACs; values are the device objects that the adapter copies into its
     * sorted row list.
     */
    private HashMap<String, IOTBeltaRiaDevice> sensors = new HashMap();
    /**
     * Read from the AOP_ACCOUNT preferences in onResume; null means logged out, which disables the
     * map item, hides the refresh button and unbinds cloud-linked devices.
     */
    private String userId = null;
    private String userAccount = null;
    /**
     * Wi-Fi MAC taken from a notification intent; the refresh runnables open DeviceActivity for
     * the device with this WifiMac and then clear it.
     */
    private String gotoWifiAddesss = null;
    /**
     * Reloaded from default preferences on every onResume; when true, each manufacturer data
     * packet is logged in hex.
     */
    private Boolean debugMode = false;
    /**
     * The "firmware" object from the version server, keyed by model name; while it is null,
     * runnableVersionChecker does nothing.
     */
    private JSONObject jsonOTAObject = null;

    /**
     * Builds the views, loads the bound devices and handles the launch intent; nothing is polled
     * until onResume sets isAlive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("HomeActivity:onCreate");

        setContentView(R.layout.activity_home);

        // The fallback text is kept when the package lookup throws, so APP_VERSION is never left
        // null after onCreate.
        String version = "Unknown Version";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        logHelper(Log.INFO, "APP version:" + version);
        APP_VERSION = version;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.activity_title_background));
        }

        // The toggle ties the hamburger icon to the drawer; syncState must run after the toolbar
        // is set so the icon shows the current drawer state.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Setup global dialog
        mAlertDialog = new Dialog(getApplicationContext(), R.style.AirPlanDialog);
        // The two buttons are made clickable here, and showAlertDialog later attaches the accept
        // and decline listeners to this one shared dialog.
        if (mAlertDialog != null) {
            mAlertDialog.setContentView(R.layout.dialog_r2_template);
            mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
            mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
        }
        ((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);

        // The two menu items are kept so onResume can enable the map and retitle the account item
        // after each login or logout.
        if (navigationView != null) {
            menuMap = navigationView.getMenu().findItem(R.id.menu_map_view);
            menuAcerId = navigationView.getMenu().findItem(R.id.menu_aop_auth);
        }

        // Sensor List
        listViewSensors = (ListView) findViewById(R.id.content_home_listview);

        // Hidden at first; onResume shows it only when an account is logged in, because a manual
        // refresh needs a userId.
        imageViewRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
        if (imageViewRefresh != null) {
            imageViewRefresh.setVisibility(View.GONE);
            imageViewRefresh.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set even while a query is running, so the reply to the query
                    // already in flight still reports a server error to the user.
                    triggerRefresh = true;
                    if (!isQuqeryDevice) {
                        // Removing first stops the one-minute poll from queueing a second run
                        // beside the immediate one posted next.
                        handler.removeCallbacks(remoteDeviceRunnlable);
                        handler.post(remoteDeviceRunnlable);
                    }
                }
            });
        }

        // The adapter is made only when the ListView exists, and onItemClick reads it back by
        // position.
        if (listViewSensors != null) {
            adapterSensors = new SensorAdapter();
            listViewSensors.setAdapter(adapterSensors);
        }

        listViewSensors.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logHelper(Log.DEBUG, "setOnItemClickListener");

                // The row position maps straight to the adapter's sorted list, so the MAC passed
                // on is the one shown in the tapped row.
                IOTBeltaRiaDevice iotDevice = (IOTBeltaRiaDevice) adapterSensors.getItem(position);
                logHelper(Log.DEBUG, "setOnItemClickListener:" + iotDevice.getMac());
                // Cleared before each DeviceActivity launch from this screen, here and in both
                // notification jumps.
                DeviceActivity.languageCode = null;
                Intent deviceIntent = new Intent(getApplicationContext(), DeviceActivity.class);
                deviceIntent.putExtra("macAddress", iotDevice.getMac());
                deviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(deviceIntent);
            }
        });


        // All runnables below are posted to this handler on the main looper, so they run one at a
        // time on the UI thread.
        handler = new Handler(getApplicationContext().getMainLooper());

        // Loads the bound devices after onCreate returns; userId is assigned only in onResume, so
        // the check below sees whatever value it has when this runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensors.clear();

                // BleAddresses is the set of every MAC ever registered; the per-device "bind" flag
                // decides whether one is still shown.
                SharedPreferences preferenceR2Sensors = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
                Set<String> bindBleMacs = preferenceR2Sensors.getStringSet("BleAddresses", null);
                if (bindBleMacs != null) {
                    Iterator<String> it = bindBleMacs.iterator();
                    while (it.hasNext()) {
                        String mac = it.next();
                        // MACs are upper-cased so map keys match the DEVICE_<MAC> preference names
                        // and the keys used by the other paths.
                        mac = mac.toUpperCase();

                        SharedPreferences preference = getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                        // A device counts only when its own preferences say bind=true; entries
                        // without that flag are skipped.
                        if (preference != null && preference.getBoolean("bind", false)) {
                            IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                            sensor.setContext(mContext);
                            sensor.setMac(mac);

                            // WifiMac
                            String wifiMac = preference.getString("WifiMac", null);
                            String aopDeviceId = preference.getString("aopDeviceId", null);
                            // The Wi-Fi MAC is what links this BLE device to entries in the cloud
                            // query reply and to notification intents.
                            if (wifiMac != null) {
                                sensor.setWifiMac(wifiMac);
                            }
                            // A device linked to a cloud id, with no logged-in account, is unbound
                            // and left out of the list instead of being shown.
                            if (aopDeviceId != null && aopDeviceId.length() > 0) {
                                if (userId == null) {
                                    SharedPreferences.Editor edit = preference.edit();
                                    edit.putBoolean("bind", false);
                                    edit.apply();
                                    continue;
                                }
                            }

                            // Put replaces any earlier entry for the same MAC, and sensors.clear()
                            // above keeps a rerun from keeping stale entries.
                            sensors.put(mac, sensor);
                        }
                    }

                    // Called only when the MAC set exists; with no stored set the list keeps its
                    // empty state.
                    adapterSensors.notifyDataSetChanged();
                }
            }
        });

        // The callback only acts while isAlive, so packets that arrive before onResume are
        // ignored.
        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);

        Log.i("HomeActivity", "hash key:getPackageInfo");
        try {
            // Takes each signing certificate of the named package, hashes it with the SHA
            // MessageDigest and logs the digest in Base64; the value is only logged.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.beltaria.r2",
                    PackageManager.GET_SIGNATURES);
            // One log line per signature; any lookup or digest failure is caught below and only
            // logged, so onCreate carries on.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyResult = new String(Base64.encode(md.digest(), 0));
                logHelper(Log.INFO, "hash key:" + KeyResult);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        // Started at each creation and not awaited; nothing else here waits on its result.
        BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());

        // Check launch intent extras
        Intent intent = getIntent();
        // gotoAopAccount is read only from the launch intent; onResume acts on it once and clears
        // it.
        if (intent != null) {
            gotoAopAccount = intent.getBooleanExtra("gotoAopAccount", false);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    logHelper(Log.DEBUG, "onNewIntent:" + String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
            logHelper(Log.DEBUG, "onNewIntent - onCreate:" + intent);
            // Reuses the intent parsing in onNewIntent so a "mac" extra on the launch intent is
            // honoured like one on a later intent.
            onNewIntent(intent);
        }


        // Resetting the static here lets each new instance ask once more to enable Bluetooth.
        ignoreBLE = false; // default to enable ble
    }

    /**
     * Runs for the launch intent (called from onCreate) and for intents delivered to an existing
     * instance; only the "mac" extra is acted on.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        logHelper(Log.DEBUG, "onNewIntent");

        // Both lookups set the same field; the Bundle check repeats the first one and gives the
        // same value.
        if (intent.hasExtra("mac")) {
            gotoWifiAddesss = intent.getStringExtra("mac");
        }
        // Every extra is logged with its value and class; only "mac" changes state.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if(extras.containsKey("mac")){
                gotoWifiAddesss = extras.getString("mac");
            }
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                logHelper(Log.DEBUG, "onNewIntent:"+String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }

        // The target stays set until a refresh pass finds a device with that WifiMac; onPause
        // clears it, and a later intent can set it again before onResume.
        if (gotoWifiAddesss != null) {
            logHelper(Log.DEBUG, "onNewIntent:" + gotoWifiAddesss);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.info("HomeActivity:onDestroy");

    }

    /**
     * Routes the user first: to the account login when asked, to first-run setup while the OOBE
     * flag is still set, and otherwise starts the normal polling.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("HomeActivity:onResume");
        // The language code and country suffix are only computed and logged here; nothing else in
        // this method uses them.
        String langCode = getResources().getString(R.string.language_code);
        if (langCode == null || langCode.length() == 0) {
            Locale current = getResources().getConfiguration().locale;
            langCode = current.toString().toLowerCase().replace("_", "-");
        }
        logHelper(Log.INFO, "langCode:" + langCode);
        String urlPostFix = "userCountry=" + Locale.getDefault().getCountry();
        logHelper(Log.INFO, "urlPostFix:" + urlPostFix);

        // Cleared before starting the login screen so it fires once; this branch schedules no
        // polling and leaves isAlive unchanged.
        if (gotoAopAccount) {
            gotoAopAccount = false;
            Intent intent = new Intent(mContext, AopAccountActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("login", true);
            mContext.startActivity(intent);
        } else {
            SharedPreferences preference = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            // OOBE defaults to true, so a fresh install goes to setup, and finish() removes this
            // screen until setup starts it again.
            if (preference.getBoolean("OOBE", true)) {
                Intent intent = new Intent(mContext, OOBEActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                finish();
            } else {
                SharedPreferences preferenceAOP = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
                userId = preferenceAOP.getString("userId", null);
                userAccount = preferenceAOP.getString("userAccount", "");
                // Set before any runnable is posted, because the remote query, the version fetch
                // and the scan callback all check it.
                isAlive = true;
                // Logged in: a query starts at once, removing first so an already queued one is
                // not doubled.
                if (userId != null) {
                    handler.removeCallbacks(remoteDeviceRunnlable);
                    handler.post(remoteDeviceRunnlable);
                    if (menuMap != null) {
                        menuMap.setEnabled(true);
                    }
                    if (menuAcerId != null) {
                        // Long accounts are cut to 16 characters: a 20-character name keeps its
                        // first 14 and gains "..", while a name of exactly 16 stays whole.
                        String succID = userAccount;
                        if (succID.length() > 16)
                            succID = succID.substring(0, 14) + "..";
                        menuAcerId.setTitle(Html.fromHtml(String.format("%s-(<u>%s</u>)", succID, getResources().getString(R.string.aop_account_button_logout))));
                    }
                    if (imageViewRefresh != null) {
                        imageViewRefresh.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Logged out: the map item is disabled, the login label is shown and the
                    // refresh button hidden, because there is no userId to query with.
                    if (menuMap != null) {
                        menuMap.setEnabled(false);
                    }
                    if (menuAcerId != null) {
                        menuAcerId.setTitle(getResources().getString(R.string.aop_account_button_login));
                    }
                    if (imageViewRefresh != null) {
                        imageViewRefresh.setVisibility(View.GONE);
                    }
                }

                // The delay lets resume finish before the list is rebuilt from preferences and the
                // scan starts.
                handler.postDelayed(runnableRefreshDevice, 500);

                debugMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debugMode", false);

                // The Wi-Fi metadata is fetched at most once per instance: once a reply has been
                // parsed, this is skipped on later resumes.
                if (jsonWifiVersion == null) {
                    handler.removeCallbacks(runnableGetWifiLatestVersion);
                    handler.postDelayed(runnableGetWifiLatestVersion, 500);
                }
                // Scheduled on each resume until a firmware object has been stored; that reply
                // then posts the version checker.
                if (jsonOTAObject == null) {
                    handler.postDelayed(runnableUpdateVersionInfo, 500);
                }
            }
        }

    }

    /**
     * Stops everything started in onResume and saves the newest readings, so a later
     * runnableRefreshDevice pass can restore them from preferences.
     */
    @Override
    protected void onPause() {
        // Stopping the scan and clearing isAlive first means no packet or query reply updates the
        // map while the loop below saves it.
        broadcastUtils.stopScan();
        isAlive = false;
        LOG.info("HomeActivity:onPause");
        handler.removeCallbacks(runnableRefreshDevice);
        handler.removeCallbacks(remoteDeviceRunnlable);
        // The periodic adapter refresh is cancelled through the same helper the adapter uses to
        // schedule it.
        removeRunnable(runnableAdapterRefresh);
        // Update last sensor data
        Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
        // Each device's last decoded values are written as JSON under "values", the key
        // runnableRefreshDevice reads back with fromValueJSON.
        while (it.hasNext()) {
            Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
            if (pair.getValue() != null && pair.getValue().getValueJSON() != null) {
                SharedPreferences preference = getSharedPreferences("DEVICE_" + pair.getKey(), Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor edit = preference.edit();
                edit.putString("values", pair.getValue().getValueJSON());
                edit.apply();
            }
        }
        // A pending notification jump is dropped when the screen leaves; only a newly delivered
        // intent sets a new target.
        gotoWifiAddesss = null;

        super.onPause();
    }

    /**
     * The back key closes an open drawer first and leaves the screen only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each drawer item opens its screen as a new task from the application context; only the
     * logout confirmation returns early and keeps the drawer open behind its dialog.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final Context context = getApplicationContext();
        int id = item.getItemId();

        if (id == R.id.menu_knowledge_center) {
            Intent intent = new Intent(context, KnowledgeCenterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.device_center) {
            Intent intent = new Intent(context, DeviceCenterR2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.menu_map_view) {
            Intent intent = new Intent(context, MapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.menu_aop_auth) {
            // With a userId the item acts as logout and asks for confirmation first; without one
            // it opens the login screen directly.
            if (userId != null) {
                // AOP Logout
                showAlertDialog(R.string.aop_confirm_logout, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AopAccountActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("logout", true);
                        intent.putExtra("login", false);
                        context.startActivity(intent);
                        dismissDialog();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                // Returning here skips the closeDrawer call at the end of this method.
                return true;
            } else {
                Intent intent = new Intent(context, AopAccountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(context, R2PreferenceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.menu_about) {
            Intent intent = new Intent(context, AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.menu_product) {
            // The product page opens in whatever app handles ACTION_VIEW for that URL string
            // resource.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.product_web_site)));
            browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browse);
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds rows from a sorted copy of the sensors map, and re-arms a one-minute self refresh
     * each time it is notified.
     */
    class SensorAdapter extends BaseAdapter {
        /**
         * Captured in getView and used to keep the scroll position when the data changes; null
         * until the first row is drawn.
         */
        ListView parentView;

        class ViewHolder {
            TextView tvName, tvAirQuality, tvUpdatedDatetime, tvIAQ;
            ImageView ivImage;
            ImageView imageViewBattery;
            ImageView ivBLE, ivAOP;
            ImageView imageViewNotify;
        }

        /**
         * Both format strings are read from resources in the constructor.
         */
        String formatterUpdatedDatetime = null;
        String formatterAirQuality = null;
        /**
         * Times are shown as year/month/day with 24-hour time, for example 2016/03/05 14:07:09.
         */
        SimpleDateFormat formatterDatetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        /**
         * Rebuilt from the sensors map on each notifyDataSetChanged; getItem and getCount read
         * only this list, not the map.
         */
        List<IOTBeltaRiaDevice> sensorList = new ArrayList();

        /**
         * The AOP icon has three states: none when logged out or the device has no AOP setting, on
         * when it has internet, off otherwise.
         */
        Drawable drawableBLEOn, drawableBLEOff, drawableAOPOn, drawableAOPOff, drawableAOPNone;
        int disableColor, enableColor;
        Context context;

        /**
         * Drawables and colours are loaded once here so getView does not fetch resources for every
         * row.
         */
        public SensorAdapter() {
            formatterUpdatedDatetime = getResources().getString(R.string.home_list_updated_formatter);
            formatterAirQuality = getResources().getString(R.string.home_list_air_quality_formatter);

            drawableBLEOn = getResources().getDrawable(R.drawable.ble_status_on);
            drawableBLEOff = getResources().getDrawable(R.drawable.ble_status_off);
            drawableAOPOn = getResources().getDrawable(R.drawable.aop_status_on);
            drawableAOPOff = getResources().getDrawable(R.drawable.aop_status_off);
            drawableAOPNone = getResources().getDrawable(R.drawable.aop_status_no_setting);

            disableColor = getResources().getColor(R.color.default_activity_disable_text_color);
            enableColor = getResources().getColor(R.color.default_activity_text_color);

            context = getApplicationContext();
        }

        /**
         * The null check guards getCount, though the field is set at construction.
         */
        @Override
        public int getCount() {
            return sensorList == null ? 0 : sensorList.size();
        }

        /**
         * Positions past the end give null instead of throwing.
         */
        @Override
        public Object getItem(int position) {
            return position >= sensorList.size() ? null : sensorList.get(position);
        }

        /**
         * The id is just the position, or -1 when getItem returns null for that position.
         */
        @Override
        public long getItemId(int position) {
            IOTBeltaRiaDevice sensoer = (IOTBeltaRiaDevice) getItem(position);
            return sensoer == null ? -1 : position;
        }

        /**
         * Reuses rows through a ViewHolder and draws each field from the device state; a device
         * whose BLE and internet are both off is shown greyed out with the level-0 image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Remembers the ListView so notifyDataSetChanged can read the first visible row and
            // its offset.
            parentView = (ListView) parent;

            ViewHolder vh;
            IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice) getItem(position);
            // New rows look up each child view once and store them in the tag; recycled rows fetch
            // the holder back from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_home_list, parent, false);
                vh.tvName = (TextView) convertView.findViewById(R.id.textViewName);
                vh.tvAirQuality = (TextView) convertView.findViewById(R.id.textViewAirQuality);
                vh.tvUpdatedDatetime = (TextView) convertView.findViewById(R.id.textViewUpdatedDateTime);
                vh.tvIAQ = (TextView) convertView.findViewById(R.id.textViewIAQ);
                vh.ivAOP = (ImageView) convertView.findViewById(R.id.imageViewAOP);
                vh.ivBLE = (ImageView) convertView.findViewById(R.id.imageViewBLE);
                vh.ivImage = (ImageView) convertView.findViewById(R.id.imageViewMokeup);
                vh.imageViewNotify = (ImageView) convertView.findViewById(R.id.imageViewNotify);
                vh.imageViewBattery = (ImageView) convertView.findViewById(R.id.imageViewBattery);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Every field is null-checked, so the row layout may leave any of these views out.
            if (vh.tvName != null)
                vh.tvName.setText(sensor.getName());

            // A device with no data yet shows an empty time in the disabled colour; a ready but
            // offline device shows its last time greyed out.
            if (vh.tvUpdatedDatetime != null) {
                String strUpdatedDateTime = "";
                if (sensor.isDataReady()) {
                    strUpdatedDateTime = formatterDatetime.format(sensor.getDataDate());
                    if (!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                        vh.tvUpdatedDatetime.setTextColor(disableColor);
                    } else {
                        vh.tvUpdatedDatetime.setTextColor(enableColor);
                    }
                } else {
                    vh.tvUpdatedDatetime.setTextColor(disableColor);
                }
                vh.tvUpdatedDatetime.setText(strUpdatedDateTime);
            }

            // Connected devices pass true to getIAQStatus and their text goes through
            // Html.fromHtml; offline devices pass false and show plain text in the disabled
            // colour.
            if (vh.tvAirQuality != null) {
                if (sensor.isDataReady()) {
                    if (!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                        vh.tvAirQuality.setText(sensor.getIAQStatus(getApplicationContext(), false));
                        vh.tvAirQuality.setTextColor(disableColor);
                    } else {
                        vh.tvAirQuality.setText(Html.fromHtml(sensor.getIAQStatus(getApplicationContext(), true)));
                        vh.tvAirQuality.setTextColor(enableColor);
                    }
                } else {
                    vh.tvAirQuality.setTextColor(disableColor);
                    vh.tvAirQuality.setText("");
                }
            }

            // The IAQ value is rounded to a whole number, so 42.6 shows as "43"; with no data the
            // row shows "--".
            if (vh.tvIAQ != null) {
                if (sensor.isDataReady()) {
                    vh.tvIAQ.setText(String.valueOf(Math.round(sensor.getIAQ())));
                    vh.tvIAQ.setTextColor(enableColor);
                    if (!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                        vh.tvIAQ.setTextColor(disableColor);
                    }
                } else {
                    vh.tvIAQ.setTextColor(disableColor);
                    vh.tvIAQ.setText("--");
                }
            }

            // The level image follows the device's IAQ only when data is ready and at least one
            // link is up; every other case shows level 0.
            if (vh.ivImage != null) {
                if (sensor.isDataReady()) {
                    if (!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                        vh.ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
                    } else {
                        vh.ivImage.setImageResource(sensor.getIAQDrawable(getApplicationContext()));
                    }
                } else {
                    vh.ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
                }
            }

            // The BLE icon shows the link state alone, whether or not data has arrived.
            if (vh.ivBLE != null) {
                if (sensor.isBLEEnable()) {
                    vh.ivBLE.setImageDrawable(drawableBLEOn);
                } else {
                    vh.ivBLE.setImageDrawable(drawableBLEOff);
                }
            }

            // Logged out overrides the device setting, so every row shows the no-setting icon
            // while userId is null.
            if (vh.ivAOP != null) {
                if (userId == null || !sensor.isAOPSetting()) {
                    vh.ivAOP.setImageDrawable(drawableAOPNone);
                } else {
                    if (sensor.isInternetEnable()) {
                        vh.ivAOP.setImageDrawable(drawableAOPOn);
                    } else {
                        vh.ivAOP.setImageDrawable(drawableAOPOff);
                    }
                }
            }

            // Uses the application context captured in the constructor.
            if (vh.imageViewBattery != null) {
                vh.imageViewBattery.setImageResource(sensor.getBatterDrawable(context));
            }

            // The badge is reset to hidden for each row first, because recycled rows may still
            // show it from an earlier device.
            if (vh.imageViewNotify != null) {
                vh.imageViewNotify.setVisibility(View.GONE);
                if(sensor.getProperty("newVersion").equalsIgnoreCase("true")){
                    vh.imageViewNotify.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Rebuilds sensorList from the map, sorts it, refreshes the views while keeping the scroll
         * offset, and schedules the next refresh a minute later.
         */
        @Override
        public void notifyDataSetChanged() {
            // The map is the source of truth; the list is rebuilt in full on each call, so adds
            // and removals in the map show up here.
            sensorList.clear();

            Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                sensorList.add(pair.getValue());
            }


            // Sort by name
            Collections.sort(sensorList, new Comparator<IOTBeltaRiaDevice>() {
                // Case-insensitive, so "alpha" sorts before "Beta"; a null name is replaced by ""
                // on the device itself, which moves it to the top.
                @Override
                public int compare(IOTBeltaRiaDevice o1, IOTBeltaRiaDevice o2) {
                    if (o1.getName() == null) {
                        o1.setName("");
                    }
                    if (o2.getName() == null) {
                        o2.setName("");
                    }
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // Keep list position
            int position = -1;
            // Both stay -1 when no row has been drawn yet, which skips the restore below.
            int top = -1;
            // Saves the first visible row and its pixel offset, for example row 3 scrolled 12 px
            // up gives position 3 and top -12.
            if (parentView != null) {
                position = parentView.getFirstVisiblePosition();
                View v = parentView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop());
            }

            // The base call redraws the rows; the saved position is applied after it so the redraw
            // does not move the list.
            super.notifyDataSetChanged();

            // setSelectionFromTop puts the same row back at the same offset even when the re-sort
            // moved other rows.
            if (position >= 0) {
                parentView.setSelectionFromTop(position, top);
            }

            // Cancelling before re-posting keeps only one pending refresh, so frequent updates do
            // not stack up timers; the minute restarts on each call.
            removeRunnable(runnableAdapterRefresh);
            postDelayed(runnableAdapterRefresh, 60 * 1000);
        }
    }

    /**
     * One refresh pass: reloads names, matches the map to the bound preferences, restores saved
     * values, starts scanning, kicks the remote query, syncs settings, handles a notification jump
     * and checks versions.
     */
    Runnable runnableRefreshDevice = new Runnable() {
        @Override
        public void run() {
            // Names are re-read from preferences on each pass, so a rename saved elsewhere shows
            // up on return.
            Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();

                SharedPreferences preference = getSharedPreferences("DEVICE_" + pair.getKey(), Context.MODE_MULTI_PROCESS);
                pair.getValue().setName(preference.getString("name", ""));
            }

            // Matches the map to the bound set; devices in the map whose MAC is not in this set,
            // such as ones added by the cloud query, are left alone here.
            SharedPreferences preferenceR2Sensors = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
            Set<String> bindBleMacs = preferenceR2Sensors.getStringSet("BleAddresses", null);
            logHelper(Log.INFO, "runnableRefreshDevice--userId:" + userId);
            if (bindBleMacs != null) {
                Iterator<String> itr = bindBleMacs.iterator();
                while (itr.hasNext()) {
                    String mac = itr.next();
                    mac = mac.toUpperCase();

                    SharedPreferences preference = getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
                    logHelper(Log.INFO, "runnableRefreshDevice:" + mac);
                    // Bound devices are kept or added; a MAC whose bind flag is off is dropped
                    // from the map in the else branch.
                    if (preference != null && preference.getBoolean("bind", false)) {
                        String aopDeviceId = preference.getString("aopDeviceId", null);
                        logHelper(Log.INFO, "runnableRefreshDevice--aopDeviceId:" + aopDeviceId);
                        // A cloud-linked device with no logged-in account is unbound and reset, so
                        // its cloud id, saved values, history position and bluetoothOnly flag are
                        // cleared.
                        if (aopDeviceId != null && aopDeviceId.length() > 0) {
                            // historyFrom is set to -1 and bluetoothOnly to false in the same
                            // apply, before the device leaves the map.
                            if (userId == null) {
                                SharedPreferences.Editor edit = preference.edit();
                                edit.putBoolean("bind", false);
                                edit.remove("aopDeviceId");
                                edit.remove("values");
                                edit.putLong("historyFrom", -1);
                                edit.putBoolean("bluetoothOnly", false);
                                edit.apply();

                                // The containsKey check makes removal a no-op for a device that
                                // was never loaded.
                                if (sensors.containsKey(mac)) {
                                    sensors.remove(mac);
                                }
                                continue;
                            }
                        }

                        // Only missing devices are created, so objects already holding live
                        // readings are kept.
                        if (!sensors.containsKey(mac)) {
                            IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                            sensor.setContext(mContext);
                            sensor.setMac(mac);
                            sensor.setName(preference.getString("name", ""));
                            String wifiMac = preference.getString("WifiMac", null);
                            if (wifiMac != null) {
                                sensor.setWifiMac(wifiMac);
                            }
                            sensors.put(mac, sensor);
                        }
                    } else {
                        // A MAC still in BleAddresses but no longer bound is removed from the
                        // list.
                        if (sensors.containsKey(mac)) {
                            sensors.remove(mac);
                        }
                    }
                }
            }

            // The adapter is refreshed before scanning, so the list shows the matched set even
            // when the scan step returns early.
            adapterSensors.notifyDataSetChanged();
            // Scanning resumes only when at least one device is listed; an empty list leaves the
            // scanner as it is.
            if (sensors.size() > 0) {
                int result = broadcastUtils.resumeScan();
                // A result of 2 ends this pass at once, skipping the remote query, value restore,
                // settings sync, notification jump and version check below.
                if (result == 2) {
                    return;
                }
                // A result of 1 leads to one Toast and a system request to turn Bluetooth on;
                // ignoreBLE stops the request from repeating until onCreate resets it.
                if (result == 1) {
                    if (!ignoreBLE) {

                        Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();
                        Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enable_Bluetooth, 1);
                        ignoreBLE = true;
                    }
                }
            }

            // The remote query is posted without removing an earlier one, so a second run may be
            // queued beside the one onResume posted.
            if (userId != null) {
                handler.post(remoteDeviceRunnlable);
            }

            // Check Sensor's data
            it = sensors.entrySet().iterator();
            // Restores the values saved in onPause; a parse failure is ignored, so that device
            // keeps whatever it already holds.
            while (it.hasNext()) {
                Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                SharedPreferences preference = getSharedPreferences("DEVICE_" + pair.getKey(), Context.MODE_MULTI_PROCESS);
                if (preference.contains("values")) {
                    try {
                        // A stored null value still reaches fromValueJSON, and any exception it
                        // throws is swallowed by the empty catch.
                        pair.getValue().fromValueJSON(preference.getString("values", null));
                    } catch (Exception e) {
                    }
                }
            }
            // Runs on every pass, after the list and values are in place.
            BeltariaService.syncSettings(mContext);

            // Jump to correct notification device
            if (gotoWifiAddesss != null) {
                // Compares Wi-Fi MACs ignoring case; the first match opens DeviceActivity with its
                // BLE MAC and clears the target so it fires once.
                logHelper(Log.DEBUG, "onNewIntent:" + gotoWifiAddesss);
                it = sensors.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                    IOTBeltaRiaDevice device = pair.getValue();
                    // Devices with no stored WifiMac are skipped, so a target that matches no
                    // device stays set for the next pass.
                    if (device.getWifiMac() != null && device.getWifiMac().equalsIgnoreCase(gotoWifiAddesss)) {
                        // Go to device
                        DeviceActivity.languageCode = null;
                        Intent deviceIntent = new Intent(getApplicationContext(), DeviceActivity.class);
                        deviceIntent.putExtra("macAddress", device.getMac());
                        deviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(deviceIntent);
                        gotoWifiAddesss = null;
                        break;
                    }

                }
                logHelper(Log.DEBUG, "onNewIntent:Cannot find notification device");
            }

            // Always posted; the checker itself does nothing until the firmware metadata has
            // arrived.
            handler.post(runnableVersionChecker);
        }
    };

    /**
     * Declared here but assigned in onCreate before any runnable reads it.
     */
    private ImageView imageViewRefresh = null;
    /**
     * Polls the cloud for the account's devices about once a minute while the screen is alive,
     * spinning the refresh icon during each query.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {
            // Without an account it logs and stops, and does not reschedule itself.
            if (userId == null) {
                LOG.error("remoteDeviceRunnlable no user Id");
                return;
            }
            // When not alive nothing is queried or rescheduled, so the one-minute chain ends after
            // a pause until onResume posts it again.
            if (isAlive) {
                // Cleared in the reply callback; the refresh button checks it to avoid stacking
                // queries.
                isQuqeryDevice = true;

                // Start Refresh animation
                if (imageViewRefresh != null) {
                    // Spins the icon about its centre, one full turn every 2000 ms, repeating
                    // until the reply calls clearAnimation.
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(2000);
                    imageViewRefresh.startAnimation(rotateAnimation);
                }

                // Query Device
                BeltariaService.queryDevice(getApplicationContext(), userId, null, new BeltariaService.ServiceCallback() {
                    // Applies the reply: matches cloud entries to local devices, adds, updates or
                    // removes them, then reschedules the next poll while the screen is alive.
                    @Override
                    public void onCommandDone(int statusCode, String strResponse) {
                        // Cleared before anything else, so a refresh tap works again even if the
                        // reply below fails to parse.
                        isQuqeryDevice = false;
                        // clear animation
                        if (imageViewRefresh != null) {
                            imageViewRefresh.clearAnimation();
                        }

                        // Only HTTP 200 with ret equal to RET_OK, in any case, is applied; other
                        // replies are only logged.
                        if (statusCode == 200) {
                            try {
                                JSONObject jsonResponse = new JSONObject(strResponse);
                                if (jsonResponse.getString("ret").equalsIgnoreCase("RET_OK")) {
                                    boolean shouldNotify = false;
                                    boolean newDevice = false;
                                    // create devices
                                    JSONArray jArray = jsonResponse.getJSONArray("data");
                                    // Each entry is handled in two try blocks: the first fills a
                                    // missing bleMac, the second adds, updates or removes the
                                    // device.
                                    for (int index = 0, length = jArray.length(); index < length; index++) {
                                        JSONObject jsonSensor = jArray.getJSONObject(index);

                                        // fill in bleMac from a known device with the same wifi mac
                                        try {
                                            // An entry that already carries bleMac needs no
                                            // matching; the empty branch leaves it as is.
                                            if (jsonSensor.has("bleMac")) {
                                                //bleMAC exists
                                            } else {
                                                // Only active entries (status "y", in any case) are
                                                // matched; a missing status or mac key throws and is
                                                // ignored by the empty catch below.
                                                String status = jsonSensor.getString("status");
                                                if (status.equalsIgnoreCase("y")) {
                                                    // The cloud "mac" is the Wi-Fi MAC; it is compared,
                                                    // ignoring case, with each local device's stored
                                                    // WifiMac.
                                                    String wifiMac = jsonSensor.getString("mac");

                                                    Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
                                                    while (it.hasNext()) {
                                                        Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                                                        IOTBeltaRiaDevice sensor = pair.getValue();

                                                        // On a match the entry gets that device's BLE MAC,
                                                        // the Wi-Fi MAC is saved with the
                                                        // NeedPushWifiCong2Server flag, and saveDevice is
                                                        // called for it.
                                                        if (wifiMac.equalsIgnoreCase(sensor.getWifiMac())) {
                                                            jsonSensor.put("bleMac", sensor.getMac());
                                                            SharedPreferences preference = getSharedPreferences("DEVICE_" + sensor.getMac(), Context.MODE_MULTI_PROCESS);
                                                            SharedPreferences.Editor edit = preference.edit();
                                                            edit.putString("WifiMac", wifiMac);
                                                            edit.putBoolean("NeedPushWifiCong2Server", true);
                                                            edit.apply();

                                                            //save BLE by Wifimac
                                                            DeviceActivity.saveDevice(getApplicationContext(), sensor.getMac());
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }

                                        //to normal step
                                        try {

                                            // find device
                                            String macAddress = "";
                                            // A missing bleMac leaves macAddress empty, which the
                                            // next steps treat as an unknown device.
                                            if (jsonSensor.has("bleMac"))
                                                macAddress = jsonSensor.getString("bleMac").toUpperCase();

                                            // Status "y" means add or update; any other status
                                            // goes to the removal branch.
                                            String status = jsonSensor.getString("status");
                                            if (status.equalsIgnoreCase("y")) {
                                                logHelper(Log.DEBUG, "queryDevice:mac=>" + macAddress);

                                                // Active entries without any BLE MAC cannot be
                                                // listed, so they are skipped; continue also skips
                                                // setting shouldNotify.
                                                if (macAddress.length() == 0) {
                                                    continue;
                                                }

                                                // New MACs are built by addDeviceByJSON, and a null
                                                // return skips the entry; newDevice then asks for
                                                // the scan to be resumed after the loop.
                                                if (!sensors.containsKey(macAddress)) {
                                                    IOTBeltaRiaDevice sensor = DeviceCenterActivity.addDeviceByJSON(getApplicationContext(), jsonSensor);
                                                    if (sensor == null) {
                                                        continue;
                                                    }
                                                    sensors.put(macAddress, sensor);
                                                    newDevice = true;
                                                } else {
                                                    // Known devices are only passed to
                                                    // checkDeviceByJSON; the device object already in
                                                    // the map is kept.
                                                    DeviceCenterActivity.checkDeviceByJSON(getApplicationContext(), jsonSensor);
                                                }

                                                // Either branch leaves the device in the map, so
                                                // this lookup finds it.
                                                IOTBeltaRiaDevice sensor = sensors.get(macAddress);
                                                sensor.setContext(mContext);

                                                if (jsonSensor.has("name"))
                                                    sensor.setName(jsonSensor.getString("name"));

                                                // The battery object is merged into the sensors JSON
                                                // before parsing, so one call updates both readings
                                                // and battery.
                                                if (jsonSensor.has("sensors")) {
                                                    JSONObject jsonValues = jsonSensor.getJSONObject("sensors");
                                                    if (jsonSensor.has("battery")) {
                                                        jsonValues.put("battery", jsonSensor.getJSONObject("battery"));
                                                    }
                                                    sensor.parseRemoteData(jsonValues);
                                                }

                                            } else {
                                                // 1. make sure macAddress exist
                                                if (macAddress.length() == 0) {
                                                    // For a removal with no bleMac, the BLE MAC is
                                                    // recovered from the first local device whose
                                                    // WifiMac matches the cloud mac.
                                                    String wifiMac = jsonSensor.getString("mac");
                                                    Iterator<String> it = sensors.keySet().iterator();
                                                    while (it.hasNext()) {
                                                        String tempMac = it.next();
                                                        IOTBeltaRiaDevice sensor = sensors.get(tempMac);
                                                        if (wifiMac.equalsIgnoreCase(sensor.getWifiMac())) {
                                                            macAddress = tempMac;
                                                            jsonSensor.put("bleMac", macAddress);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 2. remove device
                                                logHelper(Log.DEBUG, "queryDevice:delete mac=>" + macAddress);
                                                // The local row is dropped only when
                                                // removeDeviceByJSON reports success; otherwise the
                                                // device stays listed.
                                                if (DeviceCenterActivity.removeDeviceByJSON(getApplicationContext(), jsonSensor)) {
                                                    // remove from home list
                                                    if (sensors.containsKey(macAddress)) {
                                                        sensors.remove(macAddress);
                                                    }
                                                }
                                            }

                                            // Reached only when an entry was handled without an
                                            // exception or a skip, so a reply whose entries were
                                            // all skipped leaves the list unrefreshed.
                                            shouldNotify = true;

                                        } catch (Exception ex) {
                                            String str = "Parse sensor json Error:" + ex.toString() + "\r\n" + jsonSensor.toString();
                                            Log.e(TAG, str);
                                            LOG.error(str);
                                        }
                                    }

                                    // One adapter refresh covers every entry of this reply.
                                    if (shouldNotify) {
                                        adapterSensors.notifyDataSetChanged();
                                    }

                                    // Check if need resume scan
                                    if (newDevice && sensors.size() > 0) {
                                        // Scanning is resumed only for newly added devices and
                                        // only when it is not already running.
                                        if (!broadcastUtils.isScanning()) { // if not scanning
                                            int result = broadcastUtils.resumeScan();
                                            // Returning here also skips resetting triggerRefresh,
                                            // rescheduling the next query and the notification
                                            // jump below.
                                            if (result == 2) {
                                                return;
                                            }
                                            // Same one-time Bluetooth request as in
                                            // runnableRefreshDevice, shared through the static
                                            // ignoreBLE.
                                            if (result == 1) {
                                                if (!ignoreBLE) {
                                                    Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();
                                                    Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(enable_Bluetooth, 1);
                                                    ignoreBLE = true;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "queryDevice Error:" + strResponse);
                                    LOG.error("queryDevice Error:" + strResponse);
                                }

                            } catch (Exception ex) {
                                Log.e(TAG, "queryDevice Error:" + ex.toString());
                                LOG.error("queryDevice Error:" + ex.toString());
                            }
                        } else {
                            // A non-200 status shows the server-unavailable dialog only when the
                            // query came from the refresh button.
                            Log.e(TAG, "queryDevice Error:" + String.valueOf(statusCode));
                            LOG.error("queryDevice Error:" + String.valueOf(statusCode));
                            if (triggerRefresh) {
                                showAlertDialog(R.string.server_notwork_unavailable, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissDialog();
                                    }
                                }, null);
                            }
                        }

                        // Cleared after each reply, so the next automatic poll stays silent on
                        // error.
                        triggerRefresh = false;

                        // The chain keeps itself going: each reply schedules the next query 60
                        // seconds later, as long as the screen is still alive.
                        if (isAlive) {
                            // 1 * 60 * 1000 ms is one minute; onPause removes this callback.
                            handler.postDelayed(remoteDeviceRunnlable, 1 * 60 * 1000);
                            // Jump to correct notification device
                            if (gotoWifiAddesss != null) {
                                logHelper(Log.DEBUG, "onNewIntent:" + gotoWifiAddesss);
                                Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                                    IOTBeltaRiaDevice device = pair.getValue();
                                    if (device.getWifiMac() != null && device.getWifiMac().equalsIgnoreCase(gotoWifiAddesss)) {
                                        // Go to device
                                        DeviceActivity.languageCode = null;
                                        Intent deviceIntent = new Intent(getApplicationContext(), DeviceActivity.class);
                                        deviceIntent.putExtra("macAddress", device.getMac());
                                        deviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(deviceIntent);
                                        gotoWifiAddesss = null;
                                        break;
                                    }

                                }
                            }

                            // Checks versions again after each poll, since the reply may have
                            // added devices or changed their properties.
                            handler.post(runnableVersionChecker);
                        }
                    }
                });
            }
        }
    };

    /**
     * Set from the launch intent in onCreate and cleared by the onResume branch that opens the
     * login screen.
     */
    private boolean gotoAopAccount = false;

    /**
     * Decodes BLE advertisements for listed devices only; each manufacturer-specific data block is
     * passed to the device, and the list redraws when one yields ready data.
     */
    private BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {
        @Override
        public void callback(String mac, String name, byte[] scanRecord) {
            // Packets that arrive while paused are dropped, so readings stop changing until
            // onResume.
            if (!isAlive) {
                return;
            }

            boolean refresh = false;

            // The scanned MAC must match a map key exactly; keys are upper case, so a packet whose
            // MAC differs in case would match nothing here.
            if (sensors.containsKey(mac)) {
                IOTBeltaRiaDevice sensor = sensors.get(mac);

                // A record can hold several manufacturer blocks; each one is offered to putBinary
                // in key order.
                ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
                SparseArray<byte[]> sa = sr.getManufacturerSpecificData();
                int length = sa.size();
                for (int index = 0; index < length; index++) {
                    int key = sa.keyAt(index);
                    byte[] value = sa.get(key);

                    if (debugMode) {
                        logHelper(Log.INFO, String.format("BroadcastCallback:%s, Key:%d, Value: %s", mac, key, Utils.byte2String(value)));
                    }

                    // A redraw is requested only when putBinary accepts the block and the device
                    // then reports ready data.
                    if (sensor.putBinary(getApplicationContext(), value)) {
                        if (sensor.isDataReady()) {
                            refresh = true;
                        }
                    }
                }
            }

            // Refreshes at most once per packet, however many blocks were accepted.
            if (refresh) {
                adapterSensors.notifyDataSetChanged();
            }
        }
    };

    /**
     * Holds the parsed Wi-Fi update metadata; once set, onResume stops scheduling the fetch and
     * the runnable returns at once.
     */
    JSONObject jsonWifiVersion = null;
    /**
     * Fetches the Wi-Fi update metadata once, with the partner id and password headers taken from
     * string resources.
     */
    Runnable runnableGetWifiLatestVersion = new Runnable() {
        @Override
        public void run() {
            // Returns early when the metadata is already held, so a queued duplicate does not
            // fetch again.
            if (jsonWifiVersion != null) {
                return;
            }

            // A fetch posted before a pause does not start after it.
            if (!isAlive) {
                return;
            }

            // The request URL carries a fixed appId query parameter.
            String url = "https://api.vendor.example/cloud/v1/softwareUpdateMetadata?appId=YOUR_APP_ID";
            AsyncHttpClient client = BeltariaService.getServer(mContext);
            if (client != null) {
                logHelper(Log.INFO, "runnableGetWifiLatestVersion" + url);
                // The headers are added to the client returned by getServer; when it returns null
                // nothing is fetched and the field stays null, so the next resume tries again.
                client.addHeader("X-aop-partnerId", mContext.getString(R.string.aop_partner_id));
                client.addHeader("X-aop-partnerPassword", mContext.getString(R.string.aop_partner_password));
                client.get(mContext, url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String wifiUpdateInfo = new String(responseBody, "UTF-8");
                            // The field is set before the appVersion check, so any valid JSON
                            // reply, with or without that key, ends further fetches.
                            jsonWifiVersion = new JSONObject(wifiUpdateInfo);
                            if (jsonWifiVersion.has("appVersion")) {
                                logHelper(Log.INFO, "wifiVersion:" + jsonWifiVersion.getString("appVersion"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            logHelper(Log.ERROR, "UnsupportedEncodingException:" + e.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            logHelper(Log.ERROR, "JSONException:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Failures are only logged and the field stays null, so the next onResume
                        // schedules another attempt.
                        logHelper(Log.ERROR, error.toString());
                    }
                });
            }
        }
    };

    /**
     * Runs a minute after each adapter refresh, since notifyDataSetChanged re-arms it, which keeps
     * the rows current even when no new data arrives.
     */
    Runnable runnableAdapterRefresh = new Runnable() {
        @Override
        public void run() {
            adapterSensors.notifyDataSetChanged();
        }
    };

    /**
     * Fetches the firmware version list once per resume until a reply with a "firmware" object is
     * stored, then runs the version checker.
     */
    Runnable runnableUpdateVersionInfo = new Runnable() {
        @Override
        public void run() {
            String url = "https://firmware.vendor.example/firmware/version.php";
            BeltariaService.getServer(mContext).get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Any 2xx status other than 200 is logged and ignored, so nothing is stored
                    // and the next resume retries.
                    if (statusCode != 200) {
                        logHelper(Log.ERROR, "statusCode:" + String.valueOf(statusCode));
                        return;
                    }

                    // A reply that arrives after a pause is ignored, so it is fetched again on the
                    // next resume.
                    if (isAlive) {
                        try {
                            String serverResponse = new String(responseBody, Utils.UTF8_CHARSET);
                            logHelper(Log.DEBUG, "onSuccess:" + serverResponse);

                            JSONObject jobject = new JSONObject(serverResponse);
                            // The firmware object maps model names to entries holding a "version";
                            // a reply without it leaves jsonOTAObject null.
                            if (jobject != null && jobject.has("firmware")) {
                                jsonOTAObject = jobject.getJSONObject("firmware");
                            }

                            // Posted even when no firmware key was found; the checker then does
                            // nothing.
                            handler.post(runnableVersionChecker);

                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "Exception:" + ex.toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    logHelper(Log.ERROR, "onFailure:" + String.valueOf(statusCode));
                }
            });
        }
    };

    /**
     * Set once the new-version dialog has been shown; after that the checker returns at once for
     * the rest of this instance's life.
     */
    boolean versionChecker = false;
    /**
     * Marks devices whose firmware lags the latest for their model, or whose Wi-Fi version is
     * below the base, saves the flag per device, and shows one dialog.
     */
    Runnable runnableVersionChecker = new Runnable() {
        @Override
        public void run() {

            // Parse Version JSON and check
            if (jsonOTAObject != null) {
                // Returning here also skips updating the per-device flags, so badges keep the
                // state from the pass that showed the dialog.
                if (versionChecker) {
                    R2Activity.logHelper(Log.INFO, "versionChecker already popup");
                    return;
                }

                // Set when any device needs an update; a single dialog covers all of them.
                boolean needNotify = false;
                Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                    IOTBeltaRiaDevice sensor = pair.getValue();

                    String latestBleVersion = null;
                    String modelName = sensor.getProperty("modelName");
                    SharedPreferences preference = mContext.getSharedPreferences("DEVICE_" + sensor.getMac(), Context.MODE_MULTI_PROCESS);
                    // A device with no model name, or a model missing from the firmware list, gets
                    // a null latest version and cannot be flagged for BLE firmware.
                    if (modelName != null && modelName.length() > 0 && jsonOTAObject.has(modelName)) {
                        try {
                            JSONObject jsonInfo = jsonOTAObject.getJSONObject(modelName);
                            if (jsonInfo.has("version")) {
                                latestBleVersion = jsonInfo.getString("version");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Each pass first writes newVersion "false" to the edit and to the device
                    // properties, so a device is flagged only when this pass finds a reason.
                    boolean newVersion = false;
                    // The edit is not applied until the end of this loop body, so preference reads
                    // below still see the values stored before this pass.
                    SharedPreferences.Editor edit = preference.edit();
                    edit.putString("latestBleVersion", latestBleVersion);
                    edit.putString("newVersion", "false");
                    sensor.getProperties().put("newVersion", "false");

                    // Both versions must be non-empty before they are compared.
                    if (latestBleVersion != null && latestBleVersion.length() > 0) {
                        String currentBleVersion = sensor.getProperty("firmwareVersion", true);
                        if (currentBleVersion != null && currentBleVersion.length() > 0) {
                            // Versions compare as plain strings ignoring case, character by
                            // character: "1.3" against "1.2" is positive and counts as newer.
                            if (latestBleVersion.compareToIgnoreCase(currentBleVersion) > 0) {
                                // The stored latestBleVersion is the one from an earlier pass, so
                                // the flag and popup are raised only on the first pass that sees a
                                // given newer version for this device.
                                if (!latestBleVersion.equalsIgnoreCase(preference.getString("latestBleVersion", ""))) {
                                    needNotify = true;
                                    newVersion = true;
                                }
                            }
                        }
                    }
                    // A device without a stored wifiVersion is not checked; otherwise it is
                    // flagged whenever the base version string sorts after it.
                    String currentWifiVersion = preference.getString("wifiVersion", null);
                    if (currentWifiVersion != null && DevicePreferenceFragment.WifiBaseVersion.compareToIgnoreCase(currentWifiVersion) > 0) {
                        needNotify = true;
                        newVersion = true;
                    }

                    // The flag goes to both preferences and the in-memory properties, which
                    // getView reads to show the badge.
                    if (newVersion) {
                        edit.putString("newVersion", "true");
                        sensor.getProperties().put("newVersion", "true");
                    }
                    // Applied once per device, saving the latest version and the final newVersion
                    // value together.
                    edit.apply();
                }

                // Pop-up to notify user
                if (needNotify) {
                    // Uses the shared dialog with only an accept handler that dismisses it.
                    showAlertDialog(R.string.new_version_message, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    }, null);
                    // Set after the dialog is shown so the popup appears at most once per activity
                    // instance.
                    versionChecker = true;
                }

                // Refresh to show notify
                if (adapterSensors != null) {
                    // Redraws so rows pick up the new badge state even when no dialog was shown.
                    adapterSensors.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Handles only the location permission request: denial closes the screen, a grant resumes the
     * BLE scan.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API 23 the body is skipped entirely, including the call to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case BroadcastUtils.REQUEST_LOCATION_PERMISSION: {
                    int hasFindLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Only ACCESS_COARSE_LOCATION is checked, again through checkSelfPermission,
                    // and not through the grantResults array.
                    if (hasFindLocation != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    } else {
                        broadcastUtils.resumeScan();
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }


}
