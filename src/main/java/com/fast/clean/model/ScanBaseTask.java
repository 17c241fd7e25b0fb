/*
 * Keeps three counters that a subclass updates in doInBackground and that the screen polls through
 * the getters.
 */
package com.fast.clean.model;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A scan run in the background: how much work it has (taskSize), how much is done (taskProgress)
 * and how many bytes it found (cacheSize), which the scan screen adds up.
 */
public abstract class ScanBaseTask<Progress, Result> extends AsyncTask<Void, Progress, Result> {

    protected Context context;
    /**
     * Volatile so getters called on another thread see the worker's latest writes; the increments
     * are not atomic, so only the worker thread should write these fields.
     */
    protected volatile int taskSize;
    protected volatile int taskProgress;
    protected volatile long cacheSize;

    public ScanBaseTask(Context context) {
        this.context = context;
    }

    public int getTaskSize() {
        return taskSize;
    }

    public int getTaskProgress() {
        return taskProgress;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
