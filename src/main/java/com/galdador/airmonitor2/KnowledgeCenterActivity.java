package com.galdador.airmonitor2;

import com.beltaria.ui.R2Activity;

public class KnowledgeCenterActivity extends R2Activity {
}
