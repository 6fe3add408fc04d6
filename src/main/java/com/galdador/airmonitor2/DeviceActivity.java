/*
 * Shows one bound air sensor, chosen by the "macAddress" intent extra, and keeps its readings
 * current from two sources. The first source is BLE advertisements, which BroadcastUtils delivers
 * to callback() and which are fed into the shared sensor object. The second is a server query that
 * runs once a minute while the activity is resumed. onResume reloads the per-device preferences,
 * decides whether the vertical pager adapter must be rebuilt, and starts both sources; onPause
 * stops them and writes the sensor values back under "DEVICE_"+mac. Both sources end in
 * refreshCurrentValue, which updates the name and the visible page and re-arms itself for one
 * minute later.
 */
package com.galdador.airmonitor2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.beltaria.ui.VerticalViewPager;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BroadcastScanCallback so that the BroadcastUtils created in onCreate can hand raw
 * advertisement bytes to callback().
 */
public class DeviceActivity extends R2Activity implements BroadcastUtils.BroadcastScanCallback {
    private static final String TAG = DeviceActivity.class.getSimpleName();
    /**
     * Holds the normalized locale code recorded by the first instance in this process, for example
     * "en_US" becomes "en-us". Because the field is static, a later instance that sees a different
     * locale finishes itself in onCreate or onResume.
     */
    public static String languageCode = null;
    /**
     * True only between onResume and onPause. It gates BLE callbacks, the server query and the
     * query's rescheduling.
     */
    private boolean isAlive;
    private Context context;
    private Handler handler;
    /**
     * Static, so every instance shares it; each onCreate replaces it with a new object for the
     * current mac.
     */
    private  static IOTBeltaRiaDevice sensor ;
    private TextView tvName;
    private BroadcastUtils broadcastUtils;
    private boolean isUnitF;
    /**
     * Set before a server query starts and cleared in its callback, so at most one query is in
     * flight at a time.
     */
    boolean isQuqeryDevice = false;
    ImageView imageViewRefresh = null;
    private ImageView ivSetting;
    /**
     * Static, filled from the intent extra. It names the preference file "DEVICE_"+mac, filters
     * broadcasts in callback() and selects the matching entry in server replies.
     */
    private static String macAddress;
    private String userId;
    private VerticalViewPager pager = null;
    private PagerHomeAdapter pagerAdapter = null;
    private DeviceFragment deviceFragement;
    /**
     * True when the device preferences hold a non-empty aopDeviceId. It switches the pager between
     * 2 and 7 pages and decides whether pages after the first show charts.
     */
    private boolean isWifiSettingComplete = false;
    /**
     * Set only by a tap on the refresh icon, so a failed query shows an alert only when the user
     * asked for it; every query response resets it.
     */
    private boolean triggerRefresh = false;
    private boolean debugMode = false;
    /**
     * Queries the server for the user's devices and applies the entry that matches this mac. After
     * each response it reposts itself 60 seconds later while alive, which gives a one-minute
     * polling loop; onPause removes any pending post.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, so polling stays stopped until onResume posts the
            // runnable again.
            if (userId == null || userId.length()==0) {
                LOG.error("remoteDeviceRunnlable no user Id");
                return;
            }
            if (isAlive == false  ) {
                return;
            }
            // A query is already running and its callback will repost the runnable, so returning
            // here does not break the loop.
            if(isQuqeryDevice){
                return;
            }
            isQuqeryDevice = true;
            if (imageViewRefresh != null ) {
                // Spins the refresh icon around its own center, one turn every 2000 ms, with no
                // end; the response callback clears it.
                RotateAnimation anim = new RotateAnimation(0.0f, 360.0f
                        , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(2000);

                imageViewRefresh.startAnimation(anim);
            }
            BeltariaService.queryDevice(getApplicationContext(), userId, null, new BeltariaService.ServiceCallback() {
                @Override
                public void onCommandDone(int result, String strResponse) {
                    if (imageViewRefresh != null) {
                        imageViewRefresh.clearAnimation();
                    }
                    isQuqeryDevice = false;
                    // Only a result of 200 is parsed. The body must be JSON whose "ret" is RET_OK
                    // and whose "data" is an array of device entries.
                    if (result == 200) {
                        try {
                            JSONObject jsonRespnse = new JSONObject(strResponse);
                            String sRe =  jsonRespnse.getString("ret");
                            if(sRe.equalsIgnoreCase("RET_OK")==false){
                                Log.e(TAG, "queryDevice Error:" + strResponse);
                                LOG.error("queryDevice Error:" + strResponse);
                            }
                            else{
                                boolean refreshData = false;
                                JSONArray jsonSensors = jsonRespnse.getJSONArray("data");
                                int count = jsonSensors.length();
                                for (int inx = 0; inx < count; inx++) {
                                    JSONObject jsonSensor = jsonSensors.getJSONObject(inx);
                                    try {
                                        String mac = jsonSensor.getString("bleMac");
                                        // Entries that are not active ("status" other than "y") or
                                        // that belong to another bleMac are skipped, but they
                                        // still set refreshData.
                                        if (jsonSensor.getString("status").equalsIgnoreCase("y")==false
                                                ||mac.equalsIgnoreCase(macAddress)==false) {
                                            refreshData = true;
                                            continue;
                                        }
                                        logHelper(Log.INFO,"Find device");
                                        JSONObject jsonValues = jsonSensor.getJSONObject("sensors");
                                        DeviceCenterActivity.checkDeviceByJSON(mContext, jsonSensor);
                                        // Copies the battery object into the readings object so
                                        // that parseRemoteData sees it together with the sensor
                                        // values.
                                        if (jsonSensor.has("battery")) {
                                            jsonValues.put("battery", jsonSensor.getJSONObject("battery"));
                                        }
                                        sensor.parseRemoteData(jsonValues);
                                        if (jsonSensor.has("name")) {
                                            sensor.setName(jsonSensor.getString("name"));
                                        }
                                        // When the server reports a real aopDeviceId (non-empty
                                        // and not "-1") while local state still says Wi-Fi setup
                                        // is incomplete, the device is recorded and a fresh
                                        // instance is started for the same mac. This instance then
                                        // finishes. The return skips rescheduling because the new
                                        // instance's onResume starts polling again.
                                        if(isWifiSettingComplete==false&&jsonSensor.has("aopDeviceId")){
                                            String aopDeviceId = jsonSensor.getString("aopDeviceId");
                                            if(aopDeviceId.length()>0&&aopDeviceId.equalsIgnoreCase("-1")==false) {

                                                DeviceCenterActivity.addDeviceByJSON(context, jsonSensor);
                                                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                                                intent.putExtra("macAddress", macAddress);
                                                // NEW_TASK is set because the activity is started
                                                // from the application context rather than from an
                                                // activity.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getApplicationContext().startActivity(intent);
                                                finish();
                                                return;
                                            }
                                        }
                                        refreshData = true;
                                    } catch (Exception e) {
                                        String log = "Parse sensor json Error:" + e.toString()+"\r\n"+jsonSensor.toString();
                                        Log.e(TAG, log);
                                        LOG.error(log);
                                    }
                                }
                                // The isAlive check matters because the reply can arrive after
                                // onPause.
                                if(refreshData && isAlive){
                                    refreshCurrentValue();
                                }
                            }
                        } catch (Exception e) {
                            String log = "queryDevice Error:";
                            Log.e(TAG, log + e.toString());
                            LOG.error(log + e.toString());
                        }
                    } else {
                        // Shows the network alert only for a query the user started from the
                        // refresh icon.
                        if (triggerRefresh) {
                            showAlertDialog(R.string.server_notwork_unavailable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();
                                }
                            }, null);
                        }
                        Log.e(TAG, "queryDevice Error:" + String.valueOf(result));
                        LOG.error("queryDevice Error:" + String.valueOf(result));

                    }
                    // Runs on every outcome, so a failed or empty reply still leads to the next
                    // poll one minute later.
                    triggerRefresh = false;
                    if (isAlive == true) {
                        handler.postDelayed(remoteDeviceRunnlable, 60000l);
                    }
                }
            });
        }
    };

    /**
     * Starts at -1, so the first onResume computes now+1 ms since the pause, which always exceeds
     * PAGE_TIMEOUT.
     */
    long pauseTime = -1l ;
    /**
     * 60*60*1000 = 3,600,000 ms. A pause longer than one hour forces the pager to be rebuilt on
     * resume.
     */
    private static final long PAGE_TIMEOUT = 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        context = getApplicationContext();
        Locale current = context.getResources().getConfiguration().locale;
        String code = current.toString();
        // Normalizes the locale string, for example "zh_TW" becomes "zh-tw", so it can be compared
        // with languageCode.
        code = code.toLowerCase().replace("_","-");
        if (languageCode == null) {
            languageCode = code;
        }
        // The locale differs from the one first recorded, so the activity closes instead of
        // showing a mixed language.
        if(code.equalsIgnoreCase(languageCode)==false){
            logHelper(Log.ERROR,"languageCode. Changed");
            finish();
            return;
        }
        Intent intent = getIntent();
        if(intent==null){
            logHelper(Log.ERROR,"No mac parameter. ");
            finish();
            return;
        }
        // Used both by this instance and, because the field is static, by every other instance.
        macAddress = getIntent().getStringExtra("macAddress");
        languageCode = code;
        // Passes this activity as the scan callback. Scanning itself starts in onResume.
        broadcastUtils = new BroadcastUtils(this,getApplicationContext(),this);
        // The new sensor replaces the shared static one.
        sensor = new IOTBeltaRiaDevice();
        sensor.setMac(macAddress);

        tvName = (TextView)findViewById(R.id.textViewName);
        ivSetting = (ImageView)findViewById(R.id.imageViewDeviceSetting);
        if (ivSetting != null) {
            ivSetting.setClickable(true);
            ivSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DevicePreferenceActivity.class);
                    intent.putExtra("macAddress", macAddress);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        imageViewRefresh = (ImageView) findViewById(R.id.imageViewRefresh);
        if (imageViewRefresh != null) {
            // Stays hidden until onResume finds a user id, because the remote query needs an
            // account.
            imageViewRefresh.setVisibility(View.GONE);
            imageViewRefresh.setClickable(true);
            imageViewRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels any pending poll and runs a query now. Both the click and the posted
                    // runnable run on the main looper, so triggerRefresh is already true by the
                    // time the runnable executes.
                    handler.removeCallbacks(remoteDeviceRunnlable);
                    handler.post(remoteDeviceRunnlable);
                    triggerRefresh = true;
                }
            });
        }
        handler = new Handler(context.getMainLooper());
        isUnitF = false;

        // The adapter is attached in onResume, not here.
        pager = (VerticalViewPager)findViewById(R.id.device_pager);
    }
    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        boolean updateAdaptor = false;
        // For example, a pause of two hours gives 7,200,000 ms, which is more than 3,600,000, so
        // the pages are recreated.
        if((System.currentTimeMillis()-pauseTime)>PAGE_TIMEOUT){
            updateAdaptor = true ;
        }
        logHelper(Log.INFO,"onResume:DEVICE_" + macAddress);
        Locale current = context.getResources().getConfiguration().locale;
        String code = current.toString();
        code = code.toLowerCase().replace("_","-");
        if (languageCode == null) {
            languageCode = code;
        }
        if(code.equalsIgnoreCase(languageCode)==false){
            logHelper(Log.ERROR,"languageCode. Changed");
            finish();
            return;
        }
        // Restarts the BLE scan that onPause stopped.
        broadcastUtils.resumeScan();

        // Per-device preferences opened with MODE_MULTI_PROCESS. onPause writes "values" back to
        // the same file.
        SharedPreferences preferences = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

        sensor.setContext(context);
        sensor.setName(preferences.getString("name", ""));
        sensor.saveProperties("displayName", preferences.getString("displayName", "AM100"));

        // A device that is not bound cannot be shown, so the activity closes.
        if(preferences.getBoolean("bind", false)==false){
            logHelper(Log.ERROR,"bind false ");
            finish();
            return;
        }
        // Restores the values saved by onPause. A parse failure is ignored, and fresh BLE or
        // server data fills the values later.
        if (preferences.contains("values")) {
            try {
                sensor.fromValueJSON(preferences.getString("values",null));
            } catch (Exception e) {
            }
        }
        String userId = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userId","");
        // On the first resume this.userId is null, so the comparison is false and the adapter is
        // always rebuilt. Any later account change also rebuilds it, because page 1 depends on the
        // user id.
        if(userId.equalsIgnoreCase(this.userId)==false){
            this.userId = userId;
            updateAdaptor = true ;
        }
        logHelper(Log.INFO,"UerId:"+userId);
        if (userId.length()>0) {
            // Starts the polling loop. If a query is already running, the runnable returns early.
            handler.post(remoteDeviceRunnlable);
            // Read only for the log line below.
            Long sTime = preferences.getLong("historyFrom",-1L);
            logHelper(Log.INFO,"historyFrom:" + sTime);
            String aopDeviceId = preferences.getString("aopDeviceId", null);
            // A false-to-true change forces a rebuild because getCount changes from 2 to 7.
            if(aopDeviceId!=null&&aopDeviceId.length()>0){
                if(isWifiSettingComplete==false){
                    updateAdaptor = true ;
                }
                isWifiSettingComplete = true ;
            }
            else
                isWifiSettingComplete = false ;

            if (imageViewRefresh != null) {
                imageViewRefresh.setVisibility(View.VISIBLE);
            }
        }
        else{
            if (imageViewRefresh != null) {
                imageViewRefresh.setVisibility(View.GONE);
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag means Celsius. Its default of true gives isUnitF false; a stored false
        // switches to Fahrenheit.
        isUnitF = (settings.getBoolean("TemperaturUnit", true)==false);

        // Rebuilding the adapter recreates all pages, because getItemPosition returns
        // POSITION_NONE.
        if(pagerAdapter==null||updateAdaptor){
            pagerAdapter = new PagerHomeAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            logHelper(Log.INFO,"onResume:setAdapter");
            pagerAdapter.notifyDataSetChanged();
        }

        refreshCurrentValue();

        // Pushes the pending Wi-Fi configuration to the server if the preferences still flag it.
        saveDevice(mContext,macAddress);
        debugMode = settings.getBoolean("debugMode", false );
        if(sensor!=null){
            // A "newVersion" property equal to "true" swaps in the settings icon with a dot.
            String newVersion = sensor.getProperty("newVersion",true);
            if (ivSetting != null) {
                if (newVersion.equalsIgnoreCase("true")) {
                    ivSetting.setImageResource(R.drawable.device_setting_dot);
                } else {
                    ivSetting.setImageResource(R.drawable.device_setting_p);
                }
            }
        }
        String wifiVersion = preferences.getString("wifiVersion", null);
        if (wifiVersion != null) {
            // Compares the version strings character by character, ignoring case. For example,
            // base "2.0" against stored "1.5" gives a positive result because '2' > '1', so the
            // upgrade prompt is shown.
            if (DevicePreferenceFragment.WifiBaseVersion.compareToIgnoreCase(wifiVersion) > 0) {
                requestUpgrade(this, new RequestCallback() {
                    @Override
                    public void finish() {
                        dismissDialog();
                    }
                });
            }
        }
    }
    @Override
    protected void onPause() {
        // Mirrors onResume: stops the scan, clears isAlive, and removes both pending runnables so
        // nothing polls or redraws while paused.
        broadcastUtils.stopScan();
        isAlive = false;
        LOG.info("HomeActivity:onPause");
        handler.removeCallbacks(remoteDeviceRunnlable);
        removeRunnable(runnableAdapterRefresh);
        SharedPreferences preferences = getSharedPreferences("DEVICE_" + macAddress,Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        // Saves the current readings as JSON so that the next onResume can restore them.
        editor.putString("values",sensor.getValueJSON());
        editor.apply();
        // Records the pause time for the one-hour rebuild check in onResume.
        pauseTime = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    public void callback(String from, String name, final byte[] data) {
        // Ignores advertisements from other devices and any that arrive while paused.
        if(macAddress==null||macAddress.equalsIgnoreCase(from)==false||isAlive==false)
            return;
        if(debugMode){
            logHelper(Log.INFO,String.format("BroadcastCallback:%s, Value: %s",from,Utils.byte2String(data)));
        }
        boolean refreshData = false;
        // Parses the raw advertisement and feeds each manufacturer-specific payload to the sensor.
        // A redraw happens only if some payload is accepted and the sensor then reports its data
        // as ready.
        ScanRecord sr = ScanRecord.parseFromBytes(data);
        SparseArray<byte[]>sa = sr.getManufacturerSpecificData();
        int count = sa.size();
        for(int inx = 0 ; inx < count ; inx ++){
            int key = sa.keyAt(inx);
            byte[] bytes = sa.get(key);
            if(debugMode){
                logHelper(Log.INFO,String.format("BroadcastCallback:%s, Key:%d, Value: %s",from,key,Utils.byte2String(bytes)));
            }
            if(sensor.putBinary(getApplicationContext(),bytes)&&sensor.isDataReady()){
                refreshData = true;
            }
        }
        if(refreshData){
            refreshCurrentValue();
        }
    }

    /**
     * Updates the title, then the visible page if it implements DeviceActivityFragment. It then
     * re-arms runnableAdapterRefresh; removing the runnable first keeps only one pending copy.
     */
    public void refreshCurrentValue(){
        tvName.setText(sensor.getName());
        if(pagerAdapter!=null){
            Fragment activityFragment = pagerAdapter.getCurrentFragment();
            if (activityFragment instanceof DeviceActivityFragment) {
                ((DeviceActivityFragment) activityFragment).refreshCurrentValue();
            }
        }
        removeRunnable(runnableAdapterRefresh);
        postDelayed(runnableAdapterRefresh,60 * 1000);
    }
    /**
     * Calls refreshCurrentValue, which posts this runnable again, so redraws repeat every minute
     * until onPause removes it.
     */
    Runnable runnableAdapterRefresh = new Runnable() {
        @Override
        public void run() {
            refreshCurrentValue();
        }
    };
    /**
     * Supplies the vertical pager's pages. Page 0 is the device page. The pages after it depend on
     * the account state and on isWifiSettingComplete, which are read each time a page is created.
     */
    public class PagerHomeAdapter extends FragmentStatePagerAdapter{
        /**
         * getCount overwrites this on every call.
         */
        private  int mCount = 2;
        private Fragment mCurrentFragment;
        private View mCurrentViewPage;
        private String mMAC = "";

        public PagerHomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = null;
            Log.d(TAG, String.format("PagerHomeAdapter:getItem--%d", position));
            // Keeps a reference to the device page in deviceFragement.
            if (position == 0) {
                deviceFragement = new DeviceFragment();
                deviceFragement.setParent(DeviceActivity.this);
                fragment = deviceFragement;
            } else {
                // Without an account, page 1 asks the user to sign in. With an account but no
                // Wi-Fi setup, page 1 asks for the setup. Otherwise the pages are charts.
                if(userId == null || userId.length() == 0){
                    HistoryNeedAOPFragment historyFragment = new HistoryNeedAOPFragment() ;
                    fragment = historyFragment;
                    historyFragment.setParent(DeviceActivity.this);
                }
                else if(isWifiSettingComplete==false){
                    DeviceNeedWifiSettingFragment wifiFragment = new DeviceNeedWifiSettingFragment() ;
                    fragment = wifiFragment;
                    wifiFragment.setParent(DeviceActivity.this);
                }
                else{
                    DeviceChartFragment chartFragment = new DeviceChartFragment() ;
                    fragment = chartFragment;
                    chartFragment.setParent(DeviceActivity.this);
                    // Positions 1 to 6 map to six chart types. Any other position keeps the PM2.5
                    // default.
                    int dataType = DeviceChartFragment.TYPE_PM25;
                    if (position == 1) {
                        dataType = DeviceChartFragment.TYPE_PM25;
                    } else if (position == 2) {
                        dataType = DeviceChartFragment.TYPE_PM100;
                    } else if (position == 3) {
                        dataType = DeviceChartFragment.TYPE_CO2;
                    } else if (position == 4) {
                        dataType = DeviceChartFragment.TYPE_VOC;
                    } else if (position == 5) {
                        dataType = DeviceChartFragment.TYPE_HUMIDITY;
                    } else if (position == 6) {
                        dataType = DeviceChartFragment.TYPE_TEMPARATURE;
                    }
                    args = new Bundle();
                    args.putInt("datatype", dataType);
                    // Only the last page, position 6 when the count is 7, gets "noMore".
                    if (position == getCount() - 1) {
                        args.putBoolean("noMore", true);
                    }
                    fragment.setArguments(args);
                }
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged recreate all pages, so changes to the
         * account or Wi-Fi state take effect immediately.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Recomputed on every call. The count is 7 (device page plus six charts) or 2 (device page
         * plus one info or chart page).
         */
        @Override
        public int getCount() {
            if(isWifiSettingComplete)
                mCount = 7;
            else
                mCount = 2;
            return mCount;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "setPrimaryItem:"+String.valueOf(position));
            if (position >= getCount()) {
                if (object instanceof View) {
                    container.removeView((View) object);
                } else if (object instanceof Fragment) {
                    container.removeView(((Fragment) object).getView());
                }
                return;
            }
            View currentViewPage = null;
            if (object instanceof View) {
                currentViewPage = (View) object;
            } else if (object instanceof Fragment) {
                currentViewPage = ((Fragment) object).getView();
                mCurrentFragment = (Fragment) object;
            }

            // FragmentStatePagerAdapter can restore page 0 from saved state without calling
            // getItem; this recovers the reference in that case.
            if (position == 0 && deviceFragement == null && object instanceof DeviceFragment) {
                deviceFragement = (DeviceFragment) object;
            }
            if (mCurrentViewPage != currentViewPage) {
                mCurrentViewPage = currentViewPage;
                if (mCurrentFragment instanceof DeviceActivityFragment) {
                    Log.d(TAG, "setPrimaryItem:setActive"+String.valueOf(position));
                    ((DeviceActivityFragment) mCurrentFragment).setActive();
                }
            }
        }

        public View getCurrentView() {
            return mCurrentViewPage;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }

    public boolean isAlive() {
        return isAlive;
    }
    /**
     * Returns the shared static sensor that all instances use.
     */
    public IOTBeltaRiaDevice getSensor() {
        return sensor;
    }
    public boolean isUnitF(){
        return isUnitF;
    }
    public String getAccountUserId(){
        logHelper(Log.INFO,"getUserId:"+userId);
        return userId;
    }
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location permission is needed for BLE scanning
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                // Without location permission, scanning cannot work, so the activity closes. When
                // permission is granted, scanning resumes.
                case BroadcastUtils.REQUEST_LOCATION_PERMISSION:
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }else{
                        broadcastUtils.resumeScan();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    /**
     * Uploads the device's Wi-Fi configuration only when a user id is stored and the device is
     * bound, is flagged NeedPushWifiCong2Server, and has a WifiMac. A 200 result clears the flag;
     * any other result leaves it set, so the next onResume tries again.
     */
    public static void saveDevice(Context ctx, String mac) {
        logHelper(Log.DEBUG, "saveDevice." + mac);
        // Returns null only when no userId key is stored; an empty string continues past this
        // check.
        String userId = ctx.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userId", null);
        if (userId == null) {
            logHelper(Log.DEBUG, "saveDevice:no user id");
            return;
        }
        final SharedPreferences preferences = ctx.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        if (preferences == null) {
            return;
        }
        if (preferences.getBoolean("bind", false) == false
                || preferences.getBoolean("NeedPushWifiCong2Server", false) == false) {
            return;
        }
        String wifiMac = preferences.getString("WifiMac", null);
        if (wifiMac == null) {
            return;
        }
        String aopDeviceID = preferences.getString("aopDeviceId", null);
        String friendlyName = preferences.getString("name", null);
        Map<String, String> deviceInfos = new HashMap<String, String>();
        // Fixed defaults are used when the preferences lack a display name or model name.
        deviceInfos.put("modelName", preferences.getString("displayName", "AM100"));
        deviceInfos.put("model", preferences.getString("modelName", "2353_R2"));
        // Sends status "y", the same value the query path requires before it applies an entry.
        BeltariaService.saveDevice(ctx, userId, friendlyName, wifiMac, mac, aopDeviceID, "y", deviceInfos, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int result, String strResponse) {
                if (result == 200) {
                    try {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("NeedPushWifiCong2Server", false);
                        editor.apply();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
    /**
     * Asks the user to upgrade through the "com.galdador.airmonitor" app. It launches the app if
     * installed, otherwise the store app, otherwise the store web page. Both buttons call
     * callback.finish().
     */
    public static void requestUpgrade(final R2Activity parent, final RequestCallback callback)
    {

        // The positive button runs the callback and dismisses the dialog before trying to launch
        // the app or the store.
        parent.showAlertDialog(R.string.wifi_upgrade_first, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null)
                    callback.finish();
                parent.dismissDialog();
                boolean isAppInstalled = Utils.appInstalledOrNot(parent, "com.galdador.airmonitor");
                if (isAppInstalled) {
                    try {
                        // A successful launch returns immediately. If it fails, control falls
                        // through to the store URI and then to the web URL.
                        Intent LaunchIntent = parent.getPackageManager().getLaunchIntentForPackage("com.galdador.airmonitor");
                        parent.startActivity(LaunchIntent);
                        return;
                    } catch (ActivityNotFoundException anfe) {
                        logHelper(Log.ERROR, "startActivity failed:" + anfe.toString());
                    }
                }
                try {
                    parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galdador.airmonitor")));
                } catch (ActivityNotFoundException anfe) {
                    logHelper(Log.ERROR, "startActivity failed:" + anfe.toString());
                    try {
                        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galdador.airmonitor")));
                    } catch (ActivityNotFoundException anfe1) {
                        logHelper(Log.ERROR, "startActivity failed:" + anfe1.toString());
                    }
                }
            }
        }, new View.OnClickListener() {
            // The negative button only runs the callback; in onResume that callback is what
            // dismisses the dialog.
            @Override
            public void onClick(View v) {
                if(callback!=null)
                    callback.finish();
            }
        });
    }

    /**
     * Called from either button of the upgrade dialog.
     */
    public interface RequestCallback{
        void finish();
    }

    /**
     * Moves one page forward with a smooth scroll unless the last page is showing; for example,
     * with 2 pages and item 1 showing, nothing happens. It needs the adapter that onResume sets.
     */
    public void nextPage() {
        if(pager.getCurrentItem() < (pagerAdapter.getCount() - 1)){
            int currentItem = pager.getCurrentItem();
            pager.setCurrentItem(++currentItem,true);
        }
    }
}
