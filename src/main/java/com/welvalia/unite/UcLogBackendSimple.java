/*
 * Passes each level straight to android.util.Log with the caller's tag, with no file or activity
 * state.
 */
package com.welvalia.unite;

import android.util.Log;

public class UcLogBackendSimple extends UcLogBackend {

    @Override
    protected void eInt(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    protected void wInt(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    protected void iInt(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    protected void lInt(String tag, String message) {
        // This level has no own Log level and goes out at info.
        Log.i(tag, message);
    }

    @Override
    protected void dInt(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    protected void exInt(Exception e) {
        // Exceptions are logged under one fixed tag with their stack trace.
        Log.e("UC.Exception", "Exception!", e);
    }
}
