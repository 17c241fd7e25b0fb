/*
 * Stores two on/off switches, notifications and lock screen, in one private SharedPreferences file
 * and reads them back with a default of true when they were never set. Each setter writes its
 * value with commit and then sends a broadcast whose action is the change constant. Components
 * listening for that action can then re-read the settings through the getters. A lazily created
 * shared instance is available through the static getter, though the public constructor also
 * allows separate objects.
 */
package com.fast.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SettingsModel {

    // 设置模型改变通知intent
    public static final String SETTINGS_MODEL_CHANGE_INTENT = "settings_model_change_intent";

    // 保存公共设置值的文件名
    private final String SHARE_FILE_NAME = "settings_model_file";

    // 通知栏是否开启
    private final String NOTIFY_KEY = "notification_key";

    // 锁屏是否开启
    private final String LOCK_SCREEN_KEY = "lock_screen_key";

    /**
     * Created on the first call to getSettingsModelInstance and returned on every later call.
     */
    private static SettingsModel settingsModelInstance;

    public SettingsModel() {
    }

    public static SettingsModel getSettingsModelInstance() {
        // Fast path: once the instance exists it is returned without taking the lock.
        if (settingsModelInstance != null) {
            return settingsModelInstance;
        }

        synchronized (SettingsModel.class) {
            // The null check is repeated inside the lock so two threads that both passed the first
            // check still create only one instance.
            if (settingsModelInstance == null) {
                settingsModelInstance = new SettingsModel();
            }
        }

        return settingsModelInstance;
    }

    public boolean isNotifyOpen(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        // Default true means a fresh install reports notifications as on until setNotifyOpen
        // stores false.
        boolean isOpen = sharedPreferences.getBoolean(NOTIFY_KEY, true);
        return isOpen;
    }

    public void setNotifyOpen(Context context, boolean isOpened) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the broadcast below goes out.
        sharedPreferences.edit().putBoolean(NOTIFY_KEY, isOpened).commit();

        // The broadcast carries no extras; receivers learn only that some setting changed, not
        // which one or its new value.
        Intent intent = new Intent(SettingsModel.SETTINGS_MODEL_CHANGE_INTENT);
        context.sendBroadcast(intent);
    }

    public boolean isLockScreenOpen(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        boolean isOpen = sharedPreferences.getBoolean(LOCK_SCREEN_KEY, true);
        return isOpen;
    }

    public void setLockScreenOpen(Context context, boolean isOpened) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARE_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(LOCK_SCREEN_KEY, isOpened).commit();

        Intent intent = new Intent(SETTINGS_MODEL_CHANGE_INTENT);
        context.sendBroadcast(intent);
    }
}
