/*
 * Runs in the background, listening for battery, screen and settings broadcasts and showing the
 * latest level and temperature in an ongoing notification. While the device charges, it can also
 * show a full-screen overlay. The battery receiver updates the fields, the shared
 * ConsumePowerModel and the notification. The screen receiver decides whether the overlay may
 * appear, and the settings receiver shows or cancels the notification and removes or shows the
 * overlay. The overlay is a two-page ViewPager: swiping to the blank first page removes it, while
 * the second page shows the clock, charge progress and an ad; contentView is null whenever no
 * overlay is attached.
 */
package com.fast.battery.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.fast.ads.AdsLoader;
import com.fast.battery.BatteryScanAppActivity;
import com.fast.clean.boost.BoostKillAppActivity;
import com.fast.clean.boost.battery.MainActivity;
import com.fast.clean.boost.battery.R;
import com.fast.clean.model.CacheAppTaskItem;
import com.fast.clean.model.ScanRunAppTask;
import com.fast.clean.ui.ScanTrashActivity;
import com.fast.settings.SettingsModel;
import com.fast.system.SystemInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * 电池后台服务
 */
public class BatteryStatusService extends Service {
    /**
     * Set by each battery broadcast; true for full or charging status.
     */
    private boolean isCharging = false;
    private BroadcastReceiver batteryBroadcastReceiver;
    private BroadcastReceiver screenBroadcastReceiver;
    private BroadcastReceiver settingModelReceiver;
    /**
     * Percent from 0 to 100, derived from the broadcast's level and scale.
     */
    private int batteryLevel;
    /**
     * Degrees Celsius; the broadcast reports tenths of a degree.
     */
    private float temperature;
    /**
     * True only when a screen-on arrives while the last recorded action was already screen-on;
     * updateDataChange skips the overlay in that case.
     */
    private boolean isUnLockScreen = false;
    /**
     * Last screen action seen; starts as screen-on.
     */
    private String currentScreenState = Intent.ACTION_SCREEN_ON;
    /**
     * The attached overlay, or null when none is shown.
     */
    private ViewPager contentView;
    /**
     * Second overlay page; updateTime, updateCharging and initAdView look up their views in it.
     */
    private View unLockScreenView;
    WindowManager windowManager;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Bound clients get live data through this subclass: a fresh running-app scan and the
        // current battery level field.
        return new BatteryCoreBinder() {
            @Override
            public List<BatteryItemBean> getRunningItemBeans() {
                return BatteryStatusService.this.getRunningItemBeans();
            }

            @Override
            public int getBatteryLevel() {
                return batteryLevel;
            }
        };
    }

    /**
     * Builds a new list on each call, with one bean per running app from ScanRunAppTask, using its
     * task id as the package and copying its pid; the CPU time is only logged.
     */
    public List<BatteryItemBean> getRunningItemBeans() {
        List<BatteryItemBean> list = new LinkedList<>();
        List<CacheAppTaskItem> runningApps = new ScanRunAppTask(this).getRunningApps();
        for (CacheAppTaskItem runningApp : runningApps) {
            BatteryItemBean batteryItemBean = new BatteryItemBean();
            batteryItemBean.setAppPkg(runningApp.getTaskId());
            batteryItemBean.setPid(runningApp.getPid());
            Log.d("ProcessCpuRate", runningApp.getTaskId() + " CpuTime" + SystemInfo.getAppCpuTime(runningApp.getPid()));
            list.add(batteryItemBean);
        }
        return list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also runs soon after
        // registration with the current battery state.
        batteryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //获得当前电量
                int level = intent.getIntExtra("level", 0);
                //获得手机总电量
                int scale = intent.getIntExtra("scale", 100);
                //得到手机的当前电量
                batteryLevel = (level * 100) / scale;
                // batteryLevel above is the level scaled to percent, so level 90 of scale 200
                // gives 45; the model stores it for the battery screen's icon.
                ConsumePowerModel.getInstance(context).setBatteryLevel(batteryLevel);
                //获得手机温度信息,获得的温度信息是实际温度的10倍
                temperature = intent.getIntExtra("temperature", 0) / 10f;
                //是否在充电状态
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // updateCharging reads only batteryLevel, so it can run before isCharging is
                // updated.
                updateCharging();
                isCharging = status == BatteryManager.BATTERY_STATUS_FULL || status == BatteryManager.BATTERY_STATUS_CHARGING;
                // Refreshes the notification on every battery change, provided notifications are
                // enabled in settings.
                sendNotification();
            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryBroadcastReceiver, batteryFilter);

        screenBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("BatteryStatusService", "action=" + action);
                // The previous action is screen-off and the new one screen-on, so the value is
                // false and the overlay may appear; screen-on after screen-on gives true. A
                // screen-off event also gives false.
                isUnLockScreen = currentScreenState.equals(Intent.ACTION_SCREEN_ON) && action.equals(Intent.ACTION_SCREEN_ON);
                updateDataChange();
                // Recorded after the check so that the comparison above uses the previous action.
                currentScreenState = action;
            }
        };
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenBroadcastReceiver, screenFilter);
        // Runs before any battery broadcast is handled on this thread, so this first notification
        // shows 0% and 0℃.
        sendNotification();
        //监听设置的变化
        settingModelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SettingsModel", "isNotifyOpen" + SettingsModel.getSettingsModelInstance().isNotifyOpen(context));
                if (SettingsModel.getSettingsModelInstance().isNotifyOpen(context)) {//提示已经打开就显示
                    sendNotification();
                } else {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // cancelAll removes every notification this app has posted, not only the
                    // battery one.
                    manager.cancelAll();
                    Log.d("SettingsModel", "cancel notify");
                }
                //check lock screen
                if (!SettingsModel.getSettingsModelInstance().isLockScreenOpen(context)) {
                    // Only the overlay is removed here; the service keeps running.
                    finish();
                } else {
                    updateDataChange();
                }
            }
        };
        // This receiver only gets the SETTINGS_MODEL_CHANGE_INTENT action.
        registerReceiver(settingModelReceiver, new IntentFilter(SettingsModel.SETTINGS_MODEL_CHANGE_INTENT));
    }

    /**
     * Shows or refreshes the overlay only while charging with the lock-screen setting on, and not
     * on a screen-on that follows a screen-on.
     */
    private void updateDataChange() {
        Log.d("BatteryStatusService", "notifyDataChange isUnLockScreen=" + isUnLockScreen + "isCharging= " + isCharging + " isLockScreenOpen" + SettingsModel.getSettingsModelInstance().isLockScreenOpen(this));
        if (!isUnLockScreen && isCharging && SettingsModel.getSettingsModelInstance().isLockScreenOpen(this)) {
            displayContentView();
        }
    }

    /**
     * Reapplies the overlay's layout parameters when an overlay is attached.
     */
    private void delayUpdateView() {
        if (contentView != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowManager.updateViewLayout(contentView, params);
        }
    }

    /**
     * With an overlay attached, only its parameters are reapplied. Otherwise it fetches the
     * WindowManager, builds the two-page pager, attaches it and moves to the charging page.
     */
    private void displayContentView() {
        if (windowManager != null && contentView != null) {
            // TYPE_SYSTEM_ERROR places the window above ordinary windows; the flags keep it
            // unfocusable and pass touches outside it to the windows behind.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowManager.updateViewLayout(contentView, params);
        } else {
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            contentView = new ViewPager(this);
            // Page 0 is a blank TextSwitcher and page 1 the charging layout; getCount is fixed at
            // 2 to match.
            class LockScreenPagerAdapter extends PagerAdapter {
                List<View> items = new LinkedList<>();

                /**
                 * unLockScreenView is set before updateTime and updateCharging read it, and
                 * contentView is already non-null, so both run and the clock loop starts.
                 */
                public LockScreenPagerAdapter() {
                    items.add(new TextSwitcher(BatteryStatusService.this));
                    unLockScreenView = LayoutInflater.from(BatteryStatusService.this).inflate(R.layout.lock_screen_charging_window, null);
                    items.add(unLockScreenView);
                    updateTime();
                    updateCharging();
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Pages are matched by the view itself, since instantiateItem returns the view
                    // it added.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(items.get(position));
                    return items.get(position);
                }
            }
            contentView.setAdapter(new LockScreenPagerAdapter());
            windowManager.addView(contentView, params);
            contentView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Swiping to the blank page removes the overlay; each selection of page 1
                    // loads another ad.
                    if (position == 0) {
                        finish();
                    } else {
                        //adView
                        initAdView();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Moving from page 0 to 1 is a page change, so the listener above runs and loads the
            // ad when the overlay opens.
            contentView.setCurrentItem(1);
        }
    }

    /**
     * Nulling contentView stops the updateTime loop and makes the next displayContentView build a
     * fresh overlay.
     */
    private void finish() {
        if (contentView != null) {
            windowManager.removeView(contentView);
            contentView = null;
        }
    }

    /**
     * Writes the time as "HH:mm" and the date as weekday, two-digit year and month, then
     * reschedules itself every 1000 ms while contentView is non-null; after finish the next run
     * does nothing.
     */
    private void updateTime() {
        if (contentView != null) {
            TextView time = (TextView) unLockScreenView.findViewById(R.id.lock_time);
            TextView date = (TextView) unLockScreenView.findViewById(R.id.lock_date);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            time.setText(timeFormat.format(System.currentTimeMillis()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("E,yy/MM");
            time.setText(timeFormat.format(System.currentTimeMillis()));
            date.setText(dateFormat.format(System.currentTimeMillis()));
            if (contentView != null) {
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Creates a new loader on each call and loads a native ad into the page's adLayout.
     */
    private void initAdView() {
        LinearLayout adlayout = (LinearLayout) unLockScreenView.findViewById(R.id.adLayout);
        AdsLoader adsLoader = new AdsLoader(this);
        adsLoader.setAdMobId("YOUR_ADMOB_AD_UNIT_ID");
        adsLoader.setAdViewParent(adlayout);
        adsLoader.loaderNativeAdMobAd();
    }

    /**
     * Does nothing without an overlay; otherwise it updates the progress bar, the percent text and
     * the remaining-time text.
     */
    private void updateCharging() {
        if (contentView != null) {
            ProgressBar batteryProgressBar = (ProgressBar) unLockScreenView.findViewById(R.id.battery_progressBar);
            batteryProgressBar.setProgress(batteryLevel);
            TextView batteryInfo = (TextView) unLockScreenView.findViewById(R.id.battery_progress_info);
            batteryInfo.setText(batteryLevel + "%");
            String batteryChargingInfo = getString(R.string.battery_info);

            if (batteryLevel == 100) {
                batteryChargingInfo = getString(R.string.charging_complete);
            } else {
                // Estimates 1.5 minutes per missing percent with integer division: 40% gives (60 ×
                // 150) / 100 = 90, shown as "90m", and 99% gives 1.
                batteryChargingInfo = batteryChargingInfo + " " + ((100 - batteryLevel) * 150) / 100 + "m";
            }
            TextView chargingInfo = (TextView) unLockScreenView.findViewById(R.id.chargingInfo);
            chargingInfo.setText(batteryChargingInfo);
        }
    }

    /**
     * Unregisters the three receivers that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryBroadcastReceiver);
        unregisterReceiver(screenBroadcastReceiver);
        unregisterReceiver(settingModelReceiver);
    }

    /**
     * Builds and posts the notification only when notifications are enabled in settings.
     */
    private void sendNotification() {
        if (SettingsModel.getSettingsModelInstance().isNotifyOpen(this)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.mipmap.app_icon);
            Notification notification = mBuilder.build();

            // The temperature pattern keeps at most one decimal, so 31.5 shows as "31.5℃" and 30.0
            // as "30℃". The PendingIntents share request code 153 but target different activities,
            // so they stay distinct.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
            contentView.setTextViewText(R.id.battery_level, batteryLevel + "%");
            contentView.setTextViewText(R.id.battery_tamp, new DecimalFormat("#0.#").format(temperature) + "℃");
            //设置点击Boost触发的事件
            contentView.setOnClickPendingIntent(R.id.notification_boost,
                    PendingIntent.getActivity(this, 153, new Intent(BatteryStatusService.this, BoostKillAppActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            //设置点击clean触发的事件
            contentView.setOnClickPendingIntent(R.id.notification_clean,
                    PendingIntent.getActivity(this, 153, new Intent(BatteryStatusService.this, ScanTrashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            //设置点击battery触发的事件
            contentView.setOnClickPendingIntent(R.id.notification_battery,
                    PendingIntent.getActivity(this, 153, new Intent(BatteryStatusService.this, BatteryScanAppActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.when = System.currentTimeMillis();
            notification.contentView = contentView;

            //点击图标击触发的事件
            Intent intent = new Intent(BatteryStatusService.this, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 153, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pi;
            // The fixed id 65518 makes each call replace the earlier notification rather than add
            // another.
            notificationManager.notify(65518, notification);
        }
    }
}
