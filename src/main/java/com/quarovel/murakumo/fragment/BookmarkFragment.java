/*
 * Shows the saved bookmarks in a list and hands the tapped bookmark's URL back to the host
 * activity as its result. A long press switches to a multi-select edit mode. In that mode a
 * control panel offers rename (one selection only), delete (after a confirm dialog), select all
 * and deselect all. Dialog answers come back through onDialogAction, which runs the change and
 * then reloads the list from BookmarkDataManager. Colors come from ColorDataManager. An ad banner
 * is built only if ads are enabled and the device is online when the view is created, and mShowAd
 * ties the banner's resume, pause and remove calls to the fragment's lifecycle.
 */
package com.quarovel.murakumo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.adapter.BookmarkAdapter;
import com.quarovel.murakumo.dialog.DialogListener;
import com.quarovel.murakumo.dialog.EditTextDialogFragment;
import com.quarovel.murakumo.dialog.MessageDialogFragment;
import com.quarovel.murakumo.entity.BookmarkData;
import com.quarovel.murakumo.entity.BookmarkDataManager;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;
import com.quarovel.murakumo.util.MyUtil;

import java.util.List;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

public class BookmarkFragment extends Fragment implements Constants, DialogListener {
    private Activity mActivity;
    private View mRootView;
    private FrameLayout mAdBannerFrame;
    private ImageView mOfflineBanner;
    private ListView mListView;
    private BookmarkAdapter mAdapter;
    private View mControlPanel;
    private TextView mOnePoint;
    private TextView mSelectedBookmarkCount;
    private Button mControlRename;
    private Button mControlDelete;
    private Button mControlSelectAll;
    private Button mControlDeselectAll;
    /**
     * True while in multi-select mode; it decides whether a row tap toggles a selection or returns
     * that bookmark.
     */
    private boolean mEditing;
    /**
     * The list handed to the adapter; the adapter's selected positions are indexes into it, so it
     * must stay in step with the adapter until the next reload.
     */
    private List<BookmarkData> mDataList;
    private AdfurikunBanner mAdBanner;
    /**
     * True only when mAdBanner was created, so the lifecycle methods never touch a null banner.
     */
    private boolean mShowAd;
    /**
     * Title shown pre-filled in the rename dialog.
     */
    private String mEnteredText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up here, before onViewCreated wires listeners and colors onto them.
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_bookmark, container, false);
        mOfflineBanner = mRootView.findViewById(R.id.offline_banner);
        mAdBannerFrame = mRootView.findViewById(R.id.ad_banner);
        mListView = mRootView.findViewById(R.id.list_view);
        mControlPanel = mRootView.findViewById(R.id.control_panel);
        mOnePoint = mControlPanel.findViewById(R.id.one_point);
        mSelectedBookmarkCount = mControlPanel.findViewById(R.id.selected_bookmark_count);
        mControlRename = mControlPanel.findViewById(R.id.control_rename);
        mControlDelete = mControlPanel.findViewById(R.id.control_delete);
        mControlSelectAll = mControlPanel.findViewById(R.id.control_select_all);
        mControlDeselectAll = mControlPanel.findViewById(R.id.control_deselect_all);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mEditing) {
                ImageView checkMark = itemView.findViewById(R.id.check_mark);
                // The row's check mark visibility serves as its selection state, so the adapter
                // must show the mark exactly for selected positions.
                if (checkMark.getVisibility() == View.VISIBLE) { // wants to cancel selection
                    mAdapter.removeSelectedPosition(position);
                } else { // wants to select
                    mAdapter.addSelectedPosition(position);
                }
                mAdapter.notifyDataSetChanged();
                resetControlPanel();
            } else {
                Intent intent = new Intent();
                // The URL is returned under "key_selected_bookmark", and the host activity
                // finishes at once.
                intent.putExtra("key_selected_bookmark", mDataList.get(position).url);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });
        mListView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            // A long press while already editing changes nothing, but returning true still
            // consumes it, so the normal click does not also fire.
            if (!mEditing) {
                mEditing = true;
                mControlPanel.setVisibility(View.VISIBLE);
                mAdapter.addSelectedPosition(position);
                mAdapter.notifyDataSetChanged();
                resetControlPanel();
                // Rebuilds the host's options menu, which can consult getEditing to match edit
                // mode.
                mActivity.invalidateOptionsMenu();
            }
            return true;
        });
        mControlRename.setOnClickListener(v -> onClickRename());
        mControlDelete.setOnClickListener(v -> onClickDelete());
        mControlSelectAll.setOnClickListener(v -> onClickSelectAll());
        mControlDeselectAll.setOnClickListener(v -> onClickDeselectAll());
        mControlRename.setOnTouchListener((v, event) -> {
            // The buttons dim while pressed; returning false leaves the event unhandled, so the
            // click listeners set above still run.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mControlRename.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mControlRename.setAlpha(1.0f);
            }
            return false;
        });
        mControlDelete.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mControlDelete.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mControlDelete.setAlpha(1.0f);
            }
            return false;
        });
        mControlSelectAll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mControlSelectAll.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mControlSelectAll.setAlpha(1.0f);
            }
            return false;
        });
        mControlDeselectAll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mControlDeselectAll.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mControlDeselectAll.setAlpha(1.0f);
            }
            return false;
        });
        final String actionBarColor = ColorDataManager.getColorData(mActivity, 1);
        final String titleColor = ColorDataManager.getColorData(mActivity, 2);
        final String menuIconColor = ColorDataManager.getColorData(mActivity, 3);
        final String primaryTextColor = ColorDataManager.getColorData(mActivity, 9);
        final String backgroundColor = ColorDataManager.getColorData(mActivity, 11);

        // Color.parseColor throws IllegalArgumentException if a stored color string is not in a
        // form it accepts.
        mRootView.setBackgroundColor(Color.parseColor(backgroundColor));
        mControlPanel.setBackgroundColor(Color.parseColor(actionBarColor));
        mOnePoint.setTextColor(Color.parseColor(menuIconColor));
        mSelectedBookmarkCount.setTextColor(Color.parseColor(titleColor));
        mControlRename.setBackgroundColor(Color.parseColor(backgroundColor));
        mControlDelete.setBackgroundColor(Color.parseColor(backgroundColor));
        mControlSelectAll.setBackgroundColor(Color.parseColor(backgroundColor));
        mControlDeselectAll.setBackgroundColor(Color.parseColor(backgroundColor));
        mControlRename.setTextColor(Color.parseColor(primaryTextColor));
        mControlDelete.setTextColor(Color.parseColor(primaryTextColor));
        mControlSelectAll.setTextColor(Color.parseColor(primaryTextColor));
        mControlDeselectAll.setTextColor(Color.parseColor(primaryTextColor));
        mDataList = BookmarkDataManager.getBookmarkData(mActivity);
        mAdapter = new BookmarkAdapter(mActivity, mDataList);
        mListView.setAdapter(mAdapter);
        // Edit mode always starts off when the view is created.
        mEditing = false;
        AdfurikunBannerLoadListener bannerAdListener = new AdfurikunBannerLoadListener() {
            @Override
            public void onBannerLoadFinish(AdfurikunBannerAdInfo adInfo, String appId) {
                if (adInfo != null) {
                    Logger.d("adfurikun: onBannerLoadFinish appId = " + appId
                            + ", title = " + adInfo.getTitle() + ", description = " + adInfo.getDescription());
                    // The banner plays only when the load reports ad info; a null result is
                    // ignored.
                    mAdBanner.play();
                }
            }

            @Override
            public void onBannerLoadError(AdfurikunMovieError error, String appId) {
                Logger.d("adfurikun: onBannerLoadError appId = " + appId
                        + ", errorType = " + ((error != null) ? error.getErrorType().name() : ""));
            }
        };
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Ads are on by default; only a stored value of 0 turns them off.
        int adsType = settings.getInt("key_ads_type", 1);
        if (adsType != 0) {
            boolean isOnline = MyUtil.isOnline(mActivity);
            if (isOnline) {
                // The banner is 320 by 50 dp, converted to pixels for this screen.
                mAdBanner = new AdfurikunBanner(mActivity, "YOUR_ADFURIKUN_APP_ID",
                        MyUtil.dpToPx(mActivity, 320), MyUtil.dpToPx(mActivity, 50));
                mAdBanner.setAdfurikunBannerLoadListener(bannerAdListener);
                mAdBannerFrame.addView(mAdBanner.getBannerView());
                mShowAd = true;
            } else {
                // If the device is offline at this point, no banner is made for the rest of this
                // view's life, even if the network returns later.
                mShowAd = false;
            }
        } else {
            mShowAd = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShowAd) {
            mAdBanner.onResume();
        }
        // Runs on every resume, so a change to the ads preference is picked up when the screen
        // returns to the front.
        showAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowAd) {
            mAdBanner.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShowAd) {
            mAdBanner.remove();
        }
    }

    /**
     * Ends edit mode first, while the old adapter still holds the selection it clears, then
     * rebuilds the list and adapter from storage so positions match the stored data again.
     */
    private void reload() {
        doneEditing();
        mDataList.clear();
        mAdapter.clear();
        mAdapter = null;
        mDataList = BookmarkDataManager.getBookmarkData(mActivity);
        mAdapter = new BookmarkAdapter(mActivity, mDataList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Public hook for the host to leave edit mode and refresh the list.
     */
    public void actionDone() {
        reload();
    }

    public boolean getEditing() {
        return mEditing;
    }

    /**
     * Hides the control panel, drops every selection and refreshes the rows and the menu.
     */
    public void doneEditing() {
        mEditing = false;
        mControlPanel.setVisibility(View.GONE);
        mAdapter.clearSelectedPosition();
        mAdapter.notifyDataSetChanged();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Sets the buttons from the selection count: with none, rename and delete are disabled; with
     * one, all are enabled; with two or more, only rename is disabled, because it acts on a single
     * bookmark.
     */
    private void resetControlPanel() {
        if (mAdapter.getSelectedPositions().isEmpty()) {
            mControlRename.setEnabled(false);
            mControlDelete.setEnabled(false);
            mControlSelectAll.setEnabled(true);
            mControlDeselectAll.setEnabled(true);
            mControlRename.setAlpha(0.5f);
            mControlDelete.setAlpha(0.5f);
            mControlSelectAll.setAlpha(1.0f);
            mControlDeselectAll.setAlpha(1.0f);
        } else if (mAdapter.getSelectedPositions().size() == 1) {
            mControlRename.setEnabled(true);
            mControlDelete.setEnabled(true);
            mControlSelectAll.setEnabled(true);
            mControlDeselectAll.setEnabled(true);
            mControlRename.setAlpha(1.0f);
            mControlDelete.setAlpha(1.0f);
            mControlSelectAll.setAlpha(1.0f);
            mControlDeselectAll.setAlpha(1.0f);
        } else {
            mControlRename.setEnabled(false);
            mControlDelete.setEnabled(true);
            mControlSelectAll.setEnabled(true);
            mControlDeselectAll.setEnabled(true);
            mControlRename.setAlpha(0.5f);
            mControlDelete.setAlpha(1.0f);
            mControlSelectAll.setAlpha(1.0f);
            mControlDeselectAll.setAlpha(1.0f);
        }
        // Fills the count text with the selected count and the total, for example 2 and 5 when two
        // of five bookmarks are ticked.
        mSelectedBookmarkCount.setText(String
                .format(getString(R.string.selected_bookmark_count),
                        mAdapter.getSelectedPositions().size(), mDataList.size()));
    }

    private void onClickRename() {
        // Uses the first selected position; the rename button is enabled only when exactly one row
        // is selected.
        mEnteredText = (mDataList.get(mAdapter.getSelectedPositions().get(0))).title;
        EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance(
                R.drawable.ic_control_rename, getString(R.string.control_rename),
                getString(R.string.enter_new_name), mEnteredText);
        editTextDialog.setDialogListener(this);
        editTextDialog.show(mActivity.getFragmentManager(), getString(R.string.control_rename));
    }

    /**
     * An empty or null name reopens the dialog, pre-filled with the current title. Any other name
     * is stored as a new BookmarkData that keeps the same id and URL, and the list then reloads.
     */
    private void renameBookmark(String editedText) {
        BookmarkData bookmarkData = mDataList.get(mAdapter.getSelectedPositions().get(0));
        if (editedText == null || editedText.isEmpty()) {
            mEnteredText = bookmarkData.title;
            EditTextDialogFragment editTextDialog = EditTextDialogFragment.newInstance(
                    R.drawable.ic_control_rename, getString(R.string.control_rename),
                    getString(R.string.enter_new_name), mEnteredText);
            editTextDialog.setDialogListener(this);
            editTextDialog.show(mActivity.getFragmentManager(), getString(R.string.control_rename));
        } else {
            BookmarkData renamedBookmark = new BookmarkData();
            renamedBookmark.id = bookmarkData.id;
            renamedBookmark.title = editedText;
            renamedBookmark.url = bookmarkData.url;
            BookmarkDataManager.putBookmarkData(mActivity, renamedBookmark);
            reload();
        }
    }

    private void onClickDelete() {
        MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(
                1, R.drawable.ic_control_delete,
                getString(R.string.control_delete), getString(R.string.are_you_sure));
        messageDialog.setDialogListener(this);
        // The tag is the control_delete string, which onDialogAction matches to route the answer
        // here.
        messageDialog.show(mActivity.getFragmentManager(), getString(R.string.control_delete));
    }

    private void deleteBookmark() {
        // Each bookmark is removed by its id, and mDataList is not changed until reload, so later
        // positions still find the right entries.
        for (int position : mAdapter.getSelectedPositions()) {
            BookmarkData bookmarkData = mDataList.get(position);
            BookmarkDataManager.removeBookmarkData(mActivity, bookmarkData.id);
        }
        reload();
    }

    private void onClickSelectAll() {
        for (int i = 0; i < mDataList.size(); i++) {
            // Skips positions that are already selected, so none is added twice.
            if (!mAdapter.getSelectedPositions().contains(i)) {
                mAdapter.addSelectedPosition(i);
            }
        }
        mAdapter.notifyDataSetChanged();
        resetControlPanel();
    }

    private void onClickDeselectAll() {
        for (int i = 0; i < mDataList.size(); i++) {
            // Only positions that are selected are removed.
            if (mAdapter.getSelectedPositions().contains(i)) {
                mAdapter.removeSelectedPosition(i);
            }
        }
        mAdapter.notifyDataSetChanged();
        resetControlPanel();
    }

    /**
     * Re-reads the ads preference. With ads off, both the offline banner and the ad frame are
     * hidden. Otherwise both are shown, and the banner loads again if one was created.
     */
    private void showAd() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        int adsType = settings.getInt("key_ads_type", 1);
        if (adsType == 0) {
            mOfflineBanner.setVisibility(View.GONE);
            mAdBannerFrame.setVisibility(View.GONE);
        } else {
            mOfflineBanner.setVisibility(View.VISIBLE);
            mAdBannerFrame.setVisibility(View.VISIBLE);
            if (mAdBanner != null) {
                mAdBanner.load();
            }
        }
    }

    /**
     * Routes dialog answers by tag, using the same string resources passed to show(). A rename
     * carries the entered String. A delete carries the pressed button as an Integer, and only the
     * positive button deletes.
     */
    @Override
    public void onDialogAction(String tag, Object extra) {
        if (tag.equals(getString(R.string.control_rename))) {
            renameBookmark((String) extra);
        } else if (tag.equals(getString(R.string.control_delete))) {
            int whichButton = (Integer) extra;
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                deleteBookmark();
            }
        }
    }

}
