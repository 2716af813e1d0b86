/*
 * Shows a list of audio tracks with player controls, and binds to a playback service and a
 * download-cache service so both can work on that list. The list is built straight from resource
 * arrays, or, when it can be expanded, requested from a playlist manager service through Intents
 * whose results come back as broadcasts to PlaylistManagerReceiver. The activity keeps its own
 * Playlist and hands it to the playback service, or adopts the service's instance when both
 * describe the same list. Receivers registered in onStart and removed in onStop keep the seek bar,
 * title, buttons and rows current. Per-track context menu items start downloads, playback, an info
 * dialog, or setting the track as a system sound through a chain of permission steps.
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
 * Acts as its own click listener for the control buttons, and as the adapter's listener for row
 * taps and row context menus. The adapter gets the activity for all three roles in
 * refreshPlaylistView.
 */
public class Audio324332 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemActionListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Request codes passed to requestPermissions and returned in onRequestPermissionsResult.
     * handleStoragePermission and onRequestPermissionsResult both switch on them to choose the
     * RingtoneManager type, so each code maps to exactly one sound type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes a pending sound
     * request only for this code.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;

    /**
     * Ids for the managed dialog path. showDialog creates each dialog once through onCreateDialog,
     * and onPrepareDialog refills it on every show until removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_CHECKING_AUDIO_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id marks what a context item does. The item id carries the playlist position,
     * which onContextItemSelected reads back with getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_FROM_HERE = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    // Keys used to save data in instance state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Instance-state key for lastFailedUrl, so a URI whose stream query failed is still skipped
     * after recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Instance-state key for the parcelled item whose info was being fetched. If it is found in
     * onCreate, a fetch counts as pending and onPrepareDialog starts it again.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keeps startProgressWhenReady across recreation, so a refresh animation asked for before the
     * menu existed still starts once the menu is built.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // Preference keys
    private static final String SHARED_PREFERENCES_KEY = "com.bratania.inc.mp3.video.tiktok.trending.AudioActivity";
    /**
     * Keys in the store returned by getPreferencesStore. The modes are written with the enum's
     * name() and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in getPreferences(MODE_PRIVATE), a different store from the one under
     * SHARED_PREFERENCES_KEY. Reads and writes of them must use that same store.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Playlist manager actions, extras and broadcasts
    private static final String AUDIO_LIST_PLAYLIST_MANAGER_LOAD_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.LOAD";
    /**
     * Service actions sent to the playlist manager. Each one is answered by one of the broadcasts
     * declared below, which PlaylistManagerReceiver handles.
     */
    private static final String AUDIO_LIST_PLAYLIST_MANAGER_SAVE_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.SAVE";
    private static final String AUDIO_LIST_PLAYLIST_MANAGER_EXPAND_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.EXPAND";
    /**
     * Extras read by the playlist manager. The resource-id extras name the parallel arrays that
     * expandPlaylist hands over.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_AUTO_SAVE =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts from the playlist manager. All five actions are added to the filter registered in
     * onStart.
     */
    private static final String Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_LOADED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_SAVED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_EXPANDED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_ERROR_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.ERROR";

    // Audio service actions, extras and broadcasts
    private static final String AUDIO_SERVICE_START_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.audio.action.START";
    /**
     * Extras exchanged with AudioService. Play requests carry the track index and player type;
     * state, position, now-playing text and error broadcasts carry the others.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.bratania.inc.mp3.video.tiktok.trending.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE";
    /**
     * Broadcast actions registered for AudioServiceReceiver in onStart.
     */
    private static final String AUDIO_SERVICE_STATE_CHANGED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_NOW_PLAYING_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_POSITION_CHANGED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_TRACK_CHANGED_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_ERROR_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR";

    // Audio cache actions and extras
    private static final String AUDIO_CACHE_DOWNLOAD_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD";
    /**
     * Intents for AudioCacheService, used only when that service is not bound; while it is bound,
     * its methods are called directly.
     */
    private static final String AUDIO_CACHE_DELETE_ACTION =
            "com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY";

    // Ringtone service extras and broadcasts
    private static final String SET_RINGTONE_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET";
    /**
     * Broadcasts from SetRingtoneService, and the extras setAsSound puts on its Intent.
     */
    private static final String SET_RINGTONE_ERROR_BROADCAST =
            "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR";
    private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM =
            "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER =
            "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE =
            "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE";

    // Name of the file used by the audio cache service
    private static final String CACHE_SERVICE_FILENAME = "Audio324332_cache.dat";

    // Name of the file used to store Playlist data
    private static final String PLAYLIST_FILENAME = "Audio324332_playlist.json";

    /**
     * Id given to every Playlist built here, both from resources and for expansion.
     */
    private static final String PLAYLIST_PATH = "Audio324332/playlist_805066_495624_324332";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). It is the max age passed to
     * loadPlaylist; onCreate passes 0 instead while track info is showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean initialized = true;
    /**
     * -1 means not set. onCreate fills it from AppDefaults.getLabelId, and the share texts pass
     * it to AppDefaults.getLabel.
     */
    int accentColor = -1;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when that swatch is
     * not -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, saved under STATUS_TEXT. The Stopped handling and the
     * now-playing handling compare it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Code and playlist position of a sound request that is waiting for a permission answer; -1
     * means none. Every outcome of the permission chain resets both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Set when startRefreshAnimation runs before refreshMenuItem exists. onCreateOptionsMenu then
     * starts the animation, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. Set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the list or the service becomes available, and the
     * flag is then cleared. onServiceConnected and refreshPlaylistView check it; onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    /**
     * The activity's list. It can be replaced by the playback service's own instance when both are
     * the same list, so changes to it then also reach the service.
     */
    private Playlist playlist;

    // Most recently bound AudioService
    private AudioService audioService;

    // Most recently bound AudioCacheService
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync runs at a time, because syncCache cancels the previous task before starting
     * a new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views found lazily with findViewById. onStop nulls trackTitleView and seekBar, and playTrack
     * nulls trackTitleView, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors replaces both values, but when no toolbar theme
     * resolves and no swatch colour arrives, the primary keeps this initial value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceStarted becomes true when bindService is called, and serviceBound only once the
     * connection arrives. onStart uses both flags to avoid binding twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Null until the options menu is created, and null again when the refresh item is removed. The
     * refresh animation is applied to this item.
     */
    private MenuItem refreshMenuItem;

    /**
     * The cache service that syncCache hands to the adapter. It is set on connect and cleared on
     * disconnect.
     */
    private AudioCache pendingLoad;

    /**
     * Switches read when building and handling the context and options menus.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The fetch task that is running or waiting. The progress dialog's cancel and onDestroy both
     * cancel it, and the playlist receivers check whether it is still PENDING.
     */
    private InfoLoadTask infoTask;
    /**
     * Scroll offset of the info dialog, restored with a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. An empty or null value hides that section, and all of them
     * are saved and restored with instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending or running. It is
     * saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Compared by isNewUrl and kept across recreation under LAST_BAD7_HTML.
     */
    volatile String lastFailedUrl;
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread. showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view's visibility. It is started while playback is paused
     * and stopped on Preparing, Playing and Stopped, where the view is also forced back to
     * VISIBLE.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    // ServiceConnection interface used when binding AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder holding the AudioService. After the cast, the seek
        // bar and blink state are brought in line, the two playlists are reconciled, and the mode
        // icons are redrawn from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService. Any
            // other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, times and play/pause buttons reflect the service as soon
            // as it is reachable.
            updateSeekBar();

            // A service that is already paused starts the time blinking, as a Paused broadcast
            // would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {    // Paused?
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service already holds the same list, the activity adopts the service's
            // instance, so both share one object and the adapter shows the service's current
            // index. If the service holds no list, it is given the activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The error count is reset and autoplay turned off on every handover, the
                        // same as in the other places that give the service a list.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Checked only once both the list and the service exist.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the stored modes rather than the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };


    /**
     * Builds the share and "listening to" text for one item. A non-empty title is followed by the
     * non-empty album, artist and year in parentheses, then the URI if the item is shareable.
     * Example: title "Song", album "A", artist empty, year "1999" gives "Song (A, 1999)". With an
     * empty title the URI alone is used, and a null item gives an empty string, which is still
     * passed to the listening_to format.
     */
    private String describeItem(AudioItem info) {
        String describedItem = "";
        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                if (needAlbum || needArtist || needYear) {
                    title += " (";
                    if (needAlbum) {
                        title += album;
                        if (needArtist) {
                            title += ", " + artist;
                        }

                        if (needYear) {
                            title += ", " + year;
                        }
                    } else if (needArtist) {
                        title += artist;
                        if (needYear) {
                            title += ", " + year;
                        }
                    } else if (needYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (info.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += info.uri;
                }

                describedItem = title;
            }
            else {
                String uri = info.uri;
                if (uri != null && uri.length() > 0) {
                    describedItem = info.uri;
                }
            }
        }

        return getString(R.string.listening_to, describedItem);
    }

    /**
     * Records the request in pendingRequestCode and pendingIndex first, because both the rationale
     * dialog and onRequestPermissionsResult read those fields later. If storage access is already
     * granted, the sound is set at once. Otherwise permission is requested, with an explanation
     * first when the platform asks for one.
     */
    private void handleStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // Check for permission to write to storage
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code. Cancel, any other button, and
                // dismissing the dialog all drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324332.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the code is mapped straight to its RingtoneManager
            // type. Any other code does nothing.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission answer will arrive to clear it.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list from PLAYLIST_FILENAME if it is no older than
     * maxAgeMilliSecs. The answer arrives as LOADED, which installs the list, or NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(AUDIO_LIST_PLAYLIST_MANAGER_LOAD_ACTION, null, this,
                Audio324332_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows a dialog to the user containing track info. The dialog is shown
     * from the UI thread.
     *
     * @param info     AudioItem info associated with the URI
     * @param metadata DownloadResult info for the stream at the URI
     */
    void showTrackInfo(final AudioItem info, final DownloadResult metadata) {
        // Might have been canceled already.
        infoTask = null;
        // Clearing both fields ends the fetch, so a later cancel has nothing to stop and
        // onSaveInstanceState no longer saves an item to refetch.
        trackInfoItem = null;

        if (handler != null) {
            // Posting runs the dialog work on the handler's thread, whatever thread the task
            // delivers its result on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_CHECKING_AUDIO_INFO);
                    // DownloadResult.empty() is a sentinel compared by identity. It and null both
                    // mean there is no stream metadata.
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a stream title "X", the dialog title becomes the item title, two
                        // line separators, then "X"; an empty stream title leaves the item title
                        // alone. The stream section lists online or offline (streamStatus non-zero
                        // means online), listener counts and bitrate, one per line.
                        trackInfoTitle = metadata.getStreamTitle().length() > 0
                                ? (info.title + newline + newline + metadata.getStreamTitle()) : info.title;
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }

                    // The empty strings hide the artist, album and year sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    // Each new result opens with the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup (null result) is remembered, so isNewUrl skips that URI next time.
                    if (metadata == null)
                        lastFailedUrl = info.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the existing drawable with the primary colour. SEQUENTIAL, and any
     * other value, resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, updates the icon, and
     * stores the mode. A null or empty toast shows nothing, which is how the options menu calls
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reshuffles the list; turning it off only changes the mode field.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports a difference
                // from the activity's list, or when there is no activity list. A shared instance
                // that was just shuffled above is therefore not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the primary
     * tint, and OFF and any other value use the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, if there is one, and on the activity's list, then redraws the
     * icon and stores the mode. When the list is the service's own instance, both assignments
     * reach the same object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel both go to okHandler, which tells them apart by the button code. Back or a
     * touch outside the dialog goes to cancelHandler.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    /**
     * The pause button shows only when the flag is true and the service is playing this activity's
     * list. Example: the service is playing another list, so the flag is ignored and the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean podcastPlaying) {
        boolean playNow = podcastPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastFailedUrl. While lastFailedUrl is null, every
     * non-null value counts as new.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * False when the cache service is not bound or the URI is empty; otherwise it checks the file
     * at the path the cache service gives for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and reused for
     * later messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request and asks the user to allow system-settings changes. OK opens the
     * platform's write-settings screen for this app's package, and its result arrives in
     * onActivityResult under WRITE_SETTINGS_RESULT; any other answer drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    // ServiceConnection interface used when binding AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Saves the reference to the cache service, queues a save to CACHE_SERVICE_FILENAME, and
        // syncs the rows. If the adapter does not exist yet, syncCache does nothing, and
        // refreshPlaylistView syncs again later.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueSave(CACHE_SERVICE_FILENAME);
            pendingLoad = audioCacheService;
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter keeps the cache it was given; only the pending reference is dropped.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Runs on a background thread and reads the activity's list and services through the activity
     * field, which must be set before execute. The result is a Boolean that is true when any cache
     * entry was changed; onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324332 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean sync = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, before the loop.
                boolean cachingEnabled = CacheSettings.isCacheAvailable();
                boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, cache states are also brought in line with what
                // the player is doing.
                if (activity.audioService != null) {    // Service bound?
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingInfo = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem info = activity.playlist.getItem(i);
                        if (info != null) {
                            String uri = info.uri;
                            boolean infoMatchesPlaying = info.isSameAs(playingInfo);

                            // getItem is read only after contains, so the CacheItem is assumed
                            // present here.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Check if file actually exists
                                    boolean exists = cachingEnabled && activity.cachedFileExists(uri);
                                    // When caching is unavailable, exists is false, so every entry
                                    // marked downloaded is reset.
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        sync = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items are downloaded. The last argument is false, as in the
                                // plain Download menu item; Download and play passes true.
                                if (downloadAll && status == CacheItem.CacheState.QUEUED) {
                                    // Download files that are queued for caching.
                                    if (info.isCacheable() && !info.type.isLiveStream()) {
                                        activity.audioCacheService.download(info.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !infoMatchesPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        sync = true;
                                    }
                                }
                            }

                            // The current item of this list is marked by player state. Example:
                            // playing a stream gives STREAMING, playing a local or cached file
                            // gives PLAYING, and paused gives PAUSED. A stopped player leaves the
                            // mark as it is.
                            if (playingThisList && infoMatchesPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    sync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                } else {        // Service not bound
                    // Without the service, only the downloaded flags are checked against the
                    // files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Check if file actually exists
                                    boolean exists = cachingEnabled && activity.cachedFileExists(uri);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        sync = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return sync;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so the cast is safe. A cancelled task
            // redraws nothing.
            boolean sync = (Boolean) result;
            if (!isCancelled() && sync) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the view up only once and then reuses it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * primary == -1 means no colour is given: the primary comes from the toolbar theme's primary
     * text colour, or, without that theme, stays at its current value. The secondary is derived
     * from the primary through the theme, and then every control is tinted. onCreate calls this
     * with -1; onToolbarSwatchReady calls it with the swatch title colour.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                primary = toolbarColor;
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = primary;
        }

        // Without a toolbar theme, the secondary tint equals the primary tint.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default; nothing stored gives OFF. valueOf throws
     * IllegalArgumentException for a name that is not one of the enum's. The fallbacks to the
     * list, the service and OFF apply only when the preference store is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and as the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, which refreshPlaylistView scrolls back to, and the
     * list's player state and current index. NO_POSITION, for example while the list is empty, is
     * stored as row 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {    // No user interaction
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a list exists, and the service's list isSameAs this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to ask for, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE. A missing manager also counts as
     * having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * If the menu item is not there yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu runs this again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only when the service is playing
     * this list. Position or duration -1 shows "0:00". While playing, progressUpdater is scheduled
     * one second later and then refreshes itself. The listener seeks only for changes made by the
     * user, and only while this list is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // Only fills an empty title slot; an existing view keeps its text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        currentTime = TimeFormatter.format(seekTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is passed through a static setter rather than in the Intent, so it must be set
     * before the service reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(AUDIO_LIST_PLAYLIST_MANAGER_SAVE_ACTION, null,
                this, Audio324332_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio324332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Once both the playlist and the cache service are there, the rows show the cache's states and
     * CacheSyncTask brings the cache in line with the playlist and the player.
     */
    private void syncCache() {
        // The adapter is null until refreshPlaylistView creates it. A cache service that connects
        // first is therefore applied only when refreshPlaylistView calls this again.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlist != null && audioCacheService != null && adapter != null) {
            adapter.setCache(pendingLoad);
            // An older run is cancelled so that only the newest result redraws the rows.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The steps of showTrackInfo that the track info helpers share: the fetch is over, the dialog
     * starts at its top and is built anew.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The description opens at the top the next time onPrepareDialog runs.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing the managed dialog makes the next showDialog build it again through onCreateDialog
     * with a fresh view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Lowercases the type name, which gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions such as NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClicked(int position) {
        if (position >= 0) {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item carries the row position as its id, which onContextItemSelected uses to find the
     * track. Items that need a track's details are added only when that track exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone; setAsSound checks this again.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Download items for a remote file, by its state in the cache
            if (info != null && info.isCacheable() && !info.type.isLiveStream() && audioCacheService != null) {
                // Example: a track that is downloading offers only cancel, a cached track only
                // delete, and any other track Download and play plus Download.
                if (audioCacheService.getStatus(info.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(info.uri)) {
                    menu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }

            // Player items: the track that plays or is paused can be paused, stopped and rewound,
            // any other played (and, in list order, the ones after it)
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                // Pause is offered only while the track is actually playing; stop and rewind are
                // also offered while it is paused.
                if (audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            } else if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                menu.add(MENU_GROUP_PLAY_FROM_HERE, position, 0, R.string.audio_context_menu_play_from_here);
            } else {
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state still holds the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. The loop ends once playback
     * stops, or when seekBar is null, which onStop causes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    } else {
                        seekBar.setProgress(seekTime);
                        setCurrentTime("0:00");
                    }
                } else {
                    return;
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds an empty list carrying the current modes and id, hands it to the manager through the
     * static setter, and names the four resource arrays to expand into it. The auto-save extra is
     * true, and the result arrives as EXPANDED or as an ERROR with ERROR_EXPANDING, both of which
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(AUDIO_LIST_PLAYLIST_MANAGER_EXPAND_ACTION, null,
                getApplicationContext(), Audio324332_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio324332_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio324332_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio324332_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio324332_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio324332_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_AUTO_SAVE, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with the activity as its listener and row layout; later
     * calls only swap its list. The list then scrolls back to the row stored by savePlaybackState,
     * and the cache is synced.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324332));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastListIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // A stopped service, or one paused on another list, starts the first track. A service
            // playing another list is left alone.
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !playingThisPlaylist) {
                playTrack(0);
            }

            refreshPending = false;
        }
        syncCache();
    }

    // Hands the given playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list equals the activity's old list, only the player state is copied to
        // the new list. If the service plays a list that is not the same as the new one, the
        // method returns without handing the new list over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by URI. Example: no match gives -1, and the new list's current
                    // index is left unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Reached only when the service already has a list; a service without one is
                // simply given the new list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio324332_activity_title);

        // NO_ID lets the inflated layout keep the id from its own XML. A failed inflate hides the
        // stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed present in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; the share texts pass it to AppDefaults.getLabel.
        if (accentColor == -1) {
            accentColor = AppDefaults.getLabelId(this);
        }

        boolean trackInfoPending;
        // A fetch counts as pending if the dialog was showing or a fetch item was saved. That
        // choice decides the max age passed to loadPlaylist below.
        if (state != null) {
            trackInfoPending = state.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = state.getString(LAST_BAD7_HTML);
            trackInfoItem = state.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;

        // With the manager idle, an expandable list is loaded and a fixed one is built here at
        // once. With the manager busy, its broadcast installs the list later.
        if (!Audio324332_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324332_track_types, R.array.Audio324332_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day limit applies normally; 0 is passed instead while track info is
                // showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, so it can be shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_PATH;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio324332_track_files, R.array.Audio324332_track_titles, R.array.Audio324332_track_descriptions, R.array.Audio324332_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // A recreated activity keeps the flags it restored from state.
            if (state == null) {    // Don't expand if we just have a config change
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio324332_track_types, R.array.Audio324332_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A refresh that was running before recreation keeps its animation.
            if (Audio324332_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // Set the hardware volume controls to control audio stream playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in the layout's ad container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The controls are tinted from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio324332_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        // -1 means the swatch has no colour; the background is then left alone, but the tints are
        // still applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The OK button and cancel both clear showingTrackInfo, so a recreated activity does
            // not reopen a closed dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            // Cancelling the progress dialog cancels the fetch and clears its fields, so the
            // result is not shown and nothing is refetched after recreation.
            case DIALOG_CHECKING_AUDIO_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_CHECKING_AUDIO_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem info;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while the dialog is not meant to be showing or has no view.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream and description sections follow one pattern: the
                // heading, divider line and text are shown with the text when it is non-empty, and
                // all three are set to GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posting delays the scroll until the view has been laid out with the new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_CHECKING_AUDIO_INFO:
                // Preparing this dialog starts the fetch. It therefore also restarts after
                // recreation when trackInfoItem was restored; an asset's fetch waits for the
                // playlist, and PlaylistManagerReceiver shows this dialog again once it is loaded.
                info = trackInfoItem;
                // No item to fetch: the dialog's removal is posted rather than done while it is
                // being prepared.
                if (info == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_CHECKING_AUDIO_INFO);
                            }
                        });
                    }

                    break;
                }

                // For a live stream, the metadata is queried with AudioLoader. Otherwise the
                // dialog opens at once with the empty sentinel, which shows no stream section.
                if (info.type.isLiveStream()) {
                    // A live stream is queried only if its URI differs from lastFailedUrl. Otherwise
                    // the dialog opens without stream metadata.
                    if (isNewUrl(info.uri)) {
                        trackInfoItem = info;

                        OnPodcastInfoEventListener streamListener = new OnPodcastInfoEventListener() {
                            @Override
                            public void onGotInfo(DownloadResult result) {
                                showTrackInfo(info, result);
                            }
                        };

                        AudioLoader task = new AudioLoader(streamListener);
                        infoTask = task;
                        task.execute(info.uri);
                    } else {
                        showTrackInfo(info, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = info;

                    OnPodcastInfoEventListener listener = new OnPodcastInfoEventListener() {
                        @Override
                        public void onGotInfo(DownloadResult result) {
                            showTrackInfo(info, result);
                        }
                    };

                    // The task is stored in infoTask before the playlist check. With no list yet
                    // it stays PENDING, and the playlist receivers then call showDialog again to
                    // run it.
                    if (info.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        if (playlist == null) {
                            break;
                        }

                        try {
                            String uri = info.uri;
                            // Example: folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3". An empty or null folder uses the URI as it is.
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }

                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // A missing asset clears the fetch and removes the progress dialog, so
                            // no info dialog appears.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_CHECKING_AUDIO_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched from its URI.
                        DownloadInfoTask task = new DownloadInfoTask(listener);
                        infoTask = task;
                        task.execute(info.uri);
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is always shown on the action bar with the share
        // icon. When it is off, the item is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Keeping the reference lets a
        // deferred animation start here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int shuffleModeMenuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(shuffleModeMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Checks the matching repeat entry; an unexpected value checks "off".
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(repeatModeMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stops playback through a service Intent, using the stop action the bound service
            // reports.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
            }
            break;

            // These two set handled to false, so after the mode change the base class's
            // onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items count as handled only when a list exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saving first lets refreshPlaylistView scroll back to the same row once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String shareText = "";
                // The service's now-playing text and its shareable URI come first, whichever list
                // it plays. Next comes the list's current item, and last the app label in the
                // listening_to text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem info = playlist.getCurrentItem();
                    shareText = describeItem(info);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.goto_current_track:
                // Scrolls to the current track, or explains that there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // The item id is the row position; id -1 is passed to the base class.
        if (id != -1) {
            Intent intent = null;
            handled = true;

            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);
                        if (info != null) {
                            info.type.isLiveStream();

                            // Setting the item before showDialog matters, because onPrepareDialog
                            // reads it to start the fetch.
                            trackInfoItem = info;
                            showDialog(DIALOG_CHECKING_AUDIO_INFO);
                        }
                    }

                    break;

                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // With the cache service bound, it is called directly; otherwise an
                            // Intent starts it with the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(AUDIO_CACHE_DELETE_ACTION, null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                // Same as Download, but the last argument and the autoplay extra are true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Acts only when the row is the current track of the list the service is playing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case MENU_GROUP_PLAY_FROM_HERE:
                case MENU_GROUP_PLAY:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                // The playing row is rewound in the player and its stored progress cleared. Any
                // other row only has its stored progress cleared, which needs the cache service.
                // Rows are redrawn only if something changed.
                case MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Sound requests need write-settings access first, then storage access. Example on
                // Android M or later without write access: the settings screen opens,
                // onActivityResult calls handleStoragePermission, the permission answer arrives in
                // onRequestPermissionsResult, and that calls setAsSound.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, id);
                        }
                    }

                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
                        }
                    }

                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSIONS_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, id);
                        }
                    }

                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppDefaults.getLabel(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Back from the background, an expandable list follows the manager's last status. EXPANDED
     * expands again; SAVED reloads if the saved copy is no older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.requestNewAd();
            PlaylistStatus status = Audio324332_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is read from the live view, so a dialog that is showing reopens at the
        // same place.
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(LAST_BAD7_HTML, lastFailedUrl);

        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {        // Not bound yet?
            serviceStarted = true;

            // Bind to AudioService
            Intent intent = new Intent(AUDIO_SERVICE_START_ACTION, null,
                    this, AudioService.class);
            // The start action and player type 0 travel in the bind Intent.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service too, and redraw the rows as its items change state
        if (!cacheServiceBound) {
            // Bound whenever the flag is false; onStop unbinds without checking the flag.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any status-change broadcast from the cache redraws the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AUDIO_SERVICE_STATE_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_SERVICE_NOW_PLAYING_BROADCAST);
            intentFilter.addAction(AUDIO_SERVICE_POSITION_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_SERVICE_TRACK_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_SERVICE_ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(SET_RINGTONE_BROADCAST);
            receiverFilter.addAction(SET_RINGTONE_ERROR_BROADCAST);
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_LOADED_BROADCAST);
            receiverFilter.addAction(Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST);
            receiverFilter.addAction(Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_SAVED_BROADCAST);
            receiverFilter.addAction(Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_EXPANDED_BROADCAST);
            receiverFilter.addAction(Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_ERROR_BROADCAST);
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio324332_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled so it does not redraw rows while the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds once a bind was made, whether or not its connection has arrived.
        if (serviceBound || serviceStarted) {
            // Unbind from service
            unbindService(playerConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceStarted = false;
        }

        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes later lookups fetch fresh views. Clearing seekBar also ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any info fetch so its result is not delivered to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause keeps the scroll row and current track for the next
        // refreshPlaylistView.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {

            switch (view.getId()) {
                case R.id.play:     // Start playing
                    // Start AudioService to play the current track
                    if (audioService != null) {
                        // Play hands the activity's list to the service and plays its current
                        // index, or index 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX,
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:    // Pause playback
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio324332.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:        // Stop playback
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio324332.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:     // Previous in playlist
                    // Previous and next go through the service while it plays this list. Otherwise
                    // only the list's own cursor moves and the rows are redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getPreviousAction(), null,
                                Audio324332.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:     // Next in playlist
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getNextAction(), null,
                                Audio324332.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new mode.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    // Example: from OFF, one tap repeats the current song.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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

                break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The grant result carries only the code, so the position comes from pendingIndex. A
        // denial sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every answer, whether granted or denied.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, access is checked again. The storage step continues
        // only when a request with a valid position is still pending.
        if (requestCode == WRITE_SETTINGS_RESULT) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsSound(int position, int type) {
        // The checks run in order: external storage mounted, a list present, a valid position, not
        // a live stream, and a phone for ringtones. Each failure shows its own toast. On success,
        // SetRingtoneService gets the item, the list's folder and the type.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current play/pause time.
     */
    private void setCurrentTime(String text) {
        // Looks the view up once. The same view is the one the blink runnable shows and hides.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // Sets the index on the activity's list before the service takes that list.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so without an adapter nothing plays.
        AudioItem info = adapter != null ? adapter.getItem(index) : null;

        if (info != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Clearing the view makes updateSeekBar fill in the title for the new track.
                trackTitleView = null;
                // A service that is still connecting is bound again with the play Intent. A bound
                // service only needs the seek bar refreshed.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {     // Playing a different playlist?
                return;
            }

            if (AUDIO_SERVICE_STATE_CHANGED_BROADCAST.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state arrives as an enum name; an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_SERVICE_POSITION_CHANGED_BROADCAST.equals(action)) {
                if (seekBar != null) {
                    int seekTime = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.format(seekTime));
                }
            } else if (AUDIO_SERVICE_NOW_PLAYING_BROADCAST.equals(action)) {
                String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked unless the title already shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if (!AUDIO_SERVICE_TRACK_CHANGED_BROADCAST.equals(action)
                    && AUDIO_SERVICE_ERROR_BROADCAST.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (message != null) {
                    setTrackTitle(message);
                }
            }

            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // Both ringtone broadcasts return without changing anything.
            if (SET_RINGTONE_BROADCAST.equals(action)) {
                return;
            } else if (SET_RINGTONE_ERROR_BROADCAST.equals(action)) {
                return;
            }

            return;
        }
    }

    /**
     * Installs lists the manager has loaded or expanded, and acts on its error statuses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if (Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_LOADED_BROADCAST.equals(action)) {
                // Computed before the list is replaced, so it compares the service against the old
                // list. A service with no list counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are applied to the incoming list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio324332_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    return;
                }

                Audio324332.this.playlist = playlist;

                Audio324332.this.playlist.repeatMode = repeatMode;
                Audio324332.this.playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(Audio324332.this.playlist);

                refreshPlaylistView();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                // A freshly loaded list is saved again through the manager.
                savePlaylist();

                if (playingThisPlaylist) {
                    audioService.setPlaylist(Audio324332.this.playlist);
                    audioService.errorCount = 0;
                }

                updateSeekBar();

                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {    // Paused?
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

                // An asset's info restored before the list arrived is fetched now.
                if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.PENDING) {
                    showDialog(DIALOG_CHECKING_AUDIO_INFO);
                }
            } else if (Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST.equals(action)) {
                // No usable saved copy, so the list is built anew.
                expandPlaylist();
            } else if (Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_EXPANDED_BROADCAST.equals(action)) {
                // Same installation steps as LOADED, without the save, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio324332_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio324332.this.playlist = playlist;

                    Audio324332.this.playlist.repeatMode = repeatMode;
                    Audio324332.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio324332.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio324332.this.playlist);
                        audioService.errorCount = 0;
                    }
                    if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.PENDING) {
                        showDialog(DIALOG_CHECKING_AUDIO_INFO);
                    }
                }

                // Runs even when no list arrived.
                stopRefreshAnimation();
            } else if (Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_SAVED_BROADCAST.equals(action)) {
                return;
            } else if (Audio324332_AUDIO_LIST_PLAYLIST_MANAGER_ERROR_BROADCAST.equals(action)) {
                String stateName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);

                if (stateName == null) {
                    return;
                } else {
                    // ERROR_EXPANDING stops the refresh animation. Load and save errors change
                    // nothing, and any other status returns.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            return;
                    }
                }
            }

            return;
        }
    }

    /**
     * Any status change from the cache redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
    }

}
