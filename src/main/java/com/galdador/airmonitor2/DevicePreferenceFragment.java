/*
 * Shows and edits the settings of one Bluetooth sensor device, chosen by the MAC address in the
 * launching intent, as a preference screen. Whenever the device is not connected, the screen scans
 * for its advertisements and connects when it appears, with a 60-second limit on the scan. Once
 * connected it writes the stored sleep, light and sound settings back to the device and keeps
 * every preference summary in sync with a per-device SharedPreferences file. Firmware update is a
 * step machine held in upgradeStep and advanced by repeated updateFirmware calls: version checks
 * on the server, an optional Wi-Fi module OTA that is polled on the server, a BLE image download
 * with a CRC32 check, and a device transfer whose progress comes back as broadcasts. Nested dialog
 * fragments collect rename, sleep-mode and EddyStone choices and hand them back through callbacks,
 * and the server helpers answer asynchronously through ServiceCallback.
 */
package com.galdador.airmonitor2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galdador.aopR2.easysetup.ui.EasySetupActivity;
import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.device.IOTDevice;
import com.beltaria.device.IOTDevice.IOTDeviceCallback;
import com.beltaria.services.BeltariaService;
import com.beltaria.services.BeltariaService.ServiceCallback;
import com.beltaria.ui.ImageCheckBoxView;
import com.beltaria.ui.ImageSwitchPreference;
import com.beltaria.ui.R2Activity;
import com.beltaria.ui.R2SeekBar;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.BroadcastUtils.BroadcastScanCallback;
import com.beltaria.util.FileChooser;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the device callback (connection, status and settings events) and the scan callback
 * (advertisement packets). onCreate builds the device object and the preference listeners.
 * onResume binds the hosting R2Activity, registers the broadcast receiver and starts or resumes a
 * connection. onPause stops the scan and cancels pending work, and onDestroy disconnects and
 * unregisters through uninit.
 */
public class DevicePreferenceFragment extends PreferenceFragment implements IOTDeviceCallback, BroadcastScanCallback {
	private final static Logger LOG = LoggerFactory.getLogger(DevicePreferenceFragment.class);
	private static String TAG = "DeviceFragment";
	/**
	 * Application context. onCreate sets it first, and onResume replaces it when the host is an
	 * R2Activity, so it stays valid after the activity is gone.
	 */
	private Context context;
	/**
	 * The single device object, created in onCreate for macAddress. In this code every settings
	 * change is followed by executeCommand, which sends what the change calls have set up.
	 */
	private IOTBeltaRiaDevice device;
	/**
	 * Per-device store named "DEVICE_" plus the MAC, opened in multi-process mode. It holds name,
	 * sleep fields, LightLevel, SoundNotification, WifiMac, aopDeviceId, wifiVersion, eddystone
	 * JSON and the upgrade flags.
	 */
	SharedPreferences devicePreference;

	/**
	 * Taken from the intent's "macAddress" extra. It names the preference file and filters
	 * firmware-progress broadcasts to this device only.
	 */
	String macAddress = "";
	/**
	 * Bound to the main looper in onCreate, so the scan timeout, click counting, calibration
	 * timeout and Wi-Fi OTA polling all run on the UI thread.
	 */
	private Handler handler;

	/**
	 * Display names and stored values are paired by index, and updatePrefSummary walks them
	 * together to turn a stored value into its label.
	 */
	String[] lightNames;
	String[] lightValues;
	String[] soundNotificationNames;
	String[] soundNotificationValues;

    /**
     * Set true by any firmware-progress broadcast whose state is not DONE, and back to false when
     * DONE arrives.
     */
    boolean firmware_upgrading = false;
	
	public static final int DEVICE_OPERATION_TIMEOUT = 120;
	/**
	 * Default sleep light level. The sleep dialog's seek bar is zero-based, so this default of 3
	 * appears there as progress 2.
	 */
	public static final int DEFAULT_SLEEP_LUX = 3;

    /**
     * Read from the "AOP_ACCOUNT" preferences on resume and after sign-in. Null means no account,
     * which disables the server calls, the EddyStone and Location entries, and the Wi-Fi part of
     * the upgrade.
     */
    String userId = null;
    /**
     * MAC of the device's Wi-Fi module. The server uses it as the device key, and it is refreshed
     * by wifiStatusCallback and onEasySetupFinish.
     */
    String wifiMac = null;

    /**
     * Current firmware-update step. STOP has value -1, and updateFirmware returns at once for any
     * negative step, so STOP means idle.
     */
    FirmwareUpgradeStpes upgradeStep = FirmwareUpgradeStpes.STOP;

    /**
     * Host activity, set in onResume only when it is an R2Activity. Every dialog wrapper at the
     * end of the class does nothing while this is null.
     */
    R2Activity parent = null;
    /**
     * When true, reaching a connected state or returning from sign-in goes straight into
     * updateFirmware. A cancelled sign-in clears it.
     */
    boolean triggerFWUpdate = false;

    /**
     * Task references are kept so onPause can cancel whichever one is still running and drop it.
     */
    RetriveAOPDeviceTask retriveAOPDeviceTask = null;
	RequestAOPDeviceUpgradeTask requestAOPDeviceUpgradeTask = null;
	CheckAOPDeviceUpgradeStatusTask checkAOPDeviceUpgradeStatusTask = null;
    RequestAOPDeviceUnlinkTask requestAOPDeviceUnlinkTask = null;

    /**
     * Created once, on the first resume that has an R2Activity host; later resumes reuse it.
     */
    BroadcastUtils broadcastUtils = null;

    /**
     * Starts from the intent's "gotoWifiSetting" extra. It is set again before launching sign-in
     * so the Wi-Fi setup resumes in onActivityResult, and cleared once the setup is opened or
     * declined.
     */
    boolean triggerWifiSetting = false;

    public static final int CHECK_FIRMWARE_TIMEOUT = 10;

    boolean progressForOTA = false;


    boolean checkAOPData = false;

    /**
     * Reused across calls of gotoWifiSettingActivity; it is created on first use with the activity
     * and style at that moment.
     */
    private Dialog mAlertDialog = null;

    private boolean mIsSignedIn = false;

     /**
      * Loaded from the "aopDeviceId" key. Null or empty disables Location and EddyStone and
      * changes their summaries to ask for Wi-Fi settings.
      */
     private String aopDeviceName = null;
    /**
     * High nibble of the first manufacturer-data byte from the latest advertisement seen while
     * disconnected. tryConnectionDevice resets it to 0x10, and the ConnectionStatus summary shows
     * a separate label for any other value.
     */
    private int deviceStatus = 0x10;
    /**
     * Set when the user agrees to turn Bluetooth on. The STATE_ON broadcast clears it and starts
     * tryConnectionDevice, so the connection resumes once the adapter is up.
     */
    private boolean triggerConnect = false;

    /**
     * Image chosen from local storage, or the downloaded temp file copied in at REQ_BLE_UPGRADE.
     * When non-null at CONFIRM_DIALOG, an upgrade is offered whatever the server says.
     */
    private File localOTAFile = null;
    /**
     * Downloaded image in the cache directory. finishFirmwareUpdate and the DONE broadcast delete
     * it.
     */
    private  File tmpOTAFile = null;
    /**
     * The server's "firmware" object, narrowed to the entry for the device's model name when one
     * exists. It supplies version, downloadPath, crc32 and the nested "wifi" version.
     */
    private JSONObject jsonOTAObject = null;
    private boolean aopLoginStart = false;
    private String wifiVersion = null;
	JSONObject jsonEddyStone = null;
    /**
     * Thresholds compared with compareToIgnoreCase, which is lexicographic, not numeric:
     * "1.01.2010.2005" sorts below "1.01.3000.2000" because at the sixth character '2' comes
     * before '3'.
     */
    private static String R2VersionSupportEddyStone = "acer_AM100_V1.31";
    private static String WifiVersionSupportEddyStone = "1.01.2010.2005";
	public static String WifiBaseVersion = "1.01.3000.2000";
	private final int EASY_SETUP_REQUEST = 1;
	/**
	 * Maps each url_type string to its radio-button id. The dialog reads it in both directions:
	 * string to id when loading, id back to string when saving.
	 */
	private static Map<String, Integer> MAP_EDDYSTONE_TYPE = new HashMap<String, Integer>();
	static {
		MAP_EDDYSTONE_TYPE.put("none", R.id.preference_device_eddystone_option_none);
		MAP_EDDYSTONE_TYPE.put("deviceIAQ", R.id.preference_device_eddystone_option_device);
		MAP_EDDYSTONE_TYPE.put("groupIAQ", R.id.preference_device_eddystone_option_group);
		MAP_EDDYSTONE_TYPE.put("proprietory", R.id.preference_device_eddystone_option_proprietory);
	}

	/**
	 * Same keys mapped to summary string resources; "none" doubles as the fallback label for an
	 * unknown or disabled type.
	 */
	private static Map<String, Integer> MAP_EDDYSTONE_TYPE_STRING = new HashMap<String, Integer>();
	static {
		MAP_EDDYSTONE_TYPE_STRING.put("none", R.string.preference_eddystone_options_off);
		MAP_EDDYSTONE_TYPE_STRING.put("deviceIAQ", R.string.preference_eddystone_options_device);
		MAP_EDDYSTONE_TYPE_STRING.put("groupIAQ", R.string.preference_eddystone_options_group);
		MAP_EDDYSTONE_TYPE_STRING.put("proprietory", R.string.preference_eddystone_options_proprietory);
	}
	/**
	 * Exact click count that starts CO2 calibration: ten taps on ModelName, each within 500 ms of
	 * the previous one.
	 */
	public final static int CO2_CALIBRATION_TRIGGER = 10;
	public final static int CO2_MULTICLICK_TIMEOUT = 500;
	/**
	 * Calibration gives up and reports failure after 20 000 ms without a calibrateDone callback.
	 */
	public final static int DEVICE_CALIBRATE_TIMEOUT = 20 * 1000; //20 sec
	/**
	 * Taps counted since the last quiet period, reset by multiClickRunnable.
	 */
	private int clickCount = 0;
	private Toast toastCO2 = null;
	private Runnable clickRunnable = new Runnable() {
		@Override
		public void run () {
			if (clickCount >= 3) {
				if ((CO2_CALIBRATION_TRIGGER - clickCount)> 0) {
					if (co2CountDownFormat == null) {
						co2CountDownFormat = parent.getString(R.string.preference_calibration_countdown);
					}
					if (toastCO2 != null) {
						toastCO2.cancel();
					}
				}
			}
		}
	};

	/**
	 * Runs 500 ms after the latest ModelName tap, because each tap removes and reposts it. Only a
	 * run of exactly ten taps starts calibration; nine or eleven just reset the count.
	 */
	private Runnable multiClickRunnable = new Runnable() {
		@Override
		public void run () {
			logHelper(Log.INFO, "multiClickRunnable:" + String.valueOf(clickCount));
			if (clickCount == CO2_CALIBRATION_TRIGGER) {
				calibrateCo2();
			}

			clickCount = 0;
		}
	};

	/**
	 * Cleared on every resume so it is read again from the current activity's resources.
	 */
	private String co2CountDownFormat = null;

	/** Stops the scan and reports that the device was not found. */
	Runnable runnableScanTimeout = new Runnable() {
		@Override
		public void run() {
			logHelper(Log.DEBUG, "runnableScanTimeout");
			if (getActivity() != null) {
				broadcastUtils.stopScan();
				showAlertDialog(R.string.device_blue_not_found, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						tryConnectionDevice();
					}
				}, null);
			}
		}
	};

	/**
	 * Starts a fresh scan for the device unless it is already connected. It shows an alert and
	 * stops when the phone has no Bluetooth LE. When Bluetooth is off it asks to enable it and
	 * lets the STATE_ON broadcast continue. Otherwise it resumes the scan with a 60-second
	 * timeout, and the scan callback connects once an advertisement from this MAC arrives.
	 */
	void tryConnectionDevice() {
		// Removing the pending timeout first keeps at most one timeout queued, so a retry gets a
		// full new 60 seconds.
		handler.removeCallbacks(runnableScanTimeout); //Update timeout.
		if (getActivity() != null && device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			// The scan is stopped before the checks so that the failing branches leave no scan
			// running.
			broadcastUtils.stopScan();
			if (!BroadcastUtils.supportBluetoothLE(context)) {
				showAlertDialog(R.string.no_ble_support, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				}, null);
				return;
			}

			if (!broadcastUtils.isBluetoothEnabled()) {
				showAlertDialog(R.string.dialog_button_ble_permission_content, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is set before enableBluetooth so the adapter's STATE_ON
						// broadcast knows to call tryConnectionDevice again.
						triggerConnect = true;
						broadcastUtils.enableBluetooth();
						showConnecting();
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
			} else {
				// Resetting the status makes the ConnectionStatus summary fall back to its plain
				// connecting or disconnected labels until a new advertisement reports otherwise.
				deviceStatus = 0x10;
				broadcastUtils.resumeScan();
				handler.postDelayed(runnableScanTimeout, 60000L);
				showConnecting();
			}
		}
	}

    /**
     * With an account and a known Wi-Fi MAC, the unlink goes through the server task and the local
     * flags are cleared only on a 200 reply. Without them it clears the local binding flags at
     * once and closes the activity.
     */
    void unbindDevice() {
        if (userId != null && wifiMac != null && wifiMac.length() > 0) {
            if (parent != null) {
                parent.showProgressDialog(R.string.waiting_byoc_data);
            }

            requestAOPDeviceUnlinkTask = new RequestAOPDeviceUnlinkTask();
            requestAOPDeviceUnlinkTask.execute();
        } else {
            // Resets the binding flags, drops cached values and sets historyFrom to -1, the same
            // edits the server path makes on success.
            SharedPreferences.Editor mEditor = devicePreference.edit();
            mEditor.putBoolean("connect", false);
            mEditor.putBoolean("bind", false);
            mEditor.putBoolean("bluetoothOnly", false);
            mEditor.remove("values");
            mEditor.putLong("historyFrom", -1);
            mEditor.apply();

            getActivity().finish();
        }
    }

	/**
	 * Opens the sleep dialog for this device. On save, the callback sends the new schedule and
	 * saves it locally only when the device accepted the command, so the stored values follow what
	 * was sent to the device.
	 */
	protected void showSleepModeConfiguration() {
        SleepModeDialog sleepModeDialog = SleepModeDialog.newInstance(macAddress, new SleepModeDialog.Callback() {
			@Override
			public boolean supportLightLux() {
				return isSleepModeClockSupport();
			}

			@Override
			public void done(boolean checkSleepMode, boolean checkSleepAutoChecked, int deviceSettingSleepFromHour, int deviceSettingSleepFromMinute, int deviceSettingSleepFinishHour, int deviceSettingSleepFinishMinute, int deviceLux) {
				// Nothing is saved while disconnected, so the stored schedule is not changed by a
				// save the device never received.
				if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
					Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
                } else {
					showProgressDialog(R.string.message_waiting_response);
					boolean commendExec = false;
                    // Devices that pass isSleepModeClockSupport get the variant that also carries
                    // the light level. Others receive only the switches and the two times, and the
                    // lux value is still saved locally.
                    if (isSleepModeClockSupport()) {
						commendExec = device.changeSleepModeWithClock(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, deviceLux);
                    } else {
						commendExec = device.changeSleepMode(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute);
                    }
					// A false return means the command was not set up; the progress dialog is then
					// closed and a not-found toast shown.
					if (commendExec) {
						device.executeCommand();
						dismissProgressDialog();

						SharedPreferences.Editor mEditor = devicePreference.edit();
						mEditor.putBoolean("sleepMode", checkSleepMode);
						mEditor.putBoolean("sleepAuto", checkSleepAutoChecked);
						mEditor.putInt("sleepFromHour", deviceSettingSleepFromHour);
						mEditor.putInt("sleepFromMinute", deviceSettingSleepFromMinute);
						mEditor.putInt("sleepFinishHour", deviceSettingSleepFinishHour);
						mEditor.putInt("sleepFinishMinute", deviceSettingSleepFinishMinute);
						mEditor.putInt("sleepLux", deviceLux);
						mEditor.apply();
						// Refreshes the SleepMode row so its switch image and time summary show
						// the values just stored.
						updatePrefSummary(findPreference("SleepMode"));
					} else {
						Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
						dismissProgressDialog();
					}
                }
			}
		});

        sleepModeDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Runs in two passes when jsonEddyStone is null: it fetches the device record from the server,
	 * caches its "eddystone" object, then calls itself again to open the dialog. Clicking the
	 * preference nulls the cache, so every open starts with a fresh fetch. Without an account
	 * nothing happens.
	 */
	protected void showEddyStoneConfiguration() {
		if (userId != null) {
			if (jsonEddyStone == null) {
				showProgressDialog(R.string.message_waiting_response);
				BeltariaService.queryDevice(context, userId, wifiMac, new ServiceCallback() {
					@Override
					public void onCommandDone(int responseCode, String strResponse) {
						dismissProgressDialog();

						if (responseCode == 200) {
							try {
								JSONObject respnseObj = new JSONObject(strResponse);
								// Some replies wrap the device in a "data" array, and only its
								// first element is read.
								if (respnseObj.has("data")) {
									respnseObj = respnseObj.getJSONArray("data").getJSONObject(0);
								}
								if (respnseObj.has("eddystone")) {
									SharedPreferences.Editor ed = devicePreference.edit();
									jsonEddyStone = respnseObj.getJSONObject("eddystone");
									ed.putString("eddystone", jsonEddyStone.toString());
									ed.apply();
								}
							} catch (Exception ex) {
								logHelper(Log.ERROR, "Exception:" + ex.toString());
							}

							// A failed or empty reply still leaves a default {"broadcast":"off"},
							// so the second pass opens the dialog instead of fetching again
							// forever.
							if (jsonEddyStone == null) {
								jsonEddyStone = new JSONObject();
								try {
									jsonEddyStone.put("broadcast", "off");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							showEddyStoneConfiguration();
						} else {
							showAlertDialog(R.string.server_notwork_unavailable, null, null);
						}
					}
				});
			} else {
				EddyStoneDialog eddyStoneDialog = EddyStoneDialog.newInstance(macAddress, parent, new EddyStoneDialog.Callback() {
					@Override
					public void done(String type, String url) {
						if (userId != null) {
							JSONObject jsonObject = new JSONObject();
							// "none" sends broadcast off. Any other type sends broadcast on with
							// the type and the URL text from the dialog.
							if (type.equalsIgnoreCase("none")) {
								try {
									jsonObject.put("broadcast", "off");
									jsonObject.put("url_type", "none");
								} catch (JSONException e) {
									e.printStackTrace();
									// A JSON failure here drops the save without showing progress
									// or calling the server.
									return;
								}
							} else {
								try {
									jsonObject.put("broadcast", "on");
									jsonObject.put("url_type", type);
									jsonObject.put("url", url);
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}
							}

							showProgressDialog(R.string.message_waiting_response);
							Map<String, String> data = new HashMap<>();
							data.put("eddystone", jsonObject.toString());
							// The Wi-Fi MAC is taken from the device object at save time, not from
							// the wifiMac field.
							BeltariaService.saveDeviceParam(context, userId, device.getWifiMac(), data, new ServiceCallback() {
								@Override
								public void onCommandDone(int responseCode, String strResponse) {
									dismissProgressDialog();
									if (responseCode == 200) {
										try {
											JSONObject respnseObj = new JSONObject(strResponse);
											// On success the server's copy of the "eddystone"
											// object is stored and the summary refreshed, and the
											// early return skips the error alert.
											if (respnseObj.has("eddystone")) {
												SharedPreferences.Editor ed = devicePreference.edit();
												ed.putString("eddystone", respnseObj.getJSONObject("eddystone").toString());
												ed.apply();
												updatePrefSummary(findPreference("EddyStone"));
												return;
											}
										} catch (Exception ex) {
											try {
												logHelper(Log.ERROR, "Exception:" + ex.toString());
											} catch (Exception e) {
											}
										}
									}
									// Reached on a non-200 status, a reply without "eddystone", or
									// a parse failure.
									showAlertDialog(R.string.server_notwork_unavailable, null, null);
								}
							});
						}
					}
				});
				eddyStoneDialog.show(getFragmentManager(), "dialog");
			}
		}
    }

    /**
     * Called when the device reports its Wi-Fi state. It stores the Wi-Fi MAC and Wi-Fi version
     * only when they differ from the cached values, and refreshes the rows that show them.
     */
    IOTBeltaRiaDevice.WifiStatusCallback wifiStatusCallback = new IOTBeltaRiaDevice.WifiStatusCallback() {
        @Override
        public void updated() {
            // A null cached MAC always counts as changed. A case-only difference does not.
            if (wifiMac == null || !device.getWifiMac().equalsIgnoreCase(wifiMac)) {
                wifiMac = device.getWifiMac();
                SharedPreferences.Editor mEditor = devicePreference.edit();
                mEditor.putString("WifiMac", wifiMac);
                mEditor.apply();
                updatePrefSummary(findPreference("EasySetup"));
            }

            logHelper(Log.INFO, "wifiVersion:" + wifiVersion);
            // A null version from the device is ignored, so a known version is not wiped by a
            // report without one.
            if (device.getWifiVersion() != null && (wifiVersion == null || !device.getWifiVersion().equalsIgnoreCase(wifiVersion))) {
                wifiVersion = device.getWifiVersion();
                logHelper(Log.INFO, "wifiVersion from wifiStatusCallback:" + wifiVersion);
                SharedPreferences.Editor mEditor = devicePreference.edit();
                mEditor.putString("wifiVersion", wifiVersion);
                mEditor.apply();
                updatePrefSummary(findPreference("UpdateNow"));
            }
        }
    };

	/**
	 * On connect, it asks for the firmware version, pushes the stored settings, and shows or hides
	 * the EddyStone row for the now-known firmware. Then it refreshes the connection row and
	 * continues any pending Wi-Fi setup or firmware update. If neither is pending, it refreshes
	 * the model name.
	 */
	@Override
	public void onConnectStateChanged(IOTDevice device) {
		if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			device.getFWVersion();
			writeBackSettings();

			if (eddyStonePreference != null) {
				PreferenceGroup pg = (PreferenceGroup) findPreference("PreferemceDevice");
				if (pg != null) {
					if (!isEddyStoneSupport()) {
						// The row object is kept in eddyStonePreference, so it can be added back
						// on a later connection whose firmware supports it.
						pg.removePreference(eddyStonePreference);
					} else {
						pg.addPreference(eddyStonePreference);
					}
				}
			}
		}

		updatePrefSummary(findPreference("ConnectionStatus"));

		if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// A connection ends the scan timeout and the connecting progress dialog.
			handler.removeCallbacks(runnableScanTimeout);
            dismissProgressDialog();
            // Wi-Fi setup takes priority over a pending firmware update, and only one of the two
            // starts per connection.
            if (triggerWifiSetting) {
                gotoWifiSettingActivity(true);
            } else if (triggerFWUpdate) {
                updateFirmware();
            } else {
				updatePrefSummary(findPreference("ModelName"));
            }
		}
	}

	private void writeBackSleepMode() {
		logHelper(Log.DEBUG, "writeBackSleepMode");

		if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			device.setBeepMode(false);
			boolean execute = false;
			try {
				boolean checkSleepMode = devicePreference.getBoolean("sleepMode", false);
				boolean checkSleepAutoChecked = devicePreference.getBoolean("sleepAuto", false);
				int deviceSettingSleepFromHour = devicePreference.getInt("sleepFromHour", 20);
				int deviceSettingSleepFromMinute = devicePreference.getInt("sleepFromMinute", 0);
				int deviceSettingSleepFinishHour = devicePreference.getInt("sleepFinishHour", 8);
				int deviceSettingSleepFinishMinute = devicePreference.getInt("sleepFinishMinute", 0);
				int deviceLux = devicePreference.getInt("sleepLux", DEFAULT_SLEEP_LUX);
                if (isSleepModeClockSupport()) {
					device.changeSleepModeWithClock(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, deviceLux);
                } else {
					device.changeSleepMode(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute);
                }
				execute = true;
			} catch (Exception ex) {

			}
			device.setBeepMode(true);

			if (execute) {
				device.executeCommand();
			}
		}
	}

	/**
	 * Pushes the stored sleep schedule, light level and sound alert to a connected device and
	 * sends them in one executeCommand. Each of the three parts is wrapped on its own, so one bad
	 * stored value does not block the others, and nothing is sent if all three fail.
	 */
	private void writeBackSettings() {
		logHelper(Log.DEBUG, "writeBackSettings");

		if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// Beep mode is off while the batch is set up and back on before executeCommand.
			device.setBeepMode(false);
			boolean execute = false;
			try {
				boolean checkSleepMode = devicePreference.getBoolean("sleepMode", false);
				boolean checkSleepAutoChecked = devicePreference.getBoolean("sleepAuto", false);
				int deviceSettingSleepFromHour = devicePreference.getInt("sleepFromHour", 20);
				int deviceSettingSleepFromMinute = devicePreference.getInt("sleepFromMinute", 0);
				int deviceSettingSleepFinishHour = devicePreference.getInt("sleepFinishHour", 8);
				int deviceSettingSleepFinishMinute = devicePreference.getInt("sleepFinishMinute", 0);
				int deviceLux = devicePreference.getInt("sleepLux", DEFAULT_SLEEP_LUX);
                if (isSleepModeClockSupport()) {
					device.changeSleepModeWithClock(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, deviceLux);
                } else {
					device.changeSleepMode(checkSleepMode, checkSleepAutoChecked, deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute);
                }
				execute = true;
			} catch (Exception ex) {

			}

			try {
				// Byte.parseByte turns "10" into 10. A stored value outside -128..127, or one that
				// is not a number, throws, and the light part is skipped.
				String stringLightLevel = devicePreference.getString("LightLevel", "10");
				if (stringLightLevel != null) {
					device.changeLightLevel(Byte.parseByte(stringLightLevel));
					execute = true;
				}
			} catch (Exception ex) {

			}

			try {
				String soundNotification = devicePreference.getString("SoundNotification", "0");
				if (soundNotification != null) {
					device.changeSoundNotificationAlert(Byte.parseByte(soundNotification));
					execute = true;
				}
			} catch (Exception ex) {

			}
			device.setBeepMode(true);

			// execute stays false only when every part threw, so no empty command is sent.
			if (execute) {
				device.executeCommand();
			}
		}
	}

	@Override
	public void displayDebug(final String value) {
		logHelper(Log.DEBUG, value);
	}

	@Override
	public void readSettings(byte soundNotificationAlert, byte lightLevel, boolean sleepModeChecked, boolean sleepAutoChecked, byte sleepFromHour, byte sleepFromMinute, byte sleepFinishHour, byte sleepFinishMinute) {
	}

	/**
	 * Handles each scanned advertisement. For this device it hands the manufacturer data to the
	 * device object and updates the saved display name. While not connected it also records the
	 * status nibble and, if fully disconnected, shows progress and starts a connection.
	 */
	@Override
	public void callback(String macAddress, String name, byte[] scanRecord) {
		if (device.getMac().equalsIgnoreCase(macAddress)) {
			ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
			SparseArray<byte[]> bytesArray = record.getManufacturerSpecificData();
			int bytesArrayLen = bytesArray.size();

			byte[] setBytes = null;
			// Only the last manufacturer-data entry survives the loop, so with several entries the
			// one at the highest index is passed on.
			for (int i = 0; i < bytesArrayLen; i++) {
				int key = bytesArray.keyAt(i);
				setBytes = bytesArray.get(key);
			}
			
			if (setBytes != null) {
				device.putBinary(context, setBytes);
			}
		}

		if (device.getMac().equalsIgnoreCase(macAddress)) {
			// The name is saved only when it differs, ignoring case, to avoid rewriting the
			// property on every scan.
			if (name != null && !name.equalsIgnoreCase(device.getProperty("displayName"))) {
				device.saveProperties("displayName", name);
			}

			if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
				ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
				SparseArray<byte[]> bytesArray = record.getManufacturerSpecificData();
				int bytesArrayLen = bytesArray.size();

				// Starts at zero, so an advertisement without manufacturer data gives a status of
				// 0.
				byte flagBit = 0x00;
				for (int i = 0; i < bytesArrayLen; i++) {
					int key = bytesArray.keyAt(i);
					byte[] setBytes = bytesArray.get(key);
					flagBit = setBytes[0];
				}

				// Keeps the high nibble: a first byte of 0x35 gives 0x30, and 0x1F gives 0x10.
				deviceStatus = flagBit & 0xF0;

				logHelper(Log.INFO, "deviceStatus:" + deviceStatus);
				// A CONNECTING state is left alone, so repeated advertisements do not start
				// overlapping connects.
				if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
					showConnecting();

					logHelper(Log.INFO, "call device.connect");
					device.connect(getActivity(), this);
				}
			}
		}
	}

	/**
	 * Removes the list's default padding so the rows reach the edges of the fragment.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setPadding(0, 0, 0, 0);
		return view;
	}

	/**
	 * Binds the host activity, registers the receiver for rename, connection, firmware progress,
	 * version, easy-setup and adapter-state broadcasts, and then connects or resumes scanning. It
	 * also reloads the account and device fields from storage and refreshes every summary, so
	 * changes made in other activities show on return.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if (getActivity() instanceof R2Activity) {
			parent = (R2Activity) getActivity();
			context = parent.getApplicationContext();
		}

        if (parent != null && broadcastUtils == null) {
            broadcastUtils = new BroadcastUtils(parent, parent.getApplicationContext(), this);
        }

		if (getActivity() != null) {
			try {
				// Unregistering first stops repeated resumes from stacking registrations. On the
				// first resume nothing is registered and the exception is ignored.
				getActivity().unregisterReceiver(mReceiver); // the filters of the last resume
			} catch (Exception ex) {

			}
			// Each registration adds one action to the same receiver, and onReceive tells them
			// apart by action string.
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.rename"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.connection"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.progressfirewareupgrade"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.device.versionchanged"));
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.beltaria.r2.easysetup"));
			getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		}

        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            tryConnectionDevice();
            // A launch that asked for Wi-Fi setup or a firmware update holds a progress dialog
            // until connected. Cancelling it opens DeviceCenterR2 as a new task and closes this
            // screen.
            if (triggerWifiSetting || triggerFWUpdate) {
                showProgressDialog(R.string.preference_device_try_to_connect);
                setOnProgressCancel(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent i = new Intent(context, DeviceCenterR2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);

                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        } else {
            // Already connected: scanning resumes for advertisement updates and any pending flow
            // starts at once, without waiting for a connect event.
            broadcastUtils.resumeScan();
            if (triggerWifiSetting) {
                gotoWifiSettingActivity(false);
            }
            if (triggerFWUpdate) {
                updateFirmware();
            }
        }

		// A name or Wi-Fi change that has not reached the server yet is pushed again here through
		// DeviceActivity.saveDevice.
		SharedPreferences deviceSharedPreferences = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
		if (deviceSharedPreferences.getBoolean("NeedPushWifiCong2Server", false)) {
			logHelper(Log.INFO, "onResume:saveDevice");
			DeviceActivity.saveDevice(context, macAddress);
		}


		SharedPreferences aopAccountPref = getActivity().getSharedPreferences("AOP_ACCOUNT", Activity.MODE_MULTI_PROCESS);
		userId = aopAccountPref.getString("userId", null);

        wifiMac = deviceSharedPreferences.getString("WifiMac", null);
		aopDeviceName = deviceSharedPreferences.getString("aopDeviceId", null);
		wifiVersion = deviceSharedPreferences.getString("wifiVersion", null);

        // debugMode adds Wi-Fi details to the EasySetup row, and fileOTAMode offers a local image
        // at the start of an update.
        SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        debugMode = defPreference.getBoolean("debugMode", false);
        fileOTAMode = defPreference.getBoolean("fileOTAMode", false);
        // The device object gets the Wi-Fi MAC so calls such as getWifiSSIDFromMac have it.
        if (wifiMac != null) {
            device.setWifiData(wifiMac);
        }

		View view = getView();
		if (view != null) {
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			if (listView != null) {
				listView.setPadding(0, 0, 0, 0);
				listView.setDivider(null);
			}
		}

		// Summaries run after all fields are loaded because several rows read userId, wifiMac and
		// wifiVersion.
		initSummary(getPreferenceScreen());

		co2CountDownFormat = null;
	}

	/**
	 * Shows a cancelable connecting dialog while the device is not connected. Cancelling asks
	 * whether to give up: one choice stops the scan and disconnects, the other restarts the scan
	 * and shows this dialog again.
	 */
	public void showConnecting() {
		if (getActivity() != null) {
			if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
				logHelper(Log.INFO, "deviceStatus:" + deviceStatus);

				showProgressDialog(R.string.preference_device_try_to_connect);
				setOnProgressCancel(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showAlertDialog(R.string.preference_device_try_to_connect_ignore, new OnClickListener() {
							@Override
							public void onClick(View v) {
								handler.removeCallbacks(runnableScanTimeout);
								broadcastUtils.stopScan();
								device.disconnect();
								dismissDialog();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissDialog();
								if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
									// Stopping before resuming restarts the scan instead of
									// leaving the earlier one running.
									broadcastUtils.stopScan();
									broadcastUtils.resumeScan();
									showConnecting();
								}
							}
						});
					}
				});
			}
		}
	}

    /**
     * Stops the scan, cancels every server task, and removes the scan-timeout and click callbacks
     * so none of them fires on a hidden fragment. Wi-Fi OTA polling and the calibration timeout
     * are not removed here.
     */
    @Override
	public void onPause() {
        if(broadcastUtils != null) {
            broadcastUtils.stopScan();
		}

		if (retriveAOPDeviceTask != null) {
            retriveAOPDeviceTask.cancel(true);
            retriveAOPDeviceTask = null;
        }

		if (requestAOPDeviceUpgradeTask != null) {
			requestAOPDeviceUpgradeTask.cancel(true);
			requestAOPDeviceUpgradeTask = null;
		}

		if (checkAOPDeviceUpgradeStatusTask != null) {
			checkAOPDeviceUpgradeStatusTask.cancel(true);
			checkAOPDeviceUpgradeStatusTask = null;
		}

        if (requestAOPDeviceUnlinkTask != null) {
            requestAOPDeviceUnlinkTask.cancel(true);
            requestAOPDeviceUnlinkTask = null;
        }

		if (handler != null && runnableScanTimeout != null) {
			handler.removeCallbacks(runnableScanTimeout);
		}

        try {
            if (handler != null && clickRunnable != null) {
                handler.removeCallbacks(clickRunnable);
            }
        } catch (Exception ex) {

        }

        try {
            if (handler != null && multiClickRunnable != null) {
                handler.removeCallbacks(multiClickRunnable);
            }
        } catch (Exception ex) {

        }

		super.onPause();
	}

    /**
     * Ends any update: the step returns to STOP so updateFirmware ignores later calls, the
     * keep-screen-on flag is cleared, the message is shown, and the server data and temp image are
     * dropped. The result flag is not read in this method, so success and failure differ only in
     * the message.
     */
    private void finishFirmwareUpdate(boolean result, String message) {
        upgradeStep = FirmwareUpgradeStpes.STOP;
        if (parent != null) {
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (message != null) {
                parent.showAlertDialog(message, null, null);
            }
        }

        jsonOTAObject = null;

        if (tmpOTAFile != null) {
            try {
                tmpOTAFile.delete();
            } catch (Exception ex) {

            }
        }

        updatePrefSummary(findPreference("UpdateNow"));
    }


    /**
     * Drives the firmware update one step per call; callbacks change upgradeStep and call it
     * again. The path runs INIT, then an optional local file pick, CHECK_BLE_VERSION,
     * CHECK_WIFI_VERSION and CONFIRM_DIALOG. After confirmation it goes REQ_WIFI_UPGRADE,
     * CHK_WIFI_UPGRADE (polled), DOWNLOAD_BLE_FIRMWARE, REQ_BLE_UPGRADE and DONE. Steps with
     * nothing to do fall through to the next one in the same call. Any failure ends in
     * finishFirmwareUpdate, which sets STOP.
     */
    private void updateFirmware() {
        // The negative STOP value makes late callbacks from an ended or abandoned update do
        // nothing.
        if (upgradeStep.getValue() < 0 || getActivity() == null) {
            return;
        }

        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
        if (parent != null) {
            // Keeps the screen on for the whole update; finishFirmwareUpdate clears the flag.
            parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (upgradeStep == FirmwareUpgradeStpes.INIT) {
            jsonOTAObject = null;
            localOTAFile = null;
            tmpOTAFile = null;
            // With fileOTAMode on, the user picks between a local image and the server check, and
            // each answer re-enters with its own step. The return stops this call from carrying
            // on.
            if (fileOTAMode && parent != null) {
                parent.showAlertDialog("Choose local ota file?", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeStep = FirmwareUpgradeStpes.OTA_FILE_PICK;
                        updateFirmware();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
                        updateFirmware();
                    }
                });

                return;
			} else {
				upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
            }
        }


        // Runs on every call while signed in. The reply arrives later and stores the matching
        // device's "sensors" object in jsonDevice, which REQ_WIFI_UPGRADE reads to judge whether
        // the device is online.
        if (userId != null) {
            BeltariaService.queryDevice(context, userId, wifiMac, new ServiceCallback() {
                @Override
                public void onCommandDone(int responseCode, String strResponse) {
                    if (responseCode == 200) {
                        try {
                            JSONObject jsonRespnse = new JSONObject(strResponse);
                            if (jsonRespnse.getString("ret").equalsIgnoreCase("RET_OK")) {
                                JSONArray devicesArray = jsonRespnse.getJSONArray("data");
                                int count = devicesArray.length();

                                for (int i=0; i<count; i++) {
                                    JSONObject deviceObject = devicesArray.getJSONObject(i);
                                    if (deviceObject.has("mac") && deviceObject.getString("mac").equalsIgnoreCase(wifiMac)) {
                                        jsonDevice = deviceObject;

                                        if (jsonDevice.has("sensors")) {
                                            jsonDevice = jsonDevice.getJSONObject("sensors");
                                        }

                                        if (jsonDevice.has("tick")) {
                                            logHelper(Log.INFO, "deviceJSON tick:" + formatterDatetime.format(jsonDevice.getLong("tick") * 1000L));
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "BeltariaService.queryDevice failed");
                        }
                    }
                }
            });
        }

        // The chooser shows only ".ota.bin" files. Picking one jumps to CONFIRM_DIALOG with
        // localOTAFile set. The step is set to CHECK_BLE_VERSION right after the dialog opens, so
        // the next call without a pick runs the server check instead.
        if (upgradeStep == FirmwareUpgradeStpes.OTA_FILE_PICK) {
            FileChooser fc = new FileChooser(getActivity(), false);
            fc.setExtension(".ota.bin");
            fc.setFileListener(new FileChooser.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG ;
                    localOTAFile = file;
                    updateFirmware();
                }
            });

            fc.showDialog();
            upgradeStep = FirmwareUpgradeStpes.CHECK_BLE_VERSION;
        } else if (upgradeStep == FirmwareUpgradeStpes.CHECK_BLE_VERSION) {

            // Fetches the version file. On success it keeps the "firmware" object, narrowed to
            // this model when present, and moves on to CHECK_WIFI_VERSION. A bad status, a parse
            // error or a network failure ends the update.
            if (parent != null) {
                parent.showProgressDialog(R.string.preference_device_upgrade_message_checkversion);
            }
            String strServerPath = "https://updates.example/firmware/version.php";

            BeltariaService.getServer(getActivity()).get(strServerPath, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Non-200 codes that still land in onSuccess are treated as an unknown
                    // version.
                    if (statusCode != HttpStatus.SC_OK) {
                        logHelper(Log.ERROR, "statusCode:" + String.valueOf(statusCode));
                        finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                    } else {
                        if (getActivity() != null) {
                            try {
                                String responseString = new String(responseBody, Utils.UTF8_CHARSET);
                                logHelper(Log.DEBUG, "onSuccess:" + responseString);

                                JSONObject jsonObject = new JSONObject(responseString);

                                jsonOTAObject = jsonObject.getJSONObject("firmware");
                                if (jsonOTAObject.has(device.getModelName())) {
                                    jsonOTAObject = jsonOTAObject.getJSONObject(device.getModelName());
                                }

                                upgradeStep = FirmwareUpgradeStpes.CHECK_WIFI_VERSION;
                                updateFirmware();
                            } catch (Exception e) {
                                logHelper(Log.ERROR, "Exception:" + e.toString());
                                finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (parent != null) {
                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_no_notwork));
                    }
                }
            });
        } else {
            // CHECK_WIFI_VERSION does no work of its own and turns straight into CONFIRM_DIALOG in
            // this same call.
            if (upgradeStep == FirmwareUpgradeStpes.CHECK_WIFI_VERSION) {
                upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
            }

            // Builds a message with the current and offered versions and asks for confirmation
            // only when something is newer; otherwise the update ends and the message is shown.
            if (upgradeStep == FirmwareUpgradeStpes.CONFIRM_DIALOG) {
                dismissDialog();
                dismissProgressDialog();

                boolean needUprade = false;
                StringBuffer sbMessage = new StringBuffer();
                sbMessage.append(getString(R.string.preference_device_version_formatter, device.getFWVersion()));
                // A picked local file always counts as an upgrade; its name is shown in place of a
                // version.
                if (localOTAFile != null) {
                    sbMessage.append(getString(R.string.upgrade_version_to, localOTAFile.getName()));
                    needUprade = true;
                } else {
                    if (jsonOTAObject != null) {
                        try {
                            String serverVersion = jsonOTAObject.getString("version");
                            // Lexicographic comparison: a server "V1.40" against a device "V1.31"
                            // gives a positive result and offers the upgrade. An equal or older
                            // server version reports the latest.
                            if (serverVersion.compareToIgnoreCase(device.getFWVersion()) > 0) {
                                needUprade = true;
                                sbMessage.append(getString(R.string.upgrade_version_to, serverVersion));
                            } else {
                                sbMessage.append(getString(R.string.preference_device_latest_version));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            logHelper(Log.ERROR, jsonOTAObject.toString());
                            sbMessage.append(getString(R.string.preference_device_latest_version));
                        }
                    } else {
                        sbMessage.append(getString(R.string.preference_device_latest_version));
                    }
                }

                sbMessage.append("\r\n");

                // The Wi-Fi line is compared only with an account; without one the cached version
                // is shown marked offline. A null cached Wi-Fi version never triggers an upgrade.
                if (userId != null) {
                    sbMessage.append(getString(R.string.upgrade_wifi_version, wifiVersion));
                    if (jsonOTAObject != null && jsonOTAObject.has("wifi")) {
                        try {
                            String serverVersion = jsonOTAObject.getJSONObject("wifi").getString("version");
                            if (wifiVersion != null && serverVersion.compareToIgnoreCase(wifiVersion) > 0) {
                                needUprade = true;
                                sbMessage.append(getString(R.string.upgrade_version_to, serverVersion));
                            } else {
                                sbMessage.append(getString(R.string.preference_device_latest_version));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            logHelper(Log.ERROR, jsonOTAObject.toString());
                            sbMessage.append(getString(R.string.preference_device_latest_version));
                        }
                    }
                } else {
                    if (wifiVersion != null) {
                        sbMessage.append(getString(R.string.upgrade_wifi_version, wifiVersion + "(" + getString(R.string.upgrade_wifi_version_offline) + ")"));
                    }
                }

                if (needUprade) {
                    sbMessage.append("\r\n");
                    sbMessage.append(getString(R.string.upgrade_start));
                    showAlertDialog(sbMessage.toString(), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming always starts at REQ_WIFI_UPGRADE, which moves on to the
                            // BLE download when no Wi-Fi upgrade applies.
                            upgradeStep = FirmwareUpgradeStpes.REQ_WIFI_UPGRADE;
                            updateFirmware();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    });
                } else {
                    finishFirmwareUpdate(true, sbMessage.toString());
                }
            } else {
                logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
                //====wifi upgrade====
                if (upgradeStep == FirmwareUpgradeStpes.REQ_WIFI_UPGRADE) {
                    // Requests a Wi-Fi OTA only with an account, a "wifi" entry from the server
                    // and a server version newer than the cached one. Otherwise the code below
                    // sets DOWNLOAD_BLE_FIRMWARE and the BLE part runs in this same call.
                    if (userId != null && jsonOTAObject != null && jsonOTAObject.has("wifi")) {
                        try {
                            JSONObject wifiJSONObject = jsonOTAObject.getJSONObject("wifi");
                            String serverVersion = wifiJSONObject.getString("version");

                            if (wifiVersion != null && serverVersion.compareToIgnoreCase(wifiVersion) > 0) {
                                boolean deviceOffline = false;
                                // The device counts as offline when no server record was fetched,
                                // the record has no "tick", or that tick is older than
                                // REMOTE_TIMEOUT.
                                if (jsonDevice == null) {
                                    deviceOffline = true;
                                } else if (!jsonDevice.has("tick")) {
                                    deviceOffline = true;
                                } else {
                                    try {
                                        // "tick" is in seconds: 1 700 000 000 becomes 1 700 000
                                        // 000 000 ms before it is compared with the clock.
                                        long deviceTick = jsonDevice.getLong("tick") * 1000L;
                                        long currentTick = System.currentTimeMillis();
                                        if (currentTick - deviceTick > IOTBeltaRiaDevice.REMOTE_TIMEOUT) {
                                            deviceOffline = true;
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        deviceOffline = true;
                                    }
                                }

                                if (deviceOffline) {
                                    // An offline module cannot take the Wi-Fi OTA, so the whole
                                    // update ends here instead of going on to BLE.
                                    finishFirmwareUpdate(false, getString(R.string.message_device_wifi_offline));
                                    return;
                                } else {
                                    showProgressDialog(R.string.message_waiting_response);
                                    Map<String, String> data = new HashMap<>();
                                    data.put("user_id", userId);
                                    data.put("mac", wifiMac);
                                    BeltariaService.execServerCommand(context, "device/requestWifiOTA.php", "Request Wifi OTA", data, new ServiceCallback() {
                                        @Override
                                        public void onCommandDone(int responseCode, String strResponse) {
                                            if (responseCode == 200) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(strResponse);
                                                    // A RET_OK reply starts the timer that bounds
                                                    // polling and moves to CHK_WIFI_UPGRADE. Any other
                                                    // reply ends the update with a network message.
                                                    if (jsonObject.has("ret") && jsonObject.getString("ret").equalsIgnoreCase("RET_OK")) {
                                                        tickRequestOTA = System.currentTimeMillis();
                                                        upgradeStep = FirmwareUpgradeStpes.CHK_WIFI_UPGRADE;
                                                        updateFirmware();

                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_no_notwork));
                                        }
                                    });
                                    // The return keeps this call from falling through to the BLE
                                    // steps while the request is in flight.
                                    return;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            logHelper(Log.ERROR, jsonOTAObject.toString());
                        }
                    }

                    upgradeStep = FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE;
                }

                if (upgradeStep == FirmwareUpgradeStpes.CHK_WIFI_UPGRADE) {
                    long currentTick = System.currentTimeMillis();
                    // Polling stops with an error after 10 × 60 × 1000 = 600 000 ms since the
                    // request, about 60 polls at 10-second intervals.
                    if (currentTick - tickRequestOTA > 10 * 60 * 1000) {
                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                    } else {
                        showProgressDialog(R.string.check_wifi_upgrade);
                        Map<String, String> data = new HashMap<>();
                        data.put("user_id", userId);
                        data.put("mac", wifiMac);
                        logHelper(Log.INFO, "CHK_WIFI_UPGRADE");
                        BeltariaService.execServerCommand(context, "device/getWifiOTA.php", "Get Wifi OTA", data, new ServiceCallback() {
                            @Override
                            public void onCommandDone(int responseCode, String strResponse) {
                                if (responseCode == 200) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(strResponse);
                                        if (jsonObject.has("ret") && jsonObject.getString("ret").equalsIgnoreCase("RET_OK")) {
                                            if (jsonObject.has("data")) {
                                                logHelper(Log.INFO, "CHK_WIFI_UPGRADE:" + jsonObject.getString("data"));
                                            }
                                            // Only a "data" value of "d" ends the polling. Any
                                            // other reply, status or parse error falls through to
                                            // the retry below.
                                            if (jsonObject.has("data") && jsonObject.getString("data").equalsIgnoreCase("d")) {
                                                if (jsonObject.has("wifiVersion")) {
                                                    String wifiVersion = jsonObject.getString("wifiVersion");
                                                    String serverVersion = null;
                                                    if (jsonOTAObject != null && jsonOTAObject.has("wifi")) {
                                                        try {
                                                            serverVersion = jsonOTAObject.getJSONObject("wifi").getString("version");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            logHelper(Log.ERROR, jsonOTAObject.toString());
                                                        }
                                                    }

                                                    if (serverVersion != null) {
                                                        logHelper(Log.INFO, String.format("WIFI OTA Done. serverVersion:%s, wifiVersion:%s, currentVerion:%s ", serverVersion, wifiVersion, DevicePreferenceFragment.this.wifiVersion));
                                                        // If the module reports a version still older than
                                                        // the server's, the OTA counts as failed. Otherwise
                                                        // the reported version is cached and saved before
                                                        // the BLE part begins.
                                                        if (serverVersion.compareToIgnoreCase(wifiVersion) > 0) {
                                                            logHelper(Log.ERROR, "--------WIFI OTA Failed------");
                                                            finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                                            return;
                                                        }

                                                        // The local wifiVersion shadows the field, so the
                                                        // qualified name is needed to update the field.
                                                        DevicePreferenceFragment.this.wifiVersion = wifiVersion;
                                                        SharedPreferences.Editor mEditor = devicePreference.edit();
                                                        mEditor.putString("wifiVersion", DevicePreferenceFragment.this.wifiVersion);
                                                        mEditor.apply();
                                                    }
                                                }

                                                upgradeStep = FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE;
                                                updateFirmware();
                                                return;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                //Request Again
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFirmware();
                                    }
                                }, 10000);
                            }
                        });
                    }
                } else {
                    //========Download BLE Firmware
                    logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
                    // Downloads the server image only when its version is newer than the device's
                    // and a download path is given. Otherwise the step becomes REQ_BLE_UPGRADE,
                    // which ends as DONE unless a local file was picked.
                    if (upgradeStep == FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE) {
                        logHelper(Log.INFO, "isPowerPlug:" + String.valueOf(device.isPowerPlug()));
                        if (jsonOTAObject != null) {
                            try {
                                String serverDownloadPath = jsonOTAObject.getString("downloadPath");
                                String serverVersion = jsonOTAObject.getString("version");

                                if (serverVersion.compareToIgnoreCase(device.getFWVersion()) > 0) {
                                    if (serverDownloadPath.length() > 0) {
                                        showProgressDialog(R.string.preference_device_upgrade_message_downloading);
                                        logHelper(Log.INFO, "Download OTA FILE:" + serverDownloadPath);
                                        BeltariaService.getServer(getActivity()).get(serverDownloadPath, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                if (getActivity() != null) {
                                                    File outputDir = getActivity().getCacheDir();
                                                    File outputFile = null;
                                                    try {
                                                        // The temp-file suffix is the current UTC time
                                                        // formatted, which keeps names distinct between
                                                        // downloads.
                                                        outputFile = File.createTempFile("PlanAir_rom", Utils.datetimeFormat_UTC.format(Calendar.getInstance().getTime()), outputDir);
                                                        FileOutputStream _fileOutputStream = new FileOutputStream(outputFile);
                                                        try {
                                                            _fileOutputStream.write(responseBody);
                                                        } finally {
                                                            _fileOutputStream.close();
                                                        }
                                                        // Stored before verification so finishFirmwareUpdate
                                                        // can delete the file if the CRC check fails.
                                                        tmpOTAFile = outputFile;
                                                    } catch (IOException e) {
                                                        logHelper(Log.ERROR, "Write file error." + e.toString());
                                                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                                        return;
                                                    }

                                                    if (outputFile.exists()) {

                                                        // A missing or empty "crc32" entry skips
                                                        // verification and goes straight to the upgrade.
                                                        String fileCRC32 = "";
                                                        try {
                                                            fileCRC32 = jsonOTAObject.getString("crc32");
                                                        } catch (Exception ex) {

                                                        }

                                                        if (fileCRC32.length() > 0) {
                                                            try {
                                                                FileInputStream fis = new FileInputStream(outputFile);
                                                                CRC32 crc = new CRC32();
                                                                byte[] buf = new byte[1024 * 64];
                                                                int n;
                                                                while ((n = fis.read(buf)) != -1)
                                                                    crc.update(buf, 0, n);
                                                                fis.close();

                                                                // Hex digits are left-padded to eight: a CRC of
                                                                // 0x1A2B3C becomes "001a2b3c", then "0x001a2b3c",
                                                                // and is compared with the server value ignoring
                                                                // case.
                                                                long crcValue = crc.getValue();
                                                                String crcCode = Long.toHexString(crcValue);
                                                                while (crcCode.length() < 8) {
                                                                    crcCode = "0" + crcCode;
                                                                }
                                                                String crcCode32 = String.format("0x%s", crcCode);
                                                                logHelper(Log.INFO, "File RCR code is " + Long.toHexString(crcValue));
                                                                logHelper(Log.INFO, "Server file CRC code is " + fileCRC32);
                                                                if (!crcCode32.equalsIgnoreCase(fileCRC32)) {
                                                                    logHelper(Log.ERROR, "CRC check error");
                                                                    finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                                    return;
                                                                }
                                                            } catch (Exception ex) {
                                                                logHelper(Log.ERROR, "Read file error." + ex.toString());
                                                                finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                                return;
                                                            }
                                                        }
                                                        upgradeStep = FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
                                                        updateFirmware();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onProgress(long bytesWritten, long totalSize) {
                                                if (getActivity() != null && totalSize > 0) {
                                                    // Integer percent: 512 bytes of 2048 gives 512 × 100
                                                    // / 2048 = 25. Multiplying first keeps small
                                                    // fractions from rounding to zero.
                                                    int progress = (int) (bytesWritten * 100 / totalSize);
                                                    showProgressDialog(R.string.preference_device_upgrade_message_downloading, progress);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                logHelper(Log.ERROR, "Download OTA file error." + String.valueOf(statusCode) + "," + error.toString());
                                                if (getActivity() != null) {
                                                    finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        upgradeStep = FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
                    }


                    //========BLE Upgrade
                    logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
                    if (upgradeStep == FirmwareUpgradeStpes.REQ_BLE_UPGRADE) {
                        // A downloaded image is used only when no local file was picked, so a
                        // picked file wins.
                        if (localOTAFile == null && tmpOTAFile != null) {
                            showProgressDialog(R.string.preference_device_upgrade_message_prepare);
                            localOTAFile = tmpOTAFile;
                        }

                        if (localOTAFile != null) {
                            // Hands the image to the device. The result comes back as
                            // firmware-progress broadcasts, and DONE with SUCCESS re-enters here
                            // at the DONE step.
                            device.startUpgrade(localOTAFile);
                            return;
                        }

                        // With no image to send, the update reports success. This happens when the
                        // Wi-Fi OTA was the only upgrade.
                        upgradeStep = FirmwareUpgradeStpes.DONE;
					}
					if (upgradeStep == FirmwareUpgradeStpes.DONE) {
						finishFirmwareUpdate(true, getString(R.string.preference_device_upgrade_success));
					}
				}
			}
		}
	}

	/**
	 * Receives the actions registered in onResume. It refreshes the connection row on rename,
	 * turns upgrade progress into progress dialogs and final messages, passes easy-setup results
	 * on, and reacts to Bluetooth turning on or off.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (action.equalsIgnoreCase("com.beltaria.device.rename")) {
				updatePrefSummary(findPreference("ConnectionStatus"));
			} else if (action.equalsIgnoreCase("com.beltaria.device.progressfirewareupgrade")) {
                logHelper(Log.DEBUG, "PROGRESS_FIREWARE_UPGRADE");
                // A missing state defaults to CHECKVERSION, so the broadcast is treated as in
                // progress.
                int state = intent.getIntExtra("UpgradeState", IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
				if (state != IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
					firmware_upgrading = true;
				}

				final int progress = intent.getIntExtra("UpgradeProgress", 0);

				// Progress for other devices is ignored, but only after firmware_upgrading has
				// been updated.
				if (!macAddress.equalsIgnoreCase(intent.getStringExtra("macAddress"))) {
					return; //Not OTA device.
				}

				// Each upgrade state maps to a message; states not listed keep the "prepare" text.
				String message = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
				if (state == IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue()) {
					message = getActivity().getString(R.string.preference_device_upgrade_message_checkversion);
				} else if (state == IOTDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue()) {
					message = getActivity().getString(R.string.preference_device_upgrade_message_downloading);
				} else if (state == IOTDevice.FirmwareUpgradeState.PREPARE.getValue() || state == IOTDevice.FirmwareUpgradeState.READY_DESCRIPTOR.getValue() || state == IOTDevice.FirmwareUpgradeState.DOWNLOAD.getValue()) {
					message = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
				} else if (state == IOTDevice.FirmwareUpgradeState.TRANSFER.getValue()) {
					message = getActivity().getString(R.string.preference_device_upgrade_message_transfer);
				} else if (state == IOTDevice.FirmwareUpgradeState.VERIFY.getValue() || state == IOTDevice.FirmwareUpgradeState.VERIFIED.getValue()) {
					message = getActivity().getString(R.string.preference_device_upgrade_message_verify);
				}

                logHelper(Log.DEBUG, message + ":" + String.valueOf(progress));
				showProgressDialog(message, progress);

				// DONE with SUCCESS re-enters the step machine at DONE. Any other result is turned
				// into a message, shown on the UpdateNow row, and ends the update.
				if (state == IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
					firmware_upgrading = false;
					message = getActivity().getString(R.string.preference_device_upgrade_success);
					// A missing result defaults to USER_ABORD and shows the user-abort message.
					int result= intent.getIntExtra("UpgradeResult", IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue());
					if (result == IOTDevice.FirmwareUpgradeResult.SUCCESS.getValue()) {
                        upgradeStep = FirmwareUpgradeStpes.DONE;
                        updateFirmware();
                        return;
					} else if (result == IOTDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_no_notwork);
					} else if (result == IOTDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_verify_failed);
					} else if (result == IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_user_abort);
					} else if (result == IOTDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_lost_connect);
					} else if (result == IOTDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_no_ota);
					} else if (result == IOTDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue()) {
						// For the two version results the message is the stored device version,
						// with a latest-version suffix for LATSTET_VERSION.
						SharedPreferences deviceSharedPreferences = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
						message = deviceSharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
					} else if (result == IOTDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue()) {
						SharedPreferences deviceSharedPreferences = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
						message = deviceSharedPreferences.getString("version", getActivity().getString(R.string.preference_device_version_unknown));
						message += getActivity().getString(R.string.preference_device_latest_version);
					} else if (result == IOTDevice.FirmwareUpgradeResult.INTERNAL_ERROR.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_internal_error);
					} else if (result == IOTDevice.FirmwareUpgradeResult.NO_DC.getValue()) {
						message = getActivity().getString(R.string.preference_device_upgrade_nodc);
					}

					Preference firmwarePref = findPreference("UpdateNow");
					if (firmwarePref != null) {
						firmwarePref.setSummary(message);
					}

					try {
						if (tmpOTAFile != null && tmpOTAFile.exists()) {
							tmpOTAFile.delete();
						}
					} catch (Exception ex) {

					}
					// Passing false here has the same effect as true in finishFirmwareUpdate; only
					// the message differs.
					finishFirmwareUpdate(false, message);
				}
			} else if (action.equalsIgnoreCase("com.beltaria.r2.easysetup")) {
				try {
                    onEasySetupFinish(intent.getStringExtra("aopDeviceId"));
                } catch (Exception ex) {

                }
            }

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				logHelper(Log.INFO, "BluetoothAdapter.ACTION_STATE_CHANGED:" + String.valueOf(state));

				switch(state) {
					case BluetoothAdapter.STATE_OFF:
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
					case BluetoothAdapter.STATE_ON:
						// Only a connect that asked to enable Bluetooth resumes on STATE_ON; other
						// adapter starts are ignored.
						if (triggerConnect) {
							triggerConnect = false;
							tryConnectionDevice();
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						// While a link is open, turning Bluetooth off disconnects and retries
						// after 300 ms, when tryConnectionDevice will see the adapter off and ask
						// to enable it. With no link, the scan and progress dialog are just
						// closed.
						if (device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
							device.disconnect();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tryConnectionDevice();
								}
							}, 300);
						} else {
							broadcastUtils.stopScan();
                            dismissProgressDialog();
						}
						break;
				}
			}
		}
	};

	/**
	 * Walks groups depth-first and updates each leaf, so rows nested in categories also get their
	 * summaries.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	@Override
	public void onDestroy() {
        logHelper(Log.INFO, "onDestroy");
		uninit();

		super.onDestroy();
	}

	/**
	 * Stops the scan, drops any open or pending link and unregisters the receiver. Nulling
	 * mReceiver makes later calls skip unregistering, and onResume's unregister attempt then fails
	 * quietly.
	 */
	public void uninit() {
		logHelper(Log.INFO, "uninit");

        if (broadcastUtils != null) {
            broadcastUtils.stopScan();
        }

		if (device != null && device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            logHelper(Log.INFO, "disconnect BT");
			device.disconnect();
		}

		if (getActivity() != null && mReceiver != null) {
			try {
				getActivity().unregisterReceiver(mReceiver);
				mReceiver = null;
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Sets the summary of one row from stored values and device state, dispatching on the row's
	 * type and key. It returns early without an activity or row. Several branches also change
	 * other rows: ConnectionStatus enables or disables the device settings, and UpdateNow may
	 * start a forced upgrade.
	 */
	private void updatePrefSummary(Preference p) {
		final Activity activity = getActivity();
		if (activity == null)
			return;

		if (p == null) {
			return;
		}

		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}

		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;

			// Rows whose title contains "password" show asterisks instead of their text.
			if (p.getTitle().toString().contains("password")) {
				p.setSummary("******");
			} else {
				p.setSummary(editTextPref.getText());
			}
		}

		if (p instanceof MultiSelectListPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}

		// The stored value is pushed into the list first, then its label is found through the
		// index-paired arrays. With no match the entry-based summary set above stays.
		if (p.getKey().equalsIgnoreCase("LightLevel") && p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			String lightLevel = devicePreference.getString("LightLevel", "10");
			listPref.setValue(lightLevel);
			for (int index = 0; index < lightValues.length && index < lightNames.length; index++) {
				if (lightValues[index].equalsIgnoreCase(lightLevel)) {
					listPref.setSummary(lightNames[index]);
				}
			}
		}

		if (p.getKey().equalsIgnoreCase("SoundNotification") && p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			String soundNotification = devicePreference.getString("SoundNotification", "0");
			listPref.setValue(soundNotification);
			for (int index = 0; index < soundNotificationValues.length && index < soundNotificationNames.length; index++) {
				if (soundNotificationValues[index].equalsIgnoreCase(soundNotification)) {
					listPref.setSummary(soundNotificationNames[index]);
				}
			}
		}

		// The title is the stored name, or the MAC when none is stored. The summary is the MAC
		// plus a state label, chosen in order: connected, a non-0x10 advertised status,
		// connecting, otherwise disconnected.
		if (p.getKey().equalsIgnoreCase("ConnectionStatus") && p instanceof Preference) {
			Preference connectionStatus = p;
			if (devicePreference != null) {
				String mac = macAddress;
				int connectStatus = device.getConnectionState();
				// Settings are disabled first and enabled again only for a connected device, so
				// any other state leaves them off.
				enableDeviceSetting(false);
				if (connectStatus == BluetoothProfile.STATE_CONNECTED) {
					mac += "(" + getActivity().getString(R.string.preference_device_connect) + ")";
					enableDeviceSetting(true);
				} else if (deviceStatus != 0x10) {
					mac += "(" + getActivity().getString(R.string.connect_exclusde) + ")";
				} else if (connectStatus == BluetoothProfile.STATE_CONNECTING) {
					mac += "(" + getActivity().getString(R.string.preference_device_try_to_connect) + ")";
				} else {
					mac += "(" + getActivity().getString(R.string.preference_device_disconnect) + ")";
				}
				connectionStatus.setTitle(devicePreference.getString("name", macAddress));
				connectionStatus.setSummary(mac);
			}
        }

		if (p.getKey().equalsIgnoreCase("EasySetup") && p instanceof Preference) {
			Preference easySettingPref = p;
			// The Wi-Fi details appear only in debug mode.
			if (devicePreference != null && debugMode) {
				String wifiMac = devicePreference.getString("WifiMac", null);
				String aopDeviceId = devicePreference.getString("aopDeviceId", null);
				// An empty stored id becomes a visible placeholder. A null id leaves the summary
				// as it is.
				if ("".equals(aopDeviceId)) {
					aopDeviceId = "Not config";
				}
				if (wifiMac != null && aopDeviceId != null) {
						easySettingPref.setSummary(getString(R.string.preference_device_wifi_info, wifiMac, aopDeviceId));
				}
			}
		}

		if (p.getKey().equalsIgnoreCase("Location") && p instanceof Preference) {
			Preference locationPref = p;
			if (devicePreference != null) {
				String position = devicePreference.getString("position", null);

				// Missing account or device id overrides the stored position with a hint, and a
				// null position shows an empty summary.
				if (userId == null) {
					position = getActivity().getString(R.string.aop_user_account_unauth);
				} else if (aopDeviceName == null || aopDeviceName.length() == 0) {
					position = getActivity().getString(R.string.preference_need_wifi_settings);
				}

				if (position != null) {
					locationPref.setSummary(position);
				} else {
					locationPref.setSummary("");
				}
			}
		}

		// An active sleep mode shows the on image plus either the auto label or the four stored
		// times filled into the format. An inactive one shows the off image and no text.
		if (p.getKey().equalsIgnoreCase("SleepMode") && p instanceof ImageSwitchPreference) {
			ImageSwitchPreference sleepModePref = (ImageSwitchPreference) p;
			if (devicePreference != null) {
				if (devicePreference.getBoolean("sleepMode", false)) {
					sleepModePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_on));
					boolean autoSleepMode = devicePreference.getBoolean("sleepAuto", false);
					String sleepTime = getActivity().getString(R.string.device_setting_sleep_time_formatter);

					if (autoSleepMode) {
						sleepTime = getActivity().getString(R.string.device_setting_sleep_light_auto);
					} else {
						sleepTime = String.format(sleepTime, devicePreference.getInt("sleepFromHour", 20), devicePreference.getInt("sleepFromMinute", 0), devicePreference.getInt("sleepFinishHour", 8), devicePreference.getInt("sleepFinishMinute", 0));
					}
					sleepModePref.setSummary(sleepTime);
				} else {
					sleepModePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
					sleepModePref.setSummary("");
				}
			}
		}

		if (p.getKey().equalsIgnoreCase("EddyStone")) {
			String summary = "";
			// The summary checks run in order: firmware support, then account, then device id,
			// then the stored JSON. Only the last can show the chosen type, and a type not in the
			// map shows the "none" label.
			if (!isEddyStoneSupport()) {
				summary = getActivity().getString(R.string.preference_need_fw_upgrade);
			} else if (userId == null) {
				summary = getActivity().getString(R.string.aop_user_account_unauth);
			} else if (aopDeviceName == null || aopDeviceName.length() == 0) {
				summary = getActivity().getString(R.string.preference_need_wifi_settings);
			} else
			if (devicePreference != null) {
				try {
					JSONObject jsonEddyStone = new JSONObject(devicePreference.getString("eddystone", "{}"));
					if (jsonEddyStone.has("broadcast") && jsonEddyStone.has("url_type")) {
						String broadcast = jsonEddyStone.getString("broadcast");
						String url_type = jsonEddyStone.getString("url_type");

						if (broadcast.equalsIgnoreCase("on") && !url_type.equalsIgnoreCase("none")) {
							if (MAP_EDDYSTONE_TYPE_STRING.containsKey(url_type)) {
								summary = getString(R.string.preference_eddystone_options_device);
								summary = getString(MAP_EDDYSTONE_TYPE_STRING.get(url_type));
							} else {
								summary = getString(MAP_EDDYSTONE_TYPE_STRING.get("none"));
							}
						} else {
							summary = getString(MAP_EDDYSTONE_TYPE_STRING.get("none"));
						}
					}
				} catch (Exception ex) {
				}
			}
			p.setSummary(summary);
		}


		if (p.getKey().equalsIgnoreCase("UpdateNow")) {
            // A Wi-Fi version older than WifiBaseVersion, once the device has reported its
            // versions, requests a forced upgrade and closes this screen when that finishes. The
            // row is not updated.
            if (wifiVersion != null && this.device.versionGet && WifiBaseVersion.compareToIgnoreCase(wifiVersion) > 0) {
				DeviceActivity.requestUpgrade(parent, new DeviceActivity.RequestCallback() {
					@Override
					public void finish() {
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				});
				return;
			}
			String formmat = getActivity().getResources().getString(R.string.preference_version_format);
			String bleVersion = device.getProperty("firmwareVersion", true);
			if (bleVersion == null || bleVersion.length() == 0) {
				bleVersion = getActivity().getResources().getString(R.string.preference_device_version_unknown);
			}

			String wifiVersion = this.wifiVersion;
			if (wifiVersion == null || wifiVersion.length() == 0) {
				wifiVersion = getActivity().getResources().getString(R.string.preference_device_version_unknown);
			}

			String summaryTitle = getActivity().getResources().getString(R.string.preference_device_upgrade_title);
			String newVersion = "false";
			String latestBleVersion = devicePreference.getString("latestBleVersion", null);

			// A stored latestBleVersion newer than the device's adds a red star to the title and
			// marks a new version.
			if (latestBleVersion != null && latestBleVersion.length() > 0 && bleVersion != null && bleVersion.length() > 0 && latestBleVersion.compareToIgnoreCase(bleVersion) > 0) {
				summaryTitle += "<small><font color=\"#FF0000\"><sup>*</sup></font></small>";
				newVersion = "true";
			}

			// If the BLE check found nothing, a Wi-Fi version below the base also sets the star.
			if (newVersion.equalsIgnoreCase("false") && this.wifiVersion != null && WifiBaseVersion.compareToIgnoreCase(this.wifiVersion) > 0) {
				summaryTitle += "<small><font color=\"#FF0000\"><sup>*</sup></font></small>";
				newVersion = "true";
			}

			// The "newVersion" flag is written only when it changes, avoiding a store write on
			// every refresh.
			if (!devicePreference.getString("newVersion", newVersion).equalsIgnoreCase(newVersion)) {
				SharedPreferences.Editor ed = devicePreference.edit();
				ed.putString("newVersion", newVersion);
				ed.apply();
			}

			p.setTitle(summaryTitle);
			String summary = String.format(formmat, bleVersion, wifiVersion);
			logHelper(Log.INFO, "Summary:" + summary);
			p.setSummary(summary);
		}

		if (p.getKey().equalsIgnoreCase("ModelName")) {
			p.setSummary(device.getProperty("displayName"));
		}
	}

	/**
	 * Enables the device-bound rows to match the connection. Location and EddyStone depend on
	 * account and Wi-Fi binding instead, with EddyStone also needing firmware support. EddyStone
	 * and UpdateNow are refreshed at the end because their state depends on these values.
	 */
	private void enableDeviceSetting(boolean connected) {
		enablePreference("LightLevel", connected);
		enablePreference("SoundNotification", connected);
		enablePreference("UpdateNow", connected);
		enablePreference("EasySetup", connected);
		enablePreference("SleepMode", connected);

		if (userId == null || wifiMac == null || aopDeviceName == null || aopDeviceName.length() == 0) {
			enablePreference("Location", false);
			enablePreference("EddyStone", false);
		} else {
			enablePreference("Location", true);
			enablePreference("EddyStone", isEddyStoneSupport());
		}

		updatePrefSummary(findPreference("EddyStone"));
		updatePrefSummary(findPreference("UpdateNow"));
	}

	/**
	 * Keys missing from the screen, such as an EddyStone row that was removed, are skipped.
	 */
	void enablePreference(String key, boolean enable) {
		Preference preference = findPreference(key);
		if (preference != null) {
			preference.setEnabled(enable);
		}
	}

	/**
	 * Saves the new name locally with a push-pending flag, then sends it to the server only when
	 * signed in and bound to a Wi-Fi MAC. Otherwise the name stays local until onResume finds the
	 * flag.
	 */
	private void updateDeviceName(String name) {
		logHelper(Log.DEBUG, "updateLocalDeviceName");
		updateLocalDeviceName(name);

        SharedPreferences aopAccountPreferences = getActivity().getSharedPreferences("AOP_ACCOUNT", Activity.MODE_MULTI_PROCESS);
        String userId = aopAccountPreferences.getString("userId", null);
        if (userId == null) {
			logHelper(Log.DEBUG,"Not AOP user, Rename local device");
        } else {
            String wifiMac = devicePreference.getString("WifiMac", null);
            if (wifiMac == null) {
				logHelper(Log.DEBUG,"Not bind, Rename local device");
            } else {
                DeviceActivity.saveDevice(context, macAddress);
            }
        }
    }

	 private void updateLocalDeviceName(String name) {
		LOG.info(String.format("updateLocalDeviceName %s (%s)", macAddress, name));
		Log.i(TAG, String.format("updateLocalDeviceName %s (%s)", macAddress, name));
		SharedPreferences devicePref = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
		SharedPreferences.Editor mEditor = devicePref.edit();
		mEditor.putString("name", name);
		// The flag makes onResume push the name again if the server save has not happened.
		mEditor.putBoolean("NeedPushWifiCong2Server", true);
		mEditor.apply();
		updatePrefSummary(findPreference("ConnectionStatus"));
	}

	/**
	 * Dialog for editing the device's display name. Save passes a non-empty name back to the
	 * fragment and always closes the dialog.
	 */
	public static class RenameDialog extends DialogFragment {
		/**
		 * Static, so every RenameDialog shares the fragment given to the latest newInstance call.
		 */
		static DevicePreferenceFragment parent;

		public static RenameDialog newInstance(String macAddress, String defaultName, DevicePreferenceFragment _parent) {
			RenameDialog frag = new RenameDialog();
			Bundle args = new Bundle();
			args.putString("mac", macAddress);
			args.putString("defaultName", defaultName);
			frag.setArguments(args);
			parent = _parent;
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String macAddress = getArguments().getString("mac");
			String defaultName = getArguments().getString("defaultName");
			SharedPreferences devicePreferences = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
			String deviceName = devicePreferences.getString("name", "");
			// An empty stored name shows the default passed in, which the caller sets to the name
			// or MAC.
			if (deviceName == null || deviceName.length() == 0) {
				deviceName = defaultName;
			}

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_rename, null);
			final EditText inputName = (EditText) view.findViewById(R.id.textview_device_alias);
			Button btnSave = (Button) view.findViewById(R.id.device_alias_save);
			btnSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String name = inputName.getText().toString();
					if (name != null && name.length() > 0) {
						if (parent != null) {
							parent.updateDeviceName(name);
						}
					}

					dismiss();
				}
			});

			inputName.setText(deviceName);
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setView(view);
			return builer.create();
		}
	}

	/**
	 * Dialog for the sleep schedule: an on/off switch, auto or manual mode, from and finish times
	 * on one shared time picker with two tabs, and an optional light-level bar. Save reports
	 * everything through Callback, and the caller decides whether to store it.
	 */
	public static class SleepModeDialog extends DialogFragment {

		ImageCheckBoxView checkSleepMode;
		RadioButton checkSleepAuto;
		Button buttonSave;
		public int deviceSettingSleepFromHour;
		public int deviceSettingSleepFromMinute;
		public int deviceSettingSleepFinishHour;
		public int deviceSettingSleepFinishMinute;
		CheckedTextView deviceSettingSleepFromTab;
		CheckedTextView deviceSettingSleepFinishTab;
		TimePicker timePicker;
		/**
		 * Which tab the picker is editing: -1 for the start time, 1 for the finish time, 0 before
		 * the first tab is chosen.
		 */
		public int currentTimePicker = 0;
		SharedPreferences devicePreferences;
		R2SeekBar seekBarLux;
		RadioButton checkSleepManual;

		public static SleepModeDialog newInstance(String macAddress, Callback callback) {
			SleepModeDialog dialog = new SleepModeDialog();
			Bundle bundle = new Bundle();
			bundle.putString("mac", macAddress);
			dialog.setArguments(bundle);
			dialog.setCallback(callback);

			return dialog;
		}

		/**
		 * Switches the shared picker between tabs. It first saves the picker's time into the tab
		 * being left, then loads the new tab's time and highlights it. Choosing the current tab
		 * does nothing.
		 */
		public void timePickerTabChanged(int tab) {
			int focus = getResources().getColor(R.color.beltaria_chart_range_selected);
			int default_color = getResources().getColor(R.color.beltaria_chart_range_not_selected);

			if (currentTimePicker != tab) {
				if (currentTimePicker == 1) {
					deviceSettingSleepFinishHour = timePicker.getCurrentHour();
					deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
				} else if (currentTimePicker == -1) {
					deviceSettingSleepFromHour = timePicker.getCurrentHour();
					deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
				}

				currentTimePicker = tab;

				deviceSettingSleepFinishTab.setChecked(false);
				deviceSettingSleepFromTab.setChecked(false);
				deviceSettingSleepFinishTab.setTextColor(default_color);
				deviceSettingSleepFromTab.setTextColor(default_color);

				if (currentTimePicker == 1) {
					timePicker.setCurrentHour(deviceSettingSleepFinishHour);
					timePicker.setCurrentMinute(deviceSettingSleepFinishMinute);
					deviceSettingSleepFinishTab.setChecked(true);
					deviceSettingSleepFinishTab.setTextColor(focus);
				} else if (currentTimePicker == -1) {
					timePicker.setCurrentHour(deviceSettingSleepFromHour);
					timePicker.setCurrentMinute(deviceSettingSleepFromMinute);
					deviceSettingSleepFromTab.setChecked(true);
					deviceSettingSleepFromTab.setTextColor(focus);
				}
			}
		}

		/**
		 * Brings the controls in line with the switch and auto choice. The two radio buttons are
		 * kept opposite, the lux bar is live only when enabled and auto, and the tabs and picker
		 * only when enabled and manual.
		 */
		void enableSleepMode(boolean enable, boolean auto) {
			if (checkSleepMode != null) {
				// Each setChecked runs only when the state differs, which avoids firing change
				// listeners that call back into this method.
				if (checkSleepMode.isChecked() && !enable) {
					checkSleepMode.setChecked(enable);
				}

				if (!checkSleepMode.isChecked() && enable) {
					checkSleepMode.setChecked(enable);
				}
			}

			if (checkSleepAuto != null) {
				checkSleepAuto.setEnabled(enable);
				if (checkSleepAuto.isChecked() && !auto) {
					checkSleepAuto.setChecked(auto);
				}

				if (!checkSleepAuto.isChecked() && auto) {
					checkSleepAuto.setChecked(auto);
				}
			}

			if (seekBarLux != null) {
				seekBarLux.setEnabled(enable && checkSleepAuto.isChecked());
			}

			if (checkSleepManual != null) {
				checkSleepManual.setEnabled(enable);
				if (checkSleepManual.isChecked() && auto) {
					checkSleepManual.setChecked(!auto);
				}

				if (!checkSleepManual.isChecked() && !auto) {
					checkSleepManual.setChecked(!auto);
				}
			}

			if (deviceSettingSleepFromTab != null) {
				deviceSettingSleepFromTab.setEnabled(enable && !auto);
			}

			if (deviceSettingSleepFinishTab != null) {
				deviceSettingSleepFinishTab.setEnabled(enable && !auto);
			}

			if (timePicker != null) {
				timePicker.setEnabled(enable && !auto);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String macAddress = getArguments().getString("mac");
			devicePreferences = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_setting_sleep_mode_setting, null);

			if (devicePreferences != null) {
				checkSleepMode = (ImageCheckBoxView) view.findViewById(R.id.device_sleep_mode);
				if (checkSleepMode != null) {
					checkSleepMode.setChecked(devicePreferences.getBoolean("sleepMode", false));
				}

				checkSleepAuto = (RadioButton) view.findViewById(R.id.device_sleep_mode_auto);
				if (checkSleepAuto != null) {
					checkSleepAuto.setChecked(devicePreferences.getBoolean("sleepAuto", false));
				}

				checkSleepManual = (RadioButton) view.findViewById(R.id.device_sleep_mode_manual);
				if (checkSleepManual != null) {
					checkSleepManual.setChecked(!devicePreferences.getBoolean("sleepAuto", false));
				}

				buttonSave = (Button) view.findViewById(R.id.device_setting_sleep_save);
				if (buttonSave != null) {
					buttonSave.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mCallback != null) {
								// The tab being edited is read from the picker before saving,
								// because tab values are stored only when switching tabs.
								if (currentTimePicker == 1) {
									deviceSettingSleepFinishHour = timePicker.getCurrentHour();
									deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
								} else if (currentTimePicker == -1) {
									deviceSettingSleepFromHour = timePicker.getCurrentHour();
									deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
								}

								// The lux bar is zero-based and the lux value starts at 1:
								// progress 2 is sent as lux 3.
								mCallback.done(checkSleepMode.isChecked(), checkSleepAuto.isChecked(), deviceSettingSleepFromHour, deviceSettingSleepFromMinute, deviceSettingSleepFinishHour, deviceSettingSleepFinishMinute, seekBarLux.getProgress() + 1);
							}

							dismiss();
						}
					});
				}

				Button buttonDecline = (Button) view.findViewById(R.id.dialog_button_decline);
				if (buttonDecline != null) {
					buttonDecline.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismiss();
						}
					});
				}

				// Stored times default to 20:00 to 08:00 when unset.
				deviceSettingSleepFromHour = devicePreferences.getInt("sleepFromHour", 20);
				deviceSettingSleepFromMinute = devicePreferences.getInt("sleepFromMinute", 0);
				deviceSettingSleepFinishHour = devicePreferences.getInt("sleepFinishHour", 8);
				deviceSettingSleepFinishMinute = devicePreferences.getInt("sleepFinishMinute", 0);

				timePicker = (TimePicker) view.findViewById(R.id.device_sleep_time_picker);
				deviceSettingSleepFromTab = (CheckedTextView) view.findViewById(R.id.device_setting_sleep_from_tab);
				deviceSettingSleepFinishTab = (CheckedTextView) view.findViewById(R.id.device_setting_sleep_finish_tab);

				if (timePicker != null) {
					timePicker.setIs24HourView(true);
				}
				if (timePicker != null && deviceSettingSleepFromTab != null && deviceSettingSleepFinishTab != null) {
					deviceSettingSleepFromTab.setClickable(true);
					deviceSettingSleepFromTab.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							timePickerTabChanged(-1);
						}
					});
					deviceSettingSleepFinishTab.setClickable(true);
					deviceSettingSleepFinishTab.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							timePickerTabChanged(1);
						}
					});
					// Opening on the start tab loads the start time into the picker.
					timePickerTabChanged(-1);
				}
			}


			if (checkSleepMode != null) {
				checkSleepMode.setOnCheckedChangeListener(new ImageCheckBoxView.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(View buttonView, boolean isChecked) {
						enableSleepMode(checkSleepMode.isChecked(), checkSleepAuto.isChecked());
					}
				});
			}

			if (checkSleepAuto != null) {
				checkSleepAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						enableSleepMode(checkSleepMode.isChecked(), checkSleepAuto.isChecked());
					}
				});
			}

			if (checkSleepManual != null) {
				checkSleepManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						enableSleepMode(checkSleepMode.isChecked(), !checkSleepManual.isChecked());
					}
				});
			}

			if (mCallback != null) {
				seekBarLux = (R2SeekBar) view.findViewById(R.id.device_sleep_mode_light_level);
				if (mCallback.supportLightLux()) {
					// Stored lux 3 shows as progress 2. Without lux support, the whole light-level
					// row is hidden.
					seekBarLux.setProgress(devicePreferences.getInt("sleepLux", DEFAULT_SLEEP_LUX) - 1);
				} else {
					view.findViewById(R.id.device_sleep_mode_light_level_rl).setVisibility(View.GONE);
				}
			}

			// Applies the loaded states once, because setting them above happened before the
			// listeners were attached.
			enableSleepMode(checkSleepMode.isChecked(), checkSleepAuto.isChecked());
			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setView(view);
			return builer.create();
		}

		///================Sleep Mode Dialog=========
		public interface Callback {
			public boolean supportLightLux();
			public void done(boolean checkSleepMode, boolean checkSleepAutoChecked, int deviceSettingSleepFromHour, int deviceSettingSleepFromMinute, int deviceSettingSleepFinishHour, int deviceSettingSleepFinishMinute, int deviceLux);
		}

		Callback mCallback;

		public void setCallback(Callback callback) {
			mCallback = callback;
		}
	}

	/**
	 * Dialog for choosing the EddyStone broadcast type, with a URL field shown only for the
	 * proprietory type. It fills in the stored choice, checks the URL on save, and reports the
	 * type string and raw URL text through Callback.
	 */
	public static class EddyStoneDialog extends DialogFragment {

		RadioGroup grGroup;
		Button buttonSave;
		EditText etURL;
		ViewGroup vgURL;
		int originerSelected = -1;
		R2Activity activity;

		public static EddyStoneDialog newInstance(String macAddress, R2Activity _activity, Callback callback) {
			EddyStoneDialog dialog = new EddyStoneDialog();
			Bundle bundle = new Bundle();
			bundle.putString("mac", macAddress);
			dialog.setArguments(bundle);
			dialog.setCallback(callback);
			dialog.activity = _activity;

			return dialog;
		}

		SharedPreferences devicePreference;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String macAddress = getArguments().getString("mac");
			devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_setting_eddystone_setting, null);
			grGroup = (RadioGroup) view.findViewById(R.id.preference_device_eddystone_options);
			vgURL = (ViewGroup) view.findViewById(R.id.preference_device_eddystone_group);
			etURL = (EditText) view.findViewById(R.id.exitText_eddytone_url);

			// Starts at "none" with the URL hidden. The stored choice below overrides this only
			// when broadcast is on and the type is not "none".
			grGroup.check(R.id.preference_device_eddystone_option_none);
			vgURL.setVisibility(View.GONE);
			grGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					vgURL.setVisibility(View.GONE);
					if (checkedId == R.id.preference_device_eddystone_option_proprietory) {
						vgURL.setVisibility(View.VISIBLE);
					}
				}
			});

			if (devicePreference != null) {
				try {
					JSONObject jsonEddyStone = new JSONObject(devicePreference.getString("eddystone", "{}"));
					if (jsonEddyStone.has("broadcast") && jsonEddyStone.has("url_type")) {
						String broadcast = jsonEddyStone.getString("broadcast");
						String url_type = jsonEddyStone.getString("url_type");

						if (broadcast.equalsIgnoreCase("on") && !url_type.equalsIgnoreCase("none")) {
							int selectedId = R.id.preference_device_eddystone_option_none;
							if (MAP_EDDYSTONE_TYPE.containsKey(url_type)) {
								selectedId = MAP_EDDYSTONE_TYPE.get(url_type);
							}
							grGroup.check(selectedId);

							if (jsonEddyStone.has("url")) {
								String url = jsonEddyStone.getString("url").toLowerCase();
								if (url.startsWith("https://")) {
									url = url.substring(8);
								}

								if (url.startsWith("http://")) {
									url = url.substring(7);
								}
								etURL.setText(url);
							}
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			buttonSave = (Button) view.findViewById(R.id.device_setting_eddystone_save);
			if (buttonSave != null) {
				buttonSave.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String type;
						int selectedId = grGroup.getCheckedRadioButtonId();
						if (selectedId == R.id.preference_device_eddystone_option_proprietory) {
							String url = etURL.getText().toString();
							url = "https://" + url;
							if (!Patterns.WEB_URL.matcher(url).matches()) {
								Toast.makeText(activity, R.string.preference_device_eddystone_need_url, Toast.LENGTH_SHORT).show();
								etURL.requestFocus();
								return;
							}
						}

						if (mCallback != null) {
							type = "none";
							// Reverse lookup from radio id to type string; an id with no entry
							// stays "none".
							for (Map.Entry<String, Integer> entry : MAP_EDDYSTONE_TYPE.entrySet()) {
								if (entry.getValue() == selectedId) {
									type = entry.getKey();
								}
							}

							// The URL is passed as typed, without the scheme added during the
							// check.
							mCallback.done(type, etURL.getText().toString());
						}

						dismiss();
					}
				});
			}

			Button buttonDecline = (Button) view.findViewById(R.id.dialog_button_decline);
			if (buttonDecline != null) {
				buttonDecline.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
			}

			AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
			builer.setView(view);
			return builer.create();
		}

		///================EddyStone Dialog=========
		public interface Callback {
			public void done(String type, String url);
		}

		Callback mCallback;

		public void setCallback(Callback callback) {
			mCallback = callback;
		}
	}

	/**
	 * Each of these wrappers forwards to the host activity and does nothing while parent is null,
	 * so callers need no null checks.
	 */
	public void showAlertDialog(int resId, OnClickListener clickListener, OnClickListener cancelListener) {
		if (parent != null) {
			parent.showAlertDialog(resId, clickListener, cancelListener);
		}
	}

	public void showAlertDialog(int resId, int icon, OnClickListener clickListener, OnClickListener cancelListener) {
		if (parent != null) {
			parent.showAlertDialog(resId, icon, clickListener, cancelListener);
		}
	}

	public void showAlertDialog(String message, int icon, OnClickListener clickListener, OnClickListener cancelListener) {
		if (parent != null) {
			parent.showAlertDialog(message, icon, clickListener, cancelListener);
		}
	}

	public void dismissDialog() {
		if (parent != null) {
			parent.dismissDialog();
		}
	}

	public void showAlertDialog(String message, OnClickListener clickListener, OnClickListener cancelListener) {
		if (parent != null) {
			parent.showAlertDialog(message, clickListener, cancelListener);
		}
	}

	public void showProgressDialog(int res) {
		if (parent != null) {
			parent.showProgressDialog(res);
		}
	}

	public void setOnProgressCancel(DialogInterface.OnCancelListener listener) {
		if (parent != null) {
			parent.setOnProgressCancel(listener);
		}
	}

	public void showProgressDialog(int res, int progress) {
		if (parent != null) {
			parent.showProgressDialog(res, progress);
		}
	}

	public void showProgressDialog(String message) {
		if (parent != null) {
			parent.showProgressDialog(message);
		}
	}

	public void showProgressDialog(String message, int progress) {
		if (parent != null) {
			parent.showProgressDialog(message, progress);
		}
	}

	public void dismissProgressDialog() {
		if (parent != null) {
			parent.dismissProgressDialog();
		}
	}

	/**
	 * True only during the Wi-Fi request, the Wi-Fi polling and the BLE transfer, the steps where
	 * work is running outside this screen.
	 */
	public boolean isBusy() {
		return upgradeStep == FirmwareUpgradeStpes.REQ_WIFI_UPGRADE || upgradeStep == FirmwareUpgradeStpes.CHK_WIFI_UPGRADE || upgradeStep == FirmwareUpgradeStpes.REQ_BLE_UPGRADE;
	}

	/**
	 * Steps of updateFirmware in order. Only STOP is negative, which is what updateFirmware tests
	 * to stay idle.
	 */
	public enum FirmwareUpgradeStpes
	{
		STOP(-1),
		INIT(0),
		OTA_FILE_PICK(1),
		CHECK_BLE_VERSION(2),
		CHECK_WIFI_VERSION(3),
		CONFIRM_DIALOG(4),
		REQ_WIFI_UPGRADE(5),
		CHK_WIFI_UPGRADE(6),
		DOWNLOAD_BLE_FIRMWARE(7),
		REQ_BLE_UPGRADE(8),
		DONE(9);



		public int getValue() {
			return value;
		}

		private final int value;

		FirmwareUpgradeStpes(int value) {
			this.value = value;
		}
	}

    /**
     * Starts the Wi-Fi setup. Except on the very first run, showMessage first shows a reset
     * warning whose accept re-enters without the message. Without an account it opens sign-in and
     * keeps triggerWifiSetting set so onActivityResult returns here. With an account it opens
     * EasySetupActivity using the SSID the device reports.
     */
    public void gotoWifiSettingActivity(boolean showMessage) {
        logHelper(Log.INFO, "gotoWifiSettingActivity-warningDialog---" + String.valueOf(showMessage));
		boolean firstRun = devicePreference.getBoolean("WIFI_FIRST_RUN", true);
		if (showMessage && !firstRun) {
			String message = getResources().getString(R.string.preference_device_reset_wifi);
			message += "\r\n";
			message += getResources().getString(R.string.wifi_5g_not_support);
			showAlertDialog(message, R.drawable.img_start_setup, new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoWifiSettingActivity(false);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					triggerWifiSetting = false;
				}
			});
		} else {
			// The first run is marked as done, so later runs with showMessage show the warning.
			if (firstRun) {
				SharedPreferences.Editor mEditor = devicePreference.edit();
				mEditor.putBoolean("WIFI_FIRST_RUN", false);
				mEditor.apply();
			}

			triggerWifiSetting = false;
			final Activity activity = getActivity();
			if (activity != null) {
				// The dialog is created once and its layout is reset on every call.
				if (mAlertDialog == null) {
					mAlertDialog = new Dialog(activity, R.style.AirPlanDialog);
				}


				if (mAlertDialog != null) {
					mAlertDialog.setContentView(R.layout.dialog_r2_template);
					mAlertDialog.findViewById(R.id.dialog_button_accept).setClickable(true);
					mAlertDialog.findViewById(R.id.dialog_button_decline).setClickable(true);
				}
				
				((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);

				if (userId == null) {
					triggerWifiSetting = true;
					LOG.info("AOP logined with userId:" + userId);
					final Intent i = new Intent(context, AopAccountActivity.class);
					getActivity().startActivityForResult(i, AopAccountActivity.ACTIVITY_RESULT_AOP_LOGIN);
				} else {
					String ssid = device.getWifiSSIDFromMac();
					// No SSID from the device means setup cannot start, and the reset message is
					// shown instead.
					if (ssid == null || ssid.length() == 0) {
						logHelper(Log.ERROR, "No Wifi SSID");
						showAlertDialog(R.string.preference_device_reset_wifi, null, null);
					} else {
						Intent i = new Intent(activity, EasySetupActivity.class);
						try {
							Bundle data = new Bundle();
							data.putString("macAddress", macAddress);
							data.putString("wifiVersion", wifiVersion);
							data.putString("ssid", ssid);
							i.putExtras(data);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							dismissProgressDialog();
						} catch (Exception ex) {
						}
					}
				}
			}
		}
    }

    /**
     * After sign-in it reloads the user id and resumes the pending Wi-Fi setup or firmware update.
     * A cancelled sign-in clears both flags first, so nothing resumes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (requestCode) {
            case AopAccountActivity.ACTIVITY_RESULT_AOP_LOGIN:
                if (resultCode == Activity.RESULT_CANCELED) {
                    triggerWifiSetting = false;
                    triggerFWUpdate = false;
                }

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AOP_ACCOUNT", Activity.MODE_MULTI_PROCESS);
                userId = sharedPreferences.getString("userId", null);
                if (triggerWifiSetting) {
                    gotoWifiSettingActivity(false);
                }
                if (triggerFWUpdate) {
                    updateFirmware();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the Wi-Fi MAC and the new device id under "WifiName" and "aopDeviceId", marks the
     * data as pending a push, and saves the binding on the server with "y". Only a 200 reply
     * clears the pending flag; otherwise onResume retries through DeviceActivity.saveDevice.
     */
    void onEasySetupFinish(String deviceId) {
		logHelper(Log.INFO, "onEasySetupFinish:" + deviceId);
		wifiMac = device.getWifiMac();
		SharedPreferences.Editor mEditor = devicePreference.edit();
		mEditor.putString("WifiMac", wifiMac);
		mEditor.putString("WifiName", deviceId);
		mEditor.putString("aopDeviceId", deviceId);
		mEditor.putBoolean("NeedPushWifiCong2Server", true);
		mEditor.apply();

		String displayName = devicePreference.getString("name", null);
		BeltariaService.saveDevice(context, userId, displayName, wifiMac, macAddress, deviceId, "y", null, new ServiceCallback() {
			@Override
			public void onCommandDone(int responseCode, String strResponse) {
				if (responseCode == 200) {
					try {
						SharedPreferences.Editor mEditor = devicePreference.edit();
						mEditor.putBoolean("NeedPushWifiCong2Server", false);
						mEditor.apply();
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	/**
	 * Background step logs and returns 0. onPostExecute treats a non-zero code as a string
	 * resource id for an alert, and cancelling the progress dialog cancels the task and goes back
	 * to CONFIRM_DIALOG.
	 */
	private class RetriveAOPDeviceTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... arg0) {
			logHelper(Log.INFO, "RetriveAOPDeviceTask-doInBackground." + aopDeviceName);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer code) {
			dismissProgressDialog();

			if (code != 0) {
				showAlertDialog(code, null, null);
			}
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.waiting_byoc_data);
			setOnProgressCancel(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (retriveAOPDeviceTask != null) {
						retriveAOPDeviceTask.cancel(true);
						retriveAOPDeviceTask = null;
					}

					upgradeStep = FirmwareUpgradeStpes.CONFIRM_DIALOG;
					updateFirmware();
				}
			});
		}
	}

	/**
	 * Returns 0, so onPostExecute moves the update on to CHK_WIFI_UPGRADE polling.
	 */
	private class RequestAOPDeviceUpgradeTask extends AsyncTask<Object, Object, Integer> {
		@Override
		protected Integer doInBackground(Object... arg0) {
			logHelper(Log.INFO, "RequestAOPDeviceUpgradeTask-doInBackground");

			return 0;
		}

		@Override
		protected void onPostExecute(Integer code) {
			dismissProgressDialog();

			if (code != 0) {
				showAlertDialog(code, null, null);
			} else {
				upgradeStep = FirmwareUpgradeStpes.CHK_WIFI_UPGRADE; //Monitor until version updated.
				updateFirmware();
			}
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.waiting_byoc_data);
		}
	}

	/**
	 * Returns 0, so onPostExecute clears the "wifiUpgrade" flag and moves the update on to
	 * DOWNLOAD_BLE_FIRMWARE.
	 */
	private class CheckAOPDeviceUpgradeStatusTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... arg0) {
			logHelper(Log.INFO, "CheckAOPDeviceUpgradeStatusTask-doInBackground");

			return 0;
		}

		@Override
		protected void onPostExecute(Integer code) {
			logHelper(Log.INFO, "CheckAOPDeviceUpgradeStatusTask-onPostExecute");

			dismissProgressDialog();

			if (code != 0) {
				showAlertDialog(code, null, null);
			} else {
				SharedPreferences.Editor mEditor = devicePreference.edit();
				mEditor.putBoolean("wifiUpgrade", false);
				mEditor.apply();

				upgradeStep = FirmwareUpgradeStpes.DOWNLOAD_BLE_FIRMWARE;
				updateFirmware();
			}
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.check_wifi_upgrade);
		}
	}

	/**
	 * Returns 0, after which onPostExecute saves the binding on the server with an empty name,
	 * empty BLE MAC and "n". A 200 reply clears the local binding and closes the screen; any other
	 * reply shows a network alert.
	 */
	private class RequestAOPDeviceUnlinkTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... arg0) {
			logHelper(Log.INFO, "RequestAOPDeviceUnlinkTask-doInBackground." + aopDeviceName);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer code) {
			dismissProgressDialog();

			if (code != 0) {
				showAlertDialog(code, null, null);
			} else {
                if (getActivity() != null) {
                    showProgressDialog(R.string.waiting_byoc_data);
                    BeltariaService.saveDevice(getActivity(), userId, "", wifiMac, "", "", "n", null, new ServiceCallback() {
                        @Override
                        public void onCommandDone(int responseCode, String strResponse) {
                            parent.dismissProgressDialog();
                            if (responseCode == 200) {
                                SharedPreferences.Editor mEditor = devicePreference.edit();
                                mEditor.putBoolean("connect", false);
                                mEditor.putBoolean("bind", false);
                                mEditor.putBoolean("bluetoothOnly", false);
                                mEditor.remove("values");
                                mEditor.putLong("historyFrom", -1);
                                mEditor.apply();

                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                if (getActivity() != null) {
                                    showAlertDialog(R.string.server_notwork_unavailable, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dismissDialog();
                                        }
                                    }, null);
                                }
                            }
                        }
                    });
                }
			}
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.waiting_byoc_data);
		}
	}

    private static final String DEVICE_CLASS_NAME = "IotModule";

    /**
     * Used only to log the server's device tick as a local date and time.
     */
    SimpleDateFormat formatterDatetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Time of the accepted Wi-Fi OTA request, in milliseconds; the polling step measures its
     * 600-second limit from here.
     */
    long tickRequestOTA = 0;
    /**
     * Latest server record for this device, reduced to its "sensors" object when present, filled
     * in asynchronously by updateFirmware.
     */
    JSONObject jsonDevice = null;

    /**
     * Fires 20 seconds after calibration starts unless calibrateDone removes it first, and reports
     * failure.
     */
    Runnable runnableCO2Timeout = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
			Toast.makeText(parent, R.string.preference_title_device_calibration_failed, Toast.LENGTH_LONG).show();
		}
	};


    /**
     * After the ten-tap trigger, asks to confirm CO2 calibration on a connected device that
     * supports it. Confirming needs external power: with it, progress and the timeout start and
     * the command is sent; without it, an alert explains. isCalibrating blocks tap counting while
     * the question is open.
     */
    private void calibrateCo2() {
		if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED && isCO2CalibrateSupport()) {
			isCalibrating = true;
			showAlertDialog(R.string.preference_device_co2_calibration_message, new OnClickListener() {
				@Override
				public void onClick(View view) {
					isCalibrating = false;
                    if (device.isPowerPlug()) {
						showProgressDialog(R.string.preference_title_device_calibration_start);
						handler.postDelayed(runnableCO2Timeout, DEVICE_CALIBRATE_TIMEOUT);
						device.sensorCalibrate("CO2", sensorCalibrateCallback);
						device.executeCommand();
                    } else {
						showAlertDialog(R.string.preference_device_upgrade_nodc, new OnClickListener() {
							@Override
							public void onClick(View view) {
								dismissDialog();
							}
						}, null);
                    }
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View view) {
					isCalibrating = false;
					dismissDialog();
				}
			});
        }
    }

    boolean isCalibrating = false;
    /**
     * Handles only "CO2" results: it closes progress, cancels the timeout and shows success or
     * failure.
     */
    IOTBeltaRiaDevice.SensorCalibrateCallback sensorCalibrateCallback = new IOTBeltaRiaDevice.SensorCalibrateCallback() {
        @Override
        public void calibrateDone(String charactor, boolean result) {
            if (charactor.equalsIgnoreCase("CO2")) {
				dismissProgressDialog();
				handler.removeCallbacks(runnableCO2Timeout);
                if (parent != null) {
                    if (result) {
						Toast.makeText(parent, R.string.preference_title_device_calibration_success, Toast.LENGTH_LONG).show();
                    } else {
						Toast.makeText(parent, R.string.preference_title_device_calibration_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

	private boolean debugMode = false;
    private boolean fileOTAMode = false;

	private Preference eddyStonePreference;
	/**
	 * Devices whose display name is "AM100" need both a BLE version at or above
	 * R2VersionSupportEddyStone and a Wi-Fi version at or above WifiVersionSupportEddyStone; a
	 * null version fails. Every other display name passes. The comparison is lexicographic,
	 * ignoring case.
	 */
	private boolean isEddyStoneSupport() {
		boolean result = true;
		if ("AM100".equalsIgnoreCase(device.getProperty("displayName"))) {
			String fwVersion = device.getFWVersion();
			// The live version is preferred, and the stored firmwareVersion property covers the
			// time before the device reports one.
			if (fwVersion == null) {
				fwVersion = device.getProperty("firmwareVersion");
			}
			if (fwVersion == null || R2VersionSupportEddyStone.compareToIgnoreCase(fwVersion) > 0
					|| wifiVersion == null || WifiVersionSupportEddyStone.compareToIgnoreCase(wifiVersion) > 0) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Same check as isEddyStoneSupport without the Wi-Fi condition. It decides between the
	 * clock-based sleep command with lux and the plain one.
	 */
	private boolean isSleepModeClockSupport() {
		boolean result = true;
		if ("AM100".equalsIgnoreCase(device.getProperty("displayName"))) {
			String fwVersion = device.getFWVersion();
			if (fwVersion == null) {
				fwVersion = device.getProperty("firmwareVersion");
			}
			if (fwVersion == null || R2VersionSupportEddyStone.compareToIgnoreCase(fwVersion) > 0) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Calibration is offered for every display name except "AM100", compared ignoring case.
	 */
	private boolean isCO2CalibrateSupport() {
		return !"AM100".equalsIgnoreCase(device.getProperty("displayName"));
    }

    /**
     * Writes the message to both logcat and the file logger at the given Log level.
     */
    public static void logHelper(int level, String log) {
        // Levels other than the five listed are dropped without logging.
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, log);
                LOG.trace(log);
                break;
            case Log.DEBUG:
                Log.d(TAG, log);
				LOG.debug(log);
                break;
            case Log.INFO:
                Log.i(TAG, log);
				LOG.info(log);
                break;
            case Log.WARN:
                Log.w(TAG, log);
				LOG.warn(log);
                break;
            case Log.ERROR:
                Log.e(TAG, log);
				LOG.error(log);
                break;
        }
    }

    /**
     * Builds the screen from XML, loads the index-paired name and value arrays, and creates the
     * device object for the intent's MAC. It then attaches a listener to each row: rename,
     * connect, light, sleep, EddyStone, sound, unbind, Wi-Fi setup, location, update and
     * model-name taps.
     */
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate:");
		// The handler is created here, before any listener can post to it.
		handler = new Handler(getActivity().getMainLooper());
		context = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.preference_device);
		lightNames = getActivity().getResources().getStringArray(R.array.preference_device_light_names);
		lightValues = getActivity().getResources().getStringArray(R.array.preference_device_light_values);
		soundNotificationNames = getActivity().getResources().getStringArray(R.array.preference_device_notification_names);
		soundNotificationValues = getActivity().getResources().getStringArray(R.array.preference_device_notification_values);

		Intent intent = getActivity().getIntent();
		if (intent == null) {
			getActivity().finish(); //no intent!!
		}
		macAddress = intent.getStringExtra("macAddress");
		triggerWifiSetting = intent.getBooleanExtra("gotoWifiSetting", false);

        device = new IOTBeltaRiaDevice();
        device.setMac(macAddress);
        device.setWifiStatusCallback(wifiStatusCallback);
        device.setContext(context);

        // The store must be open before initSummary, which reads it for the light, sound, sleep
        // and version rows.
        devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Activity.MODE_MULTI_PROCESS);
        initSummary(getPreferenceScreen());

        findPreference("Rename").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                if (mRenameDialog != null) {
                    mRenameDialog.dismiss();
                }

                // A rename dialog still open is dismissed first, so only one is shown.
                mRenameDialog = RenameDialog.newInstance(macAddress, devicePreference.getString("name", macAddress), DevicePreferenceFragment.this);
                mRenameDialog.show(DevicePreferenceFragment.this.getActivity().getFragmentManager(), "dialog");

                return true;
            }
        });

		findPreference("ConnectionStatus").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A tap connects only from fully disconnected; it is ignored while connecting or
				// connected.
				if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
					tryConnectionDevice();
				}
				return true;
			}
		});

		// The new value is sent to the device at once, then stored, then the summary is refreshed.
		// Returning true lets the preference keep the value as well.
		findPreference("LightLevel").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				device.changeLightLevel(Byte.parseByte(value));
				device.executeCommand();

				SharedPreferences.Editor mEditor = devicePreference.edit();
				mEditor.putString("LightLevel", value);
				mEditor.apply();

				updatePrefSummary(preference);
				return true;
			}
		});

		ImageSwitchPreference sleepModePref = (ImageSwitchPreference) findPreference("SleepMode");
		if (sleepModePref != null) {
			sleepModePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showSleepModeConfiguration();
					return true;
				}
			});
		}

		eddyStonePreference = findPreference("EddyStone");
		if (eddyStonePreference != null) {
			eddyStonePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					jsonEddyStone = null;
					showEddyStoneConfiguration();
					return true;
				}
			});
		}

		// Hides EddyStone before any connection when the stored versions fail the check;
		// onConnectStateChanged may add it back.
		if (!isEddyStoneSupport() && eddyStonePreference != null) {
			PreferenceGroup pg = (PreferenceGroup) findPreference("PreferemceDevice");
			if (pg != null) {
				pg.removePreference(eddyStonePreference);
			}
		}
		

		findPreference("SoundNotification").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				device.changeSoundNotificationAlert(Byte.parseByte(value));
				device.executeCommand();

				SharedPreferences.Editor mEditor = devicePreference.edit();
				mEditor.putString("SoundNotification", value);
				mEditor.apply();

				updatePrefSummary(preference);
				return true;
			}
		});

		// Unbinding asks for confirmation first; the accept button runs unbindDevice.
		findPreference("UnbindDevice").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (parent != null) {
					parent.showAlertDialog(getString(R.string.preference_device_unbind_waring_message), new OnClickListener() {
						@Override
						public void onClick(View view) {
							unbindDevice();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissDialog();
						}
					});
				}
				return true;
			}
		});



        findPreference("EasySetup").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoWifiSettingActivity(true);

                return true;
            }
        });

        findPreference("Location").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), DeviceMapActivity.class);
                try {
                    intent.putExtra("macAddress", macAddress);
                    intent.putExtra("position", devicePreference.getString("position", ""));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ex) {

                }
                return true;
            }
        });

        // Every tap restarts the update from INIT and drops any earlier image or server data.
        findPreference("UpdateNow").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                upgradeStep = FirmwareUpgradeStpes.INIT;
                updateFirmware();
                return true;
            }
        });

		findPreference("ModelName").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Each tap on a connected device that supports calibration counts one and reposts
				// the 500 ms check, so only taps less than 500 ms apart build up a count.
				// Returning false lets other taps through unhandled.
				if (parent != null && device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
						if (isCO2CalibrateSupport() && !isCalibrating) {
								handler.removeCallbacks(multiClickRunnable);
								handler.postDelayed(multiClickRunnable, CO2_MULTICLICK_TIMEOUT);
								clickCount++;
								return true;
						}
				}
				return false;
			}
		});
	}

	RenameDialog mRenameDialog;

	/**
	 * Only FirmwareVersion changes are handled. The refresh is posted to the main handler because
	 * the device may report from another thread.
	 */
	@Override
	public void statusChange(String key, String value) {

        Log.d(TAG, "statusChange:" + key + "->" + value);
        if (key.equalsIgnoreCase("FirmwareVersion")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
					updatePrefSummary(findPreference("UpdateNow"));
                }
            });
        }
	}
}
