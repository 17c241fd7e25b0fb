package com.fast.file;

/**
 * Type codes passed to FileQueryManager.query. The values 0 through 6 are consecutive, and
 * TRASH_NORMAL lies outside that range.
 */
public class TrashHelper {

	public static final int TRASH_NORMAL = -1;
	
	/**
	 * normal temporary files
	 */
	public static final int TRASH_TEMPORARY = 0;

	/**
	 * thumbnail files
	 */
	public static final int TRASH_THUMBNAIL = TRASH_TEMPORARY + 1;

	/**
	 * invalid item, such as no-permission file/folder, this is useless so far
	 */
	public static final int TRASH_INVALID = TRASH_TEMPORARY + 2;
	public static final int TRASH_LOGFILE = TRASH_TEMPORARY + 3;

	/**
	 * empty folder
	 */
	public static final int TRASH_EMPTY = TRASH_TEMPORARY + 4;

	/**
	 * residual apks
	 */
	public static final int TRASH_APK = TRASH_TEMPORARY + 5;

	/**
	 * large files
	 */
	public static final int TRASH_LARGEFILE = TRASH_TEMPORARY + 6;
}
