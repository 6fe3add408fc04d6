/*
 * Adds a preference row with an image widget at its end, and keeps the drawable so it is applied
 * each time the row is bound.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galdador.airmonitor2.R;

/**
 * A preference row showing an image (an on / off switch) at its end.
 */
public class ImageSwitchPreference extends Preference {
    private Drawable mDrawable = null;

    public ImageSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_image_switch);
    }

    public void setImageDrawable(Drawable drawable) {
        mDrawable = drawable;
        // Asks the preference list to rebind this row so onBindView shows the new drawable.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView image = (ImageView) view.findViewById(R.id.preference_image_switch);
        // If the bound row has no view with this id, nothing is shown. A null drawable clears the
        // image.
        if (image != null) {
            image.setImageDrawable(mDrawable);
        }
    }
}
