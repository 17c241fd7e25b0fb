/*
 * Looks up facts about installed apps through PackageManager and ActivityManager: an app's
 * ApplicationInfo, the size of its package file, its total code, data and cache size, and the apps
 * of current tasks. The total size comes from calling getPackageSizeInfo by reflection and
 * blocking the caller on a latch until the stats callback fires or 30 seconds pass. The callback
 * writes the instance field res, which the method then returns, so res is shared by every
 * total-size call on the same object.
 */
package com.fast.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppInfoManage {

	/**
	 * Sum written by the stats callback on another thread and read after the latch wait.
	 */
	private long res;

	/**
	 * 获得某个应用的信息
	 */
	public ApplicationInfo loadAppInfo(Context context, String pkgName) {
		ApplicationInfo info = null;
		// Any lookup failure, such as a package that is not installed, is swallowed and null is
		// returned.
		try {
			info = context.getPackageManager().getApplicationInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * 获得应用的安装包大小
	 * 
	 * @param pkgName
	 *            比如com.duanqu.qupai,在命令adb shell cd /data/apps/,这个目录下看到对应的包名
	 */
	public long loadPackageSize(Context context, String pkgName) {
		ApplicationInfo ai = loadAppInfo(context, pkgName);
		// Returns the byte length of the package file at sourceDir, or -1 when the package is not
		// found.
		if (ai != null) {
			String dir = ai.sourceDir;
			return new File(dir).length();
		}
		return -1;
	}

	/**
	 *获取应用的大小
	 */
	public long loadTotalPackageSize(Context context, String pkgName)
			throws Exception {
		// One count, released by the single stats callback.
		final CountDownLatch signal = new CountDownLatch(1);

		PackageManager pm = context.getPackageManager();

		// getPackageSizeInfo is looked up by reflection; if it is absent, NoSuchMethodException
		// reaches the caller through the throws clause.
		Method method = pm.getClass().getMethod("getPackageSizeInfo",
				String.class, IPackageStatsObserver.class);
		method.invoke(pm, pkgName, new IPackageStatsObserver.Stub() {

			@Override
			public void onGetStatsCompleted(PackageStats pStats,
					boolean succeeded) throws RemoteException {
				try {

					// Reset first so a previous call's total is not added to; e.g. code 10 MB,
					// cache 2, data 5, external code 0, external data 1 gives 18 MB.
					res = 0;
					res += pStats.codeSize;

					res += pStats.cacheSize;

					res += pStats.dataSize;

					res += pStats.externalCodeSize;

					res += pStats.externalDataSize;

				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Counted down outside the try so the waiting caller is released even if reading
				// the stats throws.
				signal.countDown();
			}
		});

		// The timeout result is ignored; if 30 seconds pass first, res is returned as it stands,
		// which is 0 or an earlier call's value.
		signal.await(30, TimeUnit.SECONDS);
		return res;
	}
	

	/**
	 * Returns one item per task's app with its label; a label lookup failure propagates as
	 * NameNotFoundException.
	 */
	public List<AppItem> getRunningApps(Context context)
			throws PackageManager.NameNotFoundException {

		List<AppItem> appItemList = new LinkedList<AppItem>();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Greater than 21 means API 22 and later; API 21 itself takes the getRunningTasks branch.
		if (Build.VERSION.SDK_INT > 21) {
			List<ActivityManager.AppTask> tasksList = am.getAppTasks();
			if (null != tasksList && tasksList.size() > 0) {
				for (ActivityManager.AppTask appTask : tasksList) {

					// The package comes from the component of the intent that started the task.
					String packageName = appTask.getTaskInfo().baseIntent
							.getComponent().getPackageName();
					String label = context
							.getPackageManager()
							.getApplicationLabel(
									context.getPackageManager()
											.getApplicationInfo(packageName,
													PackageManager.GET_META_DATA))
							.toString();
					AppItem appItem = new AppItem();
					appItem.setAppName(label);
					appItem.setAppPkg(packageName);

					appItemList.add(appItem);
				}
			}
		} else {
			// 获取正在运行的任务栈的list
			// 这里的1代表允许获取的List的大小，我们这里只需要获取最上层的应用
			// 所以传条数1即可，如果想获取两条，此处逐步修改即可
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
			// 获取最顶层的Activity
			String packageName = list.get(0).topActivity.getPackageName();
			// Same label lookup as above, for the top activity's package.
			String label = context
					.getPackageManager()
					.getApplicationLabel(
							context.getPackageManager().getApplicationInfo(
									packageName,
									PackageManager.GET_META_DATA)).toString();
			AppItem appItem = new AppItem();
			appItem.setAppName(label);
			appItem.setAppPkg(packageName);

			appItemList.add(appItem);
		}

		return appItemList;
	}

}
