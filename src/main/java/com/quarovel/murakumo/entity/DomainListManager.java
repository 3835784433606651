/*
 * Persists a list of domain strings in the default shared preferences as one string, each domain
 * followed by a fixed separator.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarovel.murakumo.util.Constants;

import java.util.ArrayList;
import java.util.Collections;

public class DomainListManager implements Constants {

    public static ArrayList<String> getDomainList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String listString = sp.getString("domain_list", null);
        ArrayList<String> list = new ArrayList<>();
        if (listString != null && !listString.isEmpty()) {
            // split without a limit drops trailing empty strings, so the separator after the last
            // domain leaves no empty item: "a" and "b" are stored as a, separator, b, separator
            // and read back as [a, b]. An empty list is stored as "" and reads back as an empty
            // list.
            Collections.addAll(list, listString.split("#&@@&#"));
        }
        return list;
    }

    public static void putDomainList(Context context, ArrayList<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String domain : list) {
            // The separator follows every domain, including the last; the split in getDomainList
            // discards the trailing one.
            builder.append(domain).append("#&@@&#");
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("domain_list", builder.toString());
        editor.apply();
    }

}
