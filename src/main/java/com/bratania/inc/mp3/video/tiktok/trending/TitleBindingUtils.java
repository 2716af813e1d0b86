/*
 * Binds a row that shows only a video's title, copying the cursor's TITLE column into R.id.title.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.database.Cursor;
import android.view.View;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

/**
 * Rows with a title only (list_4x3_title_01).
 */
public class TitleBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(View row, Cursor item) {
        setText(row, R.id.title, item, ItemsTable.TITLE);
    }
}
