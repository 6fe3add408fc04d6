package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdador.airmonitor2.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the sign-in service (the account web site whose pages AopAccountActivity shows in
 * its WebView), which can't be had here; under Robolectric the WebView loads nothing. It plays
 * the pages and the browser: it opens the page the activity asked its WebView for (the welcome
 * page turns away a client without the app's client_secret header), keeps the accounts signed
 * up on it, each with a user id and access token issued by the monitor server replacement
 * (MonitorServer.addUser), and navigates as the page does: to
 * app://airmonitor2/accessToken?email=..&amp;accessToken=..&amp;aopUserId=.. after a sign-in (empty
 * values after a sign-out on the page) or to app://airmonitor2/cancel. It calls the activity's
 * WebViewClient as the browser would: onPageStarted, then onReceivedError for a page that can't
 * be loaded (the app: scheme, or the service while offline), then onPageFinished.
 */
public final class SignInService {
    public static final String CLIENT_SECRET = "airmonitor2-client";

    private final MonitorServer server;
    /** Accounts by e-mail address. */
    private final Map<String, MonitorServer.User> accounts = new LinkedHashMap<>();
    /** While false, no page of the service can be reached. */
    public boolean online = true;
    /** The page the browser shows now, null when none (or not one of the service's). */
    private String shown;

    public SignInService(MonitorServer server) {
        this.server = server;
    }

    /**
     * The browser loads the URL the activity last asked its WebView for, with the headers it
     * gave; the welcome page is served only to a client sending the app's client_secret.
     */
    public void open(Activity activity) {
        ShadowWebView page = shadowOf(webView(activity));
        String url = page.getLastLoadedUrl();
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        navigate(activity, url);
        if (url.endsWith("/user/welcome.php")
                && (headers == null || !CLIENT_SECRET.equals(headers.get("client_secret")))) {
            shown = null;
        }
    }

    /** The user signs in (signing up on first use) on the welcome page. */
    public MonitorServer.User signIn(Activity activity, String email) {
        if (shown == null || !shown.endsWith("/user/welcome.php")) {
            throw new IllegalStateException("the welcome page is not shown");
        }
        MonitorServer.User user = accounts.get(email);
        if (user == null) {
            user = server.addUser(email);
            accounts.put(email, user);
        }
        navigate(activity, "app://airmonitor2/accessToken?email=" + Uri.encode(email)
                + "&accessToken=" + user.accessToken + "&aopUserId=" + user.userId);
        return user;
    }

    /** The user signs out on the page: it reports the account without an access token. */
    public void signOut(Activity activity) {
        navigate(activity, "app://airmonitor2/accessToken?email=&accessToken=&aopUserId=");
    }

    /** The user leaves the page with its cancel link. */
    public void cancel(Activity activity) {
        navigate(activity, "app://airmonitor2/cancel");
    }

    private void navigate(Activity activity, String url) {
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        shown = null;
        if (url.startsWith("app:")) {
            client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", url);
        } else if (!online) {
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        } else {
            shadowOf(view).pushEntryToHistory(url);
            shown = url;
        }
        client.onPageFinished(view, url);
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.wvProfile);
    }
}
