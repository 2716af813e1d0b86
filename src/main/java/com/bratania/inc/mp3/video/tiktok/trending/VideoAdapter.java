/*
 * A RecyclerView adapter over a cursor of ItemsTable rows. Rows change only through swapCursor,
 * which closes the cursor it replaces, so the adapter owns every cursor it is given. Binding moves
 * the cursor to the row, lets the activity's ItemBindingUtils fill in the texts, sets a flat
 * placeholder sized to the aspect ratio and starts one thread for each thumbnail. A tag on the
 * ImageView decides whether a picture that arrives late still belongs to that view.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The videos of a screen's feed, one row layout each. The screen's ItemBindingUtils binds the
 * texts; the thumbnail keeps the given aspect ("W:H") until the picture is loaded. A tap opens
 * the video's watch page.
 */
class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private final YouTubeActivityBase activity;
    private final int itemLayoutId;
    private final int aspectWidth;
    private final int aspectHeight;
    /**
     * Null until the first swapCursor, and null again after swapCursor(null).
     */
    private Cursor cursor;

    VideoAdapter(YouTubeActivityBase activity, int itemLayoutId, String aspectRatio) {
        this.activity = activity;
        this.itemLayoutId = itemLayoutId;
        // "16:9" gives 16 and 9; a ratio without a colon, or with parts that are not numbers,
        // throws here.
        String[] sides = aspectRatio.split(":");
        aspectWidth = Integer.parseInt(sides[0]);
        aspectHeight = Integer.parseInt(sides[1]);
    }

    /** Shows the rows of a new cursor and closes the old one. */
    void swapCursor(Cursor newCursor) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = newCursor;
        // Rows are not compared, so every visible row is bound again.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor means zero rows, so no binding can happen before a cursor is set.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(itemLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION while a row is being removed; moveToPosition
                // then fails and the tap is ignored.
                if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow(ItemsTable.VIDEO_ID));
                    // The watch URL is sent as an ACTION_VIEW intent, so whichever app handles
                    // that URL shows the video.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This runs only when getItemCount is above 0, so the cursor is set here.
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bind(holder.itemView, cursor);
        ShapeDrawable placeholder = new ShapeDrawable();
        // The intrinsic size carries only the ratio, such as 16 by 9, which the ImageView scales
        // to its bounds.
        placeholder.setIntrinsicWidth(aspectWidth);
        placeholder.setIntrinsicHeight(aspectHeight);
        placeholder.getPaint().setColor(0xFF9E9E9E);
        // The placeholder replaces any bitmap left over from the video the recycled row showed
        // before.
        holder.thumbnail.setImageDrawable(placeholder);
        loadThumbnail(holder.thumbnail, cursor.getString(cursor.getColumnIndexOrThrow(ItemsTable.THUMBNAIL_URL)));
    }

    /** Fetches the picture off the main thread; it is shown if the view still shows that video. */
    private static void loadThumbnail(final ImageView view, final String url) {
        // The tag records which URL this view is now waiting for; binding a recycled view again
        // overwrites it.
        view.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Views may be touched only on the main thread, so the bitmap is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // decodeStream gives null for data that is not an image. If the tag no
                            // longer matches, the view was bound to another video in the meantime,
                            // and the old picture is dropped.
                            if (bitmap != null && url.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    // No picture: the placeholder stays.
                }
            }
        }).start();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once for each holder, not on every bind.
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }
}
