/*
 * Feeds an expandable list whose groups are cleanup categories and whose children are task items,
 * built from a caller-owned LinkedHashMap whose insertion order sets the group order. Groups and
 * children are looked up by position each time a view is requested. A checkbox click flips a
 * checked flag on the model and calls notifyDataSetChanged, which redraws the list and also
 * broadcasts CLEAN_TRASH_SIZE_CHANGE. LoadImageTask loads child icons off the main thread through
 * getBitMap, which keeps bitmaps in an LruCache keyed by package name, APK path or drawable
 * resource id. Titles come from the package manager or from fixed strings.
 */
package com.fast.clean.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fast.clean.boost.battery.R;
import com.fast.clean.model.CacheCategoryItem;
import com.fast.clean.model.CacheTaskItem;
import com.fast.system.SystemInfo;
import com.fast.view.list.FloatingGroupExpandableListView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CleanTaskAdapter extends BaseExpandableListAdapter {


    /**
     * Action of the broadcast sent on every notifyDataSetChanged, so listeners can recompute the
     * selected size.
     */
    public static final String CLEAN_TRASH_SIZE_CHANGE = "CLEAN_TRASH_SIZE_CHANGE";

    Context context;
    LinkedHashMap<String, CacheCategoryItem> categoryItemLinkedMap;
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count: 1024 * 8192 is
     * 8,388,608 bytes, or 8 MiB.
     */
    LruCache<Object, Bitmap> bitmapCache;

    public CleanTaskAdapter(Context context, LinkedHashMap<String, CacheCategoryItem> categoryItemLinkedMap) {
        this.categoryItemLinkedMap = categoryItemLinkedMap;
        this.context = context;
        bitmapCache = new LruCache<Object, Bitmap>(1024 * 8192) {

            @Override
            protected int sizeOf(Object key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Copies the map values into a list on every call to index them by position, so the cost grows
     * with the number of categories. position must be below the group count.
     */
    private CacheCategoryItem findCacheCategory(int position) {
        LinkedList<CacheCategoryItem> list = new LinkedList<>();
        list.addAll(categoryItemLinkedMap.values());
        assert (list.size() > position);
        return list.get(position);
    }

    /**
     * Uses the same positional lookup as findCacheCategory but returns that category's children
     * list.
     */
    private List<CacheTaskItem> findCacheItemTask(int position) {
        LinkedList<CacheCategoryItem> list = new LinkedList<>();
        list.addAll(categoryItemLinkedMap.values());
        assert (list.size() > position);
        return list.get(position).getCacheTaskItems();
    }

    @Override
    public int getGroupCount() {
        return categoryItemLinkedMap.size();

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = findCacheItemTask(groupPosition).size();
        Log.d("CleanTaskAdapter", "getChildrenCount: " + size);
        return size;
    }

    @Override
    public CacheCategoryItem getGroup(int groupPosition) {
        return findCacheCategory(groupPosition);
    }

    @Override
    public CacheTaskItem getChild(int groupPosition, int childPosition) {

        return findCacheCategory(groupPosition).getCacheTaskItems().get(childPosition);
    }

    /**
     * A group's id is its position times 10000; for example, group 3 gets 30000.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition * 10000;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. The holder is stored as the tag
        // so later binds reuse the views found here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_item_cacth_task, null);
            ChildViewHolder childViewHolder = new ChildViewHolder();
            convertView.setTag(childViewHolder);
            childViewHolder.checkBox = (ImageView) convertView.findViewById(R.id.isChecked);
            childViewHolder.title = (TextView) convertView.findViewById(R.id.task_title);
            childViewHolder.appIcon = (ImageView) convertView.findViewById(R.id.task_icon);
            childViewHolder.cacheSize = (TextView) convertView.findViewById(R.id.task_catch_size);
        }
        // The row may be recycled from another item, so every field below is set again for this
        // item.
        final ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
        final CacheTaskItem cacheTaskItem = getChild(groupPosition, childPosition);
        childViewHolder.checkBox.setImageResource(cacheTaskItem.isChecked() ? R.mipmap.task_checked : R.mipmap.task_check);
        TextView textView = ((TextView) convertView.findViewById(R.id.task_catch_size));
        textView.setText(SystemInfo.formatFileSize(cacheTaskItem.getCacheSize(), false));

        // The listener is replaced on each bind so it uses this row's positions, and it looks the
        // item up again when clicked.
        childViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheTaskItem cacheTaskItem = getChild(groupPosition, childPosition);
                cacheTaskItem.setChecked(!cacheTaskItem.isChecked());
                notifyDataSetChanged();
            }
        });
        // App cache items carry a package name as their task id, so the icon and label come from
        // the installed app.
        if (cacheTaskItem.getCacheTaskType() == CacheTaskItem.CacheTaskType.APP_STORAGE_CACHE || cacheTaskItem.getCacheTaskType() == CacheTaskItem.CacheTaskType.APP_MEMORY_CACHE) {
            new LoadImageTask(childViewHolder.appIcon, cacheTaskItem.getTaskId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheTaskItem.getTaskId());
            childViewHolder.title.setText(getAppName(cacheTaskItem.getTaskId()));

        } else if (cacheTaskItem.getCacheTaskType() == CacheTaskItem.CacheTaskType.SYSTEM_TRASH) {
            // Each known junk id picks a bundled icon resource and a title string.
            int icon = 0;
            if (cacheTaskItem.getTaskId().equals("system_trash_empty")) {
                icon = R.mipmap.folder;
                childViewHolder.title.setText(R.string.system_title_empty);
            } else if (cacheTaskItem.getTaskId().equals("system_trash_tmp")) {
                icon = R.mipmap.file;
                childViewHolder.title.setText(R.string.system_title_cache);
            } else if (cacheTaskItem.getTaskId().equals("system_trash_log")) {
                icon = R.mipmap.log;
                childViewHolder.title.setText(R.string.system_title_log);
            } else if (cacheTaskItem.getTaskId().equals("system_trash_thumb")) {
                icon = R.mipmap.thumbnail;
                childViewHolder.title.setText(R.string.system_title_thumb);
            }
            // The Integer resource id is the load key, so getBitMap decodes it from resources
            // instead of querying packages.
            new LoadImageTask(childViewHolder.appIcon, icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icon);

        } else if (cacheTaskItem.getCacheTaskType() == CacheTaskItem.CacheTaskType.UNINSTALL_APK) {

            // APK items use their file path for both icon and title, which are read from the
            // archive rather than from an installed app.
            new LoadImageTask(childViewHolder.appIcon, cacheTaskItem.getTaskId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheTaskItem.getTaskId());
            childViewHolder.title.setText(getApkTitle(cacheTaskItem.getTaskId()));

        }
        return convertView;
    }

    /**
     * Runs on LoadImageTask's pool thread and returns the cached bitmap for the key, loading it on
     * a miss. A String key is an APK path or a package name; any other key is taken as an Integer
     * drawable resource id. Only icons that are BitmapDrawables get cached, so a missing package
     * or a non-bitmap drawable yields null.
     */
    private Bitmap getBitMap(Object taskId) {
        Bitmap bitmap = null;
        if (bitmapCache.get(taskId) == null) {
            if (taskId instanceof String) {
                Drawable drawable;
                String path = (String) taskId;
                // A path points to an APK file, anything else is a package name
                if (path.contains("/"))
                    drawable = getApkIcon(path);
                else
                    drawable = getAppDrawable(path);

                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmapCache.put(taskId, bitmapDrawable.getBitmap());
                }
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), (Integer) taskId);
                bitmapCache.put(taskId, bitmap);
            }
        }
        // Reads back from the cache, so a miss that stored nothing returns null and is tried again
        // on the next bind.
        bitmap = bitmapCache.get(taskId);

        Log.d("getBitMap", "taskId>>" + taskId + "=====" + bitmap);
        return bitmap;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clean_item_catogry, null);
            final CategoryHolder categoryHolder = new CategoryHolder();
            categoryHolder.cacheSize = (TextView) convertView.findViewById(R.id.category_catch_size);
            categoryHolder.category = ((TextView) convertView.findViewById(R.id.clean_category_title));
            categoryHolder.isExpend = (CheckBox) convertView.findViewById(R.id.isExpend);
            categoryHolder.checkStatus = (ImageView) convertView.findViewById(R.id.checkStatus);
            convertView.setTag(categoryHolder);
        }

        final CategoryHolder categoryHolder = (CategoryHolder) convertView.getTag();
        // Syncs the arrow with the group's current expansion, since the view may be recycled from
        // another group.
        categoryHolder.isExpend.setChecked(isExpanded);

        // A click on the whole row toggles expansion by hand. This casts parent, so the adapter
        // must be attached to a FloatingGroupExpandableListView.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingGroupExpandableListView listView = (FloatingGroupExpandableListView) parent;
                CacheCategoryItem cacheCategoryItem = getGroup(groupPosition);
                if (!listView.isGroupExpanded(groupPosition)) {
                    listView.expandGroup(groupPosition);
                } else {
                    listView.collapseGroup(groupPosition);
                }
                // The item's expanded flag follows the list's own state and drives the arrow
                // checkbox.
                cacheCategoryItem.setExpanded(listView.isGroupExpanded(groupPosition));
                categoryHolder.isExpend.setChecked(cacheCategoryItem.isExpanded());

            }
        });
        final CacheCategoryItem cacheCategoryItem = getGroup(groupPosition);
        // Each category id maps to a fixed title, and any id not listed here falls through to the
        // large-file title.
        if (cacheCategoryItem.getCacheId().equals("APP_STORAGE_CACHE"))
            categoryHolder.category.setText(R.string.category_app_cache);
        else if (cacheCategoryItem.getCacheId().equals("APP_MEMORY_CACHE"))
            categoryHolder.category.setText(R.string.category_app_run);
        else if (cacheCategoryItem.getCacheId().equals("SYSTEM_UNINSTALL_APK"))
            categoryHolder.category.setText(R.string.category_uninstall_apk);
        else if (cacheCategoryItem.getCacheId().equals("SYSTEM_FILE_CACHE"))
            categoryHolder.category.setText(R.string.category_system_trash);
        else
            categoryHolder.category.setText(R.string.category_large_file);

        categoryHolder.cacheSize.setText(SystemInfo.formatFileSize(cacheCategoryItem.getCacheSize(), false));
        // isAllChecked takes precedence; isChecked without it shows the in-between icon, and
        // neither shows the empty box.
        if (cacheCategoryItem.isAllChecked())
            categoryHolder.checkStatus.setImageResource(R.mipmap.task_checked);
        else if (cacheCategoryItem.isChecked())
            categoryHolder.checkStatus.setImageResource(R.mipmap.task_checking);
        else
            categoryHolder.checkStatus.setImageResource(R.mipmap.task_check);
        // Flips the category's flag from its current isChecked value, then redraws and sends the
        // size broadcast.
        categoryHolder.checkStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheCategoryItem cacheCategoryItem = getGroup(groupPosition);
                cacheCategoryItem.setChecked(!cacheCategoryItem.isChecked());
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the views of one child row, found once at inflation and kept as the row's tag.
     */
    private static class ChildViewHolder {
        public ImageView checkBox;
        public ImageView appIcon;
        public TextView title;
        public TextView cacheSize;

    }

    private static class CategoryHolder {
        public TextView category;
        public TextView cacheSize;
        public CheckBox isExpend;
        public ImageView checkStatus;
    }

    /**
     * Returns null when the package is not installed or its icon fails to load; the exception is
     * only logged.
     */
    private Drawable getAppDrawable(String pkgName) {
        Log.d("pkgName", "pkgName.." + pkgName);

        Drawable icon = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
            icon = applicationInfo.loadIcon(context.getPackageManager());
        } catch (Exception e) {
            Log.d("pkgName", "pkgName.." + e.getMessage());
        }
        return icon;
    }
    /**
     * Returns null when no such package is installed, so the row's title is set to null.
     */
    private String getAppName(String pkgName) {
        String label = null;
        try{
            label=context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString();
        }catch (PackageManager.NameNotFoundException e) {}
        return label;
    }
    /**
     * Every redraw, including those caused by checkbox clicks, also broadcasts
     * CLEAN_TRASH_SIZE_CHANGE.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        context.sendBroadcast(new Intent(CLEAN_TRASH_SIZE_CHANGE));
    }


    /**
     * Reads the icon straight from an APK file that need not be installed. Both source paths must
     * point at the archive, or loadIcon cannot reach the resources inside it. Returns null when
     * the archive cannot be parsed or decoding runs out of memory.
     */
    private Drawable getApkIcon(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }

        }
        return null;
    }
    /**
     * Uses the same archive setup as getApkIcon to read the app label, and returns null when the
     * archive cannot be parsed.
     */
    private String getApkTitle(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                return appInfo.loadLabel(pm).toString();
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }

        }
        return null;
    }

    /**
     * Loads one row icon on a pool thread and applies it only if the ImageView still waits for the
     * same key, so a recycled row never shows a stale icon.
     */
    private class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
        WeakReference<ImageView> imageViewRef;
        Object id;

        public LoadImageTask(ImageView imageView, Object path) {
            // The reference is weak so a pending load does not keep a discarded row alive, and
            // tagging the view with the key records which load it now waits for.
            imageViewRef = new WeakReference<>(imageView);
            id = path;
            imageView.setTag(id);

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewRef.get();
            // Drops results for rows rebound meanwhile; for example, a row tagged with an APK path
            // and then retagged with a package name ignores the APK icon when it arrives.
            if (imageView != null && id.equals(imageView.getTag()))
                imageView.setImageBitmap(bitmap);
            super.onPostExecute(bitmap);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // params[0] is the same key that was passed to the constructor.
            return getBitMap(params[0]);

        }

    }
}
