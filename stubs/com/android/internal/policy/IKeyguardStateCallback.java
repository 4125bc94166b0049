// Stand-in for the phone's keyguard state callback (a device interface): the shape that the
// wallpaper implements. Only javac sees it; under Robolectric android-all's copy is loaded, so
// KeyguardStateMonitor calls the callbacks' methods by name.
package com.android.internal.policy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKeyguardStateCallback extends IInterface {
    void onShowingStateChanged(boolean showing) throws RemoteException;
    void onSimSecureStateChanged(boolean simSecure) throws RemoteException;
    void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException;
    void onTrustedChanged(boolean trusted) throws RemoteException;
    void onHasLockscreenWallpaperChanged(boolean hasWallpaper) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact or asInterface, so only direct
     * calls reach it.
     */
    abstract class Stub extends Binder implements IKeyguardStateCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
