/*
 * Launches the app as on first run and checks that HomeActivity finishes and hands off to
 * OOBEActivity. It then checks that skipping OOBE clears the GLOBAL OOBE flag and leads back to a
 * HomeActivity that stays open. launch returns the OOBE intent so the test can build that activity
 * from it.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First run. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Runs work queued during setup so the redirect has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OOBEActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void carryOnWithoutAccountEndsFirstRun() {
        OOBEActivity oobe = Robolectric.buildActivity(OOBEActivity.class, launch()).setup().get();
        oobe.findViewById(R.id.oobe_skip).performClick();

        // The default is true, so reading false proves the skip wrote the flag.
        assertFalse(app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).getBoolean("OOBE", true));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        // With the flag cleared, the new home starts no further activity.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
