/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus both in a field and in
 * a private preferences file, so the static isExpanding-style checks can read progress from any
 * context. A loaded or expanded playlist is kept in a static field that callers read through
 * getCurrentPlaylist, and it is set before the matching broadcast goes out. Cancel requests are
 * caught in onStartCommand on the main thread, which sets a flag and stops the loader or expander
 * the service currently holds.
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

public class Audio323629_PlaylistManager extends IntentService
{
   /**
    * Broadcast actions are sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status name
    * in EXTRA_STATUS so receivers can tell the cause.
    */
   public static final String BROADCAST_PLAYLIST_LOADED =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.broadcast.ERROR";

   /**
    * Intent actions read by onHandleIntent; CANCEL is acted on in onStartCommand and reaches
    * onHandleIntent only as a no-op.
    */
   public static final String ACTION_LOAD =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.SAVE";
   public static final String ACTION_EXPAND =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.EXPAND";
   public static final String ACTION_CANCEL =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager.action.CANCEL";

   public static final String EXTRA_FILENAME =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Load age limit in milliseconds; when the extra is absent the load uses 86400000, one day, and
    * zero or a negative value turns the age check off.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Resource ids of the four parallel string arrays given to the expander; each defaults to 0
    * when its extra is missing.
    */
   public static final String EXTRA_FILES_RES_ID =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Private preferences file that holds only the last status name, under PREF_STATUS.
    */
   private static final String PREF_FILE =
         "com.bratania.inc.mp3.video.tiktok.trending.Audio323629.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   /**
    * Shared by every caller in the process; set after a successful load or expand and read by
    * getCurrentPlaylist and by the expand and save actions.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * setStatus keeps the persisted copy in step.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
    * cancelled from the main thread.
    */
   private volatile Playlist.PlaylistLoader loadTask;
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * Set by a cancel in onStartCommand and read by the worker; nothing in this class clears it, so
    * it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled;

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   /**
    * Returns null on cancel, failure, staleness or error. When load only reports cancel, the
    * status stays at whatever the caller set.
    */
   private Playlist loadPlaylist(final String fileName,
         final long maxAgeInMillisecs)
   {
      // The outcome is reported through status: FRESH with a playlist, or NOT_FOUND, STALE or
      // ERROR_LOADING with null; an IOException other than file-not-found is printed and mapped to
      // ERROR_LOADING.
      Playlist result = null;

      // The loader is stored in the field before loading starts so a cancel on the main thread can
      // reach it while it runs.
      loadTask = new Playlist.PlaylistLoader();
      if (loadTask == null)
         return result;
      try
      {
         // The time is taken before load, so slow loading does not add to the age.
         final long now = System.currentTimeMillis();
         loadTask.load(this, fileName);
         // A failed load is marked here, before the shared return below, so the caller's
         // NOT_LOADED broadcast carries ERROR_LOADING.
         if (loadTask.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
         if (loadTask.isCancelled() || loadTask.isFailed())
            return result;

         final long age = now - loadTask.timestamp;
         // Example: with the default one-day limit, a file stamped two days before now has age
         // 172800000, which exceeds 86400000, so it is STALE; a stamp later than now gives a
         // negative age and is also STALE.
         if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
         {
            setStatus(PlaylistStatus.STALE);
            return result;
         }

         // Reached only when the age check passes, so a stale file is never read into a Playlist.
         result = loadTask.read(this);
         setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e)
      {
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return result;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; in this class only setStatus writes the
    * key, from status.name(), so valueOf maps the stored text back to the same constant.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs =
            context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
               PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private void savePlaylist(final Playlist playlist, final String fileName)
   {
      // A missing playlist or a null or empty name fails at once with ERROR_SAVING and an error
      // broadcast that carries whatever name was given.
      if (playlist == null || fileName == null || "".equals(fileName))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The save reuses the loadTask field, which is why onDestroy does not cancel it while the
      // status is SAVING.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask == null)
         return;

      try
      {
         loadTask.save(this, fileName);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }

      // SAVED is stored before the broadcast, so a receiver that calls isSavingOrExpanding already
      // sees the save as finished.
      setStatus(PlaylistStatus.SAVED);

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      sendBroadcast(intent);
   }

   private void setStatus(final PlaylistStatus status)
   {
      // The field is set first because broadcastError reads it; commit writes the preference
      // synchronously, so static readers see the new status as soon as this returns.
      this.status = status;
      final SharedPreferences prefs =
            getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }
   private void broadcastError(final String fileName, final String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the current status, so callers must set the failure status before calling this.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
         intent.putExtra(EXTRA_FILENAME, fileName);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      sendBroadcast(intent);
   }

   /**
    * These checks read the persisted status, so they need no reference to the service and report
    * the last stored step even when no service is running.
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
   }

   public Audio323629_PlaylistManager()
   {
      // The name is used for the IntentService worker thread.
      super("Audio323629_PlaylistManager");
   }
   @Override public void onCreate()
   {
      super.onCreate();
   }
   @Override public void onDestroy()
   {
      // A running save is left to finish, while a pending or running load is marked cancelled; an
      // active expander is cancelled in either case.
      if (status != PlaylistStatus.SAVING)
         if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expandTask != null &&
            (expandTask.isPending() || expandTask.isRunning()))
         expandTask.cancel();
      super.onDestroy();
   }
   @Override protected void onHandleIntent(final Intent intent)
   {
      if (intent == null)
         return;

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports true
         // from the moment the request is taken off the queue.
         setStatus(PlaylistStatus.LOADING);
         final String fileName = intent.getStringExtra(EXTRA_FILENAME);
         final long maxAge =
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

         if (fileName == null || "".equals(fileName))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
         }

         final Playlist playlist = loadPlaylist(fileName, maxAge);
         // Cancellation takes precedence over the load result: the cancel flag, a cancelled loader
         // or a cancelled expander turns the outcome into CANCELLED_LOADING even if a playlist was
         // read.
         if (cancelled || loadTask != null && loadTask.isCancelled() ||
               expandTask != null && expandTask.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
         }

         // The status that loadPlaylist left, NOT_FOUND, STALE or ERROR_LOADING, is sent with the
         // file name.
         if (playlist == null)
         {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcast);
            return;
         }

         if (playlist != null)
         {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast so receivers that call
            // getCurrentPlaylist get the new one; the status stays FRESH.
            Audio323629_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcast);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         // Expansion works on whatever playlist the last load or expand stored in the shared
         // field.
         final Playlist playlist = currentPlaylist;

         if (playlist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         final String playlistId = playlist.id;

         Playlist expandedPlaylist = null;
         final int filesResId =
               intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId =
               intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId =
               intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId =
               intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String fileName =
               intent.getStringExtra(EXTRA_FILENAME);
         // Example: a null file name passes the empty-string test, so with the save extra true the
         // save still runs and savePlaylist reports ERROR_SAVING; an empty name turns saving off.
         final boolean saveAfterExpanding = !"".equals(fileName) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         // Checked before any resources are read, so a cancel that arrived earlier skips the
         // expansion entirely.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         else
         {
            Resources res = playlist != null ? getResources() : null;
            if (res != null)
            {
               // The expander is kept in the field so a cancel on the main thread can stop it, and
               // the original playlist's metadata is copied onto it so the built playlist keeps
               // them.
               expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
               if (expandTask != null)
               {
                  final String[] filesArray = res.getStringArray(filesResId);
                  final String[] titlesArray = res.getStringArray(titlesResId);
                  final String[] descriptionsArray =
                        res.getStringArray(descriptionsResId);
                  final String[] trackTypesArray =
                        res.getStringArray(trackTypesResId);
                  expandTask.description = playlist.description;
                  expandTask.version = playlist.version;
                  expandTask.author = playlist.author;
                  expandTask.settings = playlist.settings;
                  expandedPlaylist = expandTask.expand(
                        filesArray, titlesArray,
                        descriptionsArray, trackTypesArray).build();
               }
            }
         }

         // A cancel during expansion discards any playlist that was built.
         if (expandTask != null && expandTask.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         if (expandedPlaylist != null)
         {
            // EXPANDED is stored and the shared playlist replaced before the broadcast; if a save
            // follows, the persisted status ends as SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null)
            {
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               Audio323629_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
               broadcast.putExtra(EXTRA_PLAYLIST_ID,
                     expandedPlaylist.id);
               sendBroadcast(broadcast);
            }

            if (saveAfterExpanding)
               savePlaylist(expandedPlaylist, fileName);
            return;
         }
         // Reached when no playlist was built, for example when getResources returned null.
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, playlistId);
      }
      else if (ACTION_SAVE.equals(action))
      {
         // SAVING is stored before the playlist and name are checked; savePlaylist then sets it
         // again or replaces it with ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         final Playlist playlist = currentPlaylist;
         final String fileName =
               intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, fileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // cancelling is handled in onStartCommand
      }
   }
   @Override public int onStartCommand(final Intent intent,
         final int flags, final int startId)
   {
      // Runs on the main thread as each start request arrives, so a cancel takes effect while an
      // earlier request is still running on the worker.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loadTask != null)
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         if (expandTask != null)
            expandTask.cancel();
         // Stopping the IntentService also drops any intents still waiting in its queue.
         stopSelf();
      }

      // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

}
