/*
 * Shows one audio playlist in a RecyclerView above a control bar and drives playback through a
 * bound AudioService, keeping the service's playlist, the list rows and the controls in step
 * through service broadcasts handled by AudioServiceReceiver. The playlist is either read from
 * file or rebuilt from resource arrays by a separate playlist manager service, whose results come
 * back to PlaylistManagerReceiver, or, when not expandable, built directly in onCreate. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask brings its per-item states in line with
 * the playlist and the player. Row context menus set sounds as ringtone, notification or alarm
 * after storage and write-settings grants, share, fetch track details into a dialog, download and
 * control playback. onStart binds the services and registers the receivers, onStop saves the
 * playlist and releases them, so code reached before a connection must cope with missing services.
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
import android.media.RingtoneManager;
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
import android.widget.AdapterView;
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
 * Acts as click listener for its own control buttons through onClick and as the row listener of
 * PlaylistAdapter, which reports taps through onItemClicked and builds row context menus through
 * onCreateContextMenu; the row a menu is built for becomes each menu item's id.
 */
public class Audio324128 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.OnItemActionListener,
                                                            PlaylistAdapter.OnContextMenuListener {
    /**
     * PLAYLIST_FILENAME names the file the playlist manager loads, saves and expands into. The
     * three *_PREFERENCE_KEY values are written by savePlayerState into this activity's own
     * preferences from getPreferences, not into the named file from appPreferences that holds the
     * shuffle and repeat modes. CACHE_DATA_KEY is handed to the cache service's loadCache once it
     * connects.
     */
    private final static String PLAYLIST_FILENAME = "Audio324128_playlist.json", PLAYER_STATE_PREFERENCE_KEY = "playerState", CURRENT_INDEX_PREFERENCE_KEY = "currentTrack",
            LIST_INDEX_PREFERENCE_KEY = "listIndex", CACHE_DATA_KEY = "Audio324128_cache.dat";

    /**
     * The three NEED_*_PERMISSION codes double as the type argument of startSetRingtone and as the
     * permission request code, so onRequestPermissionsResult can tell which sound was being set;
     * they are not RingtoneManager types and are mapped to them before setRingtone runs.
     * MENU_GROUP_* values are context menu group ids that pick the action, while the item id
     * carries the row. DIALOG_* ids go to showDialog, and NEED_WRITE_SETTINGS_REQUEST_CODE comes
     * back through onActivityResult.
     */
    private static final int NEED_RINGTONE_PERMISSION_REQUEST_CODE = 1, NEED_NOTIFICATION_PERMISSION_REQUEST_CODE = 2,
            NEED_ALARM_PERMISSION_REQUEST_CODE = 3, NEED_WRITE_SETTINGS_REQUEST_CODE = 50, REQUEST_CODE_NO_CODE = -1,
            DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3,
            RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION, RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM,
            MENU_GROUP_RINGTONE = 1, MENU_GROUP_NOTIFICATION = 2, MENU_GROUP_ALARM = 3, MENU_GROUP_SHARE = 4,
            MENU_GROUP_TRACK_INFO = 6,
            MENU_GROUP_DOWNLOAD_AND_PLAY = 11, MENU_GROUP_DOWNLOAD = 12, MENU_GROUP_CACHE_CANCEL = 13,
            MENU_GROUP_PLAY = 14, MENU_GROUP_PLAY_FROM_HERE = 15, MENU_GROUP_PAUSE = 16, MENU_GROUP_STOP = 17,
            MENU_GROUP_RESET = 18, MENU_GROUP_DELETE = 19;

    private static boolean firstRun = true;

    // View objects used for track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; onSaveInstanceState reads it from the
     * live ScrollView and onPrepareDialog scrolls back to it, so the position survives recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, setting artist, album and
     * year to empty, they survive recreation through the saved Bundle, and onPrepareDialog hides
     * any section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel dismisses it. It
     * is saved with the instance, and while it is set onCreate asks the playlist manager for a
     * playlist with a max age of 0 instead of 86400000 ms.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being looked up. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it, and showTrackInfo, a cancel or onDestroy clear it. It is
     * parcelled into the saved state, so a lookup still running when the activity is recreated
     * starts again.
     */
    AudioItem pendingItem;
    /**
     * Loader for pendingItem's details, cancelled when the progress dialog is cancelled and in
     * onDestroy. One still in the PENDING state marks an asset lookup that is waiting for the
     * playlist.
     */
    InfoLoadTask infoLoadTask;

    // Audio service used to play tracks
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only when the connection arrives, while bindRequested is set
     * as soon as bindService is called. onStart checks both so it never binds twice before the
     * callback, and onStop unbinds when either is set.
     */
    private boolean audioServiceBound, bindRequested;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null checks keep a second onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Service used to set items as ringtones/etc.
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist loader service used to load track list
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist the list shows. When the audio service already holds a playlist that isSameAs
     * it, onServiceConnected replaces it with the service's own instance so both sides share the
     * current index and state.
     */
    private Playlist currentPlaylist;
    /**
     * pendingRefresh, when set, makes the next refreshList or service connection start track 0.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean pendingRefresh, retainingInstance;
    /**
     * Compared against live stream URIs by isNewUrl, and saved across recreation under
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;

    // Service used to cache and manage items in the playlist
    private AudioCacheService cacheService;
    /**
     * Cleared in onServiceDisconnected and onStop; onStart binds the cache service again while it
     * is false.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The bound cache service seen through its AudioCache type; syncCache hands it to the adapter
     * so rows can show cache states. It is nulled when the service disconnects.
     */
    private AudioCache backgroundTask;

    // UI references.
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * The seek bar and title view are looked up lazily and nulled in onStop, and the title view
     * also in playTrack, so the next bindControls or setTrackTitle finds them again in the current
     * layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * The options menu's refresh action, or null before the menu is built or when the menu dropped
     * that action.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a spinner requested before the menu existed, so
     * onCreateOptionsMenu can start it. needRefreshAction decides whether the refresh action is
     * kept at all, and playlistExpandable chooses between the playlist manager and building the
     * list directly.
     */
    private boolean startProgressWhenReady, playlistExpandable, needRefreshAction;

    // RecyclerView objects
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app label id has not been resolved yet; onCreate fills it from AppDefaults, and
     * the share actions use the label as fallback text.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Switches for the ringtone, notification, alarm and share entries of the row context menu;
     * onContextItemSelected checks them again before acting. shareMenuEnabled decides whether the
     * options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Refreshed in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by each run of the blink runnable to alternate the current time view between shown
     * and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the asset error path use it to run their dialog work later.
     */
    private final Handler m_handler = new Handler();

    /**
     * permissionRequestCode and pendingItemIndex carry a ringtone request across permission
     * dialogs, the system settings screen and their callbacks; REQUEST_CODE_NO_CODE and -1 mean
     * nothing is pending, and every path that finishes or drops the request resets both.
     * lastRotation holds the display rotation found in onCreate.
     */
    private int permissionRequestCode = REQUEST_CODE_NO_CODE,
            pendingItemIndex = -1, toolbarColor, lastRotation = -1;

    private Toast toast = null;
    /**
     * Colors for the player text and for the shuffle and repeat icons; applyColors replaces both
     * from the theme in onCreate and again when the toolbar swatch arrives.
     */
    private int textColor = -536870913, iconColor = -536870913;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the material style.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one item. The title is followed by whichever of artist, album and
     * year are present, joined by ", " inside parentheses. For example, title "Song", artist "A"
     * and year "1999" with no album give "Song (A, 1999)". Without a title, the URI is used
     * instead. The result is always wrapped in the listening_to string.
     */
    private String nowListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                text = trackName;
                String artists = audioItem.artist, albums = audioItem.album, years = audioItem.year;

                boolean haveArtists = (artists != null && artists.length() > 0),
                        haveAlbums = (albums != null && albums.length() > 0),
                        haveYears = (years != null && years.length() > 0);

                // Example traced: no artist, album "B" and year "2001" take the album branch and
                // give "Song (B, 2001)"; a year alone gives "Song (2001)".
                if (haveArtists || haveAlbums || haveYears) {
                    text += " (";
                    if (haveArtists) {
                        text += artists;
                        if (haveAlbums) {
                            text += ", " + albums;
                            if (haveYears)
                                text += ", " + years;
                        } else if (haveYears)
                            text += ", " + years;
                    } else if (haveAlbums) {
                        text += albums;
                        if (haveYears)
                            text += ", " + years;
                    } else if (haveYears)
                        text += years;
                    text += ")";
                }
                // Items that share a link get their URI appended after a space.
                if (audioItem.isShareable())
                    text = ((text.length() > 0) ? text + " " : text) + audioItem.uri;
            } else {
                // With no title the URI alone becomes the text; no parentheses and no second copy
                // of the URI are added.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    text = audioItem.uri;
            }
        }
        // Even an empty text is wrapped in listening_to; the share handler only falls back to the
        // app label when the returned string itself is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the rationale dialog, the system permission prompt and
     * onRequestPermissionsResult all finish it later from these fields. When storage permission is
     * missing, the prompt's request code is the type itself, 1, 2 or 3. When it is already
     * granted, the type is mapped to a RingtoneManager constant right away, for example
     * NEED_NOTIFICATION_PERMISSION_REQUEST_CODE (2) becomes RINGTONE_TYPE_NOTIFICATION, and the
     * pending state is cleared.
     */
    private void startSetRingtone(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both buttons of the confirm dialog, so the switch on
                // whichButton separates OK from Cancel.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which still equals type here, as request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio324128.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the request so a later onActivityResult or
                                // permission result does not resume it.
                                permissionRequestCode = REQUEST_CODE_NO_CODE;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = REQUEST_CODE_NO_CODE;
                        pendingItemIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // We have permission. Save the ringtone.
            switch (type) {
                case NEED_RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NEED_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case NEED_ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // The request is complete, so nothing remains for the permission or settings callbacks
            // to resume.
            permissionRequestCode = REQUEST_CODE_NO_CODE;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist from PLAYLIST_FILENAME, passing how
     * old the saved data may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and the latter leads to expandPlaylist. Callers pass
     * 86400000 ms (24 hours), or 0 from onCreate while track info is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.LOAD", null, this, Audio324128_PlaylistManager.class);
        loadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which savePlayerState and refreshList use for list position and player
     * state.
     */
    private SharedPreferences appPreferences() { return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Receives the result of a track info lookup. It clears infoLoadTask and pendingItem at once,
     * so cancel handling and saved state stop referring to the finished lookup, then posts the
     * dialog work to m_handler. With a result other than null or DownloadResult.empty(), a
     * non-empty stream title is appended after two line breaks, so title "Radio" with stream title
     * "News" shows "Radio", a blank line, then "News", and a status block lists online state,
     * listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        infoLoadTask = null;
        pendingItem = null;
        if (m_handler != null) {
            m_handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastHeader = "";
                    // The result is compared with DownloadResult.empty() by reference; such an
                    // empty result shows only the item's own title and description, like a null
                    // one.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? audioItem.title + lineBreak + lineBreak + result.getStreamTitle() : audioItem.title;
                        // Any non-zero streamStatus counts as online.
                        shoutcastHeader = getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastHeader += lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                        trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = shoutcastHeader;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections for results shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The description starts at the top; onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for DIALOG_TRACK_INFO, which copies these
                    // fields into the view, so they must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup (null result) is remembered, so isNewUrl skips that URI next time.
                    if (result == null)
                        lastFailedUrl = audioItem.uri;
                }
            });
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; otherwise the play button shows. For example, while the service plays a different
     * playlist this activity keeps offering play. Both buttons are looked up lazily and skipped if
     * the layout lacks them.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPlay = (playing && isPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes over through the
     * manager's static setter, which must happen before startService so the service sees this
     * playlist. Completion comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.SAVE", null, this, Audio324128_PlaylistManager.class);
        saveIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio324128_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Connection to the audio service. Once connected, the controls are bound, the time starts
     * blinking if playback is paused, and the two playlists are reconciled: an empty service
     * playlist receives this activity's list, while a matching one replaces this activity's list
     * so both share state. In both cases auto-play is switched off and the error count reset; a
     * different non-empty playlist in the service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, so the service is read from
            // serviceReference rather than from the binder itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            bindControls();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the cache's saved state first, so the adapter and the sync task see existing
            // downloads.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load persistent cache data
            cacheService.loadCache(CACHE_DATA_KEY);
            backgroundTask = cacheService;
            // The cache may connect after the playlist has loaded, so the sync is tried here as
            // well as in refreshList; syncCache does nothing until both are present.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Marks the cache as unbound and takes it from backgroundTask; the cacheService
            // reference itself stays set.
            backgroundTask = null;
        }
    };

    /**
     * Runnable given to BlinkController; each run shows or hides the current time view and flips
     * blinkVisible. It is started when playback pauses and stopped, with the view made visible
     * again, when playback prepares, plays or stops.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position, then reposts itself after
     * 1000 ms while the service is playing. It stops on its own once playback stops or onStop
     * nulls seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Syncs the control bar with the service. The seek bar is fetched again each time because
     * onStop nulls it. It is enabled only when the service plays this activity's playlist: its
     * maximum becomes the track duration, its progress the current position, and both time labels
     * are written, with -1 from the service shown as "0:00". While playing, progressUpdater is
     * scheduled; otherwise the bar is just disabled.
     */
    private void bindControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView, left by onStop or playTrack, is the signal that the
                    // title needs writing again.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    String progressText = null;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);
                    int duration = audioService.getDuration();
                    String text = "0:00";
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    setTotalTime(text);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // User drags move playback only while the service still plays this playlist, but
                // the time label follows the thumb in any case; changes made by code, with
                // fromUser false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The stored preference comes first: a missing PLAYLIST_MODE key reads as SEQUENTIAL, and a
     * stored string that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
     * The playlist, service and SEQUENTIAL fallbacks are only reached when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = appPreferences();
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as currentShuffleMode, with REPEAT_MODE as key and OFF as default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = appPreferences();
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with textColor; SEQUENTIAL, and
     * any other value, restores the shuffle drawable and tints it with iconColor. A null mode
     * throws in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's, reshuffling each when
     * shuffle is turned on. The service copy is shuffled only if its order differs from this
     * playlist after the shuffle above, so when both are the same object, or already in the same
     * order, it is not shuffled a second time. The mode is then shown, stored under PLAYLIST_MODE
     * and announced if msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist serviceCopy = null;
        if (audioService != null)
            serviceCopy = audioService.getPlaylist();
        if (serviceCopy != null) {
            serviceCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!serviceCopy.hasSameOrder(currentPlaylist))
                        serviceCopy.shuffle();
                } else
                    serviceCopy.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = appPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so currentShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the repeat-one and repeat drawables tinted with textColor; OFF,
     * and any other value, uses the repeat drawable tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and stores it under
     * REPEAT_MODE, which currentRepeatMode reads back; the toast shows only for a non-empty msg.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = appPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Both buttons share okButtonListener, so that listener must tell OK from Cancel by
     * whichButton; cancelListener covers dismissing with back or an outside tap.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)                                        // Set the dialog message to display
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Counts a device as able to take a ringtone unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as supported.
     */
    private boolean isRingtoneSupported() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null name is never new. Any other name is new unless it equals lastFailedUrl.
     */
    private boolean isNewUrl(String uri) {
        boolean isNew = false;
        if (uri != null)
            isNew = !uri.equals(lastFailedUrl);
        return isNew;
    }

    /**
     * True only when the cache service is known, the name is non-empty and a file exists at the
     * cache's path for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Records the pending ringtone request, then asks the user to open the system's write-settings
     * screen for this package. onActivityResult with NEED_WRITE_SETTINGS_REQUEST_CODE resumes the
     * request through startSetRingtone if the grant was given; declining or cancelling the dialog
     * drops it.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                                startActivityForResult(intent, NEED_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = REQUEST_CODE_NO_CODE;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = REQUEST_CODE_NO_CODE;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track it is on. With no
     * service playlist, the loaded one is simply set. If the service copy differs from
     * currentPlaylist, which callers have already replaced with loadedPlaylist, and is not the
     * same playlist at all, the method returns and the service keeps its list. Otherwise the
     * current index is carried over and the service's playback state is copied onto the loaded
     * playlist before it is set.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {
                Playlist.ensureInitialized();
                if (!serviceCopy.isEqualTo(currentPlaylist)) {
                    // Keep the same currently playing item in the loaded playlist
                    if (!serviceCopy.isSameAs(loadedPlaylist))
                        return;
                    // Example: the service sits at index 3 but the reloaded list moved that item
                    // to 5; index 3 no longer holds the playing item, so it is found by indexOf,
                    // or failing that by URI, and 5 becomes current. A position not found leaves
                    // the loaded index unchanged.
                    int newPosition = serviceCopy.getCurrentIndex();
                    if ((newPosition == AdapterView.INVALID_POSITION) ||
                            !AudioItem.areSame(serviceCopy.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newPosition = loadedPlaylist.indexOf(audioItem);
                            if (newPosition == AdapterView.INVALID_POSITION)
                                newPosition = loadedPlaylist.indexOfUri(audioItem.uri);
                        } else
                            newPosition = AdapterView.INVALID_POSITION;
                    }
                    if (loadedPlaylist.isValidIndex(newPosition))
                        loadedPlaylist.setCurrentIndex(newPosition);
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // The service starts the new playlist with a zero error count.
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * swatchColor -1 means no swatch: the primary text color of the toolbar theme is used, and
     * without a toolbar theme textColor keeps its value. iconColor is derived from textColor
     * through the theme's secondary color, or equals textColor without a theme. Play, pause,
     * previous, next and the title and time texts get textColor; the shuffle and repeat indicators
     * get iconColor.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = swatchColor;
            }
        } else
            textColor = swatchColor;
        iconColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(textColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(textColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(textColor);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three types, not the NEED_* request codes.
     */
    private String getTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and phone support for the ringtone type only. Each failure shows its own
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type. For example, on a device with PHONE_TYPE_NONE an alarm request still goes through
     * while a ringtone request shows unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int itemIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(itemIndex))
                    audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isRingtoneSupported() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and kept; a layout without it makes this a no-op, as in
     * setTotalTime below.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state; most controls branch on this to decide between commanding the service and changing
     * only the local list.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (currentPlaylist != null) &&
                (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * statusText is stored before the view lookup so the text survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Moves this playlist to position, reads that row's item from the adapter and, when the
     * service exists, hands the playlist over with auto-play off and a zero error count and starts
     * the play action with TRACK_INDEX. Without a service nothing plays, though the current index
     * has moved. recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the view reference makes bindControls write the new track's title.
                trackTitleView = null;
                // When not yet bound, binding with the same intent lets onServiceConnected run
                // bindControls later.
                if (audioServiceBound) {
                    bindControls();
                } else {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Removes the spinner action view and cancels any spinner still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The starting
     * playlist, carrying the id, the stored modes and this class name, is published through the
     * manager's static setter before the EXPAND intent is sent; the intent names the arrays for
     * files, titles, descriptions and types and asks the manager to save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        // Start the service that will expand the playlist in a background thread
        Intent expandIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324128_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio324128/playlist_805066_495624_324128";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio324128_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324128_track_files);
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324128_track_titles);
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324128_track_descriptions);
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324128_track_types);
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * With the menu present the refresh item shows the progress layout at once; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startAnimation = false;
        }
        startProgressWhenReady = startAnimation;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved first visible row, 0 if none was saved. A
     * pending refresh plays track 0 only if the service is stopped, or paused on another playlist,
     * and is dropped otherwise. It ends with syncCache so rows pick up cache states.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio324128));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(currentPlaylist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt(LIST_INDEX_PREFERENCE_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
        if (pendingRefresh && currentPlaylist != null && audioService != null) {
            boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
            pendingRefresh = false;
        }
        syncCache();
    }

    /**
     * Once both the playlist and the cache service are there, the rows show the cache's states and
     * CacheSyncTask brings the cache in line with the playlist and the player.
     */
    private void syncCache() {
        // recyclerView must exist. The sync waits until playlist, cache service and adapter are
        // all present, so each of them arriving calls this again.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (currentPlaylist != null && cacheService != null && playlistAdapter != null) {
            playlistAdapter.setCache(backgroundTask);
            // The old run is cancelled so only the newest task updates cache states and rows.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the reference must be set before
            // execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences. With no fully visible row, INVALID_POSITION (-1), row 0 is
     * saved. Nothing is written before the layout manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // Save list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == AdapterView.INVALID_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE_KEY, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE_KEY, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_INDEX_PREFERENCE_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played.
     */
    @Override
    public void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index, read back by onContextItemSelected, and its group id
     * selects the action. Nothing is added for an invalid row, and the header falls back to a
     * generic title when the row has no item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(itemIndex)) {
            AudioItem audioItem = currentPlaylist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a device with a phone type.
            if (ringtoneEnabled && isRingtoneSupported())
                menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            // Download items for a remote file, by its state in the cache
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheService != null) {
                if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(MENU_GROUP_CACHE_CANCEL, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheService.isCached(audioItem.uri))
                    menu.add(MENU_GROUP_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // Player items: the track that plays or is paused can be paused, stopped and rewound,
            // any other played (and, in list order, the ones after it)
            if (isPlaylistPlaying() && currentPlaylist.isCurrentIndex(itemIndex) && !audioService.isStopped()) {
                if (audioService.isPlaying())
                    menu.add(MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_RESET, itemIndex, 0, R.string.audio_context_menu_reset_position);
            } else if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                menu.add(MENU_GROUP_PLAY_FROM_HERE, itemIndex, 0, R.string.audio_context_menu_play_from_here);
            else
                menu.add(MENU_GROUP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Item id -1, meaning no row, goes straight to the superclass. For a row, the group picks the
     * action. The three sound actions first need the write-settings grant, then startSetRingtone
     * checks storage permission, and each feature switch is re-checked. Pause, stop and reset act
     * on the service only when it plays this playlist and the row is its current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupID = item.getGroupId(), menuItemID = item.getItemId();
        boolean consumed = false;
        Intent intent = null;
        if (menuItemID != -1) {
            consumed = true;
            switch (groupID) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            startSetRingtone(NEED_RINGTONE_PERMISSION_REQUEST_CODE, menuItemID);
                        else
                            requestWriteSettings(NEED_RINGTONE_PERMISSION_REQUEST_CODE, menuItemID);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            startSetRingtone(NEED_NOTIFICATION_PERMISSION_REQUEST_CODE, menuItemID);
                        else
                            requestWriteSettings(NEED_NOTIFICATION_PERMISSION_REQUEST_CODE, menuItemID);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            startSetRingtone(NEED_ALARM_PERMISSION_REQUEST_CODE, menuItemID);
                        else
                            requestWriteSettings(NEED_ALARM_PERMISSION_REQUEST_CODE, menuItemID);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String text = "";
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(menuItemID);  // context menu menuItemID is adapter position
                            if (selectedItem != null) {
                                text = nowListeningText(selectedItem);
                                // An empty text falls back to the app label.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppDefaults.getLabel(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemID);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemID);  // context menu menuItemID is adapter position
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise the DOWNLOAD
                            // intent starts the service. The last argument is true here and false
                            // under MENU_GROUP_DOWNLOAD, matching the AUTOPLAY extra sent in the
                            // intent form.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemID);  // context menu menuItemID is adapter position
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {
                                intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemID);  // context menu menuItemID is adapter position
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Play and play from here both start the item at once.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_FROM_HERE:
                    playTrack(menuItemID);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingCopy = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (playingCopy && currentPlaylist.isCurrentIndex(menuItemID)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingCopy = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (playingCopy && currentPlaylist.isCurrentIndex(menuItemID)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds to 0 when the row is the service's current track in this playlist, also
                // setting the cache's stored progress for the row's URI to 0; for any other row
                // only the cache progress is reset, which needs the cache service. The rows are
                // redrawn if anything was reset.
                case MENU_GROUP_RESET:
                    if (audioService != null && currentPlaylist != null) {
                        boolean reset = false;
                        boolean playingCopy = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (playingCopy && currentPlaylist.isCurrentIndex(menuItemID)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(currentPlaylist.getItemUri(menuItemID), 0);
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(menuItemID), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemID);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                // Make sure cache service starts.
                                Intent deleteIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else
            consumed = super.onContextItemSelected(item);
        return consumed;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Back from the system write-settings screen, a request still pending, with both code and row
     * set, resumes through startSetRingtone, which then checks storage permission. If the grant is
     * still missing the request is dropped. Every request code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEED_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != REQUEST_CODE_NO_CODE)
                        && (pendingItemIndex != -1))
                    startSetRingtone(permissionRequestCode, pendingItemIndex);
            } else {
                permissionRequestCode = REQUEST_CODE_NO_CODE;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next command the service only when it plays this playlist; otherwise they move
     * this playlist's cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the player UI and starts getting a playlist. Saved state is restored before the
     * playlist is requested, because whether track info is shown or pending changes the max age
     * asked for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio324128_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout; a failed inflate
            // hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // playTrack, syncCache and the receivers use recyclerView without a null check, so it must
        // be found here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppDefaults.getLabelId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as pending track info, even if the dialog was not
            // yet showing.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // pendingRefresh starts false on every creation.
        pendingRefresh = false;
        // With the manager idle, an expandable playlist is loaded from file, asking for data at
        // most 86400000 ms old, or with a max age of 0 while track info is showing or pending; the
        // result comes back by broadcast. A playlist that is not expandable is built directly from
        // the resource arrays and shown at once, without the manager.
        if (!Audio324128_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324128_track_types, R.array.Audio324128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Not worth saving playlist to disk...just expand and display playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio324128/playlist_805066_495624_324128";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio324128_track_files, R.array.Audio324128_track_titles, R.array.Audio324128_track_descriptions, R.array.Audio324128_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = currentRepeatMode();
                trackExpander.className = getClass().getName();
                currentPlaylist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start computes the expandable flags, since restored ones are
            // already set, and an expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio324128_track_types, R.array.Audio324128_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio324128_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates its view into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; OK and cancel both clear showingTrackInfo
     * so it is not reopened after recreation. DIALOG_GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose cancel stops the running lookup and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action stays only when shareMenuEnabled and is then shown as an action with its
     * icon. The refresh item stays only when needRefreshAction, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // refreshItem is reset every time the menu is built so a removed refresh item is never
        // referenced.
        refreshItem = null;
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
            menu.removeItem(R.id.refresh);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished lookup so its result does not reach this destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Share builds the text from the service when it has a track: the now-playing text unless it
     * equals the no_track string, then the item's URI for shareable items. Without a service track
     * it uses nowListeningText on the playlist's current item, and an empty text falls back to the
     * app label. Refresh saves list position and player state before expanding the playlist again.
     * The repeat choices need a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                        text += (((text.length() > 0) ? " " : "") + audioItem.uri);
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    text = nowListeningText(currentPlaylist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppDefaults.getLabel(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving here keeps list position, player state and current index even if the activity is
     * killed while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();

        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, each section (artist, album, year, status block, description) shows
     * its heading, divider and text only when the text is non-empty and is hidden otherwise; an
     * empty title becomes track_has_no_title. Nothing is filled unless showingTrackInfo is set and
     * the view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0)
                        titleText = getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading),
                        divideLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divideLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divideLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divideLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divideLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view is laid out;
                            // scrolling a view that has no height yet would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how track details are fetched. Live streams are queried by URL, unless that
            // URL equals lastFailedUrl, in which case an empty result is shown at once. Assets are
            // read through an AssetFileDescriptor once the playlist is there; one restored while
            // it is still loading waits for PlaylistManagerReceiver to show this dialog again.
            // Every other item is downloaded. Each loader reports through showTrackInfo.
            final AudioItem finalAudioItem = pendingItem;
            if (finalAudioItem != null) {
                if (finalAudioItem.type.isLiveStream()) {
                    if (isNewUrl(finalAudioItem.uri)) {
                        // Stored again so the item is still saved if the activity is recreated
                        // during the lookup.
                        pendingItem = finalAudioItem;
                        OnPodcastInfoEventListener audioListener = new OnPodcastInfoEventListener() {
                            @Override
                            public void onGotInfo(DownloadResult result) {
                                showTrackInfo(finalAudioItem, result);
                            }
                        };
                        AudioLoader audioLoader = new AudioLoader(audioListener);
                        infoLoadTask = audioLoader;
                        audioLoader.execute(new String[]{finalAudioItem.uri});
                    } else
                        showTrackInfo(finalAudioItem, DownloadResult.empty());
                } else {
                    pendingItem = finalAudioItem;
                    // Seek out file metadata
                    OnPodcastInfoEventListener audioListener = new OnPodcastInfoEventListener() {
                        @Override
                        public void onGotInfo(DownloadResult result) {
                            showTrackInfo(finalAudioItem, result);
                        }
                    };
                    if (finalAudioItem.isAsset()) {
                        AssetInfoTask audioLoader = new AssetInfoTask(audioListener);
                        infoLoadTask = audioLoader;
                        if (currentPlaylist == null)
                            return;
                        try {
                            String path = finalAudioItem.uri;
                            String dir = currentPlaylist.folder;
                            // A non-empty playlist folder prefixes the asset path: folder "tracks"
                            // with URI "a.mp3" opens "tracks/a.mp3".
                            if (dir != null && !"".equals(dir))
                                path = (dir + "/" + path);
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            audioLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // openFd failed: the lookup ends with a null result, which
                            // showTrackInfo shows with the plain title and records in
                            // lastFailedUrl.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (m_handler != null) {
                                m_handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(finalAudioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadInfoTask audioLoader = new DownloadInfoTask(audioListener);
                        infoLoadTask = audioLoader;
                        audioLoader.execute(new String[]{finalAudioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed again.
                if (m_handler != null) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu = null;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem((currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = currentRepeatMode();
                switch (currentMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(checkedId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so a grant maps straight to setRingtone for the
     * remembered row, while a denial does nothing. In every case, other codes included, the
     * pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case NEED_ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case NEED_NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case NEED_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset activity state
        permissionRequestCode = REQUEST_CODE_NO_CODE;
        pendingItemIndex = -1;
    }

    /**
     * Returning to an expandable playlist re-reads it: EXPANDED status starts a new expansion,
     * SAVED reloads from file with a max age of 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Update ads
            AdManager.requestNewAd();

            PlaylistStatus playlistStatus = Audio324128_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, lastFailedUrl, the track info texts and flag, the status text
     * and the refresh flags that onCreate restores. The scroll offset is read from the live dialog
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Rebinds and re-registers what onStop released. The audio service is bound with a START
     * intent carrying PLAYER_TYPE 0, guarded by both flags so a bind already requested is not
     * repeated. The cache service is bound whenever it is not connected. bindControls runs last;
     * when no service is known it only disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind services.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service too, and redraw the rows as its items change state
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Register audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register set ringtone broadcast receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register playlist manager broadcast receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        bindControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds the services and unregisters every receiver. The view references are
     * dropped so the next bindControls and setTrackTitle look them up again, and the spinner is
     * cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio324128_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind/unregister services.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Clean up UI
        stopRefreshAnimation();
    }

    /**
     * The vibrant color, when present, is remembered and paints the control bar background; the
     * muted color goes to applyColors, where -1 means theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int mutedSwatchColor) {
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;     // Remember toolbar color
            LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(mutedSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. On LOADED and EXPANDED the stored shuffle and repeat
     * modes are put on the new playlist, which replaces currentPlaylist, goes to the service
     * through syncServicePlaylist and fills the list. NOT_LOADED falls back to expandPlaylist. Of
     * the ERROR statuses only ERROR_EXPANDING has an effect: it stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: false with no service or when the
                // service holds a different playlist, true when the service has no playlist or the
                // same one.
                boolean isSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                    isSamePlaylist = false;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio324128_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Writes the loaded playlist back to file, including the modes just applied.
                    savePlaylist();

                    // A service that held the old copy of this playlist gets the new instance.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    // Re-syncs the controls, and restarts the blink when this playlist is paused.
                    bindControls();

                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }

                    // An asset's info restored before the list arrived is looked up now.
                    if (infoLoadTask != null && infoLoadTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                    isSamePlaylist = false;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio324128_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    if (infoLoadTask != null && infoLoadTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                }

                stopRefreshAnimation();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change redraws every row; recyclerView must exist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist.
     * STATE_CHANGED switches the controls by state and redraws the rows, POSITION_CHANGED moves
     * the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action)) {
                // Changed playback state.
                String stateName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Make sure we are synced when playback starts
                        bindControls();
                        setPlayPauseVisible(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action)) {
                // Changed seek position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String commandText = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text arriving while the
                // player is stopped becomes empty unless the title already reads no_track.
                if (commandText == null || commandText.length() == 0) {
                    commandText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                commandText = "";
                        }
                    }
                }
                setTrackTitle(commandText);
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item states with the playlist and the player on a
     * background thread, reading the activity's fields directly. doInBackground returns whether
     * anything changed, and onPostExecute redraws the rows only then and only if not cancelled.
     * Each loop checks isCancelled between items so syncCache or onStop can end a run early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio324128 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCacheAvailable(),
                        autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Get currently playing item
                    boolean playingCopy = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, and
                    // playingCopy being false keeps every row from taking a play state.
                    AudioItem audioTrack = playingCopy ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.currentPlaylist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean sameAudioItem = audioItem.isSameAs(audioTrack);
                            if (activity.cacheService.contains(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // A file marked downloaded is unmarked when caching is unavailable
                                // or the file is gone; for example, after the cached file is
                                // removed from disk, the row loses its downloaded mark on the next
                                // run.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFilePresent(filename))) {
                                    activity.cacheService.setDownloaded(filename, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, a QUEUED item that can be cached and is
                                // not a live stream starts downloading.
                                if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
                                        && (!playingCopy || !sameAudioItem)) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other service state leaves its cache state as it
                            // was.
                            if (playingCopy && sameAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are checked.
                    int nItems = activity.currentPlaylist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.cacheService.contains(filename) && activity.cacheService.getItem(filename).downloaded
                                    && !(cachingEnabled && activity.isCachedFilePresent(filename))) {
                                activity.cacheService.setDownloaded(filename, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
