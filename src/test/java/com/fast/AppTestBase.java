/*
 * Shared base for the Robolectric tests. Before each test it clears the app's singletons, empties
 * one external storage folder and points Environment at it. It also offers helpers to install
 * packages, mark them running, create files and wait for background work. Tests call install, then
 * run, then have the app rescan, so the running services refer to packages the package manager
 * already knows.
 */
package com.fast;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import com.fast.battery.model.ConsumePowerModel;
import com.fast.clean.boost.BoostAppModel;
import com.fast.stubs.ShadowProcessMemoryActivityManager;
import com.fast.system.RunningAppManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: a fresh app state, installed and running apps, external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public abstract class AppTestBase {

    /**
     * One folder for the whole run: FileQueryManager keeps the external storage path it first sees.
     */
    protected static File storage;

    /**
     * Set again before every test, so each test gets the application of its own Robolectric
     * environment.
     */
    protected Application app;
    protected ActivityManager activityManager;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's singletons outlive a test; each test starts the app anew.
        for (Class<?> type : new Class<?>[]{RunningAppManager.class, BoostAppModel.class, ConsumePowerModel.class}) {
            // Each listed class must have a static field named exactly instance, or setup fails
            // with NoSuchFieldException. Nulling it keeps state from leaking between tests.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Created once per JVM and reused, because only the first path is kept; later tests just
        // empty it.
        if (storage == null) {
            // Not under /tmp, which FileQueryManager's temp patterns would match.
            storage = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "external").toFile();
            // Each test only empties the folder, so this hook removes the folder itself when the
            // JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(storage)));
        }
        // delete removes the folder too, so mkdirs must follow to recreate it empty.
        delete(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. Failures are ignored, and
     * null from listFiles (a plain file or missing path) skips straight to the delete.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Installs an app with the given label and cache sizes.
     */
    protected void install(String pkg, String label, boolean system, long cacheSize, long externalCacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is how the tests mark apps that the boost and battery lists are expected to
        // leave out.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cacheSize;
        stats.externalCacheSize = externalCacheSize;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /**
     * Makes the given packages run, each as a service of this JVM's process (real private memory).
     */
    protected void run(String... pkgs) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String pkg : pkgs) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName(pkg, pkg + ".Service");
            // Every service gets this JVM's pid, so any per-process memory read for it is this
            // process's real memory.
            service.pid = (int) ProcessHandle.current().pid();
            services.add(service);
        }
        // setServices replaces the whole list, so each call defines the full running set rather
        // than adding to it.
        shadowOf(activityManager).setServices(services);
    }

    /**
     * Creates a file with the given length under external storage, and its folders.
     */
    protected File file(String path, int length) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        // Writes zero bytes and replaces any existing file of the same name.
        Files.write(file.toPath(), new byte[length]);
        return file;
    }

    /**
     * Runs the main looper, while background work goes on, until the condition holds (10 s at most).
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The condition is checked before any sleep, so one that already holds returns without
            // idling. The deadline is checked only between polls.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
