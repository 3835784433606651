/*
 * Shows a message dialog with a positive button and, when type is 1, a negative one. Two factories
 * store the same arguments, and the longer one adds button labels. Missing or empty labels fall
 * back to the OK and Cancel strings. Each button reports its DialogInterface constant to the
 * listener and dismisses, and onStart recolors the buttons once the dialog is shown.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

public class MessageDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    public static MessageDialogFragment newInstance(int type, int icon, String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("icon", icon);
        args.putString("title", title);
        args.putString("message", message);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the shorter factory plus custom labels; passing null or "" for either label keeps
     * that label's default.
     */
    public static MessageDialogFragment newInstance(int type,
                                                    int icon, String title, String message,
                                                    String positiveTitle, String negativeTitle) {
        MessageDialogFragment fragment = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("icon", icon);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveTitle", positiveTitle);
        args.putString("negativeTitle", negativeTitle);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int type = getArguments().getInt("type");
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveTitle = getArguments().getString("positiveTitle");
        String negativeTitle = getArguments().getString("negativeTitle");

        // Example: the shorter factory stores no labels, so both lookups return null and the
        // buttons read OK and Cancel.
        if (positiveTitle == null || positiveTitle.isEmpty()) {
            positiveTitle = getString(R.string.ok);
        }
        if (negativeTitle == null || negativeTitle.isEmpty()) {
            negativeTitle = getString(R.string.cancel);
        }

        CustomDialogBuilder builder = (CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTitle, (dialog, which) -> {
                    // Reports the positive constant under this fragment's tag; setDialogListener
                    // must have been called first.
                    mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_POSITIVE);
                    dismissAllowingStateLoss();
                });
        // Any other type value gives a one-button dialog. The negative label is then resolved but
        // never used.
        if (type == 1) {
            builder.setNegativeButton(negativeTitle, (dialog, which) -> {
                mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_NEGATIVE);
                dismissAllowingStateLoss();
            });
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final String textColor = ColorDataManager.getColorData(getActivity(), 9);
        final String bgColor = ColorDataManager.getColorData(getActivity(), 11);

        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setBackgroundColor(Color.parseColor(bgColor));
        negativeButton.setBackgroundColor(Color.parseColor(bgColor));
        positiveButton.setTextColor(Color.parseColor(textColor));
        negativeButton.setTextColor(Color.parseColor(textColor));
    }

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }

}
