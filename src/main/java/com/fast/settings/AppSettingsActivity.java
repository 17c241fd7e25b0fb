/*
 * Loads the two stored switch states from SettingsModel into the screen's switches and writes each
 * change straight back; the back view finishes the screen.
 */
package com.fast.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fast.BaseActivity;
import com.fast.clean.boost.battery.R;

/**
 * Switches the status notification and the charging lock screen on and off.
 */
public class AppSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings_activity);
        // Final so the anonymous listeners below can capture it.
        final SettingsModel settingsModel = SettingsModel.getSettingsModelInstance();

        Switch notifySwitch = (Switch) findViewById(R.id.notify_switch);
        // The stored state is set before the listener is attached, so restoring it does not fire a
        // write back.
        notifySwitch.setChecked(settingsModel.isNotifyOpen(this));
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle with no separate save step, so leaving the screen by any
                // route keeps the last toggled state.
                settingsModel.setNotifyOpen(AppSettingsActivity.this, isChecked);
            }
        });

        Switch lockScreenSwitch = (Switch) findViewById(R.id.lock_screen_switch);
        // Same order as the notify switch: restore first, then listen.
        lockScreenSwitch.setChecked(settingsModel.isLockScreenOpen(this));
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsModel.setLockScreenOpen(AppSettingsActivity.this, isChecked);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
