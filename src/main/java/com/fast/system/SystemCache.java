/*
 * Gathers cache sizes for every installed package by issuing getPackageSizeInfo through reflection
 * once per package, with one shared observer, then waiting on a latch counted to the package
 * total. Each callback looks up the app label, appends an AppCacheItem to the observer's list and
 * counts the latch down in a finally, so failed lookups still release the wait. isCanceled returns
 * false, so neither the request loop nor the callback stops early.
 */
package com.fast.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 系统缓存清理,
 */

public class SystemCache {

	private Context context;

	private int countTotal;
	/**
	 * Sized in examine to the number of packages; each callback counts it down once.
	 */
	private CountDownLatch countSignal;

	private boolean isCanceled() {
		return false;
	}

	private int totalSize;
	private int totalApp;

	public SystemCache(Context context) {
		this.context = context;
	}

	/**
	 * Requests the size of every installed package and waits up to 60 seconds for the callbacks;
	 * returns the cache sizes of the packages that reported.
	 */
	public List<AppCacheItem> examine() throws InterruptedException,
			InvocationTargetException, IllegalAccessException,
			NoSuchMethodException {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		PackageStatsObserver observer = new PackageStatsObserver();
		countTotal = packages.size();
		// Created before any request is sent so an early callback already finds it.
		countSignal = new CountDownLatch(countTotal);
		totalSize = 0;
		totalApp = 0;
		for (PackageInfo pkg : packages) {
			if (isCanceled()) {
				break;
			}

			Method method = pm.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
			// setAccessible lets invoke reach the method even if it is not public.
			method.setAccessible(true);
			method.invoke(pm, pkg.packageName, observer);
		}
		// The timeout result is ignored; after 60 seconds the list holds only the packages that
		// reported by then.
		countSignal.await(60, TimeUnit.SECONDS);
		return observer.getResult();
	}

	private class PackageStatsObserver extends IPackageStatsObserver.Stub {

		/**
		 * A new observer per examine call means results do not accumulate across calls.
		 */
		private List<AppCacheItem> result = new ArrayList<>();

		public PackageStatsObserver() {
		}

		public List<AppCacheItem> getResult() {
			return result;
		}

		@Override
		public void onGetStatsCompleted(PackageStats ps, boolean succeeded) {

			try {
				if (isCanceled()) {
					return;
				}

				PackageManager pm = context.getPackageManager();
				// A package removed since the request throws here; the catch skips it and the
				// finally still counts down.
				PackageInfo pi = pm.getPackageInfo(ps.packageName, 0);
				ApplicationInfo ai = pi.applicationInfo;
				String packageName = ps.packageName;
				String appName = ai.loadLabel(pm).toString();
				AppCacheItem appCacheItem = new AppCacheItem();
				appCacheItem.setAppCacheSize(ps.cacheSize);
				appCacheItem.setExternalCacheSize(ps.externalCacheSize);
				appCacheItem.setAppName(appName);
				appCacheItem.setAppPkgName(packageName);
				result.add(appCacheItem);
			} catch (Exception e) {
			} finally {
				// Runs on every path, including the cancel return and exceptions, so the latch
				// always reaches zero when all callbacks arrive.
				countSignal.countDown();
			}
		}
	}

}
