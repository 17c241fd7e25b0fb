/*
 * A Binder base whose two methods return null and 0; BatteryStatusService.onBind returns a
 * subclass that overrides both with live values.
 */
package com.fast.battery.model;

import android.os.Binder;

import java.util.List;

public class BatteryCoreBinder extends Binder {
    public List<BatteryItemBean> getRunningItemBeans() {
        return null;
    }

    public int getBatteryLevel() {
        return 0;
    }
}
