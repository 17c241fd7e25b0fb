/*
 * Drives the trash-cleaning screen under Robolectric with hand-built cache categories passed as
 * intent extras. It then checks the list, the check icons, the clean button total, and what a
 * clean run deletes, clears and kills. The ClearedCaches shadow replaces the package manager's
 * cache deletion and records each package in the shared cleared set, which resetCleared empties
 * before every test. The helpers build items and categories, advance the main looper, find list
 * rows and read drawable resource ids. Tests idle the main looper after setup and after each tap
 * before asserting.
 */
package com.fast;

import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fast.clean.boost.battery.R;
import com.fast.clean.boost.battery.TaskCompleteActivity;
import com.fast.clean.model.CacheAppTaskItem;
import com.fast.clean.model.CacheCategoryItem;
import com.fast.clean.model.CacheTaskItem;
import com.fast.clean.model.CacheTaskItem.CacheTaskType;
import com.fast.clean.model.FileCacheTaskItem;
import com.fast.clean.ui.CleanTrashActivity;
import com.fast.system.SystemInfo;
import com.fast.view.list.FloatingGroupExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the shadow for every test in this class, so each cache deletion lands in cleared
 * instead of reaching the package manager.
 */
@Config(shadows = CleanTest.ClearedCaches.class)
public class CleanTest extends AppTestBase {

    /**
     * Static and shared by all tests, so it must be emptied before each one. It is synchronized
     * because the shadow adds to it during cleaning while the wait condition reads it from the
     * test.
     */
    static final Set<String> cleared = Collections.synchronizedSet(new HashSet<>());

    /** Robolectric records no cache clearing: this records the packages whose cache is cleared. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ClearedCaches extends ShadowApplicationPackageManager {
        /**
         * Records the package and returns without calling the superclass.
         */
        @Implementation
        protected void deleteApplicationCacheFiles(String pkg, IPackageDataObserver observer) {
            cleared.add(pkg);
        }
    }

    @Before
    public void resetCleared() {
        // Without this, packages cleared by an earlier test would satisfy this test's size and
        // equality checks.
        cleared.clear();
    }

    /**
     * Sets id, size and type on the given instance and returns it with its own type, so callers
     * keep a FileCacheTaskItem or CacheAppTaskItem without a cast.
     */
    private static <T extends CacheTaskItem> T item(T item, String id, long size, CacheTaskType type) {
        item.setTaskId(id);
        item.setCacheSize(size);
        item.setCacheTaskType(type);
        return item;
    }

    private static FileCacheTaskItem trash(String id, File... files) {
        // The size is 1000 per file, so each single-file trash item below counts 1000, and the two
        // together make the 2000 in the expected total.
        FileCacheTaskItem item = item(new FileCacheTaskItem(), id, files.length * 1000L, CacheTaskType.SYSTEM_TRASH);
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        item.setTrashFiles(paths);
        return item;
    }

    private static CacheCategoryItem category(String id, List<CacheTaskItem> items) {
        CacheCategoryItem category = new CacheCategoryItem();
        category.setCacheId(id);
        category.setTitle(id);
        category.setCacheTaskItems(items);
        return category;
    }

    private Intent intent(List<CacheTaskItem> storage, List<CacheTaskItem> memory,
                          List<CacheTaskItem> trash, List<CacheTaskItem> apks) {
        // These are the same four extra keys the scan screen sends to CleanTrashActivity. Every
        // test passes all four, even the empty lists.
        return new Intent(app, CleanTrashActivity.class)
                .putExtra("storageCacheCategory", category("APP_STORAGE_CACHE", storage))
                .putExtra("memoryCacheCategory", category("APP_MEMORY_CACHE", memory))
                .putExtra("systemTrashCategory", category("SYSTEM_FILE_CACHE", trash))
                .putExtra("unInstallApkCategory", category("SYSTEM_UNINSTALL_APK", apks));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View row(ExpandableListView list, long packed) {
        // getChildAt indexes only the visible children, so the flat position is shifted by the
        // first visible position. A row scrolled out of view gives null.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    private static int image(View row, int id) {
        // Returns the resource id the image view's drawable was created from, so icons can be
        // compared directly with R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a view of the list's floating group header, as a finger on the screen would. */
    private static void tapFloating(FloatingGroupExpandableListView list, int id) {
        View view = list.getFloatingGroupView().findViewById(id);
        // Aims at the view's centre in the list's coordinates by offsetting the view's bounds with
        // the list's padding.
        float x = list.getPaddingLeft() + view.getLeft() + view.getWidth() / 2f;
        float y = list.getPaddingTop() + view.getTop() + view.getHeight() / 2f;
        // A down then an up at the same point, with zero times, forms a tap. The idle afterwards
        // lets the click handling run before callers assert.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle(100);
    }

    private String clean(long size) {
        // Expected button label: the clean string, a space, then the size formatted the same way
        // the activity formats it.
        return app.getString(R.string.clean) + " " + SystemInfo.formatFileSize(size, false);
    }

    @Test
    public void listsCategoriesAndCleansTheCheckedItems() throws Exception {
        File log = file("a.log", 1000);
        File tmp = file("b.tmp", 1000);
        Intent intent = intent(
                Arrays.asList(item(new CacheTaskItem(), "com.a", 5120, CacheTaskType.APP_STORAGE_CACHE),
                        item(new CacheTaskItem(), "com.b", 8192, CacheTaskType.APP_STORAGE_CACHE)),
                Arrays.asList(item(new CacheAppTaskItem(), "com.m1", 1 << 20, CacheTaskType.APP_MEMORY_CACHE),
                        item(new CacheAppTaskItem(), "com.m2", 2 << 20, CacheTaskType.APP_MEMORY_CACHE)),
                Arrays.asList(trash("system_trash_log", log), trash("system_trash_tmp", tmp)),
                new ArrayList<>());
        // setup runs create, start and resume, so the list is laid out before rows are looked up.
        CleanTrashActivity activity = Robolectric.buildActivity(CleanTrashActivity.class, intent).setup().get();
        idle(100);
        ExpandableListView list = activity.findViewById(R.id.taskList);
        TextView button = activity.findViewById(R.id.clean_trash);
        // The single header view shifts flat positions; row accounts for it through
        // getFlatListPosition.
        assertEquals(1, list.getHeaderViewsCount());
        // The apk list is empty, so only three of the four categories become groups.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // Only group 2, the memory group, starts expanded; the other two start collapsed.
        assertTrue(list.isGroupExpanded(2) && !list.isGroupExpanded(0) && !list.isGroupExpanded(1));
        // Every item starts checked: 5120 + 8192 + 2000 + 3 MiB = 3,161,040 bytes.
        long all = 5120 + 8192 + 2000 + (3 << 20);
        assertEquals(clean(all), button.getText().toString());
        long group = ExpandableListView.getPackedPositionForGroup(2);
        // task_checked on a group header means all of its children are checked.
        assertEquals(R.mipmap.task_checked, image(row(list, group), R.id.checkStatus));

        // Child 1 of group 2 is com.m2, so unchecking it drops 2 MiB from the total and leaves the
        // group partly checked (task_checking).
        row(list, ExpandableListView.getPackedPositionForChild(2, 1)).findViewById(R.id.isChecked).performClick();
        idle(100);
        assertEquals(clean(all - (2 << 20)), button.getText().toString());
        assertEquals(R.mipmap.task_checking, image(row(list, group), R.id.checkStatus));
        // Child 0 is com.m1. Unchecking it as well takes 3 MiB off in all and leaves the group
        // unchecked (task_check).
        View first = row(list, ExpandableListView.getPackedPositionForChild(2, 0));
        first.findViewById(R.id.isChecked).performClick();
        idle(100);
        assertEquals(clean(all - (3 << 20)), button.getText().toString());
        assertEquals(R.mipmap.task_check, image(row(list, group), R.id.checkStatus));
        assertEquals(R.mipmap.task_check, image(first, R.id.isChecked));
        // Re-checks com.m1 through a fresh row lookup. The run then cleans both storage caches,
        // both trash files and com.m1's memory, and reports all minus 2 MiB.
        row(list, ExpandableListView.getPackedPositionForChild(2, 0)).findViewById(R.id.isChecked).performClick();
        idle(100);

        button.performClick();
        // Polls until both files are deleted, two caches are cleared, and com.m1 is the package
        // killed in the background.
        waitFor(() -> !log.exists() && !tmp.exists() && cleared.size() == 2
                && "com.m1".equals(shadowOf(activityManager).getBackgroundPackage()));
        // Only storage-cache items go through deleteApplicationCacheFiles; memory items are killed
        // as background processes instead.
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b")), cleared);
        // Advances the looper 1.5 seconds so the pending start of the completion screen runs.
        idle(1500);
        Intent done = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskCompleteActivity.class.getName(), done.getComponent().getClassName());
        String content = done.getStringExtra("TASK_CONTENT");
        // The content is the cleaned string followed by the size actually cleaned, which leaves
        // out the unchecked com.m2.
        assertTrue(content, content.startsWith(app.getString(R.string.cleaned))
                && content.endsWith(SystemInfo.formatFileSize(all - (2 << 20), false)));
    }

    @Test
    public void nothingFoundCompletesAtOnce() {
        List<CacheTaskItem> none = new ArrayList<>();
        // With all four categories empty, setup alone starts the completion screen, with no idling
        // needed.
        CleanTrashActivity activity = Robolectric.buildActivity(CleanTrashActivity.class,
                intent(none, none, none, none)).setup().get();
        Intent done = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskCompleteActivity.class.getName(), done.getComponent().getClassName());
        // The content is the empty-task string followed by a trailing space.
        assertEquals(app.getString(R.string.task_empty) + " ", done.getStringExtra("TASK_CONTENT"));
    }

    /** Checked apps and files go in batches of ten: 23 of each are all cleaned. */
    @Test
    public void cleansEveryBatchOfTenAndFloatsTheScrolledGroup() throws Exception {
        List<CacheTaskItem> apps = new ArrayList<>();
        List<CacheTaskItem> apks = new ArrayList<>();
        Set<String> pkgs = new HashSet<>();
        List<File> files = new ArrayList<>();
        // The app's own package is listed and counted in totals, but the final check shows its
        // cache is never cleared.
        apps.add(item(new CacheTaskItem(), app.getPackageName(), 1, CacheTaskType.APP_STORAGE_CACHE));
        for (int i = 0; i < 23; i++) {
            pkgs.add("com.p" + i);
            apps.add(item(new CacheTaskItem(), "com.p" + i, 1, CacheTaskType.APP_STORAGE_CACHE));
            files.add(file("Download/" + i + ".apk", 1));
            apks.add(item(new FileCacheTaskItem(), files.get(i).getPath(), 1, CacheTaskType.UNINSTALL_APK));
        }
        CleanTrashActivity activity = Robolectric.buildActivity(CleanTrashActivity.class,
                intent(apps, new ArrayList<>(), new ArrayList<>(), apks)).setup().get();
        FloatingGroupExpandableListView list = activity.findViewById(R.id.taskList);
        // Scrolls child 5 of group 1 to the top, so group 1's header floats above the list.
        list.setSelectionFromTop(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 5)), 0);
        idle(100);
        // Group 1 is the apk group, so the floating header shows that category's title.
        assertEquals(app.getString(R.string.category_uninstall_apk),
                ((TextView) list.getFloatingGroupView().findViewById(R.id.clean_category_title)).getText().toString());
        TextView button = activity.findViewById(R.id.clean_trash);
        // Unchecking the whole apk group leaves the 24 storage items of size 1 each, giving
        // clean(24).
        tapFloating(list, R.id.checkStatus);
        assertEquals(R.mipmap.task_check, image(list.getFloatingGroupView(), R.id.checkStatus));
        assertEquals(clean(24), button.getText().toString());
        // Re-checking the group restores 24 + 23 = 47.
        tapFloating(list, R.id.checkStatus);
        assertEquals(R.mipmap.task_checked, image(list.getFloatingGroupView(), R.id.checkStatus));
        assertEquals(clean(47), button.getText().toString());
        // Tapping the floating title collapses its group.
        tapFloating(list, R.id.clean_category_title);
        assertTrue(!list.isGroupExpanded(1));

        activity.findViewById(R.id.clean_trash).performClick();
        // cleared must equal pkgs exactly: all 23 packages, split into batches of 10, 10 and 3,
        // and never the app's own package.
        waitFor(() -> pkgs.equals(cleared) && files.stream().noneMatch(File::exists));
    }
}
