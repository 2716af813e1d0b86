package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a background Service that manages loading, saving, and expanding the
 * currentPlaylist.
 * <p/>
 * The PlaylistManager receives commands in the form of Intents containing
 * action strings.
 */

public class Audio324131_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance; other components read and replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Constructs and assigns a name to this IntentService.
     * <p/>
     * {@link IntentService#IntentService(String)}
     */
    public Audio324131_PlaylistManager() {
        super("Audio324131_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Cancels a pending or running loader (unless a save is in progress) and a
     * pending or running expander.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so stopping the service does not interrupt a
        // write.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent The Intent received by the Service:
     *               <p/>
     *               action.SAVE: Save currentPlaylist to a file.
     *               action.LOAD: Load currentPlaylist from a file.
     *               action.EXPAND: Expand currentPlaylist with the tracks
     *               given by string array resources.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                Playlist loadedPlaylist = null;
                // A null or empty filename fails at once, and the error broadcast then carries no
                // filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load wins over any loaded result.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent outgoingIntent = new Intent();
                                outgoingIntent
                                        .setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = loadedPlaylist;
                                outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(outgoingIntent);
                            }
                        } else {
                            // The status extra is whatever loadPlaylist left, for example STALE or
                            // NOT_FOUND.
                            Intent outgoingIntent = new Intent();
                            outgoingIntent
                                    .setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
                            outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outgoingIntent);
                        }
                    }
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a concurrent setCurrentPlaylist does
                // not change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids must name string-array resources. A missing extra leaves 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false : intent
                            .getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the same id and name. The metadata copied below
                            // carries the rest of the playlist over to the rebuilt one.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy wins over a built result, so
                    // currentPlaylist is left unchanged.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent
                                    .setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(outgoingIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The playlistLoader loads the playlist from the given file.
     *
     * @param filename the filename to load the playlist from
     * @param maxAgeMillis the maximum age of the file in milliseconds - if the file is
     *            older than this age, the status is set to STALE and null is
     *            returned; zero or less means no limit
     * @return the new Playlist loaded from the file, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus resultStatus;
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With the one-day default, a file saved 25 hours ago has an age of 90,000,000
                    // ms and is STALE. A timestamp in the future gives a negative age, which is
                    // also STALE unless maxAgeMillis is zero or less.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, null is returned and the status is left as it was.
                return playlist;
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(resultStatus);
        }
        return playlist;
    }

    /**
     * The playlistLoader saves the playlist to the given file.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // playlistLoader now holds the saving storage, and onDestroy leaves it running while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(outgoingIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Handles the cancel action right away by cancelling the loader and the
     * expander and stopping the Service.
     *
     * @param intent the Intent that started the Service
     * @param flags additional data about the start request
     * @param startId a unique id for this start request
     * @return the result of IntentService#onStartCommand
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread as soon as CANCEL arrives, while any job on the
                // worker thread sees these flags. The CANCEL intent itself is still queued by
                // super.onStartCommand and does nothing in onHandleIntent.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Sets the status of a PlaylistManager in progress.
     *
     * @param stat the new status value to set
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        // The status is stored in shared preferences so that the static helpers can read it from
        // any Context without binding to the service.
        SharedPreferences sharedPrefs = getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Given the current status and filename, broadcast an error message.
     *
     * @param filename the filename used for a LOAD or SAVE
     * @param playlistId the id used for an EXPAND
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.ERROR");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so callers must call setStatus before
        // broadcastError.
        outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            outgoingIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(outgoingIntent);
    }

    /**
     * Gets the saved status of the currentPlaylist.
     *
     * @param ctx the Context from which to get the shared preferences
     * @return the PlaylistStatus that has been saved
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager",
                Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN.
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException; renaming a constant breaks values already stored.
            stat = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Returns whether the currentPlaylist is being expanded by the
     * PlaylistManager.
     *
     * @param ctx the Context from which to get the shared preferences
     * @return true if the current status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the currentPlaylist is being loaded or expanded by the
     * PlaylistManager.
     *
     * @param ctx the Context from which to get the shared preferences
     * @return true if the current status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the currentPlaylist is being saved or expanded by the
     * PlaylistManager.
     *
     * @param ctx the Context from which to get the shared preferences
     * @return true if the current status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This replaces the playlist without changing the stored status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
