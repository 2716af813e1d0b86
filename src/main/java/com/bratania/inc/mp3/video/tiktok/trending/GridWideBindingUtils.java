/*
 * Binds only the title column into a wide grid cell; this method sets no image.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.database.Cursor;
import android.view.View;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

/**
 * Wide grid cells: the thumbnail with the title under it (grid_wide_01).
 */
public class GridWideBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(View row, Cursor item) {
        setText(row, R.id.title, item, ItemsTable.TITLE);
    }
}
