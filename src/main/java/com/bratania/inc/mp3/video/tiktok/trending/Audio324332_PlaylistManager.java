/*
 * Runs playlist work as a background queue: a load intent reads a saved playlist file, an expand
 * intent builds a fuller playlist from string-array resources, and a save intent writes the
 * current playlist back to a file. Each step reports its outcome through a broadcast. The step's
 * status is kept in a field and also written to shared preferences, so other components can poll
 * it with the static readers. The one playlist in use is held in a static field that survives
 * between intents, so an expand or save works on whatever the last successful load or expand left
 * there. A cancel intent sets a flag and cancels the active loader or expander.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistExpander;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistLoader;
import com.bratania.inc.mp3.video.tiktok.trending.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, but onStartCommand and onDestroy run on
 * the main thread; that is why the shared fields below are volatile.
 */
public class Audio324332_PlaylistManager extends IntentService {

	/**
	 * The status is written to these preferences so a caller can check progress without holding a
	 * reference to the service.
	 */
	private static final String PREFS_NAME = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Every failure and cancellation path ends in a broadcast with this action, carrying the
	 * status name and, when known, the file name or playlist id.
	 */
	private static final String BROADCAST_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOAD = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bratania.inc.mp3.video.tiktok.trending.Audio324332.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent gives no maximum age.
	 */
	private static final int DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static so the playlist outlives this service instance and is shared by the load, expand and
	 * save steps and by the package-level accessors.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread. Nothing here clears
	 * it again, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled=false;
	
	public Audio324332_PlaylistManager() {
		super("Audio324332_PlaylistManager");
	}	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//if we are currently in the middle of loading,
		//set the loader's state to cancelled
		//do NOT do this if we are currently saving!
		if (this.status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		// The expander is cancelled whatever the current status is, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// A missing or empty file name fails at once; the error broadcast then omits the
				// file name if it was null.
				if (playlistFile == null || "".equals(playlistFile)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
				} else {
					Playlist playlist = this.loadPlaylist(playlistFile, maxAge);
				    // Cancellation is checked after the load returns, so a cancel that arrives
				    // mid-load yields a cancelled report even if a playlist was read.
				    if (this.cancelled
				            || (loader != null && this.loader.isCancelled())
                            || (expander != null && this.expander.isCancelled())) {
				        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				        this.broadcastError(playlistFile, null);
				        
				    } else {
                        if (playlist != null) {
                            if (playlist != null) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The shared playlist is replaced only when a load succeeds;
	                            // failed or stale loads leave the previous one in place.
	                            Audio324332_PlaylistManager.currentPlaylist = playlist;
	                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
	                            sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The playlist is null when stale, not found, after an IO error, or
                            // after a loader failure. The status extra tells receivers which case
                            // applied.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            sendBroadcast(broadcastIntent);
                        }
				    }
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Audio324332_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each id falls back to 0 when missing, and all four are passed to getStringArray
				// below.
				final int filesResId = intent.getIntExtra(Audio324332_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio324332_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(Audio324332_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID , 0);
				final int typesResId = intent.getIntExtra(Audio324332_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test, and savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				
				Playlist expandedPlaylist = null;
				// This only catches a cancel that arrived before expansion began; a cancel during
				// expansion is caught through the expander afterwards.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// Stored in the field before expanding so that a cancel intent or
							// onDestroy can reach this expander while it runs.
							expander = new PlaylistExpander(playlist.id,playlist.title);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descrsResId);
								final String[] types = r.getStringArray(typesResId);
								
								// Metadata from the loaded playlist is copied onto the expander so
								// the built playlist carries it over.
								expander.lastModified = playlist.lastModified;
								expander.sourceUrl = playlist.sourceUrl;
								expander.source = playlist.source;
								expander.playerState = playlist.playerState;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				if (expander!= null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later save intent writes
                    // the expanded version.
                    Audio324332_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                sendBroadcast(broadcastIntent);

	            }
				// The save runs after the expanded broadcast has gone out, so receivers see
				// expanded first and then saved or an error.
				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the null checks in savePlaylist so onDestroy leaves the loader alone.
				// A null shared playlist ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio324332_PlaylistManager.currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				//hard cancel
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * loader or expander while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//if this is a cancellation request, set the cancelled flag to true
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled=true;
				if (this.loader != null) {
					this.loader.state = LoadState.CANCELLED;		
				}
				if (expander != null) {
					this.expander.cancel();
				}
			    this.stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

		
	/**
	 * Reads the persisted status rather than the field, so any component can call it with its own
	 * context.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so both are true during an
	 * expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null with the status saying why. Example: with maxAge 86,400,000
	 * and a timestamp two days old, fileAge is 172,800,000, which is above maxAge, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String jsonPlaylistFile, long maxAge) {
	    Playlist playlist = null;
	    loader = new PlaylistLoader();
	    if (loader != null) {
	        try {
        		// The time is taken before loading, so time spent loading does not add to the
        		// file's age.
        		final long currentTime = System.currentTimeMillis();
        	    loader.load(this, jsonPlaylistFile);
        	    // A cancelled load leaves the status as LOADING and returns null.
        	    if (!loader.isCancelled() && !loader.isFailed()) {
            	    final long fileAge = currentTime - loader.timestamp;
            		// A negative age, meaning a timestamp later than now, also counts as stale.
            		if (maxAge > 0 && ( fileAge < 0L || fileAge > maxAge)) {
            			this.setStatus(PlaylistStatus.STALE);
            		} else {
            		    playlist = loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
            		}
        	    } else if (loader.isFailed()) {
        	        this.setStatus(PlaylistStatus.ERROR_LOADING);
        	    }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }
	    return playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty file name. A success broadcasts the
	 * saved action and returns early, while any other outcome falls through to the error report.
	 */
	private void savePlaylist(Playlist playlist, final String jsonFile) {
		boolean saved = false;
		if (playlist != null && jsonFile != null && !"".equals(jsonFile)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which onDestroy checks only when the status is not
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, jsonFile);
		            saved = true;
		            this.setStatus(PlaylistStatus.SAVED);
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(Audio324332_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(Audio324332_PlaylistManager.EXTRA_FILENAME, jsonFile);
		            sendBroadcast(broadcastIntent);
					return;
	            } catch (IOException ioe) {
					ioe.printStackTrace();
				} 
			}
		}
		if (!saved) { //if anything above failed, we didn't save!
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(jsonFile,null);
		}
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so a
	 * readStatus right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * The status extra is read from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio324332_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio324332_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio324332_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio324332_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. The stored string is an enum name
	 * written by setStatus and is turned back into the constant here.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code in the package supply the playlist that later expand and save intents use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio324332_PlaylistManager.currentPlaylist = currentPlaylist;
		
	}

}
