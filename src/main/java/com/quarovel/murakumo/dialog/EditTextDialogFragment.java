/*
 * Asks the user for one line of text in a dialog with a message, a prefilled edit field, OK and
 * Cancel. OK reports the trimmed field text to the listener under the fragment tag, while Cancel
 * only closes. The created dialog is kept in mAlertDialog so the field's focus listener can force
 * the soft keyboard through its window. onStart recolors both buttons once the dialog is shown.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

public class EditTextDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    /**
     * Assigned at the end of onCreateDialog. The focus listener reads it only later, once the
     * dialog exists and can take focus.
     */
    private AlertDialog mAlertDialog;

    public static EditTextDialogFragment newInstance(int icon, String title, String message, String text) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle args = new Bundle();
        args.putInt("icon", icon);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("text", text);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String text = getArguments().getString("text");

        String positiveTitle = getString(R.string.ok);
        String negativeTitle = getString(R.string.cancel);

        // A missing text argument becomes "", so the field starts empty.
        if (text == null || text.isEmpty()) {
            text = "";
        }

        final String textColor = ColorDataManager.getColorData(getActivity(), 9);
        final String messageColor = ColorDataManager.getColorData(getActivity(), 10);

        View view = View.inflate(getActivity(), R.layout.dialog_edit_text, null);

        TextView messageTV = view.findViewById(R.id.message);
        messageTV.setText(message);
        messageTV.setTextColor(Color.parseColor(messageColor));

        final EditText editText = view.findViewById(R.id.edit_text);
        editText.setTextColor(Color.parseColor(textColor));
        editText.setText(text);
        // Puts the cursor after the prefilled text, for example after the fifth character for
        // "notes".
        editText.setSelection(editText.length());

        CustomDialogBuilder builder;
        // The cast is needed because the inherited setPositiveButton and setNegativeButton return
        // AlertDialog.Builder; the object is still this CustomDialogBuilder.
        builder = (CustomDialogBuilder) new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setCustomView(view)
                .setPositiveButton(positiveTitle, (dialog, which) -> {
                    // Text is trimmed before it is reported, so "  abc " arrives as "abc" and
                    // blank input arrives as "".
                    mDialogListener.onDialogAction(getTag(), editText.getText().toString().trim());
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(negativeTitle, null);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            // The null check skips the keyboard request when the dialog has no window.
            if (hasFocus && mAlertDialog.getWindow() != null) {
                mAlertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                );
            }
        });

        mAlertDialog = builder.create();
        return mAlertDialog;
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
