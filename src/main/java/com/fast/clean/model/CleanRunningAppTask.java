/*
 * Calls ActivityManager.killBackgroundProcesses on the worker thread for each package name passed
 * to execute. That call needs the KILL_BACKGROUND_PROCESSES permission and affects only processes
 * the system treats as background.
 */
package com.fast.clean.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Stops the background processes of each package given.
 */
public class CleanRunningAppTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public CleanRunningAppTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... pkgs) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (String pkg : pkgs) {
            am.killBackgroundProcesses(pkg);
        }
        return null;
    }
}
