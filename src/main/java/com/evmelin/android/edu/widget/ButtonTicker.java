package com.evmelin.android.edu.widget;

import android.os.SystemClock;
import android.widget.Button;

/** Guards a button against a second click close behind the first. */
public class ButtonTicker {
    public static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Starts one interval back so the first click passes even within a second of boot.
     */
    private long lastClick = -MIN_CLICK_INTERVAL;

    public ButtonTicker(Button button) {
    }

    /** True unless the last allowed click was less than MIN_CLICK_INTERVAL ms ago. */
    public boolean canClick() {
        // uptimeMillis is not moved by changes to the wall clock.
        long now = SystemClock.uptimeMillis();
        if (now - lastClick < MIN_CLICK_INTERVAL) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
