/*
 * Writes debug messages to the platform log under the single tag Murakumo.
 */
package com.quarovel.murakumo.util;

import android.util.Log;

public class Logger implements Constants {

    public static void d(String message) {
        Log.d("Murakumo", message);
    }

}
