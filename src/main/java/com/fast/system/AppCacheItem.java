/*
 * Plain holder for one app's label, package name and two cache sizes, internal and external, as
 * filled in from package stats.
 */
package com.fast.system;

public class AppCacheItem {

	private String appName;
	private long appCacheSize;
	private String appPkgName;
	private long externalCacheSize;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public long getAppCacheSize() {
		return appCacheSize;
	}

	public void setAppCacheSize(long appCacheSize) {
		this.appCacheSize = appCacheSize;
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public long getExternalCacheSize() {
		return externalCacheSize;
	}

	public void setExternalCacheSize(long externalCacheSize) {
		this.externalCacheSize = externalCacheSize;
	}

	@Override
	public String toString() {
		// Reports the sum of both caches, e.g. 2048 internal plus 1024 external prints size=3072.
		return appName + " pkg=" + appPkgName + " size="
				+ (externalCacheSize + appCacheSize);
	}
}
