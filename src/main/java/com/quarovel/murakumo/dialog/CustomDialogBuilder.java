/*
 * Builds an AlertDialog whose whole body is one inflated custom layout, so icon, title and message
 * go into that layout's own views instead of the platform's. The constructor colors the layout
 * from stored color data, the overridden setters fill its views, setCustomView adds caller content
 * to its panel, and create hides the title or message panel that was left blank.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

class CustomDialogBuilder extends AlertDialog.Builder implements Constants {

    private View mDialogView;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mMessage;

    CustomDialogBuilder(Context context) {
        super(context);
        // The layout is inflated before any setter can run, because every override writes straight
        // into its views.
        mDialogView = View.inflate(context, R.layout.dialog_custom, null);
        setView(mDialogView);
        mIcon = mDialogView.findViewById(R.id.icon);
        mTitle = mDialogView.findViewById(R.id.title);
        mMessage = mDialogView.findViewById(R.id.message);
        View titleDivider = mDialogView.findViewById(R.id.title_divider);

        // Colors come back as strings for Color.parseColor: the one stored under 8 tints icon,
        // title and divider, 9 colors the message, and 11 fills the background.
        String accent = ColorDataManager.getColorData(context, 8);
        String text = ColorDataManager.getColorData(context, 9);
        String background = ColorDataManager.getColorData(context, 11);

        mDialogView.setBackgroundColor(Color.parseColor(background));
        mIcon.setColorFilter(Color.parseColor(accent));
        mTitle.setTextColor(Color.parseColor(accent));
        mMessage.setTextColor(Color.parseColor(text));
        titleDivider.setBackgroundColor(Color.parseColor(accent));
    }

    @Override
    public CustomDialogBuilder setIcon(int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    @Override
    public CustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(int resId) {
        mMessage.setText(resId);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    /**
     * Each call appends another child to the custom_panel frame, so calling it twice stacks two
     * views.
     */
    CustomDialogBuilder setCustomView(View view) {
        ((FrameLayout) mDialogView.findViewById(R.id.custom_panel)).addView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        // Whitespace-only text also hides the panel; a title of "  " trims to empty.
        if (mTitle.getText().toString().trim().isEmpty()) {
            mDialogView.findViewById(R.id.top_panel).setVisibility(View.GONE);
        }

        if (mMessage.getText().toString().trim().isEmpty()) {
            mDialogView.findViewById(R.id.message_panel).setVisibility(View.GONE);
        }

        return super.create();
    }

    @Override
    public AlertDialog show() {
        return super.show();
    }

}
