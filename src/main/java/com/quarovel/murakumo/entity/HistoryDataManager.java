/*
 * Keeps browsing history in the private history_data preferences file as one string per entry,
 * keyed by id, with id, title and URL joined by a fixed separator. getHistoryData returns the
 * entries in descending key order. putHistoryData reads that list first, both to skip URLs already
 * present and to cap the history at 100 entries. clearHistoryData deletes every entry.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HistoryDataManager implements Constants {

    public static List<HistoryData> getHistoryData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("history_data", Context.MODE_PRIVATE);
        Map<String, ?> sortedMap = new TreeMap<>(sp.getAll());
        List<HistoryData> list = new ArrayList<>();
        for (String key : sortedMap.keySet()) {
            String[] value = new String[0];
            String v = (String) sortedMap.get(key);
            if (v != null) {
                value = v.split("#&@@&#", -1);
            }
            HistoryData data = new HistoryData();
            data.id = value[0];
            data.title = value[1];
            data.url = value[2];
            list.add(data);
        }
        // Reversing the ascending TreeMap order puts the largest key first: keys "1", "2", "3"
        // come back as "3", "2", "1".
        Collections.reverse(list);
        return list;
    }

    public static void putHistoryData(Context context, HistoryData historyData) {
        String value = historyData.id +
                "#&@@&#" +
                historyData.title +
                "#&@@&#" +
                historyData.url;
        Logger.d("historyData: " + value);
        boolean putEnabled = true;
        List<HistoryData> list = getHistoryData(context);
        for (HistoryData data : list) {
            // A URL already present blocks the insert even under a new id, so a repeated URL keeps
            // its first entry.
            if (data.url.equals(historyData.url)) {
                putEnabled = false;
                break;
            }
        }
        if (putEnabled) {
            SharedPreferences sp = context.getSharedPreferences("history_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // At 100 or more entries, the entry at index 99 in descending key order is removed in
            // the same edit that adds the new one; with exactly 100 entries that is the smallest
            // key, so the count stays at 100.
            if (list.size() >= 100) {
                editor.remove(list.get(99).id);
            }
            editor.putString(historyData.id, value);
            editor.apply();
        }
    }

    public static void clearHistoryData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("history_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

}
