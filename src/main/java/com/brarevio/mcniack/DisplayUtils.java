package com.brarevio.mcniack;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The column setting and the display width that ColumnGridLayoutManager works from.
 */
public final class DisplayUtils {
    /** Key of the column adjustment setting in the default shared preferences; on when unset. */
    public static final String KEY_ADJUST_COLUMNS = "adjust_columns";

    private DisplayUtils() {
    }

    public static boolean isColumnAdjustEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADJUST_COLUMNS, true);
    }

    /** The width that a minimum span count is chosen for: the display's shorter side in pixels. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side gives the same width in portrait and landscape: 1080 for a 1080 x 1920
        // display either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
