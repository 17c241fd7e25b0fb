/*
 * Runs the boost screen. It asks BoostAppModel for boostable packages and, when there are none,
 * goes straight to the completion screen and finishes. Otherwise a StopAppViewDelegate drives the
 * list: each kill runs CleanRunningAppTask on the thread pool and stamps the package's boost time.
 * When the delegate is destroyed it shows the freed size unless the user stopped early, clears
 * itself, finishes the activity and saves the boost times.
 */
package com.fast.clean.boost;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.fast.BaseActivity;
import com.fast.StopAppViewDelegate;
import com.fast.clean.boost.battery.R;
import com.fast.clean.boost.battery.TaskCompleteActivity;
import com.fast.clean.model.CleanRunningAppTask;
import com.fast.system.SystemInfo;

import java.util.List;

/**
 * kill running app's activity entry by client
 */

public class BoostKillAppActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View runningAppLayout = LayoutInflater.from(this).inflate(R.layout.boost_running_app_activity,null);

        // On the empty path this returns with the delegate still null, so finish() below goes
        // straight to the base finish.
        initStopAppViewDelegate(runningAppLayout);

        setContentView(runningAppLayout);
    }

    private void initStopAppViewDelegate(View runningAppLayout) {
        final BoostAppModel boostAppModel = BoostAppModel.getInstance(this);
        // This call also sets the cache size later shown in the result text.
        final List<String> cacheRunningAppList = boostAppModel.getBoostAppList();
        if(cacheRunningAppList.size() == 0){
            Intent intent = new Intent(this, TaskCompleteActivity.class);
            intent.putExtra("TASK_TITLE",getString(R.string.boost_title));
            intent.putExtra("TASK_CONTENT",getString(R.string.task_empty));
            intent.putExtra("index",0);
            startActivity(intent);
            finish();
            return;
        }
        stopAppViewDelegate = new StopAppViewDelegate(this, runningAppLayout, cacheRunningAppList) {
            private boolean stoppedByUser;

            @Override
            public void finish() {
                stoppedByUser = true;
                super.finish();
            }

            @Override
            public void onKillApp(String pkg) {
                super.onKillApp(pkg);
                new CleanRunningAppTask(BoostKillAppActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pkg);
                boostAppModel.updateAppBoostTime(pkg);
            }

            @Override
            public void onDestroy() {
                // Shows the result only when the boost ran to its end: back, cancel and a
                // user-driven finish skip it.
                if(!stoppedByUser && !BoostKillAppActivity.this.isFinishing()) {
                    Intent intent = new Intent(BoostKillAppActivity.this, TaskCompleteActivity.class);
                    intent.putExtra("TASK_TITLE",BoostKillAppActivity.this.getString(R.string.boost_title));
                    intent.putExtra("TASK_CONTENT",BoostKillAppActivity.this.getString(R.string.boosted) +" "+ SystemInfo.formatFileSize(boostAppModel.getCacheSize(), false));
                    intent.putExtra("index",0);
                    BoostKillAppActivity.this.startActivity(intent);
                }
                // Cleared before the activity's finish, so that finish does not call back into the
                // delegate and mark the boost as stopped by the user.
                BoostKillAppActivity.this.stopAppViewDelegate = null;
                BoostKillAppActivity.this.finish();
                boostAppModel.save();
            }
        };
    }

    StopAppViewDelegate stopAppViewDelegate ;
    @Override
    public void finish() {
        // Finishing from outside first finishes the delegate, which sets stoppedByUser so its
        // onDestroy skips the result screen.
        if(stopAppViewDelegate != null ){
            stopAppViewDelegate.finish();
        }
        super.finish();
    }

}
