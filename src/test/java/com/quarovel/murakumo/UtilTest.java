/*
 * Checks MyUtil's helpers one value at a time: file names and extensions from URLs, the file-name
 * sign conversion both ways, type codes and size text, and readings of the network, locale and
 * screen.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.quarovel.murakumo.util.MyUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * MyUtil's conversions, which file names, downloads and screens rest on.
 */
public class UtilTest extends AppTest {

    @Test
    public void fileNamesAreTakenFromUrlsAndMadeSafe() {
        // The query string is dropped; a path ending in a slash gives an empty name, and text that
        // is not a URL gives null.
        assertEquals("clip.mp4", MyUtil.getFileNameFromUrl("https://cdn.example/v/clip.mp4?token=1"));
        assertEquals("", MyUtil.getFileNameFromUrl("https://cdn.example/v/"));
        assertNull(MyUtil.getFileNameFromUrl("not a url"));
        assertEquals("mp4", MyUtil.getExtension("a.b.mp4"));
        assertNull(MyUtil.getExtension("README"));
        assertEquals("a.b", MyUtil.replaceLast("a.b.mp4", ".mp4", ""));
        // toZenCode swaps the signs a file name cannot hold, isBadFileName then accepts the
        // result, and toHanCode restores the exact input.
        String safe = MyUtil.toZenCode("a/b:c?.mp4");
        assertFalse(MyUtil.isBadFileName(safe));
        assertTrue(MyUtil.isBadFileName("a/b"));
        assertEquals("a/b:c?.mp4", MyUtil.toHanCode(safe));
        // The escape is one surrogate pair; removing it leaves the letters on either side.
        assertEquals("ab", MyUtil.deleteSurrogateChar("a\uD83D\uDE00b"));
    }

    @Test
    public void fileTypesAndSizesAreNamed() {
        // The uppercase name still maps to 2, so the extension is matched regardless of case.
        assertEquals(2, MyUtil.getFileType("CLIP.MP4"));
        assertEquals(3, MyUtil.getFileType("song.m4a"));
        assertEquals(4, MyUtil.getFileType("cat.png"));
        assertEquals(5, MyUtil.getFileType("notes.pdf"));
        assertEquals(6, MyUtil.getFileType("pack.zip"));
        assertEquals(0, MyUtil.getFileType("page.html"));
        // An existing folder gives 1; a file that does not exist gives 0, like an unknown type.
        assertEquals(1, MyUtil.getFileType(app.getFilesDir()));
        assertEquals(0, MyUtil.getFileType(new File(app.getFilesDir(), "x")));
        assertEquals("999.0 B", MyUtil.getFileSize(999));
        // Sizes step by 1024: 1500 / 1024 is about 1.46, shown as 1.5 KB, and 2,000,000 /
        // 1,048,576 is about 1.91, shown as 1.9 MB.
        assertEquals("1.5 KB", MyUtil.getFileSize(1500));
        assertEquals("1.9 MB", MyUtil.getFileSize(2_000_000));
    }

    @Test
    public void theDeviceIsReadAsItIs() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(MyUtil.isOnline(app));
        assertFalse(MyUtil.isWifi(app));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(MyUtil.isWifi(app));
        assertFalse(MyUtil.isJapanese(app));
        // The expected value truncates the product with an int cast, as dpToPx must.
        assertEquals((int) (320 * app.getResources().getDisplayMetrics().density), MyUtil.dpToPx(app, 320));
        assertTrue(MyUtil.getRootPath(app).endsWith("/Murakumo"));
        // The ad id check stays in force: this build's package is not the one it accepts.
        assertFalse(MyUtil.checkAdId(app));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseIsReadFromTheResources() {
        assertTrue(MyUtil.isJapanese(app));
    }
}
