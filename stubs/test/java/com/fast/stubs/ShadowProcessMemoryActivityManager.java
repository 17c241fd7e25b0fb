// Stand-in for the host's per-process memory figures: a Robolectric shadow used by tests and runs
// only (@Config(shadows = ShadowProcessMemoryActivityManager.class)), never by the app's manifest.
package com.fast.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {

    // getTotalPrivateDirty() = dalvikPrivateDirty + nativePrivateDirty + otherPrivateDirty (SDK 35).
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // All of a process's private dirty memory goes into otherPrivateDirty, and the dalvik
            // and native fields stay zero, whereas the platform splits the figure among them.
            infos[i].otherPrivateDirty = privateDirtyKb(pids[i]);
        }
        return infos;
    }

    // Private_Dirty in kB from this machine's /proc/<pid>/smaps_rollup; 0 if unreadable.
    private static int privateDirtyKb(int pid) {
        int kb = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/" + pid + "/smaps_rollup"))) {
                if (line.startsWith("Private_Dirty:")) {
                    kb += Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        return kb;
    }
}
