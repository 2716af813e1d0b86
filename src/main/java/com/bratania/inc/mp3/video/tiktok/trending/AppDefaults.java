package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;

/**
 * The app's label, used as the share text when nothing is playing.
 */
public final class AppDefaults {

    /** The string resource of the app's label. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return labelId != 0 ? context.getString(labelId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
