/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * loaded one from string-array resources, and saves it to a file. The current playlist sits in a
 * static field that other components read through getCurrentPlaylist. Each status change is also
 * written to SharedPreferences, so readStatus can report progress without a service instance.
 * onHandleIntent picks the job by intent action and reports results as broadcasts carrying
 * filename, status or playlist id extras. A CANCEL intent is handled earlier, on the main thread
 * in onStartCommand, by flagging the current loader or expander; the worker checks these flags
 * after each long step.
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

public class Audio324128_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; a successful
	 * LOAD or EXPAND replaces it before its broadcast is sent.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * always matches the last value written by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job now running so that onStartCommand and onDestroy, on the main thread, can mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio324128_PlaylistManager() {
		super("Audio324128_PlaylistManager");
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns the playlist only if it loads and passes the age check, otherwise null. On null,
	 * status is STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load starts, so time spent loading does not count
				// toward the age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, neither branch sets a status, so it stays LOADING
				// and onHandleIntent then reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Playlist was loaded.
					final long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					// A maxAge of zero or less turns the check off. With the one-day default of
					// 86400000, a file stamped 90000000 ms earlier is STALE. A timestamp later
					// than now gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like its neighbours, this reads the persisted status, so it gives the last state of the last
	 * job and not a live check.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The service writes its status under the same file name and key, so both places must
		// change together.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			// If nothing was ever written, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistBroadcastIntent = new Intent();
				playlistBroadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistBroadcastIntent);
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component already
	 * sees the new value. Blocking is acceptable because this runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field when this runs, so callers must set the status
	 * first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent playlistBroadcastIntent = new Intent();
		playlistBroadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.ERROR");
		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistBroadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while saving, so a write already under way can finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
				// The default max age of 86400000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// This check runs after the load, so a CANCEL that arrived during the load is
					// reported as CANCELLED_LOADING and no playlist is published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it with
							// getCurrentPlaylist. Status stays FRESH.
							Audio324128_PlaylistManager.loadedPlaylist = loadedPlaylist;
							playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistBroadcastIntent);
						}
					} else {
						Intent playlistBroadcastIntent = new Intent();
						playlistBroadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
						playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistBroadcastIntent);
					}
				}
			} else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The static field is read once here, so the rest of this job uses a single
				// playlist even if another caller replaces it.
				final Playlist loadedPlaylist = Audio324128_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					final String originalPlaylistId = loadedPlaylist.id;
					final int filesArrayResId = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesArrayResId = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descArrayResId = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedFilename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(expandedFilename) && intent.getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Resources resources = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesArrayResId);
							String[] names = resources.getStringArray(namesArrayResId);
							String[] descriptions = resources.getStringArray(descArrayResId);
							String[] trackTypes = resources.getStringArray(typesArrayResId);
							// Metadata is copied from the loaded playlist, so the expanded one
							// keeps its id, title, description, version, author and category.
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.version = loadedPlaylist.version;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.category = loadedPlaylist.category;
							expandedPlaylist = playlistExpander
									.expand(files, names, descriptions, trackTypes)
									.build();
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while
					// expand or build runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// of PLAYLIST_EXPANDED get the expanded one from getCurrentPlaylist.
							Audio324128_PlaylistManager.loadedPlaylist = expandedPlaylist;
							playlistBroadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistBroadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first and then of PLAYLIST_SAVED or ERROR.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the current static playlist; if no playlist is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME"));
			} else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches the running
		// job even while the worker is busy. stopSelf leads to onDestroy, which cancels any loader
		// or expander still pending or running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324128.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
