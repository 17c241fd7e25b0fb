/*
 * Deletes each path on the worker thread; File.delete leaves folders that still hold files, and
 * its false result is ignored.
 */
package com.fast.clean.model;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes each file or empty folder given.
 */
public class CleanTrashFileTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... paths) {
        for (String path : paths) {
            new File(path).delete();
        }
        return null;
    }
}
