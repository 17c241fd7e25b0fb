/*
 * Extends a cache item with the list of file paths behind it, the same kind of path strings
 * CleanTrashFileTask takes.
 */
package com.fast.clean.model;

import java.util.List;

/**
 * A kind of trash files, with the paths found.
 */
public class FileCacheTaskItem extends CacheTaskItem {

    private List<String> trashFiles;

    public List<String> getTrashFiles() {
        return trashFiles;
    }

    public void setTrashFiles(List<String> trashFiles) {
        this.trashFiles = trashFiles;
    }
}
