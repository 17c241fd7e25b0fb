/*
 * Clicks Settings' force-stop and confirm buttons while ForceStopAppService's kill request stands.
 * ForceStopAppService sets the stored command through the "command" extra; sending COMPLETE
 * replaces it and stops the clicking. For each event from com.android.settings, processForceStop
 * reads Settings' own "force_stop" and "dlg_ok" labels via resolveStringFromSettings, finds Button
 * nodes with that text and clicks one of each after 33 ms. The find/click helpers share the nodes
 * field and search by text, then a fallback text, then view id. On connection it may open
 * OpenAccessibilityImpActivity.
 */
package com.fast.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fast.ForceStopAppService;
import com.fast.system.SystemVersionUtils;

import java.util.List;

/**
 * Force Stop apps in Accessibility Server background.
 */

public class AccessibilityCommandService extends AccessibilityService {


    private static final String APP_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final String PACKAGE = "package";
    /**
     * Names of string resources looked up inside the Settings package, so matching uses the
     * device's own localized button labels.
     */
    private static final String STRING_FORCE_STOP = "force_stop";
    private static final String STRING_FINISH_APPLICATION = "finish_application";
    private static final String STRING_DLG_OK = "dlg_ok";
    /**
     * View ids searched when text matching finds nothing; id search is only tried on JellyBean MR2
     * or later.
     */
    private static final String ID_BUTTON1 = "android:id/button1";
    private static final String ID_UP = "android:id/up";
    private static final String ID_FORCE_STOP_BUTTON = "com.android.settings:id/force_stop_button";
    private static final String FLAG_DIALOG_KEYWORD = "dialog";
    /**
     * Three find attempts with a 1 ms sleep between them.
     */
    private static final int FIND_NODE_RETRY_TIMES = 3;
    private static final int FIND_NODE_SLEEP_TIME = 1;

    /**
     * Last command received from a start intent; it starts as null, so no clicks happen until a
     * KILL_APP command arrives.
     */
    private String command;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        command = intent.getStringExtra("command");

        // Not restarted with a null intent after the process dies; a kill request ends with it.
        return START_NOT_STICKY;
    }


    @Override
    public void onAccessibilityEvent(android.view.accessibility.AccessibilityEvent accessibilityEvent) {

        // Events are handled only on devices that SystemVersionUtils reports as JellyBean or
        // newer.
        if (SystemVersionUtils.hasJellyBean()) {
            processForceStop(accessibilityEvent);
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Result of the latest find* call, read by the matching click* call; each find overwrites it.
     */
    private List<AccessibilityNodeInfo> nodes = null;

    Handler commandHandler;

    private void processForceStop(android.view.accessibility.AccessibilityEvent event) {

        if (event.getSource() != null) {

            // Created on the thread delivering events, so the delayed clicks below run on that
            // same thread.
            commandHandler = new Handler();

            // Only events from the Settings app are acted on, and only while ForceStopAppService's
            // kill request stands.
            if (ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP.equals(command) && "com.android.settings".equals(event.getPackageName())) {

                final String force_stop = resolveStringFromSettings(this, STRING_FORCE_STOP);
                Log.d("Accessibility", "force_stop=" + force_stop);
                // Text search is a case-insensitive containment match, so plain labels that
                // contain the words can match as well as the button.
                List<AccessibilityNodeInfo> stop_nodes = event.getSource().findAccessibilityNodeInfosByText(force_stop);

                if (stop_nodes != null && !stop_nodes.isEmpty()) {

                    for (int i = 0; i < stop_nodes.size(); i++) {

                        AccessibilityNodeInfo node = stop_nodes.get(i);

                        // Only Button nodes count. The loop stops at the first Button even if it
                        // is disabled, so a greyed-out force-stop button, which an already stopped
                        // app has, is not clicked.
                        if (node.getClassName().equals("android.widget.Button")) {
                            if (node.isEnabled()) {
                                final AccessibilityNodeInfo stopNode = node;
                                commandHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    }
                                }, 33);
                            }
                            break;
                        }
                    }
                }


                //点击确定按钮
                String dlg_ok = resolveStringFromSettings(this, STRING_DLG_OK);
                Log.d("Accessibility", "force_stop=" + dlg_ok);
                List<AccessibilityNodeInfo> ok_nodes = event.getSource().findAccessibilityNodeInfosByText(dlg_ok);
                if (ok_nodes != null && !ok_nodes.isEmpty()) {

                    for (int i = 0; i < ok_nodes.size(); i++) {

                        AccessibilityNodeInfo node = ok_nodes.get(i);

                        // The confirm button is clicked without an enabled check, and one event
                        // can schedule both the force-stop click and the confirm click.
                        if (node.getClassName().equals("android.widget.Button")) {

                            final AccessibilityNodeInfo okNode = node;
                            commandHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    okNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                }
                            }, 33);
                            break;
                        }
                    }
                }


            }
        }
    }

    /**
     * Returns null when no activity with that name exists.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return null;
    }

    /**
     * Up to three searches 1 ms apart, then a click attempt whatever the last search found; the
     * result is true only if a click was performed.
     */
    private boolean findAndClickForceStop(AccessibilityNodeInfo ani) {
        boolean res = false;
        for (int i = 0; i < FIND_NODE_RETRY_TIMES; i++) {
            if (findForceStop(ani))
                break;
            sleep(FIND_NODE_SLEEP_TIME);
        }
        if (clickForceStop())
            res = true;
        return res;
    }

    /**
     * True only for TYPE_WINDOW_STATE_CHANGED events, which report a new window or dialog becoming
     * active.
     */
    private boolean isWindowStateChanged(android.view.accessibility.AccessibilityEvent event) {
        return (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType());
    }

    /**
     * Clicks the first node of the last search and recycles it; returns false when the last search
     * found nothing.
     */
    private boolean clickForceStop() {
        boolean res = false;
        if (isNodeFound()) {
            AccessibilityNodeInfo fs = nodes.get(0);
            res = fs.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            fs.recycle();
        }
        return res;
    }

    private boolean isNodeFound() {
        return nodes != null && nodes.size() > 0;
    }

    /**
     * Same three searches then a click attempt as findAndClickForceStop, aimed at the dialog's
     * confirm button.
     */
    private boolean findAndClickDialogOk(AccessibilityNodeInfo ani) {
        boolean res = false;
        for (int i = 0; i < FIND_NODE_RETRY_TIMES; i++) {
            if (findDialogOk(ani))
                break;
            sleep(FIND_NODE_SLEEP_TIME);
        }
        if (clickDialogOk()) res = true;
        return res;
    }

    /**
     * Tries the "dlg_ok" label first, then the standard positive dialog button id
     * android:id/button1.
     */
    private boolean findDialogOk(AccessibilityNodeInfo ani) {
        String dlg_ok = resolveStringFromSettings(this, STRING_DLG_OK);
        nodes = ani.findAccessibilityNodeInfosByText(dlg_ok);
        if (!isNodeFound() && SystemVersionUtils.hasJellyBeanMR2()) {
            nodes = ani.findAccessibilityNodeInfosByViewId(ID_BUTTON1);
        }
        return nodes.size() > 0;
    }

    /**
     * Blocks the calling thread; an interrupt is logged and cuts the sleep short.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean clickDialogOk() {
        boolean res = false;
        if (isNodeFound()) {
            AccessibilityNodeInfo ok = nodes.get(0);
            res = ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            ok.recycle();
        }
        return res;
    }

    /**
     * Three tiers in order: the "force_stop" label, the "finish_application" label, then the
     * force-stop button's view id.
     */
    private boolean findForceStop(AccessibilityNodeInfo ani) {
        String force_stop = resolveStringFromSettings(this, STRING_FORCE_STOP);
        nodes = ani.findAccessibilityNodeInfosByText(force_stop);
        if (!isNodeFound()) {
            force_stop = resolveStringFromSettings(this, STRING_FINISH_APPLICATION);
            nodes = ani.findAccessibilityNodeInfosByText(force_stop);
            if (!isNodeFound() && SystemVersionUtils.hasJellyBeanMR2()) {
                nodes = ani.findAccessibilityNodeInfosByViewId(ID_FORCE_STOP_BUTTON);
            }
        }
        return nodes.size() > 0;
    }

    /**
     * Finds the activity that shows this app's details page, loads that package's resources and
     * reads the named string. Returns "" when the name has no resource (identifier 0) or any step
     * throws, including when no activity resolves.
     */
    public String resolveStringFromSettings(Context context, String string) {
        String result = "";

        try {
            ComponentName componentName = resolveComponentFromAppSettings(context);
            PackageManager packageManager = context.getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(componentName.getPackageName());

            int identifier = resources.getIdentifier(string, "string", componentName.getPackageName());
            if (identifier != 0)
                result = resources.getString(identifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Case-insensitive check of the event's class name, for example "android.app.AlertDialog"
     * yields true.
     */
    private boolean isDialogEvent(android.view.accessibility.AccessibilityEvent event) {
        String className = (String) event.getClassName();
        Log.d("CommandService", "className=" + className);
        boolean res = className.toLowerCase().contains(FLAG_DIALOG_KEYWORD);
        return res;
    }

    /**
     * Resolves the activity that handles the internal storage settings action.
     */
    private ComponentName resolveComponentFromStorageSettings(Context context) {
        Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
        return resolveComponent(context, intent);
    }

    /**
     * The package: URI naming this app makes the intent resolve to the app-details screen, whose
     * package then supplies the strings.
     */
    private ComponentName resolveComponentFromAppSettings(Context context) {


        Intent intent = new Intent(APP_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts(PACKAGE, context.getPackageName(), null));
        return resolveComponent(context, intent);
    }

    /**
     * When the resolved activity is an alias, returns its targetActivity in the same package.
     * Returns null when nothing handles the intent, and the resolved name unchanged if its info
     * lookup fails.
     */
    private ComponentName resolveComponent(Context context, Intent intent) {

        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = intent.resolveActivity(packageManager);
        if (componentName == null) {
            return null;
        }
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            if (activityInfo.targetActivity == null) {
                return componentName;
            }
            ComponentName targetComponentName = new ComponentName(componentName.getPackageName(), activityInfo.targetActivity);
            return targetComponentName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return componentName;
    }

    /**
     * Runs when the system binds the enabled service; if this app's task is in front, it opens
     * OpenAccessibilityImpActivity with the KILL_APP command.
     */
    @Override
    protected void onServiceConnected() {
        Log.d("Accessibility", "onServiceConnected" + isBasePackage());
        if (isBasePackage()) {
            Intent intent = new Intent(this, OpenAccessibilityImpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("COMMAND", ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP);
            startActivity(intent);
        }
    }

    /**
     * Looks only at the single most recent task and compares the package of its base activity with
     * this app's package; returns false if no task is returned.
     */
    private boolean isBasePackage() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1); //获得当前运行的activity
        boolean res = false;
        if (runningTaskInfos.size() > 0) {
            String base = runningTaskInfos.get(0).baseActivity.getPackageName();
            res = getPackageName().equals(base);
        }
        return res;
    }

}
