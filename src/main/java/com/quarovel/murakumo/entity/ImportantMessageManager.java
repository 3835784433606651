/*
 * Keeps four message lines in the default shared preferences as one string joined by a fixed
 * separator, and reads them back as a list by splitting on it.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarovel.murakumo.util.Constants;

import java.util.ArrayList;
import java.util.Collections;

public class ImportantMessageManager implements Constants {

    public static ArrayList<String> getImportantMessageScript(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String messages = settings.getString("important_message", null);
        ArrayList<String> list = new ArrayList<>();
        if (messages != null) {
            // String.split drops trailing empty parts, so empty last lines give fewer than four
            // entries, and a stored empty string still yields one empty entry.
            Collections.addAll(list, messages.split("#&@@&#"));
        }
        return list;
    }

    static void putImportantMessageScript(Context context, String line1, String line2,
                                          String line3, String line4) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // String concatenation turns a null argument into the text "null", which is then read back
        // as an ordinary line.
        editor.putString("important_message", line1 + "#&@@&#" + line2 + "#&@@&#" + line3 +
                "#&@@&#" + line4);
        editor.apply();
    }
}
