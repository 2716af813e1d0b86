package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it loads no ad and leaves the screens'
 * contentAdLayout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would ask for a fresh ad when a screen comes back; there is none to ask for. */
    public static void requestNewAd() {
    }
}
