/*
 * Pairs a pid with the process name that ProcessManager read; getPackageName strips any ':'
 * suffix.
 */
package com.fast.system;

/**
 * An app process read from /proc: its pid and its process name, the package name maybe followed
 * by ":suffix".
 */
public class AndroidAppProcess {

    public final int pid;
    private final String name;

    public AndroidAppProcess(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    /**
     * The process name before any ':', e.g. "com.example.app:remote" gives "com.example.app".
     */
    public String getPackageName() {
        // A name with no ':' comes back whole.
        return name.split(":")[0];
    }
}
