// Stand-in for the phone's system service context (a device service): hands out the smart cover
// manager.
package com.lge.systemservice.core;

import android.content.Context;

public class LGContext {
    private static final SmartCoverManager sSmartCoverManager = new SmartCoverManager();

    public LGContext(Context context) {
    }

    public Object getLGSystemService(String name) {
        return "smartcover".equals(name) ? sSmartCoverManager : null;
    }
}
