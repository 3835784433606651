/*
 * Shows a dialog with an icon, title, message and an indeterminate progress bar, but no buttons.
 * The message takes the color stored under 9, and the spinner is tinted with the one under 8. The
 * dialog has no listener and reports nothing, so closing it is left to the code that shows it.
 */
package com.quarovel.murakumo.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

public class ProgressDialogFragment extends DialogFragment implements Constants {

    public static ProgressDialogFragment newInstance(int icon, String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("icon", icon);
        args.putString("title", title);
        args.putString("message", message);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        final String accentColor = ColorDataManager.getColorData(getActivity(), 8);
        final String messageColor = ColorDataManager.getColorData(getActivity(), 9);

        View view = View.inflate(getActivity(), R.layout.dialog_progress, null);

        TextView messageTV = view.findViewById(R.id.message);
        messageTV.setText(message);
        messageTV.setTextColor(Color.parseColor(messageColor));

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // Filtering the indeterminate drawable with SRC_IN recolors the spinner while keeping its
        // shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.parseColor(accentColor), PorterDuff.Mode.SRC_IN);

        // No cast is needed here, because only the overridden setters and setCustomView are
        // chained and all of them return CustomDialogBuilder.
        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setCustomView(view);

        return builder.create();
    }

}
