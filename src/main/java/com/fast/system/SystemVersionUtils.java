/*
 * Compares the running SDK level with the Jelly Bean and Jelly Bean MR2 codes, for code that calls
 * APIs added there.
 */
package com.fast.system;

import android.os.Build;

public class SystemVersionUtils {

    /**
     * API 16 or later.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * API 18 or later.
     */
    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
