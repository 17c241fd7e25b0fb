/*
 * Checks FileQueryManager's five queries against a fake external storage backed by a stub media
 * store. Results are compared as sets so that order does not matter. The files are laid out so
 * that each query has both matching and non-matching cases.
 */
package com.fast;

import com.fast.file.FileQueryManager;
import com.fast.stubs.MediaStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class FileQueryManagerTest extends AppTestBase {

    private static HashSet<File> set(Collection<File> found) {
        return new HashSet<>(found);
    }

    private static HashSet<File> set(File... files) {
        return set(Arrays.asList(files));
    }

    @Test
    public void selectsEachTrashKindAndIgnoresAppDataFolders() throws Exception {
        // The stub provider must be registered under the media authority before querying.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File tmp = file("a.tmp", 5);
        File cache = file("x/b.cache", 5);
        File temp = file("x/temp-1.dat", 5);
        File log = file("logs/a.log", 5);
        File thumb = file("DCIM/thumbnails/t.jpg", 5);
        File icon = file("x/iconcache-1.png", 5);
        File apk = file("Download/a.apk", 5);
        File cacheApk = file("x/cache.apk", 5);
        file("x/notes.txt", 5);
        // Cases that must match nothing: a .txt, a hidden .thumbnails folder, a zero-byte file,
        // and everything under Android/data.
        file("DCIM/.thumbnails/d.jpg", 5);
        file("zero.dat", 0);
        // Only the innermost empty folder counts: its parent holds a folder, and
        // Android/data/com.y is skipped.
        File empty = new File(storage, "empty/inner");
        empty.mkdirs();
        file("Android/data/com.x/cache/y.tmp", 5);
        file("Android/data/com.x/files/z.log", 5);
        file("Android/data/com.x/thumbnails/t.jpg", 5);
        new File(storage, "Android/data/com.y").mkdirs();

        FileQueryManager query = new FileQueryManager(app);
        assertEquals(set(tmp, cache, temp), set(query.queryTrash()));
        assertEquals(set(log), set(query.queryLog()));
        // The thumbnails folder itself is returned along with its file.
        assertEquals(set(thumb, thumb.getParentFile(), icon), set(query.queryThumb()));
        assertEquals(set(empty), set(query.queryEmpty()));
        // cache.apk counts as an apk, not as trash.
        assertEquals(set(apk, cacheApk), set(query.queryAllApk()));
    }
}
