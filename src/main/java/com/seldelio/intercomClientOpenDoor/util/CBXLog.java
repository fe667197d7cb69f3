/*
 * Thin wrappers sending debug and error messages to Android's log.
 */
package com.seldelio.intercomClientOpenDoor.util;

import android.util.Log;

public class CBXLog {

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
