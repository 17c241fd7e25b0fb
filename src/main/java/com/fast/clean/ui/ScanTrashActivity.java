/*
 * Scans for trash with three background tasks running in parallel while animating progress, then
 * passes the results to CleanTrashActivity. onCreate builds the tasks as anonymous subclasses
 * whose progress callbacks each update one size view. Each onPostExecute fills its category
 * objects and decrements taskCount. Two self-rescheduling posts run until the activity is
 * finishing: one redraws the wave and total size about every 33 ms, the other cycles the status
 * text every 300 ms. Once all three tasks are done, the four categories are sent as intent extras
 * after a one-second pause.
 */
package com.fast.clean.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fast.BaseActivity;
import com.fast.clean.boost.battery.R;
import com.fast.clean.model.CacheCategoryItem;
import com.fast.clean.model.CacheTaskItem;
import com.fast.clean.model.ScanAppCacheTask;
import com.fast.clean.model.ScanRunAppTask;
import com.fast.clean.model.ScanTrashFileTask;
import com.fast.system.SystemInfo;
import com.fast.view.wave.WaveLoadingView;

import java.util.List;

public class ScanTrashActivity extends BaseActivity
{

    private WaveLoadingView waveLoadingView;
    private ScanAppCacheTask scanAppCacheTask;
    private ScanRunAppTask scanRunAppTask;
    private ScanTrashFileTask scanTrashFileTask;
    private TextView scanning;
    private String[] scanningTxt;
    private int scanningIndex;
    private CacheCategoryItem storageCacheCategory = new CacheCategoryItem();
    private CacheCategoryItem memoryCacheCategory = new CacheCategoryItem();
    private CacheCategoryItem systemTrashCategory = new CacheCategoryItem();
    private CacheCategoryItem unInstallApkCategory = new CacheCategoryItem();
    /**
     * Equals the number of scan tasks started in onCreate. onPostExecute runs on the main thread,
     * so the decrements do not race.
     */
    private int taskCount = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_scan_activity);

        scanningTxt = getResources().getStringArray(R.array.scan_cache_array);
        waveLoadingView = (WaveLoadingView) findViewById(R.id.scan_wave);
        scanning = (TextView) findViewById(R.id.scanning);
        // The tasks must be built before they are executed and before scanningWave runs, because
        // its runnable reads all three fields.
        initScanAppCacheTask();
        initScanRunAppTask();
        initScanTrashFile();
        initFinish();

        scanAppCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        scanRunAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scanTrashFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scanningWave();
        scanningTxt();
    }

    private void initFinish()
    {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }


    private void initScanAppCacheTask()
    {
        final TextView systemTrash = (TextView) findViewById(R.id.system_cache);
        scanAppCacheTask = new ScanAppCacheTask(this)
        {
            @Override
            protected void onProgressUpdate(CacheTaskItem... values)
            {
                Log.d("cacheApp", "AppCacheItem =" + values[0]);
                // Shows the running total kept by the task rather than the size of the item just
                // reported.
                systemTrash.setText(SystemInfo.formatFileSize(scanAppCacheTask.getCacheSize(), false));
            }

            @Override
            protected void onPostExecute(List<CacheTaskItem> appCacheItems)
            {
                storageCacheCategory.setCacheTaskItems(appCacheItems);
                storageCacheCategory.setCacheId("APP_STORAGE_CACHE");
                storageCacheCategory.setTitle("app缓存垃圾");
                taskCount--;
                Log.d("ScanTrashActivity", "onPostExecute =ScanAppCacheTask" + taskCount);
                startCleanTrashActivity();

            }
        };
    }


    private void initScanRunAppTask()
    {
        final TextView appCache = (TextView) findViewById(R.id.app_cache);

        scanRunAppTask = new ScanRunAppTask(this)
        {
            @Override
            protected void onProgressUpdate(CacheTaskItem... values)
            {
                // Like the other scans, shows the task's accumulated size after each reported
                // item.
                appCache.setText(SystemInfo.formatFileSize(scanRunAppTask.getCacheSize(), false));
            }

            @Override
            protected void onPostExecute(List<CacheTaskItem> cacheTaskItems)
            {
                memoryCacheCategory.setCacheId("APP_MEMORY_CACHE");
                memoryCacheCategory.setCacheTaskItems(cacheTaskItems);
                memoryCacheCategory.setTitle("app运行垃圾");
                taskCount--;
                Log.d("ScanTrashActivity", "onPostExecute =ScanRunAppTask" + taskCount);
                startCleanTrashActivity();
            }

        };

    }

    private void initScanTrashFile()
    {
        final TextView fileCache = (TextView) findViewById(R.id.file_cache);
        scanTrashFileTask = new ScanTrashFileTask(this)
        {
            @Override
            protected void onProgressUpdate(CacheTaskItem... values)
            {
                fileCache.setText(SystemInfo.formatFileSize(scanTrashFileTask.getCacheSize(), false));
            }

            @Override
            protected void onPostExecute(List<CacheTaskItem> cacheTaskItems)
            {

                systemTrashCategory.setCacheId("SYSTEM_FILE_CACHE");
                // Both categories are filled from the task's getSystemTrash and
                // getUninstallAPKFile lists rather than from the parameter.
                systemTrashCategory.setCacheTaskItems(scanTrashFileTask.getSystemTrash());
                systemTrashCategory.setTitle("系统运行垃圾");
                unInstallApkCategory.setCacheId("SYSTEM_UNINSTALL_APK");
                unInstallApkCategory.setTitle("未安装的APk");
                unInstallApkCategory.setCacheTaskItems(scanTrashFileTask.getUninstallAPKFile());
                taskCount--;
                Log.d("ScanTrashActivity", "onPostExecute =ScanTrashFileTask" + taskCount);
                startCleanTrashActivity();
            }

        };
    }


    private void scanningWave()
    {
        waveLoadingView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                float size = scanRunAppTask.getTaskSize() + scanAppCacheTask.getTaskSize() + scanTrashFileTask.getTaskSize();
                float progress = scanRunAppTask.getTaskProgress() + scanAppCacheTask.getTaskProgress() + scanTrashFileTask.getTaskProgress();
                // The percentage is total progress over total work across the three tasks. Sizes
                // of 50, 30 and 20 with a combined progress of 25 give 25.
                waveLoadingView.setProgressValue((int) (100.0F * progress / size));

                long total = scanRunAppTask.getCacheSize() + scanAppCacheTask.getCacheSize() + scanTrashFileTask.getCacheSize();
                TextView trashSize = (TextView) findViewById(R.id.trash_size);

                String trashTxt = SystemInfo.formatFileSize(total, false);

                // The formatted size is split: its last two characters go to the unit view and the
                // rest to the number view.
                trashSize.setText(trashTxt.substring(0, trashTxt.length() - 2));

                TextView trashFm = (TextView) findViewById(R.id.trash_size_fm);
                trashFm.setText(trashTxt.substring(trashTxt.length() - 2, trashTxt.length()));

                // Below 50 percent the size text uses the blue-toned colour; from 50 percent on it
                // is white.
                if (100.0F * progress / size < 50.0F)
                {
                    trashSize.setTextColor(0xFF2096EE);
                    trashFm.setTextColor(0xFF2096EE);
                }
                else
                {
                    trashSize.setTextColor(0xFFFFFFFF);
                    trashFm.setTextColor(0xFFFFFFFF);
                }
                // Rescheduling stops once the activity is finishing, which ends this loop after
                // the hand-off to CleanTrashActivity.
                if (!isFinishing())
                {
                    scanningWave();
                }
            }
        }, 33);
    }

    private void scanningTxt()
    {
        scanning.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The index grows without bound and the modulo cycles through the array. With four
                // entries, index 5 shows entry 1.
                scanning.setText(scanningTxt[scanningIndex % scanningTxt.length]);
                scanningIndex++;
                if (!isFinishing())
                {
                    scanningTxt();
                }
            }
        }, 300);
    }

    private void startCleanTrashActivity()
    {
        // Only the callback that brings the count to zero gets past this check. The isFinishing
        // test keeps the next screen from opening after the user has left with back.
        if (taskCount == 0 && !isFinishing())
        {
            waveLoadingView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(ScanTrashActivity.this, CleanTrashActivity.class);

                    // The categories travel as Serializable extras, and CleanTrashActivity drops
                    // any that arrive empty.
                    intent.putExtra("storageCacheCategory", storageCacheCategory);
                    intent.putExtra("memoryCacheCategory", memoryCacheCategory);
                    intent.putExtra("systemTrashCategory", systemTrashCategory);
                    intent.putExtra("unInstallApkCategory", unInstallApkCategory);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }
}
