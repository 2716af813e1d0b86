/*
 * Fills a list row from the cursor's current row: title and description go through setText, and
 * the published time is turned into a localized date.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * List rows with title, description and date (list_4x3_title_desc_date_01).
 */
public class GridNoneBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(View row, Cursor item) {
        setText(row, R.id.title, item, ItemsTable.TITLE);
        setText(row, R.id.description, item, ItemsTable.DESCRIPTION);
        // The date part of the ISO-8601 time, shown in the device's date format.
        String published = item.getString(item.getColumnIndexOrThrow(ItemsTable.PUBLISHED_AT));
        try {
            // parse(String) reads only the leading year-month-day and ignores the rest, so an
            // ISO-8601 value with a "T" and clock time still parses; the output uses the device's
            // default locale and the default date style.
            published = DateFormat.getDateInstance().format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(published));
        } catch (ParseException e) {
            // Not a date: shown as it is.
        }
        ((TextView) row.findViewById(R.id.date)).setText(published);
    }
}
