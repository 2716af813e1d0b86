/*
 * Shows one audio playlist in a RecyclerView, with a control bar for play, pause, previous, next,
 * shuffle and repeat, and with context menus that set ringtones, share tracks, manage cached
 * downloads and show track info. Playback runs in a bound AudioService, and downloads run in a
 * bound AudioCacheService. Both are bound, and four broadcast receivers registered, in onStart,
 * and all of these are released in onStop. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved by Audio323629_PlaylistManager through intents, whose
 * results come back as broadcasts to PlaylistManagerReceiver. Service state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second progress poller. Shuffle and repeat
 * modes persist in a named preference file, and list position and player state persist in the
 * activity's own preferences.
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
import android.support.v7.app.AlertDialog;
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
 * Listens to clicks on the control bar, and receives row clicks and context-menu requests from
 * PlaylistAdapter; each row passes its playlist index, which the context menu then carries as the
 * menu item id.
 */
public class Audio323629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemActionListener, PlaylistAdapter.OnContextMenuListener
{
    /**
     * URL of the last live stream whose info lookup came back null; isNewUrl compares against it,
     * so that URL gets an empty result instead of a second fetch. It is saved and restored with
     * the instance state under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    
    /**
     * Dialog ids for showDialog; onCreateDialog builds each one once and onPrepareDialog fills or
     * starts it on every show.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * The progress dialog whose preparation starts the info lookup for pendingItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from codes 1 to 3, which the storage permission request uses.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before widening to
     * long. It is passed as the maximum age of the saved playlist file.
     */
    private static final long AUTO_REFRESH_INTERVAL_MILLISECS = 24*60*60*1000;  // 1 day
    
    /**
     * Keys in the activity's getPreferences file, written by savePlaybackState; refreshList reads
     * LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * -1 means not yet chosen; onCreate replaces it with AppDefaults.getLabelId, and the share
     * fallbacks use it as the label to quote.
     */
    int shareTitleId = -1;
    
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and playlist index, kept while a
     * permission prompt or the settings screen is open; -1 means no request is pending, and every
     * outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    
    private int toolbarColor;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * A single toast is reused, so repeated shuffle or repeat toggles replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    
    /**
     * highlightColor tints active controls and defaultColor tints inactive indicators; both start
     * at the same value until applyToolbarColors sets them from the theme or the swatch.
     */
    private int highlightColor = -536870913;
    private int defaultColor = -536870913;
    
    /**
     * Service reference from the binder; it stays set after a disconnect and onStop, and only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs; bindRequested turns true at the bind
     * call, so an onStart that comes before the connection does not bind a second time. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean bindRequested = false;
    
    /**
     * Receivers are non-null only between their registration in onStart and their unregistration
     * in onStop, which is how both methods tell whether work is needed.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Set by cacheConnection; syncCache and the context menu need audioCacheService to be non-null
     * before they touch cache state.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Gates for the context menu entries and the share action; they are all true here, and each
     * menu handler checks its gate again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The list on screen; PlaylistManagerReceiver replaces it with the manager's list, and
     * onServiceConnected may swap in the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Whether the track arrays must go through PlaylistManager expansion instead of being built in
     * onCreate; it is saved with the instance state, and it decides whether onStop and onRestart
     * save or reload the list.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * The running track-info task; PlaylistManagerReceiver shows the progress dialog again when
     * this task is still PENDING.
     */
    InfoLoadTask loadTask;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    
    private SeekBar seekBar;
    /**
     * Only one sync pass runs at a time; syncCache cancels the previous one before starting a new
     * one.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Asks the manager service to read the saved JSON playlist if it is no older than
     * maxAgeMillis; the result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.LOAD", null, this, Audio323629_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Checks against the parent class names from getParentClassNamesArray, using the shared static
     * checker.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }
    
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio323629_activity_title);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }
    
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * A swatchColor of -1 means no text color was supplied, so the highlight comes from the
     * toolbar theme's primary text color; when that theme attribute does not resolve,
     * highlightColor keeps its previous value. Every view lookup is optional, because the control
     * layout may not hold all of them.
     */
    protected void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                highlightColor = swatchColor;
            }
        }
        else
        {
            highlightColor = swatchColor;
        }

        // defaultColor starts as the highlight and is then replaced by the theme's secondary color
        // derived from it, so indicators that are off look dimmer than active controls.
        defaultColor = highlightColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            defaultColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(highlightColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(highlightColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(highlightColor);
        }
    }
    
    /**
     * A swatch of -1 leaves the control bar background alone, but the text color is still applied
     * so the controls stay readable.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColors(textColor);
    }
    
    /**
     * This named file holds the shuffle and repeat modes, and it is separate from the
     * getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored mode name and defaults to OFF when none is stored; when there are no
     * preferences it falls back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String stateName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(stateName);
        }
        
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeat;
    }
    
    /**
     * Records the first fully visible row, the player state and the current track index. Without a
     * layoutManager nothing is saved at all.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example a single tall row; 0 is stored then, so refreshList scrolls to the top.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after onPause.
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Before Android 6.0 (API 23) an app needs no runtime grant to change system sounds; from then
     * on the user must allow it on the write-settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * A device reports PHONE_TYPE_NONE when it has no radio, for example a Wi-Fi-only tablet; when
     * no TelephonyManager is returned, the device is assumed to have telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }
    
    /**
     * Second permission step for ringtones: runs after write-settings access is confirmed and
     * checks storage write access. The request type also serves as the permission request code, so
     * onRequestPermissionsResult maps code 1 to ringtone, 2 to notification and 3 to alarm.
     */
    private void handleSetRingtone(int requestType, int menuItemId)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = menuItemId;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale only after an earlier denial; in that case the
            // explanation dialog comes first and the request goes out only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still holds the requestType passed in,
                                    // because only the negative or cancel paths reset it.
                                    ActivityCompat.requestPermissions(Audio323629.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // First-time request: the system prompt appears directly, and the answer reaches
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio323629.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Permission is already held, so the service starts at once; other request types start
            // nothing, but the pending fields are still cleared.
            switch (requestType)
            {
                case 1:
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    startSetRingtoneService(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage request made by handleSetRingtone, using pendingTrackIndex stored before
     * the prompt. A denied or cancelled request starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending request is cleared for every code, including codes passed to the superclass,
        // so a later result cannot reuse a stale index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Stores the request and asks the user to open the system screen that grants permission to
     * modify settings; the answer comes back through onActivityResult with
     * MANAGE_WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestType, int menuItemId)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = menuItemId;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The screen must be opened for this app's package so the toggle it
                            // shows applies to this app.
                            intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * The settings screen returns no result data, so canWriteSettings is checked again. If access
     * is now granted, the stored request goes on to the storage permission step; if not, it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    handleSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the control bar and list, restores dialog and refresh state, then gets a playlist.
     * When the manager is idle it either requests a load (expandable lists) or builds the list
     * from resources at once; when the manager is busy it waits for the manager's broadcasts.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio323629_activity_title);
        
		// The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout, and a failed inflate hides the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// The button fields may already hold views looked up earlier by updatePlayPauseButtons, so
		// each lookup runs only when its field is still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, so the adapter's notifications do
		// not trigger a full relayout.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
        if (shareTitleId == -1)
        {
            shareTitleId = AppDefaults.getLabelId(this);
        }
        
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null)
        {
            // The local flag and the field can differ: the local flag also turns true when a
            // lookup was in progress, and onCreate uses it only to choose the load age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            
            // A restored pendingItem means the progress dialog was open; the activity re-shows
            // that managed dialog, and onPrepareDialog then starts a new lookup.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                // The restored status text is shown at once, so the title does not flash empty
                // before the service reports again.
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;
        
        if (!Audio323629_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the resource arrays name tracks that must be expanded by the manager.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio323629_track_types, R.array.Audio323629_track_files);
            if (playlistIsExpandable)
            {
                needRefresh = true;
                // Fresh start with no info dialog: both flags are false, so the saved list may be
                // up to 86,400,000 ms old; if an info dialog is being restored, 0 is passed
                // instead of the one-day limit.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? AUTO_REFRESH_INTERVAL_MILLISECS : 0);
            }
            else
            {
                // Plain lists are built synchronously from the four parallel resource arrays of
                // files, titles, descriptions and types, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio323629/playlist_805066_495624_323629";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio323629_track_files, R.array.Audio323629_track_titles, 
                                                                              R.array.Audio323629_track_descriptions, R.array.Audio323629_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading or expanding, so its broadcast will deliver the list.
            // Only a fresh start recomputes the flags, because a restored state already holds
            // them.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio323629_track_types, R.array.Audio323629_track_files);
                needRefresh = playlistIsExpandable;
            }
            
            // While the manager expands, the refresh item shows a spinner; if the menu is not
            // built yet, the request is remembered in startProgressWhenReady.
            if (Audio323629_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }
        
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }
    
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Returning to an expandable list: status EXPANDED means expansion finished while the screen
     * was away, so it runs again; status SAVED means a saved file exists, which is reloaded if
     * under a day old.
     */
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistIsExpandable)
        {
            AdManager.requestNewAd();
            PlaylistStatus status = Audio323629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(AUTO_REFRESH_INTERVAL_MILLISECS);
            }
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves dialog and refresh state; the track-info scroll offset is read live from the dialog's
     * ScrollView while that dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // pendingItem is stored only while a lookup runs, so its presence on restore means the
        // progress dialog was open.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }
    
    protected void onPause()
    {
        super.onPause();
        
        // Saves the list position and player state on every pause, so refreshList can scroll back
        // on the next load.
        savePlaybackState();
        
        configRetained = false;
    }

    /**
     * Binds the audio service with the START action and player type 0, binds the cache service,
     * and registers the receivers for the audio, ringtone, cache and playlist-manager broadcasts.
     */
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so an onStart that comes before onServiceConnected does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service too, and redraw the rows as its items change state
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache status broadcasts redraw the rows, so download and play marks update while
        // visible.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // onStop cleared the seekBar field, so it is looked up again here; onServiceConnected
        // repeats this once the binding is live.
        setupSeekBar();
    }
    
    /**
     * Saves an expandable list while the manager is idle, cancels the cache sync, unbinds both
     * services and unregisters every receiver.
     */
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so that running job is not
        // overlapped.
        if (playlistIsExpandable && !Audio323629_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            // The pass reads activity fields from a background thread, so it is stopped before the
            // services go away.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cleared so the title and seek bar are looked up again next time; setupSeekBar then
        // reloads the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // Removes any spinner, because the expand broadcast may arrive while no receiver is
        // registered.
        stopRefreshProgress();
    }

    /**
     * Cancels a running track-info task and drops the service and pending item references.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        pendingItem = null;
        audioService = null;
    }

    /**
     * Each entry's group id encodes the action (1 to 4 for sounds and share, 6 for track info, 11
     * to 19 for cache and player) and its item id is the playlist index; onContextItemSelected
     * decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        // We include the playlist index as the itemId in the menu items
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // MENU_GROUP_ITEM_TRACK_INFO is 6, which keeps track info apart from the numbered
                // groups.
                contextMenu.add(MENU_GROUP_ITEM_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // don't allow running on a device with no telephony
            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

            // Download items for a remote file, by its state in the cache
            if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null)
            {
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                {
                    contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (audioCacheService.isCached(item.uri))
                {
                    contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
                else
                {
                    contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // Player items: the track that plays or is paused can be paused, stopped and rewound, any
            // other played (and, in list order, the ones after it)
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex) && !audioService.isStopped())
            {
                if (audioService.isPlaying())
                {
                    contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
            }
            else if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // In sequential mode playback continues down the list, so "play from here" is
                // offered; both this entry and "play" end up in playTrackAt.
                contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_play_from_here);
            }
            else
            {
                contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            }
        }
    }

    /**
     * Decodes the action from the group id and the playlist index from the item id. Id -1 and
     * unknown groups go to the superclass; every other path reports the item as handled.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        
        boolean logEvent = false;
        String url;
        
        // We include the playlist index as the itemId in the menu items
        switch (menuItem.getGroupId())
        {
            // Ringtones need two grants in turn: write-settings access first, then storage access
            // inside handleSetRingtone.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSetRingtone(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
                
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSetRingtone(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
                
            case MENU_GROUP_ITEM_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        item.type.isLive();
                        
                        // Setting pendingItem before showDialog matters: onPrepareDialog reads it
                        // to pick and start the lookup.
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
                
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSetRingtone(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
                
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            // buildNowPlayingText wraps its result in the listening_to string, so
                            // the app-label fallback applies only if that result is empty.
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppDefaults.getLabel(this, shareTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
                
            // Download and then play. When the cache service is not bound, the same request goes
            // out as a DOWNLOAD intent, with the autoplay extra matching the third argument.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLive())
                    {
                        url = item.uri;

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", url);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                }
                break;
                
            // Plain download: the same as group 11 but without autoplay.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLive())
                    {
                        url = item.uri;

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", url);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            // Cancelling needs the bound service, because only a bound service shows the
            // DOWNLOADING state that made this entry appear.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        url = item.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
                
            case 14:
            case 15:
                playTrackAt(itemIndex);
                logEvent = true;
                break;
                
            // Pause and stop reset the error count and turn off autoplay before sending the
            // service intent, so playback does not move on by itself afterwards.
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop apply only when the service is on this playlist and the index
                    // is the current track. Otherwise another playlist's playback would be affected.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            // Rewind: for the current track the service seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset, which needs the cache
            // service. The rows are redrawn when either of these happened.
            case 18:
                {
                    boolean refreshNeeded = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            refreshNeeded = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                                refreshNeeded = true;
                            }
                        }

                        if (refreshNeeded)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        url = item.uri;

                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Runs only for download-and-play and play actions.
        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }
    
    /**
     * Handles the control bar. Play hands this playlist to the service; previous and next go
     * through the service only when it is on this playlist, otherwise they move the local current
     * index and redraw the rows without starting playback.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist; the player type extra is always 0.
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Only the selection moves; nothing plays until the user presses play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons, and kept for the life of the
     * activity.
     */
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private TextView totalTimeView;
    private TextView trackTitleView;
    
    /**
     * True while the track-info dialog is meant to show; it is saved with the instance state and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    
    private TextView currentTimeView;
    /**
     * Text for the info dialog's sections: showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose info is being fetched, from the menu choice until onTrackInfoLoaded, a failed
     * asset open or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * Holds the bound cache service as an AudioCache for adapter.setCache; the cache disconnect
     * callback clears it.
     */
    private AudioCache infoLoadTask;
    
    // Toggled by the blinker to flash the current time while paused
    private boolean showCurrentTime = false;
    
    /**
     * Each run applies the current flag and then flips it, so the first run hides the time and the
     * second shows it again, producing the paused-state flash.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (showCurrentTime)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showCurrentTime = !showCurrentTime;
            }
        }
    });
    
    /**
     * Created on the main thread with the activity, so posts from task callbacks run dialog
     * changes on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time once, then schedules itself again one second later,
     * but only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String text;
                    // Position -1 means the service has no position yet, and the time label shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    
                    setCurrentTimeText(text);

                    if (audioService.isPlaying())
                    {
                        // The chain stops when playback stops; the Playing broadcast restarts it
                        // through setupSeekBar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private void startTimeBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    
    /**
     * Stopping also forces the time label visible, so the blink cannot leave it hidden.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; without preferences it falls back to
     * the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String stateName = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stateName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Builds share text from a track. For example, title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a shareable item adds a space and its URI. With no title
     * the URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // "available" means an album is present; with an album, artist and year follow it
                // after commas.
                boolean available = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (available || hasArtist || hasYear)
                {
                    title += " (";
                    if (available)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                
                if (item.isShareable())
                {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlayingText = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private static final int MENU_GROUP_ITEM_TRACK_INFO = 6;
    
    /**
     * Activity-managed dialogs are created once per id and cached; onPrepareDialog refreshes them
     * on each show, and removeDialog discards one so the next show rebuilds it.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                // Cancelling the progress dialog stops the lookup, so onTrackInfoLoaded will not
                // later open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (loadTask != null)
                            {
                                loadTask.cancel(true);
                                loadTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                );
                
                dialog = progressDialog;
                
                break;
            }
            
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState read its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                
                break;
            }
        }
        
        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Fills the dialog fields from an info lookup. A real result adds the stream title below the
     * track title after two line breaks, and adds five lines of stream status and listener counts.
     * A null or empty result leaves only the title. Artist, album and year are blanked, so those
     * sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, DownloadResult info)
    {
        String shoutcast;

        if (info != null && info != DownloadResult.empty())
        {
            String newLine = System.getProperty("line.separator");

            String description = info.getStreamTitle();
            String title = item.title;
            if (description.length() > 0)
            {
                title = title + newLine + newLine + description;
            }
            trackInfoTitle = title;

            // A nonzero streamStatus is shown as online, and zero as offline.
            String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            shoutcast = status + newLine
                      + currentListeners + newLine
                      + peakListeners + newLine
                      + maxListeners + newLine
                      + bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Runs on the task's callback. Fields are cleared at once, while the dialog swap is posted to
     * the main handler: remove the progress dialog, fill the fields, start at the top, then show
     * the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult info)
    {
        loadTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // A failed lookup (null result) is remembered, so isNewUrl skips that URL next time.
                    if (info == null)
                        lastFailedUrl = item.uri;
                }
            });
        }
    }
    
    // The steps of onTrackInfoLoaded that the track info helpers share: the fetch is over, the
    // dialog starts at its top and is built anew
    void clearTrackInfo()
    {
        loadTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        // Discarding the cached dialog makes the next showDialog call onCreateDialog again, which
        // inflates a new trackInfoView.
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }
    
    /**
     * Fills the info dialog, or starts the lookup for the progress dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing or empty title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the text height is
                                // known; a restored offset such as 240 px returns the reader to
                                // the same place.
                                scrollView.post(new Runnable() {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            }
            
            // showDialog calls onPrepareDialog on every show, so the lookup for pendingItem starts
            // here each time the progress dialog is shown, including after a restore. An asset
            // restored while the playlist is still loading waits for PlaylistManagerReceiver,
            // which shows the dialog again once the list has arrived.
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A live stream is queried only if its URL is not the last one that failed; a
                    // repeat of that URL gets an empty result at once, so the dialog shows just
                    // the title.
                    if (item.type.isLive())
                    {
                        if (isNewUrl(item.uri))
                        {
                            pendingItem = item;
                            OnPodcastInfoEventListener finishListener = new OnPodcastInfoEventListener() {
                                public final void onGotInfo(DownloadResult info)
                                {
                                    onTrackInfoLoaded(item, info);
                                }
                            };

                            AudioLoader audioLoader = new AudioLoader(finishListener);
                            loadTask = audioLoader;
                            audioLoader.execute(new String[] {item.uri});
                        }
                        else
                        {
                            onTrackInfoLoaded(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        OnPodcastInfoEventListener finishListener = new OnPodcastInfoEventListener() {
                            public final void onGotInfo(DownloadResult info)
                            {
                                onTrackInfoLoaded(item, info);
                            }
                        };

                        // Assets are read through a file descriptor, with the playlist folder in
                        // front of the name: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(finishListener);
                            loadTask = assetInfoTask;
                            if (playlist == null)
                            {
                                // The task stays assigned but not executed, so its status remains
                                // PENDING until the playlist arrives.
                                break;
                            }
                            try
                            {
                                String uriString = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    uriString = folder + "/" + uriString;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other track has its info downloaded from its URI.
                            DownloadInfoTask downloadInfoTask = new DownloadInfoTask(finishListener);
                            loadTask = downloadInfoTask;
                            downloadInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else 
                {
                    // Nothing to look up, for example when the item was cleared by a cancel, so
                    // the progress dialog is dismissed on the next loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            public final void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        switch (item.getItemId())
        {
            // Share text comes from the service's now-playing text, ignoring the no_track
            // placeholder, plus the URI of a shareable track. Without a service track it comes
            // from the playlist's current item. If both are empty it names the app label.
            case R.id.share:
            {
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, title);
                    }
                    else
                    {
                        title = "";
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppDefaults.getLabel(this, shareTitleId));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;
            }
            
            // result stays false here, so the superclass also sees the shuffle item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            // Repeat changes count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Scrolls to the current track, or toasts no_current_track when there is none.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            
            case R.id.refresh:
                // Saving the list position first lets refreshList scroll back after the expansion
                // replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Share is always shown as an icon when enabled. The refresh item is kept only when the list
     * can be refreshed, and a spinner requested before the menu existed starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // OFF keeps the default repeat_mode_off entry checked.
                switch (repeatMode)
                {
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                }
                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    private int lastRotation = -1;
    
    /**
     * On connection, adopts the service and syncs the seek bar. The playlists are then matched up:
     * an empty service gets this list without autoplay; a service on the same playlist gives its
     * own instance to this screen and adapter, so both share one current index and state; any
     * other service playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();

            serviceBound = true;
            
            setupSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused player makes the time label flash at once.
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // A refresh that waited for the service starts the first track now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * On connection, stores the cache service, queues its save to this screen's cache file, hands
     * it to the adapter through infoLoadTask and runs a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            
            cacheBound = true;

            audioCacheService.queueSave("Audio323629_cache.dat");
            infoLoadTask = audioCacheService;
            syncCache();
        }
        
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            
            infoLoadTask = null;
        }
    };
    
    /**
     * Enables the seek bar only while the service holds this playlist. The range is set to the
     * track duration and the current position and both times are shown, and the poller starts if
     * playing. User drags seek only when this playlist is current.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means onStop or playTrackAt cleared it, so the title is
                    // reloaded from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    }
                    else
                    {
                        // Position -1 means the service has no position yet, so the bar and label
                        // start at 0.
                        progress = 0;
                        seekBar.setProgress(progress);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; programmatic setProgress calls from the
                        // poller and receivers report fromUser false and are ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Lazily looked up and cached; all three text setters do nothing when their view is missing
     * from the layout.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
        
    private void setTrackTitle(String text)
    {
        // The text is stored even when no view exists, so it can be saved and restored.
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * A true argument means playing. It counts only when the service holds this playlist: then
     * pause shows and play hides; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        if (visible)
        {
            visible = isCurrentPlaylistPlaying();
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Mirrors service broadcasts on screen, but returns at once unless the service holds this
     * playlist, so another playlist's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            
            if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateValue = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                // The state travels as the enum's name and is turned back into the enum here.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playbackStateValue);
                switch (newState)
                {
                    // A new track is loading: show its title, show pause, stop the blink and reset
                    // the bar and time to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        
                    // Stopped: reset the bar and time, show play, and blank the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                        
                    // setupSeekBar restarts the one-second poller and reloads the duration for the
                    // new track.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }
                
                // Rows are redrawn on every state change, so the playing mark moves with the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; while stopped, a non-empty text is blanked unless
                // the title already shows no_track, so a stopped player keeps an empty title.
                String nowPlayingText = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // Keep the title cleared once playback has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                
                setTrackTitle(nowPlayingText);
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action))
            {
                // Errors replace the title, which is the only place they show here.
                String msg = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /**
     * True whenever the service's playlist is the same as this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isCurrent = false;
        
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.isSameAs(servicePlaylist);
        }
        
        return isCurrent;
    }
    
    /**
     * Shuffle on keeps the current icon tinted with the highlight; sequential resets the shuffle
     * icon with the dimmer default tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the highlight; ALL_TRACKS uses the plain repeat icon
     * with the highlight, and OFF uses it with the default tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets and saves the shuffle mode on both playlists. After this screen's list is shuffled, the
     * service's list is shuffled only when its order differs, so a service holding this same
     * instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator, saves it, and
     * toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog by other means calls the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Starts the ringtone service for one track. It first checks for mounted external storage, a
     * playlist, a valid index and a track that is not live; the ringtone type also needs
     * telephony, while notification and alarm sounds do not.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType)
    {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (available)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    boolean isLive = item.type.isLive();
                    if (isLive)
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder travels with the item so the service can find asset
                            // tracks under the playlist's folder.
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(resId);
    }
    
    /**
     * Shows the spinner layout on the refresh item; with no item yet, the request is remembered so
     * onCreateOptionsMenu can start it.
     */
    private void updateRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Hands a newly loaded list to the service. If the service holds a different playlist, it is
     * left alone. If it holds the same playlist as an object unequal to this one, the playing
     * track's index is copied over, and then the playback state is copied; a service with no
     * playlist simply takes the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    
                    // The service's own index is kept when it points at the item the service is
                    // actually playing; otherwise the track is found in the new list by item, then
                    // by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so a track that vanished from
                    // the new list leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right play
                // mark.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    
    /**
     * Applies playlist-manager results. Loaded and expanded lists replace the screen's list, with
     * the stored modes; a failed load triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tells whether the service was empty
                // or on the old list.
                boolean playlistBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio323629_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back, which records the restored modes and current
                    // index in the file.
                    savePlaylist();
                    
                    if (playlistBound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    setupSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startTimeBlink();
                        }
                    }

                    // A lookup held back while the list was loading is started by showing the
                    // progress dialog again.
                    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING)
                    {
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, but without saving here, because expandPlaylist asked the
                // manager to save after expanding.
                boolean playlistBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio323629_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistBound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING)
                    {
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; only an expansion error stops the spinner,
                // and save or load errors change nothing on screen.
                String statusValue = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Registered for both ringtone service outcomes; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Any cache status change redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * A null URL counts as not new, so it gets an empty result instead of a fetch.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }
    
    /**
     * Makes itemIndex current and has the service play it without autoplay. If the binding was
     * lost, it binds again; otherwise the seek bar is set up at once.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays while the list has no adapter or no
        // item at that index.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                
                // Cleared so setupSeekBar loads the new track's title from the service.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClicked(int itemIndex)
    {
        if (itemIndex < 0)
            return;

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved list
     * position, starts a waiting refresh, then syncs the cache marks.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323629));
        }
        else
        {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (podcastAdapter != null)
            {
                podcastAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (refreshPending && playlist != null && audioService != null)
        {
            boolean playlistBound = playlist.isSameAs(audioService.getPlaylist());
            // Reads as isStopped or (isPaused and not bound): a stopped player, or one paused on
            // another playlist, starts track 0, while playback on this playlist keeps going.
            if (audioService.isStopped() || audioService.isPaused() && !playlistBound)
            {
                playTrackAt(0);
            }
            refreshPending = false;
        }
        syncCache();
    }

    // Once both the playlist and the cache service are there, the rows show the cache's states and
    // CacheSyncTask brings the cache in line with the playlist and the player
    private void syncCache()
    {
        // Needs the playlist, the cache service and the adapter; whichever of these arrives last
        // triggers the pass.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlist != null && audioCacheService != null && adapter != null)
        {
            adapter.setCache(infoLoadTask);
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * File the manager loads from and saves to.
     */
    private static final String PODCAST_PLAYLIST_FILENAME = "Audio323629_playlist.json";
    
    /**
     * Gives the manager an empty playlist with this screen's id and modes, then asks it to expand
     * the four resource arrays and save the result. The outcome arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323629_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio323629/playlist_805066_495624_323629";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio323629_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323629_track_files);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323629_track_titles);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323629_track_descriptions);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323629_track_types);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        updateRefreshProgress();
    }

    /**
     * The manager reads the list to save from its current-playlist slot, so that slot is set
     * before the intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.SAVE", null, this, Audio323629_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILENAME);
        Audio323629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Background pass over the playlist that corrects cache marks: downloads whose files are gone,
     * queued items to fetch, and the current track's play state. It returns whether anything
     * changed, and the rows are redrawn only then. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio323629 activity;
        
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching unavailable, every downloaded mark is cleared, because the cached
                // files cannot be used.
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean playlistBound = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = playlistBound ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int size = activity.playlist.size();
                    for (int i = 0;i < size;++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded mark is kept only if caching is available and the
                                // cached file still exists at its path.
                                if (cacheItem.downloaded)
                                {
                                    boolean downloaded = cacheEnabled;
                                    if (downloaded)
                                    {
                                        downloaded = false;
                                        if (activity.audioCacheService != null)
                                        {
                                            downloaded = url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                                        }
                                    }
                                    
                                    if (!downloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live are fetched now.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLive())
                                        {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is reset to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistBound || !isCurrent)
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused.
                            if (playlistBound && isCurrent)
                            {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(url, cacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(url, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded marks are checked.
                    AudioItem item;
                    int size = activity.playlist.size();
                    for (int i = 0;i < size;++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean downloaded = cacheEnabled;
                                    if (downloaded)
                                    {
                                        downloaded = false;
                                        if (activity.audioCacheService != null)
                                        {
                                            downloaded = url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                                        }
                                    }
                                    
                                    if (!downloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return new Boolean(changed);
        }

        protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the main thread; a cancelled pass or one with no changes leaves the rows alone.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
