package com.beltaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The app's seek bar (the sleep mode's light level).
 */
public class R2SeekBar extends SeekBar {

    public R2SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
