/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, building an
 * expanded playlist from string-array resources, and saving a playlist, reporting each outcome by
 * broadcast. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll progress through the static is* helpers without
 * binding. The static currentPlaylist links the jobs: a successful load or expand replaces it, and
 * expand and save read it, so a load or setCurrentPlaylist must come first. Cancel requests arrive
 * in onStartCommand on the main thread and set volatile flags and loader or expander state, which
 * the worker checks after each long step.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324331_PlaylistManager extends IntentService {

    /**
     * Written only by onStartCommand on the main thread and read on the worker thread; volatile
     * makes the write visible between them.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander so onStartCommand and onDestroy can cancel an expansion from
     * the main thread while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the most recent loader; loadPlaylist and savePlaylist each replace it, so a cancel
     * reaches whichever load or save was started last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_CANCEL = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L; // One day in milliseconds.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by every job and by the static accessors; it holds the last playlist that was loaded,
     * expanded or set from outside.
     */
    private static Playlist currentPlaylist = null;

    public Audio324331_PlaylistManager() {
        super("Audio324331_PlaylistManager");
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Returns null if the file is missing, stale or unreadable, or if the loader ends cancelled or
     * failed. A failed loader gives ERROR_LOADING; for a cancelled one this method sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load() runs, so a cancel arriving in onStartCommand during
        // the load can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent loading does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With now at 100,000,000 and a timestamp of 10,000,000, age is 90,000,000,
                    // above the one-day default of 86,400,000, so the file is STALE.
                    long age = now - loader.timestamp;

                    // A max age of zero or less skips the check and accepts a file of any age; a
                    // negative age, with the timestamp later than now, counts as stale.
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The playlist is read only after the age check passes, and FRESH is left as
                    // the status, which the load branch keeps on success.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values come from setStatus, which
     * writes name(), so valueOf maps them back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast, without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVING is set before this loader replaces the field, so onDestroy sees SAVING and
            // leaves the save to finish.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast is sent, so a receiver that calls
                    // readStatus sees the new value.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then commit() writes synchronously, so the stored status is
     * already on disk before any broadcast that follows.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusName = newStatus.name();
                editor.putString(PREF_STATUS, statusName);
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers must call setStatus before this; filename and
     * playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written, even from a
     * process component that never started the service.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled; any other running or pending loader is marked CANCELLED
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService hands intents here one at a time on its worker thread, so the load, expand and
     * save branches never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name moves the
                // status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over the result: a playlist that did load
                // is dropped and CANCELLED_LOADING is broadcast as an error.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load; the status stays
                        // FRESH as set in loadPlaylist.
                        currentPlaylist = loadedPlaylist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bintent);
                    }
                    return;
                }

                // loadPlaylist returned null. EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or
                // ERROR_LOADING.
                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(EXTRA_STATUS, status.name());
                bintent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bintent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken from the shared current playlist, so a load or setCurrentPlaylist must
                // have run first or this ends in ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after expansion can name the playlist.
                String playlistID = playlistToExpand.id;

                // An absent extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four IDs.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test, so the flag is read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if (!    "".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand() runs so a cancel can reach it; id
                        // and title go to the constructor, and the lines below copy the remaining
                        // metadata.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            expander.description = playlistToExpand.description;
                            expander.source = playlistToExpand.source;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            // The four arrays are passed together, and build() turns the
                            // expander's result into the new playlist.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion, so a cancelled expansion returns before currentPlaylist
                // is replaced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(bintent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get the expansion
                    // event first and then a SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
     * effect at once on a job the worker is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; super still queues the
                // cancel intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
