/*
 * Checks whether AccessibilityCommandService is switched on, and opens the system accessibility
 * settings screen so the user can switch it on.
 */
package com.fast.accessibility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Accessibility Settings
 */
public class AccessibilitySettings {

    /**
     * Returns true only when global accessibility is on (ACCESSIBILITY_ENABLED equals 1) and the
     * colon-separated enabled-services list contains "package/canonical class name" of the
     * service, compared ignoring case. A missing setting or a null list yields false.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName() + "/" + AccessibilityCommandService.class.getCanonicalName();
        boolean accessibilityFound = false;
		try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                     Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
		}
		
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
		
		if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                     Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
				splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
    				if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
					}
				}
			}
		}
		return accessibilityFound;
	}
	
    /**
     * The outcome comes back through the activity's onActivityResult under requestCode, where the
     * caller can re-check with isAccessibilitySettingsOn.
     */
    public static void openAccessibilitySettings(Activity activity, int requestCode) {

        Intent accessibleIntent =  new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

        activity.startActivityForResult(accessibleIntent, requestCode);
	}

}
