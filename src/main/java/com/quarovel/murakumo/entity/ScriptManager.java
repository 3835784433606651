/*
 * Keeps two scripts per host in the private preferences file script_data, under keys made of a
 * fixed prefix and the host. Any class may read them, but only classes in the entity package can
 * write them.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarovel.murakumo.util.Constants;

/**
 * Stores the download scripts per host. A host with nothing stored gives null.
 */
public class ScriptManager implements Constants {

    public static String getTitleScript(Context context, String host) {
        SharedPreferences sp = context.getSharedPreferences("script_data", Context.MODE_PRIVATE);
        // A null host is concatenated as the text null, so the lookup reads the key
        // title_script_null rather than failing.
        return sp.getString("title_script_" + host, null);
    }

    public static String getUrlScript(Context context, String host) {
        SharedPreferences sp = context.getSharedPreferences("script_data", Context.MODE_PRIVATE);
        return sp.getString("url_script_" + host, null);
    }

    static void putTitleScript(Context context, String host, String script) {
        SharedPreferences sp = context.getSharedPreferences("script_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("title_script_" + host, script);
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // right after sees the new script; passing a null script removes the key.
        editor.apply();
    }

    static void putUrlScript(Context context, String host, String script) {
        SharedPreferences sp = context.getSharedPreferences("script_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("url_script_" + host, script);
        editor.apply();
    }

}
