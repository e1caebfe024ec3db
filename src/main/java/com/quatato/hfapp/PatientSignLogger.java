package com.quatato.hfapp;

import android.util.Log;

/**
 * Logs the patient hand-signature steps to logcat under the tag "PatientSign", at the level each
 * method name implies.
 */
public final class PatientSignLogger {
    private static final String TAG = "PatientSign";

    private PatientSignLogger() {
    }

    /**
     * Marks the start of the named step.
     */
    public static void sectionStart(String title) {
        Log.i(TAG, "========== " + title + " ==========");
    }

    /**
     * Marks the end of the named step.
     */
    public static void sectionEnd(String title) {
        Log.i(TAG, "---------- " + title + " 结束 ----------");
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void fail(String msg) {
        Log.e(TAG, msg);
    }

    public static void success(String msg) {
        Log.i(TAG, msg);
    }

    public static void param(String name, Object value) {
        Log.i(TAG, "  " + name + " = " + value);
    }
}
