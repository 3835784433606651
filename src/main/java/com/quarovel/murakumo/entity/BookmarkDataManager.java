/*
 * Stores bookmarks in the private bookmark_data preferences file as one string per bookmark, keyed
 * by its id, with id, title and URL joined by a fixed separator. getBookmarkData reads every entry
 * back in ascending key order. putBookmarkData overwrites any bookmark with the same id, and
 * removeBookmarkData deletes by id.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BookmarkDataManager implements Constants {

    public static List<BookmarkData> getBookmarkData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("bookmark_data", Context.MODE_PRIVATE);
        // TreeMap sorts the keys as strings, so the order is lexicographic: id "10" comes before
        // id "9".
        Map<String, ?> sortedMap = new TreeMap<>(sp.getAll());
        List<BookmarkData> list = new ArrayList<>();
        for (String key : sortedMap.keySet()) {
            String[] value = new String[0];
            String v = (String) sortedMap.get(key);
            if (v != null) {
                // The -1 limit keeps empty trailing fields, so a bookmark with an empty URL still
                // splits into three parts, the last one "".
                value = v.split("#&@@&#", -1);
            }
            BookmarkData data = new BookmarkData();
            data.id = value[0];
            data.title = value[1];
            data.url = value[2];
            list.add(data);
        }
        return list;
    }

    public static void putBookmarkData(Context context, BookmarkData bookmarkData) {
        // Fields are joined with the same separator getBookmarkData splits on; only the first
        // three split fields are read back.
        String value = bookmarkData.id +
                "#&@@&#" +
                bookmarkData.title +
                "#&@@&#" +
                bookmarkData.url;
        Logger.d("bookmarkData: " + value);
        SharedPreferences sp = context.getSharedPreferences("bookmark_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(bookmarkData.id, value);
        editor.apply();
    }

    public static void removeBookmarkData(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences("bookmark_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(id);
        editor.apply();
    }

}
