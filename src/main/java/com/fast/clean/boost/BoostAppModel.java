/*
 * Builds the list of non-system running apps that may be boosted and sums their memory.
 * Per-package boost times are loaded from shared preferences as JSON when the single instance is
 * built, and save writes them back. getBoostAppList must run before updateAppBoostTime, because
 * only getBoostAppList creates the record that updateAppBoostTime stamps.
 */
package com.fast.clean.boost;

import android.content.Context;
import android.content.SharedPreferences;

import com.fast.system.AppItem;
import com.fast.system.AppRecord;
import com.fast.system.RunningAppManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks when each app was last boosted, so apps boosted within the last five minutes are not listed again.
 */

public class BoostAppModel {
    private final String BOOST_APP_KEY = "BOOST_APP_KEY";
    private static BoostAppModel instance;
    private ArrayList<AppRecord> appRecords;
    /**
     * Memory total of the apps in the last list returned by getBoostAppList; it is reset to zero
     * at each call.
     */
    private long cacheSize;
    private Context context;

    private BoostAppModel(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("BoostAppModel", 0);
        String json = preferences.getString(BOOST_APP_KEY, "");
        // An empty string means nothing was saved yet.
        if (json.length() < 1) {
            appRecords = new ArrayList<AppRecord>();
        } else {
            Gson gs = new Gson();
            appRecords = gs.fromJson(json, new TypeToken<ArrayList<AppRecord>>() {
            }.getType());
        }
    }

    /**
     * Every call replaces the held context with the application context of the one just passed,
     * so no activity is kept past its end.
     */
    public static BoostAppModel getInstance(Context context) {
        context = context.getApplicationContext();
        if (instance != null) {
            instance.context = context;
            return instance;
        }
        synchronized (BoostAppModel.class) {
            if (instance == null) {
                instance = new BoostAppModel(context);
            } else {
                instance.context = context;
            }
        }
        return instance;
    }

    public List<String> getBoostAppList() {
        cacheSize = 0;
        List<AppItem> cacheAppTaskItems = RunningAppManager.instance(context).getRunningAppItems();
        List<String> pkg = new LinkedList<String>();
        // A null running-app list yields an empty result and a cache size of zero.
        if (cacheAppTaskItems != null) {
            for (AppItem appItem : cacheAppTaskItems) {
                if (!appItem.isSystemApp()) {
                    if (isRunningApp(appItem.getAppPkg())) {
                        pkg.add(appItem.getAppPkg());
                        // Only listed apps add to the size, so it matches the returned list.
                        cacheSize += appItem.getMemorySize();
                    }
                }
            }
        }
        return pkg;
    }

    public void updateAppBoostTime(String pkg) {
        // Stamps every record for this package; a package with no record is ignored.
        for (AppRecord appRecord : appRecords) {
            if (appRecord.getPkg().equals(pkg)) {
                appRecord.setRunningMoment(System.currentTimeMillis());
            }
        }
    }

    private boolean isRunningApp(String pkg) {
        boolean isRunning = true;
        for (AppRecord appRecord : appRecords) {
            if (appRecord.getPkg().equals(pkg)) {
                long elapsed = System.currentTimeMillis() - appRecord.getRunningMoment();
                // An app is listed again only after more than 300000 ms, five minutes; an unseen
                // package counts as listable and gets a new record.
                isRunning = elapsed > 5 * 60 * 1000;
                return isRunning;
            }
        }
        AppRecord appRecord = new AppRecord();
        appRecord.setPkg(pkg);
        appRecords.add(appRecord);
        return isRunning;
    }

    public void save() {
        SharedPreferences preferences = context.getSharedPreferences("BoostAppModel", 0);
        Gson gs = new Gson();
        String json = gs.toJson(appRecords, new TypeToken<ArrayList<AppRecord>>() {
        }.getType());
        // commit writes synchronously on the calling thread.
        preferences.edit().putString(BOOST_APP_KEY, json).commit();
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
