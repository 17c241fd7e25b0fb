/*
 * Lists the apps that the shared ConsumePowerModel reports as draining power, lets the user tick
 * them, and passes the ticked package names to the accessibility activity. onCreate rescans the
 * running apps first. If the list is then empty it goes straight to the completion screen;
 * otherwise it wires the back button, the boost button and the list. When the user comes back
 * (onRestart), the list is read again and the completion screen is shown once it has emptied. The
 * model is saved in onDestroy, whichever path closed the screen.
 */
package com.fast.battery;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fast.BaseActivity;
import com.fast.accessibility.OpenAccessibilityImpActivity;
import com.fast.battery.model.BatteryItemBean;
import com.fast.battery.model.ConsumePowerModel;
import com.fast.clean.boost.battery.R;
import com.fast.clean.boost.battery.TaskCompleteActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电池管理界面
 */
public class BatteryScanAppActivity extends BaseActivity {

    /**
     * The list last read from the model by initBatteryInfo; the adapter and the boost button both
     * read it, and checkbox taps set flags on its beans.
     */
    private List<BatteryItemBean> batteryItemBeanList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_scan_activity);
        //扫描耗电应用
        ConsumePowerModel.getInstance(this).updateRunningApps();
        //如果没有需要处理的耗电项，直接现实完成页
        if(checkComplete()){
            // A rate of 0 makes startCompleteActivity show the task_empty text instead of a
            // percentage.
            startCompleteActivity(0);
            finish();
        }else {
            initBack();
            boosterAction();
            initBatteryInfo();
        }
    }

    /**
     * True when the model holds no power-consuming apps; called after the rescan in onCreate and
     * again on return in onRestart.
     */
    private boolean checkComplete() {
        ConsumePowerModel consumePowerModel =  ConsumePowerModel.getInstance(this);
        return consumePowerModel.getConsumePowerApps().size() == 0;
    }

    private void initBatteryInfo() {
        // All setup is skipped when the layout has no battery_level view.
        ImageView batteryLevel = (ImageView) findViewById(R.id.battery_level);
        if (batteryLevel != null) {
            int[] levels = new int[]{R.mipmap.battery_icon_1, R.mipmap.battery_icon_2, R.mipmap.battery_icon_3, R.mipmap.battery_icon_4, R.mipmap.battery_icon_5};
            ConsumePowerModel consumePowerModel = ConsumePowerModel.getInstance(this);
            batteryItemBeanList = consumePowerModel.getConsumePowerApps();
            // Picks one of five icons in 20-point steps: 45 gives index 2 (battery_icon_3), and
            // 100 gives 5, which is clamped to the last icon.
            int index = consumePowerModel.getBatteryLevel() / 20;
            if (index > levels.length - 1) {
                index = levels.length - 1;
            }
            batteryLevel.setImageResource(levels[index]);
            //设置信息
            TextView info = (TextView) findViewById(R.id.battery_info);
            info.setText(getString(R.string.battery_sub_info) + " " + batteryItemBeanList.size());
            //ListView
            ListView batteryList = (ListView) findViewById(R.id.battery_list);
            // initBatteryInfo runs again from onRestart; this check keeps the empty header from
            // being added twice.
            if (batteryList.getHeaderViewsCount() == 0) {
                batteryList.addHeaderView(LayoutInflater.from(this).inflate(R.layout.task_empy_header, null));
            }
            // A new adapter is set on each call, so the list shows the freshly read beans.
            batteryList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return batteryItemBeanList.size();
                }

                @Override
                public BatteryItemBean getItem(int position) {
                    return batteryItemBeanList.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Only new rows are inflated; rows that the ListView hands back are refilled
                    // in place.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.battery_app_item, null);
                    }
                    TextView title = (TextView) convertView.findViewById(R.id.app_title);
                    ImageView appIcon = ((ImageView) convertView.findViewById(R.id.app_icon));
                    final BatteryItemBean batteryItemBean = getItem(position);
                    title.setText(getAppName(batteryItemBean.getAppPkg()));
                    appIcon.setImageDrawable(getAppDrawable(batteryItemBean.getAppPkg()));
                    ImageView checkStatus = ((ImageView) convertView.findViewById(R.id.isChecked));
                    if (batteryItemBean.isChecked()) {
                        checkStatus.setImageResource(R.mipmap.task_checked);
                    } else {
                        checkStatus.setImageResource(R.mipmap.task_check);
                    }
                    // The listener is reattached on every bind so a reused row toggles the bean
                    // now at its position; notifyDataSetChanged then redraws the checkbox image.
                    checkStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            batteryItemBean.setChecked(!batteryItemBean.isChecked());
                            notifyDataSetChanged();
                        }
                    });
                    return convertView;
                }

                // Returns null when the package is missing or its icon fails to load, which leaves
                // the icon view empty.
                private Drawable getAppDrawable(String pkgName) {
                    Drawable drawable = null;
                    try {
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(pkgName, 0);
                        drawable = applicationInfo.loadIcon(getPackageManager());
                    } catch (Exception ignored) {
                    }
                    return drawable;
                }

                // Returns null for a package that is not installed, so the title shows no text.
                private String getAppName(String pkgName) {
                    String name = null;
                    try {
                        name = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    return name;
                }
            });
        }
    }

    private void initBack() {
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Collects the checked packages at click time, so an empty list is sent when nothing is
     * ticked, and passes them under the "pkgs" extra.
     */
    private void boosterAction() {
        findViewById(R.id.battery_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<>();
                for (BatteryItemBean batteryItemBean : batteryItemBeanList) {
                    if (batteryItemBean.isChecked()) {
                        items.add(batteryItemBean.getAppPkg());
                    }
                }
                Intent intent = new Intent(BatteryScanAppActivity.this, OpenAccessibilityImpActivity.class);
                intent.putStringArrayListExtra("pkgs", items);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs when the user returns, for example from the accessibility screen; the rate is read
     * first so that the completion text can report it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        int consumePowerRate = ConsumePowerModel.getInstance(this).getConsumePowerRate();
        if (checkComplete()) {
            startCompleteActivity(consumePowerRate);
        } else {
            initBatteryInfo();
        }
    }

    /**
     * A nonzero rate replaces each "%" in battery_complete with the rate plus "%", so 12 gives
     * "12%"; zero shows task_empty instead. This activity finishes after starting the next one.
     */
    private void startCompleteActivity(int batteryRate) {
        Intent intent = new Intent(this, TaskCompleteActivity.class);
        intent.putExtra("TASK_TITLE", getString(R.string.battery_title));
        if (batteryRate != 0) {
            intent.putExtra("TASK_CONTENT", getString(R.string.battery_complete).replace("%", batteryRate + "%"));
        } else {
            intent.putExtra("TASK_CONTENT", getString(R.string.task_empty));
        }
        intent.putExtra("index", 2);
        startActivity(intent);
        finish();
    }

    /**
     * Saves the model on every exit path, including the early finish in onCreate.
     */
    @Override
    protected void onDestroy() {
        //完成前需要保存现场
        ConsumePowerModel.getInstance(this).save();
        super.onDestroy();
    }
}
