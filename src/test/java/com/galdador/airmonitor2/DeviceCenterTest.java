package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.beltaria.ui.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Am100Sensor;

/** The device center. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappingAFoundSensorBindsItToTheHomeList() {
        ActivityController<HomeActivity> home = HomeTest.startHome(app);
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.device_center, 0);
        home.pause().stop();
        DeviceCenterR2 center = Robolectric.buildActivity(DeviceCenterR2.class, shadowOf(app).getNextStartedActivity()).setup().get();
        new Am100Sensor("C0:00:00:00:00:0A", "AM100", 30).advertise();
        new Am100Sensor("C0:00:00:00:00:0B", "2353_R2", 60).advertise();
        HomeTest.idle(100);

        ListView found = center.findViewById(R.id.device_center_list);
        assertEquals(2, found.getChildCount());
        assertEquals("2353_R2", HomeTest.rowText(found, 1, android.R.id.text1));
        found.performItemClick(found.getChildAt(1), 1, found.getItemIdAtPosition(1));
        assertTrue(center.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        home.restart().newIntent(back).resume();
        HomeTest.idle(1000);
        ListView list = home.get().findViewById(R.id.content_home_listview);
        assertEquals(1, list.getChildCount());
        assertEquals("2353_R2", HomeTest.rowText(list, 0, R.id.textViewName));
    }
}
