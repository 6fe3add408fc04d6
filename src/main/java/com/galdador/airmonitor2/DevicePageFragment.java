package com.galdador.airmonitor2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A page of the device screen's pager. Its DeviceActivity is set by the pager adapter, or on
 * attach when the fragment manager restored the page (the adapter did not create it then).
 * Becoming the visible page does what a refresh does.
 */
public abstract class DevicePageFragment extends Fragment implements DeviceActivityFragment {
    protected DeviceActivity parent;
    /** The page's view from onCreateView until onDestroyView. */
    protected View root;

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
    public void onDestroyView() {
        root = null;
        super.onDestroyView();
    }

    @Override
    public void setActive() {
        refreshCurrentValue();
    }

    @Override
    public void refreshCurrentValue() {
    }
}
