/*
 * Exercises the battery-saver flow end to end. The scan screen lists running non-system apps, all
 * checked, and its boost button starts an activity carrying the checked packages.
 * OpenAccessibilityImpActivity opens accessibility settings and, once the service is enabled
 * there, has ForceStopAppService open each app's details page under a progress overlay before
 * returning to the scan screen. ConsumePowerModel remembers force-stopped apps in its shared
 * preferences, and tests seed those preferences to check the five-minute window. All started
 * intents are read through consuming getNext calls, so each assertion sees only what was started
 * since the previous read.
 */
package com.fast;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fast.accessibility.AccessibilityCommandService;
import com.fast.accessibility.OpenAccessibilityImpActivity;
import com.fast.battery.BatteryScanAppActivity;
import com.fast.battery.model.ConsumePowerModel;
import com.fast.clean.boost.battery.R;
import com.fast.system.RunningAppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BatterySaverTest extends AppTestBase {

    /**
     * Labels drop the first 12 characters, so "com.example.mail" becomes "mail" and
     * "com.android.phone" becomes "phone". Packages under com.android are installed as system
     * apps.
     */
    private void runApps(String... pkgs) {
        for (String pkg : pkgs) {
            install(pkg, pkg.substring(12), pkg.startsWith("com.android"), 0, 0);
        }
        run(pkgs);
        // run replaces the service list, so updateRunningApps sees exactly these packages.
        RunningAppManager.instance(app).updateRunningApps();
    }

    private static int resId(View row, int id) {
        // Returns the resource id the ImageView's drawable was created from, so check-box state
        // can be compared with R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks boost and consumes the next started activity, so each call returns the intent from
     * its own click.
     */
    private Intent boost(Activity scan) {
        scan.findViewById(R.id.battery_boost).performClick();
        return shadowOf(scan).getNextStartedActivity();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The overlay is identified by its apps_progress view. Returns null once no window has one,
     * meaning the overlay has been removed.
     */
    private String overlayProgress() {
        for (View view : windows()) {
            if (view.findViewById(R.id.apps_progress) != null) {
                return ((TextView) view.findViewById(R.id.progress)).getText().toString();
            }
        }
        return null;
    }

    private String accessibilityCommand() {
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(AccessibilityCommandService.class.getName(), command.getComponent().getClassName());
        return command.getStringExtra("command");
    }

    @Test
    public void forceStopsCheckedAppsThroughAccessibilityThenShowsRate() throws Exception {
        // Of three running apps one is a system app, so the screen reports 2 apps, and rows 1 and
        // 2 of its three list children hold mail and maps.
        runApps("com.example.mail", "com.example.maps", "com.android.phone");
        ConsumePowerModel.getInstance(app).setBatteryLevel(65);
        ActivityController<BatteryScanAppActivity> scan = Robolectric.buildActivity(BatteryScanAppActivity.class).setup();
        assertEquals(R.mipmap.battery_icon_4, resId(scan.get().getWindow().getDecorView(), R.id.battery_level));
        assertEquals(app.getString(R.string.battery_sub_info) + " 2", ((TextView) scan.get().findViewById(R.id.battery_info)).getText());
        ListView list = scan.get().findViewById(R.id.battery_list);
        assertEquals(3, list.getChildCount());
        for (int row = 1; row < 3; row++) {
            assertEquals(row == 1 ? "mail" : "maps", ((TextView) list.getChildAt(row).findViewById(R.id.app_title)).getText());
            assertEquals(R.mipmap.task_checked, resId(list.getChildAt(row), R.id.isChecked));
        }
        list.getChildAt(2).findViewById(R.id.isChecked).performClick();
        // Lets the click's update run before the icon is read.
        BoostTest.idle(100);
        assertEquals(R.mipmap.task_check, resId(list.getChildAt(2), R.id.isChecked));
        // Unchecking maps leaves only mail in the pkgs extra.
        assertEquals(Arrays.asList("com.example.mail"), boost(scan.get()).getStringArrayListExtra("pkgs"));
        list.getChildAt(2).findViewById(R.id.isChecked).performClick();
        // After maps is checked again, the next boost starts OpenAccessibilityImpActivity.
        Intent open = boost(scan.get());
        assertEquals(OpenAccessibilityImpActivity.class.getName(), open.getComponent().getClassName());
        scan.pause().stop();

        // Paused, so frame-driven work waits for the clock that BoostTest.idle advances instead of
        // running at once.
        ShadowChoreographer.setPaused(true);
        Activity imp = Robolectric.buildActivity(OpenAccessibilityImpActivity.class, open).setup().get();
        ShadowActivity.IntentForResult settings = shadowOf(imp).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        // On start, the activity also asks ForceStopAppService to show the accessibility tip.
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_TIPS_SHOW, shadowOf(app).getNextStartedService().getStringExtra("COMMAND"));
        ContentResolver resolver = app.getContentResolver();
        // The service is enabled in secure settings before the result arrives. The result is
        // RESULT_CANCELED, yet the kill command is still sent, so the activity goes by the
        // setting, not the result code.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.fast.clean.boost.battery/com.fast.accessibility.AccessibilityCommandService");
        shadowOf(imp).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent kill = shadowOf(app).getNextStartedService();
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP, kill.getStringExtra("COMMAND"));

        // Running the kill command makes the service send AccessibilityCommandService the same
        // command.
        Robolectric.buildService(ForceStopAppService.class, kill).create().startCommand(0, 1);
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP, accessibilityCommand());
        String[] pkgs = {"com.example.mail", "com.example.maps"};
        for (int i = 0; i < 2; i++) {
            // The first details page opens after 100 ms and the next about 2 s later, each with
            // the overlay showing i/2.
            BoostTest.idle(i == 0 ? 100 : 2000);
            assertEquals((i + 1) + "/2", overlayProgress());
            Intent details = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:" + pkgs[i], details.getDataString());
        }
        // By 3 s after the last app the overlay is gone, the complete command has been sent, and
        // the scan screen is started again with FLAG_ACTIVITY_CLEAR_TOP.
        BoostTest.idle(3000);
        assertNull(overlayProgress());
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE, accessibilityCommand());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryScanAppActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        scan.restart();
        // Restarting the scan screen sends it on to TaskCompleteActivity, whose text fills the
        // percent sign in battery_complete with 60%.
        assertEquals(app.getString(R.string.battery_complete).replace("%", "60%"), BoostTest.completeText(scan.get()));
    }

    @Test
    public void forceStoppedAppsStayOffTheListForFiveMinutes() throws Exception {
        String[] pkgs = new String[10];
        for (int i = 0; i < 10; i++) {
            // Ten running apps, with the first one the system phone app, leave nine candidates.
            pkgs[i] = i == 0 ? "com.android.phone" : "com.example.app" + i;
        }
        runApps(pkgs);
        long now = System.currentTimeMillis();
        // app1 was stopped 301 s ago, just past five minutes (300 s), and app2 299 s ago, just
        // inside. So app2 stays hidden and app1 returns: 9 − 1 = 8.
        app.getSharedPreferences("ConsumePowerModel", 0).edit().putString("FORCE_STOP_APP_KEY",
                "[{\"pkg\":\"com.example.app1\",\"runningMoment\":" + (now - 301000)
                        + "},{\"pkg\":\"com.example.app2\",\"runningMoment\":" + (now - 299000) + "}]").commit();
        ConsumePowerModel model = ConsumePowerModel.getInstance(app);
        model.updateRunningApps();
        assertEquals(8, model.getConsumePowerApps().size());
        // app1, whose five minutes ran out, is listed first.
        assertEquals("com.example.app1", model.getConsumePowerApps().get(0).getAppPkg());
        model.forceStopPkg("com.example.app1");
        // Stopping app1 and app3 removes them at once: 8 − 2 = 6.
        model.forceStopPkg("com.example.app3");
        assertEquals(6, model.getConsumePowerApps().size());
        // Repeated 50 times because the rate may vary between calls; every value must lie in
        // 20..49.
        for (int i = 0; i < 50; i++) {
            int rate = model.getConsumePowerRate();
            assertTrue(rate + "", rate >= 20 && rate < 50);
        }
        // save writes the stop list, and clearing the singleton makes the model reload it, so the
        // same six apps must remain.
        model.save();
        Field instance = ConsumePowerModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        model = ConsumePowerModel.getInstance(app);
        model.updateRunningApps();
        assertEquals(6, model.getConsumePowerApps().size());
    }

    @Test
    public void nothingToSaveEndsAtOnce() {
        runApps("com.android.phone");
        BatteryScanAppActivity scan = Robolectric.buildActivity(BatteryScanAppActivity.class).setup().get();
        // Only a system app runs, so the scan screen finishes during setup and forwards the
        // task_empty text.
        assertTrue(scan.isFinishing());
        assertEquals(app.getString(R.string.task_empty), BoostTest.completeText(scan));
    }

    @Test
    public void accessibilityTipShowsForFiveSecondsAndLeftOffClosesTheFlow() {
        Activity imp = Robolectric.buildActivity(OpenAccessibilityImpActivity.class,
                new Intent().putStringArrayListExtra("pkgs", new ArrayList<>(Arrays.asList("com.example.mail")))).setup().get();
        // The tip adds one window, which must be gone after 5 s.
        int shown = windows().size();
        // The first service the activity started is the tip command.
        Robolectric.buildService(ForceStopAppService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(shown + 1, windows().size());
        BoostTest.idle(5000);
        assertEquals(shown, windows().size());
        // Cancelled with the accessibility service still off, the activity finishes and starts no
        // kill service.
        shadowOf(imp).receiveResult(shadowOf(imp).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(imp.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** With no package checked the overlay completes after its one-second sweep, returning once. */
    @Test
    public void emptySelectionCompletesAfterOneSweep() {
        // Paused so the one-second sweep advances only with BoostTest.idle.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildService(ForceStopAppService.class, new Intent().putExtra("COMMAND", ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP)
                .putStringArrayListExtra("pkgs", new ArrayList<>())).create().startCommand(0, 1);
        // Nothing has started at 900 ms, the scan screen has started by 1200 ms, and no second
        // start follows in the next 3 s.
        BoostTest.idle(900);
        assertNull(shadowOf(app).getNextStartedActivity());
        BoostTest.idle(300);
        assertEquals(BatteryScanAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        BoostTest.idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(overlayProgress());
    }
}
