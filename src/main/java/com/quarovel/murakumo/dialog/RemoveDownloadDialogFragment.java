/*
 * Shows a confirm dialog that lists string items as checkable rows and reports the chosen row
 * positions to a listener. newInstance puts the items in the arguments bundle, and onCreateDialog
 * builds the list and adapter from them. A row tap toggles that position in the adapter's
 * selection and updates the confirm button. onStart colors both buttons and sets the confirm
 * button's first enabled state. Pressing confirm passes the adapter's selected positions to the
 * listener given to setDialogListener, which must be set before that happens.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.adapter.RemoveDownloadAdapter;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class RemoveDownloadDialogFragment extends DialogFragment implements Constants {

    public static RemoveDownloadDialogFragment newInstance(List<String> list) {
        RemoveDownloadDialogFragment fragment = new RemoveDownloadDialogFragment();
        Bundle bundle = new Bundle();
        // putStringArrayList needs an ArrayList, so any List is copied into one; onCreateDialog
        // reads it back under the same "list" key, including after the fragment is recreated.
        bundle.putStringArrayList("list", new ArrayList<>(list));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Holds the selection state that the row click listener, onStart and the confirm callback all
     * read.
     */
    private RemoveDownloadAdapter mAdapter;
    private DialogListener mDialogListener;
    /**
     * Kept so the row click listener can reach the confirm button; it is assigned further down in
     * onCreateDialog, before the dialog is shown and any row can be tapped.
     */
    private AlertDialog mAlertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_remove_download, null);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            ImageView imageView = itemView.findViewById(R.id.check_mark);
            // The check mark's visibility decides the toggle: a visible mark means the row is
            // already selected, so its position is removed, otherwise added.
            if (imageView.getVisibility() == View.VISIBLE) {
                mAdapter.removeSelectedPosition(position);
            } else {
                mAdapter.addSelectedPosition(position);
            }
            Button button = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Confirm is enabled only while at least one position is selected; half alpha shows
            // the disabled state.
            if (mAdapter.getSelectedPositions().isEmpty()) {
                button.setEnabled(false);
                button.setAlpha(0.5f);
            } else {
                button.setEnabled(true);
                button.setAlpha(1.0f);
            }
            // Redraws the rows so each check mark follows the updated selection.
            mAdapter.notifyDataSetChanged();
        });
        mAdapter = new RemoveDownloadAdapter(getActivity(), getArguments().getStringArrayList("list"));
        listView.setAdapter(mAdapter);
        mAlertDialog = ((CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(R.drawable.ic_common_warning)
                .setTitle(getString(R.string.cancel_download))
                .setCustomView(view)
                .setPositiveButton(getString(R.string.cancel_download), (dialog, which) -> {
                    // mDialogListener is called without a null check, so setDialogListener must
                    // have run before confirm is pressed.
                    mDialogListener.onDialogAction(getTag(), mAdapter.getSelectedPositions());
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(getString(R.string.cancel), null))
                .create();
        return mAlertDialog;
    }

    /**
     * Buttons exist only once super.onStart() has shown the dialog, so styling must come after it.
     * Color types 9 and 11 are the primary text and background colors. Confirm is usable only
     * while a row is selected, as when a row is tapped.
     */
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
        boolean selected = !mAdapter.getSelectedPositions().isEmpty();
        positiveButton.setEnabled(selected);
        positiveButton.setAlpha(selected ? 1.0f : 0.5f);
    }

    public void setDialogListener(DialogListener dialogListener) {
        mDialogListener = dialogListener;
    }

}
