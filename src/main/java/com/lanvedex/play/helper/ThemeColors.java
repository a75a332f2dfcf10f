package com.lanvedex.play.helper;

import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The app's colours, built from the two colours chosen in settings.
 */
public class ThemeColors {

    /**
     * [0] primary ("primario": action bar, navigation bar, snackbars), [1] secondary
     * ("secundario": list rows), [2] primary lightened, [3] secondary darkened, [4] primary
     * darkened (status bar).
     */
    public static int[] getColors(SharedPreferences prefs) {
        int primary = prefs.getInt("primario", -0xd5ad42);
        int secondary = prefs.getInt("secundario", -0xd8d5c8);
        int[] colors = new int[5];
        colors[0] = primary;
        colors[1] = secondary;
        colors[2] = lighten(primary, 0.3f);
        colors[3] = darken(secondary, 0.8f);
        colors[4] = darken(primary, 0.8f);
        return colors;
    }

    // each channel times factor, alpha kept
    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    // each channel moved the given fraction of the way to white, alpha kept
    public static int lighten(int color, float fraction) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * fraction),
                (int) (Color.green(color) + (255 - Color.green(color)) * fraction),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * fraction));
    }
}
