/*
 * Lists the entries of one folder for a file browser: directories first, then everything else,
 * with both groups sorted by one order chosen in preferences. Directories whose names start with a
 * dot are left out unless the hidden-folder preference is on. The result is an empty list when the
 * folder is empty, or when it cannot be listed.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.quarovel.murakumo.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFileManager implements Constants {

    public static List<File> searchFiles(Context context, String folder) {
        // File.listFiles returns null when the path is not a directory or cannot be read, so the
        // check below covers both cases.
        File[] files = new File(folder).listFiles();
        List<File> folders = new ArrayList<>();
        List<File> regularFiles = new ArrayList<>();
        if (files != null && files.length > 0) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Only directories are filtered on this flag; regular files whose names start with a
            // dot are always kept.
            boolean showHiddenFolder = settings.getBoolean("key_hidden_folder", false);
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!showHiddenFolder) {
                        if (!file.getName().startsWith(".")) {
                            folders.add(file);
                        }
                    } else {
                        folders.add(file);
                    }
                } else {
                    regularFiles.add(file);
                }
            }
            Comparator<File> comparator = new Comparator<File>() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The sort mode is read once, when the comparator is built, so both groups below
                // are sorted the same way.
                int sortFiles = preferences.getInt("key_sort_files", 0);

                @Override
                public int compare(File f1, File f2) {
                    switch (sortFiles) {
                        case 0:
                            return f1.getName().compareToIgnoreCase(f2.getName());
                        case 1:
                            return f2.getName().compareToIgnoreCase(f1.getName());
                        case 2:
                            // Dates are compared as zero-padded 24-hour strings, so text order
                            // matches time order, but only to the minute: two files saved at
                            // 10:05:01 and 10:05:59 compare equal.
                            String date1 = (String) DateFormat.format("yyyy/MM/dd HH:mm", f1.lastModified());
                            String date2 = (String) DateFormat.format("yyyy/MM/dd HH:mm", f2.lastModified());
                            return date1.compareToIgnoreCase(date2);
                        case 3:
                            String date3 = (String) DateFormat.format("yyyy/MM/dd HH:mm", f1.lastModified());
                            String date4 = (String) DateFormat.format("yyyy/MM/dd HH:mm", f2.lastModified());
                            return date4.compareToIgnoreCase(date3);
                        case 4:
                            // Sizes are compared in whole thousands of bytes, so files of 1500 and
                            // 1999 bytes count as equal (both 1), while 999 and 1000 differ (0 and
                            // 1).
                            return (int) (f1.length() / 1000 - f2.length() / 1000);
                        case 5:
                            return (int) (f2.length() / 1000 - f1.length() / 1000);
                        // Any stored value outside 0 to 5 falls back to ascending name order.
                        default:
                            return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                }
            };
            Collections.sort(folders, comparator);
            Collections.sort(regularFiles, comparator);
            List<File> allFiles = new ArrayList<>();
            allFiles.addAll(folders);
            allFiles.addAll(regularFiles);
            return allFiles;
        }
        // This path is reached only when the listing was null or empty, so the list returned here
        // is always empty.
        return folders;
    }
}
