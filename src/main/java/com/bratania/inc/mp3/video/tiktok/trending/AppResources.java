package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * Resource arrays that the app's own views read.
 */
public final class AppResources {

    /** The attribute arrays of the custom views, in the index order that each view reads. */
    public static final class AspectRatioStyleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
