/*
 * Checks AppInfoManage and SystemCache against a package manager and activity manager filled in by
 * the test. Two apps are installed through install with known cache sizes, and a third has every
 * PackageStats field set. An apk file of known length is attached to one app, and the running-task
 * list holds two tasks. Unknown packages yield null or −1, total size sums five of the six stats
 * fields, running apps keep task order, and cache entries carry label, cache and external cache.
 * Slow calls run on a worker thread through background while the main looper keeps being idled, so
 * any work they post to it can still run.
 */
package com.fast;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.fast.clean.boost.battery.MainActivity;
import com.fast.system.AppCacheItem;
import com.fast.system.AppInfoManage;
import com.fast.system.AppItem;
import com.fast.system.SystemCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppFactsTest extends AppTestBase {

    @Test
    public void appInfoSizesTasksAndCaches() throws Exception {
        PackageManager pm = app.getPackageManager();
        install("com.example.mail", "Mail", false, 4096, 1024);
        install("com.example.maps", "Maps", true, 2048, 0);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        // Each field is a different power of two, so the expected total of 31 shows exactly which
        // fields are added: 1+2+4+8+16 = 31, with externalCacheSize (32) left out.
        PackageStats stats = new PackageStats(game.packageName);
        stats.codeSize = 1;
        stats.cacheSize = 2;
        stats.dataSize = 4;
        stats.externalCodeSize = 8;
        stats.externalDataSize = 16;
        stats.externalCacheSize = 32;
        shadowOf(pm).addPackage(game, stats);
        // The apk on external storage is 3000 bytes, and loadPackageSize is expected to report
        // that file length, not any PackageStats value.
        shadowOf(pm).getInternalMutablePackageInfo("com.example.mail").applicationInfo.sourceDir = file("mail.apk", 3000).getPath();

        final AppInfoManage manage = new AppInfoManage();
        assertEquals("com.example.mail", manage.loadAppInfo(app, "com.example.mail").packageName);
        assertNull(manage.loadAppInfo(app, "com.example.none"));
        assertEquals(3000, manage.loadPackageSize(app, "com.example.mail"));
        assertEquals(-1, manage.loadPackageSize(app, "com.example.none"));
        assertEquals(31L, (long) background(() -> manage.loadTotalPackageSize(app, "com.example.game")));

        List<ActivityManager.AppTask> tasks = new ArrayList<>();
        // One task is for this app's own MainActivity and one is for another package;
        // getRunningApps must return them in this order.
        for (Intent base : new Intent[]{new Intent(app, MainActivity.class), new Intent().setClassName("com.example.mail", "com.example.mail.Inbox")}) {
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.baseIntent = base;
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        shadowOf(activityManager).setAppTasks(tasks);
        List<AppItem> running = manage.getRunningApps(app);
        assertEquals(2, running.size());
        assertEquals(app.getPackageName(), running.get(0).getAppPkg());
        assertEquals("com.example.mail", running.get(1).getAppPkg());

        Map<String, String> caches = new HashMap<>();
        // Keyed by package, so the checks below do not depend on the order examine returns items
        // in.
        for (AppCacheItem item : background(() -> new SystemCache(app).examine())) {
            caches.put(item.getAppPkgName(), item.getAppName() + " " + item.getAppCacheSize() + "+" + item.getExternalCacheSize());
        }
        assertEquals("Mail 4096+1024", caches.get("com.example.mail"));
        assertEquals("Maps 2048+0", caches.get("com.example.maps"));
        // The game was added without a label, so its package name appears as its app name. Its
        // entry shows cacheSize 2 and externalCacheSize 32.
        assertEquals("com.example.game 2+32", caches.get("com.example.game"));
    }

    /**
     * Runs the call on a new thread and returns its result. waitFor idles the main looper
     * meanwhile and fails after 10 s, and task.get rethrows any exception from the call wrapped in
     * an ExecutionException.
     */
    private <T> T background(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }
}
