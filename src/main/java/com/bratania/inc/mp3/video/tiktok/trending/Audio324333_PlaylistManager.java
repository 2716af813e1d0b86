/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome by broadcast. onHandleIntent routes LOAD to loadPlaylist, EXPAND to a
 * PlaylistExpander fed from four string-array resources, and SAVE to savePlaylist. The result goes
 * in the static loadedPlaylist, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND
 * stored there. setStatus writes each status change to the instance field and to private shared
 * preferences, which is where the static readStatus helpers look. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag the loader and expander while worker work is
 * still running.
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

public class Audio324333_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; it stays null until a load or expand succeeds
	 * or setCurrentPlaylist is called.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it; only setStatus changes
	 * it after construction.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand reads it on the main thread while the worker assigns it;
	 * both loading and saving replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelRequested;

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(final Playlist loadedPlaylist) {
		Audio324333_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than a live instance, so the answer is the last value
	 * written by setStatus, even from a run that has finished.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when the preferences or the STATUS key are missing; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}

	public Audio324333_PlaylistManager() {
		super("Audio324333_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent would see CANCEL
	 * only after the current job ends; the intent is still passed on and then ignored there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Check for a cancel request
		if ((intent != null) && "com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			// Request cancel for any active processes
			cancelRequested = true;
			if (loader != null) {
				// The loader is marked cancelled by writing its state field directly, while the
				// expander is asked through cancel().
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the loader and expander again if they are
			// pending or running.
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours; loadPlaylist skips the age check
				// when the value is zero or less.
				final long maxAge = intent.getLongExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && !"".equals(fileName)) {

					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked before the result, so a playlist that finished loading despite a
					// cancel is dropped and CANCELLED_LOADING is broadcast.
					if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {

						if (playlist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);

						}
					}
					else {

						// The status extra carries whatever loadPlaylist last set, for example
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing
						// loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);

					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			}
			else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.EXPAND".equals(action)) {

				String fileName = null;
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, so the expansion works from the playlist as
				// it stood when EXPAND started.
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {

					final String playlistId = loadedPlaylist.id;
					// Each ID defaults to 0, and Resources.getStringArray throws NotFoundException
					// for an ID it cannot resolve, so all four extras must be supplied.
					final int stringArrayResIdFiles = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILES_RES_ID", 0);
					final int stringArrayResIdTitles = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int stringArrayResIdDescriptions = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int stringArrayResIdTrackTypes = intent.getIntExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Returns before any resources are read, so a cancel that arrived earlier
					// skips the whole expansion.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {

								final String[] listFiles = resources.getStringArray(stringArrayResIdFiles);
								final String[] listTitles = resources.getStringArray(stringArrayResIdTitles);
								final String[] listDescriptions = resources.getStringArray(stringArrayResIdDescriptions);
								final String[] listTrackTypes = resources.getStringArray(stringArrayResIdTrackTypes);
								// The constructor takes only the id and title, so the other
								// metadata is copied here to carry it into the expanded playlist.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.artwork = loadedPlaylist.artwork;
								expandedPlaylist = expander.expand(listFiles, listTitles, listDescriptions, listTrackTypes).build();

							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							Audio324333_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);

						}
						// The save comes after the EXPANDED broadcast, so listeners see EXPANDED,
						// then SAVING and SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}

					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.SAVE".equals(action)) {

				// The status is set again inside savePlaylist; this call saves whatever
				// getCurrentPlaylist holds at that moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}

	}

	@Override
	public void onDestroy() {

		// Request cancel for any active processes if not saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	/**
	 * Carries the current status so receivers can tell which operation failed; the file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);

	}

	private Playlist loadPlaylist(final String fileName, final long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				final long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load sets no status here and leaves LOADING in place; onHandleIntent
				// then records CANCELLED_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// This is the age of the stored data when the load began; for example, a timestamp
				// of 1000 with a start of 3601000 gives 3600000 ms, one hour, which is within the
				// 24-hour default and so is read as FRESH.
				final long elapsedTime = startTime - loader.timestamp;
				// A negative age, meaning a timestamp later than startTime, counts as stale unless
				// the age check is turned off.
				if ((maxAge <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAge))) {
					// Data is read only when fresh, so a stale file leaves playlist null and the
					// caller broadcasts PLAYLIST_NOT_LOADED.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}

			}
			catch (final FileNotFoundException fileNotFoundException) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;

	}

	private void savePlaylist(final Playlist playlist, final String fileName) {

		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader for writing; this replaces the loader field,
			// which is why onDestroy checks for SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {

					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

				}
				catch (final IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}

			}
		}
		else {
			// Reached when the playlist is null or the file name is null or empty.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus called from another
	 * component sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.bratania.inc.mp3.video.tiktok.trending.Audio324333.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {

			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();

			}
		}
	}

}
