/*
 * Extends the app item with a checked flag, which the battery list rows toggle, and a consumption
 * count that starts at 0.
 */
package com.fast.battery.model;

import com.fast.system.AppItem;

public class BatteryItemBean extends AppItem {
    protected boolean isChecked;
    protected long consumeCount = 0;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public long getConsumeCount() {
        return consumeCount;
    }

    public void setConsumeCount(long consumeCount) {
        this.consumeCount = consumeCount;
    }
}
