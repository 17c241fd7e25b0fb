/*
 * Runs the full trash scan over installed apps, running apps and a fake storage, then waits for it
 * to open the clean screen. It checks the four category extras passed on and the sizes the scan
 * displays. A second test swaps in a media store that returns no cursor. The helpers read category
 * extras back as id-to-size or id-to-paths maps, and poll the looper until the scan starts its
 * next activity.
 */
package com.fast;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.fast.clean.boost.battery.R;
import com.fast.clean.model.CacheCategoryItem;
import com.fast.clean.model.CacheTaskItem;
import com.fast.clean.model.FileCacheTaskItem;
import com.fast.clean.ui.CleanTrashActivity;
import com.fast.clean.ui.ScanTrashActivity;
import com.fast.stubs.MediaStoreProvider;
import com.fast.system.RunningAppManager;
import com.fast.system.SystemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestBase {

    /**
     * Maps each task id to its size or, when paths is set, to its trash file paths as a set, so
     * that list order does not matter.
     */
    private static Map<String, Object> items(Intent intent, String category, boolean paths) {
        CacheCategoryItem item = (CacheCategoryItem) intent.getSerializableExtra(category);
        Map<String, Object> found = new HashMap<>();
        for (CacheTaskItem task : item.getCacheTaskItems()) {
            found.put(task.getTaskId(), paths
                    ? new HashSet<>(((FileCacheTaskItem) task).getTrashFiles()) : task.getCacheSize());
        }
        return found;
    }

    private static String text(ScanTrashActivity scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    private static HashSet<String> paths(File... files) {
        HashSet<String> paths = new HashSet<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    private Intent clean(final ScanTrashActivity scan) throws Exception {
        final Intent[] next = new Intent[1];
        // Each poll advances the main looper 50 ms, so posted and delayed scan steps run before
        // checking for a started activity.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return (next[0] = shadowOf(scan).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    @Test
    public void scanFindsCachesRunningAppsAndTrashThenOpensClean() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File empty = new File(storage, "empty");
        empty.mkdirs();
        File log = file("a.log", 10);
        File tmp = file("x/a.tmp", 20);
        File thumb = file("DCIM/thumbnails/t.jpg", 30);
        File apk1 = file("Download/a.apk", 40);
        File apk2 = file("Download/b.apk", 50);
        file("Android/data/com.x/cache/y.tmp", 60);
        // com.a expects 4096 + 1024 = 5120 of storage cache and com.b 8192. com.c has none and
        // com.s is a system app, so neither is listed.
        install("com.a", "A", false, 4096, 1024);
        install("com.b", "B", false, 8192, 0);
        install("com.c", "C", false, 0, 0);
        install("com.s", "S", true, 0, 0);
        // Of these running apps, only the non-system com.a and com.c become memory items.
        run("com.a", "com.c", "com.s");
        // Refreshes the shared RunningAppManager list so it includes the apps just run.
        RunningAppManager.instance(app).updateRunningApps();

        ScanTrashActivity scan = Robolectric.buildActivity(ScanTrashActivity.class).setup().get();
        Intent clean = clean(scan);
        assertEquals(CleanTrashActivity.class.getName(), clean.getComponent().getClassName());
        Map<String, Object> caches = new HashMap<>();
        caches.put("com.a", 5120L);
        caches.put("com.b", 8192L);
        assertEquals(caches, items(clean, "storageCacheCategory", false));
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.c")),
                items(clean, "memoryCacheCategory", false).keySet());
        Map<String, Object> trash = new HashMap<>();
        // Each trash kind is its own item, keyed by kind. The thumbnails folder comes along with
        // its file, and the tmp under Android/data is absent.
        trash.put("system_trash_empty", paths(empty));
        trash.put("system_trash_log", paths(log));
        trash.put("system_trash_tmp", paths(tmp));
        trash.put("system_trash_thumb", paths(thumb, thumb.getParentFile()));
        assertEquals(trash, items(clean, "systemTrashCategory", true));
        // Apk items are keyed by their file path.
        assertEquals(paths(apk1, apk2), items(clean, "unInstallApkCategory", false).keySet());

        long[] sizes = new long[4];
        String[] categories = {"storageCacheCategory", "memoryCacheCategory", "systemTrashCategory", "unInstallApkCategory"};
        for (int i = 0; i < 4; i++) {
            sizes[i] = ((CacheCategoryItem) clean.getSerializableExtra(categories[i])).getCacheSize();
        }
        // system_cache shows the storage category and app_cache the memory category, while
        // file_cache shows trash plus apks together.
        assertEquals(SystemInfo.formatFileSize(sizes[0], false), text(scan, R.id.system_cache));
        assertEquals(SystemInfo.formatFileSize(sizes[1], false), text(scan, R.id.app_cache));
        assertEquals(SystemInfo.formatFileSize(sizes[2] + sizes[3], false), text(scan, R.id.file_cache));
        // The total is split into a number text and a unit text, so the two are joined before
        // comparing.
        assertEquals(SystemInfo.formatFileSize(sizes[0] + sizes[1] + sizes[2] + sizes[3], false),
                text(scan, R.id.trash_size) + text(scan, R.id.trash_size_fm));
        assertTrue(text(scan, R.id.trash_size_fm).matches("[KMG]B"));
    }

    /** A media store that answers with no cursor gives no file trash, and the scan still ends. */
    @Test
    public void scanWithoutMediaStoreCursorFindsNoFiles() throws Exception {
        // Replaces the stub under the media authority with one whose query returns null.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }
        });
        // Both files exist on storage, yet neither category lists them.
        file("x/a.tmp", 20);
        file("Download/a.apk", 40);
        Intent clean = clean(Robolectric.buildActivity(ScanTrashActivity.class).setup().get());
        assertEquals(0, items(clean, "systemTrashCategory", true).size());
        assertEquals(0, items(clean, "unInstallApkCategory", false).size());
    }
}
