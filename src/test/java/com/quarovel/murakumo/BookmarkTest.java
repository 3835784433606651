/*
 * Drives the bookmark screen: opening a bookmark in the browser through an activity result, the
 * long-press editing mode with its selection counter, rename and delete, and the ad and offline
 * banners. Bookmarks are written through BookmarkDataManager before the screen starts, so the
 * screen reads them when it is created.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.quarovel.murakumo.activity.BookmarkActivity;
import com.quarovel.murakumo.activity.MainActivity;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.entity.BookmarkData;
import com.quarovel.murakumo.entity.BookmarkDataManager;

import org.junit.Test;

import java.util.List;

public class BookmarkTest extends AppTest {

    private void putBookmarks(String... titles) {
        for (int i = 0; i < titles.length; i++) {
            BookmarkData data = new BookmarkData();
            data.id = "bookmark_id_" + i;
            data.title = titles[i];
            data.url = "https://" + titles[i].toLowerCase() + ".example/";
            BookmarkDataManager.putBookmarkData(app, data);
        }
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly instead of simulating a touch, and passes the position as
        // the row id too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    private static void tap(ListView list, int position) {
        // populateItems makes the list create its rows, which performItemClick needs before it can
        // click one.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
    }

    @Test
    public void aTappedBookmarkOpensInTheBrowser() {
        putBookmarks("Alpha", "Beta");
        MainActivity main = startBrowser();
        shadowOf(main).clickMenuItem(R.id.action_bookmark);
        // The bookmark menu item only records the started intent. The test launches
        // BookmarkActivity from that same intent and later feeds its result back to the browser
        // with receiveResult.
        Intent request = shadowOf(main).getNextStartedActivity();
        BookmarkActivity screen = launch(BookmarkActivity.class, request);
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        tap(list, 1);
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // Row 1 is Beta, so its URL from putBookmarks is the one the browser loads.
        assertEquals("https://beta.example/", lastLoaded(main));
    }

    @Test
    public void aLongPressEditsTheListUntilDone() {
        putBookmarks("Alpha", "Beta", "Gamma");
        BookmarkActivity screen = launch(BookmarkActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.list_view);
        View panel = screen.findViewById(R.id.control_panel);
        TextView count = screen.findViewById(R.id.selected_bookmark_count);
        assertEquals(View.GONE, panel.getVisibility());

        longPress(list, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("1 of 3 selected", count.getText().toString());
        // A hand-built MenuBuilder lets the test run onCreateOptionsMenu and onPrepareOptionsMenu
        // itself and then read the done item's visibility.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_done).isVisible());
        tap(list, 2);
        assertEquals("2 of 3 selected", count.getText().toString());
        // With two rows selected, rename is turned off.
        assertFalse(screen.findViewById(R.id.control_rename).isEnabled());
        screen.findViewById(R.id.control_select_all).performClick();
        assertEquals("3 of 3 selected", count.getText().toString());
        screen.findViewById(R.id.control_deselect_all).performClick();
        assertEquals("0 of 3 selected", count.getText().toString());
        assertFalse(screen.findViewById(R.id.control_delete).isEnabled());

        // Editing goes on with nothing selected, so this tap selects Beta instead of opening it.
        tap(list, 1);
        screen.findViewById(R.id.control_rename).performClick();
        EditTextDialogFragment rename = dialog(screen, R.string.control_rename);
        EditText name = rename.getDialog().findViewById(R.id.edit_text);
        // The rename dialog starts with the selected row's current title. Confirming it both
        // stores the new title and leaves editing.
        assertEquals("Beta", name.getText().toString());
        name.setText("Bravo");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bravo", BookmarkDataManager.getBookmarkData(screen).get(1).title);
        assertEquals(View.GONE, panel.getVisibility());

        longPress(list, 0);
        screen.findViewById(R.id.control_delete).performClick();
        press(dialog(screen, R.string.control_delete), DialogInterface.BUTTON_POSITIVE);
        List<BookmarkData> left = BookmarkDataManager.getBookmarkData(screen);
        assertEquals(2, left.size());
        // Deleting the selected first row leaves Bravo, the renamed row, at the top.
        assertEquals("Bravo", left.get(0).title);

        longPress(list, 0);
        // The first back only leaves editing, as BookmarkActivity.onBackPressed does while
        // getEditing() is true; the second back finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBannerShowsOnlyWhenAdsAreOnAndOnline() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        BookmarkActivity screen = launch(BookmarkActivity.class, new Intent());
        FrameLayout banner = screen.findViewById(R.id.ad_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
        // Each case destroys the previous screen and launches a new one, so the banners are set up
        // again from the current network and preferences.
        destroyActivities();

        // With no active network, no ad view is added and the offline banner shows instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen = launch(BookmarkActivity.class, new Intent());
        banner = screen.findViewById(R.id.ad_banner);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.offline_banner).getVisibility());
        destroyActivities();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // key_ads_type 0 in the default preferences hides both banners even when online.
        prefs().edit().putInt("key_ads_type", 0).commit();
        screen = launch(BookmarkActivity.class, new Intent());
        assertEquals(View.GONE, screen.findViewById(R.id.ad_banner).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.offline_banner).getVisibility());
        assertEquals(0, ((FrameLayout) screen.findViewById(R.id.ad_banner)).getChildCount());
    }
}
