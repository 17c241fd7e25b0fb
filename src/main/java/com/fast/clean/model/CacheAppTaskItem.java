/*
 * Adds a process id to a cache item so a running app's entry can be tied to one process.
 */
package com.fast.clean.model;

/**
 * A running app, with its pid.
 */
public class CacheAppTaskItem extends CacheTaskItem {

    private int pid;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
