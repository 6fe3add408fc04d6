package com.galdador.airmonitor2;

/**
 * Common interface of fragment in viewpager
 */
public interface DeviceActivityFragment {
    /**
     * Called by the pager adapter to set the parent activity
     * @param parent parent activity of viewpager
     */
    void setParent(DeviceActivity parent);

    /**
     * Called by the pager adapter when the fragment becomes the current page
     */
    void setActive();

    /**
     * Called by parent activity to refresh current value
     */
    void refreshCurrentValue();
}
