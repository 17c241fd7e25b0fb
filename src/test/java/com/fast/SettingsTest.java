/*
 * Checks that the settings screen's two switches reflect and change SettingsModel, and that back
 * finishes the screen. It also checks that the running status service posts or cancels its
 * notification as the notify switch flips.
 */
package com.fast;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import com.fast.battery.model.BatteryStatusService;
import com.fast.clean.boost.battery.R;
import com.fast.settings.AppSettingsActivity;
import com.fast.settings.SettingsModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void switchesChangeSettingsAndTheServiceFollows() {
        SettingsModel settings = SettingsModel.getSettingsModelInstance();
        // Lock screen is set off so the switch's starting state is known; notify is left at its
        // default, which the next asserts show is on.
        settings.setLockScreenOpen(app, false);
        // The service is created first because it is what posts the single notification counted
        // below.
        Robolectric.buildService(BatteryStatusService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Switch notify = (Switch) activity.findViewById(R.id.notify_switch);
        Switch lock = (Switch) activity.findViewById(R.id.lock_screen_switch);
        assertTrue(notify.isChecked());
        assertFalse(lock.isChecked());
        assertEquals(1, shadowOf(notifications).size());

        notify.performClick();
        // Idling lets the service act on the changed setting before the notification count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isNotifyOpen(app));
        assertEquals(0, shadowOf(notifications).size());
        notify.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isNotifyOpen(app));
        assertEquals(1, shadowOf(notifications).size());
        // The lock setting changes as soon as the switch is clicked, with no idle, unlike the
        // notification, which needs the looper to run.
        lock.performClick();
        assertTrue(settings.isLockScreenOpen(app));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
