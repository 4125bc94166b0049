// Stand-in for the phone's AOD signboard provider (a device service), authority
// com.lge.provider.signboard: keeps the last clock gradient it was given for the host to read.
package com.lge.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class SignboardProvider extends ContentProvider {
    public static String sGradationOrientation;
    public static ArrayList<Integer> sGradationColors;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("setGradationClock".equals(method) && extras != null) {
            sGradationOrientation = extras.getString("gradationOrientation");
            sGradationColors = extras.getIntegerArrayList("gradationColors");
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
