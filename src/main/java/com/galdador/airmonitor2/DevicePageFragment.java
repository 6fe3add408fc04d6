package com.galdador.airmonitor2;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A page of the device screen's pager. Its DeviceActivity is set by the pager adapter, or on
 * attach when the fragment manager restored the page (the adapter did not create it then).
 */
public abstract class DevicePageFragment extends Fragment implements DeviceActivityFragment {
    protected DeviceActivity parent;

    @Override
    public void setParent(DeviceActivity parent) {
        this.parent = parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (parent == null && context instanceof DeviceActivity) {
            parent = (DeviceActivity) context;
        }
    }

    @Override
    public void setActive() {
    }

    @Override
    public void refreshCurrentValue() {
    }
}
