/*
 * Reads and writes one integer tag in the default shared preferences, returning 200 when none has
 * been stored.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarovel.murakumo.util.Constants;

public class AppLovinTagManager implements Constants {

    public static int getAppLovinTag(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("applovin_tag", 200);
    }

    public static void putAppLovinTag(Context context, int tag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("applovin_tag", tag);
        // apply writes to disk in the background, but a following read in this process already
        // sees the new value.
        editor.apply();
    }

}
