/*
 * Builds SQL selection fragments for MediaStore file queries. Each pattern becomes one "like ?" or
 * "not like ?" placeholder on the data column, so callers pass the pattern array itself as the
 * matching selection args. Placeholders are joined with or/and and wrapped in parentheses. Args
 * from several conditions are merged in order, so the placeholder count must equal the args count.
 */
package com.fast.file;

import android.provider.MediaStore;

import java.util.List;

public class FileQueryMediaStore implements MediaStore.Files.FileColumns {

	static final String _DATA = DATA;
	static final String _SIZE = SIZE;

	static String and() {
		return " and ";
	}

	static String or() {
		return " or ";
	}

	static String paren(String input) {
		return "(" + input + ")";
	}

	static String likeOrNot(String column, boolean isLike) {
		return column + (isLike ? " like ?" : " not like ?");
	}

	static String dataLikeX() {
		return likeOrNot(_DATA, true);
	}

	static String dataLikeX(String[] likes) {
		return dataLikeX(likes.length);
	}

	static String dataLikeX(int count) {
		return dataLikeXAndOr(count, or());
	}

	static String dataNotLikeX() {
		return likeOrNot(_DATA, false);
	}

	static String dataNotLikeX(String[] likes) {
		return dataNotLikeX(likes.length);
	}

	static String dataNotLikeX(int count) {
		return dataNotLikeXAndOr(count, and());
	}

	/**
	 * Emits count placeholders joined by andOr: count 2 with or gives "(_data like ? or _data like
	 * ?)", and count 0 gives "()".
	 */
	static String dataLikeXAndOr(int count, String andOr) {
		String likes = "";
		for (int i = 0; i < count; i++) {
			likes += dataLikeX();
			if (i < count - 1) {
				likes += andOr;
			}
		}
		return paren(likes);
	}

	static String dataNotLikeXAndOr(int count, String andOr) {
		String likes = "";
		for (int i = 0; i < count; i++) {
			likes += dataNotLikeX();
			if (i < count - 1) {
				likes += andOr;
			}
		}
		return paren(likes);
	}

	static String[] concatArrays(String[] a, String[] b, String[] c) {
		String[] d = concatArrays(a, b);
		return concatArrays(d, c);
	}

	/**
	 * A null array counts as empty, and both null gives null; when only one is null, that same
	 * other array is returned rather than a copy.
	 */
	static String[] concatArrays(String[] a, String[] b) {
		int aLen = 0;
		int bLen = 0;
		String[] c = null;
		if (a != null && b != null) {
			aLen = a.length;
			bLen = b.length;
			c = new String[aLen + bLen];
			System.arraycopy(a, 0, c, 0, a.length);
			System.arraycopy(b, 0, c, a.length, b.length);
		} else if (a != null && b == null) {
			c = a;
		} else if (a == null && b != null) {
			c = b;
		}

		return c;
	}

	/**
	 * Wraps each entry in % so like matches it anywhere in the path, e.g. "tmp" becomes "%tmp%".
	 */
	static String[] containsPatterns(List<String> list) {
		String[] patterns = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			patterns[i] = "%" + list.get(i) + "%";
		}
		return patterns;
	}

	/**
	 * Keeps rows whose column1 value never appears as a column2 value anywhere in the files table.
	 */
	static String columnNotInColumn(String column1, String column2) {
		String sql = "select distinct " + column2 + " from files";
		return column1 + " not in " + paren(sql);
	}

}
