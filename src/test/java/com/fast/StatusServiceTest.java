/*
 * Exercises the battery status service: its notification tracks battery broadcasts, its binder
 * reports the level and running apps, and a charging lock-screen window appears on screen-off.
 * battery sends a sticky battery-changed broadcast and idles. notified inflates the posted
 * notification's content view to read a text. screenOff sends the screen-off broadcast and idles.
 * Together these let each step's effects be checked straight after it.
 */
package com.fast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fast.battery.model.BatteryCoreBinder;
import com.fast.battery.model.BatteryItemBean;
import com.fast.battery.model.BatteryStatusService;
import com.fast.clean.boost.battery.R;
import com.fast.settings.SettingsModel;
import com.fast.system.RunningAppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusServiceTest extends AppTestBase {

    private void battery(int level, int scale, int temperature, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", scale).putExtra("temperature", temperature).putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String notified(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by its fixed id and returns null when none is posted, so
        // cancellation can be asserted.
        Notification notification = shadowOf(manager).getNotification(65518);
        // Inflates the remote content view against the app context to read the text actually
        // shown.
        return notification == null ? null : text(notification.contentView.apply(app, null), id);
    }

    @Test
    public void notificationFollowsBatteryAndBinderGivesAppsAndLevel() {
        install("com.example.mail", "Mail", false, 0, 0);
        install("com.example.maps", "Maps", false, 0, 0);
        install("com.android.phone", "Phone", true, 0, 0);
        // The system app com.android.phone runs between the other two but is left out of the
        // binder's list.
        run("com.example.mail", "com.android.phone", "com.example.maps");
        RunningAppManager.instance(app).updateRunningApps();
        // Level 57 of scale 200 shows as 28% (28.5 cut down), and 315 tenths shows as 31.5℃.
        battery(57, 200, 315, BatteryManager.BATTERY_STATUS_DISCHARGING);
        BatteryStatusService service = Robolectric.buildService(BatteryStatusService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("28%", notified(R.id.battery_level));
        assertEquals("31.5℃", notified(R.id.battery_tamp));
        // Once the service is running, a new broadcast updates the notification: 80 of 100 shows
        // 80%, and 310 shows 31℃ with no decimal.
        battery(80, 100, 310, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("80%", notified(R.id.battery_level));
        assertEquals("31℃", notified(R.id.battery_tamp));

        // The intent uses the same action the dashboard starts the service with.
        BatteryCoreBinder binder = (BatteryCoreBinder) service.onBind(new Intent("fast.battery.core.service"));
        assertEquals(80, binder.getBatteryLevel());
        List<BatteryItemBean> apps = binder.getRunningItemBeans();
        // Only the two non-system apps are returned, with mail first.
        assertEquals(2, apps.size());
        assertEquals("com.example.mail", apps.get(0).getAppPkg());
        assertEquals("com.example.maps", apps.get(1).getAppPkg());

        // Turning notify off cancels the notification, and later broadcasts do not post it again.
        SettingsModel.getSettingsModelInstance().setNotifyOpen(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notified(R.id.battery_level));
        battery(90, 100, 310, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertNull(notified(R.id.battery_level));
    }

    @Test
    public void chargingLockScreenShowsUntilSwipedOrSwitchedOff() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        // Charging at 40%; the window is added only on screen-off, not when the service starts.
        battery(40, 100, 300, BatteryManager.BATTERY_STATUS_CHARGING);
        Robolectric.buildService(BatteryStatusService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows.getViews().size());
        screenOff();
        assertEquals(1, windows.getViews().size());
        ViewPager pager = (ViewPager) windows.getViews().get(0);
        // The time shows two-digit hours and minutes; the date text ends with a comma and two
        // two-digit numbers.
        assertTrue(text(pager, R.id.lock_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(pager, R.id.lock_date).matches(".+,\\d\\d/\\d\\d"));
        assertEquals("40%", text(pager, R.id.battery_progress_info));
        // At 40% while charging, the remaining time reads 90m.
        assertEquals(app.getString(R.string.battery_info) + " 90m", text(pager, R.id.chargingInfo));
        // Moving the pager to page 0 stands in for the swipe that removes the window.
        pager.setCurrentItem(0);
        assertEquals(0, windows.getViews().size());

        screenOff();
        // A full-battery broadcast after screen-off updates the window to 100% and the
        // charging-complete text.
        battery(100, 100, 300, BatteryManager.BATTERY_STATUS_FULL);
        pager = (ViewPager) windows.getViews().get(0);
        assertEquals("100%", text(pager, R.id.battery_progress_info));
        assertEquals(app.getString(R.string.charging_complete), text(pager, R.id.chargingInfo));
        // Switching the lock-screen setting off removes a window that is already shown.
        SettingsModel.getSettingsModelInstance().setLockScreenOpen(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows.getViews().size());

        // While discharging, a screen-off adds no window even with the setting on.
        battery(60, 100, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
        SettingsModel.getSettingsModelInstance().setLockScreenOpen(app, true);
        screenOff();
        assertEquals(0, windows.getViews().size());
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
