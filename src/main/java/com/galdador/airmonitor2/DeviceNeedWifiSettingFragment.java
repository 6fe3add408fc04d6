package com.galdador.airmonitor2;

import android.support.v4.app.Fragment;

public class DeviceNeedWifiSettingFragment extends Fragment implements DeviceActivityFragment {
    private DeviceActivity parent;

    @Override
    public void setParent(DeviceActivity parent) {
        this.parent = parent;
    }

    @Override
    public void setActive() {
    }

    @Override
    public void refreshCurrentValue() {
    }
}
