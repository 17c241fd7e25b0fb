/*
 * Looks up PackageManager's deleteApplicationCacheFiles once by reflection on the worker thread.
 * It then calls that method for each package name passed to execute. No observer is given, so
 * nothing reports when or whether a clear finished.
 */
package com.fast.clean.model;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.reflect.Method;

/**
 * Clears the cache of each package given.
 */
public class CleanAppCacheTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public CleanAppCacheTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... pkgs) {
        PackageManager pm = context.getPackageManager();
        Method method;
        try {
            // deleteApplicationCacheFiles is not in the public SDK, so it is reached by
            // reflection, as AppInfoManage reaches getPackageSizeInfo.
            method = pm.getClass().getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // If the method is not found, no package is touched and the task ends with null.
            return null;
        }
        for (String pkg : pkgs) {
            try {
                method.invoke(pm, pkg, null);
            } catch (Exception e) {
                // A failure for one package is printed, and the loop moves on to the rest.
                e.printStackTrace();
            }
        }
        return null;
    }
}
