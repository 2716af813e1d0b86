/*
 * Shows one playlist of tracks as a list and drives an AudioService for playback and an
 * AudioCacheService for downloads and per-track state. The list comes straight from string-array
 * resources or, when Playlist.isExpandable says so, from a JSON file. In that case
 * Audio324331_PlaylistManager loads, expands or saves it, and its broadcasts reach
 * PlaylistManagerReceiver, which swaps in the new playlist and hands it to the service. onStart
 * binds both services and registers four broadcast receivers, and onStop unbinds and unregisters
 * them, so the service references are null until the connections report in and nearly every method
 * checks them. Shuffle and repeat modes live in shared preferences and are copied onto the local
 * playlist and the service. Row context actions cover ringtones (behind a write-settings and
 * storage permission chain), sharing, downloads and a track-info lookup that runs through two
 * dialogs.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.bratania.inc.mp3.video.tiktok.trending.Playlist.ExpandMode;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistExpander;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.RepeatMode;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item and
 * context-menu listener, so row taps arrive in onItemClicked and long presses in
 * onCreateContextMenu, each with the row position.
 */
public class Audio324331 extends AndromoActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.OnItemActionListener,
                                     PlaylistAdapter.OnContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog: DIALOG_GETTING_TRACK_INFO is the progress dialog
     * whose preparation starts the lookup, and DIALOG_TRACK_INFO is the result dialog that
     * onPrepareDialog fills from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of the row context menu. Every entry is added with the row position as its item
     * id, so in onContextItemSelected the group picks the action and getItemId picks the track.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_HERE = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state, restored in
     * onCreate, and compared with R.string.no_track when a stop decides whether to blank the
     * title.
     */
    private String statusText;
    /**
     * -1 means not set yet; onCreate fills it from AppDefaults.getLabelId, and both share actions
     * pass it to AppDefaults.getLabel for their fallback text.
     */
    int accentColor = -1;
    /**
     * Background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int swatchColor;
    /**
     * Read and then flipped by each blink tick: true shows the current time, false hides it, so
     * two ticks make one hide-and-show cycle.
     */
    private boolean blinkVisible = false;
    /**
     * A ringtone request kept across the settings screen and the permission prompt: the code is 1
     * for ringtone, 2 for notification and 3 for alarm, and the index is the row. -1 means nothing
     * is pending, and the cancel, refuse and finish paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the same toast object.
     */
    private Toast statusToast = null;
    private static boolean firstRun = true;
    /**
     * Starting colors for control text and for the inactive indicators; applyColors replaces both
     * from the toolbar theme or the swatch's foreground color.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound follows the audio connection callbacks, while serviceStarted records that
     * bindService has been called. Keeping both stops onStart from binding twice and lets onStop
     * unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Switches for the context menu entries and the share toolbar action. All start true, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * startProgressWhenReady records a refresh spinner that was asked for before the options menu
     * existed, and onCreateOptionsMenu starts it then. needRefreshAction decides whether the
     * refresh item stays in the menu at all. Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Content view of the track info dialog: inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed by OK or by cancel; it is saved, so
     * a recreated activity fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog, set by showTrackInfo and restored from the instance state; a
     * null or empty text hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved with the state and reapplied by a posted
     * scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    // trackInfoItem is not null when task is active
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled in onDestroy or when the progress dialog is cancelled,
     * and while its status is still PENDING, PlaylistManagerReceiver shows the progress dialog
     * again.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URI of the last live-stream lookup that returned null, read by isNewUrl. volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * At most one sync is current: syncCache cancels the previous task before it starts a new one,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources need the playlist manager; it steers loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it, and the audio connection
     * swaps in the service's own object when the two match, so both see one current index.
     */
    private Playlist playlist;

    /**
     * The cache service seen as the AudioCache the adapter reads; set when the cache connects and
     * cleared when it disconnects.
     */
    private AudioCache infoLoader;

    private boolean cacheBound;

    /**
     * When set, the next refreshList or audio connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // reference to the playback service, null while not bound
    private AudioService audioService;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and nulls the field, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // TextView that displays the track title and status
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime the first time they run.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;

    // Play and pause buttons of the built-in playback controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set to null in onStop and looked up again by updatePlaybackControls. The progress updater
     * stops rescheduling itself while it is null.
     */
    private SeekBar seekBar;

    // connection to the audio playback service
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; serviceReference.get() gives the
            // AudioService instance.
            ServiceBinder sb = (ServiceBinder)binder;

            Audio324331.this.audioService = (AudioService)sb.serviceReference.get();
            Audio324331.this.serviceBound = true;

            // The controls are drawn from the service state first, and a paused service starts the
            // blinking time at once.
            updatePlaybackControls();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty service receives this activity's playlist without autoplay. A service
            // already holding the same playlist (isSameAs) is kept, and the activity and the
            // adapter switch to the service's object so both share its current index. A service on
            // a different playlist is left alone.
            if (Audio324331.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio324331.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio324331.this.playlist.isSameAs(servicePlaylist)) {
                        Audio324331.this.playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts track 0 once the service is there, and the flag is
                // cleared so it runs once.
                if (Audio324331.this.refreshPending) {
                    Audio324331.this.playTrack(0);
                    Audio324331.this.refreshPending = false;
                }
            }

            // The indicators show the saved modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio324331.this.serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder gives the AudioCacheService instance in the same way as the audio
            // connection.
            ServiceBinder sb = (ServiceBinder)binder;

            Audio324331.this.cacheService = (AudioCacheService)sb.serviceReference.get();
            Audio324331.this.cacheBound = true;

            // queueSave is given the cache file name, then the service becomes the adapter's
            // loader and a sync runs. syncCache does nothing until the playlist and the adapter
            // exist as well.
            cacheService.queueSave("Audio324331_cache.dat");
            Audio324331.this.infoLoader = cacheService;
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last value here; only the flag and the adapter's loader are
            // cleared.
            Audio324331.this.cacheBound = false;
            Audio324331.this.infoLoader = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
            // Runs on each BlinkController tick. It does nothing until the time view has been
            // looked up, and stopBlinking makes the view visible again when the blinking ends.
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the service once a second while it plays: each run posts itself again 1000 ms later
     * through the seek bar, so the loop ends when playback stops or seekBar is null. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String timeText = TimeFormatter.format(position);
                            setCurrentTime(timeText);
                        }
                        else {
                            seekBar.setProgress(position);
                            String timeText = "0:00";
                            setCurrentTime(timeText);
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary iconTint and SHUFFLE in the full
     * textColor, so the brighter icon means shuffle is on; any other value falls back to iconTint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconTint;
                break;
            case SHUFFLE:
                color = textColor;
                break;
            default:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the local playlist and to the service's playlist, and each is
     * reshuffled for SHUFFLE. The service's list is reshuffled only when it lacks the local list's
     * order or there is no local list. The mode name is then stored under PLAYLIST_MODE, which
     * getShuffleMode reads back, and a non-empty message is toasted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK shows the repeat-one icon in
     * textColor, and ALL_TRACKS shows the plain icon in textColor; the final setColorFilter
     * applies the chosen color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconTint;
                break;
            case ONE_TRACK:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;
            case ALL_TRACKS:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = textColor;
                break;
            default:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the REPEAT_MODE
     * preference, so getRepeatMode returns the new mode at once.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a dismissal by back-press goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Pause is visible only when the caller reports playing and the service holds this playlist;
     * otherwise play is visible. Callers pass isPlaying, or true for Preparing and Playing and
     * false for Paused and Stopped, so a paused track shows play.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
        boolean isServicePlayingPlaylist = isPlayingOrPaused && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlayingPlaylist) {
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
            if (isServicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // returns true if the audio cache holds a file for the url
    private boolean hasFile(String url) {
        // A null or empty URL, or a cache service not yet connected, gives false; otherwise the
        // cache maps the URL to a local path that is checked on disk.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null value that differs from lastFailedUrl; null always gives false.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * The pending request is stored first, then the user is asked to confirm. OK opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * matches. Cancel or a back-press clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }

            },

            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

            }
        );
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324331_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The view is looked up on first use; nothing happens when the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * -1 means no color was given: textColor then comes from the toolbar theme's primary text
     * color, or keeps its current value when no toolbar theme is set. iconTint is derived from
     * textColor through the theme's secondary color, or equals textColor without a theme. Play,
     * pause, prev, next, the title and both time texts get textColor, and the two indicators get
     * iconTint.
     */
    private void applyColors(int defaultPrimaryColor) {
        if (defaultPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryTextColor(theme);
            }
        }
        else {
            textColor = defaultPrimaryColor;
        }
        iconTint = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
            iconTint = ThemeUtils.getSecondaryColor(theme, textColor);
        }

        ImageView iconImage = (ImageView)findViewById(R.id.play);
        if (iconImage != null) {
            iconImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconImage = (ImageView)findViewById(R.id.pause);
        if (iconImage != null) {
            iconImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        iconImage = (ImageView)findViewById(R.id.prev);
        if (iconImage != null) {
            iconImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconImage = (ImageView)findViewById(R.id.next);
        if (iconImage != null) {
            iconImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iconImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconImage != null) {
            iconImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        iconImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconImage != null) {
            iconImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream and, for TYPE_RINGTONE only, a telephony device. The first failure shows a long
     * toast. When all pass, SetRingtoneService gets the item, the playlist folder and the type,
     * and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio324331.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio324331.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent =
                            new Intent(Audio324331.this, SetRingtoneService.class);
                        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio324331.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio324331.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio324331.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use, like the total time view.
     */
    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The position goes to the local playlist first. Nothing is sent when the adapter has no item
     * at that position or the service is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // this sets the index of the current track
            playlist.setCurrentIndex(position);
        }

        // the adapter holds the item that is being displayed
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The track to play travels in the TRACK_INDEX extra; errorCount and autoplay on
                // the service are reset before the play intent is sent.
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackControls look it up
                // and write the now-playing text.
                trackTitleView = null;

                // When the connection is not bound, binding with the same intent lets
                // onServiceConnected redraw the controls; when it is bound, they are redrawn now.
                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // expands the playlist by calling playlist manager
    private void expandPlaylist() {
        // The manager's current playlist is set to one built with this activity's id, modes and
        // class name, and the EXPAND intent carries the four track resource arrays and the JSON
        // file name. SAVE_AFTER_EXPANDING asks the manager to write the result to that file. The
        // reply, PLAYLIST_EXPANDED or ERROR, reaches PlaylistManagerReceiver, which stops the
        // spinner started here.
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio324331_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.playlistId = "Audio324331/playlist_805066_495624_324331";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio324331_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324331_track_files);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324331_track_titles);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324331_track_descriptions);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324331_track_types);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324331_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // updates the display by setting the adapter or notifying the adapter that the data is changed
    private void refreshList() {
        // Without the recycler view there is nothing to refresh.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // List was just loaded
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324331));
        }
        else {
            // List was just updated
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With a pending refresh, track 0 starts when the service is stopped, or paused on another
        // playlist; a service paused on this same playlist keeps its place.
        if (refreshPending && playlist != null && audioService != null) {
            boolean serviceIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !serviceIsSamePlaylist) {
                playTrack(0);
            }

            refreshPending = false;
        }
        // Runs after the adapter exists, because syncCache needs it.
        syncCache();
    }

    // Once both the playlist and the cache service are there, the rows show the cache's states and
    // CacheSyncTask brings the cache in line with the playlist and the player
    private void syncCache() {
        // The sync needs the playlist, the cache service and the adapter, so whichever of
        // refreshList and the cache connection arrives last starts it. A running task is cancelled
        // first, and its loop stops at its next isCancelled check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlist != null && cacheService != null && adapter != null) {
            adapter.setCache(infoLoader);
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // The steps of showTrackInfo that the track info helpers share: the lookup is over, the
    // dialog starts at its top and is built anew
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // A new dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // removeDialog makes the next showDialog build the dialog again through onCreateDialog.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private SharedPreferences getPrefs() {
        // One preference file holds PLAYLIST_MODE and REPEAT_MODE, while the list position and
        // player state go to getPreferences, which is private to this activity.
        return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference decides and defaults to OFF, so the playlist and the service are consulted
     * only when getPrefs returns null; with neither the result is OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference (default SEQUENTIAL), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode =  audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible
     * (NO_POSITION), together with the player state name and current index when a playlist exists.
     * refreshList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // returns true if the service is playing tracks in this activity's playlist
    private boolean isServicePlayingPlaylist() {
        // Only the playlists are compared, with isSameAs; no playback state is checked, so this is
        // also true while the service is paused or stopped on this playlist.
        boolean isServicePlayingPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isServicePlayingPlaylist;
    }

    /**
     * The time view is made visible again, because the blinking may have stopped on its hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the result is true; from API 23
     * Settings.System.canWrite decides.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
     * returned.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. Before the menu exists it only
     * sets startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Removing the action view shows the refresh icon again, and clearing the flag keeps a later
     * menu creation from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The last step before setRingtone. With the storage permission already granted, it runs at
     * once and clears the pending state. Without it, the system prompt is shown directly or, when
     * a rationale is due, after a confirm dialog; the answer comes back in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestWriteStorage(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio324331.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324331.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }

                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else {
            // Codes match the ones onContextItemSelected passes: 1 ringtone, 2 notification, 3
            // alarm; any other code sets nothing.
            switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingItemIndex, stored by requestWriteStorage, since the callback
        // carries only the request code. Codes other than 1 to 3 go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared afterwards whatever the code or the answer.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by requestWriteSettings. If
        // the permission is now granted and a request is pending, the chain moves on to the
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestWriteStorage(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {
        // The manager takes the playlist from its static current slot, so that slot is set before
        // the SAVE intent is sent; the reply is PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.SAVE",
                                   null,
                                   Audio324331.this,
                                   Audio324331_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324331_playlist.json");
        Audio324331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    // implement OnItemActionListener interface
    //
    @Override
    public void onItemClicked(int position) {
        // A negative position, as RecyclerView.NO_POSITION is, is ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //
    // implement OnContextMenuListener interface
    //
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry gets the row position as its item id, and an invalid row or a missing
        // playlist gives no menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only the ringtone entry needs telephony; the notification and alarm entries do not.
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // Download items for a remote file, by its state in the cache
        if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
            if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheService.isCached(item.uri)) {
                menu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
            }
            else {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Player items: the track that plays or is paused can be paused, stopped and rewound, any
        // other played (and, in list order, the ones after it)
        if (isServicePlayingPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        }
        else if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
            // Entries offered for rows that are not the service's active track of this playlist;
            // with shuffle off they read play-from-here, with shuffle on plain play, and both call
            // playTrack.
            menu.add(MENU_GROUP_PLAY_FROM_HERE, position, 0, R.string.audio_context_menu_play_from_here);
        }
        else {
            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Builds the share text wrapped in R.string.listening_to. For example, title "Intro", artist
     * "Band" and album "Demo" give "Intro (Band, Demo)", and empty parts are left out along with
     * their commas. Without a title the URL alone is used; with a title the URL is appended only
     * when isShareable is true. Without either the text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    trackTitle = title + " (";
                    if (showArtist) {
                        trackTitle += artist;
                        if (showAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        trackTitle += album;
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (showYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                else {
                    trackTitle = title;
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // The label is wrapped in listening_to only when non-empty, so callers can test for the
        // empty string and supply their own fallback.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts the play action at the playlist's
        // current index, or 0 without a playlist. Unlike playTrack it leaves the service's
        // autoplay setting unchanged.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop send the service's own action strings, and do nothing before the
            // service connects.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only while it holds this playlist; otherwise they
            // just move the local current index and redraw the rows, playing nothing.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and the toast names the new one.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio324331_activity_title);

        // The stub becomes the music_controls layout before any button is looked up; with NO_ID as
        // the inflated id, the inflated root keeps the id from its layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio324331.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio324331.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio324331.this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio324331.this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio324331.this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio324331.this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout manager is kept in a field because savePosition, refreshList and the
        // go-to-current-track item use it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is read once and kept across later recreations of this object.
        if (accentColor == -1) {
            accentColor = AppDefaults.getLabelId(this);
        }

        // The local flag also becomes true when a lookup item was restored, because a restored
        // lookup ends in the info dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // delivers the playlist. On a fresh start the expandable flag is computed here so the
        // refresh item appears, and the spinner shows only for an expansion.
        if (Audio324331_PlaylistManager.isLoadingOrExpanding(Audio324331.this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio324331.this,
                                                    R.array.Audio324331_track_types,
                                                    R.array.Audio324331_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Update ui
            if (Audio324331_PlaylistManager.isExpanding(Audio324331.this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(Audio324331.this,
                                                R.array.Audio324331_track_types,
                                                R.array.Audio324331_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the age limit passed to the load; while track info is
                // being restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // we're not expanding anything so just set the playlist
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.playlistId = "Audio324331/playlist_805066_495624_324331";
                // Builds the playlist from the four parallel resource arrays, with the saved
                // modes, and shows it at once.
                PlaylistExpander resourceBuilder = builder.fromResources(this,
                                      R.array.Audio324331_track_files,
                                      R.array.Audio324331_track_titles,
                                      R.array.Audio324331_track_descriptions,
                                      R.array.Audio324331_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                Playlist playlist = resourceBuilder.build();
                Audio324331.this.playlist = playlist;
                refreshList();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads into the same layout again.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The colors start from the theme, and onToolbarSwatchReady may replace them later.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, and onCreate treats its presence as a
        // dialog to show.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view and written only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // updates the playback controls with the state of the service
    private void updatePlaybackControls() {
        // The seek bar stays disabled unless the service holds this playlist. With a track, the
        // bar's max becomes the duration and the position, the title (if not already cached) and
        // both times are refreshed; -1 for either shows 0:00.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = null;

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);

                // update progress if we're playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek the service, so the updater's own setProgress calls are not
            // sent back; a drag while the service holds another playlist still moves the time
            // text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The buttons follow the current playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The lookup fields are cleared first, ending the pending state, and the dialog work is posted
     * to handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult serviceInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // DownloadResult.empty() is compared by identity and stands for no metadata, so only
                // the title and description are shown.
                if (serviceInfo != null && serviceInfo != DownloadResult.empty()) {
                    String newline = System.getProperty("line.separator");
                    // For example title "Radio" with stream title "News" gives "Radio", two line
                    // separators, then "News"; an empty stream title leaves just the item title.
                    trackInfoTitle = serviceInfo.getStreamTitle().length() > 0? item.title + newline + newline + serviceInfo.getStreamTitle() : item.title;
                    // One line each: online or offline (non-zero streamStatus is online), current
                    // and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(serviceInfo.streamStatus != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                          getString(R.string.metadata_current_listeners, serviceInfo.currentListeners, serviceInfo.uniqueListeners) + newline +
                                          getString(R.string.metadata_peak_listeners, serviceInfo.peakListeners) + newline +
                                          getString(R.string.metadata_max_listeners, serviceInfo.maxListeners) + newline +
                                          getString(R.string.metadata_bitrate, serviceInfo.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // A failed lookup (null result) is remembered, so isNewUrl skips that URI next time.
                if (serviceInfo == null)
                    lastFailedUrl = item.uri;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running lookup and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position each time the activity leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status from the manager starts a new expansion, and
        // a SAVED one a load with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.requestNewAd();
            PlaylistStatus status = Audio324331_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        // Marks that a non-configuration instance was handed over; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action intent, and serviceStarted is set first
        // so onStop unbinds even if the connection never reports in.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service too, and redraw the rows as its items change state
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // receive broadcasts about service state and progress
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from a service that is still bound; after a fresh bind,
        // onServiceConnected draws them again.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio324331_PlaylistManager.isSavingOrExpanding(Audio324331.this)) {
            savePlaylist();
        }

        // The sync task is cancelled and dropped, since the cache is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio connection is unbound when it was bound or at least requested, and both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Clearing the cached views makes the next start look them up again, and a null seekBar
        // ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the bar as it is, while the foreground color always goes
        // through applyColors, where -1 means use the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity's layout, installed through the superclass hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when the share
        // action is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is held only while the refresh action is wanted, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu is shown; an
        // unknown repeat mode checks off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int item = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int item;
                switch (getRepeatMode()) {
                case OFF:
                    item = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    item = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    item = R.id.repeat_mode_all;
                    break;
                default:
                    item = R.id.repeat_mode_off;
                    break;
                }
                menuItem = subMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Scrolls the list to the playlist's current track, or toasts when there is none
                // (-1).
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // The position is saved before expanding so refreshList can scroll back to it.
            savePosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // The service's now-playing text wins unless it is the no_track placeholder, plus the
            // item URI when shareable; otherwise the playlist's current item goes through
            // buildTrackLabel. An empty result falls back to the app label.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getLabel(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle entries leave handled false, so the superclass is asked about them as
            // well.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat entries count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a row position, so it goes straight to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
                // lookup.
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case MENU_GROUP_SHARE:
            if (showShareMenu) {
                String text = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        text = buildTrackLabel(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppDefaults.getLabel(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(Audio324331.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio324331.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case MENU_GROUP_SET_RINGTONE:
            // Each ringtone type passes write-settings first when that permission is missing, then
            // the storage permission; 1, 2 and 3 become request codes.
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    requestWriteStorage(1, item.getItemId());
                }
                else {
                    requestWriteSettings(1, item.getItemId());
                }
            }
            break;
        case MENU_GROUP_SET_NOTIFICATION_SOUND:
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    requestWriteStorage(2, item.getItemId());
                }
                else {
                    requestWriteSettings(2, item.getItemId());
                }
            }
            break;
        case MENU_GROUP_SET_ALARM_SOUND:
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    requestWriteStorage(3, item.getItemId());
                }
                else {
                    requestWriteSettings(3, item.getItemId());
                }
            }
            break;
        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_FROM_HERE:
            playTrack(item.getItemId());
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_PAUSE_TRACK:
            if (audioService != null) {
                // Pause acts only when the row is the service's current track of this playlist,
                // and autoplay and the error count are reset before the intent.
                if (playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(item.getItemId())) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case MENU_GROUP_STOP_TRACK:
            if (audioService != null) {
                if (playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(item.getItemId())) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case MENU_GROUP_RESET_POSITION:
            if (audioService != null && playlist != null) {
                // The current track is rewound in the service, and the cache's stored progress for
                // the row is reset to 0 whenever the cache is connected; the rows are redrawn only
                // after a change.
                boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                boolean update = false;

                if (isCurrentlyPlaying) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(item.getItemId()), 0);
                    }
                    update = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(item.getItemId()), 0);
                        update = true;
                    }
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Download passes false/false and AUTOPLAY false; download and play passes false/true
        // and AUTOPLAY true. Live streams and items that are not downloadable are skipped. Without
        // a bound cache service the request goes out as an intent.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                    }
                    else {
                        // cache service is not bound, so start it with an intent
                        Intent cacheIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                    }
                    else {
                        // cache service is not bound, so start it with an intent
                        Intent cacheIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the connected cache; there is no intent fallback for it.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case MENU_GROUP_DELETE_FILE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    // Without a connected cache, the deletion goes out as a DELETE intent to the
                    // cache service.
                    if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                        deleteIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            {
                // Each dialog is built once until removeDialog; the info view is kept in
                // trackInfoView so onPrepareDialog can fill it, and closing by OK or by cancel
                // clears showingTrackInfo.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            }

        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears the pending item
                // and removes the dialog; with no running task it does nothing more.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) shows its heading, line and
        // text only when its text is non-empty, and hides all three otherwise; an empty title
        // shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the dialog has
                        // laid out its text, and only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, including after recreation, and starts
            // one lookup for trackInfoItem. Live streams, assets and other items each use a
            // different task.
            // An asset waits while the playlist is still loading; PlaylistManagerReceiver shows
            // this dialog again once it has arrived.
            final AudioItem gettingInfoItem = trackInfoItem;
            // This local copy stays fixed for the callbacks below even if trackInfoItem changes.
            if (gettingInfoItem != null) {
                if (gettingInfoItem.type.isLive()) {
                    if (isNewUrl(gettingInfoItem.uri)) {
                        // fetches a fresh copy
                        trackInfoItem = gettingInfoItem;
                        OnPodcastInfoEventListener resultListener = new OnPodcastInfoEventListener() {
                            @Override
                            public void onGotInfo(DownloadResult serviceInfo) {
                                showTrackInfo(gettingInfoItem, serviceInfo);
                            }
                        };

                        AudioLoader audioLoader = new AudioLoader(resultListener);
                        Audio324331.this.trackInfoTask = audioLoader;
                        // The lookup runs with the stream URI as its only argument, and its
                        // listener hands the result to showTrackInfo.
                        audioLoader.execute(new String[] { gettingInfoItem.uri });
                    }
                    else {
                        // the last lookup of this URL failed, so show the track without metadata
                        showTrackInfo(gettingInfoItem, DownloadResult.empty());
                    }
                }
                else {
                    trackInfoItem = gettingInfoItem;
                    OnPodcastInfoEventListener resultListener = new OnPodcastInfoEventListener() {
                        @Override
                        public void onGotInfo(DownloadResult serviceInfo) {
                            showTrackInfo(gettingInfoItem, serviceInfo);
                        }
                    };
                    if (gettingInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;
                        if (playlist == null) {
                            return;
                        }
                        try {
                            String url = gettingInfoItem.uri;

                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3", while a null or empty
                            // folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup and shows the info
                            // without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(gettingInfoItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        DownloadInfoTask downloadInfoTask = new DownloadInfoTask(resultListener);
                        trackInfoTask = downloadInfoTask;
                        // Other items are looked up by their URI in the same way.
                        downloadInfoTask.execute(new String[] { gettingInfoItem.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio324331.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // takes over the service's position when the service plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            // service already exists and has a playlist loaded
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The service keeps a different playlist when that list is neither equal to the
                // old one nor the same as the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // check to see if we should pick up where the service left off
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there matches the current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI, and -1 leaves the index unset.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then becomes the service's
                // playlist with the error count reset.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's current playlist with the saved modes, NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or one that
                // matches the old local playlist.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = Audio324331.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio324331.this.getShuffleMode();

                Playlist currentPlaylist = Audio324331_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to the file at once.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackControls();

                    // A service paused on this playlist makes the time blink again.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // an asset's info restored before the list arrived is looked up now
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = Audio324331.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio324331.this.getShuffleMode();

                Playlist currentPlaylist = Audio324331_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                // The spinner stops after an expansion even when the manager has no playlist to
                // give.
                stopRefreshAnimation();
            }
            else if (!"com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen.
                String status = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus responseStatus = PlaylistStatus.valueOf(status);
                    switch (responseStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to read the JSON file, passing the largest age in milliseconds the
        // caller accepts; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324331.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio324331_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324331_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Receives the success and error broadcasts of SetRingtoneService; both branches take
            // no action.
            if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while the service holds another playlist are ignored.
            if (!isServicePlayingPlaylist()) return;

            if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and zero progress with pause visible; Stopped
                // clears the progress and, unless the title reads no_track, the title; Playing
                // redraws the controls; Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // The rows are redrawn after every state change so their state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes with the broadcast, so no service call is needed.
                    int position = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track, and a text that arrives while stopped is blanked
                // unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title.
                String message = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every status change from the cache redraws all rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The caller must set activity before execute. The task walks every playlist item in the
     * background, and its result tells onPostExecute whether it changed any cache entry.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio324331 activity;
        @Override
        protected final Object doInBackground(Object... params) {
            boolean synced = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // With keepDownloads false, every downloaded flag is reset, since the file check
                // then counts as missing.
                boolean keepDownloads = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist, the current item is AudioItem.empty(), which each row
                    // is compared against.
                    currentItem = isSamePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isSameTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded && !(keepDownloads && activity.hasFile(url))) {
                                // it was deleted while our UI was not active
                                activity.cacheService.setDownloaded(url, false);
                                synced = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are downloaded when auto-download is on; PLAYING or
                            // STREAMING entries that are not the service's current track are set
                            // to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isSameTrack)) {
                                // playing in a different playlist or it is another track in this playlist
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // The current track's entry then follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isSamePlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the downloaded flags are checked against the
                    // files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.contains(url)
                                && activity.cacheService.getItem(url).downloaded
                                && !(keepDownloads && activity.hasFile(url))) {
                            // it was deleted while our UI was not active
                            activity.cacheService.setDownloaded(url, false);
                            synced = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(synced);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean synced = (Boolean)result;
            // The rows are redrawn only when the sync changed something and the recycler view
            // still exists.
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
