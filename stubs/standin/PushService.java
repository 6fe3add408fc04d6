package standin;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galdador.airmonitor2.HomeActivity;

import java.security.SecureRandom;

/**
 * STAND-IN for the push-notification (messaging) service, which can't be had here: it hands the
 * app a token as the service's new-token callback would, and opens the app as a tap on one of
 * its notifications would.
 */
public final class PushService {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PushService() {
    }

    /** The new-token callback: stores a fresh token under "FirebaseToken" in the default preferences. */
    public static String issueToken(Context context) {
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FirebaseToken", token).apply();
        return token;
    }

    /** A tap on a notification about a device: the home screen with the device's Wi-Fi MAC as "mac". */
    public static Intent notificationTap(Context context, String wifiMac) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("mac", wifiMac);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
