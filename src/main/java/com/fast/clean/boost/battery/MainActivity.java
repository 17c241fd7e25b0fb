/*
 * Dashboard screen. On create it starts the app's core service, fills the memory, storage and
 * battery panels, wires the feature entries and loads ads. The memory and storage arcs copy their
 * drawn progress into a text view, and the battery panel updates from battery broadcasts.
 * onDestroy releases the ad loader and the receiver registered in onCreate.
 */
package com.fast.clean.boost.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fast.BaseActivity;
import com.fast.ads.AdsLoader;
import com.fast.battery.BatteryScanAppActivity;
import com.fast.clean.boost.BoostKillAppActivity;
import com.fast.clean.ui.ScanTrashActivity;
import com.fast.settings.AppSettingsActivity;
import com.fast.system.SystemInfo;
import com.fast.view.arc.ArcProgress;

import java.text.DecimalFormat;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("fast.battery.core.service");
        // Restricting the action to this package means only this app's own service can match the
        // intent.
        intent.setPackage(getPackageName());
        startService(intent);
        // The layout must be set before the init methods, which all look up views with
        // findViewById.
        setContentView(R.layout.activity_main);
        initMemoryView();
        initStorageView();
        initBatteryView();
        initAppEntry();
        initAdView();
    }

    private void initAdView() {
        adsLoader = new AdsLoader(this);
        // Each network gets its own placement id before loadAllAds runs.
        adsLoader.setFaceBookId("YOUR_FACEBOOK_PLACEMENT_ID");
        adsLoader.setAdMobId("YOUR_ADMOB_AD_UNIT_ID");
        adsLoader.setMoPubId("YOUR_MOPUB_AD_UNIT_ID");
        adsLoader.setAdViewParent((FrameLayout) findViewById(R.id.adLayout));
        adsLoader.loadAllAds();
    }

    private void initAppEntry() {
        // The clean button and the storage panel both open the trash scan.
        findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), ScanTrashActivity.class));
            }
        });
        findViewById(R.id.storage_rect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), ScanTrashActivity.class));
            }
        });
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), AppSettingsActivity.class));
            }
        });
    }

    AdsLoader adsLoader;
    private void initMemoryView() {
        final int memoryProgress = SystemInfo.getMemoryProgress(this);
        ArcProgress arcProgress = (ArcProgress) findViewById(R.id.memory_arc);
        // The same percentage drives the arc and the color band below.
        arcProgress.postProgress(memoryProgress);
        TextView memory_info = (TextView) findViewById(R.id.memory_info);
        final TextView memoryProgressTextView = (TextView) findViewById(R.id.memory_progress);
        memory_info.setText(SystemInfo.getMemoryInfo(this));
        // Called with the progress the arc is drawing, so the text shows that value rather than
        // memoryProgress.
        arcProgress.setOnCenterDraw(new ArcProgress.OnCenterDraw() {
            @Override
            public void draw(Canvas canvas, RectF rectF, float fixedY, float y, float foregroundStrokeWidth, int progress) {
                memoryProgressTextView.setText(progress+"");
            }
        });
        // Three bands: below 60, 60 to 84, and 85 or more. Each band's color is shared by the arc
        // and both text views; 72 falls in the middle band.
        final int color = memoryProgress < 60 ?0xff5ef0e7 :memoryProgress<85 ? 0xff5eaef1:0xffdb85fc;
        memoryProgressTextView.setTextColor(color);
        arcProgress.setProgressColor(color);
        TextView memoryProgressFM = (TextView) findViewById(R.id.memory_progress_fm);
        memoryProgressFM.setTextColor(color);

        // The boost button and the memory panel both open the boost screen.
        findViewById(R.id.boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), BoostKillAppActivity.class));
            }
        });
        findViewById(R.id.memory_rect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), BoostKillAppActivity.class));
            }
        });
    }

    private void initStorageView() {
        final int useStorageProgress = SystemInfo.getUseStorageProgress(this);
        ArcProgress arcProgress = (ArcProgress) findViewById(R.id.storage_arc);
        arcProgress.postProgress(useStorageProgress);
        TextView storage_progress_info = (TextView) findViewById(R.id.storage_progress_info);
        final TextView storage_progress_tv = (TextView) findViewById(R.id.storage_progress);
        storage_progress_info.setText(SystemInfo.getStorageInfo(this));
        arcProgress.setOnCenterDraw(new ArcProgress.OnCenterDraw() {
            @Override
            public void draw(Canvas canvas, RectF rectF, float fixedY, float y, float foregroundStrokeWidth, int progress) {
                storage_progress_tv.setText(progress+"");
            }
        });
        // Same bands as memory: below 60, 60 to 84, 85 or more; 90 takes the third color.
        final int color = useStorageProgress < 60 ? 0xfffec43a :useStorageProgress<85 ? 0xfff66e3c:0xfffb433a;
        storage_progress_tv.setTextColor(color);
        arcProgress.setProgressColor(color);
        TextView storage_progress_tv_fm = (TextView) findViewById(R.id.storage_progress_fm);
        storage_progress_tv_fm.setTextColor(color);
    }

    BroadcastReceiver batteryBroadcastReceiver;

    private void initBatteryView() {
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the latest status at once,
        // then every change while registered.
        batteryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int voltage = intent.getIntExtra("voltage", 0);
                int temperature  =	intent.getIntExtra("temperature", 0);
                String technology = intent.getStringExtra("technology");
                // The extras come in millivolts and tenths of a degree Celsius: 4200 shows as 4.2v
                // and 315 as 31.5℃.
                float volts = voltage / 1000f;
                float celsius = temperature / 10f;
                TextView voltage_info =(TextView) findViewById(R.id.voltage_info);
                TextView temperature_info =(TextView) findViewById(R.id.temperature_info);
                TextView technology_info =(TextView) findViewById(R.id.technology_info);
                // The pattern keeps at most one decimal and drops a trailing zero, so 4.0 volts
                // shows as 4v.
                voltage_info.setText(new DecimalFormat("#0.#").format(volts)+"v");
                technology_info.setText(technology);
                temperature_info.setText(new DecimalFormat("#0.#").format(celsius)+"℃");
            }
        };
        IntentFilter batteryfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryBroadcastReceiver, batteryfilter);
        // Tapping the battery panel opens the battery scan; the panel's own values come only from
        // the broadcast.
        findViewById(R.id.battery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BatteryScanAppActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        adsLoader.destroy();
        // Undoes the registration in initBatteryView; without it the system reports a leaked
        // receiver when the activity is destroyed.
        unregisterReceiver(batteryBroadcastReceiver);
        super.onDestroy();
    }
}
