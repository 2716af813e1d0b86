/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome with a broadcast intent, and records the latest status in private shared
 * preferences so other components can query it through the static readers. A load reads a named
 * file and rejects it when it is older than a maximum age. An expand builds a new playlist from
 * the current one plus four string-array resources, and can then save it. The loaded or expanded
 * result goes into a static field shared by every instance, which save and expand later read. A
 * cancel request is acted on in onStartCommand, before it is queued, by flagging the service and
 * any pending loader or expander.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324130_PlaylistManager extends IntentService
{
    /**
     * Passed to the IntentService constructor as the name of its worker thread.
     */
    private static final String WORKER_THREAD_NAME                  = "Audio324130_PlaylistManager";
    /**
     * Private preferences file holding the last status under the key "STATUS", written by
     * setStatus and read by readStatus.
     */
    private static final String PREFERENCES_FILE_NAME               = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager";

    /**
     * Request actions; LOAD, EXPAND and SAVE run in onHandleIntent, while CANCEL is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD                         = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                       = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                         = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                       = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent by sendBroadcast, each with CATEGORY_DEFAULT; the error broadcast always
     * carries EXTRA_STATUS.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED          = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED      = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED        = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED           = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_OPERATION_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.Audio324130.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                      = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                        = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID                   = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with a default of one day; a value of zero or less turns the age check in loadPlaylist
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS          = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the string arrays used by an expand; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID                  = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand request also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; replaced after a successful load or
     * expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Volatile because the worker thread writes it while onDestroy reads it on another thread; it
     * mirrors the value written to preferences.
     */
    private volatile PlaylistStatus status              = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so later load and expand requests handled by
     * this same instance also end as cancelled.
     */
    private volatile boolean      cancelled             = false;
    /**
     * Holds the loader for both loads and saves, so onStartCommand and onDestroy can mark
     * whichever is in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader   pendingLoad   = null;


    /**
     * Kept after an expand finishes, so its cancelled state is still checked by later load
     * requests in this instance.
     */
    private volatile Playlist.PlaylistExpander pendingExpand = null;







    /**
     * Android creates services through a public no-argument constructor, so the thread name is
     * supplied here.
     */
    public Audio324130_PlaylistManager()
    {
        super(WORKER_THREAD_NAME);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough; otherwise returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled without an exception,
     * status stays as the caller left it and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist newPlaylist = null;

        this.pendingLoad = new Playlist.PlaylistLoader();

        if (this.pendingLoad != null)
        {
            try
            {
                // The clock is read before loading, so the time spent in load is not counted in
                // the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                this.pendingLoad.load(this, filename);
                // A cancelled loader leaves the status untouched, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if ((pendingLoad.isCancelled()) || (pendingLoad.isFailed()))
                {
                    if (pendingLoad.isFailed())
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms in the
                    // past, the age exceeds the limit and the result is STALE; a timestamp in the
                    // future gives a negative age, which is also STALE.
                    long fileAgeMillisecs = currentTimeMillisecs - this.pendingLoad.timestamp;
                    if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs)))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    }
                    else
                    {
                        // Reading the contents happens only after the timestamp check passes, so a
                        // stale file is never read.
                        newPlaylist = this.pendingLoad.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException notFoundException)
            {
                // FileNotFoundException is a subclass of IOException, so this clause must stay
                // above the general one to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Returns UNKNOWN when nothing is stored yet; valueOf throws
                // IllegalArgumentException if the stored text matches no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio324130_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, and the file is not touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || (filename.equals("")))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that does the writing; storing it in pendingLoad
            // lets onDestroy see that a save is underway.
            this.pendingLoad = new Playlist.PlaylistLoader(playlist);
            if (this.pendingLoad == null)
            {
            }
            else
            {
                try
                {
                    this.pendingLoad.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(Audio324130_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }


    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first so a following broadcastError reports this status.
        this.status = newStatus;

        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast sent after this call.
                editor.commit();
            }
        }
    }


    /**
     * Callers must call setStatus first, because the broadcast reports the current status field;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(Audio324130_PlaylistManager.BROADCAST_ACTION_PLAYLIST_OPERATION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(resultIntent);
    }


    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status rather than an instance field, so any component can check it
        // without a reference to the service.
        return (Audio324130_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio324130_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio324130_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so stopping the service does not mark a save as
        // cancelled; a load in progress is.
        if (this.status != PlaylistStatus.SAVING)
        {
            if ((this.pendingLoad != null) && ((this.pendingLoad.isPending()) || (this.pendingLoad.isRunning())))
            {
                this.pendingLoad.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander that is still pending or running is always cancelled, whatever the status.
        if ((this.pendingExpand != null) && ((this.pendingExpand.isPending()) || (this.pendingExpand.isRunning())))
        {
            this.pendingExpand.cancel();
        }

        super.onDestroy();
    }


    // The manager can only handle a single asynchronous operation - expanding, loading, or saving -
    // and performs the operations on a single separate thread, so we don't have to cope with parallel
    // or throttling requests.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened
                // to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000); // a day
                if ((filename == null) || (filename.equals("")))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    Playlist loaded = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if ((this.cancelled) || ((this.pendingLoad != null) && (this.pendingLoad.isCancelled())) || ((this.pendingExpand != null) && (this.pendingExpand.isCancelled())))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (loaded == null)
                    {
                        // Carries the status that loadPlaylist recorded, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                    else
                    {
                        if (loaded != null)
                        {
                            // Broadcast that the playlist was loaded.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist get the new one; the recorded status
                            // stays FRESH.
                            Audio324130_PlaylistManager.currentPlaylist = loaded;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                }
            }


            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is recorded before any work so isExpanding and the other readers
                // report it during the expand.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist initialPlaylist = Audio324130_PlaylistManager.currentPlaylist;
                if (initialPlaylist != null)
                {
                    String id = initialPlaylist.id;

                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; if the flag
                    // is true, savePlaylist then records ERROR_SAVING.
                    boolean doSaveAfterExpanding = !"".equals(expandedFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // An earlier cancel ends the request before any resources are read; the error
                    // broadcast carries the playlist ID.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else if (initialPlaylist == null)
                    {

                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new expander starts from the current playlist's ID and title,
                            // and the following lines carry over its other fields.
                            this.pendingExpand = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (this.pendingExpand != null)
                            {
                                String[] fileUris = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descrsArrayResId);
                                String[] types = resources.getStringArray(typesArrayResId);

                                // Copy the remaining fields of the initial playlist
                                this.pendingExpand.metadata = initialPlaylist.metadata;
                                this.pendingExpand.options = initialPlaylist.options;
                                this.pendingExpand.settings = initialPlaylist.settings;
                                this.pendingExpand.extras = initialPlaylist.extras;

                                // The four arrays are read from resources and handed to the
                                // expander, and the built playlist becomes the expand result.
                                expandedPlaylist = this.pendingExpand.expand(fileUris, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((this.pendingExpand != null) && (this.pendingExpand.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            // Broadcast that the playlist was expanded.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, which carries
                            // the new playlist's ID.
                            Audio324130_PlaylistManager.currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        }

                        // Saving follows the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSaveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    }
                }
                else
                {
                    // There is no current playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is null or empty.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audio324130_PlaylistManager.currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, so it can flag work that the worker thread is still
        // doing; stopSelf then leads to onDestroy.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (pendingLoad != null)
            {
                this.pendingLoad.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.pendingExpand != null)
            {
                this.pendingExpand.cancel();
            }
            stopSelf();
        }

        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
