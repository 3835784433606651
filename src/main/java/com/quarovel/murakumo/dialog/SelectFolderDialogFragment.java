/*
 * Lets the user browse folders in a dialog and returns the folder on screen when the positive
 * button is pressed. Browsing starts at the folder from MyUtil.getRootPath. Tapping a directory
 * row goes through goForward, and the back key moves to the parent. Both paths end in reload,
 * which lists the new mCurrentFolder with SearchFileManager and rebuilds the adapter, path label
 * and empty-folder notice. Back stops at mRootPath, and setDialogListener must be called before
 * the positive button is pressed.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.adapter.SelectFolderAdapter;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.entity.SearchFileManager;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.MyUtil;

import java.io.File;
import java.util.List;

public class SelectFolderDialogFragment extends DialogFragment implements Constants {

    /**
     * The four values go into the arguments bundle so onCreateDialog can read them back under the
     * same keys, also after the fragment is recreated.
     */
    public static SelectFolderDialogFragment newInstance(int icon, String title,
                                                         String positiveTitle, String negativeTitle) {
        SelectFolderDialogFragment fragment = new SelectFolderDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("icon", icon);
        bundle.putString("title", title);
        bundle.putString("positiveTitle", positiveTitle);
        bundle.putString("negativeTitle", negativeTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    private DialogListener mDialogListener;
    private TextView mFolderPath;
    private TextView mEmptyFolder;
    private ListView mListView;
    /**
     * Rows shown in mListView; a click position indexes straight into this list, so it must stay
     * in step with the adapter, which reload keeps by rebuilding both together.
     */
    private List<File> mFileList;
    /**
     * The folder currently listed and the value handed to the listener on confirm.
     */
    private File mCurrentFolder;

    private SelectFolderAdapter mAdapter;
    /**
     * Upper limit for the back key, compared with mCurrentFolder as an exact path string.
     */
    private String mRootPath;
    private String mExternalStorageDir;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String positiveTitle = getArguments().getString("positiveTitle");
        String negativeTitle = getArguments().getString("negativeTitle");

        // Type 9 is the primary text color and type 10 the secondary text color, the latter used
        // for the path label.
        String primaryText = ColorDataManager.getColorData(getActivity(), 9);
        String secondaryText = ColorDataManager.getColorData(getActivity(), 10);

        View view = View.inflate(getActivity(), R.layout.dialog_select_folder, null);
        mFolderPath = view.findViewById(R.id.folder_path);
        mFolderPath.setTextColor(Color.parseColor(secondaryText));
        mEmptyFolder = view.findViewById(R.id.empty_folder);
        mEmptyFolder.setTextColor(Color.parseColor(primaryText));
        mListView = view.findViewById(R.id.list_view);
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            File folder = mFileList.get(position);
            // Only directories open; tapping a file row does nothing.
            if (folder.isDirectory()) {
                goForward(folder);
            }
        });
        mCurrentFolder = new File(MyUtil.getRootPath(getActivity()));
        mFileList = SearchFileManager.searchFiles(getActivity(), mCurrentFolder.getPath());
        mAdapter = new SelectFolderAdapter(getActivity(), mFileList);
        mFolderPath.setText(mCurrentFolder.getPath());
        mListView.setAdapter(mAdapter);

        mExternalStorageDir = Environment.getExternalStorageDirectory().getPath();
        // With the destination_folder title, back can climb above the starting folder up to the
        // external storage directory; with any other title, including null, back stops at the
        // starting folder itself.
        if (title != null && title.equals(getString(R.string.destination_folder))) {
            mRootPath = mExternalStorageDir;
        } else {
            mRootPath = MyUtil.getRootPath(getActivity());
        }

        // The empty-folder notice replaces the list view's content when the starting folder has no
        // entries.
        if (mFileList.isEmpty()) {
            mEmptyFolder.setVisibility(View.VISIBLE);
        } else {
            mEmptyFolder.setVisibility(View.GONE);
        }

        AlertDialog alertDialog = ((CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setCustomView(view)
                .setPositiveButton(positiveTitle, (dialog, which) -> {
                    mDialogListener.onDialogAction(getTag(), mCurrentFolder);
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(negativeTitle, null))
                .create();
        // Not cancelable, so back does not close the dialog; the key listener below turns the back
        // key into folder navigation instead.
        alertDialog.setCancelable(false);
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Both the down and the up event of a key press arrive here; acting only on the
            // release moves up one level per press.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (mCurrentFolder.getPath().equals(mRootPath)) {
                    // At the top, a toast is shown only when the top is the external storage
                    // directory; at the other root the press is ignored.
                    if (mRootPath.equals(mExternalStorageDir)) {
                        Toast.makeText(getActivity(), R.string.only_internal_storage,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Moves one level up, e.g. from /a/b/c to /a/b, then lists that folder.
                    mCurrentFolder = mCurrentFolder.getParentFile();
                    reload();
                }
            }
            // Returning true consumes every key event, not only back, so the dialog never handles
            // keys itself.
            return true;
        });
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        String primaryText = ColorDataManager.getColorData(getActivity(), 9);
        String background = ColorDataManager.getColorData(getActivity(), 11);
        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setBackgroundColor(Color.parseColor(background));
        negativeButton.setBackgroundColor(Color.parseColor(background));
        positiveButton.setTextColor(Color.parseColor(primaryText));
        negativeButton.setTextColor(Color.parseColor(primaryText));
    }

    public void setDialogListener(DialogListener dialogListener) {
        mDialogListener = dialogListener;
    }

    private void goForward(File file) {
        mCurrentFolder = file;
        reload();
    }

    private void reload() {
        // The old list and adapter are emptied and a new adapter is built over the new listing, so
        // click positions index the new mFileList.
        mFileList.clear();
        mAdapter.clear();
        mAdapter = null;
        mFileList = SearchFileManager.searchFiles(getActivity(), mCurrentFolder.getPath());
        mAdapter = new SelectFolderAdapter(getActivity(), mFileList);
        mFolderPath.setText(mCurrentFolder.getPath());
        mListView.setAdapter(mAdapter);
        if (mFileList.isEmpty()) {
            mEmptyFolder.setVisibility(View.VISIBLE);
        } else {
            mEmptyFolder.setVisibility(View.GONE);
        }
    }

}
