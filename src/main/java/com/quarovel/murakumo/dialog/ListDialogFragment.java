/*
 * Shows a list of strings in a dialog and reports which row was tapped. newInstance copies the
 * list into an ArrayList so it fits in the arguments Bundle, and onCreateDialog hands it to
 * ListDialogAdapter. A row tap sends its position to the listener and dismisses the dialog. The
 * only button is a cancel-labelled one in the positive slot, styled in onStart.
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
import android.widget.ListView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.adapter.ListDialogAdapter;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    public static ListDialogFragment newInstance(int icon, String title, List<String> list) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putInt("icon", icon);
        args.putString("title", title);
        // Bundle stores only ArrayList, so any List is copied here; a null list throws at this
        // copy.
        args.putStringArrayList("list", new ArrayList<>(list));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");

        String negativeTitle = getString(R.string.cancel);

        View view = View.inflate(getActivity(), R.layout.dialog_list, null);

        final ListView listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The position is zero-based and arrives boxed as an Integer; setDialogListener must
            // have been called before any tap.
            mDialogListener.onDialogAction(getTag(), position);
            dismissAllowingStateLoss();
        });
        listView.setAdapter(new ListDialogAdapter(
                getActivity(),
                getArguments().getStringArrayList("list")
        ));

        CustomDialogBuilder builder = (CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setCustomView(view)
                .setPositiveButton(negativeTitle, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final String textColor = ColorDataManager.getColorData(getActivity(), 9);
        final String bgColor = ColorDataManager.getColorData(getActivity(), 11);

        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        positiveButton.setBackgroundColor(Color.parseColor(bgColor));
        positiveButton.setTextColor(Color.parseColor(textColor));
    }

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }

}
