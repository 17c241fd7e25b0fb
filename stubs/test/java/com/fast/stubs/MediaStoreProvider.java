// Stand-in for the host's MediaStore provider, which Robolectric lacks. Used by tests and runs
// only (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")), never by the app's manifest.
package com.fast.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    // content://media/external/file and content://media/external/images/thumbnails both run over
    // a table "files" rebuilt from external storage at the time of the query.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String path = uri.getPath();
        // Any other URI gives null here, while the platform MediaStore serves many more tables,
        // such as images, audio and video.
        if (!"/external/file".equals(path) && !"/external/images/thumbnails".equals(path)) {
            return null;
        }
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            // Only these four columns exist, and the thumbnails URI returns the same file rows,
            // unlike the platform's thumbnails table, whose rows are tied to images.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
                    + " parent INTEGER)");
            db.beginTransaction();
            try {
                add(db, Environment.getExternalStorageDirectory(), 0);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null,
                    sortOrder);
            return new CursorWrapper(cursor) {
                @Override
                public void close() {
                    super.close();
                    db.close();
                }
            };
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
    }

    private static void add(SQLiteDatabase db, File file, long parent) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.isDirectory() ? 0 : file.length());
        values.put("parent", parent);
        long id = db.insert("files", null, values);
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                add(db, child, id);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
