/*
 * Holds one cleanable entry: its id, its category, its size and its type. The scan tasks fill it,
 * and CacheCategoryItem reads size and check state across a list of them.
 */
package com.fast.clean.model;

import java.io.Serializable;

/**
 * One thing to clean: an app (package name), a file path or a system_trash_* kind. New items start
 * checked.
 */
public class CacheTaskItem implements Serializable {

    public enum CacheTaskType {
        APP_STORAGE_CACHE, APP_MEMORY_CACHE, SYSTEM_TRASH, UNINSTALL_APK
    }

    /**
     * What the id holds depends on cacheTaskType; the scans shown store the package name for app
     * caches and running apps.
     */
    private String taskId;
    /**
     * Has no getter; the scans shown set it to the type's name, e.g. "APP_STORAGE_CACHE".
     */
    private String categoryId;
    private long cacheSize;
    private boolean checked = true;
    private CacheTaskType cacheTaskType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public CacheTaskType getCacheTaskType() {
        return cacheTaskType;
    }

    public void setCacheTaskType(CacheTaskType cacheTaskType) {
        this.cacheTaskType = cacheTaskType;
    }
}
