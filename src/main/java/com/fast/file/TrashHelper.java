package com.fast.file;

/**
 * Type codes passed to FileQueryManager.query. The values 0 through 6 are consecutive, and
 * TRASH_NORMAL lies outside that range.
 */
public class TrashHelper {

	public static final int TRASH_NORMAL = -1;
	
	/**
	 * normal tempary files
	 */
	public static final int TRASH_TEMPERARY = 0;

	/**
	 * thumbnail files
	 */
	public static final int TRASH_THUMBNAIL = TRASH_TEMPERARY + 1;

	/**
	 * invalid item, such as no-permission file/folder, this is useless so far
	 */
	public static final int TRASH_INVALID = TRASH_TEMPERARY + 2;
	public static final int TRASH_LOGFILE = TRASH_TEMPERARY + 3;

	/**
	 * empty folder
	 */
	public static final int TRASH_EMPTY = TRASH_TEMPERARY + 4;

	/**
	 * residual apks
	 */
	public static final int TRASH_APK = TRASH_TEMPERARY + 5;

	/**
	 * large files
	 */
	public static final int TRASH_LARGEFILE = TRASH_TEMPERARY + 6;
}
