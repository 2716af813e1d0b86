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

public class Audio323487 extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.OnItemActionListener,
        PlaylistAdapter.OnContextMenuListener {
    /**
     * Starts at -1, which onCreate treats as unset and replaces with AppDefaults.getLabelId(this);
     * it is later passed to AppDefaults.getLabel to build the fallback share text.
     */
    int defaultColor;
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted onto the music controls bar; it
     * is set only when that callback gives a colour other than -1.
     */
    private int swatchColor;
    /**
     * One checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * The text last passed to setTrackTitle, kept even when the title view can't be found so it
     * survives in the saved state; AudioServiceReceiver compares it with the no_track string
     * before blanking the title.
     */
    private String statusText;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed; the
     * constructor sets it to true.
     */
    private boolean shareActionVisible;
    /**
     * True when the track arrays are expandable, so the list goes through
     * Audio323487_PlaylistManager; it gates the save in onStop and the reload in onRestart, and is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and
     * refreshItem stays null.
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the spinner once it finds the item.
     */
    private boolean progressPending;
    /**
     * With pendingItemIndex, the sound request waiting on permissions: 1 for ringtone, 2 for
     * notification, 3 for alarm. A value of -1 in both means nothing waits, and the handlers that
     * end a request, by grant, refusal or cancel, put both back to -1.
     */
    private int pendingRequestCode;
    /**
     * Playlist row the pending sound request is for; it is read again once the permission result
     * arrives.
     */
    private int pendingItemIndex;
    /**
     * The four *Allowed flags all start true; each one adds its context menu entry and also lets
     * onContextItemSelected act on that entry.
     */
    private boolean shareAllowed;
    private boolean alarmAllowed;
    private boolean notificationAllowed;
    private boolean ringtoneAllowed;
    /**
     * When true, the next updateList or service connection starts row 0 and clears the flag;
     * updateList starts it only when the service is stopped, or paused on another list. onCreate
     * sets it to false.
     */
    private boolean refreshPending;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the framework retains a non-configuration instance, and back to false on every
     * pause.
     */
    private boolean retainedInstance;
    /**
     * True while dialog 2 is meant to show track info; onPrepareDialog fills the dialog only while
     * it holds, OK or cancel clears it, and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The uri isNewUrl compares against, read from and written to the saved state; volatile, so a
     * write from one thread is seen by any thread that reads it.
     */
    volatile String lastFailedUrl;
    /**
     * Vertical scroll of the info dialog's scroll view: captured in onSaveInstanceState, reapplied
     * in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo* strings are the text of dialog 2's sections; a null or empty one hides
     * its heading, rule and text, except the title, which falls back to a fixed string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Layout inflated once for dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * The item whose info is being looked up, set when a lookup is asked for and cleared when it
     * finishes, fails or is cancelled; it is saved as a parcelable so a recreated activity resumes
     * the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it. A
     * task still PENDING is an asset lookup waiting for the playlist, which the playlist receiver
     * restarts by showing dialog 3 again.
     */
    InfoLoadTask infoTask;
    /**
     * Starts as STREAM and is replaced on every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * The list this screen shows. After the service connects holding an equal list, this points at
     * the service's own object, so index and order changes are shared between them.
     */
    private Playlist playlist;
    /**
     * The primary foreground colour: it tints play, pause, prev, next, the title and time texts,
     * and the shuffle or repeat indicator while its mode is on. applyThemeColors sets it.
     */
    private int shuffleColor;
    /**
     * The secondary shade, derived from shuffleColor by applyThemeColors, that tints the shuffle
     * and repeat indicators while their mode is off.
     */
    private int repeatColor;
    /**
     * Cached view lookups, found lazily by their setters; onStop drops titleView and seekBar and
     * playTrack drops titleView, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * The cache handed to the adapter for row states: the bound AudioCacheService while connected,
     * null after it disconnects.
     */
    private AudioCache infoLoader;
    /**
     * serviceStarting marks a bind that has been asked for and serviceBound one that has
     * connected; together they keep onStart and playTrack from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Set on connection and kept through a disconnect; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True once the cache service connects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The refresh menu item, present only when needRefresh; showRefreshProgress swaps a spinner
     * into it.
     */
    private MenuItem refreshItem;
    /**
     * The latest cache sync; starting a new one cancels the previous one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Play and pause share one slot: updatePlayPauseButtons keeps one visible and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinker: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkOn;
    /**
     * Built in the constructor, so it uses the looper of the thread that creates the activity;
     * dialog changes are posted to it so they run after the current callback returns.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;

    static {
        Audio323487.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the sentinels: -1 for defaultColor, the pending request pair and lastRotation, every
     * permission flag true, and STREAM as player type.
     */
    public Audio323487() {
        super();
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both indicator colours start equal; applyThemeColors, run at the end of onCreate,
        // recomputes them from the toolbar theme.
        this.shuffleColor = -536870913;
        this.repeatColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareActionVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds each managed dialog once per id; the framework then calls onPrepareDialog on every
     * showDialog, and that is where a lookup starts and the info is filled in.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 3: {
                // Progress dialog shown while the lookup task runs; it is indeterminate, with no
                // progress value.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the task with interruption and forgets the item, and
                        // removeDialog drops the dialog so the next showDialog(3) builds it fresh
                        // and runs onPrepareDialog again. With no task, the dialog just closes.
                        if (Audio323487.this.infoTask != null) {
                            Audio323487.this.infoTask.cancel(true);
                            Audio323487.this.infoTask = null;
                            Audio323487.this.pendingItem = null;
                            Audio323487.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView, since onPrepareDialog fills that
                // same view each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
                        // filling the dialog and the saved state no longer asks for it.
                        Audio323487.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio323487.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Id 2 fills the info dialog from the trackInfo* fields; id 3 starts a lookup for
        // pendingItem further down.
        if (n == 2) {
            // Nothing is filled unless the info is meant to show and the view has been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string rather than hiding
                // the section.
                titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, rule and text are shown together when the field has
            // text, and hidden as GONE otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The restore is posted so it runs after layout has measured the new text;
                        // scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio323487.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            return;
        }
        // Only id 3 goes on past here; any other id gets just the base behaviour.
        if (n != 3) {
            return;
        }
        // With no item, for example a dialog restored after its item was lost, the progress dialog
        // is taken down; the removal is posted so it runs after showDialog has finished with the
        // dialog.
        final AudioItem item = this.pendingItem;
        if (item == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio323487.this.removeDialog(3);
                    }
                });
            }
            return;
        }
        // A live stream is only queried through AudioLoader while isNewUrl holds for its
        // uri. Otherwise the info dialog opens at once with DownloadResult.empty(), which
        // showDescriptionOf turns into the bare item title and an empty status block.
        if (item.type.isLiveStream()) {
            if (this.isNewUrl(item.uri)) {
                this.pendingItem = item;
                // The loader reports back through onTrackInfoLoaded with the same item captured
                // here.
                final AudioLoader loader = new AudioLoader(new OnPodcastInfoEventListener() {
                    public void onGotInfo(final DownloadResult downloadResult) {
                        Audio323487.this.onTrackInfoLoaded(item, downloadResult);
                    }
                });
                // Kept so the progress dialog's cancel and onDestroy can stop the loader.
                this.infoTask = loader;
                loader.execute(new String[] { item.uri });
                return;
            }
            this.onTrackInfoLoaded(item, DownloadResult.empty());
            return;
        }
        // For items that aren't live streams, assets are read from the package with AssetInfoTask
        // and anything else is fetched by uri with DownloadInfoTask; both finish in
        // onTrackInfoLoaded.
        this.pendingItem = item;
        final OnPodcastInfoEventListener audioLoaderListener = new OnPodcastInfoEventListener() {
            public void onGotInfo(final DownloadResult downloadResult) {
                Audio323487.this.onTrackInfoLoaded(item, downloadResult);
            }
        };
        if (item.isAsset()) {
            // A dialog restored while the playlist is still loading waits with its task not yet
            // started; PlaylistManagerReceiver shows it again once the list has arrived.
            final AssetInfoTask assetInfoTask = new AssetInfoTask(audioLoaderListener);
            this.infoTask = assetInfoTask;
            if (this.playlist == null) {
                return;
            }
            try {
                final String folder = this.playlist.folder;
                // The asset path is the playlist folder joined to the item uri: folder "tracks"
                // and uri "a.mp3" give "tracks/a.mp3", while a null or empty folder leaves
                // "a.mp3".
                final String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                // openFd throws IOException when the asset can't be opened, such as a path that
                // isn't in the package.
                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            }
            catch (IOException e) {
                // On failure the lookup is forgotten and the progress dialog taken down, posted as
                // above, so it doesn't spin with no task behind it.
                e.printStackTrace();
                this.infoTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio323487.this.removeDialog(3);
                        }
                    });
                }
            }
            return;
        }
        // Anything that is neither a live stream nor an asset is fetched by its uri.
        final DownloadInfoTask downloadInfoTask = new DownloadInfoTask(audioLoaderListener);
        this.infoTask = downloadInfoTask;
        downloadInfoTask.execute(new String[] { item.uri });
    }

    /**
     * Called by every lookup's listener. The fields are cleared at once so a state save in between
     * won't resume a finished lookup; the dialog swap itself is posted to the handler.
     */
    void onTrackInfoLoaded(final AudioItem pendingItem, final DownloadResult downloadResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, the fields are filled next,
                    // and showingTrackInfo is set before showDialog(2) because onPrepareDialog
                    // fills nothing while it is false.
                    Audio323487.this.removeDialog(3);
                    Audio323487.this.showDescriptionOf(pendingItem, downloadResult);
                    Audio323487.this.trackInfoScrollY = 0;
                    Audio323487.this.showingTrackInfo = true;
                    Audio323487.this.showDialog(2);
                    Audio323487.this.isNewUrl(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Sets the trackInfo* fields from an item and its lookup result. Artist, album and year are
     * always cleared, so those sections hide, and the description always comes from the item.
     */
    private void showDescriptionOf(final AudioItem audioItem, final DownloadResult downloadResult) {
        String s;
        // Only a real result builds the status block. A null result or DownloadResult.empty()
        // leaves just the item title and an empty status string.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (downloadResult.getStreamTitle().length() > 0) {
                // With stream title "Song A" and item title "Radio X", the title reads "Radio X",
                // a blank line, then "Song A"; an empty stream title leaves just "Radio X".
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getStreamTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            int n;
            // A non-zero streamStatus reads as online, zero as offline.
            if (downloadResult.streamStatus != 0) {
                n = R.string.metadata_status_online;
            }
            else {
                n = R.string.metadata_status_offline;
            }
            // Five lines joined by the line separator: status, current listeners with the unique
            // count, peak, maximum and bitrate, each formatted through its string resource.
            s = new StringBuilder().append(this.getString(n)).append(lineSeparator).append(this.getString(R.string.metadata_current_listeners, new Object[] { downloadResult.currentListeners, downloadResult.uniqueListeners })).append(lineSeparator).append(this.getString(R.string.metadata_peak_listeners, new Object[] { downloadResult.peakListeners })).append(lineSeparator).append(this.getString(R.string.metadata_max_listeners, new Object[] { downloadResult.maxListeners })).append(lineSeparator).append(this.getString(R.string.metadata_bitrate, new Object[] { downloadResult.bitrate })).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            s = "";
        }
        // The status block goes into the shoutcast section, which hides when the block is empty.
        this.trackInfoShoutcast = s;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private boolean isNewUrl(final String uri) {
        // True only for a non-null uri that differs from lastFailedUrl.
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * False without a bound cache service or for a null or empty uri; otherwise true only if the
     * file at the cache service's path for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(final String s) {
        return this.cacheService != null && s != null && s.length() > 0 && new File(this.cacheService.getFilePath(s)).exists();
    }

    // Hands the loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is handed over without any index work.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's list equals this.playlist, no index is carried over and only
                // the playback state is copied. When it holds some other list that isn't the same
                // as the new one, the method returns and the service keeps its list.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the one it is
                    // playing; otherwise that item is looked up in the new list, by item first and
                    // then by uri. Example: the service is on index 4 but its current item sits at
                    // index 2 in the new list, so index becomes 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the playback state, and after the handover the service's
                // error count starts again from 0.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Each entry uses its group id for the action and the row index as its item id, which is how
     * onContextItemSelected tells both apart; all share order 0, so they show in the order added.
     * An invalid row gets no menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(n)) {
                final AudioItem item = this.playlist.getItem(n);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item.
                    contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a device with telephony.
                if (this.ringtoneAllowed && this.hasTelephony()) {
                    contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
                }
                // Download items for a remote file, by its state in the cache.
                if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheService != null) {
                    // A download in progress can be cancelled, a cached file deleted, and anything
                    // else downloaded, with or without playing it afterwards.
                    if (this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (this.cacheService.isCached(item.uri)) {
                        contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
                    }
                    else {
                        contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                    }
                }
                // Player items: the track that plays or is paused can be paused, stopped and
                // rewound, any other played (in list order, with the ones after it).
                if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(n) && !this.audioService.isStopped()) {
                    if (this.audioService.isPlaying()) {
                        contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    }
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_reset_position);
                }
                else if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // With shuffle off the entry reads "play from here", with shuffle on just
                    // "play"; both lead to playTrack.
                    contextMenu.add(15, n, 0, R.string.audio_context_menu_play_from_here);
                }
                else {
                    contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
                }
            }
        }
    }

    @Override
    public void onItemClicked(final int indexOfTrack) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (indexOfTrack < 0) {
            return;
        }
        this.playTrack(indexOfTrack);
        Audio323487.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row index set in onCreateContextMenu; -1 means the entry wasn't built
        // there, so the base class handles it.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id picks the action.
        switch (menuItem.getGroupId()) {
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing the item and showing dialog 3 starts the lookup, since
                        // onPrepareDialog runs on every showDialog.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                // Setting a sound takes two grants in order: writing system settings, then
                // storage. Without the first, requestWriteSettings opens the system screen and
                // onActivityResult picks the request up again; with it, requestStoragePermission
                // goes on to setItemAsSound.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                // Same two-step flow as the ringtone, with request code 2.
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                // Same two-step flow, with request code 3.
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // The share text describes the row's item; a missing item or playlist only shows a
                // toast, and no share screen starts.
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String describeTrack;
                        // An empty description falls back to listening_to with the app label.
                        if ((describeTrack = this.describeTrack(item)).length() == 0) {
                            describeTrack = this.getString(R.string.listening_to, new Object[] { AppDefaults.getLabel(this, this.defaultColor) });
                        }
                        (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", describeTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A bound cache service downloads directly; before it connects, a DOWNLOAD
                        // intent starts it with the uri and the autoplay flag. The third argument
                        // is true here and false in case 12, matching the AUTOPLAY extra of each
                        // intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
                            this.startService(cacheIntent);
                        }
                        Audio323487.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download without playing afterwards, with the same bound-or-intent
                        // choice as case 11.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound service; there is no intent path for it.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Both play entries start playback at the chosen row.
                this.playTrack(itemId);
                Audio323487.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only on the row the service is on in this list. Auto play is
                // turned off and the error count reset before the action is sent to the service
                // through startService.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Same conditions as pause, sending the stop action.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // For the service's current row, playback seeks to 0 and the cached progress is
                // cleared; for any other row only the cached progress is cleared, which needs the
                // cache service. The rows are redrawn only when one of these ran.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the uri starts it.
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the adapter on first call, with this activity as click, action and context menu
     * listener, and later only swaps its playlist. It then scrolls to the row savePosition stored,
     * starts row 0 if a refresh asked for it, and syncs the cache.
     */
    private void updateList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio323487));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the app-wide one getPrefs
        // opens; listIndex defaults to 0, the top.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Row 0 plays when the service is stopped, or paused on another list; a service
            // playing anything, or paused on this list, is left alone. The flag is cleared either
            // way.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                this.playTrack(0);
            }
            this.refreshPending = false;
        }
        this.syncCache();
    }

    // Once both the playlist and the cache service are there, the rows show the cache's states and
    // CacheSyncTask brings the cache in line with the playlist and the player.
    private void syncCache() {
        // Does nothing until the adapter, the playlist and the cache service all exist; the cache
        // connection and updateList both call it, so whichever comes last starts the sync.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recycler.getAdapter();
        if (this.playlist != null && this.cacheService != null && playlistAdapter != null) {
            playlistAdapter.setCache(this.infoLoader);
            // Only the newest sync runs; the old task is cancelled and checks isCancelled on every
            // row.
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference is
            // set before execute.
            this.cacheTask.activity = this;
            this.cacheTask.execute(new Object[0]);
        }
    }

    /**
     * Saves through the PlaylistManager service. The list travels through the static
     * setCurrentPlaylist, set before the intent starts the service, and the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.action.SAVE", null, this, Audio323487_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio323487_playlist.json");
        Audio323487_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio323487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio323487.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The grant is read again with
     * canWriteSettings rather than from the result code; if given and a request waits, the storage
     * step follows, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int pendingRequestCode, final int n, final Intent intent) {
        if (pendingRequestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(pendingRequestCode, n, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this list to the service and asks it to play the list's current index, or
            // 0 with no list, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio323487.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service while it holds this list. Otherwise
                // they only move this list's current index and redraw the rows, so the next play
                // starts there; with no list a toast says so.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Inflates the controls, wires every button to onClick, sets up the list, restores saved
        // state and then picks where the playlist comes from.
        this.setToolbarTitle(R.string.Audio323487_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub; if inflation gives nothing, the stub
            // is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already found.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when its rows change.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Ends up true only when the saved state holds an item whose lookup was under way.
        boolean trackInfoPending = true;
        if (this.defaultColor == -1) {
            this.defaultColor = AppDefaults.getLabelId(this);
        }
        if (bundle != null) {
            // These keys match the ones onSaveInstanceState writes.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            if ((this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo")) == null) {
                trackInfoPending = false;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status is shown again straight away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        this.refreshPending = false;
        // If the manager service isn't already loading or expanding, this screen starts the list.
        // Expandable arrays go through a LOAD with a maximum age of 0 while track info is shown or
        // pending, or 86400000 ms (24 hours) otherwise. Other arrays are turned into the list here
        // and shown at once.
        if (!Audio323487_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio323487_track_types, R.array.Audio323487_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id expandPlaylist gives its expander.
                expander.playlistId = "Audio323487/playlist_805066_495624_323487";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio323487_track_files, R.array.Audio323487_track_titles, R.array.Audio323487_track_descriptions, R.array.Audio323487_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.updateList();
            }
        }
        else {
            // The manager is busy: on a fresh start the flags are worked out here, and the list
            // arrives later through the playlist receiver. A spinner shows while the manager
            // expands.
            if (bundle == null) {
                this.needRefresh = Playlist.isExpandable(this, R.array.Audio323487_track_types, R.array.Audio323487_track_files);
                this.playlistExpandable = this.needRefresh;
            }
            if (Audio323487_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is always an action with the share icon; otherwise it is
        // removed from the menu.
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept and remembered only when needRefresh; a spinner asked for
        // before the menu existed is shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result doesn't arrive for a destroyed activity. Unbinding
        // already happened in onStop; only the service reference is dropped here.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls to the current row, or shows a toast when there is none.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so updateList can restore it when the
                // expanded list comes back.
                this.savePosition();
                this.expandPlaylist();
                Audio323487.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items count as handled only when a list exists; otherwise the base class
                // gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String string = "";
                // While the service has a track, the text is listening_to with the now-playing
                // text, unless that is empty or the no_track string, and the item's uri follows if
                // it is shareable. Example: now playing "Song A" with a shareable uri u gives the
                // listening_to text for "Song A", a space, then u. Without a service track, the
                // list's current item is described instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.describeTrack(this.playlist.getCurrentItem());
                }
                String s;
                // Nothing to describe falls back to listening_to with the app label.
                if ((s = string).length() == 0) {
                    s = this.getString(R.string.listening_to, new Object[] { AppDefaults.getLabel(this, this.defaultColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items report false, so the base class also receives them after the mode
                // is set.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop counts as handled even with no service.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause.
        this.savePosition();
        this.retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry matching the current shuffle and repeat modes; any repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks the off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatChoiceId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1: {
                // An empty grant array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after any result, including codes passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed here. If the manager's last status is EXPANDED the
        // list is expanded again; if SAVED it is loaded with a 24-hour maximum age.
        if (this.playlistExpandable) {
            AdManager.requestNewAd();
            final PlaylistStatus status = Audio323487_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping an instance across a configuration change.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a lookup is under way, so onCreate can tell a pending
        // lookup from none.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the key is left
        // out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once; serviceStarting stays true until onStop, even if the
        // connection never comes.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it isn't already, so a repeated onStart adds no
        // duplicate.
        if (this.audioReceiver == null) {
            // The playback receiver hears state, now-playing text, position, track and error
            // broadcasts.
            final IntentFilter audioFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist receiver hears loaded, not loaded, saved, expanded and error broadcasts
            // from the manager.
            final IntentFilter playlistFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The cache service is bound too, and the rows are redrawn as its items change state.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // The seek bar is brought up to date with the service as it stands; a service bound just
        // now refreshes it again on connection.
        this.refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Audio323487_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is stopped so it doesn't go on against a cache that is about to be
        // unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            // Unbinding covers a bind still under way as well as a connected one.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onStart always binds the cache service, so it is unbound whether or not it has connected.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next start looks them up again
        // and refreshSeekBar reloads the title from the service.
        this.titleView = null;
        this.seekBar = null;
        // Any refresh spinner is cleared, along with a remembered request for one.
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no background colour, so the bar keeps its own; the foreground colour goes to
        // applyThemeColors, where -1 means use the theme.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void startPlaylistLoad(final long l) {
        // Asks the manager service to load the saved list file, passing the maximum age in
        // milliseconds.
        final Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.action.LOAD", null, this, Audio323487_PlaylistManager.class);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio323487_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the list from the four resource arrays and save it
        // afterwards. The expander's settings travel through the static setCurrentPlaylist, since
        // the intent carries only resource ids and the file name. The spinner stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        final Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio323487_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio323487/playlist_805066_495624_323487";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio323487_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323487_track_files);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323487_track_titles);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323487_track_descriptions);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323487_track_types);
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio323487_playlist.json");
        intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    private boolean isPlayingThisPlaylist() {
        // True when the bound service holds a list that isSameAs this one, whether or not it is
        // playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The new mode goes on this list, which is reshuffled when shuffle is turned on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from this list's, or
            // when this screen has no list; when both are one object, as after the service
            // connection adopts it, the single shuffle above stands.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by name; commit writes it before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu choices pass null and so show no toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL tints the shuffle icon with the secondary shade and SHUFFLE with the
            // primary colour.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The mode goes to the service first, then to this list, the icon and the preferences.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the repeat icon in the secondary shade; ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the repeat icon, both ending in the primary colour.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        // The mode is read by name, SEQUENTIAL by default; valueOf throws IllegalArgumentException
        // for a stored name that isn't a mode and never returns null, so the fallbacks below run
        // only when getPrefs gives no preferences.
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Same as getShuffleMode, with the REPEAT_MODE key and OFF as default.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // An app-wide file opened by name, unlike the per-activity file of getPreferences that
        // savePosition and updateList use.
        return this.getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0 so updateList
            // scrolls to the top.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // The list's player state and current index are stored alongside the scroll
                    // row.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant comes with installation, so only newer systems
        // ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
        // counts as a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(final int itemIndex, final int soundType) {
        // Setting a sound needs external storage mounted; otherwise a toast names the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            // An invalid index gives a null item and the could-not-get toast.
            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                // A live stream can't be set as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused on a device without telephony.
                // Notification and alarm sounds still go ahead.
                if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService does the work, given the item, the list's folder and the
                    // RingtoneManager type.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int soundType) {
        // Alarm is checked before the switch; any type other than alarm, notification or ringtone
        // throws IllegalArgumentException.
        if (soundType == RingtoneManager.TYPE_ALARM) {
            return this.getString(R.string.alarm_sound);
        }
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    private void showToast(final String s) {
        // Empty or null text shows nothing.
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    private String describeTrack(final AudioItem audioItem) {
        // Builds the listening_to text for an item. A title with details adds them in brackets in
        // artist, album, year order, comma separated, so "Song" with artist "A" and year "1999"
        // gives "Song (A, 1999)"; a shareable item adds a space and its uri. Without a title the
        // uri alone is used, and a null item gives an empty argument.
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                string = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    string = withDetails + ")";
                }
                if (audioItem.isShareable()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    private void setTrackTitle(final String statusText) {
        // The text is stored before the view lookup, so it is saved even while the view is
        // missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(final int n) {
        // The row becomes this list's current index first. Playback needs both an adapter item for
        // the row and a bound service; without them only the index moves.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recycler.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(n);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service gets this list, a reset error count and auto play off before the play
            // action for the row.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping titleView makes refreshSeekBar reload the title from the service.
            this.titleView = null;
            // If the service isn't connected yet, the play intent also binds it; otherwise the
            // seek bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing this list; in every other case play shows and pause is
        // GONE.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshSeekBar() {
        // Looked up fresh each call. The bar is enabled only while the service holds this list,
        // and disabled otherwise.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            // With a track, the bar's maximum is the duration and its progress the position; a
            // position or duration of -1 shows 0:00.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is reloaded from the service only when titleView has been dropped.
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int i = this.audioService.getDuration();
                if (i != -1) {
                    this.setTotalTimeText(TimeFormatter.format(i));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                // While playing, progressRunnable is scheduled to update the bar a second later.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(final SeekBar seekBar, final int position, final boolean b) {
                    // Only moves made by the user seek, and only while the service holds this
                    // list; the time text follows the thumb in both cases.
                    if (b && Audio323487.this.audioService != null) {
                        if (Audio323487.this.isPlayingThisPlaylist()) {
                            Audio323487.this.audioService.seekTo(position);
                        }
                        Audio323487.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // The play and pause buttons follow the service's playing state.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
        }
    }

    private void requestStoragePermission(final int pendingRequestCode, final int pendingItemIndex) {
        // The pair is stored first, since the rationale dialog and the permission result read it
        // later.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // Already granted: the sound is set now and the pair cleared. Otherwise the request runs
        // with the pending code as request code, so onRequestPermissionsResult maps 1, 2 and 3
        // back to sound types; a rationale dialog comes first when the system asks for one.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // Any other button clears the pending pair,
                            // just as cancelling does.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio323487.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio323487.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio323487.this.pendingRequestCode = -1;
                                Audio323487.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio323487.this.pendingRequestCode = -1;
                        Audio323487.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // Explains the need, then on OK opens the system write-settings screen for this app with
        // request code 50, which onActivityResult handles.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
                        Audio323487.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio323487.this.pendingRequestCode = -1;
                        Audio323487.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                Audio323487.this.pendingRequestCode = -1;
                Audio323487.this.pendingItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener gets both OK and Cancel and tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showRefreshProgress() {
        // Without the refresh item the request is remembered in progressPending for
        // onCreateOptionsMenu; with it, the item's action view becomes the spinner layout.
        this.progressPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
    }

    private void hideRefreshProgress() {
        // The item's action view is removed and any remembered request dropped.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    private void applyThemeColors(final int color) {
        // -1 takes the primary colour from the toolbar theme's primary text colour, when that
        // theme resolves; any other value is used as given.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.shuffleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.shuffleColor = color;
        }
        // The secondary shade starts as the primary colour and is derived from it by
        // ThemeUtils.getSecondaryColor when the toolbar theme resolves.
        this.repeatColor = this.shuffleColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.shuffleColor);
        }
        // The primary colour tints play, pause, prev, next and the three texts; the secondary
        // tints the shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon
        // retint by mode.
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.shuffleColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.shuffleColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.shuffleColor);
        }
    }

    // Toggles the current-time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been found.
            if (Audio323487.this.currentTimeView != null) {
                final TextView timeView = Audio323487.this.currentTimeView;
                int visibility;
                // The label alternates between visible and INVISIBLE rather than GONE. An
                // invisible view keeps its space, so the controls row doesn't shift on every tick.
                if (Audio323487.this.blinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                // The phase flips after each tick, so the label alternates on and off.
                Audio323487.this.blinkOn = !Audio323487.this.blinkOn;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The service is taken from the binder, the seek bar refreshed, and blinking started if
        // the service is paused. A non-empty service list that isSameAs this one is adopted, so
        // both share one object; an empty service gets this list; a different non-empty list keeps
        // playing. A pending refresh then starts row 0, and the icons follow the stored modes.
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio323487.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio323487.this.serviceBound = true;
            Audio323487.this.refreshSeekBar();
            if (Audio323487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio323487.this.blinker != null) {
                    Audio323487.this.blinker.start();
                }
            }
            if (Audio323487.this.playlist != null && Audio323487.this.audioService != null) {
                final Playlist servicePlaylist = Audio323487.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio323487.this.playlist.isSameAs(servicePlaylist)) {
                        Audio323487.this.playlist = servicePlaylist;
                        Audio323487.this.audioService.errorCount = 0;
                        Audio323487.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio323487.this.recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio323487.this.audioService.setPlaylist(Audio323487.this.playlist);
                    Audio323487.this.audioService.errorCount = 0;
                    Audio323487.this.audioService.setAutoPlay(false);
                }
                if (Audio323487.this.refreshPending) {
                    Audio323487.this.playTrack(0);
                    Audio323487.this.refreshPending = false;
                }
            }
            Audio323487.this.updateShuffleIcon(Audio323487.this.getShuffleMode());
            Audio323487.this.updateRepeatIcon(Audio323487.this.getRepeatMode());
        }
        
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio323487.this.serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The cache service gets the file name to save to, becomes the adapter's cache source
            // and starts a sync.
            Audio323487.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio323487.this.cacheBound = true;
            Audio323487.this.cacheService.queueSave("Audio323487_cache.dat");
            Audio323487.this.infoLoader = Audio323487.this.cacheService;
            Audio323487.this.syncCache();
        }
        
        public void onServiceDisconnected(final ComponentName componentName) {
            // The adapter's cache source is dropped; cacheService itself keeps its reference.
            Audio323487.this.cacheBound = false;
            Audio323487.this.infoLoader = null;
        }
    };
    
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time from the service's position, showing 0:00 for -1, and
            // reschedules itself a second later only while the service plays; once playback stops,
            // refreshSeekBar starts it again.
            if (Audio323487.this.audioService != null) {
                if (Audio323487.this.seekBar != null) {
                    final int position = Audio323487.this.audioService.getPosition();
                    if (position != -1) {
                        Audio323487.this.seekBar.setProgress(position);
                        Audio323487.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio323487.this.seekBar.setProgress(position);
                        Audio323487.this.setCurrentTimeText("0:00");
                    }
                    if (Audio323487.this.audioService.isPlaying()) {
                        Audio323487.this.seekBar.postDelayed(Audio323487.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache entries' flags and states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio323487 activity;

        /**
         * Runs off the main thread. With a service, each row's cache entry is checked: the
         * downloaded flag is cleared when storage is unavailable or the file is gone, a queued
         * download restarts, PLAYING or STREAMING on any row but the current one becomes STOPPED,
         * and the current row takes the service's state. Without a service only the downloaded
         * check runs. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objs)
        {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                final boolean storageAvailable = CacheSettings.isCacheAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list no row is treated as current, since the checks below also
                    // require isCurrentPlaylist.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(uri))
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only while auto download is on, and
                            // never for uncacheable items or live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row becomes STREAMING or PLAYING while the service plays, by
                        // isStreaming, PAUSED while paused, and is left as it is otherwise.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The rows are redrawn only for a sync that changed something and wasn't cancelled.
            final Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null)
            {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED and EXPANDED both adopt the manager's list with the stored modes, pass it to
            // the service and show it; NOT_LOADED falls back to expanding from the resource
            // arrays; an ERROR with ERROR_EXPANDING status only hides the spinner.
            final String action = intent.getAction();
            if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is swapped: true when the service holds no list or one
                // matching the list shown so far, in which case the service is also given the new
                // list directly.
                final boolean isCurrentPlaylist = Audio323487.this.audioService != null && (Audio323487.this.audioService.getPlaylist() == null || Audio323487.this.audioService.getPlaylist().isSameAs(Audio323487.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio323487.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio323487.this.getShuffleMode();
                final Playlist currentPlaylist = Audio323487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio323487.this.playlist = currentPlaylist;
                    Audio323487.this.playlist.repeatMode = repeatMode;
                    Audio323487.this.playlist.shuffleMode = shuffleMode;
                    Audio323487.this.syncServicePlaylist(Audio323487.this.playlist);
                    Audio323487.this.updateList();
                    Audio323487.this.updateShuffleIcon(Audio323487.this.getShuffleMode());
                    Audio323487.this.updateRepeatIcon(Audio323487.this.getRepeatMode());
                    // A loaded list is saved again straight away.
                    Audio323487.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Audio323487.this.audioService.setPlaylist(Audio323487.this.playlist);
                        Audio323487.this.audioService.errorCount = 0;
                    }
                    Audio323487.this.refreshSeekBar();
                    // The blinker restarts when the service is paused on this list.
                    if (Audio323487.this.audioService != null && Audio323487.this.isPlayingThisPlaylist() && Audio323487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio323487.this.blinker != null) {
                        Audio323487.this.blinker.start();
                    }
                    // An asset's info restored before the list arrived is looked up now.
                    if (Audio323487.this.infoTask != null && Audio323487.this.infoTask.getStatus() == AsyncTask.Status.PENDING) {
                        Audio323487.this.showDialog(3);
                    }
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio323487.this.expandPlaylist();
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isCurrentPlaylist = Audio323487.this.audioService != null && (Audio323487.this.audioService.getPlaylist() == null || Audio323487.this.audioService.getPlaylist().isSameAs(Audio323487.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio323487.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio323487.this.getShuffleMode();
                final Playlist currentPlaylist = Audio323487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio323487.this.playlist = currentPlaylist;
                    Audio323487.this.playlist.repeatMode = repeatMode;
                    Audio323487.this.playlist.shuffleMode = shuffleMode;
                    Audio323487.this.syncServicePlaylist(Audio323487.this.playlist);
                    Audio323487.this.updateList();
                    Audio323487.this.updateShuffleIcon(Audio323487.this.getShuffleMode());
                    Audio323487.this.updateRepeatIcon(Audio323487.this.getRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio323487.this.audioService.setPlaylist(Audio323487.this.playlist);
                        Audio323487.this.audioService.errorCount = 0;
                    }
                    // Same restart of a waiting asset lookup as after a load.
                    if (Audio323487.this.infoTask != null && Audio323487.this.infoTask.getStatus() == AsyncTask.Status.PENDING) {
                        Audio323487.this.showDialog(3);
                    }
                }
                // The spinner goes whether or not a list arrived.
                Audio323487.this.hideRefreshProgress();
            }
            else {
                if (!"com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.bratania.inc.mp3.video.tiktok.trending.Audio323487.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                        switch (valueOf) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio323487.this.hideRefreshProgress();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this list.
            if (!Audio323487.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
                intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. Paused shows the play button and starts
                // blinking; Playing refreshes the bar, which restarts the once-a-second updates,
                // and shows pause; Stopped rewinds the bar to 0:00 and blanks the title unless it
                // already reads no_track; Preparing shows the service's now-playing text with a
                // rewound bar. Playing, Stopped and Preparing stop the blinking and show the time
                // again.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Paused: {
                        Audio323487.this.updatePlayPauseButtons(false);
                        if (Audio323487.this.blinker != null) {
                            Audio323487.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Audio323487.this.refreshSeekBar();
                        Audio323487.this.updatePlayPauseButtons(true);
                        if (Audio323487.this.blinker != null && Audio323487.this.currentTimeView != null) {
                            Audio323487.this.blinker.stop();
                            Audio323487.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio323487.this.seekBar == null) {
                            Audio323487.this.seekBar = (SeekBar)Audio323487.this.findViewById(R.id.seekbar);
                        }
                        if (Audio323487.this.seekBar != null) {
                            Audio323487.this.seekBar.setProgress(0);
                        }
                        Audio323487.this.setCurrentTimeText("0:00");
                        Audio323487.this.updatePlayPauseButtons(false);
                        if (Audio323487.this.blinker != null && Audio323487.this.currentTimeView != null) {
                            Audio323487.this.blinker.stop();
                            Audio323487.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio323487.this.statusText != null && !Audio323487.this.statusText.equals(Audio323487.this.getString(R.string.no_track))) {
                            Audio323487.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio323487.this.audioService != null) {
                            Audio323487.this.setTrackTitle(Audio323487.this.audioService.getNowPlayingText());
                        }
                        Audio323487.this.updatePlayPauseButtons(true);
                        if (Audio323487.this.blinker != null && Audio323487.this.currentTimeView != null) {
                            Audio323487.this.blinker.stop();
                            Audio323487.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio323487.this.seekBar != null) {
                            Audio323487.this.seekBar.setProgress(0);
                        }
                        Audio323487.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change every row is redrawn.
                final RecyclerView.Adapter adapter = Audio323487.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio323487.this.seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0.
                    final int intExtra = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
                    Audio323487.this.seekBar.setProgress(intExtra);
                    Audio323487.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Other text is blanked while the service is stopped
                // and the title doesn't already read no_track. Example: after a stop with "Song A"
                // shown, a new now-playing text shows as empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio323487.this.getString(R.string.no_track);
                }
                else if (Audio323487.this.audioService != null && Audio323487.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio323487.this.statusText != null && !Audio323487.this.statusText.equals(Audio323487.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio323487.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action)) {
                // An ERROR broadcast shows its message as the title when one is given.
                if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio323487.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any cache status change redraws every row.
            final RecyclerView.Adapter adapter = Audio323487.this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
