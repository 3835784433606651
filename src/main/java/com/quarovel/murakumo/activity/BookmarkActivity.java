/*
 * Hosts a bookmark fragment as the whole screen and passes the menu and the back key to it, so the
 * fragment's editing state decides what both do. Back leaves editing first, and it closes the
 * screen only when the fragment is not editing.
 */
package com.quarovel.murakumo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.fragment.BookmarkFragment;
import com.quarovel.murakumo.util.Constants;

/**
 * Shows the bookmarks. The done item is shown only while the fragment is editing.
 */
public class BookmarkActivity extends Activity implements Constants {
    /**
     * Created anew in each onCreate; every later callback calls into it and relies on onCreate
     * having run first.
     */
    private BookmarkFragment mBookmarkFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookmarkFragment = new BookmarkFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mBookmarkFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmark, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows getEditing() each time the menu is prepared; BookmarkTest checks that
        // the item is shown after a long press.
        menu.findItem(R.id.action_done).setVisible(mBookmarkFragment.getEditing());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            mBookmarkFragment.actionDone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mBookmarkFragment.getEditing()) {
            mBookmarkFragment.doneEditing();
        } else {
            super.onBackPressed();
        }
    }
}
