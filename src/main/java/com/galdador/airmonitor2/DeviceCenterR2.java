package com.galdador.airmonitor2;

import com.beltaria.ui.R2Activity;

public class DeviceCenterR2 extends R2Activity {
}
