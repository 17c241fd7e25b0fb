/*
 * Mutable pair of a package name and one millisecond timestamp, with plain getters and setters and
 * no checks on either value.
 */
package com.fast.system;

public class AppRecord {

	private String pkg;// 指包名而不是进程名，某些app的进程名是包名加冒号再加进程后缀

	private long runningMoment;// 该app刚运行的记录或检测正在运行的记录时时间戳，单位毫秒，表示最新一次的启动时间，对重复某应用多次启动计为1次。

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public long getRunningMoment() {
		return runningMoment;
	}

	public void setRunningMoment(long runningMoment) {
		this.runningMoment = runningMoment;
	}

}
