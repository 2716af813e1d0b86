/*
 * Runs playlist load, expand and save commands one intent at a time on the IntentService worker
 * thread and reports each outcome with a broadcast. Every step also writes a status name to shared
 * preferences, so other components can check progress through the static readStatus-based helpers
 * without binding to the service. A successful load or expand replaces the static current
 * playlist, which later expand and save commands work on, so a load or setCurrentPlaylist must
 * come first. A cancel command is handled in onStartCommand on the main thread, where it sets
 * volatile flags and cancels the running tasks while the worker may still be busy.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistExpander;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistLoader;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324334_PlaylistManager extends IntentService {
    /**
     * Action strings select the command in onHandleIntent; the EXTRA keys below carry its
     * arguments and the BROADCAST actions report results.
     */
    static final String ACTION_LOAD   = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE   = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.action.CANCEL";
    
    static final String EXTRA_FILENAME = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS   = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	static final String BROADCAST_PLAYLIST_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	static final String BROADCAST_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is stored under PREF_STATUS as an enum constant name, so readStatus can turn it
	 * back with valueOf.
	 */
	static final String PREFS_NAME = "com.bratania.inc.mp3.video.tiktok.trending.Audio324334.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by the cancel path and read on the worker thread, hence volatile;
	 * only the cancel path assigns it, so once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus and is copied into EXTRA_STATUS of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load or save replaces fileTask, and each expand replaces expandTask; onDestroy and the
	 * cancel path stop whichever is current.
	 */
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistExpander expandTask;

	/**
	 * Static, so the playlist is shared with callers through the getter and setter and outlives a
	 * single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns null when the load is cancelled, fails, finds the file missing, finds it too old, or
	 * hits an IO error. Each case except cancel leaves its own status behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				long now = System.currentTimeMillis();
				// The freshness check below runs only after load returns without cancel or
				// failure.
				fileTask.load(this, filename);
				
				// A cancelled load returns null but leaves the LOADING status; onHandleIntent then
				// records CANCELLED_LOADING.
				if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileTask.isCancelled() || fileTask.isFailed()) return result;
				
				// Age is measured from before the load call. For example, a timestamp 1,000 ms
				// before now with a maximum of 86,400,000 gives age 1,000, so the playlist is
				// fresh. A future timestamp gives a negative age and counts as stale.
				long age = now - fileTask.timestamp;
				// a non-positive maximum age accepts a playlist of any age
				if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
					// The playlist is read only once its age is accepted; a FileNotFoundException
					// from load or read ends as NOT_FOUND.
					result = fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These predicates read the persisted status instead of the instance field, so any
	 * ContextWrapper such as an activity can call them.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio324334_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio324334_PlaylistManager");
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save also runs through fileTask, so while the status is SAVING the loader is left
		// alone and only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

    /* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra the maximum age is 86,400,000 ms, which is 24 × 60 × 60 × 1000,
            	// one day.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
        	    	Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
        	    	// A leftover cancelled expandTask from an earlier command also makes this load
        	    	// count as cancelled.
        	    	if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
        	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		broadcastError(filename, null);
        	    	} else if (newPlaylist != null) {
        	    		if (newPlaylist != null) {
        	    			Intent broadcastIntent = new Intent();
        	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			// The current playlist changes only on success, before the broadcast,
        	    			// so receivers calling getCurrentPlaylist see the new one.
        	    			currentPlaylist = newPlaylist;
        	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        					this.sendBroadcast(broadcastIntent);
        	    		}
        	    	} else {
	    				Intent broadcastIntent = new Intent();
    	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// Tells receivers why nothing was loaded, for example STALE when the file
    	    			// is older than the maximum age or NOT_FOUND when it is absent.
    	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					this.sendBroadcast(broadcastIntent);
        	    	}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on a snapshot taken here, so a concurrent setCurrentPlaylist
            	// does not change the playlist being expanded.
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	            	// A missing resource-id extra yields 0.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still passes this test; savePlaylist then rejects it and
	            	// reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expanded = null;
	            	// A cancel that arrived before expansion started skips all resource lookups.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlist.id);
					    return;
	            	} else if (playlist != null) {
			    		Resources resources = this.getResources();
			    		if (resources != null) {
			    			// The expander starts from the current playlist's id, title,
			    			// timestamps, tag and entries, then expand adds the four parallel
			    			// resource arrays and build produces a new playlist.
			    			expandTask = new PlaylistExpander(playlist.id, playlist.title);
			    			if (expandTask != null) {
			    				String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				expandTask.created = playlist.created;
			    				expandTask.updated = playlist.updated;
			    				expandTask.tag = playlist.tag;
			    				expandTask.entries = playlist.entries;
			    				expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
	            	}
	            	// A cancel during expansion discards any built result and keeps the old
	            	// current playlist.
	            	if (expandTask != null && expandTask.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					    return;
	            	}
	            	if (expanded != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// assign the current playlist
	            		if (expanded != null) {
	            			Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = expanded;
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    					this.sendBroadcast(broadcastIntent);
	            		}
	            		// The saved broadcast follows the expanded one, and the status moves
	            		// through SAVING to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) savePlaylist(expanded, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
	            	}
            	} else {
            		// Expanding needs a playlist from an earlier load or setCurrentPlaylist;
            		// without one this error broadcast carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; savePlaylist reports an error if it is null
            	// or the filename is null or empty.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued, so a cancel
		// reaches a task already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
            	if (fileTask != null) fileTask.state = LoadState.CANCELLED;
            	if (expandTask != null) expandTask.cancel();
            	this.stopSelf();
            }
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Success returns early with a SAVED broadcast; any rejected argument or IOException falls
	 * through to the shared ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it out and becomes the fileTask that
			// onDestroy and cancel see.
			fileTask = new PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * Commits synchronously, so the new status is on disk before any broadcast that follows and
	 * readStatus in a receiver sees it.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Error broadcasts carry the current status so receivers can tell a cancel from a failure,
     * plus whichever of filename or playlist id the caller knows.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
    }

}
