package com.galdador.airmonitor2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page 1 of the device screen while signed in and the sensor is not on the cloud: history needs
 * the Wi-Fi setup; the button opens the device settings straight at the Wi-Fi setup.
 */
public class DeviceNeedWifiSettingFragment extends DevicePageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_device_need_wifi, container, false);
        root.findViewById(R.id.device_need_wifi_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent, DevicePreferenceActivity.class);
                intent.putExtra("macAddress", parent.getSensor().getMac());
                intent.putExtra("gotoWifiSetting", true);
                parent.startActivity(intent);
            }
        });
        return root;
    }
}
