/*
 * Keeps a per-app battery model built from the running-app list. updateRunningApps snapshots each
 * running app and records the total consume count, and forceStopPkg drops an app from that
 * snapshot and stamps its stop time. getConsumePowerRate and getConsumePowerApps read the
 * snapshot, so updateRunningApps must run before either of them. Stop times live in forceStopApps,
 * which is loaded from shared preferences as JSON when the single instance is built and written
 * back only by save.
 */
package com.fast.battery.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fast.system.AppItem;
import com.fast.system.AppRecord;
import com.fast.system.RunningAppManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConsumePowerModel {
    private final String FORCE_STOP_APP_KEY = "FORCE_STOP_APP_KEY";
    private static ConsumePowerModel instance;
    /**
     * Stop records per package: an app stopped under five minutes ago is left out of
     * getConsumePowerApps, and isRunningApp appends a record for each package it has not seen.
     */
    private ArrayList<AppRecord> forceStopApps;
    List<BatteryItemBean> allRunningApps;
    private Context context;

    private ConsumePowerModel(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("ConsumePowerModel", 0);
        String json = preferences.getString(FORCE_STOP_APP_KEY, "");
        // An empty string means nothing was saved yet, so the list starts empty instead of being
        // parsed.
        if(json.length() < 1){
            forceStopApps = new ArrayList<AppRecord>();
        }else{
            Gson gs = new Gson();
            forceStopApps = gs.fromJson(json, new TypeToken<ArrayList<AppRecord>>() {
            }.getType());
        }
    }

    /**
     * Every call swaps in the application context of the latest context passed, so no activity is
     * kept past its end.
     */
    public static ConsumePowerModel getInstance(Context context) {
        context = context.getApplicationContext();
        if (instance != null) {
            instance.context = context;
            return instance;
        }
        synchronized (ConsumePowerModel.class) {
            if (instance == null) {
                instance = new ConsumePowerModel(context);
            }else{
                instance.context = context;
            }
        }
        return instance;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void updateRunningApps() {
        double consumePower = 0;
        List<BatteryItemBean> allBatteryItems = new ArrayList<BatteryItemBean>();
        List<AppItem> runningApps = RunningAppManager.instance(context).getRunningAppItems();
        for(AppItem appItem : runningApps){
            BatteryItemBean batteryItemBean = new BatteryItemBean();
            batteryItemBean.setPid(appItem.getPid());
            batteryItemBean.setAppPkg(appItem.getAppPkg());
            batteryItemBean.setSystemApp(appItem.isSystemApp());
            // Both branches set 1000, so the total is 1000 times the number of running apps; only
            // non-system apps start checked.
            if(batteryItemBean.isSystemApp()){
                batteryItemBean.setConsumeCount(1000L);
            }else{
                batteryItemBean.setConsumeCount(1000L);
            }
            if(!batteryItemBean.isSystemApp()) batteryItemBean.setChecked(true);
            allBatteryItems.add(batteryItemBean);
            consumePower += batteryItemBean.getConsumeCount();
        }
        this.allRunningApps = allBatteryItems;
        this.consumePower = consumePower;
    }

    /**
     * Total from the last updateRunningApps; forceStopPkg does not lower it, so it is the baseline
     * getConsumePowerRate compares against.
     */
    double consumePower = 0;

    private int batteryLevel = 0;
    public int getConsumePowerRate(){
        Random r = new Random();
        double userConsumePower = 0;
        for(BatteryItemBean bean:allRunningApps){
            userConsumePower += bean.getConsumeCount();
        }
        // The share of the last total removed since. Example: 10 apps give 10000; after two force
        // stops the current sum is 8000, so rate is 2000/10000*100 = 20. With no running apps both
        // sums are 0, and 0/0 is NaN, which the int cast turns into 0.
        double rate = ((consumePower-userConsumePower)/consumePower) * 100;
        int retRate = (int)rate;
        // The unsigned shift keeps the random value non-negative, so each modulo adds 0 to n-1:
        // below 5 adds up to 4, 5 to 14 up to 14, 15 to 29 up to 29, and 30 or more adds nothing.
        // The 20 above ends between 20 and 49, and every result is capped at 60.
        if(retRate < 5){
            retRate += ((r.nextInt()>>>1)%5);
        }else if(retRate < 15){
            retRate += ((r.nextInt()>>>1)%15);
        }else if(retRate < 30){
            retRate += ((r.nextInt()>>>1)%30);
        }
        if(retRate > 60){
            retRate = 60;
        }
        return retRate;
    }

    public List<BatteryItemBean> getConsumePowerApps() {
        List<BatteryItemBean> batteryItems = new ArrayList<BatteryItemBean>();

        for(BatteryItemBean bean:allRunningApps) {
            if(!bean.isSystemApp()){
                // isRunningApp also registers unseen packages, so this call grows the list that
                // save persists.
                if(isRunningApp(bean.getAppPkg()))batteryItems.add(bean);
            }
        }

        return batteryItems;
    }

    public void save() {
        SharedPreferences preferences = context.getSharedPreferences("ConsumePowerModel", 0);
        Gson gs = new Gson();
        String json = gs.toJson(forceStopApps,new TypeToken<ArrayList<AppRecord>>(){}.getType());
        preferences.edit().putString(FORCE_STOP_APP_KEY,json).commit();
    }

    public void forceStopPkg(String pkg) {
        // Only packages already recorded get a timestamp, and records are added only by
        // isRunningApp.
        for(AppRecord appRecord : forceStopApps){
            if(appRecord.getPkg().equals(pkg)){
                appRecord.setRunningMoment(System.currentTimeMillis());
            }
        }
        // Removes the first matching item, then stops before shifted indices are walked.
        for(int index = 0;index < allRunningApps.size();index++) {
            BatteryItemBean appRecord = allRunningApps.get(index);
            if(appRecord.getAppPkg().equals(pkg)){
                allRunningApps.remove(index);
                break;
            }
        }
    }

    private boolean isRunningApp(String pkg) {
        boolean isRunning = true;
        for(AppRecord appRecord : forceStopApps){
            if(appRecord.getPkg().equals(pkg)){
                long elapsed = System.currentTimeMillis()-appRecord.getRunningMoment();
                // The app counts as running only when the stop is older than 300000 ms, five
                // minutes; a stop two minutes ago gives false.
                isRunning = elapsed > 60*5*1000;
                return isRunning;
            }
        }
        AppRecord appRecord = new AppRecord();
        appRecord.setPkg(pkg);
        forceStopApps.add(appRecord);
        return isRunning;
    }
}
