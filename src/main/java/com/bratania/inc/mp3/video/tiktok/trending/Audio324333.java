/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads for the rows. The playlist comes
 * either straight from resource arrays or, when it can be expanded, from
 * Audio324333_PlaylistManager, which loads or expands it in the background and answers with
 * broadcasts that replace the playlist field and hand it to the player. Player broadcasts and a
 * one-second progress runnable keep the seek bar, times, title and play/pause buttons in step, and
 * CacheSyncTask brings cache states in line with the player whenever the list or the cache
 * connection changes. Shuffle and repeat modes live in shared preferences, and row context menus
 * start downloads, sharing, track info dialogs and requests to set a track as a ringtone,
 * notification or alarm sound once the needed permissions are granted. Services and receivers are
 * bound and registered in onStart and released in onStop.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row and context-menu listener of
 * its PlaylistAdapter, which refreshList creates with this activity passed in those roles. The two
 * service connections, four receivers and dialog callbacks read and write the same fields, so a
 * change to one path's state is seen by the others.
 */
public class Audio324333 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemActionListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean mediaScannerReady = true;
    /**
     * Used by isParentReachable, which asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    /**
     * onCreate finds it and sets its layout manager; the receivers, syncCache and playTrack call
     * getAdapter on it without a null check, so they rely on onCreate having found R.id.recycler
     * first.
     */
    protected RecyclerView recyclerView;
    /**
     * Texts of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The list this screen shows. onCreate builds it from resources, or PlaylistManagerReceiver
     * replaces it after a load or expansion; onServiceConnected may swap it for the service's own
     * instance, so both then share one object and its current index.
     */
    private Playlist playlist;

    /**
     * A ringtone, notification or alarm request (codes 1, 2, 3) and the row index it was made for,
     * kept while a permission dialog or the system settings screen is open; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The refresh menu item, present only while needRefresh is true; showRefreshAction swaps its
     * action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it and onSaveInstanceState carries it across recreation.
     */
    private boolean startProgressPending = false;
    /**
     * Set when the playlist can be expanded, which keeps the refresh item in the options menu.
     */
    private boolean needRefresh = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gate the context menu entries; onContextItemSelected checks them again before acting on
     * groups 1 to 4.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean showShareItem = true;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and when restored as true it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo = false;

    /**
     * A single Toast that showToast reuses.
     */
    private Toast toast = null;
    /**
     * Starts at -1 and onCreate replaces it with AppDefaults.getLabelId(this); it is then handed
     * to AppDefaults.getLabel when share text falls back to the app's label.
     */
    int accentColor = -1;
    private String statusText;
    /**
     * ringColor tints the main controls and an active shuffle or repeat indicator; themeColor
     * tints the inactive indicators. Both keep this starting value until applyThemeColor runs at
     * the end of onCreate.
     */
    private int ringColor = -536870913;
    private int themeColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true when playerConnection connects; bindPending is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is still on its
     * way and onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Connection to the player service. On connect it takes the service object from the binder,
     * redraws the seek bar, hands over or adopts the playlist and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service; any other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handover below, so while the service holds no playlist yet
            // isPlayingThisPlaylist is false and the seek bar stays disabled here.
            updateSeekBar();

            // A paused track makes the current time blink, as the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks gets this screen's list, with autoplay switched off so
                // nothing starts by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one and goes to the adapter, so the rows show the service's current
                    // index and state. A different playlist in the service is left alone.
                    playlist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }

                // Starts the first row once the service exists; refreshList clears the same flag
                // when it can start playback itself.
                if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences rather than from the
            // service's playlist.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service; on connect it reads this screen's cache file and calls
     * syncCache, which needs both this service and the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache is read from this screen's file before any item state is queried.
            cacheService.loadCache("Audio324333_cache.dat");
            // cacheLoader is what syncCache passes to the adapter through setCache.
            cacheLoader = cacheService;
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference after a disconnect; only the flag and cacheLoader
            // are cleared.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time view to make it blink
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time label's visibility; stopTimeBlink makes it visible
            // when blinking stops.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });


    /**
     * The visibility the blink runnable applies next; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo and
     * onPrepareDialog post their dialog work to it.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * The track whose info is being fetched. Context menu group 6 sets it before showing dialog 3,
     * and onSaveInstanceState stores it as a Parcelable so the fetch can resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; dialog 3's cancel listener and onDestroy cancel it, and a PENDING
     * status tells PlaylistManagerReceiver to show dialog 3 again.
     */
    InfoLoadTask infoTask;
    /**
     * Carried across recreation and compared by isNewUrl; a live stream whose URI equals it gets
     * its dialog without a fetch.
     */
    volatile String lastFailedUrl;
    /**
     * Asks for the first track to start once the list and the service are both there; onCreate
     * sets it to false.
     */
    private boolean autoplayPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track arrays describe a list the manager must expand. It decides between the
     * manager path and the resource path in onCreate, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    private boolean configRetained;
    private AudioCache cacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The one sync task kept; syncCache cancels it before starting another.
     */
    private CacheSyncTask cacheSyncTask;
    private View infoView;
    /**
     * Vertical scroll of the info dialog's text, saved in onSaveInstanceState and reapplied after
     * onPrepareDialog fills the views.
     */
    int infoScrollY;

    /**
     * Receives the player's state, position, text, track and error broadcasts that onStart
     * registers it for.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service plays another playlist are dropped, so a different
            // list's playback does not move these controls.
            if (! isPlayingThisPlaylist()) return;

            if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no constant, so the service must
                // send an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    // A new track is loading: the title comes from the service, the pause button
                    // shows and the position restarts at zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it may have to be found again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is cleared after a stop unless it currently shows the no_track
                        // text. For example "Song A" becomes empty, while no_track stays on
                        // screen.
                        if (statusText != null  &&  ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state broadcast ends by redrawing all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the seek bar and time text; while the seek bar has
                // not been found it is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");

                // A non-empty text is replaced by "" while the service is stopped and the title is
                // not no_track; a null or empty text becomes no_track. For example, stopped with
                // title "Song A" and text "Song B" shows an empty title, while playing it shows
                // "Song B".
                if (text != null  &&  text.length() != 0) {
                    if (audioService != null  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            &&  statusText != null  &&  ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String errorText = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Any cache status change redraws every row, whichever item changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly, so syncCache sets
     * activity before execute. It clears stale downloaded flags, starts queued downloads and maps
     * the player's state onto the current row's cache status, returning a Boolean that says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324333 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isChanged = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null  ||  activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return new Boolean(isChanged);
            }

            // When CacheSettings.isCacheAvailable() is false every downloaded flag found is
            // cleared; when true, only those whose file is missing.
            boolean autoCleanup = CacheSettings.isCacheAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                boolean isSamePlaylist = activity.playlist.isSameAs(audioServicePlaylist);
                // When the service plays another playlist, currentItem is AudioItem.empty() and
                // isSamePlaylist is false, so the block at the end of the loop is skipped for
                // every row.
                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                // Checking isCancelled on each pass lets syncCache or onStop end a running loop
                // between items.
                for (int i = 0;  i < count  &&  ! isCancelled();  i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentItem);

                    if (activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // A row marked downloaded keeps the mark only if the cache is available
                        // and its file exists. For example, a deleted file with the cache
                        // available gets setDownloaded(uri, false) and isChanged becomes true.
                        if (cacheItem.downloaded  &&  ! (autoCleanup  &&  activity.isCachedFileAvailable(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            isChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued rows start a download when auto download is on, unless the item
                        // cannot be cached or is live; the two false flags match the plain
                        // download of context menu group 12.
                        if (autoDownload  &&  state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable()  &&  ! item.type.isLive()) {
                                activity.cacheService.download(item.uri, false, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
                            // A row still shown as playing or streaming that is not the service's
                            // current track of this playlist goes back to STOPPED.
                            if (! isSamePlaylist  ||  ! isCurrentTrack) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                    }

                    // The service's current track takes STREAMING or PLAYING while it plays and
                    // PAUSED while paused; a stopped player leaves its status as it is. This runs
                    // whether or not the cache already held the URI.
                    if (isSamePlaylist  &&  isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }

                            isChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            isChanged = true;
                        }
                    }
                }
            }
            else {
                // Audio service is not available
                int count = activity.playlist.size();

                // Without a player only the downloaded flags are checked.
                for (int i = 0;  i < count  &&  ! isCancelled();  i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;

                    if (activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.downloaded  &&  ! (autoCleanup  &&  activity.isCachedFileAvailable(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            isChanged = true;
                        }
                    }
                }
            }

            return new Boolean(isChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the rows as they
         * are.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean isChanged = (Boolean)result;

            if (! isCancelled()  &&  isChanged  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            }
        }
    }


    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the playlist
     * field, take the stored shuffle and repeat modes, go to the service and refresh the rows; a
     * missing saved list triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service without a
                // playlist also counts, so it receives the new list below.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null  ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                // The loaded file's own modes are overwritten with the preferences, which hold the
                // user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager hands the list over through a static slot rather than through the
                // intent.
                Playlist loadedPlaylist = Audio324333_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service; the branch
                    // below sets it again when the earlier comparison said the service was on this
                    // list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaybackMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager; savePlaylist puts this instance in
                    // the manager's static slot first.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The seek bar and blinking are updated only after the service holds the new
                    // list, since both test isPlayingThisPlaylist.
                    updateSeekBar();

                    if (audioService != null  &&  isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }

                    // An asset's info restored before the list arrived is loaded now.
                    if (infoTask != null  &&  infoTask.getStatus() == AsyncTask.Status.PENDING) showDialog(3);
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED; the save is left to the manager, which
                // expandPlaylist asked to save after expanding.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null  ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Audio324333_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaybackMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    if (infoTask != null  &&  infoTask.getStatus() == AsyncTask.Status.PENDING) showDialog(3);
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses a key without the screen's prefix; valueOf throws if it
                // names no PlaylistStatus.
                String statusName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // A failed expansion stops the refresh spinner; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither branch
     * acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Polls the service once a second while it plays, posting itself again through the seek bar;
     * once isPlaying is false it stops until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null  &&  seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 shows 0:00 as the time text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    /**
     * Builds the share text. Without a title the URI stands in, or nothing if there is none. With
     * a title, any present artist, album and year follow in brackets. For example, "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)", and only a year gives "Song (1999)".
     * Streams get their URI appended after a space, and a result that is not empty goes through
     * listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title == null  ||  title.length() == 0) {
                String uri = item.uri;

                if (uri != null  &&  uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) title = title + ", " + year;
                        }
                        else {
                            if (hasYear) title = title + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) title = title + ", " + year;
                        }
                        else {
                            if (hasYear) title = title + year;
                        }
                    }

                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }

                result = title;
            }
        }

        // An empty result stays empty, so both callers can put the app's label in its place.
        if (result.length() > 0)
            result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Stores the request before asking, because the answer may arrive later in
     * onRequestPermissionsResult, which reads pendingSoundType as the row. Request codes 1, 2 and
     * 3 become sound types 1, 2 and 4 for setAsSound.
     */
    private void checkPermissionAndSetSound(final int requestCode, final int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = playlistIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused once already, an explanation dialog comes first; OK (which
            // value -1) requests the permission with the stored code, while the negative button
            // (-2) or a cancel forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio324333.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // The system dialog answers in onRequestPermissionsResult with this same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once, e.g. requestCode 3 for
            // row 5 calls setAsSound(5, 4); an unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(playlistIndex, 1);
                    break;
                case 2:
                    setAsSound(playlistIndex, 2);
                    break;
                case 3:
                    setAsSound(playlistIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate and onRestart pass 86400000 ms
     * (24 hours), and onCreate passes 0 while track info is shown or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.LOAD", null, this, Audio324333_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324333_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The list goes into the manager's static slot before the service starts, so the SAVE action
     * finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.SAVE", null, this, Audio324333_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324333_playlist.json");

        Audio324333_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows fetched info in dialog 2. It clears the fetch state at once and does the UI work on
     * mainHandler, since it is called from fetch callbacks as well as from onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String shoutcastText;

                    // Without a result only the title and description are filled and the server
                    // section stays empty, so onPrepareDialog hides it.
                    if (result == null  ||  result == DownloadResult.empty()) {
                        infoTitle = item.title;
                        shoutcastText = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        String splitter = newline + newline;
                        String description = result.getStreamTitle();
                        // A stream title is appended after a blank line: item "Radio" with stream
                        // title "Now: X" gives "Radio", two line separators, then "Now: X".
                        infoTitle = description.length() > 0 ? item.title + splitter + description : item.title;

                        shoutcastText = "";
                        // Five lines: online or offline by streamStatus (any non-zero value is
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastText = shoutcastText + (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastText = shoutcastText + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        shoutcastText = shoutcastText + newline +  getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        shoutcastText = shoutcastText + newline +  getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        shoutcastText = shoutcastText + newline +  getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }

                    infoShoutcast = shoutcastText;

                    // Artist, album and year are emptied, so those sections stay hidden for info
                    // shown through this method.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // A new info dialog opens at its top.
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that the track info helpers share: the fetch is over, the dialog
    // starts at its top and is built anew
    static void showTrackInfoFor(Audio324333 activity, AudioItem item, DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Clears the fetch state the way showTrackInfo does before posting.
     */
    static void clearTrackInfo(Audio324333 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfoViews(Audio324333 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) inflate a new infoView through
     * onCreateDialog.
     */
    static void prepareTrackInfoDialog(Audio324333 activity) {
        activity.removeDialog(2);
    }

    // Once both the playlist and the cache service are there, the rows show the cache's states and
    // CacheSyncTask brings the cache in line with the playlist and the player
    private void syncCache() {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlist != null  &&  cacheService != null  &&  adapter != null) {
            adapter.setCache(cacheLoader);
            // The older task is cancelled with interruption before a new one starts, so two tasks
            // do not update the cache at once.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, since doInBackground reads it straight away.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it with ringColor; sequential, or any other
     * mode, restores the plain icon in themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the
     * preferences, then shows toastText when it is not empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when its order differs from the local one; when
            // both fields hold the same object, the shuffle above has already reordered it and it
            // is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = playlist != null ?
                        ! audioServicePlaylist.hasSameOrder(playlist) : true;
                if (doShuffle) audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // commit writes synchronously, so a getPlaybackMode right after sees the new mode.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null  &&  toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF, and any other mode, uses the plain icon in themeColor; ONE_TRACK the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in ringColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatModeIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode even without a local playlist; onOptionsItemSelected checks for a
     * playlist before calling.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null  &&  toastText.length() > 0) showToast(toastText);
    }

    /**
     * OK and cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows pause and hides play only when isVisible is true and the service holds this playlist;
     * otherwise play shows. Both buttons are looked up lazily when their fields are null.
     */
    private void updatePlayPauseButtons(boolean isVisible) {
        boolean updatePlayPauseButtons = isVisible  &&  isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (updatePlayPauseButtons) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (updatePlayPauseButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than lastFailedUrl; a null URI gives false.
     */
    private boolean isNewUrl(String uri) {
        return uri  != null  &&  ! uri.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null  &&  uri != null  &&  uri.length() > 0
                &&  new File(cacheService.getFilePath(uri)).exists();
    }

    // Brings the playlist held by the audio service in line with the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                // Callers assign the new list to playlist first, so in the receivers this compares
                // the service's list with the new list itself.
                if (! audioServicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is kept as it is and this method returns
                    // without handing over.
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) return;

                    // The service's current index is trusted only if its item matches the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by URI. For example, a current track that moved
                    // from row 2 to row 4 gives index 4.
                    int index = audioServicePlaylist.getCurrentIndex();

                    if (index == -1  ||  ! AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the player's state into the list, which savePlaylistState later stores
                // by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all. errorCount goes back to 0 each
            // time the service receives a playlist, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Row taps play the tapped row.
     */
    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row, so onContextItemSelected
     * can act on the right row. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * to 13 and 19 cache, 14 to 18 player.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {
        if (playlist != null  &&  playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.getItem(menuItemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only where isPhoneCapable reports phone hardware.
            if (allowRingtone  &&  isPhoneCapable()) {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }

            // Download items for a remote file, by its state in the cache
            if (item != null  &&  item.isCacheable()  &&  ! item.type.isLive()  &&  cacheService != null) {
                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheService.isCached(item.uri)) {
                    menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete);
                }
                else {
                    menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // Player items: the track that plays or is paused can be paused, stopped and rewound, any
            // other played (and, in list order, the ones after it)
            if (isPlayingThisPlaylist()  &&  playlist.isCurrentIndex(menuItemIndex)  &&  ! audioService.isStopped()) {
                if (audioService.isPlaying()) menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_reset_position);
            }
            else if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // In sequential mode the entry reads play from here, since playback goes on in
                // list order; groups 14 and 15 both call playTrack.
                menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play_from_here);
            }
            else {
                menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_play);
            }
        }
    }

    /**
     * With -1, ringColor takes the primary text color of the toolbar theme and keeps its old value
     * if that theme attribute is missing. themeColor is then derived from ringColor through the
     * same theme, and both tint the controls.
     */
    private void applyThemeColor(int newAccentColor) {
        if (newAccentColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, resId);
                newAccentColor = ThemeUtils.getPrimaryTextColor(themeStyle);
                ringColor = newAccentColor;
            }
        }
        else {
            ringColor = newAccentColor;
        }

        themeColor = ringColor;

        // themeColor equals ringColor unless the toolbar theme resolves.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, resId);
            themeColor = ThemeUtils.getSecondaryColor(themeStyle, ringColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(ringColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(ringColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(ringColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(ringColor);
    }

    /**
     * Checks in order that storage is mounted, a playlist and item exist, the item is not live,
     * and, for type 1, that the device has phone hardware; each failure shows a toast. Only then
     * is SetRingtoneService started with the item, the playlist's folder and the type.
     */
    private void setAsSound(int playlistIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            String typeName = getSoundTypeName(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;

                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLive()) {

                        String typeName = getSoundTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (! isPhoneCapable()  &&  ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeResourceId = 0;

        switch (ringtoneType) {
            case 1:
                soundTypeResourceId = R.string.ringtone;
                break;

            case 2:
                soundTypeResourceId = R.string.notification_sound;
                break;

            case 4:
                soundTypeResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String typeName = getString(soundTypeResourceId);
        return typeName;
    }

    /**
     * Plays row pos through the service. The current index is set before the row is checked, so
     * even an index without an item moves the list's marker.
     */
    private void playTrack(int pos) {
        if (playlist != null) playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        // Without an adapter or an item at pos nothing is sent.
        if (item == null) {
            return;
        }

        // With no service reference nothing plays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            // The row index travels in TRACK_INDEX after the service has received the list and had
            // autoplay switched off.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar fetch the title from the service.
            titleView = null;

            // When not yet bound, the same intent binds the service; the connection then calls
            // updateSeekBar.
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in infoView; dialog 3 is an indeterminate
     * progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not bring the dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so its next showing is built anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For dialog 2 it fills the views from the info fields; for dialog 3
     * it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (showingTrackInfo  &&  infoView != null) {
                TextView titleText;

                titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String infoText = infoTitle;
                    // A track without a title shows track_has_no_title.
                    if (infoText == null  ||  infoText.length() == 0) {
                        infoText = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(infoText);
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);

                // The artist, album, year, server and description sections each show their
                // heading, line and text only when their field is non-empty, and are set to GONE
                // otherwise.
                if (infoArtist != null  &&  infoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);

                if (infoAlbum != null  &&  infoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);

                if (infoYear != null  &&  infoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null  &&  infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);

                if (infoDescription != null  &&  infoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, after the text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // pendingItem names the track to load. When it is null, the progress dialog is
            // dismissed on a later handler pass rather than inside this prepare call. An asset
            // restored while the playlist is still loading waits for PlaylistManagerReceiver,
            // which shows this dialog again once the list has arrived.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (! item.type.isLive()) {
                    pendingItem = item;
                    OnPodcastInfoEventListener listener = new OnPodcastInfoEventListener() {
                        @Override
                        public void onGotInfo(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // infoTask is set before the playlist check, so a missing playlist leaves a
                    // PENDING task, which PlaylistManagerReceiver notices and answers by showing
                    // dialog 3 again.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        if (playlist == null) return;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // A non-empty folder prefixes the asset path: folder "tracks" and URI
                            // "a.mp3" open "tracks/a.mp3".
                            if (folder != null  &&  ! "".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException ioe) {
                            // A failed open still shows the dialog with an empty result, posted so
                            // it runs after this prepare call.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote tracks that are not live are fetched by URI.
                        DownloadInfoTask task = new DownloadInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else {
                    // Live streams are fetched only when the URI differs from lastFailedUrl;
                    // otherwise the dialog opens at once with an empty result.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        AudioLoader loader = new AudioLoader(new OnPodcastInfoEventListener() {
                            @Override
                            public void onGotInfo(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        });

                        infoTask = loader;

                        loader.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Pins the share item or removes it, keeps the refresh item only when needRefresh is set, and
     * replays a spinner asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Asks the manager to build the list anew from the resource arrays and save it afterwards; the
     * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast. The placeholder list carries the
     * id, modes and class name passed on to the manager, and the refresh spinner runs until a
     * result arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The placeholder goes into the manager's static slot before the service starts, as
        // savePlaylist does.
        Playlist unloadedPlaylist = expander.build();
        Audio324333_PlaylistManager.setCurrentPlaylist(unloadedPlaylist);

        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324333_track_files);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324333_track_titles);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324333_track_descriptions);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324333_track_types);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324333_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Puts the playlist into the adapter, restores the scroll position stored by
     * savePlaylistState, starts pending autoplay and syncs the cache.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once; later calls only pass it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324333));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int last = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(last);
            }
        }

        if (autoplayPending  &&  playlist != null  &&  audioService != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so playback starts when the service is stopped, or paused
            // on another playlist; a pause on this same list is left alone.
            if (audioService.isStopped()  ||
                    audioService.isPaused()  &&  ! isSamePlaylist) {
                playTrack(0);
            }

            // The flag is cleared once checked, whether or not a track started.
            autoplayPending = false;
        }
        syncCache();
    }

    /**
     * The item id is the row index set in onCreateContextMenu and the group id is the action; -1
     * or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int whichButton = item.getItemId();

        if (whichButton != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    if (! allowRingtone) return true;
                    // Setting a sound first needs permission to write system settings, then
                    // storage; the two requests are chained through requestWriteSettings and
                    // onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, whichButton);
                    }
                    else {
                        requestWriteSettings(1, whichButton);
                    }

                    return true;

                case 2:
                    if (! allowNotification) return true;
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, whichButton);
                    }
                    else {
                        requestWriteSettings(2, whichButton);
                    }

                    return true;

                case 3:
                    if (! allowAlarm) return true;
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, whichButton);
                    }
                    else {
                        requestWriteSettings(3, whichButton);
                    }

                    return true;

                case 4: {
                    if (! allowShare) return true;
                    int resourceId = 0;
                    String text = null;
                    Intent intent = null;

                    if (playlist == null) {
                        resourceId = R.string.error_no_playlist;
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The share text follows formatNowPlaying, falling back to listening_to
                        // with the app's label.
                        AudioItem itemToShare = playlist.getItem(whichButton);

                        if (itemToShare == null) {
                            resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                        else {
                            text = formatNowPlaying(itemToShare);
                            if (text.length() == 0) {
                                String appTitle = AppDefaults.getLabel(this, accentColor);
                                text = getString(R.string.listening_to, appTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    return true;
                }

                // Downloads the row and asks for playback afterwards; without a bound cache
                // service the request goes to AudioCacheService by intent.
                case 11: // play
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(whichButton);

                        if (playItem != null  &&  playItem.isCacheable()  &&  ! playItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;

                // Downloads without autoplay, through the bound service or an intent.
                case 12: // keep
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(whichButton);

                        if (playItem != null  &&  playItem.isCacheable()  &&  ! playItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    return true;

                case 13: // cancel download
                    if (playlist != null  &&  cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(whichButton);
                        if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
                    }

                    return true;

                // Opening dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(whichButton);

                        if (infoItem != null) {
                            infoItem.type.isLive();

                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }

                    return true;

                case 15:
                case 14:
                    playTrack(whichButton);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the current row of the service's playlist; otherwise
                // the break leads to the final return true.
                case 16: // pause
                    if (audioService != null  &&  playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);

                        // Pause and stop are sent only when the service is on this playlist and
                        // the row is the current one; errorCount and autoplay are reset first.
                        if (isSamePlaylist  &&  playlist.isCurrentIndex(whichButton)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;

                case 17: // stop
                    if (audioService != null  &&  playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);

                        if (isSamePlaylist  &&  playlist.isCurrentIndex(whichButton)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;

                // The current row seeks to 0 and has its saved progress reset; any other row only
                // has its cache progress reset. The rows redraw when something changed.
                case 18: // restart
                    if (audioService != null  &&  playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                        boolean invalidatedList = false;

                        if (isSamePlaylist  &&  playlist.isCurrentIndex(whichButton)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(whichButton), 0);
                            }
                            invalidatedList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(whichButton), 0);
                            invalidatedList = true;
                        }

                        if (invalidatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Deletes the row's cached file, through the bound service or by intent.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(whichButton);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Reached after a break in cases 16 to 18; the selection still counts as handled.
        return true;
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen for this
     * app; the answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, final int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = playlistIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        },new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        SubMenu subShuffleMenu;
        MenuItem repeatItem;
        SubMenu subRepeatMenu;
        shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            subShuffleMenu = shuffleItem.getSubMenu();

            if (subShuffleMenu != null) {
                Playlist.ShuffleMode mode = getPlaybackMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = subShuffleMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            subRepeatMenu = repeatItem.getSubMenu();

            if (subRepeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subRepeatMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request, taking the row from pendingSoundType. An empty
     * result, as when the request is interrupted, sets nothing. Pending state is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tracks whether the item was fully handled here; false passes it on to the base class.
        boolean onItemClick = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row, or shows no_current_track when there is none.
                if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Shuffle items are still passed to the base class after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                onItemClick = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                onItemClick = false;
                break;

            case R.id.repeat_mode_single:
                // Without a playlist the repeat mode is left as it is and the item goes to the
                // base class.
                if (playlist == null) {
                    onItemClick = false;
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    onItemClick = false;
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) {
                    onItemClick = false;
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            // With a track in the service, the text is listening_to with its now-playing text,
            // plus the URI of a shareable item; otherwise the local current item is formatted. An
            // empty result falls back to the app's label.
            case R.id.share: {
                String text = "";

                if (audioService != null  &&  audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null  &&  currentItem.isShareable()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    String appTitle = AppDefaults.getLabel(this, accentColor);
                    text = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                onItemClick = false;
                break;
        }

        if (! onItemClick) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Builds the controls and list, restores dialog and title state, then gets a playlist either
     * from the manager or from resources. The manager path ends in a broadcast that
     * PlaylistManagerReceiver handles once onStart has registered it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio324333_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }

        // The control buttons exist only after the stub is inflated, so they are found afterwards.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppDefaults.getLabelId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem also counts as restoring, so the playlist loads with a max age
            // of 0 and dialog 3 can resume.
            if (pendingItem != null) restoringTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        autoplayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the list
        // and no new request is made.
        if (! Audio324333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324333_track_types, R.array.Audio324333_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms (24 hours) normally and 0 while track info is shown
                // or restored.
                loadPlaylist(! showingTrackInfo  &&  ! restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio324333_track_files,
                        R.array.Audio324333_track_titles, R.array.Audio324333_track_descriptions,
                        R.array.Audio324333_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy, expandability is worked out here; after
                // recreation it comes from the saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio324333_track_types, R.array.Audio324333_track_files);
            }

            // A running expansion gets its spinner back.
            if (Audio324333_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Colors are applied last, after the controls exist; -1 derives them from the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player and cache services and registers the four receivers; onStop undoes these
     * steps, so they are set up anew on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without a track index; bindPending keeps a second bind from being
        // made before the connection arrives.
        if (! serviceBound  &&  ! bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service too, and redraw the rows as its items change state
        if (! cacheBound) {
            // onStop sets cacheBound to false, so this bind runs again on the next start.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the service's position if it is already bound.
        updateSeekBar();
    }

    /**
     * Returning from stopped re-reads the manager's stored status: an expanded list is expanded
     * again, a saved one is reloaded with the 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.requestNewAd();
            PlaylistStatus status = Audio324333_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are written on every pause.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable  &&  ! Audio324333_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            // The connection is unbound even if it never connected, since bindService already
            // registered it.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped, so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled and pendingItem dropped; the service reference is
        // cleared last.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (0 when there is none), the list's player state by name
     * and its current index in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;

        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) i = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, i);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file, apart from the getPreferences file
     * that holds scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, SEQUENTIAL by default. The playlist and the service are consulted
     * only when getPrefs returns null. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode, OFF by default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the no_track checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * The view is forced visible because blinking may stop while it is hidden.
     */
    private void stopTimeBlink() {
        if (blinkController != null  &&  currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs a separate grant; before that it comes with the
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * device, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reusing one Toast replaces its text on rapid taps instead of queuing several.
     */
    private void showToast(String text) {
        if (text != null  &&  text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before the options menu is built refreshItem is null, so the request is held in
     * startProgressPending.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation does not show a spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressPending = false;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Finds the seek bar again and enables it only while the service plays this playlist. With a
     * track it sets the maximum to the duration, shows position and total time and starts the
     * updater if playing; it then installs the drag listener and updates the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null  &&  isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when titleView was cleared, as playTrack and
                    // onStop do.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Once posted, the updater keeps itself going while the service plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater and the broadcasts also reach this
                        // listener; fromUser limits seeking to drags by the user.
                        if (fromUser  &&  audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * PLAYLIST_KEY is the id given to playlists built here; REQUEST_CODE_WRITE_SETTINGS is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final String PLAYLIST_KEY = "Audio324333/playlist_805066_495624_324333";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * True when both exist and the service's list is the same as this one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null  ||  playlist == null) return false;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(audioServicePlaylist);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324333_activity_title);
    }

    /**
     * Saves the fetch, dialog and title state that onCreate reads back under the same keys; the
     * dialog's scroll is captured only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A titleBarColor of -1 leaves the controls' background as it is; accentColor goes to
     * applyThemeColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int accentColor) {
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;
            LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonsLayout != null) buttonsLayout.setBackgroundColor(toolbarColor);
        }

        this.applyThemeColor(accentColor);
    }

    /**
     * Back from the write-settings screen, the pending sound request resumes through
     * checkPermissionAndSetSound if writing is now allowed; canWriteSettings decides, and
     * resultCode is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingSoundType != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the list's current index, or index 0 when there is no playlist.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service is not on this playlist, previous and next only move the local
                // current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast for the
                // new state.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String toastText;
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
