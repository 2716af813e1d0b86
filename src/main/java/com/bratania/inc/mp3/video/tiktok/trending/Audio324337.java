/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks the download state of each row. Audio324337_PlaylistManager loads,
 * expands and saves the playlist in the background and answers with broadcasts.
 * PlaylistManagerReceiver turns those broadcasts into the shared playlist field, a redrawn
 * RecyclerView and a hand-off to the player service. onStart binds both services and registers
 * four receivers, and onStop undoes all of it, so service callbacks and broadcasts reach the
 * activity only between those two callbacks. Playback state comes back through
 * AudioServiceReceiver and a once-a-second progress runnable, and the context menu sets sounds,
 * shares, manages downloads, controls playback or opens a track info dialog.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audio324337 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemActionListener,
    PlaylistAdapter.OnContextMenuListener
{
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour reported by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved as "StatusText" and shown again after recreation. The receivers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; until then most callers skip
     * their service work after a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop;
     * onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * The cache service taken from the binder in cacheConnection; menu building, the sync task and
     * the download actions read it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in the bundle, reapplied after
     * the description is shown, and reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * These strings are the sections of the track info dialog. setTrackInfo fills them, the bundle
     * carries them across recreation, and onPrepareDialog hides each section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a lookup was under way, and showTrackInfo or a cancelled progress dialog
     * clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current lookup task. A task still in PENDING state is an asset lookup that waited for the
     * playlist, and PlaylistManagerReceiver restarts it when the list arrives.
     */
    InfoLoadTask infoLoadTask;
    /**
     * Uri of the last stream whose info lookup failed; isNewUrl compares against it so that stream
     * is not queried again. Being volatile, a write made from one thread is seen by reads on
     * another.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources can be expanded. It selects loading from the saved file over
     * building from resources, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh starts track 0 and then clears the
     * flag.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while a playlist expands, its action
     * view is swapped for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can apply
     * it; it is also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open or about to be reopened after recreation; both of
     * that dialog's buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a service connection it can be the very same object the
     * service holds, so index and state changes are then seen by both.
     */
    private Playlist playlist;
    /**
     * The cache given to the adapter for drawing row states: the cache service once connected,
     * null after it disconnects.
     */
    private AudioCache pendingTask;
    /**
     * These views are looked up lazily through findViewById and cached here; onStop drops
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from AppDefaults.
     */
    int appLabelId = -1;
    /**
     * A pending sound request as a menu group id (1 ringtone, 2 notification, 3 alarm) and the
     * track row it applies to. They survive the permission dialogs and the settings screen, and -1
     * in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyThemeColor replaces both from the toolbar theme or
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected; serviceStarted marks that a bind was requested,
     * so onStart does not bind twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the four context menu actions; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Which visibility the next blinker tick applies.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; lookup
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service. On connect it takes the service, refreshes the controls
     * and reconciles the two playlists; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder is a ServiceBinder that holds a reference to the service; the cast
            // expects AudioService to be the service bound here.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            isLoggingEnabled();
            // A paused player makes the current time blink as soon as the activity attaches.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            // Reconciles playlists. A non-empty service list that isSameAs ours replaces our
            // object so both share one list; an empty or missing service list is given ours; a
            // different non-empty list is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0)
                {
                    if(playlist.isSameAs(serviceList))
                    {
                        // From here on, the adapter, the activity and the service all point at the
                        // service's list object.
                        playlist = serviceList;
                        // The error count restarts whenever a playlist is handed over or adopted.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(shouldAutoPlay());
                        shouldAutoPlay();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else
                {
                    // The service had nothing to play, so it gets this activity's list with a
                    // fresh error count.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(shouldAutoPlay());
                }
                shouldAutoPlay();
                // A pending refresh starts the first track once the service is ready.
                if(refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons follow the stored shuffle and repeat preferences rather than the service
            // state.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; connecting gives the adapter the cache and starts a sync
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // Hands the service this activity's cache file name through queueSave before anything
            // else uses it.
            audioCacheService.queueSave("Audio324337_cache.dat");
            // The adapter receives the cache through pendingTask in syncCache.
            pendingTask = audioCacheService;
            // syncCache does nothing until the playlist and adapter exist; refreshPlaylistView
            // calls it again once they do.
            syncCache();
            shouldAutoPlay();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // Later syncCache calls hand the adapter null until the service connects again.
            pendingTask = null;
            shouldAutoPlay();
        }
    };

    /**
     * Tick of the pause blink. Each run flips the current time between VISIBLE (0) and INVISIBLE
     * (4); INVISIBLE keeps the view's space, so the other controls do not move. Starting with
     * blinkOn false, ticks give hidden, shown, hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                TextView textView;
                int visibility;
                if(blinkOn)
                {
                    textView = currentTimeView;
                    visibility = 0;
                } else
                {
                    textView = currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress tick for the seek bar. It copies the service position into the bar and time label
     * and reposts itself after 1000 ms only while the service is playing, so it stops on its own
     * after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then falls back to
                    // "0:00".
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(Audio324337.this.progressRunnable, 1000L);
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the non-empty album, artist and year go in
     * parentheses after it, comma separated; a shareable item also gets its uri after a space.
     * Without a title, the uri alone is used. For example, title "Intro", artist "Band", no album
     * or year gives "Intro (Band)". The result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String text = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present.
                if(hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasArtist)
                            details = details + ", " + artist;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(!hasArtist)
                    {
                        if(hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + artist;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so the uri always follows a single space.
                if(audioItem.isShareable())
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    text = title;
            } else
            {
                // Without a title, the uri is the whole text, or the text stays empty when there
                // is no uri.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user sees a
     * rationale dialog first when the platform asks for one, and the permission is requested with
     * the request type as the request code, so onRequestPermissionsResult can finish the job. If
     * it is granted, the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending request type, 1 to 3, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Audio324337.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestType);
                            return;

                        // The negative button drops the pending request, just as cancelling the
                        // dialog does.
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
            return;
        }
        // Menu group ids map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
        // 3 to TYPE_ALARM (value 4).
        switch(requestType)
        {
        case 1:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the list saved in "Audio324337_playlist.json",
     * passing the maximum age in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.LOAD", null, this, Audio324337_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324337_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a lookup result. A real result appends the stream title to the
     * item title and builds a five-line status block; null or the empty sentinel keeps the bare
     * title and an empty block. Artist, album and year are cleared each time, so those sections
     * stay hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result)
    {
        String shoutcastText;
        // The != test compares references with the object DownloadResult.empty() returns.
        if(result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With title "Radio" and stream title "Now", the title becomes "Radio", two line
            // separators, then "Now".
            if(result.getStreamTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getStreamTitle();
            else
                trackInfoTitle = audioItem.title;
            // Online or offline depends on a non-zero streamStatus, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                .append(getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a lookup. The task and pending item are cleared at once, so a state save no longer
     * restarts the lookup. The dialog swap is posted to the main-thread handler, which closes the
     * progress dialog, fills the fields and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        infoLoadTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // removeDialog dismisses the progress dialog and discards it, so a later
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
    }

    /**
     * Tints the shuffle indicator: SHUFFLE uses primaryColor and keeps whatever drawable is
     * already on the button, while SEQUENTIAL or any other mode resets the drawable and uses
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            int color;
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity list and to the service list, reshuffles when turning
     * shuffle on, updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if(serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or hasSameOrder
            // reports an order different from it.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                // Stored as the enum name, so getShuffleMode can turn it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tints the repeat indicator: ONE_TRACK shows the repeat-one drawable, ONE_TRACK and
     * ALL_TRACKS use primaryColor, and OFF uses secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;
            switch(repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity list, updates the icon, stores the
     * mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this playlist, so another list playing elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled()
    {
        return true;
    }

    /**
     * False when there is no cache service or the uri is null or empty; otherwise checks whether
     * the service's file path for the uri exists on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileExisting(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri other than the last one whose lookup failed; a null uri gives false.
     */
    private boolean isNewUrl(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Stores the request and asks the user to grant system settings access. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult carries on
     * from there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The "package:" uri makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // list is handed over directly at the end.
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.ensureInitialized();
                // Both receivers assign the new list to playlist before calling, so this compares
                // the service list with newPlaylist itself; an equal list skips the index
                // transfer.
                if(!serviceList.isEqualTo(playlist))
                {
                    // A service list for another playlist is left alone, and the new list is not
                    // handed over.
                    if(!serviceList.isSameAs(newPlaylist))
                        return;
                    int index = serviceList.getCurrentIndex();
                    // The service's current index is kept only when it points at the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list.
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            // Matching falls back to the uri, for an item that was rebuilt while
                            // the list loaded.
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's own current
                    // index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state, so the rows show what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text rather than queueing
     * separate toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // Created on first use with empty text and LENGTH_SHORT; later calls only change its
            // text.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * Tints the controls. A colour of -1 derives the primary colour from the toolbar theme's
     * primary text colour, and leaves primaryColor unchanged when there is no toolbar theme. The
     * secondary colour comes from ThemeUtils and goes to the shuffle and repeat indicators, while
     * the buttons and time labels get the primary colour.
     */
    private void applyThemeColor(int color)
    {
        if(color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else
        {
            primaryColor = color;
        }
        // The secondary colour starts as the primary one, so without a toolbar theme both are the
        // same.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if(currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null)
            totalView.setTextColor(primaryColor);
    }

    /**
     * This hands the row to SetRingtoneService with soundType 1 (ringtone), 2 (notification) or 4
     * (alarm). The checks run in order: external storage mounted, a playlist, a valid index, not a
     * live stream, and for ringtones a phone radio. Each failure shows a long toast. The service
     * answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(int trackIndex, int soundType)
    {
        // "mounted" is the value Environment reports for mounted external storage.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioItem;
                if(playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                else
                    audioItem = null;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone radio; notification and alarm sounds pass this
                    // check on any device.
                    if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the total time label on first use; text is dropped when the layout has no such view.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Plays one row. It sets the activity's current index, hands the list to the service with auto
     * play off and sends the play action with the index. Clearing trackTitleView makes the next
     * updateSeekBar reload the title from the service. A row missing from the adapter, or no
     * service, stops after setting the index.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceStarted = true;
                // Flag 1 is BIND_AUTO_CREATE. When not yet bound, the seek bar is refreshed later
                // in onServiceConnected instead.
                bindService(intent, playbackConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static boolean shouldAutoPlay()
    {
        return false;
    }

    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts: TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is stored in statusText even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. The expander holds the id,
     * AUTOMATIC mode, the stored shuffle and repeat modes and the class name; the built list is
     * stored as the manager's current playlist and the EXPAND request asks for a save afterwards.
     * The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324337_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio324337/playlist_805066_495624_324337";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio324337_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324337_track_files);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324337_track_titles);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324337_track_descriptions);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324337_track_types);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324337_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Redraws the list. The first call creates the adapter with this activity as its listeners,
     * and later calls swap the playlist in. It then scrolls back to the position
     * savePlaylistPosition stored, starts track 0 if a refresh is pending and resyncs the cache
     * states.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324337));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences(0) is this activity's private file, separate from the shared file that
        // holds the shuffle and repeat modes.
        SharedPreferences sharedPreferences = getPreferences(0);
        if(sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(refreshPending && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback restarts from track 0 when the service is stopped, or when it is
            // paused on another playlist.
            if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                playTrack(0);
            refreshPending = false;
        }
        syncCache();
    }

    /**
     * The shuffle and repeat modes live in this named file, so any activity opening the same name
     * sees the same modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF. The playlist and service fallbacks apply only when
     * no preferences object is returned; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if(sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if(repeatMode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, default SEQUENTIAL, then the playlist or the
     * service only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if(sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;
        if(shuffleMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible (-1), along with the
     * playlist's player state and current track; commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences sharedPreferences = getPreferences(0);
            if(sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stopping the blink also shows the time label, since the last tick may have left it hidden.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs a user grant, checked with
     * Settings.System.canWrite; older releases grant it with the app.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * "phone" is the telephony service name and phone type 0 is PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows progress in the refresh item, or records the request in startProgressWhenReady when
     * the menu does not exist yet.
     */
    private void showRefreshAction()
    {
        boolean startLater;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else
        {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Clears the seek bar and current time, for example when playback stops.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh item and drops any deferred progress request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the playback controls. The seek bar is looked up again each time and is enabled
     * only while the service holds this playlist. With a track loaded it gets the duration as its
     * maximum, the current position and both time labels, and the progress tick starts if playing.
     * The drag listener is reinstalled on each call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only after trackTitleView was cleared, as playTrack
                    // and onStop do.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String positionText;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the progress tick's own setProgress calls arrive
                        // with fromUser false. A drag moves the service only while it holds this
                        // playlist, but the label follows the thumb regardless.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager service to
     * save it to "Audio324337_playlist.json"; PLAYLIST_SAVED reports the result.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.action.SAVE", null, this, Audio324337_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324337_playlist.json");
        Audio324337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Once both the playlist and the cache service are there, the rows show the cache's states and
     * CacheSyncTask brings the cache in line with the playlist and the player.
     */
    private void syncCache()
    {
        // Any running sync is cancelled so only the latest one writes states, and the activity is
        // set before execute because doInBackground reads it on another thread.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(playlist != null && audioCacheService != null && adapter != null)
        {
            adapter.setCache(pendingTask);
            if(cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClicked(int trackIndex)
    {
        // Negative indexes are ignored.
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the track
     * index, and onContextItemSelected reads both back. Groups 1 to 4 set sounds and share, 6
     * shows track info, 11, 12, 13 and 19 manage the cached file, and 14 to 18 control playback.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs a phone radio as well as the menu switch.
            if(ringtoneMenuEnabled && hasPhoneService())
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            // Download items for a remote file, by its state in the cache
            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && audioCacheService != null)
            {
                if(audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                else if(audioCacheService.isCached(audioItem.uri))
                    contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                else
                {
                    contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // Player items: the track that plays or is paused can be paused, stopped and rewound, any
            // other played (and, in list order, the ones after it)
            if(isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped())
            {
                if(audioService.isPlaying())
                    contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
            } else
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play_from_here);
            else
                contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio324337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the activities this one may return to, from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. With access now granted, the pending
     * request goes on to the storage permission step; without it, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
            } else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands this playlist to the service even if another list was playing and
                // starts the current index, or index 0 without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // With the service on this list, the service moves to the previous track; otherwise
            // only the activity's current index moves and the rows are redrawn, without starting
            // playback.
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            // Same split for next: the service skips, or the activity list advances manually and
            // the rows redraw.
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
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

    /**
     * Runs a context menu action. The item id is the track index, and -1 goes to the superclass.
     * Group 6 starts the track info lookup; the rest switch on the group. A plain break in the
     * inner switch records analytics and returns true, break menuGroups returns true without that,
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if(itemId != -1)
        {
            int groupId = menuItem.getGroupId();
            if(groupId != 6)
            {
                menuGroups:
                switch(groupId)
                {
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        // Setting a system sound needs write-settings access first and then the
                        // storage permission.
                        if(canWriteSettings())
                            setSoundWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                            setSoundWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                            setSoundWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;

                case 4:
                    if(shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                // The shared text falls back to the app label when the formatted
                                // text is empty.
                                String text = formatNowPlaying(audioItem);
                                String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId))
                                    : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    switch(groupId)
                    {
                    case 11:
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if(audioCacheService != null)
                                {
                                    // With the cache service bound, the download is started
                                    // directly; otherwise the same request goes to it as a
                                    // DOWNLOAD intent with AUTOPLAY true.
                                    audioCacheService.download(audioItem.uri, false, true);
                                    break;
                                }
                                Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
                                startService(intent);
                                break;
                            }
                        }
                        break menuGroups;

                    case 12:
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if(audioCacheService != null)
                                {
                                    // Download only (12): the same route as 11, with AUTOPLAY
                                    // false in the intent.
                                    audioCacheService.download(audioItem.uri, false, false);
                                    return true;
                                }
                                Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break menuGroups;

                    case 13:
                        if(playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                // Cancel (13) needs the bound cache service; there is no intent
                                // fallback.
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break menuGroups;

                    case 14:
                    case 15:
                        // Both play variants start the chosen row through playTrack.
                        playTrack(itemId);
                        break;

                    case 16:
                        // Pause and stop act only when the service holds this list and the row is
                        // its current track.
                        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;

                    case 17:
                        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;

                    case 18:
                        // Reset (18): on this list's current track, the player seeks to 0 and the
                        // stored progress is cleared; on any other row, only the stored progress
                        // is cleared. The rows redraw when something was reset.
                        if(audioService != null && playlist != null)
                        {
                            boolean progressReset = false;
                            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                progressReset = true;
                            } else
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                progressReset = true;
                            }
                            if(progressReset)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;

                    case 19:
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                if(audioCacheService != null)
                                {
                                    // Delete (19) uses the bound service, or sends a DELETE intent
                                    // with the uri.
                                    audioCacheService.deleteFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break menuGroups;

                    default:
                        return super.onContextItemSelected(menuItem);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            } else
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // showDialog(3) starts the lookup for this item in onPrepareDialog.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the controls, restores saved state and picks how the playlist arrives: a load or
     * expand through the manager for expandable resources, or a list built at once from resources
     * otherwise. When the manager is already busy, its broadcasts deliver the list later.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio324337_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if(viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appLabelId == -1)
            appLabelId = AppDefaults.getLabelId(this);
        boolean gettingTrackInfo;
        // Restores the fields onSaveInstanceState wrote, under the same keys.
        if(bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way, which counts like showing the
            // dialog.
            if(pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            gettingTrackInfo = false;
        }
        refreshPending = false;
        // A new load starts only when the manager is not already loading or expanding.
        if(!Audio324337_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324337_track_types, R.array.Audio324337_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when track info is
                // shown or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else
            {
                // Without expandable resources, the list is built at once from the resource arrays
                // and shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio324337/playlist_805066_495624_324337";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio324337_track_files, R.array.Audio324337_track_titles, R.array.Audio324337_track_descriptions, R.array.Audio324337_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else
        {
            // Only a fresh start recomputes these; a restored bundle already holds them.
            if(bundle == null)
            {
                boolean hasResources = Playlist.isExpandable(this, R.array.Audio324337_track_types, R.array.Audio324337_track_files);
                playlistExpandable = hasResources;
                needRefreshAction = hasResources;
            }
            if(Audio324337_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume here.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Creates dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                    // after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the progress dialog stops a running lookup and clears its item,
                    // so showTrackInfo is not reached for it.
                    if(infoLoadTask != null)
                    {
                        infoLoadTask.cancel(true);
                        infoLoadTask = null;
                        pendingTrackInfoItem = null;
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
     * Builds the options menu. Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed. The refresh item is kept only when needRefreshAction is set, and progress deferred
     * by showRefreshAction is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items not marked handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch(menuItem.getItemId())
        {
        case R.id.goto_current_track:
            if(playlist != null && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved first, so the refreshed list can scroll back to it.
            savePlaylistPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        // Share prefers the service's now-playing text, skipping the no_track placeholder, plus
        // the uri of a shareable current item. Without a track, it uses the activity's current
        // item, and with neither, the app label.
        case R.id.share:
            String text = "";
            if(audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isShareable())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = formatNowPlaying(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelId))
                : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
        {
            if(super.onOptionsItemSelected(menuItem))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Prepares a dialog each time it is shown: dialog 2 is filled from the stored fields, and
     * dialog 3 starts the lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its string is
                // non-empty and hidden together otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // Dialog 3 starts the lookup. A stream uses AudioLoader unless its uri failed before.
            // An asset opens a file descriptor under playlist.folder; while the playlist is still
            // loading (a restored dialog) it waits, and PlaylistManagerReceiver shows this dialog
            // again when the list arrives. Anything else uses DownloadInfoTask. Every started
            // lookup ends in showTrackInfo, which closes this dialog.
            final AudioItem itemToLoad = pendingTrackInfoItem;
            if(itemToLoad != null)
            {
                if(itemToLoad.type.isLiveStream())
                {
                    // A stream whose uri failed before gets the empty result right away instead of
                    // a new query.
                    if(isNewUrl(itemToLoad.uri))
                    {
                        pendingTrackInfoItem = itemToLoad;
                        OnPodcastInfoEventListener streamListener = new OnPodcastInfoEventListener() {

                            @Override
                            public final void onCancelled()
                            {
                            }

                            @Override
                            public final void onGotInfo(DownloadResult result)
                            {
                                showTrackInfo(itemToLoad, result);
                            }

                            @Override
                            public final void onInfoNotFound(Exception exception)
                            {
                                // The failed uri is recorded so this stream is not queried again.
                                lastFailedUrl = itemToLoad.uri;
                                showTrackInfo(itemToLoad, DownloadResult.empty());
                            }
                        };
                        AudioLoader audioLoader = new AudioLoader(streamListener);
                        infoLoadTask = audioLoader;
                        audioLoader.execute(new String[] {
                            itemToLoad.uri
                        });
                        return;
                    }
                    showTrackInfo(itemToLoad, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = itemToLoad;
                OnPodcastInfoEventListener fileListener = new OnPodcastInfoEventListener() {

                    @Override
                    public final void onCancelled()
                    {
                    }

                    @Override
                    public final void onGotInfo(DownloadResult result)
                    {
                        showTrackInfo(itemToLoad, result);
                    }

                    @Override
                    public final void onInfoNotFound(Exception exception)
                    {
                        // A failed file lookup shows null, which gives the bare title and
                        // description.
                        showTrackInfo(itemToLoad, null);
                    }
                };
                if(itemToLoad.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    infoLoadTask = assetInfoTask;
                    // Without a playlist, the task stays unstarted in PENDING state;
                    // PlaylistManagerReceiver sees that and calls showDialog(3) again, which
                    // builds a new task.
                    if(playlist == null)
                        return;
                    try
                    {
                        String uri = itemToLoad.uri;
                        String folder = playlist.folder;
                        // Folder "sounds" with uri "a.mp3" opens "sounds/a.mp3"; a null or empty
                        // folder opens the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioException)
                    {
                        // When the asset cannot be opened, the dialog still appears, posted to the
                        // handler, with title and description only.
                        ioException.printStackTrace();
                        infoLoadTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    showTrackInfo(itemToLoad, null);
                                }
                            });
                        return;
                    }
                }
                DownloadInfoTask downloadInfoTask = new DownloadInfoTask(fileListener);
                infoLoadTask = downloadInfoTask;
                downloadInfoTask.execute(new String[] {
                    itemToLoad.uri
                });
                return;
            }
            // With no pending item, such as a progress dialog restored after its lookup ended, the
            // dialog is removed.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; a grant sets the pending row as the
     * matching sound. The pending fields are cleared after every result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return, expandable lists are refreshed from the manager's status: EXPANDED expands again
     * and SAVED reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.requestNewAd();
            PlaylistStatus status = Audio324337_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The scroll offset is captured only while the info dialog shows; otherwise no
                // offset is written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and the cache service and registers the receivers; each step runs
     * only if not already done.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarted)
        {
            // serviceStarted is set before the connection arrives, so a second onStart does not
            // bind again and onStop still unbinds.
            serviceStarted = true;
            Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            // The bind uses the START action with player type 0; flag 1 is BIND_AUTO_CREATE.
            bindService(intent, playbackConnection, 1);
        }
        // The cache service is bound too, and the rows are redrawn as its items change state
        if(!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        // Each receiver is registered once and set back to null in onStop, so the null checks pair
        // registrations with unregistrations.
        if(cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }
        // Refreshes the controls with whatever service reference is held at this point.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync, unbinds both services, unregisters the receivers, drops the cached views and hides
     * refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio324337_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceStarted)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are found again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged; the foreground colour
     * goes to applyThemeColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion;
     * an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean handToService = true;
            if(loaded)
            {
                // The list goes straight to the service when the service has no list or one that
                // isSameAs the old activity list; no service, or a different list, keeps it out.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio324337_PlaylistManager.getCurrentPlaylist();
                if(cachedPlaylist != null)
                {
                    // The stored preferences override whatever modes the loaded list carried.
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved again right away.
                    savePlaylist();
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    isLoggingEnabled();
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    shouldAutoPlay();
                    // An asset's track info restored before the list arrived is looked up now.
                    if(infoLoadTask != null && infoLoadTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                }
                return;
            }
            if("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-off rule as for a loaded list; expanded lists are not saved here
                // because the expand request asked the manager to save.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio324337_PlaylistManager.getCurrentPlaylist();
                if(cachedPlaylist != null)
                {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    shouldAutoPlay();
                    if(infoLoadTask != null && infoLoadTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                }
                hideRefreshAction();
                return;
            }
            if(!"com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.bratania.inc.mp3.video.tiktok.trending.Audio324337.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
                if(statusExtra != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Redraws every row when the cache service reports a status change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            shouldAutoPlay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors player broadcasts in the controls; each one is ignored unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlaylistPlaying())
                return;
            if("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState; valueOf throws on a null or
                // unknown name.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the service's title and the pause button and resets progress
                // before playback starts.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped clears the seek bar and blanks the title, unless the title already shows
                // no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing reloads the whole seek bar state, which also restarts the progress tick.
                case Playing:
                    isSeekBarEnabled();
                    updateSeekBar();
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
                // Rows are redrawn so the current-track marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            if("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, non-empty text is blanked unless the
                // title shows no_track; for example, stopped with title "Song" gives "".
                if(nowPlaying != null && nowPlaying.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if(!"com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action)
                && "com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast shows its message as the title; TRACK_CHANGED needs no work
                // here.
                String errorMessage = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the background work reads the activity's playlist and
         * services through it.
         */
        Audio324337 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // deleteCacheItems is the isCacheAvailable setting and resumeQueuedDownloads the
                // auto download setting, read once per run.
                boolean deleteCacheItems = CacheSettings.isCacheAvailable();
                boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    // The service's current item counts only when the service holds this list;
                    // otherwise AudioItem.empty() is used as the item to compare.
                    boolean currentPlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so a newer sync or onStop ends it
                    // early.
                    for(int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if(activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag stays only when
                                // CacheSettings.isCacheAvailable() is true and the file exists; in
                                // every other case it is cleared.
                                if(cacheItem.downloaded && !(deleteCacheItems && activity.isCachedFileExisting(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-stream items are
                                // downloaded again.
                                if(resumeQueuedDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylistMatches || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the row
                            // unchanged.
                            if(currentPlaylistMatches && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                && !(deleteCacheItems && activity.isCachedFileExisting(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
