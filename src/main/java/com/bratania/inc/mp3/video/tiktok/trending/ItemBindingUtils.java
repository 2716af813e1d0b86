package com.bratania.inc.mp3.video.tiktok.trending;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

/**
 * Binds a stored video (the cursor's current row of YouTubeContract.ItemsTable) to the text views
 * of a video screen's row layout. VideoAdapter loads the row's thumbnail.
 */
public abstract class ItemBindingUtils {

    public abstract void bind(View row, Cursor item);

    protected static void setText(View row, int viewId, Cursor item, String column) {
        ((TextView) row.findViewById(viewId)).setText(item.getString(item.getColumnIndexOrThrow(column)));
    }
}
