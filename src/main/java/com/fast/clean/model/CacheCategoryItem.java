/*
 * Groups cache items under one id and title for the clean list. Its size and check state are not
 * stored but computed from the items on each call, and setChecked writes through to every item.
 */
package com.fast.clean.model;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the clean list and its items; its check state is that of its items.
 */
public class CacheCategoryItem implements Serializable {

    private String cacheId;
    private String title;
    /**
     * Must be set before the size and check methods run: they iterate it directly, and a null list
     * throws NullPointerException.
     */
    private List<CacheTaskItem> cacheTaskItems;
    private boolean expanded;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<CacheTaskItem> getCacheTaskItems() {
        return cacheTaskItems;
    }

    public void setCacheTaskItems(List<CacheTaskItem> cacheTaskItems) {
        this.cacheTaskItems = cacheTaskItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Sum of the item sizes, recomputed on each call; an empty list gives 0.
     */
    public long getCacheSize() {
        long size = 0;
        for (CacheTaskItem item : cacheTaskItems) {
            size += item.getCacheSize();
        }
        return size;
    }

    /**
     * Every item checked.
     */
    public boolean isAllChecked() {
        // An empty list counts as all checked, while isChecked below returns false for it.
        for (CacheTaskItem item : cacheTaskItems) {
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any item checked.
     */
    public boolean isChecked() {
        for (CacheTaskItem item : cacheTaskItems) {
            if (item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every item takes the same state, so afterwards isAllChecked and isChecked both equal checked
     * unless the list is empty.
     */
    public void setChecked(boolean checked) {
        for (CacheTaskItem item : cacheTaskItems) {
            item.setChecked(checked);
        }
    }
}
