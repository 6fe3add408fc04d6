/*
 * Runs the account login or logout flow inside a WebView. onCreate decides from the intent whether
 * to log in or out, sets up the WebView, and opens the welcome page with the stored access token
 * and the client secret as extra headers. Navigations to an app scheme URL with authority
 * airmonitor2 are caught in onPageStarted and handled by execCommand, which stores or clears the
 * credentials and finishes with a result code. Logout, whether requested in the intent or caused
 * by an empty token, goes through aopLogoutDone, which wipes stored account data and local history
 * and then finishes the activity.
 */
package com.galdador.airmonitor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.ui.R2Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class AopAccountActivity extends R2Activity {
    static {
        // Sets the TAG and LOG statics, which are not declared in this class, to this class's
        // name.
        TAG = AopAccountActivity.class.getSimpleName();
        LOG = LoggerFactory.getLogger(TAG);
    }

    // Opt account return value base
    public static final int ACTIVITY_RESULT_AOP_BASE = 4000;
    // Opt login result
    public static final int ACTIVITY_RESULT_AOP_LOGIN = 4001;
    // Ask permissions of mobile phone
    public static final int ACTIVITY_RESULT_AOP_ASK_PERMISSIONS = 4002;

    WebView	wvProfile;
    WebViewClient wvClient;

    /**
     * Headers sent with each page load from this activity; execCommand replaces the accessToken
     * entry with a newly received token before it loads the profile page.
     */
    Map<String, String> extraHeaders = new HashMap<>();

    String userId;
    String userAccount;
    boolean triggerLogin, triggerLogout, triggerCheckUserAccount;
    /**
     * Error code of the current page. It is reset when each page starts, and 0 or 200 both count
     * as no error.
     */
    int	latestErrorCode = 0;
    /**
     * Set when the current page start was a handled app command, so a load error for it is masked
     * instead of raising the network alert.
     */
    boolean execCommand = false;

    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aop_account);

        triggerLogin = false;
        triggerLogout = false;

        handler = new Handler(getMainLooper());
        Intent intent = getIntent();
        if(intent != null) {
            // Login defaults to true and logout to false. Login is then forced on whenever logout
            // is not requested, so at least one of the two is set.
            triggerLogin = intent.getBooleanExtra("login", true);
            triggerLogout = intent.getBooleanExtra("logout", false);
        }
        if (!triggerLogout) {
            triggerLogin = true;
        }

        wvProfile = (WebView)findViewById(R.id.wvProfile);

        if(Build.VERSION.SDK_INT >= 19) {
            // WebView content debugging is enabled only for debuggable builds, on API 19 and
            // later.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (wvProfile != null) {
            wvClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    logHelper(android.util.Log.INFO, "wvClient:onPageFinished:" + url);
                    dismissProgressDialog();

                    // Profile page loaded without error while logging in: done
                    boolean notError = latestErrorCode == 0 || latestErrorCode == 200;
                    // A successful login is the profile page finishing with error code 0 or 200
                    // while a login was requested. It clears the first-run OOBE flag in GLOBAL and
                    // returns RESULT_OK.
                    if(notError && url.contains("/html/profile.php") && triggerLogin){
                        SharedPreferences sharedPreferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
                        boolean oobe = sharedPreferences.getBoolean("OOBE", true);
                        if (oobe){
                            SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
                            editor.putBoolean("OOBE",false);
                            editor.apply();
                        }
                        logHelper(android.util.Log.INFO, "finish in onPageFinished");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    logHelper(android.util.Log.INFO, "wvClient:onPageStarted:" + url);
                    // Reset for each page so that an earlier failure does not block the success
                    // check in onPageFinished.
                    latestErrorCode = 0;
                    execCommand = false;

                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String host = uri.getAuthority();

                    // Because of short-circuiting, execCommand runs only for the app scheme with
                    // authority airmonitor2. A /cancel command returns false, so like any other
                    // URL it still shows the loading dialog.
                    if(scheme.equalsIgnoreCase("app") && host.equalsIgnoreCase("airmonitor2") && execCommand(uri)){
                        execCommand = true;
                    }else {
                        dismissDialog();
                        showProgressDialog(R.string.dialog_loading);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A handled command page is replaced by an empty document and no alert is
                    // shown.
                    if(execCommand){
                        String htmlData = "<html><body></body>";
                        view.loadUrl("about:blank");
                        view.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                        view.invalidate();
                        return;
                    }

                    latestErrorCode = errorCode;
                    logHelper(android.util.Log.INFO, "wvClient:onReceivedError:" + failingUrl);

                    // Retry reloads the current page; Cancel finishes with RESULT_CANCELED.
                    showAlertDialog(R.string.server_notwork_unavailable,
                            new View.OnClickListener() { // Retry
                                @Override
                                public void onClick(View view) {
                                    wvProfile.reload();
                                }
                            },
                            new View.OnClickListener() { // Cancel
                                @Override
                                public void onClick(View view) {
                                    logHelper(android.util.Log.INFO, "finish in onReceivedError");
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });

                }
            };

            wvProfile.setWebViewClient(wvClient);

            WebSettings wvSettings = wvProfile.getSettings();
            String userAgent = "AirMonitor2/Android Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) AirMonitor2/" + HomeActivity.APP_VERSION;
            wvSettings.setUserAgentString(userAgent);
            wvSettings.setBuiltInZoomControls(true);

            wvSettings.setJavaScriptEnabled(true);
            wvProfile.canGoBack();
        }

        if(intent != null) {
            triggerLogin = intent.getBooleanExtra("login", true);
            triggerLogout = intent.getBooleanExtra("logout", false);
        }
        if (!triggerLogout) {
            triggerLogin = true;
        }


        SharedPreferences preferences = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
        // If no token is stored yet, the header map holds null for accessToken.
        extraHeaders.put("accessToken", preferences.getString("accessToken", null));
        extraHeaders.put("client_secret", getString(R.string.client_secret));
        wvProfile.loadUrl("https://account.example/user/welcome.php", extraHeaders);

    }

    @Override
    protected void onDestroy() {
        if(wvProfile != null) {
            // Destroys the WebView before the activity is torn down.
            wvProfile.destroy();
        }
        wvProfile = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no flow requested the activity just closes. A logout request runs aopLogoutDone,
        // which also finishes the activity.
        if(!triggerLogin && !triggerLogout && !triggerCheckUserAccount){
            finish();
        }else if(triggerLogout) {
            aopLogoutDone();
        }
    }

    /**
     * Handles an app command URL and returns whether it was consumed, matching the path without
     * regard to case. Path /accessToken returns true. Path /cancel finishes with
     * ACTIVITY_RESULT_AOP_LOGIN (4001) and returns false. Any other path returns false and takes
     * no action.
     */
    private boolean execCommand(Uri uri) {
        boolean ret = false;
        String path = uri.getPath();
        uri.getQueryParameterNames();

        if (path.equalsIgnoreCase("/accessToken")) {

            ret = true;

            String email        = uri.getQueryParameter("email");
            uri.getQueryParameter("name");
            uri.getQueryParameter("status");
            String accessToken  = uri.getQueryParameter("accessToken");
            String aopUserId  = uri.getQueryParameter("aopUserId");

            // The new token replaces the old header so the next page load carries it.
            extraHeaders.put("accessToken", accessToken);


            boolean loginOK = false;
            SharedPreferences preferences = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            // Example: a /accessToken URL with accessToken=xyz and aopUserId=7 stores the email,
            // xyz and 7. An empty or missing accessToken removes all three keys and runs
            // aopLogoutDone, which finishes the activity.
            if(accessToken != null && accessToken.length() != 0){
                loginOK = true;
                editor.putString("userAccount", email);
                editor.putString("accessToken", accessToken);
                editor.putString("userId", aopUserId);
            }else{
                editor.remove("userAccount");
                editor.remove("accessToken");
                editor.remove("userId");

                aopLogoutDone();
            }
            editor.apply();

            // The first successful login also clears the first-run OOBE flag.
            if (loginOK) {
                String OOBE_PREFS_NAME = "GLOBAL";
                SharedPreferences settings = getSharedPreferences(OOBE_PREFS_NAME, Context.MODE_MULTI_PROCESS);
                boolean OOBE = settings.getBoolean("OOBE", true);
                if (OOBE) {
                    SharedPreferences.Editor editor2 = settings.edit();
                    editor2.putBoolean("OOBE", false);
                    editor2.apply();
                }
            }

            // During a login flow, a valid token ends the activity at once with RESULT_OK and
            // skips the profile page load below. Without a token, cookies are cleared instead.
            if(accessToken != null && accessToken.length() != 0) {
                if (triggerLogin) {
                    triggerLogin = false;
                    logHelper(android.util.Log.INFO, "finish in execCommand");
                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;
                }
            } else {
                //No token: clear cookie
                clearCookies(this);
            }

            // Reached when a token arrives outside a login flow, or after the credentials were
            // cleared; loads the profile page with the current headers.
            String url = "https://service.example/iotService/deviceA2/html/profile.php";
            wvProfile.loadUrl(url, extraHeaders);
        } else if (path.equalsIgnoreCase("/cancel")) {
            ret = false;
            logHelper(android.util.Log.INFO, "finish in execCommand");
            setResult(ACTIVITY_RESULT_AOP_LOGIN);
            finish();
        }
        return ret;
    }
    /**
     * Clears the signed-in account and finishes the activity. It drops the in-memory id and
     * account, removes the three account keys, deletes the local history table asynchronously,
     * resets the history range of each bound device, and sets SyncPushNotification in the default
     * preferences. Any exception stops the remaining steps, but finish still runs.
     */
    void aopLogoutDone(){
        try {
            userId = null;
            userAccount = "";
            SharedPreferences preference = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor mEditor = preference.edit();
            mEditor.remove("userId");
            mEditor.remove("userAccount");
            mEditor.remove("accessToken");
            mEditor.apply();
            // throw local data
            String sql = "DELETE FROM tblAQXHistory";
            R2DatabaseHelper.asyncSQLCommand(
                    getApplicationContext(), sql, new R2DatabaseHelper.AsyncCommendCallback() {
                        @Override
                        public void failure() {
                        }
                        @Override
                        public boolean success() {
                            return false;
                        }
                    });

            String macAddr;
            SharedPreferences prefs = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
            Set<String> addressSet = prefs.getStringSet("BleAddresses", null);
            if (addressSet != null) {
                SharedPreferences devicePrefs;
                SharedPreferences.Editor deviceEditor;
                // Each known BLE address has its own DEVICE_ preferences. Only bound devices get
                // historyFrom and historyTo set to -1.
                for (Iterator it = addressSet.iterator(); it.hasNext(); ) {
                    macAddr = (String) it.next();
                    devicePrefs = getSharedPreferences("DEVICE_" + macAddr, Context.MODE_MULTI_PROCESS);
                    if (devicePrefs != null) {
                        if (devicePrefs.getBoolean("bind", false)) {
                            deviceEditor = devicePrefs.edit();
                            deviceEditor.putLong("historyFrom", -1);
                            deviceEditor.putLong("historyTo", -1);
                            deviceEditor.apply();
                        }
                    }
                }
            }



            SharedPreferences notifyPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = notifyPreference.edit();
            editor.putBoolean("SyncPushNotification", true);
            editor.apply();
        }catch (Exception ex){};

        finish();
    }
    /**
     * Removes all WebView cookies. API 22 and later use removeAllCookies and flush. Older releases
     * go through CookieSyncManager, also remove session cookies, and sync at the end.
     */
    public static void clearCookies(Context context)
    {
        if(Build.VERSION.SDK_INT>=22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
    @Override
    public void onBackPressed() {
        // Back steps through the web history first. Only from the first page does it cancel the
        // flow with RESULT_CANCELED.
        if(wvProfile.canGoBack()){
            wvProfile.goBack();
        }else{
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
