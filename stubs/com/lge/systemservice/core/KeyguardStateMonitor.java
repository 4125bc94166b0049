// Stand-in for the phone's keyguard state monitor (a device service). It keeps the registered
// callbacks and tells them the keyguard state that the host reports, at once on registration and
// on every change. The host can keep it not ready until the system server is.
package com.lge.systemservice.core;

import android.content.Context;

import com.android.internal.policy.IKeyguardStateCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class KeyguardStateMonitor {
    private static final List<IKeyguardStateCallback> sListeners = new ArrayList<>();
    private static boolean sReady;
    private static boolean sShowing;
    private static boolean sHasLockscreenWallpaper;

    public KeyguardStateMonitor(Context context) {
    }

    public static boolean isReady() {
        return sReady;
    }

    public void registerListener(IKeyguardStateCallback callback) {
        if (callback != null && !sListeners.contains(callback)) {
            sListeners.add(callback);
            notify(callback, "onHasLockscreenWallpaperChanged", sHasLockscreenWallpaper);
            notify(callback, "onShowingStateChanged", sShowing);
        }
    }

    public void unregisterListener(IKeyguardStateCallback callback) {
        sListeners.remove(callback);
    }

    /** Host: back to a ready monitor with no listeners, keyguard hidden and no lock-screen wallpaper. */
    public static void reset() {
        sListeners.clear();
        sReady = true;
        sShowing = false;
        sHasLockscreenWallpaper = false;
    }

    /** Host: whether the system server is up. */
    public static void setReady(boolean ready) {
        sReady = ready;
    }

    /** Host: the keyguard is shown or hidden. */
    public static void setShowing(boolean showing) {
        sShowing = showing;
        notifyListeners("onShowingStateChanged", showing);
    }

    /** Host: a lock-screen wallpaper is set or removed. */
    public static void setHasLockscreenWallpaper(boolean hasWallpaper) {
        sHasLockscreenWallpaper = hasWallpaper;
        notifyListeners("onHasLockscreenWallpaperChanged", hasWallpaper);
    }

    public static int getListenerCount() {
        return sListeners.size();
    }

    private static void notifyListeners(String name, boolean value) {
        for (IKeyguardStateCallback callback : new ArrayList<>(sListeners)) {
            notify(callback, name, value);
        }
    }

    private static void notify(IKeyguardStateCallback callback, String name, boolean value) {
        try {
            Method method = callback.getClass().getMethod(name, boolean.class);
            method.setAccessible(true);
            method.invoke(callback, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
