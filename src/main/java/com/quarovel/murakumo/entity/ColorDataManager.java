/*
 * Resolves and stores theme colors as hex strings in the default shared preferences, keyed by a
 * numeric color type from 1 to 11. getColorData builds a default from the color resource for the
 * type and returns the stored string when one exists, else that default. Types outside 1 to 11 get
 * a null default. The two putColorData overloads overwrite the stored string, one from scaled RGB
 * components and one from a ready-made string. The dialogs pass the result straight to
 * Color.parseColor.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quarovel.murakumo.R;
import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;

public class ColorDataManager implements Constants {

    /**
     * Suppresses the warning for the pre-M branch, which uses Resources.getColor(int), deprecated
     * since API 23.
     */
    @SuppressWarnings("deprecation")
    public static String getColorData(Context context, int colorType) {
        String defaultColor = null;
        // Context.getColor exists only from API 23; older devices read the same resources through
        // Resources, so each type yields the same default on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (colorType) {
                case 1:
                    // The color int prints as unsigned hex including its alpha byte, so opaque
                    // white 0xFFFFFFFF becomes "#ffffffff", an #AARRGGBB string that
                    // Color.parseColor accepts.
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_action_bar));
                    break;
                case 2:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_title));
                    break;
                case 3:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_menu_icon));
                    break;
                case 4:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_tab));
                    break;
                case 5:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_tab_icon));
                    break;
                case 6:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_tab_title));
                    break;
                case 7:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_tab_indicator));
                    break;
                case 8:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_accent));
                    break;
                // Type 9 is the primary text color, 10 the secondary text color and 11 the
                // background, the three the dialogs read.
                case 9:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_primary_text));
                    break;
                case 10:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_secondary_text));
                    break;
                case 11:
                    defaultColor = String.format("#%1$x", context.getColor(R.color.default_background));
                    break;
                // An unknown type leaves the default null, so the result is null unless a string
                // was stored under that type.
                default:
            }
        } else {
            switch (colorType) {
                case 1:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_action_bar));
                    break;
                case 2:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_title));
                    break;
                case 3:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_menu_icon));
                    break;
                case 4:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_tab));
                    break;
                case 5:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_tab_icon));
                    break;
                case 6:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_tab_title));
                    break;
                case 7:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_tab_indicator));
                    break;
                case 8:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_accent));
                    break;
                case 9:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_primary_text));
                    break;
                case 10:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_secondary_text));
                    break;
                case 11:
                    defaultColor = String.format("#%1$x",
                            context.getResources().getColor(R.color.default_background));
                    break;
                default:
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the prefix plus the type number, e.g. type 9 reads key_color_type_9; a stored
        // string takes precedence over the resource default.
        return sp.getString("key_color_type_" + colorType, defaultColor);
    }

    public static void putColorData(Context context, int colorType, int red, int green, int blue) {
        // Each component is multiplied by 5, so inputs 0 to 51 cover 0 to 255: red 51, green 20
        // and blue 0 give "#ff6400". An input above 51 yields three hex digits for that component,
        // and the result no longer has the #RRGGBB shape.
        String value = String.format("#%02x%02x%02x", red * 5, green * 5, blue * 5);
        Logger.d("colorString: " + value);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("key_color_type_" + colorType, value);
        editor.apply();
    }

    /**
     * Stores the string unchanged and unchecked; getColorData later returns it as is.
     */
    public static void putColorData(Context context, int colorType, String colorString) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("key_color_type_" + colorType, colorString);
        editor.apply();
    }

}
