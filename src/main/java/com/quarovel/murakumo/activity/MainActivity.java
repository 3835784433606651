/*
 * Puts the browser fragment on screen and forwards each menu command and the back key to it. The
 * fragment comes from BrowserFragment.getInstance() rather than a constructor, and every callback
 * below calls into the field that holds it.
 */
package com.quarovel.murakumo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.fragment.BrowserFragment;
import com.quarovel.murakumo.util.Constants;

/**
 * The browser, whose page titles reach the action bar. The tools items of the menu come from ToolsActionProvider, whose clicks reach
 * onOptionsItemSelected like the others.
 */
public class MainActivity extends Activity implements Constants {
    private BrowserFragment mBrowserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrowserFragment = BrowserFragment.getInstance();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mBrowserFragment).commit();
    }

    /**
     * The fragment clears its selection when its view is made, so it is selected here, after that.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mBrowserFragment.setSelected(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item calls the fragment's matching action and returns true to consume the
        // click; any other id, including action_tools itself, goes to the platform.
        switch (item.getItemId()) {
            case R.id.action_download:
                mBrowserFragment.actionDownload();
                return true;
            case R.id.action_home:
                mBrowserFragment.actionHome();
                return true;
            case R.id.action_forward:
                mBrowserFragment.actionForward();
                return true;
            case R.id.action_refresh:
                mBrowserFragment.actionRefresh();
                return true;
            case R.id.action_favorite:
                mBrowserFragment.actionFavorite();
                return true;
            case R.id.action_bookmark:
                mBrowserFragment.actionBookmark();
                return true;
            case R.id.action_history:
                mBrowserFragment.actionHistory();
                return true;
            case R.id.action_share:
                mBrowserFragment.actionShare();
                return true;
            case R.id.action_clear:
                mBrowserFragment.actionClear();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // goBack() answers whether the fragment dealt with the key. As BrowserTest shows, it
        // consumes a press that goes back in page history, and with no history it also consumes
        // the first press, which only shows a toast; the next press returns false, and super
        // finishes the activity.
        if (!mBrowserFragment.goBack()) {
            super.onBackPressed();
        }
    }
}
