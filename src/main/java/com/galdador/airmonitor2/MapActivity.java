package com.galdador.airmonitor2;

import com.beltaria.ui.R2Activity;

public class MapActivity extends R2Activity {
}
