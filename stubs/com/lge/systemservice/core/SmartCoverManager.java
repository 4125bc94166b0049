// Stand-in for the phone's smart cover service (a device service): the cover's state, which the
// host sets (5 = flipped over).
package com.lge.systemservice.core;

public class SmartCoverManager {
    private static int sCoverState;

    public int getCoverState() {
        return sCoverState;
    }

    /** Host: the cover's state, 0 when the host resets it. */
    public static void setCoverState(int state) {
        sCoverState = state;
    }
}
