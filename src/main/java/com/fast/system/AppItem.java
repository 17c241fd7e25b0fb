/*
 * A mutable holder filled through setters and read by the scans; appName can be set, but this
 * class offers no getter for it.
 */
package com.fast.system;

/**
 * One running app: name, package, pid, private memory in bytes and whether it is a system app.
 */
public class AppItem {

    private String appName;
    private String appPkg;
    private int pid;
    /**
     * ScanRunAppTask copies this value into CacheAppTaskItem as its cache size.
     */
    private long memorySize;
    /**
     * When true, ScanRunAppTask leaves the app out.
     */
    private boolean systemApp;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPkg() {
        return appPkg;
    }

    public void setAppPkg(String appPkg) {
        this.appPkg = appPkg;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }
}
