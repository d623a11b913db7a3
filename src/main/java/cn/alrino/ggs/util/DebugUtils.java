/*
 * Logging helpers that write at error level under one fixed tag; DEBUG is a constant true, so
 * every call logs.
 */
package cn.alrino.ggs.util;

import android.content.Intent;
import android.util.Log;

/**
 * 调试开发中常用的一些方法
 */
public abstract class DebugUtils {
    
    // =======================================================
    // fields
    // =======================================================
    
    private static final boolean DEBUG = true;
    private static final String TAG = "ggs";
    
    
    // =======================================================
    // public methods
    // =======================================================
    
    public static void e(Throwable tr) {
        if (DEBUG) { Log.e(TAG, "", tr); }
    }
    
    public static void e(String message) {
        if (DEBUG) { Log.e(TAG, message); }
    }

    
    /**
     * Logs an activity result's request and result codes and the intent, then its data URI and
     * extras when an intent was returned.
     */
    public static void activityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (DEBUG) {
            String msg = "requestCode: " + requestCode + ", resultCode: " + resultCode
                    + ", data: " + data;
            e(msg);

            if (data != null) {
                e("  uri   : " + data.getData());
                e("  extras: " + data.getExtras());
            }
        }
    }
    
}
