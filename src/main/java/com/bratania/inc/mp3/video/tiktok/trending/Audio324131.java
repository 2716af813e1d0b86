/*
 * Shows a playlist built from the app's track resources as a list with music controls, and drives
 * a bound audio playback service and a bound cache service. onStart binds both services and
 * registers four broadcast receivers, and onStop unbinds the services and unregisters the
 * receivers. When the track resources are expandable, a playlist manager service loads, expands
 * and saves the playlist and reports back by broadcast; PlaylistManagerReceiver then swaps in the
 * new playlist, hands it to the player and calls refreshList and syncCache. Context menu items set
 * a track as ringtone, notification or alarm sound (after write-settings and storage permission),
 * share it, download or delete it, or control playback. A progress dialog fetches track info in
 * the background and a second dialog shows it; shuffle and repeat modes persist in shared
 * preferences and are copied onto both the activity's and the service's playlist.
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

public class Audio324131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemActionListener, PlaylistAdapter.OnContextMenuListener {
  /**
   * Dialog ids for showDialog and removeDialog. Showing DLG_GETTING_TRACK_INFO makes
   * onPrepareDialog start the background fetch, and showTrackInfo then replaces it with
   * DLG_TRACK_INFO.
   */
  static final int DLG_TRACK_INFO = 2;
  static final int DLG_GETTING_TRACK_INFO = 3;

  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * The group id selects the action in onContextItemSelected, and the item id carries the list
   * position, so every group value here must be distinct. The values only need to differ; they are
   * not contiguous.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_PLAY_FROM_TRACK = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_POSITION = 18;
  private static final int MENU_GROUP_DELETE = 19;

  // Permission request codes, one per sound type
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * These codes also serve as pendingMediaType and as the runtime permission request code, so
   * setMediaWithPermission and onRequestPermissionsResult both map them back to RingtoneManager
   * sound types.
   */
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult compares against it, and
   * it differs from the three sound request codes.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * 86400000 ms is 24 hours. This is the age limit passed to the playlist manager when loading the
   * saved playlist. onCreate passes 0 instead while track info is showing or being fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  private static boolean firstRun = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();  // Checks if parent activity is reachable

  private PlaylistManagerReceiver playlistReceiver;        // Inner class object for listening to PlaylistManager broadcasts
  private AudioServiceReceiver audioServiceReceiver;       // Inner class object for listening to AudioService broadcasts
  private SetRingtoneReceiver ringtoneReceiver;            // Inner class object for listening to SetRingtoneService broadcasts
  private AudioCacheServiceReceiver cacheReceiver;         // Inner class object for listening to AudioCacheService broadcasts
  private CacheSyncTask cacheTask;                         // Background task to synchronize the cache's state
  /**
   * The bound cache service viewed as an AudioCache. syncCache hands it to the adapter, and it is
   * cleared when the cache service disconnects.
   */
  private AudioCache cacheRefresher;

  private Playlist playlist;            // The current playlist
  private String statusText;            // Last text shown as the track title
  private View trackInfoView;           // Content view of the track info dialog
  AudioItem pendingItem;                // The selected item during track info retrieval
  InfoLoadTask trackInfoTask;           // Reference to running track info retrieval task
  int trackInfoScrollY;                 // Scroll position for track info view
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;            // Shoutcast metadata
  String trackInfoDescription;          // Track description
  private int swatchColor;              // Last swatch color notified
  private int playingColor;             // Color of the controls
  private int activeColor;              // Color of the shuffle and repeat indicators when they're off
  private SeekBar seekBar;              // Seek bar showing playback position
  private TextView titleView;           // Title view in music controls
  private TextView currentTimeView;     // Current time of playback
  private TextView totalTimeView;       // Total playback time for a selected track
  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView recycler;      // Recycler for the playlist
  protected LinearLayoutManager layoutManager;
  int defaultColor;
  /**
   * isNewUrl compares against this value, and it survives recreation through the saved instance
   * state.
   */
  volatile String lastFailedUrl;          // Last stream URL whose status page failed to give track info
  boolean showingTrackInfo;             // Whether the track info dialog is showing
  private boolean playlistExpandable;   // Whether the playlist is expanded from the track resources
  private boolean refreshPending;       // Whether playback should restart after a refresh
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;    // Whether the activity is keeping a non-configuration instance
  private boolean needRefresh;          // Whether to show the refresh action
  private boolean progressWhenReady;    // Whether the refresh progress should start when the action is ready
  /**
   * -1 means no sound-setting request is waiting. Every outcome of the permission and settings
   * flows resets this field and pendingItemId together.
   */
  private int pendingMediaType;         // Requested sound type while getting permission
  private int pendingItemId;            // Selected playlist item while getting permission
  private PlayerType playerType;
  private ServiceConnection playerConnection;
  private AudioService audioService;    // Audio service when bound to it
  private boolean serviceBound;         // Whether activity is bound to the audio service
  private boolean serviceStarting;      // Whether activity is binding to the audio service
  private boolean ringtoneEnabled;      // Whether setting ringtones is enabled
  private boolean notificationEnabled;  // Whether setting notification sounds is enabled
  private boolean alarmEnabled;         // Whether setting alarm sounds is enabled
  private boolean shareEnabled;         // Whether sharing tracks is enabled
  private boolean shareMenuEnabled;     // Whether the share menu item is enabled
  private boolean blinkVisible;         // Whether the current time is shown in the next blink
  private MenuItem refreshMenuItem;     // Reference to the refresh menu item when it's visible
  private Toast toast = null;           // Toast to show for some events
  /**
   * Created in the constructor, so it posts to the thread that constructs the activity. Listener
   * callbacks from the track info tasks use it to move dialog and toast work there.
   */
  private final Handler handler;        // Handler for scheduling runnables
  /**
   * -1 until onCreate reads the display's rotation.
   */
  private int displayRotation;
  private AudioCacheService cacheService;
  private ServiceConnection cacheConnection;
  private boolean cacheBound;
  private BlinkController blinker;      // Blinks the current time while paused
  private Runnable progressUpdater;

  /**
   * Seeds default field values and builds the callback objects: the two service connections, the
   * blinking runnable and the seek bar updater.
   */
  public Audio324131() {
    // -1 marks "not yet resolved"; onCreate replaces it with AppDefaults.getLabelId, and the share
    // fallback later passes it to AppDefaults.getLabel.
    defaultColor = -1;
    pendingMediaType = -1;
    pendingItemId = -1;
    playerType = PlayerType.STREAM;

    // ARGB white with alpha 0xDF. These two colors apply only until updateControlColors runs at
    // the end of onCreate.
    playingColor = 0xDFFFFFFF;
    activeColor = 0xDFFFFFFF;

    serviceBound = false;
    serviceStarting = false;

    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuEnabled = true;

    blinkVisible = false;

    // The handler is created here, in the constructor, so it posts work to the thread that
    // constructs the activity.
    handler = new Handler();
    displayRotation = -1;

    playerConnection = new ServiceConnection() {
      // The binder carries a reference to the service, which get() returns; the seek bar and mode
      // icons are refreshed as soon as it is available.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        serviceBound = true;

        updateSeekBar();
        // A track left paused makes the current time blink, as it does when the service reports
        // the Paused state.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
        // Reconciles the two playlists. If the service already holds an equivalent list, the
        // activity adopts the service's object so both see the same current index and state. If
        // the service's list is missing or empty, the service gets ours. A different, non-empty
        // service list is left alone.
        if (playlist != null && audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p != null && p.size() != 0) {
            if (playlist.isSameAs(p)) {
              playlist = p;
              audioService.errorCount = 0;
              // Resetting the error count and turning off auto-play keeps the handover from
              // starting playback on its own.
              audioService.setAutoPlay(false);

              // Inform the adapter that the whole data has changed
              PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(p);
              }
            }
          } else {  // Service's playlist is empty
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
          }
          // If a refresh was pending, process it now
          if (refreshPending) {
            playTrackAt(0);
            refreshPending = false;
          }
        }

        // The icons come from stored preferences, so they are redrawn whether or not a playlist
        // was exchanged.
        updateModeIcons();
      }

      // Only the flag is cleared; audioService keeps the last reference until onDestroy nulls it.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
      }
    };

    cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheBound = true;
        cacheService.loadCache("Audio324131_cache.dat");
        cacheRefresher = cacheService;
        syncCache();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        cacheRefresher = null;
      }
    };

    blinker = new BlinkController(new Runnable() {
      // Each tick shows or hides the current time and flips blinkVisible. Because blinkVisible
      // starts false, the first tick hides the time.
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

    // Seek bar progress updater
    progressUpdater = new Runnable() {
      // Updates the seek bar and time text, then re-posts itself after 1000 ms while the service
      // is playing. When playback stops, the chain ends; updateSeekBar starts it again.
      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service does not know the position, so the text falls back to 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String s = TimeFormatter.format(position);
            setCurrentTime(s);
          } else {  // Position is unknown
            seekBar.setProgress(position);
            String s = "0:00";
            setCurrentTime(s);
          }
          // Update again after a second if still playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };
  }

  // Returns the "listening to" text for an item: its title, any categories in parentheses, and possibly its URI
  private String describeTrack(AudioItem selectedItem) {
    // Builds the text from the title, then a parenthesized list of whichever of artist, album and
    // year are non-empty, then the URI if the item is shareable. Example: title "Song", empty
    // artist, album "Best", no year, not shareable gives "Song (Best)". With a shareable URI u,
    // the result is "Song (Best) u".
    String s = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title != null && title.length() > 0) {
        boolean showCategories = false;
        String category = selectedItem.artist;
        if (category != null && category.length() > 0) {
          showCategories = true;
        }
        // The parentheses appear when any of artist, album or year is non-empty; the branches
        // below join only the non-empty ones with ", ".
        showCategories = showCategories || (selectedItem.album != null && selectedItem.album.length() > 0);
        showCategories = showCategories || (selectedItem.year != null && selectedItem.year.length() > 0);
        if (showCategories) {
          title += " (";
          if (selectedItem.artist != null && selectedItem.artist.length() > 0) {
            title += selectedItem.artist;
            if (selectedItem.album != null && selectedItem.album.length() > 0) {
              title += ", " + selectedItem.album;
            }
            if (selectedItem.year != null && selectedItem.year.length() > 0) {
              title += ", " + selectedItem.year;
            }
          } else if (selectedItem.album != null && selectedItem.album.length() > 0) {
            title += selectedItem.album;
            if (selectedItem.year != null && selectedItem.year.length() > 0) {
              title += ", " + selectedItem.year;
            }
          } else if (selectedItem.year != null && selectedItem.year.length() > 0) {
            title += selectedItem.year;
          }
          title += ")";
        }
        if (selectedItem.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += selectedItem.uri;
        }
        s = title;
      } else {
        // Without a title, the URI alone is used, whether or not the item is shareable.
        String name = selectedItem.uri;
        if (name != null && name.length() > 0) {
          s = selectedItem.uri;
        }
      }
    }
    // The text goes through the listening_to format; it stays empty for a null item or an item
    // with no title and no URI, so that the caller falls back to the app's name.
    return s.length() > 0 ? getString(R.string.listening_to, s) : s;
  }

  // Sets a sound once storage permission is there, asking for it first if needed
  private void setMediaWithPermission(int requestCode, int itemIndex) {
    // The pending values are stored first because the permission answer arrives later, either in
    // onRequestPermissionsResult or through the rationale dialog's listener. Those paths read
    // these fields instead of the arguments.
    pendingMediaType = requestCode;
    pendingItemId = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, the explanation dialog comes first. OK requests the
      // permission; Cancel or dismissing clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Audio324131.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                } else {
                  pendingMediaType = -1;
                  pendingItemId = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingItemId = -1;
              }
            });
        return;
      }
      // The sound code doubles as the permission request code, so onRequestPermissionsResult can
      // tell which sound type to set.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // With permission already granted, the code maps directly to a RingtoneManager type. An
    // unknown code does nothing, and the pending fields are cleared either way.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingMediaType = -1;
    pendingItemId = -1;
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the playlist manager service to read the saved JSON playlist, no older than
    // maxAgeMillis. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
    // latter leads to expandPlaylist.
    Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.LOAD", null, this, Audio324131_PlaylistManager.class);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324131_playlist.json");
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from the info tasks' listener, so it clears the task references at once but posts all
   * dialog work to the handler. A null result and the shared DownloadResult.empty() instance are
   * treated alike: the dialog shows only the item's title.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoTask = null;
    pendingItem = null;
    // Update the dialogs on the main thread
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DLG_GETTING_TRACK_INFO);

          if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line. For example, item title
            // "Radio" and stream title "Now" give "Radio", an empty line, then "Now".
            trackInfoTitle = result.getStreamTitle().length() > 0 ? (item.title + newLine + newLine + result.getStreamTitle()) : item.title;
            // Five lines of stream status: online or offline (streamStatus non-zero counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast =
                getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Artist, album and year are always cleared here, so those sections stay hidden in the
          // info dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // The flag must be set before showDialog, because onPrepareDialog fills the views only
          // while it is true.
          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dimmer activeColor, and SHUFFLE tints it with the
   * full playingColor. Any other value gets the dim icon and returns early.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        case SHUFFLE:
          color = playingColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the mode on the activity's playlist, shuffling it when SHUFFLE is chosen, then does
   * the same for the service's playlist. The service's list is shuffled again only when there is
   * no local list or when hasSameOrder reports that its order differs from ours. The mode's name
   * is stored under PLAYLIST_MODE, which getShuffleMode reads back with valueOf.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode called right after sees the new value.
        editor.commit();
      }
    }
    // Menu checkboxes pass null, so only the indicator button produces a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in activeColor, ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in playingColor; any other value gets the dim plain icon and
   * returns early.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = playingColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = playingColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service takes the mode through its setter and the local playlist through its field. The
   * mode's name is stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons, so it checks for BUTTON_POSITIVE. Back or outside
    // touches reach the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only while playing and while our playlist is the one in the service; in every
    // other case the play button is shown.
    boolean showPause = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private boolean isCachedFileAvailable(String uri) {
    // True only when the cache service is bound, the URI is non-empty, and a file exists at the
    // path the cache service gives for it.
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  private boolean isNewUrl(String uri) {
    // False for null or for the stream that last failed, which makes onPrepareDialog skip the
    // network and show only the title.
    boolean isNew = true;
    if (uri == null || uri.equals(lastFailedUrl)) {
      isNew = false;
    }

    return isNew;
  }

  /**
   * On Android M and later, changing system sounds needs the write-settings grant, which only the
   * system settings screen for this package can give. The user's answer returns through
   * onActivityResult with WRITE_SETTINGS_REQUEST, which then calls setMediaWithPermission with the
   * stored pending values.
   */
  private void requestWriteSettings(int requestCode, int itemIndex) {
    pendingMediaType = requestCode;
    pendingItemId = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.bratania.inc.mp3.video.tiktok.trending"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            } else {
              pendingMediaType = -1;
              pendingItemId = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingMediaType = -1;
            pendingItemId = -1;
          }
        });
  }

  // Gives the service's current track and state to a newly loaded playlist
  private void updatePlaylistFromService(Playlist newPlaylist) {
    // If the service's playlist is equal to the old one, only the playback state is copied. If the
    // service holds a different list that is not the same as the new one, the method returns
    // without handing anything over. Otherwise the current track is carried over: the service's
    // index is used when it still points at the service's current item, and failing that the item
    // is looked up in the new list, first by item and then by URI.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.ensureInitialized();
        if (!current.isEqualTo(playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              // A lookup by item can miss when the new list has fresh objects, so matching by URI
              // is the fallback.
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one outside the new list leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Whatever path was taken, the service ends up holding the new playlist with a reset error
      // count.
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is reused, so a new message replaces the previous one's text instead of
      // queuing another toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Colors the music controls; -1 takes the color from the toolbar theme
  private void updateControlColors(int color) {
    // With -1 and no toolbar theme, playingColor keeps its previous value. activeColor is the
    // theme's secondary variant of playingColor, or playingColor itself when no theme resolves.
    // Play, pause, previous, next and the texts get playingColor, while the shuffle and repeat
    // indicators get activeColor until updateModeIcons recolors them.
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        playingColor = color;
      }
    } else {
      playingColor = color;
    }
    activeColor = playingColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), playingColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(playingColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(playingColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(playingColor);
    }
  }

  private void setAsSound(int itemIndex, int soundType) {
    // The checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and, for ringtones only, a phone radio. Each failure shows a long toast and stops.
    // On success, SetRingtoneService receives the item, the playlist's asset folder and the sound
    // type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // hasCellular returns true when there is no TelephonyManager, so only devices reporting
          // PHONE_TYPE_NONE are refused a ringtone.
          if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.AUDIO_ITEM", item);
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

  private void setTotalTime(String s) {
    // Looked up lazily and cached; onStop does not clear this view.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }

  private void playTrackAt(int index) {
    // The local current index is moved first, so the list highlights the track even if no service
    // is bound. Playing needs both an adapter row at that index and a bound service.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);
      // The index goes in the intent extra, and the service has just been given our playlist, so
      // it plays that track of this list.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes the next updateSeekBar fetch the service's now-playing text,
      // since it sets the title only when titleView is null.
      titleView = null;
      // Without a binding, one is made here, and onServiceConnected then calls updateSeekBar.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTime(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  private static String eventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the three RingtoneManager types used in this class; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  private void setTrackTitle(String s) {
    // statusText is stored even when the view is missing. It is saved across recreation, and
    // AudioServiceReceiver uses it to tell a blank title from the no_track placeholder.
    statusText = s;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(s);
    }
  }

  // Expand the playlist from the track resources, which saves it into a file
  private void expandPlaylist() {
    // The playlist descriptor, with the current modes, is handed to the manager through its static
    // setCurrentPlaylist before the EXPAND request. The four resource arrays give files, titles,
    // descriptions and track types, and the result is saved to the same JSON file that
    // loadPlaylist reads. The reply is a PLAYLIST_EXPANDED or ERROR broadcast.
    Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324131_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // This is the same id string onCreate uses when it builds the list straight from resources.
    builder.playlistId = "Audio324131/playlist_805066_495624_324131";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio324131_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324131_track_files);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324131_track_titles);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324131_track_descriptions);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324131_track_types);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324131_playlist.json");
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();  // So the progress appears immediately
  }

  private void refreshList() {
    // onCreate sets the recycler, so this returns early only if the layout lacks the list.
    if (recycler == null) {
      return;
    }
    // Create the adapter if it's not created yet
    if (recycler.getAdapter() == null) {
      // The activity serves as both the item listener and the context menu listener, which routes
      // row clicks to onItemClicked and onCreateContextMenu.
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324131));
    } else {
      // Inform the adapter that the whole data has changed
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // The list scrolls back to the first fully visible row recorded by savePlaybackState, or to
      // row 0 if none was saved.
      int lastIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastIndex);
      }
    }

    if (refreshPending && playlist != null && audioService != null) {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      // Java precedence reads this as stopped, or paused on a different playlist; a track playing
      // from any list is never interrupted here.
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
        playTrackAt(0);
      }
      refreshPending = false;
    }
    // Every list refresh also reruns the cache sync against the new playlist.
    syncCache();
  }

  private SharedPreferences getModePreferences() {
    // A named preferences file, unlike the activity-private one that savePlaybackState and
    // refreshList use.
    return getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The stored name defaults to OFF, so mode is null only without preferences. valueOf throws
    // IllegalArgumentException if the stored name matches no constant. The fallbacks are the local
    // playlist, then the service, then OFF.
    SharedPreferences preferences = getModePreferences();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
    SharedPreferences preferences = getModePreferences();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePlaybackState() {
    // Records the first fully visible row (-1 becomes 0), plus the playlist's player state name
    // and current index, in the activity's private preferences. Nothing is written before the
    // layout manager exists.
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistActive() {
    // True only when the service is bound and holds a playlist that isSameAs reports equal to
    // ours. Controls, seeking and receivers act on the service only then.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void stopBlinking() {
    // The blinker can stop during a hidden phase, so the time is made visible again explicitly.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Before Android M, the system-settings permission is granted at install, so no check is
    // needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasCellular() {
    // Answers true when the telephony service is unavailable, so only a reported PHONE_TYPE_NONE
    // counts as lacking a phone radio.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefresh() {
    // onCreate can run before onCreateOptionsMenu has set refreshMenuItem. In that case
    // progressWhenReady remembers the request, it is saved across recreation, and
    // onCreateOptionsMenu calls this again once the item exists.
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    } else {
      pending = true;  // Start it once the action is ready
    }
    progressWhenReady = pending;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefresh() {
    // Removing the action view brings back the item's normal icon.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  // Set the seek bar and play/pause controls from the service's state
  private void updateSeekBar() {
    // Re-finds the seek bar each time, since onStop clears it. The bar is enabled only while our
    // playlist is in the service. It takes the track's duration as its maximum and the position,
    // with -1 shown as 0 and 0:00. Polling starts only while playing, and the listener seeks only
    // for user drags. Otherwise the bar is disabled and the buttons are left as they were.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String s;
          if (position != -1) {
            seekBar.setProgress(position);
            s = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            s = "0:00";
          }
          setCurrentTime(s);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        // audioService is non-null here because isPlaylistActive checked it.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
    }
  }

  private void savePlaylist() {
    // The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
    // the SAVE intent is started. The PLAYLIST_SAVED reply is ignored.
    Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.action.SAVE", null, this, Audio324131_PlaylistManager.class);
    intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", "Audio324131_playlist.json");
    Audio324131_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Once both the playlist and the cache service are there, the rows show the cache's states and
  // CacheSyncTask brings the cache in line with the playlist and the player
  private void syncCache() {
    // Runs only once the playlist, the cache service and the adapter all exist. It is called from
    // both refreshList and the cache connection, so whichever arrives last starts the sync. Any
    // earlier task is cancelled first; its loop checks isCancelled, and its onPostExecute skips
    // the redraw.
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    if (playlist != null && cacheService != null && adapter != null) {
      adapter.setCache(cacheRefresher);
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      // The task reads the activity's fields from its background thread, so it must have this
      // reference before execute.
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  // The steps of showTrackInfo that the track info helpers share: the fetch is over, the dialog
  // starts at its top and is built anew
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingItem = null;
  }

  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    removeDialog(DLG_TRACK_INFO);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void updateModeIcons() {
    // Both icons follow the stored preferences rather than the playlist's fields.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other row starts
   * playing through playTrackAt.
   */
  @Override
  public final void onItemClicked(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item uses the row position as its item id and the action as its group, which is how
   * onContextItemSelected decodes it. Track info is offered only for a non-null item. The ringtone
   * item appears only on devices with a phone radio. The download items depend on the cache state,
   * and the playback items depend on whether this row is the service's current track.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add our ringtone and share items
      if (ringtoneEnabled && hasCellular()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }

      // Download items for a remote file, by its state in the cache
      if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() && cacheService != null) {
        if (cacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
          menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheService.isCached(selectedItem.uri)) {
          menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        } else {
          menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
      }
      // Player items: the track that plays or is paused can be paused, stopped and rewound, any
      // other played (and, in list order, the ones after it)
      if (isPlaylistActive() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
        if (audioService.isPlaying()) {
          menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
      } else if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        menu.add(MENU_GROUP_PLAY_FROM_TRACK, position, 0, R.string.audio_context_menu_play_from_here);
      } else {
        menu.add(MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio324131_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The possible parent activities are read from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Reached when returning from the write-settings screen. If the grant was given and a request is
   * pending, the flow continues to the storage-permission step; otherwise the pending request is
   * dropped. Every request code still reaches the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingMediaType != -1 && pendingItemId != -1) {
          setMediaWithPermission(pendingMediaType, pendingItemId);
        }
      } else {
        pendingMediaType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons by view id. Play hands our playlist to the service and starts at
   * the current index, or 0 without a playlist. Pause and stop need a bound service. Previous and
   * next go through the service only while our list is the one it plays; otherwise they just move
   * the local current index and redraw the rows, without starting playback.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {

      int id = view.getId();
      if (id == R.id.play) {
        // Send a "PLAY" intent to the music player
        if (audioService != null) {
          // Play always replaces the service's playlist with ours, even when it was playing
          // another list.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);  // Current track index
          intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Send a "PAUSE" intent to the music player
        if (audioService != null) {
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
      } else if (id == R.id.stop) {
        // Send a "STOP" intent to the music player
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
      } else if (id == R.id.prev) {
        // Send a "PREVIOUS" intent to the music player
        if (isPlaylistActive()) {
          Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prev);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Send a "NEXT" intent to the music player
        if (isPlaylistActive()) {
          Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(next);

        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes and confirms with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
        // each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateContextMenu, and -1 is passed to the base
    // class. Track info only stores pendingItem and shows the progress dialog, whose
    // onPrepareDialog starts the fetch. The sound items first ask for write-settings access where
    // needed, then for storage permission.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          selectedItem.type.isLiveStream();
          pendingItem = selectedItem;
          showDialog(DLG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setMediaWithPermission(REQUEST_SET_RINGTONE, position);
          } else {
            requestWriteSettings(REQUEST_SET_RINGTONE, position);
          }
        }
        return true;
      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setMediaWithPermission(REQUEST_SET_NOTIFICATION, position);
          } else {
            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
          }
        }
        return true;
      case MENU_GROUP_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setMediaWithPermission(REQUEST_SET_ALARM, position);
          } else {
            requestWriteSettings(REQUEST_SET_ALARM, position);
          }
        }
        return true;
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String text = describeTrack(selectedItem);
              // When describeTrack yields nothing, the share text falls back to the app's label in
              // the listening_to format.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getLabel(this, defaultColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
        return true;
      // The third argument of download matches the AUTOPLAY extra of the intent path. Without a
      // bound cache service, the request goes through a started service instead.
      case MENU_GROUP_DOWNLOAD_AND_PLAY:  // Download the track in the background and play it
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(selectedItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", true);
              startService(intent);
            }
            eventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD:  // Download the track in the background
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(selectedItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
          }
        }
        return true;
      case MENU_GROUP_PLAY_TRACK:
      case MENU_GROUP_PLAY_FROM_TRACK:
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only if the row is still the current track of the service's list; the
        // menu may have been built before playback moved on.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
        return true;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        return true;
      case MENU_GROUP_RESET_POSITION:  // Reset saved playback position to start
        // For the current track, the player seeks to 0 and the saved progress is cleared. For any
        // other track, only the saved progress is cleared, which needs the cache service. Rows are
        // redrawn only if something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {  // If it's current
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(position), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteFile(selectedItem.uri);
            } else {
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

  /**
   * The order matters: the layout and controls come first, then the list, then the restored state,
   * which decides how the playlist is obtained, and colors last. If the manager is idle,
   * expandable resources are loaded through it, while plain ones are built and shown at once. If
   * it is busy, the activity waits for its broadcast and shows refresh progress while expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio324131_activity_title);

    // Hide the playback controls if they can't be inflated
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps the id from its own layout, which onToolbarSwatchReady
      // later looks up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Set the player buttons to use the class-level listener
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
    ImageButton indicator = (ImageButton) findViewById(R.id.prev);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }
    indicator = (ImageButton) findViewById(R.id.next);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }
    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }
    indicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    recycler = (RecyclerView) findViewById(R.id.recycler);

    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // The default label id is resolved only once, the first time onCreate runs on this instance.
    if (defaultColor == -1) {
      defaultColor = AppDefaults.getLabelId(this);
    }

    // Restore the instance state
    boolean gettingTrackInfo = false;
    // These keys must match the ones written in onSaveInstanceState; a restored pendingItem means
    // a track info fetch was interrupted.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is shown at once so the controls are not blank until the service
      // reports.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;

    // Starting a second load or expansion while the manager is busy is avoided; its broadcast will
    // deliver the playlist instead.
    if (!Audio324131_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio324131_track_types, R.array.Audio324131_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Load the playlist (with no age limit when we're showing track info or getting it)
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS);
      } else {
        // Non-expandable resources are built in place, with no manager round trip and nothing
        // saved to file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio324131/playlist_805066_495624_324131";
        Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio324131_track_files, R.array.Audio324131_track_titles,
            R.array.Audio324131_track_descriptions, R.array.Audio324131_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // After recreation, the flags come from the saved state; on a fresh start, they are computed
      // here.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio324131_track_types, R.array.Audio324131_track_files);
      }
      if (Audio324131_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // The device volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes updateControlColors take the primary text color of the toolbar theme.
    updateControlColors(-1);
  }

  /**
   * A dialog built here is reused until removeDialog discards it, while onPrepareDialog runs on
   * every show. The track info view is kept in trackInfoView for onPrepareDialog and for saving
   * the scroll position. OK and cancel both clear showingTrackInfo, so the dialog is not restored
   * after recreation.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DLG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();

      case DLG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling interrupts the running task and removes the dialog, so the next request
        // builds it anew and onPrepareDialog starts a fresh fetch. With no task running, the
        // dialog is only dismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);  // Interrupt the task
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DLG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share action is pinned to the toolbar or removed. The refresh item stays only when the
   * playlist is expandable, and refreshMenuItem is set so startRefresh can attach a progress view.
   * A progress request made before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Set up the refresh action if it's needed
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // See if there's also a pending progress request
      if (progressWhenReady) {
        startRefresh();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any track info fetch and drops the service reference; the binding itself was already
   * released in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancel tasks
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Items set to handled = false go on to the base class. The repeat items need a playlist, while
   * shuffle is applied even without one. Refresh saves the scroll position, then re-expands from
   * resources. Share prefers the service's now-playing text (but not the no_track placeholder)
   * plus a shareable URI, then the playlist's current track, then the app label.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          // layoutManager is created in onCreate, so it exists whenever the menu can be used.
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.refresh:  // Reload the list from the track resources
        savePlaybackState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:  // "Repeat all tracks" checkbox
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:  // "Do not repeat songs" checkbox
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single: // "Repeat this track" checkbox
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share:  // "Share ..."
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem selectedItem = audioService.getCurrentItem();
          if (selectedItem != null && selectedItem.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += selectedItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeTrack(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppDefaults.getLabel(this, defaultColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      case R.id.shuffle_mode_off: // "Shuffle Is Off" checkbox; the base class gets it too
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:  // "Shuffle Is On" checkbox; the base class gets it too
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop: // "Stop" menu item
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        break;
      default:  // Something we don't handle ourselves
        handled = false;
        break;
    }

    if (!handled && super.onOptionsItemSelected(item)) {
      return true;
    }

    return handled;
  }

  /**
   * Saving on every pause gives refreshList a scroll position to restore when the list is rebuilt.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For DLG_TRACK_INFO, the views are filled from the trackInfo fields only while showingTrackInfo
   * is true. Each optional section's heading, divider and text are hidden together when its value
   * is empty. For DLG_GETTING_TRACK_INFO, a loader is chosen by item kind and started. Its
   * listener may run off the main thread, so dialog and toast work is posted to the handler.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DLG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            // Song title
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              String title = trackInfoTitle;
              // An empty or missing title is replaced by the track_has_no_title string.
              if (title == null || title.length() == 0) {
                title = getString(R.string.track_has_no_title);
              }
              titleText.setText(title);
            }

            // Artist (optional)
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }

            // Album (optional)
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }

            // Year (optional)
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }

            // Shoutcast (optional)
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }

            // Description (optional)
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
              if (headingView != null) {
                headingView.setVisibility(View.GONE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            } else {
              if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
              }
              if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The saved scroll position is restored only in the description branch. Posting
                // delays it until the layout is done; scrolling before then would have no effect.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Restore the scroll position once the layout is done
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
          }
        }
        break;

      case DLG_GETTING_TRACK_INFO:
        // A live stream is queried with AudioLoader unless its URL failed before. An asset is read
        // with AssetInfoTask through a file descriptor, and any other item with DownloadInfoTask
        // by URI. A null pendingItem leads to an internal error toast.
        final AudioItem newItem = pendingItem;
        if (newItem != null) {
          if (newItem.type.isLiveStream()) {
            String uri = newItem.uri;
            if (isNewUrl(uri)) {
              pendingItem = newItem;

              final OnPodcastInfoEventListener loadListener = new OnPodcastInfoEventListener() {
                @Override
                public void onGotInfo(DownloadResult result) {
                  // A null result means the metadata could not be fetched. The failing URI is
                  // stored in lastFailedUrl, and later requests for this stream skip the network and
                  // show only the title. This branch runs only for live streams.
                  if (result == null) {
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                      handler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(DLG_GETTING_TRACK_INFO);
                          showToast(String.format(getString(R.string.error_updating_metadata), newItem.title));
                          lastFailedUrl = newItem.uri;
                        }
                      });
                    }
                  } else {
                    showTrackInfo(newItem, result);
                  }
                }

                @Override
                public void onCancelled() {
                  trackInfoTask = null;
                  pendingItem = null;
                }
              };

              AudioLoader task = new AudioLoader(loadListener);
              trackInfoTask = task;
              // trackInfoTask is stored before execute, so the progress dialog's cancel listener
              // can interrupt the task.
              task.execute(new String[]{uri});
            } else {
              // It's the same URI that failed before, so show what we have
              showTrackInfo(newItem, DownloadResult.empty());
            }
          } else {
            pendingItem = newItem;

            final OnPodcastInfoEventListener loadListener = new OnPodcastInfoEventListener() {
              @Override
              public void onGotInfo(DownloadResult result) {
                if (result == null) {
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        // Unlike the live stream case, a failed download does not record
                        // lastFailedUrl, so the next request tries again.
                        removeDialog(DLG_GETTING_TRACK_INFO);
                        showToast(String.format(getString(R.string.error_updating_metadata), newItem.title));
                      }
                    });
                  }
                } else {
                  showTrackInfo(newItem, result);
                }
              }

              @Override
              public void onCancelled() {
                trackInfoTask = null;
                pendingItem = null;
              }
            };

            if (newItem.isAsset()) {
              // This reads playlist.folder. A dialog restored while the playlist is still loading
              // waits with its task not yet started; PlaylistManagerReceiver shows it again once
              // the list is in.
              AssetInfoTask local = new AssetInfoTask(loadListener);
              trackInfoTask = local;
              if (playlist == null) {
                return;
              }
              try {
                // Open the local asset file so we can read from it
                String fileName = newItem.uri;
                String groupFolder = playlist.folder;
                // The asset path is the folder plus the URI. For example, folder "music" and uri
                // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                if (groupFolder != null && !"".equals(groupFolder)) {
                  fileName = groupFolder + "/" + fileName;
                }
                local.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
              } catch (IOException ex) {
                ex.printStackTrace();

                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DLG_GETTING_TRACK_INFO);
                      showToast(String.format(getString(R.string.error_updating_metadata), newItem.title));
                    }
                  });
                }
              }
              return;
            }

            DownloadInfoTask task = new DownloadInfoTask(loadListener);
            trackInfoTask = task;
            task.execute(new String[]{newItem.uri});
          }
        } else if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DLG_GETTING_TRACK_INFO);
              showToast(getString(R.string.internal_error));
            }
          });
        }
        break;
    }
  }

  /**
   * Runs each time the options menu opens, so the radio items under the shuffle and repeat
   * submenus always match the stored modes. An unmatched repeat mode checks the "off" item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ensure the shuffle menu items are checked
    Playlist.ShuffleMode mode = getShuffleMode();
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Ensure the repeat menu items are checked
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int subId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            subId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(subId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item index comes from pendingItemId, stored before the request. An empty grantResults
   * array, as from an interrupted request, sets nothing. The pending fields are cleared for every
   * request code, including those passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingMediaType = -1;
    pendingItemId = -1;
  }

  /**
   * When the user returns, the playlist is fetched again for expandable resources. EXPANDED status
   * triggers a fresh expansion, and SAVED a load with the 24-hour limit; any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Get the playlist again if it's expandable
    if (playlistExpandable) {
      AdManager.requestNewAd();
      PlaylistStatus status = Audio324131_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

  /**
   * Sets retainingInstance, which onPause clears again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. pendingItem is stored only while a fetch is in progress.
   * The scroll offset is read from the live view, since trackInfoScrollY is otherwise only reset
   * to 0 or restored.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the scroll position of the track info, if it's showing
    if (showingTrackInfo && trackInfoView != null) {
      View child = trackInfoView.findViewById(R.id.scrollview);
      if (child != null) {
        int scrollTop = child.getScrollY();
        trackInfoScrollY = scrollTop;
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service with a START intent. serviceStarting blocks a second bind while the
   * first has not yet connected. The cache service is bound if needed, and each of the four
   * receivers is registered unless it already is; onStop reverses each step. updateSeekBar runs
   * last so the controls match the service once it is bound.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // playerType is re-read from the podcast preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind the activity to the player service, which is also started here if it wasn't running already
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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

    // Register our player broadcast receiver if it's not yet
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

    // Register ringtone broadcast receiver if it's not yet
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register the playlist broadcast receiver if it's not yet
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Set the seek bar and play/pause controls accordingly
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already writing it. It cancels the cache
   * sync, releases both bindings and all four receivers, and drops the cached title and seek bar
   * views. This way onStart and updateSeekBar look them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save the expanded playlist, unless the PlaylistManager is already saving it
    if (playlistExpandable && !Audio324131_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding only when a bind was made, connected yet or not, avoids an IllegalArgumentException
    // from unbindService for a connection that isn't bound.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    // onStart always binds the cache service, so it is unbound whether or not it has connected.
    unbindService(cacheConnection);
    cacheBound = false;
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Unregister our player broadcast receiver if it is registered
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister our ringtone set broadcast receiver if it is registered
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister our playlist broadcast receiver if it is registered
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // A null titleView makes the next updateSeekBar set the title from the service again.
    titleView = null;
    seekBar = null;
    stopRefresh();
  }

  /**
   * A background color of -1 leaves the controls' background unchanged. The text color goes
   * straight to updateControlColors, where -1 again means the toolbar theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(swatchColor);
      }
    }
    updateControlColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() { }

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

  // Handles PlaylistManager broadcasts
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap in the manager's playlist, re-apply the
     * stored modes, hand it to the service and rebuild the list. Only a load saves it again and
     * refreshes the seek bar and blinking, and only an expansion stops the refresh progress.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources. An error stops the progress only
     * for ERROR_EXPANDING.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before the playlist is replaced: it is true when the service has no
        // list or holds the one being replaced. In that case the service is switched to the new
        // list below.
        boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Keep the play mode settings, since the loaded playlist doesn't have them
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager publishes its result through the same static holder that savePlaylist and
        // expandPlaylist fill.
        Playlist p = Audio324131_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylistFromService(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          // Set the seek bar and play/pause controls accordingly
          updateSeekBar();
          if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          // Look up an asset's info restored before the list arrived
          if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
            showDialog(DLG_GETTING_TRACK_INFO);
          }
        }
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Keep the play mode settings, since the expanded playlist doesn't have them
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio324131_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylistFromService(playlist);
          refreshList();
          updateModeIcons();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
            showDialog(DLG_GETTING_TRACK_INFO);
          }
        }
        stopRefresh();
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324131.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name that matches no constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefresh();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // Handles AudioCacheService broadcasts
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Any cache status change redraws every row, since the broadcast is not mapped to a single
     * position here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  // Handles AudioService broadcasts
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless our playlist is the one the service plays. STATE_CHANGED sets
     * the buttons, seek bar, blinking and title for each state, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, with 0 when the extra is missing.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Update the play/pause buttons, seek bar, and current time, depending on the broadcast
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATE");
        intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names no state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Also make sure the title is blank
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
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
        // Refresh the current track's playlist item
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. While stopped, a real title is replaced
        // by a blank instead, so a stopped player never shows a track name.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";  // Keep the title blank while stopped
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.bratania.inc.mp3.video.tiktok.trending.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Synchronizes the cache's state with the playlist and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it
     * on a background thread.
     */
    Audio324131 activity;

    /**
     * For each playlist item with a cache entry, the downloaded flag is cleared when
     * isCacheAvailable is false or the file is missing. Queued items are re-requested when
     * auto-download is on, and PLAYING or STREAMING entries that are not the service's current
     * item are set to STOPPED. The current item then takes PLAYING, STREAMING or PAUSED from the
     * service. Without a bound player, only the downloaded flags are checked.
     */
    @Override
    protected final Object doInBackground(Object... unused) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoDelete = CacheSettings.isCacheAvailable();
        boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() becomes the comparison target,
          // so the current-item steps below do not apply to any row.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Checking isCancelled on each pass lets syncCache and onStop end the loop early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String rawUri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.contains(rawUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(rawUri);
                if (cacheItem.downloaded && !(autoDelete && activity.isCachedFileAvailable(rawUri))) {
                  // Either auto-delete is off or the track file is missing
                  activity.cacheService.setDownloaded(rawUri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                  // Make sure this item finishes downloading
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setStatus(rawUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                // Make sure the current item is in sync with the service
                if (activity.audioService.isPlaying()) {
                  activity.cacheService.setStatus(rawUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(rawUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String rawUri = item.uri;
              if (activity.cacheService.contains(rawUri) && activity.cacheService.getItem(rawUri).downloaded
                  && !(autoDelete && activity.isCachedFileAvailable(rawUri))) {
                activity.cacheService.setDownloaded(rawUri, false);
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // The result reports whether any cache entry was changed; onPostExecute redraws the rows
      // only then.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task does not redraw, so only the latest sync updates the list.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
