/*
 * Runs a force-stop flow that needs the accessibility service. When the service is already on, the
 * package list goes to ForceStopAppService at once. Otherwise it opens the accessibility settings,
 * sends the service the COMMAND_ACCESSIBILITY_TIPS_SHOW command, and rechecks when control returns
 * through onActivityResult or onNewIntent. A receiver registered for the activity's whole life
 * handles "kill_app_filter": for each package it reports, it calls ConsumePowerModel.forceStopPkg
 * and opens that package's app-details settings page. isForceStopStarted makes sure the kill
 * command is sent once per activity instance, however many of these paths fire.
 */
package com.fast.accessibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.fast.BaseActivity;
import com.fast.ForceStopAppService;
import com.fast.battery.model.ConsumePowerModel;

import java.util.ArrayList;

/**
 * Gets the accessibility service switched on, then has ForceStopAppService force-stop the
 * packages given under "pkgs", opening each one's Settings page for AccessibilityCommandService.
 */
public class OpenAccessibilityImpActivity extends BaseActivity {

    private static final int REQUEST_ACCESSIBILITY_SETTINGS = 1;

    /**
     * Null when the launching intent had no "pkgs" extra; it is then passed on to the service as
     * null.
     */
    private ArrayList<String> pkgs;
    /**
     * Set before the first kill command is sent, so a settings result and a new intent arriving
     * one after the other still start the service only once.
     */
    private boolean isForceStopStarted = false;
    private BroadcastReceiver killAppReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole flow: the service reopens this activity without the list.
        pkgs = getIntent().getStringArrayListExtra("pkgs");
        // StopAppViewDelegate announces each package as its stop starts.
        killAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkg = intent.getStringExtra("pkg");
                ConsumePowerModel.getInstance(context).forceStopPkg(pkg);
                // The "package" URI names whose details page opens, e.g. package:com.example.app;
                // NEW_TASK puts that settings page in its own task.
                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
            }
        };
        // Registered before either branch below, so it is already listening when the service
        // starts; onDestroy unregisters it.
        registerReceiver(killAppReceiver, new IntentFilter("kill_app_filter"));

        // When the service is already on, the settings screen is skipped entirely.
        if (AccessibilitySettings.isAccessibilitySettingsOn(this)) {
            startForceStop();
        } else {
            AccessibilitySettings.openAccessibilitySettings(this, REQUEST_ACCESSIBILITY_SETTINGS);
            Intent tips = new Intent(this, ForceStopAppService.class);
            tips.putExtra("COMMAND", ForceStopAppService.COMMAND_ACCESSIBILITY_TIPS_SHOW);
            startService(tips);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCESSIBILITY_SETTINGS) {
            checkAccessibility();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rechecks on every new intent; once the command has gone out, further calls add nothing.
        checkAccessibility();
    }

    /**
     * Starts the force stop once the service is on, and closes while it is still off.
     */
    private void checkAccessibility() {
        if (AccessibilitySettings.isAccessibilitySettingsOn(this)) {
            startForceStop();
        } else {
            finish();
        }
    }

    private void startForceStop() {
        if (!isForceStopStarted) {
            isForceStopStarted = true;
            Intent intent = new Intent(this, ForceStopAppService.class);
            intent.putExtra("COMMAND", ForceStopAppService.COMMAND_ACCESSIBILITY_KILL_APP);
            intent.putStringArrayListExtra("pkgs", pkgs);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(killAppReceiver);
        super.onDestroy();
    }
}
