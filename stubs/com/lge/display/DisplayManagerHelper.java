// Stand-in for the phone's display helper (a device service): the cover display's state, read
// from the host's display manager, where the cover is display 1.
package com.lge.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayManagerHelper {
    private static final int COVER_DISPLAY_STATE_UNMOUNT = 1;
    private static final int COVER_DISPLAY_STATE_OFF = 2;
    private static final int COVER_DISPLAY_STATE_ON = 3;

    private final Context mContext;

    public DisplayManagerHelper(Context context) {
        mContext = context;
    }

    public int getCoverDisplayState() {
        Display cover = mContext.getSystemService(DisplayManager.class).getDisplay(1);
        if (cover == null) {
            return COVER_DISPLAY_STATE_UNMOUNT;
        }
        return cover.getState() == Display.STATE_OFF ? COVER_DISPLAY_STATE_OFF : COVER_DISPLAY_STATE_ON;
    }
}
