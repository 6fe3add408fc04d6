package com.galdador.airmonitor2;

import com.beltaria.ui.R2Activity;

public class DeviceMapActivity extends R2Activity {
}
