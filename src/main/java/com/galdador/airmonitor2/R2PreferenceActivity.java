package com.galdador.airmonitor2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;

/**
 * The app's settings (drawer "Settings"), kept in the default shared preferences: temperature
 * unit ("TemperaturUnit", true: Celsius) and the push-notification criteria ("PushNotification",
 * "BatteryPushNotification"). A change of the push settings flags "SyncPushNotification" and sends
 * them to the server through BeltariaService.syncSettings (signed out: the token is cleared there).
 */
public class R2PreferenceActivity extends R2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_settings);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("PushNotification".equals(key) || "BatteryPushNotification".equals(key)) {
                sharedPreferences.edit().putBoolean("SyncPushNotification", true).apply();
                BeltariaService.syncSettings(getActivity());
            }
        }
    }
}
