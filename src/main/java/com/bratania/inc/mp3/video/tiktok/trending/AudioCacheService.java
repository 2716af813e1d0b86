/*
 * Keeps a map of audio download entries inside an Android service and drives three helper services
 * through intents: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Requests come in as start-command actions or as AudioCache
 * calls from a bound client. Results come back as broadcasts caught by the three inner receivers,
 * which update the map and send AudioCache broadcasts for listeners. The request methods and the
 * receivers share the save, load, cacheFilename and queuedFilename fields, and queueSave depends
 * on them to save the current map before loading another. onCreate registers the receivers, and
 * onDestroy nulls the map so later calls return default values.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by passing each query and setter to cacheMap. Once the map is null,
 * callers get defaults: empty strings, false, NONE or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Used by the SAVE_CACHE and LOAD_CACHE actions when the intent has no FILENAME extra or an
     * empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.bratania.inc.mp3.video.tiktok.trending_cache.dat";

    /**
     * File the current map was loaded from; set only when a load succeeds. While it is empty,
     * queueSave and onDestroy have no file to save the map back to.
     */
    private String cacheFilename = "";
    /**
     * File to load once the pending save finishes; the saver receiver uses it after any of the
     * three save outcomes.
     */
    private String queuedFilename = "";
    /**
     * loading stays true from the start of a load until a loader result for loadFilename arrives.
     * loadFilename lets loadCache drop a repeat request and lets the receiver ignore results for
     * other files.
     */
    private boolean loading;
    private String loadFilename;
    /**
     * Same pair for saves, checked by saveCache and AudioCacheSaverReceiver.
     */
    private boolean saving;
    private String saveFilename;

    /**
     * Replaced outright when a load completes and set to null in onDestroy, which is why every
     * delegate checks it for null.
     */
    private AudioCache cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Each receiver is null while unregistered; onCreate and onDestroy use this so each is
     * registered and unregistered once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * External listener; the listener attached to cacheMap broadcasts each status change and then
     * forwards it here.
     */
    private StatusListener callback;

    public AudioCacheService() {
    }

    /**
     * Starts AudioCacheSaver with the map as a Parcelable extra and marks the save as pending; the
     * outcome arrives later through AudioCacheSaverReceiver. A null or empty name, or a null map,
     * is ignored.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
			// A request for a different file replaces saveFilename, so the receiver then ignores
			// the earlier save's result.
			if (filename.equals(saveFilename))
			    return;	// we're already saving to that file--ignore
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast fails for any AudioCache that is not an AudioCacheMap.
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUDIO_CACHE", ((AudioCacheMap) cacheMap)); // convert to Parcelable
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
            // Set before startService so the receiver can match the result against saveFilename.
            saving = true;
            saveFilename = filename;
            startService(intent);
			}
        }

    /**
     * Starts AudioCacheLoader for the file. The map is swapped only when AudioCacheLoaderReceiver
     * gets LOADED, so reads see the old map until then.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
			// Only a repeat of the pending load is dropped; a different file replaces loadFilename
			// and the older result is then ignored.
			if (filename.equals(loadFilename))
			    return;	// we're already loading that file--ignore
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
            loading = true;
            loadFilename = filename;
            startService(intent);

			// A direct load of the queued file fulfils the queue; clearing it keeps the saver
			// receiver from loading the file a second time.
			if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    ///////////////////////////////////////////////////////////////////

    public final void queueSave(String saveFilename) {
        // Switches the service to another cache file, saving the current one first. A null
        // argument throws at length(), and an empty one does nothing. Example: with cacheFilename
        // "a.dat", queueSave("b.dat") sets queuedFilename to "b.dat" and saves to "a.dat". When
        // the saver reports on "a.dat", the receiver calls loadCache("b.dat"), and the LOADED
        // result makes "b.dat" the new cacheFilename.
        if (saveFilename.length() > 0) {
            // No file has been loaded yet, so the current map has no file of its own to save to.
            if (cacheFilename == null || cacheFilename.length() == 0)
                loadCache(saveFilename); // just load directly (there is nothing to save)
            else if (! saveFilename.equals(cacheFilename)) {
                queuedFilename = saveFilename;   // queue for later load operation
                saveCache(cacheFilename);   // save current items to save file
            } else
                queuedFilename = "";    // no further action needed
        }
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader; QUEUED entries and other
     * states are left alone. The entry becomes CANCELLED only after FileDownloaderReceiver gets
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromPath) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromPath);
            if (status == CacheItem.CacheState.QUEUED) {
                // queued requests are left as they are
            } else if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                startService(intent);   // signal cancellation
            }
        }
    }

    /**
     * Returns true whenever the cache is available and fromPath is cached, even if no file is
     * removed or the deletion later fails; otherwise false. A file on disk is removed by
     * FileDeleteTask, whose listener resets the entry and broadcasts DELETED or ERROR. A file
     * already gone is reset at once, with no broadcast.
     */
    public final boolean deleteFile(final String fromPath) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0 && CacheSettings.isCacheAvailable() && cacheMap.isCached(fromPath)) {
            final String toPath = cacheMap.getFilePath(fromPath);
            // A null or empty recorded path skips both branches but still returns true.
            if (toPath != null && toPath.length() > 0) {    // a path is recorded
                File file = new File(toPath);   // check if file was deleted by user
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            Intent result;
                            // On success the entry goes back to READY and not downloaded, so a
                            // later download fetches the file again. The service's own setters
                            // do nothing once onDestroy has cleared the map.
                            if (success) {
                                setDownloaded(fromPath, false);
                                setStatus(fromPath, CacheItem.CacheState.READY);
                                result = new Intent();
                                result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.DELETED");
                                result.addCategory("android.intent.category.DEFAULT");
                                result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                                result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH", toPath);
                                sendBroadcast(result);
                            } else {
                                // The message comes from the unable_to_delete_file string
                                // resource, filled with the file's path.
                                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                result = new Intent();
                                result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.ERROR");
                                result.addCategory("android.intent.category.DEFAULT");
                                result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE", errorMessage);
                                result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILE", fromPath);
                                sendBroadcast(result);
                            }
                        }
                    });
                    // Deletion finishes later in the task, so the entry still reads as downloaded
                    // when this method returns.
                    deleteTask.execute(new String[]{toPath});
                    return true;
                } else {    // set file as non-cached, and ready to download
                    // Writes the map directly instead of through the service setters; the check at
                    // the top has already proved it non-null.
                    cacheMap.setDownloaded(fromPath, false);
                    cacheMap.setStatus(fromPath, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

	///////////////////////////////////////////////////////////////////
	// restricted intent broadcast calls



	final void broadcastStatusChange(String fromPath, CacheItem.CacheState status) {
        // The status goes out as the enum constant's name string, so receivers must look it up by
        // name.
        Intent statusChange = new Intent();
        statusChange.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory("android.intent.category.DEFAULT");
        statusChange.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.STATUS", status.name());
        statusChange.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILE", fromPath);
        sendBroadcast(statusChange);
    }

    /**
     * Reports a cancelled save or load; FILENAME names the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.CANCELLED");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
        sendBroadcast(result);
    }

    /**
     * Generic error with an empty FILE extra and no message. Used by the saver and loader
     * receivers, and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILE", "");
        sendBroadcast(result);
    }

	///////////////////////////////////////////////////////////////////
	// cache map method implementations

    @Override
    public final CacheItem getItem(String fromPath) {
        // Gives CacheItem.empty() once onDestroy has nulled the map; the delegates below follow
        // the same pattern with their own defaults.
        return (cacheMap != null) ? cacheMap.getItem(fromPath) : CacheItem.empty();
    }

    @Override
    public final void setCallback(StatusListener callback) {
        // Held by the service, not the map. The map's listener, attached in onCreate and again
        // after each load, forwards to it, so it keeps working when the map is replaced.
        this.callback = callback;
    }

    @Override
    public final boolean contains(String fromPath) {
        return (cacheMap != null) ? cacheMap.contains(fromPath) : false;
    }

    @Override
    public final boolean isCached(String fromPath) {
        return (cacheMap != null) ? cacheMap.isCached(fromPath) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromPath) {
        // NONE once the map is gone.
        return (cacheMap != null) ? cacheMap.getStatus(fromPath) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromPath) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromPath) : "";
    }

    @Override
    public final String getFileName(String fromPath) {
        return (cacheMap != null) ? cacheMap.getFileName(fromPath) : "";
    }

    @Override
    public final String createFilePath(String fromPath) {
        return (cacheMap != null) ? cacheMap.createFilePath(fromPath) : "";
    }

    @Override
    public final void setStatus(String fromPath, CacheItem.CacheState status) {
        // These setters do nothing without a map.
        if (cacheMap != null)
            cacheMap.setStatus(fromPath, status);
    }

    @Override
    public final void setPath(String fromPath, String path) {
        if (cacheMap != null)
            cacheMap.setPath(fromPath, path);
    }

    @Override
    public final void setDownloaded(String fromPath, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromPath, downloaded);
    }

    @Override
    public final void setProgress(String fromPath, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromPath, progress);
    }

    @Override
    public final void setProgressAndStatus(String fromPath, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fromPath, progress, status);
    }

	@Override
	public final String getCacheDirPath() {
		return (cacheMap != null) ? cacheMap.getCacheDirPath() : "";
	}

    /**
     * Returns true when the file is already cached or a download was started. Returns false when
     * fromPath is null or empty, the map is gone, or the cache is unavailable.
     */
    public final boolean download(String fromPath, boolean overWrite, boolean autoPlay) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
            // With overWrite false, a cached entry whose file still exists is not fetched again.
            // It is reported through ALREADY_IN_CACHE, which carries the same three extras as the
            // DOWNLOADED broadcast.
            if (! overWrite && cacheMap.isCached(fromPath)) {
                String toPath = cacheMap.getFilePath(fromPath);
                File file = new File(toPath);   // make sure that file wasn't deleted by the user
                if (file.exists()) {
                    cacheMap.setStatus(fromPath, CacheItem.CacheState.READY);
                    Intent simulate = new Intent();
                    simulate.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.ALREADY_IN_CACHE");
                    simulate.addCategory("android.intent.category.DEFAULT");
                    simulate.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                    simulate.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH", toPath);
                    simulate.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(simulate);
                    return true;
                }
            }
            // Also reached by every overWrite request and by cached entries whose file has
            // vanished.
            if (CacheSettings.isCacheAvailable()) {
                // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it on;
                // cancelDownload does not act in this state.
                cacheMap.setStatus(fromPath, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cacheMap.getCacheDirPath());
                // The result of mkdirs is ignored, so an existing directory is fine.
                cacheDir.mkdirs();

                // The new path is stored before the intent is built, and TO_PATH is read back from
                // the map.
                String toPath = cacheMap.createFilePath(fromPath);
                cacheMap.setPath(fromPath, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ACCEPT_HEADER", "audio/*");   // only audio files are requested
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", autoPlay);
                // The downloader always gets false here; overWrite only decides whether the cache
                // check above is skipped.
                intent.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

	///////////////////////////////////////////////////////////////////
	// service implementation

	@Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, which lets a client call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;    // we will be using rebind
    }

    @Override
    public void onCreate() {
		// A null map or the EMPTY instance is replaced with a fresh AudioCacheMap before a
		// listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap();
		// Each status change the map reports becomes a STATUS_CHANGE broadcast, then a call to the
		// external callback if one is set.
		cacheMap.setCallback(new StatusListener() {
            @Override
            public void onStatusChanged(String fromPath, CacheItem.CacheState status) {
                // broadcast and callback the status change
                broadcastStatusChange(fromPath, status);
                if (callback != null)
                    callback.onStatusChanged(fromPath, status);
            }
        });

        // The action set matches the four branches of FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter downloadedIntentFilter = new IntentFilter("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntentFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.DOWNLOADING");
            downloadedIntentFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.CANCELLED");
            downloadedIntentFilter.addAction("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.ERROR");
            downloadedIntentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloadedIntentFilter);
        }
         if (saverReceiver == null) {
            IntentFilter savedIntentFilter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED);
            savedIntentFilter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
            savedIntentFilter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
            savedIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, savedIntentFilter);
                // Save state starts clear, so the first saveCache call is not mistaken for a
                // repeat.
                saving = false;
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedIntentFilter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED);
            loadedIntentFilter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
            loadedIntentFilter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
            loadedIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loadedIntentFilter);
                // Load state likewise starts clear for loadCache.
                loading = false;
                loadFilename = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) receivers are registered as not exported, so only broadcasts from
     * this app reach them; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered and the save and load state cleared first, so the repeat check in
     * saveCache cannot drop the final save below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFilename = "";
        }
		
		// Saves back to the file the map was loaded from, or does nothing if none was loaded. The
		// saver's result is never received, because its receiver is already unregistered. This
		// must run before cacheMap is nulled, since saveCache ignores a null map.
		saveCache(cacheFilename);
        if (cacheMap != null)
            cacheMap.setCallback(null);
		// From here on the delegates return defaults and the setters do nothing.
		cacheMap = null;    // free up mem
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action.
        final String action = intent.getAction();
        // START and SET_ITEM only start the service; they do no further work.
        if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.START"))
            ;
        else if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
            // A missing or empty name falls back to DEFAULT_CACHE_FILENAME; the same applies to
            // LOAD_CACHE.
            saveCache((filename != null && filename.length() > 0) ? filename : DEFAULT_CACHE_FILENAME);
        } else if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
            loadCache((filename != null && filename.length() > 0) ? filename : DEFAULT_CACHE_FILENAME);
        } else if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
            // Both boolean extras default to false when absent.
            boolean overWrite = intent.getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
            download(fromPath, overWrite, autoPlay);
        } else if (action.equals("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
            // The boolean result is dropped; outcomes reach listeners only through broadcasts.
            deleteFile(fromPath);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

	///////////////////////////////////////////////////////////////////
	// matching broadcast receivers
	
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns FileDownloader broadcasts into entry status changes and AudioCache broadcasts. Any
         * fromPath that is empty or not in the current map is ignored, for example one from a map
         * replaced by a load mid-download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A separate if rather than part of the chain below, but the actions differ, so at
            // most one branch runs per broadcast.
            if ("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        final String toPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH");
                        cacheMap.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                        Intent result = new Intent();
                        result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH", toPath);
                        sendBroadcast(result);
                    }
                }
            }
            if ("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        final String toPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH");
                        // Downloaded is set before the status, so the entry already reads as
                        // cached when its status becomes DOWNLOADED.
                        cacheMap.setDownloaded(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", false);
                        Intent result = new Intent();
                        result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.DOWNLOADED");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI", fromPath);
                        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.TO_PATH", toPath);
                        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(result);
                    }
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        // Only the status changes; this branch sends no AudioCache broadcast of
                        // its own.
                        cacheMap.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cacheMap.contains(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.ERROR_MESSAGE");
                        // With no message, the error is reported through broadcastError.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent result = new Intent();
                            result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.ERROR");
                            result.addCategory("android.intent.category.DEFAULT");
                            result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILE", errorMessage);
                            sendBroadcast(result);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for the current saveFilename counts, so
     * results from earlier or replaced saves are ignored. All three outcomes clear the save state
     * and then load any queued file, so a queueSave switch goes ahead even after a failed or
     * cancelled save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public static final String ACTION_SAVED = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheSaver.broadcast.SAVED";
        public static final String ACTION_CANCELLED = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheSaver.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    Intent result = new Intent();
                    result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.SAVED");
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
                    sendBroadcast(result);
                    saving = false;
                    saveFilename = "";  // we're done saving

                    // loadCache clears queuedFilename itself when it starts a load. The assignment
                    // below also covers the case where loadCache returns early because that file
                    // is already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);   // just finished saving, see if we need to load something
                        queuedFilename = "";
                    } // else nothing else queued, all done
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    saveFilename = "";  // we're done saving
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);   // just finished saving, see if we need to load something
                        queuedFilename = "";
                    } // else nothing else queued, all done
                }
            } else if (ACTION_ERROR.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saving = false;
                    saveFilename = "";  // we're done saving
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);   // just finished saving, see if we need to load something
                        queuedFilename = "";
                    } // else nothing else queued, all done
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, matched against loadFilename. Only LOADED changes the map
     * and cacheFilename; CANCELLED and ERROR keep the previous map and file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public static final String ACTION_LOADED = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheLoader.broadcast.LOADED";
        public static final String ACTION_CANCELLED = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheLoader.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.bratania.inc.mp3.video.tiktok.trending.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_LOADED.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    cacheFilename = filename;
                    // The loaded map replaces the old one, dropping the old map's entries along
                    // with its listener.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUDIO_CACHE");
                    if (filename.equals(queuedFilename))
                        queuedFilename = "";

                    // The new map gets the same forwarding listener as in onCreate; without it,
                    // its status changes would reach neither the broadcast nor callback.
                    cacheMap.setCallback(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromPath, CacheItem.CacheState status) {
                            // broadcast and callback the status change
                            broadcastStatusChange(fromPath, status);
                            if (callback != null)
                                callback.onStatusChanged(fromPath, status);
                        }
                    });

                    // notify UI when a cache has loaded
                    Intent result = new Intent();
                    result.setAction("com.bratania.inc.mp3.video.tiktok.trending.AudioCache.broadcast.LOADED");
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
                    sendBroadcast(result);
                    loading = false;
                    loadFilename = "";  // we're done loading
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadFilename = "";
                }
            } else if (ACTION_ERROR.equals(action)) {
                final String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    // A failed load leaves cacheFilename unchanged, so a later queueSave or
                    // onDestroy still saves to the earlier file.
                    broadcastError();
                    loading = false;
                    loadFilename = "";  // we're done loading
                }
            }
        }
    }
}
