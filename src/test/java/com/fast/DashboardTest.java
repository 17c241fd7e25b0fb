/*
 * Opens the main dashboard with faked memory, storage and battery readings, then checks the
 * figures shown and the two progress colours. It then clicks each entry and checks which screen it
 * starts. It also checks that the main activity starts the battery service by its action.
 */
package com.fast;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fast.battery.BatteryScanAppActivity;
import com.fast.clean.boost.BoostKillAppActivity;
import com.fast.clean.boost.battery.MainActivity;
import com.fast.clean.boost.battery.R;
import com.fast.clean.ui.ScanTrashActivity;
import com.fast.settings.AppSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestBase {

    @Test
    public void showsMemoryStorageAndBatteryAndOpensEachEntry() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available shows as 3GB/4GB used, with a progress of 75.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(activityManager).setMemoryInfo(memory);
        // 16M total blocks and 2M available blocks. At the shadow's 4096-byte block size that is
        // 64 GB with 8 GB free, shown as 56GB/64GB and 87 (87.5 cut down).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 2 << 20, 2 << 20);
        // The broadcast is sticky, so the dashboard's receiver gets it as soon as it registers.
        // Voltage in millivolts shows as 4.2v, and temperature in tenths of a degree shows as
        // 30.5℃.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("voltage", 4200)
                .putExtra("temperature", 305).putExtra("technology", "Li-ion"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fast.battery.core.service", shadowOf(app).getNextStartedService().getAction());
        // Advances 1.5 seconds so that delayed updates of the figures have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View decor = main.getWindow().getDecorView();
        // Draws the whole window once into an offscreen bitmap, so any work done while drawing has
        // happened before the texts are read.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] ids = {R.id.memory_info, R.id.memory_progress, R.id.storage_progress_info, R.id.storage_progress,
                R.id.voltage_info, R.id.temperature_info, R.id.technology_info};
        String[] texts = {"3GB/4GB", "75", "56GB/64GB", "87", "4.2v", "30.5℃", "Li-ion"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) main.findViewById(ids[i])).getText().toString());
        }
        assertEquals(0xff5eaef1, ((TextView) main.findViewById(R.id.memory_progress)).getCurrentTextColor());
        assertEquals(0xfffb433a, ((TextView) main.findViewById(R.id.storage_progress)).getCurrentTextColor());

        int[] entries = {R.id.boost, R.id.memory_rect, R.id.clean, R.id.storage_rect, R.id.battery, R.id.settings};
        Class<?>[] screens = {BoostKillAppActivity.class, BoostKillAppActivity.class, ScanTrashActivity.class,
                ScanTrashActivity.class, BatteryScanAppActivity.class, AppSettingsActivity.class};
        // getNextStartedActivity removes the intent it returns, so each click is matched against
        // its own started screen. The memory and storage tiles open the same screens as the boost
        // and clean buttons.
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
