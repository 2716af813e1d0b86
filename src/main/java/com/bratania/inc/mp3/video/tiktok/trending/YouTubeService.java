/*
 * Runs one feed refresh per queued intent on the IntentService worker thread. It reads a channel
 * id and URL from the extras, broadcasts a starting action, stamps the channel's refresh date in
 * shared preferences and checks connectivity. It then hands the URL to the YouTubeFeedLoader
 * method chosen by the URL's last path segment, which writes through the content resolver.
 * Failures become toasts posted to a Handler made in onCreate. After a successful fetch it can
 * prune the channel's older items, and it broadcasts a processed action once the static request
 * counter is back at zero.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {

    /**
     * Count of requests in progress, raised after the starting broadcast and lowered after the
     * fetch; the processed broadcast is sent only when it returns to 0.
     */
    private static int activeRequests = 0;

    private long channelId = -1;
    private String feedUrl = "";
    private Handler handler = null;

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * onHandleIntent runs on a worker thread, so toasts go through the main-thread handler; while
     * handler is still null the message is dropped.
     */
    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built with no looper binds to the current thread's looper, and onCreate runs
        // on the main thread, so posted toasts show there.
        handler = new Handler();
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        feedUrl = "";

        // With no extras the intent does nothing: no broadcasts, no date stamp and no counter
        // change.
        if (extras != null) {
            // getLong yields 0 when the key is absent.
            channelId = extras.getLong("CHANNEL_ID");
            feedUrl = extras.getString("URL");

            Intent startingIntent = new Intent();
            startingIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.intent.action.FEED_STARTING");
            startingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startingIntent.putExtra("URL", feedUrl);
            startingIntent.putExtra("STARTING", true);

            // Sent before any work, with STARTING true and the URL, so receivers learn a refresh
            // has begun.
            sendBroadcast(startingIntent);

            ++activeRequests;

            // The date is stored under the channel id before fetching, and the same string is the
            // cutoff in the later delete.
            String today = DateUtils.getRefreshDate();
            String channelIdString = String.valueOf(channelId);
            SharedPreferences sp = getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.YouTubeRefreshDates", Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putString(channelIdString, today);
                    editor.commit();
                }
            }

            ContentResolver contentResolver = getContentResolver();

            boolean result = false;

            // A reachability probe runs first. If it fails, the fallback network check is used
            // only when ACCESS_NETWORK_STATE is granted, and that permission is looked up once and
            // kept in NetworkUtils' static fields.
            if (NetworkUtils.isReachable("http://www.youtube.com/")) {
                result = true;
            } else {
                if (!NetworkUtils.networkChecked) {
                    Context context = getApplicationContext();
                    int permNetworkState = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

                    NetworkUtils.hasNetworkPermission = (permNetworkState == PackageManager.PERMISSION_GRANTED);
                    NetworkUtils.networkChecked = true;
                }

                if (NetworkUtils.hasNetworkPermission) {
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        result = true;
                    }
                }
            }

            if (result) {
                YouTubeFeedLoader loader = new YouTubeFeedLoader(this);

                // From here result means the feed was parsed; it stays false for a null or empty
                // URL, a loader with no context or a null Uri.
                result = false;
                if (feedUrl != null && !feedUrl.equals("") && loader.context != null) {
                    Uri uri = Uri.parse(feedUrl);

                    if (uri != null) {
                        // The last path segment of the API URL selects the kind of feed
                        int feedType = -1;
                        String lastPathSegment = uri.getLastPathSegment();

                        // For example, a URL whose path ends in /playlistItems yields type 1 and
                        // parsePlaylistItems; any other segment leaves -1, so the default branch
                        // records ERROR_FEED_TYPE.
                        if (lastPathSegment != null && !lastPathSegment.equals("")) {
                            if (lastPathSegment.equals("channels")) {
                                feedType = 0;
                            } else if (lastPathSegment.equals("playlistItems")) {
                                feedType = 1;
                            } else if (lastPathSegment.equals("search")) {
                                feedType = 2;
                            }
                        }

                        switch (feedType) {
                            case 0:
                                result = loader.parseChannels(uri, channelId, contentResolver);
                                break;
                            case 1:
                                result = loader.parsePlaylistItems(uri, channelId, contentResolver);
                                break;
                            case 2:
                                result = loader.parseSearch(uri, channelId, contentResolver);
                                break;
                            default:
                                loader.setError(YouTubeFeedLoader.ERROR_FEED_TYPE);
                                result = false;
                                break;
                        }
                    }
                }

                // Any false result, including one where no parser ran, shows the loader's
                // errorMessage.
                if (!result) {
                    showToast(loader.errorMessage);
                }
            } else {
                String message = this.getString(R.string.no_data_connection);

                showToast(message);
            }

            // Lowered whether the fetch succeeded or not, so the count only tracks requests in
            // flight.
            --activeRequests;

            // Pruning is opt-in per intent and defaults to false; it runs only together with a
            // successful fetch.
            boolean deleteRemovedItems = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);

            if (deleteRemovedItems && result) {
                // After a fetch that succeeded, removes this channel's items whose last_update is
                // earlier than today's refresh date.
                String where = "channel_id= ? AND last_update < ?";
                String[] whereArgs = {channelIdString, today};

                contentResolver.delete(YouTubeContract.ItemsTable.CONTENT_URI, where, whereArgs);
            }

            // The processed broadcast carries STARTING false and the same URL, and is skipped
            // while any other request is still counted.
            if (activeRequests == 0) {
                Intent processedIntent = new Intent();
                processedIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.intent.action.FEED_PROCESSED");
                processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                processedIntent.putExtra("URL", feedUrl);
                processedIntent.putExtra("STARTING", false);

                sendBroadcast(processedIntent);
            }
        }
    }

    /**
     * Being a static nested class, it holds no reference to the service, only to an application
     * context.
     */
    private static final class ToastRunnable implements Runnable {

        private final String message;
        private final Context context;

        public ToastRunnable(final String message, final Context context) {
            this.message = message;
            // The application context outlives the service, so a toast posted just before the
            // service stops can still be shown.
            this.context = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
