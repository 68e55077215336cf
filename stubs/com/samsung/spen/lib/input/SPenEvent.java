package com.samsung.spen.lib.input;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Stand-in for the S Pen SDK's event (a device SDK, not served): tool type, side button and
 * pressure of a MotionEvent's first pointer. Before API 14 Android reports no tool type, so every
 * touch counts as a finger there.
 */
public class SPenEvent {
    private final MotionEvent event;

    SPenEvent(MotionEvent event) {
        this.event = event;
    }

    public boolean isPen() {
        return Build.VERSION.SDK_INT >= 14 && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /** Any touch that is not the pen's. */
    public boolean isFinger() {
        return !isPen();
    }

    public boolean isSideButtonPressed() {
        return Build.VERSION.SDK_INT >= 14
                && (event.getButtonState() & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0;
    }

    public float getPressure() {
        return event.getPressure();
    }
}
