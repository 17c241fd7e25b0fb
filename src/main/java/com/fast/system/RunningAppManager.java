/*
 * Builds a list of running apps, each with package, pid, private dirty memory in bytes and a
 * system-app flag. updateRunningApps picks the source by API level: running services on 24 and
 * later; otherwise ProcessManager's process list, with a fallback to services when that list has
 * three or fewer entries. Both sources are reduced to one entry per package. The result lives in a
 * field that getRunningAppItems returns, so updateRunningApps must run first; before that the
 * getter returns an empty list. The shared instance holds the application context used for every
 * system service call.
 */
package com.fast.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class RunningAppManager {
	private static RunningAppManager instance;
	private Context context;

	private RunningAppManager(Context context) {
		this.context = context;
		runningAppItems = new LinkedList<AppItem>();
	}

	/**
	 * One shared manager; each call replaces its stored context with the application context of
	 * the one passed, so no activity is kept past its end.
	 */
	public static RunningAppManager instance(Context context) {
		// Converting here means both the new instance and the refresh of an existing one store the
		// application context.
		context = context.getApplicationContext();

		if (null != instance) {
			instance.context = context;
			return instance;
		}

		synchronized (RunningAppManager.class) {
			if (null == instance) {
				instance = new RunningAppManager(context);
			} else {
				instance.context = context;
			}
		}
		return instance;
	}

	private static boolean isRichList(List list) {

		// More than three entries counts as rich; null, empty or e.g. exactly three entries
		// returns false and triggers the service fallback.
		if (null == list || list.size() <= 3) {
			return false;
		}

		return true;
	}

	private List<ActivityManager.RunningServiceInfo> loadServices() {
		List<ActivityManager.RunningServiceInfo> res = new ArrayList<ActivityManager.RunningServiceInfo>();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Keyed by package: a later service of the same package replaces the value but keeps the
		// first-seen position, leaving one entry per package.
		LinkedHashMap<String, ActivityManager.RunningServiceInfo> linkedHashMap = new LinkedHashMap<String, ActivityManager.RunningServiceInfo>();
		// Integer.MAX_VALUE asks for every running service without a limit.
		for (ActivityManager.RunningServiceInfo rsi : am
				.getRunningServices(Integer.MAX_VALUE)) {
			String pkgName = rsi.service.getPackageName();
			linkedHashMap.put(pkgName, rsi);
		}
		res.addAll(linkedHashMap.values());

		return res;
	}

	/**
	 * Replaced by a new list on each update, so callers holding the old list keep the old
	 * snapshot.
	 */
	List<AppItem> runningAppItems = null;

	public void updateRunningApps() {
		// Starts from an empty list, so each call lists every running app once.
		runningAppItems = new LinkedList<AppItem>();
		List list = null;

		// On API 24 and later the process path is skipped and services are used directly.
		if (Build.VERSION.SDK_INT >= 24) {
			list = loadServices();
		} else {
			list = loadAndroidAppProcesses();
			if (!isRichList(list)) {
				list = loadServices();
			}
		}

		for (Object item : list) {
			AppItem appItem = new AppItem();
			if (item instanceof ActivityManager.RunningServiceInfo) {
				ActivityManager.RunningServiceInfo rs = (ActivityManager.RunningServiceInfo) item;
				appItem.setAppPkg(rs.service.getPackageName());
				appItem.setPid(rs.pid);
			} else if (item instanceof AndroidAppProcess) {
				AndroidAppProcess rs = (AndroidAppProcess) item;
				appItem.setAppPkg(rs.getPackageName());
				appItem.setPid(rs.pid);
			} else if (item instanceof ActivityManager.RunningAppProcessInfo) {
				ActivityManager.RunningAppProcessInfo rs = (ActivityManager.RunningAppProcessInfo) item;
				appItem.setAppPkg(rs.processName);
				appItem.setPid(rs.pid);
			}
			// Memory is looked up by the pid set above; the system flag comes from the stored
			// package.
			appItem.setMemorySize(getPkgMemorySize(appItem.getPid()));
			appItem.setSystemApp(isSystemApp(appItem.getAppPkg()));
			runningAppItems.add(appItem);

		}
	}

	public List<AppItem> getRunningAppItems() {
		return runningAppItems;
	}

	private List loadRunningAppProcesses() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infoList = am
				.getRunningAppProcesses();

		return infoList;
	}

	/**
	 * 获取进程占用的私有内存大小（字节）
	 */
	private long getPkgMemorySize(int pid) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getTotalPrivateDirty is in kilobytes; multiplying by 1024 gives bytes, e.g. 5120 KB
		// becomes 5242880.
		long memSize = activityManager.getProcessMemoryInfo(new int[] { pid })[0]
				.getTotalPrivateDirty() * 1024;
		return memSize;
	}

	/**
	 * 加载应用进程，按包名去重
	 */
	private List<AndroidAppProcess> loadAndroidAppProcesses() {
		LinkedHashMap<String, AndroidAppProcess> linked = new LinkedHashMap<String, AndroidAppProcess>();
		List<AndroidAppProcess> apps = ProcessManager.loadAndroidAppProcesses();
		// For repeated packages the last process wins while keeping the first position.
		for (AndroidAppProcess app : apps) {
			linked.put(app.getPackageName(), app);
		}
		List<AndroidAppProcess> appList = new LinkedList<AndroidAppProcess>();
		appList.addAll(linked.values());
		return appList;
	}

	/**
	 * 检查是否系统应用，不含本应用
	 */
	private boolean isSystemApp(String pkg) {
		// Starting at true means this app's own package and any lookup failure, such as an
		// uninstalled package or a process name that is not a package, report true.
		boolean res = true;
		try {
			if (!context.getPackageName().equals(pkg)) {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(pkg, 0);// 不获取meta信息
				// Masks out every flag but FLAG_SYSTEM, so the comparison below is true only when
				// that bit is set.
				int sysPackageFlag = ai.flags & ApplicationInfo.FLAG_SYSTEM;
				Log.d("ScanRunAppTask", "pkg=" + pkg + " "
						+ (sysPackageFlag == ApplicationInfo.FLAG_SYSTEM));
				if (sysPackageFlag != ApplicationInfo.FLAG_SYSTEM) {// 非系统应用
					res = false;
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

}
