/*
 * Asserts nothing. It sets up the device's memory, storage and battery state, launches
 * LauncherActivity, and follows the activity it starts into MainActivity. It then prints five
 * dashboard text fields to standard output. All device state is set before any activity is built,
 * so the screens read it at start.
 */
package com.fast;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fast.clean.boost.battery.LauncherActivity;
import com.fast.clean.boost.battery.MainActivity;
import com.fast.clean.boost.battery.R;
import com.fast.stubs.ShadowProcessMemoryActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would, with Robolectric as its host, and prints what the
 * dashboard shows. Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The device's facts: 4 GB of RAM with 1 GB free, 64 GB of storage with 16 GB free, a
        // charging battery.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 4L << 30;
        memoryInfo.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // 16<<20 total blocks and 4<<20 free and available blocks give 64 GB and 16 GB at
        // ShadowStatFs's 4 KiB block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 4 << 20, 4 << 20);
        // The broadcast is sticky, so a receiver registered later still gets it at once. By
        // BatteryManager's units, voltage is in millivolts (4.2 V) and temperature in tenths of a
        // degree (30.5 °C).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100)
                .putExtra("voltage", 4200).putExtra("temperature", 305).putExtra("technology", "Li-ion"));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next;
        // The launcher starts the next screen only after some delay, so this loop sleeps and idles
        // the main looper until it does. There is no timeout, so the loop waits forever if nothing
        // is ever started.
        while ((next = shadowOf(launcher).getNextStartedActivity()) == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Built with the launcher's own intent, so MainActivity sees whatever extras the launcher
        // put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // ids and labels are parallel arrays and must keep the same length and order.
        int[] ids = {R.id.memory_info, R.id.storage_progress_info, R.id.voltage_info, R.id.temperature_info, R.id.technology_info};
        String[] labels = {"memory", "storage", "voltage", "temperature", "technology"};
        for (int i = 0; i < ids.length; i++) {
            System.out.println(labels[i] + ": " + ((TextView) main.findViewById(ids[i])).getText());
        }
    }
}
