package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * Stand-in for the S Pen SDK's input library (a device SDK, not served): it reads what the SDK
 * reported from Android's own MotionEvent.
 */
public final class SPenLibrary {
    private SPenLibrary() {}

    public static SPenEvent getEvent(MotionEvent event) {
        return new SPenEvent(event);
    }
}
