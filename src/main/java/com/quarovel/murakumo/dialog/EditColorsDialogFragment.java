/*
 * Lets the user edit one stored color with red, green and blue seek bars, previewing it live and
 * saving it. onCreateDialog reads the color stored under the index passed as colorType, splits it
 * into channels and sets each bar to its channel divided by 5. Each bar's change listener rebuilds
 * the color from all three bars times 5 to repaint the preview swatch and its text. Releasing a
 * bar writes the values through ColorDataManager, while OK and Cancel only report which button was
 * pressed and neither writes nor reverts the color.
 */
package com.quarovel.murakumo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.entity.ColorDataManager;
import com.quarovel.murakumo.util.Constants;

public class EditColorsDialogFragment extends DialogFragment implements Constants {

    private DialogListener mDialogListener;

    /**
     * Index of the color being edited; read from the arguments and used again by setColorData.
     */
    private int mColorType;
    private TextView mRgb;
    private View mPalette;
    private SeekBar mRedSeekBar;
    private SeekBar mGreenSeekBar;
    private SeekBar mBlueSeekBar;

    public static EditColorsDialogFragment newInstance(int colorType, int icon, String title) {
        EditColorsDialogFragment fragment = new EditColorsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("colorType", colorType);
        args.putInt("icon", icon);
        args.putString("title", title);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mColorType = getArguments().getInt("colorType");
        int icon = getArguments().getInt("icon");
        String title = getArguments().getString("title");

        String textColor = ColorDataManager.getColorData(getActivity(), 9);

        View view = View.inflate(getActivity(), R.layout.dialog_edit_colors, null);

        int color, red, green, blue;
        String rgb;
        // Example: a stored "#C864FF" parses to red 200, green 100 and blue 255, which become
        // progress 40, 20 and 51. A channel of 203 would also become 40, so the bars work in steps
        // of 5.
        color = Color.parseColor(ColorDataManager.getColorData(getActivity(), mColorType));
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        // R.string.rgb is a format with three integer slots, filled here with the decimal channel
        // values.
        rgb = String.format(getString(R.string.rgb), red, green, blue);
        mRgb = view.findViewById(R.id.rgb);
        mRgb.setText(rgb);
        mRgb.setTextColor(Color.parseColor(textColor));

        mPalette = view.findViewById(R.id.palette);
        mPalette.setBackgroundColor(color);

        mRedSeekBar = view.findViewById(R.id.red_seek_bar);
        // The progress is set before the listener is attached, so this first position neither
        // repaints nor saves. That order matters, because the listener reads mGreenSeekBar and
        // mBlueSeekBar, which are still null here.
        mRedSeekBar.setProgress(red / 5);
        mRedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is scaled back up by 5. For example, red 40, green 20 and blue 51 give
                // 200, 100 and 255, which format as "#c864ff" for the swatch.
                int red = progress * 5;
                int green = mGreenSeekBar.getProgress() * 5;
                int blue = mBlueSeekBar.getProgress() * 5;
                String rgb = String.format("#%02x%02x%02x", red, green, blue);
                mPalette.setBackgroundColor(Color.parseColor(rgb));
                String rgbText = String.format(getString(R.string.rgb), red, green, blue);
                mRgb.setText(rgbText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving happens only when a touch drag ends, not on every progress step, so one
                // drag causes one write.
                setColorData();
            }
        });

        mGreenSeekBar = view.findViewById(R.id.green_seek_bar);
        mGreenSeekBar.setProgress(green / 5);
        mGreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rebuild as the red bar's listener, with this bar's progress supplying
                // green.
                int red = mRedSeekBar.getProgress() * 5;
                int green = progress * 5;
                int blue = mBlueSeekBar.getProgress() * 5;
                String rgb = String.format("#%02x%02x%02x", red, green, blue);
                mPalette.setBackgroundColor(Color.parseColor(rgb));
                String rgbText = String.format(getString(R.string.rgb), red, green, blue);
                mRgb.setText(rgbText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setColorData();
            }
        });

        mBlueSeekBar = view.findViewById(R.id.blue_seek_bar);
        mBlueSeekBar.setProgress(blue / 5);
        mBlueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rebuild again, with this bar's progress supplying blue.
                int red = mRedSeekBar.getProgress() * 5;
                int green = mGreenSeekBar.getProgress() * 5;
                int blue = progress * 5;
                String rgb = String.format("#%02x%02x%02x", red, green, blue);
                mPalette.setBackgroundColor(Color.parseColor(rgb));
                String rgbText = String.format(getString(R.string.rgb), red, green, blue);
                mRgb.setText(rgbText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setColorData();
            }
        });
        // Runs only after all three bars are assigned, since it tints each bar's thumb.
        setSeekBarColor();

        return new CustomDialogBuilder(getActivity())
                .setIcon(icon)
                .setTitle(title)
                .setCustomView(view)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    // Sends the button constant, not the color. setDialogListener must have been
                    // called before this, because the listener is used without a null check.
                    mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_POSITIVE);
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    mDialogListener.onDialogAction(getTag(), DialogInterface.BUTTON_NEGATIVE);
                    dismissAllowingStateLoss();
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final String textColor = ColorDataManager.getColorData(getActivity(), 9);
        final String bgColor = ColorDataManager.getColorData(getActivity(), 11);

        // super.onStart shows the dialog, and AlertDialog only creates its buttons when shown, so
        // the styling has to come after it.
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

    private void setSeekBarColor() {
        String red, green, blue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getColor returns an ARGB int; it is formatted as a hex string and parsed back for
            // the thumb filter. Context.getColor is used from API 23, and Resources.getColor below
            // that.
            red = String.format("#%1$x", getActivity().getColor(R.color.tomato));
            green = String.format("#%1$x", getActivity().getColor(R.color.lime_green));
            blue = String.format("#%1$x", getActivity().getColor(R.color.deep_sky_blue));
        } else {
            red = String.format("#%1$x", getResources().getColor(R.color.tomato));
            green = String.format("#%1$x", getResources().getColor(R.color.lime_green));
            blue = String.format("#%1$x", getResources().getColor(R.color.deep_sky_blue));
        }

        // SRC_IN keeps the thumb's shape but replaces its pixels with the filter color.
        mRedSeekBar.getThumb().setColorFilter(Color.parseColor(red), PorterDuff.Mode.SRC_IN);
        mGreenSeekBar.getThumb().setColorFilter(Color.parseColor(green), PorterDuff.Mode.SRC_IN);
        mBlueSeekBar.getThumb().setColorFilter(Color.parseColor(blue), PorterDuff.Mode.SRC_IN);
    }

    private void setColorData() {
        // Hands ColorDataManager the color index and the three current progress values.
        ColorDataManager.putColorData(
                getActivity(),
                mColorType,
                mRedSeekBar.getProgress(),
                mGreenSeekBar.getProgress(),
                mBlueSeekBar.getProgress()
        );
    }

}
