/*
 * Runs the pairing step of device setup: once a device name is committed with Next or the IME Done
 * action, it reads hardware info from the connected device, obtains a pairing token, and writes
 * that token with the name and stored user id back to the device. Each blocking step runs on its
 * own thread or service callback and reports through mHandler, whose switch starts the next step
 * on success. On failure it shows an error dialog with an optional Retry and re-enables name
 * entry. Per-step in-flight flags let the handler drop stale or repeated results. The token comes
 * from a cloud service when no password is held, or from SdkHelper with a password, and an HTTP
 * 401 from the service asks the user for one.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.airmonitor2.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.EasySetupHelper.HardwareInfo;
import com.galdador.aopR2.easysetup.SdkHelper;
import com.beltaria.services.BeltariaService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class IotDevicePairingFrag extends Fragment {
	private static final String TAG = IotDevicePairingFrag.class.getSimpleName();
	/**
	 * Debug-only suffixes appended to progress and error texts when EasySetupHelper.debug is set,
	 * naming the step that was running.
	 */
	private static final String CMD_GET_PAIRING_TOKEN = "\n(get pairing token)";
	private static final String CMD_GET_HARDWARE_INFO = "\n(get hardware info)";
	private static final String CMD_SET_PAIRING_TOKEN = "\n(set pairing token)";

	private View mRootView = null;
	private View mEnterDeviceNameView = null;
	private EditText mDeviceNameEditor = null;
	private TextView mNextBtn = null;
	private View mEnterPasscodeView = null;
	private TextView mEnterPasscodeTitle = null;
	/**
	 * Four single-character passcode boxes; PasscodeTextWatcher moves focus forward and
	 * mOnKeyListener joins them into mPassword on Enter.
	 */
	private EditText[] mPasscodeEditor = new EditText[4];
	private ProgressBar mPasscodeProgressBar = null;

	private EasySetupActivity mActivity = null;
	
	private SdkHelper mSdkHelper;

	/**
	 * Shared Cancel/OK action for error dialogs: it cancels pairing on the activity, hides the
	 * progress dialog and finishes the activity, ending setup rather than returning to name entry.
	 */
	private final android.content.DialogInterface.OnClickListener mCancelRetryListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mActivity.onCancelPairingDevice();
			mActivity.setProgressDialogEnable(false, null, null);
			mActivity.finish();
		}
	};

	private EasySetupHelper mEasySetupHelper = null;
	private HardwareInfo mHWInfo;
	private String mPassword = null;
	private String mDeviceName = null;
	/**
	 * In-flight flags, one per step. Each is set when its step starts and cleared by the handler
	 * when the matching result is taken, so a result that arrives with its flag false, such as a
	 * duplicate or one after the password dialog was cancelled, is logged and ignored.
	 */
	private boolean mIsGettingHardwareInfo = false;
	private boolean mIsGettingPairingToken = false;
	private boolean mIsSettingPairingToken = false;
	private String mPairingToken;
	/**
	 * What codes for mHandler; obj carries the step's result where there is one: a HardwareInfo, a
	 * token String, an error text, or a Boolean for the final write.
	 */
	private static final int MESSAGE_GET_HARDWARE_INFO_RESULT 	= 1;
	private static final int MESSAGE_GET_PARING_TOKEN_RESULT 	= 2;
	private static final int MESSAGE_GET_PARING_TOKEN_NEED_PASSWORD = 3;
	private static final int MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR = 4;
	private static final int MESSAGE_GET_PARING_TOKEN_EXCEPTION = 5;
	private static final int MESSAGE_PARING_RESULT				 	= 6;

	/**
	 * Relies on onAttach having set mActivity first, as the fragment lifecycle orders it. The
	 * posted runnable and the Next listener each check the other's flag, so whichever of the two
	 * runs later starts getHardwareInfo, and it starts only once both have happened.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity.setProgressDialogEnable(true, getString(R.string.waiting_byoc_data), null);
		//get hardware info once the device name has been entered
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsSdkInited = true;
				if (mIsDeviceNameEntered) getHardwareInfo();
			}
		});
	}

	/**
	 * The cast throws ClassCastException unless the host is an EasySetupActivity. A new SdkHelper
	 * is made on every attach and is deinitialised in onDestroy.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (EasySetupActivity) activity;
		mEasySetupHelper = EasySetupHelper.getInstance(activity);
		mSdkHelper = new SdkHelper(mActivity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.ezsetup_frag_iot_pairing, container, false);

		return mRootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity.setTitle(R.string.enter_device_name_title);


		mActivity.setTitle(R.string.aop_wifi_setup_step4);
		mEnterDeviceNameView = mRootView.findViewById(R.id.enter_device_name_view);
		mDeviceNameEditor = (EditText) mRootView.findViewById(R.id.device_name_editor);
		mDeviceNameEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
				// Non-empty text enables Next. Only the stored name, set in onActivityCreated before
				// mDeviceName is read, clicks it by itself; a name the user types waits for Next or Done.
				mNextBtn.setEnabled(s.toString().length() > 0);
				if (mNextBtn.isEnabled() && mDeviceName == null)
					mNextBtn.performClick();
            }
        });
		// Shows the soft keyboard when the name field gains focus and hides it when focus leaves;
		// both actions are posted to the editor and are skipped if getActivity() is null by the
		// time they run.
		mDeviceNameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					mDeviceNameEditor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(mDeviceNameEditor, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
				} else {
					mDeviceNameEditor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    });
				}
			}
		});
		mDeviceNameEditor.setOnEditorActionListener(mOnEditorActionListener);

		mNextBtn = (TextView) mRootView.findViewById(R.id.next_btn);
		mNextBtn.setEnabled(false);
		mNextBtn.setOnClickListener(OnNextBtnClickListener);

		// mNextBtn must already be assigned here because the name watcher enables and may click it
		// during this setText. An empty stored name leaves Next disabled and nothing starts.
		mDeviceNameEditor.setText(mEasySetupHelper.getConnectedIotDevice().name);
		mDeviceName = mEasySetupHelper.getConnectedIotDevice().name;

		mEnterPasscodeView = mRootView.findViewById(R.id.enter_passcode_view);
		mEnterPasscodeTitle = (TextView) mRootView.findViewById(R.id.enter_passcode_title);
		mEnterPasscodeTitle.setText(mActivity.getString(R.string.enter_passcode_description, mEasySetupHelper.getConnectedIotDevice().name));

		mPasscodeEditor[0] = (EditText) mRootView.findViewById(R.id.code_first);
		mPasscodeEditor[1] = (EditText) mRootView.findViewById(R.id.code_second);
		mPasscodeEditor[2] = (EditText) mRootView.findViewById(R.id.code_third);
		mPasscodeEditor[3] = (EditText) mRootView.findViewById(R.id.code_forth);

		// Each box gets its own watcher carrying its index; all boxes share one key listener.
		for (int i = 0; i < mPasscodeEditor.length; i++) {
			mPasscodeEditor[i].addTextChangedListener(new PasscodeTextWatcher(i));
			mPasscodeEditor[i].setOnKeyListener(mOnKeyListener);
		}

		mPasscodeProgressBar = (ProgressBar) mRootView.findViewById(R.id.passcode_progressbar);
		mPasscodeProgressBar.getIndeterminateDrawable().setColorFilter(mActivity.getResources().getColor(R.color.ezsetup_progressbar), PorterDuff.Mode.SRC_IN);

		mActivity.setupProgressIndicator(mRootView.findViewById(R.id.page_indicator), 4);

		Log.i(TAG, "start to monitor selected device, may update sskey");
		// Discovery runs for the life of the fragment and is stopped again in onDestroy.
		mEasySetupHelper.startDiscoverIotDevices(null);


	}

	/**
	 * Undoes onAttach and onActivityCreated: deinitialises the SdkHelper and stops the discovery
	 * started there.
	 */
	public void onDestroy() {
		super.onDestroy();
		mSdkHelper.deInitSDK();
		Log.i(TAG, "stop monitor selected device");
		mEasySetupHelper.stopDiscoverIotDevices();
	}

	/**
	 * startSetupTimer is called on every attempt, including retries. Once isSetupTimeout reports
	 * true, no thread is started and a null result is posted instead, which the handler treats as
	 * failure without a Retry button.
	 */
	private void getHardwareInfo() {
		mIsGettingHardwareInfo = true;
		mActivity.startSetupTimer();
		if (!mActivity.isSetupTimeout()) {
			new GetHardwareInfoFromDeviceThread().start();
			String progressMessage = getString(R.string.easysetup_progress_signin);

			if (EasySetupHelper.debug)
				progressMessage += CMD_GET_HARDWARE_INFO + "\n " + mEasySetupHelper.getConnectedIotDevice().ipv4 + ":" + mEasySetupHelper.getConnectedIotDevice().port;

			mActivity.setProgressDialogEnable(true, progressMessage, null);
		} else {
			Log.e(TAG, "reach 2 minutes timeout!");
			Message msg = mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, null);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Chooses the token source by mPassword: non-empty sends the request through
	 * GetParingTokenThread and SdkHelper, empty asks the cloud service with the hardware id
	 * upper-cased. Requires mHWInfo from the previous step.
	 */
	private void getPairingToken() {
		mIsGettingPairingToken = true;
		if (!mActivity.isSetupTimeout()) {
			String progressMessage = getString(R.string.easysetup_progress_getpairingtoken);
			if (EasySetupHelper.debug)
				progressMessage += CMD_GET_PAIRING_TOKEN;

			mActivity.setProgressDialogEnable(true, progressMessage, null);
			if (!TextUtils.isEmpty(mPassword)) {
				new GetParingTokenThread(mHWInfo, mPassword).start();
				return;
			}
			// Outcome mapping: HTTP 200 with ret equal to RET_OK and a data field yields a token;
			// any other 200 body is reported as an error using retDescription, else ret, else the
			// raw body; unparsable JSON reports the exception text; 401 triggers the password
			// prompt; any other status reports the body.
			BeltariaService.getDeviceToken(getContext(), mHWInfo.id.toUpperCase(), new BeltariaService.ServiceCallback() {
				@Override
				public void onCommandDone(int statusCode, String strResponse) {
					if (statusCode == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject jsonResult = new JSONObject(strResponse);
							if (jsonResult.has("ret") && jsonResult.get("ret").equals("RET_OK") && jsonResult.has("data")) {
								Message msg = mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, jsonResult.get("data"));
								mHandler.sendMessage(msg);
							} else if (jsonResult.has("retDescription")) {
								mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, jsonResult.get("retDescription")));
							} else if (jsonResult.has("ret")) {
								mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, jsonResult.get("ret")));
							} else {
								mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, strResponse));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, e.toString()));
						}
					} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR, "No token"));
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, strResponse));
					}
				}
			});
		} else {
			Log.e(TAG, "reach 2 minutes timeout!");
			// A null token sends the handler down its failure path, with no Retry since the
			// timeout has passed.
			Message msg = mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, null);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Final step. The user id comes from the AOP_ACCOUNT preferences, and the name is mDeviceName
	 * as committed by Next or by the edit-name dialog.
	 */
	private void setPairingToken() {
		mIsSettingPairingToken = true;
		if (!mActivity.isSetupTimeout()) {
			String userId = mActivity.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userId", null);
			new SetParingTokenToDeviceThread(mPairingToken, mDeviceName, userId ).start();
			String progressMessage = getString(R.string.easysetup_progress_setpairingtoken);
			if (EasySetupHelper.debug)
				progressMessage += CMD_SET_PAIRING_TOKEN;

			mActivity.setProgressDialogEnable(true, progressMessage, null);
		} else {
			Log.e(TAG, "reach 2 minutes timeout!");
			Message msg = mHandler.obtainMessage(MESSAGE_PARING_RESULT, Boolean.valueOf(false));
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Receives every step result on the looper of the thread that created the fragment and drives
	 * the next step. Messages arriving after onDetach (mActivity null) or while the activity
	 * finishes are dropped, so work that outlives the screen touches no views.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = null;
			String errorMessage;
			if (mActivity == null || mActivity.isFinishing()) {
				return;
			}

			android.content.DialogInterface.OnClickListener retryListener = null;
			// A Retry button is offered only when these are set, before the setup timeout;
			// otherwise ErrorMessage gets -1 and a null listener.
			int retryResId = -1;
			switch (msg.what) {	
				case MESSAGE_GET_HARDWARE_INFO_RESULT:
				{
					if (!mIsGettingHardwareInfo) {
						Log.w(TAG, "not getting hardware info");
						break;
					}
					mIsGettingHardwareInfo = false;
					mHWInfo = (HardwareInfo) msg.obj;
					// A null HardwareInfo means the device read failed or the timeout was reached.
					if (mHWInfo != null) {
						getPairingToken();
					} else {

						
						if (!mActivity.isSetupTimeout()) {
							retryListener = mRetryGetHWInfoListener;
							retryResId = R.string.retry_label;
						}
						
						Log.i(TAG, "Get hardware info from device failed!");
						// Re-reads the editor so the error names what the user currently typed.
						mDeviceName = mDeviceNameEditor.getEditableText().toString();
						
						String errorCannotPairWithDevice = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
						errorCannotPairWithDevice += "(022)";
						if (EasySetupHelper.debug)
							errorCannotPairWithDevice += CMD_GET_HARDWARE_INFO;
						
						ErrorMessage.show(mActivity,
								errorCannotPairWithDevice, 
								retryResId,
								retryListener, android.R.string.cancel,
								mCancelRetryListener);
						mActivity.setProgressDialogEnable(false, null, null);
						
						
						// Returns to name entry. performClick runs while mIsDeviceNameEntered is
						// still true, so the Next listener only logs; clearing the flag afterwards
						// lets the user's next Next submit the name again.
						mDeviceNameEditor.setEnabled(true);
						mNextBtn.setEnabled(true);
						mNextBtn.setText(R.string.enter_device_name_next);
						mNextBtn.performClick();
						mIsDeviceNameEntered = false;
						
					}
					break;
				}
				case MESSAGE_GET_PARING_TOKEN_RESULT:
				{
					if (!mIsGettingPairingToken) {
						Log.w(TAG, "not getting pairing token");
						break;
					}
					mIsGettingPairingToken = false;
					mPairingToken = (String) msg.obj;

					// A null token comes from the SDK thread on exception or from the timeout
					// branch of getPairingToken.
					if (mPairingToken != null) {
						setPairingToken();
					} else {

						if (!mActivity.isSetupTimeout()) {
							retryListener = mRetryGetParingTokenListener;
							retryResId = R.string.retry_label;
						}
						
						Log.i(TAG, "Get paring token failed!");
						String errorCannotPairWithDevice = mActivity.getString(R.string.error_cannot_paring_device);
						errorCannotPairWithDevice = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
						if (EasySetupHelper.debug)
							errorCannotPairWithDevice += CMD_GET_PAIRING_TOKEN;
						errorCannotPairWithDevice += "(023)";
						
						ErrorMessage.show(mActivity,
								errorCannotPairWithDevice, 
								retryResId, retryListener,
								android.R.string.cancel,
								mCancelRetryListener);
						
						mActivity.setProgressDialogEnable(false, null, null);
						// The passcode spinner is hidden too, since this result can follow a
						// passcode entry.
						mPasscodeProgressBar.setVisibility(View.GONE);
						
						mDeviceNameEditor.setEnabled(true);
						mNextBtn.setEnabled(true);
						mNextBtn.setText(R.string.enter_device_name_next);
						mNextBtn.performClick();
						mIsDeviceNameEntered = false;
						
					}
					break;
				}
				
				// Switches from name entry to the four passcode boxes and focuses the first,
				// showing the keyboard when it gains focus.
				case MESSAGE_GET_PARING_TOKEN_NEED_PASSWORD:
				{
					message = mActivity.getString(R.string.user_password_label);
					mActivity.setProgressDialogEnable(false, null, null);
					mEnterDeviceNameView.setVisibility(View.GONE);
					mEnterPasscodeView.setVisibility(View.VISIBLE);
					mPasscodeEditor[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mPasscodeEditor[0].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
											inputManager.showSoftInput(mPasscodeEditor[0], InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    }
                                });
							}
						}
					});
					mPasscodeEditor[0].requestFocus();
					break;
				}
				
				case MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR:
				{
					// Sent for HTTP 401; a fresh password dialog is built each time and its
					// confirm retries the token request.
					message = mActivity.getString(R.string.user_password_error);
					showPasswordDialog(message);
					break;
				}
				
				case MESSAGE_GET_PARING_TOKEN_EXCEPTION:
				{
					// Server-reported failures end setup: the only button is OK, wired to
					// mCancelRetryListener, which finishes the activity. Clearing the flag drops
					// any later token result.
					errorMessage = (String)msg.obj;
					errorMessage += "(023)";
					new AlertDialog.Builder(mActivity)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(errorMessage)
							.setPositiveButton(android.R.string.ok, mCancelRetryListener)
							.show();
					mActivity.setProgressDialogEnable(false, null, null);
					mIsGettingPairingToken = false;
					break;
				}

				case MESSAGE_PARING_RESULT:
				{
					if (!mIsSettingPairingToken) {
						Log.w(TAG, "not setting pairing token");
						break;
					}
					mIsSettingPairingToken = false;
					// Unboxes the Boolean sent by SetParingTokenToDeviceThread or by the timeout
					// branch of setPairingToken.
					boolean result = (boolean) msg.obj;
					if (result) {
						// Success hands the committed name to the activity before signalling that
						// pairing completed.
						mActivity.setDeviceNewName(mDeviceName);
						mActivity.onDevicePared();
					} else {

						if (!mActivity.isSetupTimeout()) {
							retryListener = mRetryParingListener;
							retryResId = R.string.retry_label;
						}
					
						Log.i(TAG, "Paring device failed!");
						String errorCannotPairWithDevice = mActivity.getString(R.string.error_cannot_paring_device);
						errorCannotPairWithDevice = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
						if (EasySetupHelper.debug)
							errorCannotPairWithDevice += CMD_SET_PAIRING_TOKEN;
						errorCannotPairWithDevice += "(024)";
					
						ErrorMessage.show(mActivity,
								errorCannotPairWithDevice, 
								retryResId, retryListener,
								android.R.string.cancel,
								mCancelRetryListener);
						
						mDeviceNameEditor.setEnabled(true);
						mNextBtn.setEnabled(true);
						mNextBtn.setText(R.string.enter_device_name_next);
						mNextBtn.performClick();
						mIsDeviceNameEntered = false;
					
					}
					// Runs for both outcomes, so neither the progress dialog nor the passcode
					// spinner stays up after the last step.
					mActivity.setProgressDialogEnable(false, null, null);
					mPasscodeProgressBar.setVisibility(View.GONE);					
				}
			}
		}
	};

	/**
	 * Runs the blocking hardware-info read off the handler's thread and posts whatever the helper
	 * returned, null meaning failure.
	 */
	private class GetHardwareInfoFromDeviceThread extends Thread {

		public void run() {
			super.run();
			Log.i(TAG, "getting hardware information from device");
			final HardwareInfo info = mEasySetupHelper.getHardwareInfoOfIotDevice(60000L);

			Message msg = mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, info);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Captures the hardware info and password at construction, so later changes to the fragment's
	 * own fields do not affect a request already running.
	 */
	private class GetParingTokenThread extends Thread {
		private final HardwareInfo mHWInfo;
		private final String mPassword;

		public GetParingTokenThread(HardwareInfo info, String password) {
			mHWInfo = info;
			mPassword = password;
		}

		public void run() {
			super.run();
			Log.i(TAG, "getting paring token");
			String token = null;
			// Any exception is swallowed and leaves token null, which the handler reports as a
			// token failure with Retry.
			try {
				if (mActivity != null) {
                    EasySetupActivity.logHelper(Log.INFO, "getPairingTokenOfIotDevice:");
                }
				token = mSdkHelper.getPairingTokenOfIotDevice(mHWInfo.id, mPassword);
			} catch (Exception e) {

			}

			Message msg = mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, token);
			mHandler.sendMessage(msg);
		}
	}

	private class SetParingTokenToDeviceThread extends Thread {
		private final String pairingToken;
		private final String deviceName;
		private final String userId;

		public SetParingTokenToDeviceThread(String token, String name, String userId) {
			pairingToken = token;
			deviceName = name;
			this.userId = userId;
		}

		public void run() {
			super.run();
            EasySetupActivity.logHelper(Log.INFO, "setting paring token to device." + deviceName);
			boolean result = false;
			// Both the user id and the token must be non-empty; otherwise result stays false and
			// the device is not contacted.
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pairingToken))
				result = mEasySetupHelper.setPairingTokeOfIotDevice(getString(R.string.aop_partner_id), userId, pairingToken, deviceName, 60000);

            EasySetupActivity.logHelper(Log.INFO, "set pairing token result: " + result);

			Message msg = mHandler.obtainMessage(MESSAGE_PARING_RESULT, Boolean.valueOf(result));
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Auto-advance for the passcode boxes: once box mIndex holds text, focus moves to box mIndex +
	 * 1. The last box, index 3, has no next, so typing there leaves focus in place; typing into
	 * box 0 moves focus to box 1.
	 */
	class PasscodeTextWatcher implements TextWatcher {

		int mIndex = 0;

		public PasscodeTextWatcher(int index) {
			mIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (mIndex < mPasscodeEditor.length - 1 && s.length() > 0)
				mPasscodeEditor[mIndex + 1].requestFocus();
		}

	}

	/**
	 * On Enter release, joins the four boxes in order into mPassword, so boxes holding 1, 2, 3 and
	 * 4 give "1234", and requests the token with it. If any box is empty, mPassword is reset to
	 * empty and nothing is sent. Returns false so the key event is not consumed.
	 */
	private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
				boolean isAllPasscodeFilled = true;
				mPassword = "";
				for (EditText editor : mPasscodeEditor) {
					if (editor.getEditableText().length() == 0) {
						// not filled all passcode, break and do nothing
						isAllPasscodeFilled = false;
						break;
					}
					mPassword = mPassword + editor.getEditableText().toString();
				}

				if (isAllPasscodeFilled) {
					getPairingToken();
					mPasscodeProgressBar.setVisibility(View.VISIBLE);
				} else {
					mPassword = "";
				}
			}
			return false;
		}
	};

	/**
	 * Retry actions for the three error dialogs; each reruns its step directly with the current
	 * mDeviceName, mHWInfo or mPairingToken.
	 */
	private final android.content.DialogInterface.OnClickListener mRetryGetHWInfoListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getHardwareInfo();
		}
	};

	private final android.content.DialogInterface.OnClickListener mRetryGetParingTokenListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getPairingToken();
		}
	};

	private final android.content.DialogInterface.OnClickListener mRetryParingListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setPairingToken();
		}
	};

	/**
	 * Set by the runnable posted in onCreate; until then the Next listener commits the name but
	 * leaves starting getHardwareInfo to that runnable.
	 */
	private boolean mIsSdkInited = false;

    private EditDeviceNameDialog mEditDeviceNameDialog;
	
	/**
	 * True while a committed name is being processed; blocks repeated Next clicks and is cleared
	 * by each failure path in mHandler.
	 */
	private boolean mIsDeviceNameEntered = false;

	private final android.view.View.OnClickListener OnNextBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Log.d(TAG, "OnNextBtnClickListener." + mIsDeviceNameEntered);
			// The name is committed once per attempt. The editor and button are disabled so that a
			// second tap or an IME action cannot start another request; a failed step enables them
			// and clears mIsDeviceNameEntered, so Next submits the (edited) name again.
			if (!mIsDeviceNameEntered) {
                Log.d(TAG, "OnNextBtnClickListener");
				mDeviceName = mDeviceNameEditor.getEditableText().toString();
				mIsDeviceNameEntered = true;
				if(mIsSdkInited){
					getHardwareInfo();
				}
				mDeviceNameEditor.setEnabled(false);
				mNextBtn.setEnabled(false);
				mNextBtn.setText(R.string.enter_device_name_processing);
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mDeviceNameEditor.getWindowToken(), 0);
			}
		}
	};	
	
	/**
	 * Handles only IME Done: an empty name shows a toast, otherwise it runs the Next listener
	 * directly with a null view, which the listener does not use, bypassing the button's enabled
	 * state while the listener's own flag still prevents a second start. Returning false for other
	 * actions leaves them to default handling.
	 */
	private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;

			if (isDone) {
				if (mDeviceNameEditor.length() == 0){
					Toast.makeText(mActivity, R.string.error_device_name_empty, Toast.LENGTH_SHORT).show();
				}else{
                    OnNextBtnClickListener.onClick(null);
				}
			}
			return isDone;
		}
	};
	
	private UserPasswordDialog mPasswordDialog;
    /**
     * Builds a new dialog on each call, prefilled with the SdkHelper account name. On confirm a
     * non-empty password routes getPairingToken to the SDK path, while an empty one goes back to
     * the cloud service. Cancel clears the in-flight flag and hides progress but, unlike the error
     * dialogs' Cancel, does not finish the activity.
     */
    private void showPasswordDialog(String message) {
		mPasswordDialog  = new UserPasswordDialog(mActivity);
		mPasswordDialog.setMessage(message);
		mPasswordDialog.setAccountName(mSdkHelper.getAccountName());
		mPasswordDialog.setOnConfirmClickListener( new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entered password is stored; the repeated token request goes with it.
				mPassword = mPasswordDialog.getEnteredPassword();
				getPairingToken();
			}
		});
		mPasswordDialog.setOnCancelClickListener( new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.onCancelPairingDevice();
				mActivity.setProgressDialogEnable(false, null, null);
				mIsGettingPairingToken = false;
			}
		});
		
		mPasswordDialog.show();
	}

    /**
     * Prefills the connected device's name, then on confirm goes straight to setPairingToken,
     * skipping the hardware-info and token steps. It relies on mPairingToken from an earlier
     * successful token request; without one the write reports false.
     */
    private void showEditDeviceNameDialog() {
		mEditDeviceNameDialog  = new EditDeviceNameDialog(mActivity);
		mEditDeviceNameDialog.setMessage(getString(R.string.setup_device_name_setup));
		mEditDeviceNameDialog.setDeviceName(mEasySetupHelper.getConnectedIotDevice().name);
		mEditDeviceNameDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDeviceName = mEditDeviceNameDialog.getEnteredName();
                setPairingToken();
			}
		});

        mEditDeviceNameDialog.show();
	}

	/**
	 * Clearing mActivity before the base call makes mHandler drop any result that arrives
	 * afterwards.
	 */
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}
}
