package com.fast.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds MediaStore selections from LIKE patterns and returns the matching rows as readable Files.
 * It also tracks the row count and completion state of the most recent query.
 */
public class FileQueryManager extends FileQueryMediaStore {

	private static final String EXTERNAL_VOLUME = "external"; // same to
																// MediaStore.VOLUME_EXTERNAL

	private static final String INTERNAL_VOLUME = "internal";

	private static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();

	private static final Uri FILES_URI = MediaStore.Files.getContentUri(EXTERNAL_VOLUME);
	private static final Uri THUMBNAILS_URI = MediaStore.Images.Thumbnails.getContentUri(EXTERNAL_VOLUME);

	/**
	 * Each entry is bound to its own "?" and joined with OR. A separator on one side keeps names
	 * like "cache", "tmp" or "temp" from matching only as the middle of a longer word.
	 */
	private static final String[] TEMP_PATTERNS = { "%/cache%", "%cache/%", "%.cache%", "%cache.%", "%-cache%",
			"%cache-%", "%/tmp%", "%tmp/%", "%.tmp%", "%tmp.%", "%-tmp%", "%tmp-%", "%/temp%", "%temp/%", "%.temp%",
			"%temp.%", "%-temp%", "%temp-%" };

	private static final String[] LOG_PATTERNS = { "%/log", "%log/%", "%.log", "%log.%", "%-log%", "%log-%" };

	/**
	 * Matches any _data value that contains the external storage path, which is resolved once at
	 * class load.
	 */
	private static final String[] STORAGE_PATTERNS = { "%" + EXTERNAL_STORAGE + "%" };

	private static final String[] THUMB_PATTERNS = { "%thumbnails%", "%iconcache%", "%imgcache%", "%imagecache%" };

	private static final String[] APK_PATTERNS = { "%.apk" };

	/**
	 * Not a LIKE pattern: it is bound to "_size=?", so it selects rows whose size is zero.
	 */
	private static final String[] EMPTY_PATTERNS = { "0" };

	private static final String[] DCIM_PATTERNS = { "%/DCIM/.thumbnails%" };

	private static final String[] PROJECTIONS_DATA = new String[] { _DATA };

	private Context mContext;
	private boolean mCanceled;
	/**
	 * Row count of the last cursor. Each query overwrites it.
	 */
	private int mTotalSize;

	/**
	 * True only while the last row of the cursor is being handled. It stays false if the loop is
	 * cancelled earlier, and keeps its old value when the cursor is empty.
	 */
	private boolean mIsComplete;

	public FileQueryManager(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public void setCanceled(boolean canceled) {
		this.mCanceled = canceled;
	}

	/**
	 * Pairs a SQL fragment with its arguments. The number of "?" in selection must equal the
	 * number of arguments, in the same order.
	 */
	private static class SelectionParam {
		String selection = "";
		String[] selectionArgs = null;

		SelectionParam(String selection, String[] selectionArgs) {
			this.selection = selection;
			this.selectionArgs = selectionArgs;
		}

		/**
		 * Joins the parts with " and " in the order given and appends their arguments in that same
		 * order, so the placeholders stay aligned. Example: ("A=?", ["x"]) and ("B=? or C=?",
		 * ["y","z"]) give "A=? and B=? or C=?" with ["x","y","z"]. With no parts the selection is
		 * "" and the arguments are null.
		 */
		SelectionParam(SelectionParam... args) {
			int count = args.length;
			SelectionParam arg;
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					arg = args[i];
					if (i < count - 1) {
						this.selection += arg.selection + and();
					} else {
						this.selection += arg.selection;
					}

					this.selectionArgs = concatArrays(selectionArgs, arg.selectionArgs);
				}
			}
		}
	}

	/**
	 * query files via selection conditions, this is a core function
	 * 
	 * @param uri
	 *            the to query items
	 * @param projection
	 *            the project columns
	 * @param param
	 *            the selection string and selection args
	 * @param sortOrder
	 *            sort order from columns
	 * @param type
	 *            the trash item type
	 * @return the fetched file list
	 */
	private List<File> query(Uri uri, String[] projection, SelectionParam param, String sortOrder, int type) {
		List<File> fileList = new LinkedList<File>();

		ContentResolver cr = getContext().getContentResolver();
		Cursor cursor = cr.query(uri, projection, param.selection, param.selectionArgs, sortOrder);

		if (cursor == null) {
			// Null means the resolver returned no cursor. A query with zero matches returns an
			// empty list instead.
			fileList = null;
		} else {
			final int column_index = cursor.getColumnIndex(_DATA);
			mTotalSize = cursor.getCount();
			try {
				int pos = 0;
				// Cancellation is checked before each row, so a cancel returns whatever has been
				// collected so far.
				while (cursor.moveToNext() && !isCanceled()) {
					if (pos == mTotalSize - 1) {
						setComplete(true);
					} else {
						setComplete(false);
					}
					File file = new File(cursor.getString(column_index));
					// Unreadable paths are skipped silently.
					if (file.canRead()) {
						// For empty-folder queries, a row is kept only if the path is a directory
						// that currently lists no entries.
						if (type == TrashHelper.TRASH_EMPTY) {
							if (isEmptyFolder(file)) {
								fileList.add(file);
							}
						} else {
							fileList.add(file);
						}
					}
					pos++;
				}

			} catch (Throwable e) {
				// stop at the first failing row and keep what was collected
			} finally {
				// Closes the cursor on every path, including a Throwable thrown partway through.
				cursor.close();
			}
		}
		return fileList;
	}

	/**
	 * query file whose _data column matchs to param
	 * 
	 * @param uri
	 * @param param
	 * @param sortOrder
	 * @param type
	 *            the trash item type
	 * @return
	 */
	private List<File> queryData(Uri uri, SelectionParam param, String sortOrder, int type) {
		return query(uri, PROJECTIONS_DATA, param, sortOrder, type);
	}

	/**
	 * query file whose _data column contains the external storage path
	 * 
	 * @param uri
	 * @param param
	 * @param sortOrder
	 * @return
	 */
	private List<File> queryEmulated(Uri uri, SelectionParam param, String sortOrder, int type) {
		// The external storage condition comes first, so its argument must come first too.
		SelectionParam emulated = new SelectionParam(paren(dataLikeX()), STORAGE_PATTERNS);
		SelectionParam selParam = new SelectionParam(emulated, param);
		return queryData(uri, selParam, sortOrder, type);
	}

	/**
	 * query files under the external storage, leaving out other apps' data
	 * folders (Android/data)
	 * 
	 * @param uri
	 * @param param
	 * @param sortOrder
	 * @param type
	 *            the trash item type
	 * @return
	 */
	private List<File> queryWithIgnores(Uri uri, SelectionParam param, String sortOrder, int type) {
		String[] patterns = { "%/Android/data/%" };
		SelectionParam ignores = new SelectionParam(dataNotLikeX(patterns), patterns);
		SelectionParam selParam = new SelectionParam(param, ignores);

		return queryEmulated(uri, selParam, sortOrder, type);
	}

	/**
	 * File.list() is null for non-directories and on I/O errors, so plain files and unlistable
	 * folders give false.
	 */
	private boolean isEmptyFolder(File file) {
		boolean res = false;
		if (file != null && file.canRead()) {
			String[] subitems = file.list();
			res = subitems != null && subitems.length == 0;
		}
		return res;
	}

	/*
	 * trash file quering related functions
	 */
	public List<File> queryTrash() {
		SelectionParam temp = new SelectionParam(dataLikeX(TEMP_PATTERNS), TEMP_PATTERNS);
		SelectionParam thumb = new SelectionParam(dataNotLikeX(THUMB_PATTERNS), THUMB_PATTERNS);
		SelectionParam apk = new SelectionParam(dataNotLikeX(APK_PATTERNS), APK_PATTERNS);

		// Keeps rows matching any temp pattern, then drops any that match a thumbnail pattern or
		// end in .apk.
		SelectionParam param = new SelectionParam(temp, thumb, apk);

		return queryWithIgnores(FILES_URI, param, null, TrashHelper.TRASH_TEMPORARY);
	}

	public List<File> queryLog() {
		SelectionParam log = new SelectionParam(dataLikeX(LOG_PATTERNS), LOG_PATTERNS);
		SelectionParam thumb = new SelectionParam(dataNotLikeX(THUMB_PATTERNS), THUMB_PATTERNS);
		SelectionParam apk = new SelectionParam(dataNotLikeX(APK_PATTERNS), APK_PATTERNS);

		SelectionParam param = new SelectionParam(log, thumb, apk);

		// Tagged TRASH_TEMPORARY. In query only TRASH_EMPTY changes which rows are kept, so the
		// tag does not change the result.
		return queryWithIgnores(FILES_URI, param, null, TrashHelper.TRASH_TEMPORARY);
	}

	/**
	 * query the cache data with given path
	 * 
	 * @param path
	 */
	public void queryTrash(String path) {
		// Prefix match, e.g. "/sdcard/foo" becomes "/sdcard/foo%".
		String[] pathArgs = new String[] { path + "%" };
		SelectionParam pathParam = new SelectionParam(dataLikeX(pathArgs), pathArgs);
		SelectionParam temp = new SelectionParam(dataLikeX(TEMP_PATTERNS), TEMP_PATTERNS);
		SelectionParam thumb = new SelectionParam(dataNotLikeX(THUMB_PATTERNS), THUMB_PATTERNS);
		SelectionParam apk = new SelectionParam(dataNotLikeX(APK_PATTERNS), APK_PATTERNS);

		SelectionParam param = new SelectionParam(pathParam, temp, thumb, apk);
		queryEmulated(FILES_URI, param, null, TrashHelper.TRASH_TEMPORARY);
	}

	/*
	 * thumbnail related
	 */
	public List<File> queryThumb() {
		SelectionParam thumb = new SelectionParam(dataLikeX(THUMB_PATTERNS), THUMB_PATTERNS);
		SelectionParam apk = new SelectionParam(dataNotLikeX(APK_PATTERNS), APK_PATTERNS);
		SelectionParam dcim = new SelectionParam(dataNotLikeX(DCIM_PATTERNS), DCIM_PATTERNS);

		SelectionParam param = new SelectionParam(thumb, apk, dcim);

		// query files db first
		List<File> thumbFiles = queryWithIgnores(FILES_URI, param, null, TrashHelper.TRASH_THUMBNAIL);
		// query thumbnails db last
		List<File> files = queryWithIgnores(THUMBNAILS_URI, param, null, TrashHelper.TRASH_THUMBNAIL);
		// The result lists thumbnail-table rows first, then files-table rows; a query that got no
		// cursor adds none.
		if (files == null) {
			files = new LinkedList<File>();
		}
		if (thumbFiles != null) {
			files.addAll(thumbFiles);
		}

		return files;
	}

	public void queryThumb(String path) {
		String[] pathArgs = new String[] { path + "%" };
		SelectionParam pathParam = new SelectionParam(dataLikeX(pathArgs), pathArgs);
		SelectionParam thumb = new SelectionParam(dataLikeX(THUMB_PATTERNS), THUMB_PATTERNS);
		SelectionParam apk = new SelectionParam(dataNotLikeX(APK_PATTERNS), APK_PATTERNS);
		SelectionParam dcim = new SelectionParam(dataNotLikeX(DCIM_PATTERNS), DCIM_PATTERNS);

		SelectionParam param = new SelectionParam(pathParam, thumb, apk, dcim);
		queryEmulated(FILES_URI, param, null, TrashHelper.TRASH_THUMBNAIL);
		queryEmulated(THUMBNAILS_URI, param, null, TrashHelper.TRASH_THUMBNAIL);

	}

	/*
	 * apk related queries
	 */
	public void queryApk() {
		SelectionParam selection = new SelectionParam(dataLikeX(APK_PATTERNS), APK_PATTERNS);
		queryWithIgnores(FILES_URI, selection, null, TrashHelper.TRASH_APK);
	}

	public List<File> queryAllApk() {
		SelectionParam apk = new SelectionParam(dataLikeX(APK_PATTERNS), APK_PATTERNS);
		SelectionParam param = new SelectionParam(apk);
		// Goes through queryData directly, so there is no external storage path condition.
		return queryData(FILES_URI, param, null, TrashHelper.TRASH_APK);
	}

	public void queryApk(String path) {
		String[] pathArgs = new String[] { path + "%" };
		SelectionParam pathParam = new SelectionParam(dataLikeX(pathArgs), pathArgs);
		SelectionParam apk = new SelectionParam(dataLikeX(APK_PATTERNS), APK_PATTERNS);
		SelectionParam param = new SelectionParam(pathParam, apk);
		queryEmulated(FILES_URI, param, null, TrashHelper.TRASH_APK);
	}

	/*
	 * empty folder queries
	 */
	public List<File> queryEmpty() {
		// zero-size entries that are not the parent of any other entry
		String empty = paren(_SIZE + "=?" + and() + columnNotInColumn(_ID, PARENT));
		// Rows that pass this condition are checked again on disk by isEmptyFolder before being
		// kept.
		SelectionParam emptyParam = new SelectionParam(empty, EMPTY_PATTERNS);
		return queryWithIgnores(FILES_URI, emptyParam, null, TrashHelper.TRASH_EMPTY);
	}

	public void queryEmpty(String path) {
		String[] pathArgs = new String[] { path + "%" };
		SelectionParam pathParam = new SelectionParam(dataLikeX(pathArgs), pathArgs);

		String empty = paren(_SIZE + "=?" + and() + columnNotInColumn(_ID, PARENT));
		SelectionParam emptyParam = new SelectionParam(empty, EMPTY_PATTERNS);
		SelectionParam param = new SelectionParam(pathParam, emptyParam);
		queryEmulated(FILES_URI, param, null, TrashHelper.TRASH_EMPTY);
	}

	public void queryLarge(long size) {
		// Strictly greater, so a file of exactly size bytes is excluded.
		String likeSize = "_size>?";
		String[] sizeargs = new String[] { String.valueOf(size) };
		SelectionParam large = new SelectionParam(likeSize, sizeargs);
		queryWithIgnores(FILES_URI, large, _SIZE, TrashHelper.TRASH_LARGEFILE);

	}

	private void setComplete(boolean isComplete) {
		mIsComplete = isComplete;
	}

	public boolean isComplete() {
		return mIsComplete;
	}

}
