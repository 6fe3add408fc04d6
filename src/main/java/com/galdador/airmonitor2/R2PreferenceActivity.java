package com.galdador.airmonitor2;

import com.beltaria.ui.R2Activity;

public class R2PreferenceActivity extends R2Activity {
}
