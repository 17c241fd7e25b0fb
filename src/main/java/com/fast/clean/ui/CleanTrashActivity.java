/*
 * Shows the trash found by a scan as an expandable list and removes the checked items on one
 * button tap. onCreate keeps only the non-empty categories from the intent extras in a map. That
 * same map feeds the list adapter, the size totals and the three public clean methods. A broadcast
 * receiver registered in initCleanBtn refreshes the button label when the adapter signals a
 * change, and onDestroy unregisters it. A tap splits checked items into batches of about ten and
 * starts one background task per batch, slides the visible rows out, then opens the completion
 * screen.
 */
package com.fast.clean.ui;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fast.BaseActivity;
import com.fast.clean.boost.battery.R;
import com.fast.clean.boost.battery.TaskCompleteActivity;
import com.fast.clean.model.CacheCategoryItem;
import com.fast.clean.model.CacheTaskItem;
import com.fast.clean.model.CleanAppCacheTask;
import com.fast.clean.model.CleanRunningAppTask;
import com.fast.clean.model.CleanTrashFileTask;
import com.fast.clean.model.FileCacheTaskItem;
import com.fast.system.SystemInfo;
import com.fast.view.list.FloatingGroupExpandableListView;
import com.fast.view.list.WrapperExpandableListAdapter;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CleanTrashActivity extends BaseActivity
{


    private BroadcastReceiver trashSizeReceiver;
    /**
     * Keyed by the intent extra names. Insertion order follows the order of the checks in
     * onCreate, and the clean methods look categories up by these same keys.
     */
    private LinkedHashMap<String, CacheCategoryItem> categoryItemLinkedHashMap = new LinkedHashMap<String, CacheCategoryItem>();

    private FloatingGroupExpandableListView floatingGroupExpandableListView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CacheCategoryItem cacheCategoryItem;
        // A missing extra or a category with no items is skipped, so every value placed in the map
        // has at least one item.
        cacheCategoryItem = (CacheCategoryItem) getIntent().getSerializableExtra("storageCacheCategory");
        if (cacheCategoryItem != null && cacheCategoryItem.getCacheTaskItems().size() > 0)
        {
            categoryItemLinkedHashMap.put("storageCacheCategory", cacheCategoryItem);
        }

        cacheCategoryItem = (CacheCategoryItem) getIntent().getSerializableExtra("systemTrashCategory");
        if (cacheCategoryItem != null && cacheCategoryItem.getCacheTaskItems().size() > 0)
        {
            categoryItemLinkedHashMap.put("systemTrashCategory", cacheCategoryItem);
        }

        cacheCategoryItem = (CacheCategoryItem) getIntent().getSerializableExtra("unInstallApkCategory");
        if (cacheCategoryItem != null && cacheCategoryItem.getCacheTaskItems().size() > 0)
        {
            categoryItemLinkedHashMap.put("unInstallApkCategory", cacheCategoryItem);
        }

        cacheCategoryItem = (CacheCategoryItem) getIntent().getSerializableExtra("memoryCacheCategory");
        if (cacheCategoryItem != null && cacheCategoryItem.getCacheTaskItems().size() > 0)
        {
            categoryItemLinkedHashMap.put("memoryCacheCategory", cacheCategoryItem);
        }

        // With nothing to show, the completion screen opens at once and this activity finishes
        // without setting a layout. initCleanBtn never runs on this path, so the receiver field
        // stays null.
        if (categoryItemLinkedHashMap.size() == 0)
        {
            Intent intent = new Intent(this, TaskCompleteActivity.class);
            intent.putExtra("TASK_TITLE", getString(R.string.clean));
            intent.putExtra("TASK_CONTENT", getString(R.string.task_empty) + " ");
            intent.putExtra("index", 1);
            startActivity(intent);
            finish();
        }
        else
        {
            setContentView(R.layout.clean_cache_activity);
            initCleanTaskList();
            initTotalTrashSize();
            initCleanBtn();
            initBack();
        }
    }

    /**
     * Slides a row in from the right back to its current position. The start offset and the
     * duration both grow with the square of the row index, so lower rows arrive later. For
     * position 2 the row starts its width plus 400 px to the right and moves for 1040 ms.
     */
    private void loadingAnimator(final View view, int position)
    {
        if (view != null)
        {
            float startTranslationX = view.getTranslationX();

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() + (position * position * 100), startTranslationX);
            objectAnimator.setDuration(1000 + (position * position * 10));
            objectAnimator.start();

        }
    }


    /**
     * Slides a row out to the left by its full width after a delay of the position squared times
     * 10 ms. Rows 0 to 2 move for 1000 ms; from row 3 on, the duration drops by 10 ms per index.
     * For example, row 4 waits 160 ms and moves for 960 ms.
     */
    private void finishAnimator(final View view, final int position)
    {
        if (view != null)
        {
            Log.d("finishAnimator", "position=" + position);
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    float startTranslationX = view.getTranslationX();
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationX", startTranslationX, -view.getWidth());
                    if (position < 3)
                    {

                        objectAnimator.setDuration(1000);
                    }else {

                        objectAnimator.setDuration(1000  -position * 10);
                    }

                    objectAnimator.start();
                }
            }, position * position * 10);

        }
    }

    private void startAllFinishAnimator(FloatingGroupExpandableListView floatingGroupExpandableListView)
    {

        // The floating group header is drawn apart from the list's child views, so it is hidden
        // here rather than animated.
        if (floatingGroupExpandableListView.getFloatingGroupView() != null)
        {
            floatingGroupExpandableListView.getFloatingGroupView().setVisibility(View.GONE);
        }
        // getChildCount covers only the rows currently laid out on screen, including the header
        // view when it is visible, so off-screen rows get no animator.
        int count = floatingGroupExpandableListView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            finishAnimator(floatingGroupExpandableListView.getChildAt(i), i);
        }
    }

    private void startAllLoadAnimator(FloatingGroupExpandableListView floatingGroupExpandableListView)
    {

        // The list becomes visible in the same pass that places its rows off to the right, so they
        // are not seen at their final place first.
        floatingGroupExpandableListView.setVisibility(View.VISIBLE);
        int count = floatingGroupExpandableListView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            loadingAnimator(floatingGroupExpandableListView.getChildAt(i), i);
        }
    }



    private void initCleanTaskList()
    {
        floatingGroupExpandableListView = (FloatingGroupExpandableListView) findViewById(R.id.taskList);
        // Added before setAdapter, which older ListView versions require for header views.
        floatingGroupExpandableListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.task_empy_header, null));

        BaseExpandableListAdapter cleanTaskAdapter = new CleanTaskAdapter(this, categoryItemLinkedHashMap);
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(cleanTaskAdapter);
        floatingGroupExpandableListView.setAdapter(wrapperAdapter);
        // Only the last group is expanded when the screen opens.
        floatingGroupExpandableListView.expandGroup(cleanTaskAdapter.getGroupCount() - 1);

        // Kept invisible until the rows exist. The 100 ms delay lets the list create child views,
        // so startAllLoadAnimator has rows to animate.
        floatingGroupExpandableListView.setVisibility(View.INVISIBLE);
        floatingGroupExpandableListView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startAllLoadAnimator(floatingGroupExpandableListView);
            }
        }, 100);
    }

    private void initCleanBtn()
    {

        final Button cleanBtn = (Button) findViewById(R.id.clean_trash);
        // The label shows the total size of the checked items, or the bare clean word when that
        // total is zero.
        long size = getTrashSize();
        if (size != 0)
        {
            cleanBtn.setText(getResources().getString(R.string.clean) + " " + SystemInfo.formatFileSize(size, false));
        }
        else
        {
            cleanBtn.setText(getResources().getString(R.string.clean));
        }
        // Recomputes the sum from the items in the map that was handed to the adapter. Only the
        // button label is refreshed here; the total size view keeps the value set by
        // initTotalTrashSize.
        trashSizeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                long size = getTrashSize();
                if (size != 0)
                {
                    cleanBtn.setText(getResources().getString(R.string.clean) + " " + SystemInfo.formatFileSize(size, false));
                }
                else
                {
                    cleanBtn.setText(getResources().getString(R.string.clean));
                }
            }
        };
        // Registered for the CLEAN_TRASH_SIZE_CHANGE action defined on CleanTaskAdapter, and
        // unregistered in onDestroy.
        registerReceiver(trashSizeReceiver, new IntentFilter(CleanTaskAdapter.CLEAN_TRASH_SIZE_CHANGE));
        cleanBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cleaning tasks run in the background and are not awaited. The completion
                // screen opens after a fixed 1500 ms whether or not they are done; the button
                // takes one tap.
                cleanBtn.setEnabled(false);
                cleanAppStorageCache();
                cleanAppMemoryCache();
                cleanFileCache();
                // Starts while the cleaning tasks are only queued, so the rows slide out as
                // cleaning runs.
                startAllFinishAnimator(floatingGroupExpandableListView);
                cleanBtn.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(CleanTrashActivity.this, TaskCompleteActivity.class);
                        intent.putExtra("TASK_TITLE", getString(R.string.clean));
                        // Takes the size from the button label by replacing the clean word with a
                        // space. A label made of the word plus " 12 MB" therefore yields the
                        // cleaned text followed by the size with extra leading spaces. A bare
                        // label leaves only spaces.
                        intent.putExtra("TASK_CONTENT", getString(R.string.cleaned) + " " + cleanBtn.getText().toString().replace(getString(R.string.clean), " "));
                        intent.putExtra("index", 1);
                        startActivity(intent);
                        finish();
                    }
                }, 1500);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null when onCreate took the empty path and never registered a receiver.
        if (trashSizeReceiver != null)
        {
            unregisterReceiver(trashSizeReceiver);
        }
    }

    private void initBack()
    {
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private void initTotalTrashSize()
    {
        TextView totalTrashSize = (TextView) findViewById(R.id.totalSize);
        totalTrashSize.setText(SystemInfo.formatFileSize((getTrashSize()), false));
    }


    /**
     * Adds getCacheSize of every checked item across all categories. Unchecked items add nothing,
     * and an empty map gives 0.
     */
    private long getTrashSize()
    {
        long size = 0;
        for (CacheCategoryItem category : categoryItemLinkedHashMap.values())
        {
            for (CacheTaskItem item : category.getCacheTaskItems())
            {
                if (item.isChecked())
                {
                    size += item.getCacheSize();
                }
            }
        }
        return size;
    }

    public void cleanAppStorageCache()
    {
        CacheCategoryItem cacheCategoryItem = categoryItemLinkedHashMap.get("storageCacheCategory");
        if (null != cacheCategoryItem)
        {
            List<String> pkgs = new LinkedList<String>();
            List<CacheTaskItem> appCacheItems = cacheCategoryItem.getCacheTaskItems();
            for (CacheTaskItem appCacheItem : appCacheItems)
            {
                // Task ids here are package names. This app's own package is left out, so it is
                // never handed to the cache cleaner.
                if (appCacheItem.isChecked() && !this.getPackageName().equals(appCacheItem.getTaskId()))
                {
                    pkgs.add(appCacheItem.getTaskId());
                }

                // Flushes as soon as ten names are pending, copying them to an array before
                // clearing so each task gets its own array. With 23 checked packages this starts
                // batches of 10 and 10, then 3 after the loop.
                if (pkgs.size() > 9)
                {
                    String[] clearPkgNameArray = pkgs.toArray(new String[]{});
                    pkgs.clear();
                    cleanAppStorageCache(clearPkgNameArray);
                }
            }
            // This last call runs even when no name is pending, starting a task with a zero-length
            // array.
            String[] clearPkgNameArray = pkgs.toArray(new String[0]);
            cleanAppStorageCache(clearPkgNameArray);
        }
    }


    public void cleanFileCache()
    {
        CacheCategoryItem cacheCategoryItem = categoryItemLinkedHashMap.get("unInstallApkCategory");
        // Shared by both file categories, so leftovers from the APK list and the trash list go out
        // together in the final batch.
        List<String> paths = new LinkedList<String>();
        if (null != cacheCategoryItem)
        {
            List<CacheTaskItem> cacheUnInstallApkItems = cacheCategoryItem.getCacheTaskItems();
            if (null != cacheUnInstallApkItems && cacheUnInstallApkItems.size() > 0)
            {
                for (CacheTaskItem cacheUnInstallApkItem : cacheUnInstallApkItems)
                {
                    if (cacheUnInstallApkItem.isChecked())
                    {
                        paths.add(cacheUnInstallApkItem.getTaskId());
                    }
                    // The array is built before clearing, so each task receives its own copy of
                    // the ten pending APK paths.
                    if (paths.size() > 9)
                    {
                        cleanFileCache(paths.toArray(new String[0]));
                        paths.clear();
                    }

                }
            }
        }
        cacheCategoryItem = categoryItemLinkedHashMap.get("systemTrashCategory");
        if (null != cacheCategoryItem)
        {
            List<String> path = new LinkedList<String>();
            List<CacheTaskItem> cacheTrashItems = cacheCategoryItem.getCacheTaskItems();
            if (null != cacheTrashItems && cacheTrashItems.size() > 0)
            {
                for (CacheTaskItem cacheTrashItem : cacheTrashItems)
                {
                    if (cacheTrashItem.isChecked())
                    {
                        // Items in this category are cast to FileCacheTaskItem, and each checked
                        // item adds all of its trash file paths at once.
                        FileCacheTaskItem fileCacheTaskItem = (FileCacheTaskItem) cacheTrashItem;
                        path = fileCacheTaskItem.getTrashFiles();
                        if (null != path)
                        {
                            paths.addAll(path);
                        }
                        // Because a whole item's paths are added together, a batch can exceed ten.
                        // For example, 8 pending paths plus an item with 5 files give one batch of
                        // 13.
                        if (paths.size() > 9)
                        {
                            cleanFileCache(paths.toArray(new String[0]));
                            paths.clear();
                        }

                    }
                }
            }
        }


        // Always called, with an empty array when no path is pending.
        cleanFileCache(paths.toArray(new String[0]));
    }

    public void cleanAppMemoryCache()
    {
        CacheCategoryItem cacheCategoryItem = categoryItemLinkedHashMap.get("memoryCacheCategory");
        if (null != cacheCategoryItem)
        {
            List<String> pkgs = new LinkedList<String>();
            // Uses the same batching as cleanAppStorageCache: the app's own package is left out, a
            // batch goes out at ten names, and a final call carries the remainder.
            List<CacheTaskItem> appCacheItems = categoryItemLinkedHashMap.get("memoryCacheCategory").getCacheTaskItems();
            for (CacheTaskItem appCacheItem : appCacheItems)
            {
                if (appCacheItem.isChecked() && !this.getPackageName().equals(appCacheItem.getTaskId()))
                {
                    pkgs.add(appCacheItem.getTaskId());
                }
                if (pkgs.size() > 9)
                {
                    String[] clearPkgNameArray = pkgs.toArray(new String[]{});
                    pkgs.clear();
                    cleanAppMemoryCache(clearPkgNameArray);
                }
            }
            String[] clearPkgNameArray = pkgs.toArray(new String[0]);
            cleanAppMemoryCache(clearPkgNameArray);
        }
    }

    /**
     * Each batch gets a new task on the shared thread pool, so batches may run in parallel. The
     * same holds for the two helpers below.
     */
    private void cleanAppStorageCache(String[] pkgs)
    {
        CleanAppCacheTask cleanAppCacheTask = new CleanAppCacheTask(this);
        cleanAppCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pkgs);
    }


    private void cleanAppMemoryCache(String[] pkgs)
    {
        CleanRunningAppTask cleanRunningAppTask = new CleanRunningAppTask(this);
        cleanRunningAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pkgs);
    }

    private void cleanFileCache(String[] paths)
    {
        CleanTrashFileTask cleanTrashFileTask = new CleanTrashFileTask();
        cleanTrashFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
    }

}
