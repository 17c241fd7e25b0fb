/*
 * Scans storage for four kinds of system junk and for APK files in the background, and groups what
 * it finds into cache task items. doInBackground asks one FileQueryManager for each kind in turn.
 * Every non-empty kind of junk becomes one FileCacheTaskItem holding all its paths and their
 * summed size, while each APK becomes an item of its own. Each item goes into systemTrash or
 * uninstallAPKFile, is added to the inherited running cacheSize, and is handed to publishProgress
 * as soon as it is built. The method returns both lists joined, junk first.
 */
package com.fast.clean.model;

import android.content.Context;
import android.util.Log;

import com.fast.file.FileQueryManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ScanTrashFileTask extends ScanBaseTask<CacheTaskItem, List<CacheTaskItem>> {
    /**
     * Gets one item per non-empty junk kind, at most four per scan, in scan order: empty, log,
     * temp, thumbnail.
     */
    List<CacheTaskItem> systemTrash = new LinkedList<>();
    /**
     * Gets one item per APK file found, each keyed by its absolute path.
     */
    List<CacheTaskItem> uninstallAPKFile = new LinkedList<>();

    public ScanTrashFileTask(Context context) {
        super(context);
    }

    /**
     * Returns the field itself, not a copy, so callers see the items doInBackground has added so
     * far.
     */
    public List<CacheTaskItem> getSystemTrash() {
        return systemTrash;
    }

    public List<CacheTaskItem> getUninstallAPKFile() {
        return uninstallAPKFile;
    }



    @Override
    protected List<CacheTaskItem> doInBackground(Void... params) {
        // Progress counts out of 100, and taskProgress steps to 15, 35, 60, 90 and 100 as each
        // query stage finishes.
        taskSize = 100;

        List<File> emptyFiles;
        List<File> logFiles;
        List<File> trashFiles;
        List<File> thumbFiles;
        List<File> apkFiles;
        FileQueryManager fileQueryManager = new FileQueryManager(context);
        emptyFiles = fileQueryManager.queryEmpty();

        // A null or empty result yields no item, so no empty group is built. Each file's length is
        // added both to this item's size and to the shared cacheSize; for example, files of 100
        // and 300 bytes give a trashSize of 400 and raise cacheSize by 400.
        if (emptyFiles != null && emptyFiles.size() > 0) {
            FileCacheTaskItem fileCacheTaskItem = new FileCacheTaskItem();
            // CleanTaskAdapter matches this exact id to pick the folder icon and the title.
            fileCacheTaskItem.setTaskId("system_trash_empty");
            List<String> paths = new LinkedList<String>();
            long trashSize = 0;
            for (File file : emptyFiles) {
                Log.d("ScanTrashFileAppTask", "emptyFiles" + file.getAbsolutePath());

                paths.add(file.getAbsolutePath());
                trashSize += file.length();
                cacheSize += file.length();
            }
            fileCacheTaskItem.setTrashFiles(paths);
            fileCacheTaskItem.setCacheTaskType(CacheTaskItem.CacheTaskType.SYSTEM_TRASH);
            // Empty-file, log and temp items all share the SYSTEM_FILE_CACHE category.
            fileCacheTaskItem.setCategoryId("SYSTEM_FILE_CACHE");
            fileCacheTaskItem.setCacheSize(trashSize);
            systemTrash.add(fileCacheTaskItem);
            // The item is published before the next query runs, so a listener can show this group
            // early.
            publishProgress(fileCacheTaskItem);
        }
        taskProgress = 15;

        logFiles = fileQueryManager.queryLog();

        if (logFiles != null && logFiles.size() > 0) {

            FileCacheTaskItem fileCacheTaskItem = new FileCacheTaskItem();
            fileCacheTaskItem.setTaskId("system_trash_log");
            long trashSize = 0;
            List<String> paths = new LinkedList<String>();

            for (File file : logFiles) {
                Log.d("ScanTrashFileAppTask", "logFile" + file.getAbsolutePath());

                paths.add(file.getAbsolutePath());
                trashSize += file.length();
                cacheSize += file.length();
            }
            fileCacheTaskItem.setTrashFiles(paths);
            fileCacheTaskItem.setCacheTaskType(CacheTaskItem.CacheTaskType.SYSTEM_TRASH);
            fileCacheTaskItem.setCategoryId("SYSTEM_FILE_CACHE");
            fileCacheTaskItem.setCacheSize(trashSize);
            systemTrash.add(fileCacheTaskItem);
            publishProgress(fileCacheTaskItem);
        }
        taskProgress = 35;
        trashFiles = fileQueryManager.queryTrash();

        if (trashFiles != null && trashFiles.size() > 0) {

            FileCacheTaskItem fileCacheTaskItem = new FileCacheTaskItem();
            fileCacheTaskItem.setTaskId("system_trash_tmp");
            long trashSize = 0;
            List<String> paths = new LinkedList<String>();

            for (File file : trashFiles) {
                Log.d("ScanTrashFileAppTask", "trashFile" + file.getAbsolutePath());
                paths.add(file.getAbsolutePath());
                trashSize += file.length();
                cacheSize += file.length();
            }

            fileCacheTaskItem.setCacheSize(trashSize);
            fileCacheTaskItem.setTrashFiles(paths);
            fileCacheTaskItem.setCacheTaskType(CacheTaskItem.CacheTaskType.SYSTEM_TRASH);
            fileCacheTaskItem.setCategoryId("SYSTEM_FILE_CACHE");
            systemTrash.add(fileCacheTaskItem);
            publishProgress(fileCacheTaskItem);

        }

        taskProgress = 60;
        thumbFiles = fileQueryManager.queryThumb();
        if (thumbFiles != null && thumbFiles.size() > 0) {

            FileCacheTaskItem fileCacheTaskItem = new FileCacheTaskItem();
            fileCacheTaskItem.setTaskId("system_trash_thumb");
            long trashSize = 0;
            List<String> paths = new LinkedList<String>();
            for (File file : thumbFiles) {
                Log.d("ScanTrashFileAppTask", "trashFile" + file.getAbsolutePath());
                paths.add(file.getAbsolutePath());
                trashSize += file.length();
                cacheSize += file.length();
            }
            fileCacheTaskItem.setTrashFiles(paths);
            fileCacheTaskItem.setCacheSize(trashSize);
            fileCacheTaskItem.setCacheTaskType(CacheTaskItem.CacheTaskType.SYSTEM_TRASH);
            // Thumbnails go under their own SYSTEM_THUMB_CACHE category, unlike the other three
            // junk kinds.
            fileCacheTaskItem.setCategoryId("SYSTEM_THUMB_CACHE");
            systemTrash.add(fileCacheTaskItem);
            publishProgress(fileCacheTaskItem);
        }
        taskProgress = 90;
        apkFiles = fileQueryManager.queryAllApk();
        // Null when the resolver returned no cursor.
        if (apkFiles == null) {
            apkFiles = new LinkedList<>();
        }
        // Unlike junk, every APK becomes its own item. Its task id is the absolute path, which the
        // adapter treats as a path because it contains a slash, and it then reads the icon and
        // label from the archive.
        for (File file : apkFiles) {
            Log.d("ScanTrashFileAppTask", "apkFiles" + file.getAbsolutePath());
            FileCacheTaskItem fileCacheItem = new FileCacheTaskItem();
            fileCacheItem.setCacheTaskType(CacheTaskItem.CacheTaskType.UNINSTALL_APK);
            fileCacheItem.setCategoryId("SYSTEM_UNINSTALL_APK");
            fileCacheItem.setTaskId(file.getAbsolutePath());
            // The item size is this one file's length, and the same length is added to the running
            // total.
            fileCacheItem.setCacheSize(file.length());
            cacheSize += file.length();
            uninstallAPKFile.add(fileCacheItem);
            publishProgress(fileCacheItem);
        }

        // The returned list is new and holds junk items before APK items, so changing it does not
        // change the two fields.
        List<CacheTaskItem> allfile = new LinkedList<>();
        taskProgress = 100;
        allfile.addAll(systemTrash);
        allfile.addAll(uninstallAPKFile);
        return allfile;
    }

}
