/*
 * Tests BoostKillAppActivity, which steps through running non-system apps one at a time. For each
 * app it shows the name and i/n progress and sends the app to the activity manager as a background
 * package. After the last app it opens TaskCompleteActivity with the memory freed. BoostAppModel
 * stores boosted apps in the "BoostAppModel" preferences under BOOST_APP_KEY and skips any boosted
 * within five minutes. The static helpers idle and completeText are shared with BatterySaverTest.
 */
package com.fast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fast.clean.boost.BoostAppModel;
import com.fast.clean.boost.BoostKillAppActivity;
import com.fast.clean.boost.battery.R;
import com.fast.clean.boost.battery.TaskCompleteActivity;
import com.fast.system.AppItem;
import com.fast.system.RunningAppManager;
import com.fast.system.SystemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BoostTest extends AppTestBase {

    /**
     * Returns the summed memory of the non-system running apps, the amount the result screen is
     * expected to report as freed. The choreographer is paused so frames follow BoostTest.idle.
     */
    private long runApps() {
        ShadowChoreographer.setPaused(true);
        install("com.example.mail", "Mail", false, 0, 0);
        install("com.example.maps", "Maps", false, 0, 0);
        install("com.android.phone", "Phone", true, 0, 0);
        run("com.example.mail", "com.example.maps", "com.android.phone");
        RunningAppManager.instance(app).updateRunningApps();
        long size = 0;
        for (AppItem item : RunningAppManager.instance(app).getRunningAppItems()) {
            // The phone app is a system app and is never boosted, so it adds nothing.
            size += item.isSystemApp() ? 0 : item.getMemorySize();
        }
        return size;
    }

    /** Runs the main looper for the given time in 10 ms steps, as a device's would. */
    static void idle(int ms) {
        // The time is rounded up to 10 ms steps, so idle(5) runs 10 ms and idle(15) runs 20 ms.
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static String completeText(Activity activity) {
        // Consumes the next started activity, checks that it is TaskCompleteActivity, builds it
        // with that intent and returns its task_content text.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskCompleteActivity.class.getName(), next.getComponent().getClassName());
        Activity complete = Robolectric.buildActivity(TaskCompleteActivity.class, next).setup().get();
        return ((TextView) complete.findViewById(R.id.task_content)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void reloadModel() throws Exception {
        // Clears the singleton so the next use reloads BoostAppModel from shared preferences, as
        // after a restart.
        Field instance = BoostAppModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void boostsEachAppThenShowsFreedSizeAndSkipsThemForFiveMinutes() throws Exception {
        long size = runApps();
        BoostKillAppActivity boost = Robolectric.buildActivity(BoostKillAppActivity.class).setup().get();
        String[][] apps = {{"Mail", "com.example.mail", "1/2"}, {"Maps", "com.example.maps", "2/2"}};
        for (String[] expected : apps) {
            assertEquals(expected[0], text(boost, R.id.appName));
            assertEquals(expected[2], text(boost, R.id.progress));
            ViewGroup progressLayout = boost.findViewById(R.id.progress_layout);
            assertEquals(3, progressLayout.getChildCount());
            assertNotNull(((ImageView) progressLayout.getChildAt(2)).getDrawable());
            // Robolectric's getBackgroundPackage reports the last package passed to
            // killBackgroundProcesses, so this waits until this app has been killed.
            waitFor(() -> expected[1].equals(shadowOf(activityManager).getBackgroundPackage()));
            // While apps remain, no result screen may have started.
            assertNull(shadowOf(boost).peekNextStartedActivity());
            // Each app is expected to take about 2 s, and 2100 ms covers it.
            idle(2100);
        }
        // After the last app, about 2 s pass before the result screen.
        idle(2000);
        assertTrue(boost.isFinishing());
        assertEquals(app.getString(R.string.boosted) + " " + SystemInfo.formatFileSize(size, false), completeText(boost));

        // The reloaded model sees both apps boosted within five minutes, so the second run has
        // nothing to do and shows task_empty.
        reloadModel();
        BoostKillAppActivity again = Robolectric.buildActivity(BoostKillAppActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(app.getString(R.string.task_empty), completeText(again));
    }

    @Test
    public void appBoostedOverFiveMinutesAgoIsBoostedAgain() {
        runApps();
        long now = System.currentTimeMillis();
        // mail was boosted 301 s ago, past the 300 s window, so it is boosted again. maps, at 299
        // s, is skipped, which gives 1/1.
        app.getSharedPreferences("BoostAppModel", 0).edit().putString("BOOST_APP_KEY",
                "[{\"pkg\":\"com.example.mail\",\"runningMoment\":" + (now - 301000)
                        + "},{\"pkg\":\"com.example.maps\",\"runningMoment\":" + (now - 299000) + "}]").commit();
        BoostKillAppActivity boost = Robolectric.buildActivity(BoostKillAppActivity.class).setup().get();
        assertEquals("Mail", text(boost, R.id.appName));
        assertEquals("1/1", text(boost, R.id.progress));
    }

    @Test
    public void backOrCancelStopsEarlyWithoutResult() throws Exception {
        for (int button : new int[]{R.id.back, R.id.cancel}) {
            // Preferences and singleton are cleared on each pass so the second button sees both
            // apps again.
            app.getSharedPreferences("BoostAppModel", 0).edit().clear().commit();
            reloadModel();
            runApps();
            BoostKillAppActivity boost = Robolectric.buildActivity(BoostKillAppActivity.class).setup().get();
            waitFor(() -> "com.example.mail".equals(shadowOf(activityManager).getBackgroundPackage()));
            boost.findViewById(button).performClick();
            // The 5 s wait is longer than one app takes, yet progress stays at 1/2, maps is never
            // killed and no result screen starts.
            idle(5000);
            assertTrue(boost.isFinishing());
            assertNull(shadowOf(boost).getNextStartedActivity());
            assertEquals("1/2", text(boost, R.id.progress));
            assertEquals("com.example.mail", shadowOf(activityManager).getBackgroundPackage());
        }
    }
}
