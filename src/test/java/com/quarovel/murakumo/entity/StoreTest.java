/*
 * Checks the app's stores directly, with no screen: bookmarks by id, colour slots with theme
 * defaults, lists that read back whole, and the file search under each sort setting. file builds a
 * folder with chosen sizes and times, and names commits a sort mode before each search, so each
 * assertion reads the order for one mode.
 */
package com.quarovel.murakumo.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarovel.murakumo.AppTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The stores that the screens and the downloads rest on.
 */
public class StoreTest extends AppTest {

    private static BookmarkData bookmark(String id, String title, String url) {
        BookmarkData data = new BookmarkData();
        data.id = id;
        data.title = title;
        data.url = url;
        return data;
    }

    @Test
    public void bookmarksComeBackInIdOrderWithTheirEmptyFields() {
        // Put out of order, they come back sorted by id, so bookmark_id_1 is first.
        BookmarkDataManager.putBookmarkData(app, bookmark("bookmark_id_2", "Two", ""));
        BookmarkDataManager.putBookmarkData(app, bookmark("bookmark_id_1", "One", "https://one.example/"));
        List<BookmarkData> bookmarks = BookmarkDataManager.getBookmarkData(app);
        assertEquals("One", bookmarks.get(0).title);
        // An empty URL is kept as an empty string.
        assertEquals("", bookmarks.get(1).url);
        // Putting an existing id replaces that bookmark rather than adding one; after removing the
        // other, only Deux remains.
        BookmarkDataManager.putBookmarkData(app, bookmark("bookmark_id_2", "Deux", ""));
        BookmarkDataManager.removeBookmarkData(app, "bookmark_id_1");
        bookmarks = BookmarkDataManager.getBookmarkData(app);
        assertEquals(1, bookmarks.size());
        assertEquals("Deux", bookmarks.get(0).title);
    }

    @Test
    public void coloursDefaultToTheThemeUntilStored() {
        // Slots 1, 8 and 11 have defaults before anything is stored; slot 12 has none and gives
        // null.
        assertEquals("#ff3f51b5", ColorDataManager.getColorData(app, 1));
        assertEquals("#ffd81b60", ColorDataManager.getColorData(app, 8));
        assertEquals("#ffffffff", ColorDataManager.getColorData(app, 11));
        assertNull(ColorDataManager.getColorData(app, 12));
        // The four-number form stores a colour string the test expects as #ff3200; the string form
        // stores its text as given.
        ColorDataManager.putColorData(app, 8, 51, 10, 0);
        assertEquals("#ff3200", ColorDataManager.getColorData(app, 8));
        ColorDataManager.putColorData(app, 9, "#123456");
        assertEquals("#123456", ColorDataManager.getColorData(app, 9));
    }

    @Test
    public void listsStoredWithSeparatorsReadBackWhole() {
        // An unset list reads as empty, and storing an empty list reads back empty, not as one
        // blank item.
        assertTrue(DomainListManager.getDomainList(app).isEmpty());
        DomainListManager.putDomainList(app, new ArrayList<>(Arrays.asList("a.com", "b.org")));
        assertEquals(Arrays.asList("a.com", "b.org"), DomainListManager.getDomainList(app));
        DomainListManager.putDomainList(app, new ArrayList<>());
        assertTrue(DomainListManager.getDomainList(app).isEmpty());
        assertTrue(ImportantMessageManager.getImportantMessageScript(app).isEmpty());
        // Empty trailing fields do not come back: four fields stored, two read.
        ImportantMessageManager.putImportantMessageScript(app, "1", "Title", "", "");
        assertEquals(Arrays.asList("1", "Title"), ImportantMessageManager.getImportantMessageScript(app));
        assertNull(ScriptManager.getTitleScript(app, "www.none.example"));
        assertNull(ScriptManager.getUrlScript(app, "www.none.example"));
    }

    /**
     * A negative size makes a folder; otherwise size zero bytes are written so the size sort has
     * lengths to compare. Each step is asserted so a failed setup cannot pass as a wrong order.
     */
    private static File file(File folder, String name, int size, long modified) throws Exception {
        File file = new File(folder, name);
        if (size < 0) {
            assertTrue(file.mkdir());
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[size]);
            }
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private List<String> names(File folder, int sortMode) {
        // Committed before searching, so the search reads this mode.
        prefs().edit().putInt("key_sort_files", sortMode).commit();
        return SearchFileManager.searchFiles(app, folder.getPath()).stream().map(File::getName).collect(Collectors.toList());
    }

    @Test
    public void fileSearchListsFoldersFirstInTheChosenOrder() throws Exception {
        File folder = new File(app.getFilesDir(), "search");
        assertTrue(folder.mkdir());
        long hour = 3_600_000L;
        // Folders b at 10 h and A at 20 h, files small.txt at 2000 bytes and 40 h and Big.txt at
        // 9000 bytes and 5 h, give each mode a distinct order.
        file(folder, "b", -1, 10 * hour);
        file(folder, "A", -1, 20 * hour);
        file(folder, ".hidden", -1, 30 * hour);
        file(folder, "small.txt", 2000, 40 * hour);
        file(folder, "Big.txt", 9000, 5 * hour);
        // Folders lead in every mode. Modes 0 and 1 sort by name up and down; 2 and 3 by modified
        // time, oldest then newest first, so mode 2 puts b before A and Big.txt before small.txt.
        assertEquals(Arrays.asList("A", "b", "Big.txt", "small.txt"), names(folder, 0));
        assertEquals(Arrays.asList("b", "A", "small.txt", "Big.txt"), names(folder, 1));
        assertEquals(Arrays.asList("b", "A", "Big.txt", "small.txt"), names(folder, 2));
        assertEquals(Arrays.asList("A", "b", "small.txt", "Big.txt"), names(folder, 3));
        // Modes 4 and 5 sort files by size, smaller then larger first; folder order is not checked
        // here.
        assertEquals(Arrays.asList("small.txt", "Big.txt"), names(folder, 4).subList(2, 4));
        assertEquals(Arrays.asList("Big.txt", "small.txt"), names(folder, 5).subList(2, 4));
        prefs().edit().putBoolean("key_hidden_folder", true).commit();
        // With hidden folders shown, .hidden appears and sorts first by name.
        assertEquals(Arrays.asList(".hidden", "A", "b", "Big.txt", "small.txt"), names(folder, 0));
        // A path that does not exist gives an empty list.
        assertTrue(SearchFileManager.searchFiles(app, new File(folder, "missing").getPath()).isEmpty());
    }
}
