/*
 * Launches the splash screen twice with one app installed and two running. Each launch must wait
 * at least two seconds, open the main screen, finish itself, and leave the running-app list at two
 * entries.
 */
package com.fast;

import android.content.Intent;

import com.fast.clean.boost.battery.LauncherActivity;
import com.fast.clean.boost.battery.MainActivity;
import com.fast.system.RunningAppManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashLoadsRunningAppsForTwoSecondsThenOpensMain() throws Exception {
        install("com.example.mail", "Mail", false, 0, 0);
        run("com.example.mail", "com.example.maps");
        for (int launch = 0; launch < 2; launch++) {
            long start = System.currentTimeMillis();
            final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            final Intent[] next = new Intent[1];
            // Polls in real time until the splash starts an activity; the array lets the lambda
            // pass the intent out.
            waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
            // Measured by the wall clock, so the two-second wait is real time rather than looper
            // time.
            assertTrue(System.currentTimeMillis() - start >= 2000);
            assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(launcher.isFinishing());
            // Each launch lists every running app once.
            assertEquals(2, RunningAppManager.instance(app).getRunningAppItems().size());
        }
    }
}
