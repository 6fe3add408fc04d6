/*
 * Shows an on/off switch as one of two images and keeps a checked flag. Taps and setChecked both
 * go through setChecked, which swaps the image and tells the listener only when the value changes.
 */
package com.beltaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galdador.airmonitor2.R;

/**
 * An on / off switch drawn as an image (switch_on / switch_off); a tap toggles it.
 */
public class ImageCheckBoxView extends ImageView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

    private boolean mChecked = false;
    private OnCheckedChangeListener mListener = null;

    public ImageCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a tap might not reach the click listener, since an ImageView is not
        // clickable by default.
        setClickable(true);
        // Starts off, to match mChecked = false.
        setImageResource(R.drawable.switch_off);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The image is redrawn on every call, but the listener runs only when the value changes. Calls
     * from code notify it as well, not just taps.
     */
    public void setChecked(boolean checked) {
        boolean changed = checked != mChecked;
        mChecked = checked;
        setImageResource(checked ? R.drawable.switch_on : R.drawable.switch_off);
        if (changed && mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
