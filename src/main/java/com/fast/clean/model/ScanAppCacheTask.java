/*
 * On the worker thread it asks SystemCache for every app's cache figures. Apps whose internal plus
 * external cache is above zero become APP_STORAGE_CACHE items keyed by package name, and each is
 * published as found. Meanwhile the ScanBaseTask counters track progress and the running byte
 * total.
 */
package com.fast.clean.model;

import android.content.Context;

import com.fast.system.AppCacheItem;
import com.fast.system.SystemCache;

import java.util.LinkedList;
import java.util.List;

/**
 * The installed apps that have a cache, internal plus external, from SystemCache.
 */
public class ScanAppCacheTask extends ScanBaseTask<CacheTaskItem, List<CacheTaskItem>> {

    public ScanAppCacheTask(Context context) {
        super(context);
    }

    @Override
    protected List<CacheTaskItem> doInBackground(Void... params) {
        List<CacheTaskItem> items = new LinkedList<>();
        List<AppCacheItem> appCacheItems;
        try {
            appCacheItems = new SystemCache(context).examine();
        } catch (Exception e) {
            // If SystemCache throws, the scan ends with an empty list and taskSize stays 0.
            return items;
        }
        taskSize = appCacheItems.size();
        for (AppCacheItem appCacheItem : appCacheItems) {
            // E.g. 3 MB internal plus 1 MB external gives one 4 MB item; 0 plus 0 gives no item.
            long size = appCacheItem.getAppCacheSize() + appCacheItem.getExternalCacheSize();
            if (size > 0) {
                CacheTaskItem item = new CacheTaskItem();
                item.setTaskId(appCacheItem.getAppPkgName());
                item.setCacheSize(size);
                item.setCacheTaskType(CacheTaskItem.CacheTaskType.APP_STORAGE_CACHE);
                item.setCategoryId("APP_STORAGE_CACHE");
                items.add(item);
                cacheSize += size;
                publishProgress(item);
            }
            // Counted for every app, kept or not, so progress reaches taskSize.
            taskProgress++;
        }
        return items;
    }
}
