/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, holding one
 * static current playlist shared across the process. Each step writes a status to a field and also
 * commits it to shared preferences, so the static readStatus and is... helpers can query it
 * through any Context. Results go out as default-category broadcasts: loaded, not loaded,
 * expanded, saved, or an error broadcast carrying the status name. Expanding works on the playlist
 * left by an earlier load or setCurrentPlaylist and can chain into a save. Cancel intents are
 * handled in onStartCommand, which sets flags the worker checks after each step.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323487_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action names, the extra keys and the shared preferences file name.
	 */
	private static final String ID = "com.bratania.inc.mp3.video.tiktok.trending";
	private static final String ACTION_LOAD = ID + ".Audio323487.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ID + ".Audio323487.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ID + ".Audio323487.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ID + ".Audio323487.PlaylistManager.action.CANCEL";

    /**
     * The most recently loaded or expanded playlist, returned by getCurrentPlaylist().
     */
	private static Playlist currentPlaylist = null;

	/**
	 * The status of the current load, expand or save operation, also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true if a request is made to cancel loading, expanding, or saving of the current playlist.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Loads or saves a playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Expands the current playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio323487_PlaylistManager() {
		super("Audio323487_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. On
	 * cancellation without an exception, the status is left unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// A new loader replaces the field on each call, so onDestroy and a cancel act on the one
		// currently in use.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// now is taken before loading, so time spent reading the file does not add to its age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				final long ageOfFile = now - playlistLoader.timestamp;
				// A maxAge of 0 or less turns the age check off, and a timestamp in the future
				// counts as stale. Example: with the one-day default of 86,400,000 ms, a file 25
				// hours old is STALE and null is returned.
				if (maxAge > 0 && (ageOfFile < 0 || ageOfFile > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is read only after the age check passes; FRESH is set once reading
				// returns.
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from any component. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(ID + ".Audio323487.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
            	status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING. The error broadcast
		// then leaves out the filename extra when it is null.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			// SAVED is stored before the broadcast goes out, so receivers that call readStatus see
			// it.
			setStatus(PlaylistStatus.SAVED);
			final Intent newIntent = new Intent();
			newIntent.setAction(ID + ".Audio323487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The extra keys use ID + ".PlaylistManager" without the Audio323487 part, so
			// receivers must use exactly these keys.
			newIntent.putExtra(ID + ".PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(newIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. commit writes synchronously, so
	 * the status is persisted before the next step runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(ID + ".Audio323487.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(ID + ".Audio323487.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status comes from the field, so every caller sets the status before calling this.
    	intent.putExtra(ID + ".PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra(ID + ".PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(ID + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus operation = readStatus(context);
		return operation == PlaylistStatus.LOADING || operation == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus operation = readStatus(context);
		return operation == PlaylistStatus.SAVING || operation == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// A pending or running loader is marked cancelled unless status is SAVING. A pending or
		// running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// LOADING is stored before the filename is checked, so an empty filename moves straight
		// from LOADING to ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(ID + ".PlaylistManager.extra.FILENAME");
			// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load and takes priority over its result.
			// cancelRequested is not reset anywhere here, so it stays true for the rest of this
			// service instance.
			if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The not-loaded broadcast carries whatever status loadPlaylist left, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				final Intent newIntent = new Intent();
				newIntent.setAction(ID + ".Audio323487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(ID + ".PlaylistManager.extra.STATUS", status.name());
				newIntent.putExtra(ID + ".PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(newIntent);
				return;
			}
			if (playlist != null) {
				final Intent newIntent = new Intent();
				newIntent.setAction(ID + ".Audio323487.PlaylistManager.broadcast.PLAYLIST_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared current playlist is replaced only when a load succeeds.
				currentPlaylist = playlist;
				newIntent.putExtra(ID + ".PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(newIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlistToExpand.id;
			// The resource ids default to 0, which is not a valid resource, so getStringArray
			// would throw Resources.NotFoundException for any id the sender leaves out.
			final int filesResId = intent.getIntExtra(ID + ".PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(ID + ".PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(ID + ".PlaylistManager.extra.FILENAME");
			// A save follows only when the flag is true and the filename is not empty. A null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				final Resources resources;
				if ((resources = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.copyright = playlistToExpand.copyright;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.version = playlistToExpand.version;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander wins over any playlist it may have produced, and the current
			// playlist is then left unchanged.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					final Intent newIntent = new Intent();
					newIntent.setAction(ID + ".Audio323487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					newIntent.putExtra(ID + ".PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(newIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored here and again inside savePlaylist, unless that method rejects its
			// inputs first.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(ID + ".PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent runs on the worker, so a cancel reaches a
	 * job in progress. That is why the flags and helpers are volatile fields.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// super still queues every intent, cancel included, and onHandleIntent ignores a queued
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}

}
