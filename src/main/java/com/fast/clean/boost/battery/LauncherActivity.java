/*
 * Splash screen that loads the running-app data off the main thread, stays shown for at least two
 * seconds, then opens MainActivity. Finish requests are ignored while the load is pending.
 */
package com.fast.clean.boost.battery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fast.BaseActivity;
import com.fast.system.RunningAppManager;

/**
 * app lauch activity override finish方法，在没有将caceh数据准备ok之前不能finish掉
 */

public class LauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.laucher_activity);
        //prepare cache data
        asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                long loadingStart = System.currentTimeMillis();
                RunningAppManager.instance(LauncherActivity.this).updateRunningApps();
                long loadingTime = System.currentTimeMillis() - loadingStart;
                // Example: a 500 ms load sleeps 1500 ms more; a load over 2000 ms gives a negative
                // value and no sleep.
                long needSpendTime = 2000 - loadingTime;
                //保证启动页至少显示2秒
                if (needSpendTime > 0) {
                    try {
                        Thread.sleep(needSpendTime);
                    } catch (InterruptedException e) {
                        // An interrupt just ends the wait early.
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Must be cleared first, because finish does nothing while asyncTask is set.
                asyncTask = null;
                finish();
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            }
        };
        asyncTask.execute();
    }

    /**
     * 数据加载完成之前忽略finish
     */
    AsyncTask asyncTask;

    @Override
    public void finish() {
        if (asyncTask == null) {
            super.finish();
            return;
        }
    }
}
