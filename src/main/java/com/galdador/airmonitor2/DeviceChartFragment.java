package com.galdador.airmonitor2;

import android.support.v4.app.Fragment;

public class DeviceChartFragment extends Fragment implements DeviceActivityFragment {
    public static final int TYPE_PM25 = 0;
    public static final int TYPE_PM100 = 1;
    public static final int TYPE_CO2 = 2;
    public static final int TYPE_VOC = 3;
    public static final int TYPE_HUMIDITY = 4;
    public static final int TYPE_TEMPARATURE = 5;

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
