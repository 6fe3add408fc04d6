/*
 * Subclasses the design library's drawer view so callers register the app's own listener
 * interface; taps are forwarded to it through an adapter.
 */
package com.beltaria.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MenuItem;

/**
 * The design library's drawer navigation view, reporting item taps through the app's own listener
 * type.
 */
public class NavigationView extends android.support.design.widget.NavigationView {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null clears the listener. Otherwise each tap is passed to the given listener, and its return
     * value decides whether the item is shown as selected.
     */
    public void setNavigationItemSelectedListener(final OnNavigationItemSelectedListener listener) {
        super.setNavigationItemSelectedListener(listener == null ? null
                : new android.support.design.widget.NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        return listener.onNavigationItemSelected(item);
                    }
                });
    }
}
