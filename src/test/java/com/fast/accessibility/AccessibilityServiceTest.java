/*
 * Tests AccessibilityCommandService under Robolectric in two ways. The first feeds it
 * window-change events from a built view tree and checks which views get clicked, using button
 * labels it resolves from faked Settings resources, for each command, package and enabled state.
 * The second connects the service while different apps are on top and checks that it reopens
 * OpenAccessibilityImpActivity once with the kill command, and that the activity then starts the
 * kill service with its package list. Views record their clicks in the shared `clicks` list, which
 * each case checks and then empties.
 */
package com.fast.accessibility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fast.AppTestBase;
import com.fast.ForceStopAppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccessibilityServiceTest extends AppTestBase {

    /**
     * Holds the label of each view whose click listener fired, in firing order; it must be empty
     * at the start of each case, so the loop clears it after every assertion.
     */
    private final List<String> clicks = new ArrayList<>();

    /**
     * Returns the same view after setting its label, enabled state and a listener that logs that
     * label, so it can be built and added in one expression.
     */
    private TextView view(TextView view, String text, boolean enabled) {
        view.setText(text);
        view.setEnabled(enabled);
        view.setOnClickListener(v -> clicks.add(text));
        return view;
    }

    /**
     * The Settings app's details screen as a real window, its labels from its own resources; acted
     * on only while ForceStopAppService's kill request stands.
     */
    @Test
    public void clicksSettingsForceStopThenOk() {
        // Registers a Settings details activity that answers ACTION_APPLICATION_DETAILS_SETTINGS
        // with the default category and a package data scheme, so the shadow package manager
        // resolves such intents to this component.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        Resources own = app.getResources();
        // Stands in for the Settings package's resources: getIdentifier gives 1 for "force_stop",
        // 2 for "dlg_ok" and 0 for any other name.
        ShadowPackageManager.resources.put("com.android.settings", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("force_stop") ? 1 : name.equals("dlg_ok") ? 2 : 0;
            }

            @Override
            public String getString(int id) {
                // Any id but 1 gives "Yes", so both id 2 and an unknown name's id 0 give "Yes".
                return id == 1 ? "Stop now" : "Yes";
            }
        });
        AccessibilityCommandService service = Robolectric.buildService(AccessibilityCommandService.class).create().get();
        // One service instance takes all three commands in turn, so whatever each command sets
        // carries into the cases after it; only the cases after KILL_APP expect clicks, so the
        // later COMPLETE command must end that state.
        for (String command : new String[]{null, ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP, ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP_COMPLETE}) {
            service.onStartCommand(new Intent().putExtra("command", command), 0, 1);
            for (boolean enabled : new boolean[]{true, false}) {
                for (String pkg : new String[]{"com.android.settings", "com.example.mail"}) {
                    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
                    LinearLayout root = new LinearLayout(host);
                    // A text view whose label differs from the button only by the question mark;
                    // no expected list contains it, so near matches must not be clicked.
                    root.addView(view(new TextView(host), "Stop now?", true));
                    // Toggled between enabled and disabled; when disabled, only "Yes" is expected
                    // to be clicked.
                    root.addView(view(new Button(host), "Stop now", enabled));
                    root.addView(view(new Button(host), "Yes", true));
                    host.setContentView(root);
                    // Marks the window visible and lets the main looper run so that the views are
                    // laid out before the node tree is built from them.
                    root.getViewRootImpl().dispatchAppVisibility(true);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    AccessibilityNodeInfo node = root.createAccessibilityNodeInfo();
                    // Lets the node be queried from the test process so the service can walk its
                    // children, and seals it as delivered nodes are.
                    node.setQueryFromAppProcessEnabled(root, true);
                    node.setSealed(true);
                    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                    event.setPackageName(pkg);
                    ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
                    service.onAccessibilityEvent(event);
                    // Nothing is clicked while the event is being handled, so the service has to
                    // defer its clicks to the main looper.
                    assertEquals(Collections.emptyList(), clicks);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                    // Example: with command KILL_APP, package com.android.settings and the button
                    // disabled, the expected list is only ["Yes"]; with com.example.mail or any
                    // other command, it is empty.
                    assertEquals(pkg.equals("com.example.mail") || !ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP.equals(command)
                            ? Collections.emptyList()
                            : enabled ? Arrays.asList("Stop now", "Yes") : Arrays.asList("Yes"), clicks);
                    clicks.clear();
                }
            }
        }
    }

    @Test
    public void connectingWhileOnTopResumesForceStop() {
        // The activity starts with one package to stop, which it must later pass on to the kill
        // service.
        ActivityController<OpenAccessibilityImpActivity> imp = Robolectric.buildActivity(OpenAccessibilityImpActivity.class,
                new Intent(app, OpenAccessibilityImpActivity.class).putStringArrayListExtra("pkgs", new ArrayList<>(Arrays.asList("com.example.mail")))).setup();
        // Clears what the activity's own setup started, so the checks below see only what the
        // service connections cause.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // Marks accessibility as on and lists this service as enabled in secure settings.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.fast.clean.boost.battery/com.fast.accessibility.AccessibilityCommandService");
        AccessibilityCommandService service = Robolectric.buildService(AccessibilityCommandService.class).create().get();
        // Connects once with Settings on top and once with this app on top; the check below
        // requires exactly one reopen across both connections.
        for (String top : new String[]{"com.android.settings", app.getPackageName()}) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = new ComponentName(top, top + ".Main");
            shadowOf(activityManager).setTasks(Collections.singletonList(task));
            service.onServiceConnected();
        }
        Intent reopen = shadowOf(app).getNextStartedActivity();
        // A second started activity would mean both connections reopened the activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(OpenAccessibilityImpActivity.class.getName(), reopen.getComponent().getClassName());
        // The service starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP, reopen.getStringExtra("COMMAND"));
        // Delivers the reopen intent to the running activity, which must start the kill service
        // with the package list from its launch intent.
        imp.newIntent(reopen);
        Intent kill = shadowOf(app).getNextStartedService();
        assertEquals(ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP, kill.getStringExtra("COMMAND"));
        assertEquals(Arrays.asList("com.example.mail"), kill.getStringArrayListExtra("pkgs"));
    }
}
