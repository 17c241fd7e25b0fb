/*
 * Walks /proc and treats each all-digit directory as a process, then reads its cmdline. It keeps
 * the processes whose name looks like an app package and returns their pid and name in listing
 * order.
 */
package com.fast.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the app processes running now from /proc.
 */
public class ProcessManager {

    /**
     * A package name such as "com.example.app", maybe followed by ":suffix".
     */
    private static final Pattern APP_PROCESS = Pattern.compile("[a-zA-Z]\\w*(\\.[a-zA-Z]\\w*)+(:[\\w.]+)?");

    /**
     * One entry per process whose command line is an app's package name; unreadable ones are
     * skipped.
     */
    public static List<AndroidAppProcess> loadAndroidAppProcesses() {
        List<AndroidAppProcess> processes = new LinkedList<AndroidAppProcess>();
        File[] files = new File("/proc").listFiles();
        // listFiles gives null when /proc cannot be listed; the result is then empty.
        if (files == null) {
            return processes;
        }
        for (File file : files) {
            // Skips entries that are not processes, such as self or net.
            if (!file.isDirectory() || !file.getName().matches("\\d+")) {
                continue;
            }
            String cmdline = readCmdline(new File(file, "cmdline"));
            // matches requires the whole name to fit: "com.example.app:remote" passes, while a
            // single word or a path such as /system/bin/sh fails.
            if (cmdline != null && APP_PROCESS.matcher(cmdline).matches()) {
                processes.add(new AndroidAppProcess(Integer.parseInt(file.getName()), cmdline));
            }
        }
        return processes;
    }

    /**
     * The command line up to its first NUL, or null where it can't be read.
     */
    private static String readCmdline(File file) {
        // Only the first 256 bytes are read; a longer name with no NUL in them comes back cut
        // short and trimmed.
        byte[] buffer = new byte[256];
        try (FileInputStream in = new FileInputStream(file)) {
            int length = in.read(buffer);
            // An empty read gives null, so the process is skipped.
            if (length <= 0) {
                return null;
            }
            String cmdline = new String(buffer, 0, length, "UTF-8");
            int end = cmdline.indexOf('\0');
            return end < 0 ? cmdline.trim() : cmdline.substring(0, end);
        } catch (IOException e) {
            // A process that exits, or cannot be read, between listing and reading lands here and
            // is skipped.
            return null;
        }
    }
}
