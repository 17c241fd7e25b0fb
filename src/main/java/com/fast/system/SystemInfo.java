/*
 * Reads RAM from ActivityManager, internal storage from StatFs on the data directory, and
 * per-process CPU time from /proc. formatFileSize turns byte counts into short strings. The
 * progress methods give whole percents through percent, and the info methods give "used/total"
 * strings.
 */
package com.fast.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;

/**
 * Memory, storage and CPU figures of the device, and the size format the screens show.
 */
public class SystemInfo {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * The number then a two-letter unit with no space, e.g. 524288 gives "512KB" and 1572864 gives
     * "1.5MB"; shortFormat drops the decimal.
     */
    public static String formatFileSize(long bytes, boolean shortFormat) {
        // DecimalFormat rounds half-even and uses the default locale's separator: 2621440 bytes
        // (2.5 MB) gives "2.5MB", or "2MB" in short form, and may read "2,5MB" in some locales.
        DecimalFormat format = new DecimalFormat(shortFormat ? "#0" : "#0.#");
        // Anything under 1 MB, even 0, is shown in KB, e.g. 0 gives "0KB".
        if (bytes < MB) {
            return format.format((double) bytes / KB) + "KB";
        } else if (bytes < GB) {
            return format.format((double) bytes / MB) + "MB";
        }
        return format.format((double) bytes / GB) + "GB";
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Percent of RAM in use, 0 when the total is unknown.
     */
    public static int getMemoryProgress(Context context) {
        ActivityManager.MemoryInfo memoryInfo = memoryInfo(context);
        // Used is total minus available, e.g. 3 GB used of 4 GB gives 75.
        return percent(memoryInfo.totalMem - memoryInfo.availMem, memoryInfo.totalMem);
    }

    /**
     * RAM in use over the total, e.g. "1.5GB/4GB".
     */
    public static String getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = memoryInfo(context);
        return formatFileSize(memoryInfo.totalMem - memoryInfo.availMem, false) + "/" + formatFileSize(memoryInfo.totalMem, false);
    }

    /**
     * Total and available bytes of the internal storage.
     */
    private static long[] storage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Kept as a long so the block products are computed in long: 1,000,000 blocks of 4096
        // bytes is 4,096,000,000, past the int range.
        long blockSize = statFs.getBlockSize();
        // getAvailableBlocks counts the blocks open to apps, which can be fewer than the free
        // ones.
        return new long[]{statFs.getBlockCount() * blockSize, statFs.getAvailableBlocks() * blockSize};
    }

    public static int getUseStorageProgress(Context context) {
        long[] storage = storage();
        return percent(storage[0] - storage[1], storage[0]);
    }

    public static String getStorageInfo(Context context) {
        long[] storage = storage();
        return formatFileSize(storage[0] - storage[1], false) + "/" + formatFileSize(storage[0], false);
    }

    private static int percent(long used, long total) {
        // Integer division truncates, e.g. 3 of 8 gives 37; a zero or negative total gives 0
        // instead of dividing by zero.
        return total > 0 ? (int) (used * 100 / total) : 0;
    }

    /**
     * The process's CPU time in clock ticks from /proc/<pid>/stat: user and system time, its own
     * and its waited-for children's. 0 where it can't be read.
     */
    public static long getAppCpuTime(int pid) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"));
            String stat = reader.readLine();
            reader.close();
            // The name in parentheses may hold spaces, so fields are counted after the last ')':
            // state is first there, and utime, stime, cutime, cstime are the 12th to 15th.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // Clock ticks, not milliseconds; subtracting two readings gives the CPU used in
            // between.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]) + Long.parseLong(fields[13]) + Long.parseLong(fields[14]);
        } catch (Exception e) {
            // Covers a missing process, an empty file (readLine returns null) and a short or
            // unparsable line.
            return 0;
        }
    }
}
