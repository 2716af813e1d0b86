/*
 * Runs playlist loading, expanding and saving as queued background requests, each started by an
 * intent whose action picks the job and whose extras carry the file name, age limit and
 * string-array resource ids. Each job moves a status through setStatus, which keeps it in a field
 * and also persists it in shared preferences, so the static readStatus helpers can answer without
 * a service instance. Results go out as broadcasts, and a loaded or expanded playlist is kept in a
 * static cache that EXPAND and SAVE read, so both need a prior LOAD or setCurrentPlaylist. CANCEL
 * is handled in onStartCommand on the main thread, where it flags the running loader and expander
 * instead of waiting in the queue.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324337_PlaylistManager extends IntentService {
    private static final String PREFS_FILE_NAME = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default for EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    public static final String ACTION_LOAD = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_SAVED_BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR_BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so a status must be set before they are called.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
     * onHandleIntent runs on the worker thread. loadTask also holds the loader used by a save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * any later LOAD or EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist cachedPlaylist;

    public Audio324337_PlaylistManager() {
        // The name passed to the base class names its worker thread.
        super("Audio324337_PlaylistManager");
        // UNKNOWN is held only in memory here; nothing is persisted until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns null without touching the status when the read is cancelled inside the loader, so
     * it stays at LOADING; a failure inside it gives ERROR_LOADING. A maxAge of zero or less turns
     * off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the load, so the age is measured from when this request started
                // reading.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loadTask.isCancelled() || loadTask.isFailed())
                    return (null);
                long age = now - loadTask.timestamp;
                // A timestamp in the future, giving a negative age, also counts as stale. Example:
                // with the default maxAge of 86,400,000 and a file stamped 90,000,000 ms before
                // now, age exceeds maxAge and STALE is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }
                playlist = loadTask.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
            ps = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return (ps);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays true unless save returns normally, so invalid arguments and an IOException
        // both end in ERROR_SAVING and an error broadcast.
        boolean failed = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing and takes over loadTask; while the
            // status is SAVING, onDestroy leaves it unflagged.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    failed = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is also persisted so other components can query it through readStatus().
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                // commit() blocks until the value is written; every setStatus call here runs on
                // the worker thread.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so the status set just before this call tells receivers which step
        // failed.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * These helpers read the persisted status, so any component with a context can use them, and
     * they reflect the last job even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is left alone so destroying the service does not flag a save in
        // progress; a loader for reading is flagged by setting its state directly.
        if (status != PlaylistStatus.SAVING &&
                loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and
        // SAVE sent in that order run in that order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before broadcasting, so receivers can call
                            // getCurrentPlaylist() straight away.
                            cachedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // A null result without cancellation comes from a status such as STALE,
                        // NOT_FOUND or ERROR_LOADING; the status extra tells receivers which.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename fails without any read being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding works only on a playlist already held in the static cache, from an
                // earlier LOAD or from setCurrentPlaylist(). Without one it fails at once.
                Playlist original = cachedPlaylist;
                String originalId = null;
                if (original != null)
                    originalId = original.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfter = false;
                // Each id defaults to 0 when absent and must name a string-array resource;
                // getStringArray throws Resources.NotFoundException for an id it cannot find, and
                // nothing here catches it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saveAfter may still be true and
                // savePlaylist then reports ERROR_SAVING; an empty filename turns saving off.
                if (!"".equals(filename))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a CANCEL handled earlier stops the
                // expansion before it starts.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descs = resources.getStringArray(descsId);
                            String[] tracktypes = resources.getStringArray(trackTypesId);
                            expandTask.createdAt = original.createdAt;
                            expandTask.expiresAt = original.expiresAt;
                            expandTask.updatedAt = original.updatedAt;
                            expandTask.fetchedAt = original.fetchedAt;
                            playlist = expandTask.expand(files, titles, descs, tracktypes).build();
                        }
                    }
                }
                // A CANCEL during expand() makes the expander report cancelled here, and the built
                // playlist is dropped without replacing the cache.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache takes the expanded playlist before the broadcast, which
                        // carries the new playlist's id.
                        cachedPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(i);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED before
                    // the SAVED or error broadcast.
                    if (saveAfter)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is cached; with nothing cached, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cachedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do: the cancel already took effect in onStartCommand, and this queued
                // copy only runs once the request it cancelled has finished.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as the intent arrives, ahead of the worker queue, so a CANCEL
        // reaches the task onHandleIntent is running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stopping the service leads to onDestroy, which flags any task still pending or
                // running.
                stopSelf();
            }
        }
        // The intent still goes to the base class, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
