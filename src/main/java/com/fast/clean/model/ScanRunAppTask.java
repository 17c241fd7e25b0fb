/*
 * Turns RunningAppManager's running-app list into APP_MEMORY_CACHE items, leaving out system apps.
 * Each item is reported through publishProgress while progress is counted and its memory is added
 * into cacheSize.
 */
package com.fast.clean.model;

import android.content.Context;

import com.fast.system.AppItem;
import com.fast.system.RunningAppManager;

import java.util.LinkedList;
import java.util.List;

/**
 * The non-system running apps that RunningAppManager holds, with their memory as cache size.
 */
public class ScanRunAppTask extends ScanBaseTask<CacheTaskItem, List<CacheTaskItem>> {

    public ScanRunAppTask(Context context) {
        super(context);
    }

    /**
     * Public and independent of the task's counters, so it can also be used outside a scan; it
     * calls getRunningAppItems on every call.
     */
    public List<CacheAppTaskItem> getRunningApps() {
        List<CacheAppTaskItem> runningApps = new LinkedList<>();
        for (AppItem appItem : RunningAppManager.instance(context).getRunningAppItems()) {
            if (!appItem.isSystemApp()) {
                CacheAppTaskItem item = new CacheAppTaskItem();
                item.setTaskId(appItem.getAppPkg());
                item.setPid(appItem.getPid());
                item.setCacheSize(appItem.getMemorySize());
                item.setCacheTaskType(CacheTaskItem.CacheTaskType.APP_MEMORY_CACHE);
                item.setCategoryId("APP_MEMORY_CACHE");
                runningApps.add(item);
            }
        }
        return runningApps;
    }

    @Override
    protected List<CacheTaskItem> doInBackground(Void... params) {
        List<CacheAppTaskItem> runningApps = getRunningApps();
        // Set from the filtered list, so system apps never count toward the total.
        taskSize = runningApps.size();
        List<CacheTaskItem> items = new LinkedList<>();
        for (CacheAppTaskItem item : runningApps) {
            items.add(item);
            cacheSize += item.getCacheSize();
            // Unlike ScanAppCacheTask, every item is kept, even one with zero memory. Progress is
            // raised before publishing, so the screen sees this item already counted.
            taskProgress++;
            publishProgress(item);
        }
        return items;
    }
}
