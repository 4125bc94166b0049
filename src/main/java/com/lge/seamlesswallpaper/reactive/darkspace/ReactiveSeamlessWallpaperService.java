/*
 * Supplies the circular reactive wallpaper base class with this variant's settings: a per-user log
 * tag, two gradient colors, two raw media files, a text color array id and two timing values.
 */
package com.lge.seamlesswallpaper.reactive.darkspace;

import android.content.res.AssetFileDescriptor;
import android.os.UserHandle;

import com.lge.seamlesswallpaper.AbstractCircularReactiveSeamlessWallpaperService;

import java.io.IOException;

public class ReactiveSeamlessWallpaperService extends AbstractCircularReactiveSeamlessWallpaperService {

    @Override
    public String getTag() {
        // Appending the current user id keeps tags distinct per user, e.g. user 0 gives
        // "ReactiveSeamlessWallpaperService/u0".
        return ReactiveSeamlessWallpaperService.class.getSimpleName()+"/u"+ UserHandle.myUserId();
    }

    @Override
    public int[] getColorDatas(){
        return new int [] {
            getBaseContext().getResources().getColor(R.color.gradationColor_1),
            getBaseContext().getResources().getColor(R.color.gradationColor_2)
        };
    }

    @Override
    protected AssetFileDescriptor[] getAssetFiles() throws IOException {
        // Opens new descriptors on every call, and throws IOException if either raw resource
        // cannot be opened.
        return new AssetFileDescriptor[]{
                getBaseContext().getResources().openRawResourceFd(R.raw.dark_space_01),
                getBaseContext().getResources().openRawResourceFd(R.raw.dark_space_01_dd),
               };
    }

    @Override
    public int getTextColorId() {
        return R.array.textColor;
    }

    @Override
    public int getTimeToEnterHome() {
        return 6000;
    }

    @Override
    public int getTimeToPauseBeforeUnlock() {
        return 2000;
    }
}
