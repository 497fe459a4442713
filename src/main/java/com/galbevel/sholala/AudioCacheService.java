/*
 * Keeps one in-memory audio cache map and drives work in other services around it. Downloads go to
 * FileDownloader, saving and loading the map go to AudioCacheSaver and AudioCacheLoader, and file
 * deletion goes to FileDeleteTask. Results come back as broadcasts to three receivers registered
 * in onCreate; they update item status in the map and re-broadcast AudioCache events. The map's
 * status listener sends each change out as a STATUS_CHANGE broadcast and to the one registered
 * listener. Switching cache files is ordered: the current file is saved first, and the requested
 * one is loaded only after the saver replies.
 */
package com.galbevel.sholala;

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
 * Service that holds the audio cache map, starts downloads of audio files into the cache,
 * deletes cached files and saves/loads the cache map to and from disk.
 * State changes are reported through broadcasts and to the registered listener.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * An empty string marks "none" for these names; loadingFile and savingFile start as null and
     * become empty in onCreate. cachedFile changes only when a matching LOADED reply arrives, so
     * it names the file the map in memory came from.
     */
    private String cachedFile = "",  // name of the loaded cache file
                   loadingFile,      // name of the file loading on thread
                   savingFile,       // name of the file saving on thread
                   pendingFile = ""; // name of the file pending for loading when back from saving
    
    /**
     * Replaced outright by the map parcelled in a LOADED reply and set to null in onDestroy, which
     * is why every delegating method checks it for null.
     */
    private AudioCache cache = new AudioCacheMap();
    
    /**
     * Set when a save or load request is sent and cleared on its reply or in onDestroy; the
     * duplicate checks in saveCache and loadCache compare savingFile and loadingFile, not these
     * flags.
     */
    private boolean isLoading,  // if thread is now loading cache file
                    isSaving;   // if thread is now saving cache file
    
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * The single external listener; setting another replaces it. The map's own listener, installed
     * in onCreate and again after each load, forwards every status change here.
     */
    private AudioCache.CacheListener listener;
    
    private final Handler handler = new Handler();

    // -- MARK: AudioCache

    @Override
    public final CacheItem getItem(String uri) {
        // The AudioCache methods below forward to the current map; while the map is null after
        // onDestroy they return neutral values (empty item, empty string, false, -1, NONE) or do
        // nothing instead of throwing.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(AudioCache.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setTempPath(String uri, String tempPath) {
        if (cache != null) {
            cache.setTempPath(uri, tempPath);
        }
    }

    @Override
    public final void setCached(String uri, boolean isCached) {
        if (cache != null) {
            cache.setCached(uri, isCached);
        }
    }

    /**
     * Returns true when the file is already cached and on disk, in which case an ALREADY_IN_CACHE
     * broadcast is sent instead of downloading, or when a download request was sent. Returns false
     * for a null or empty uri, a null map, or when CachePreferences disallows caching. For
     * example, overwrite=false with a cached item whose file was removed from disk falls through
     * and downloads again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoStart) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && cache.isCached(uri)) {
            String filePath = cache.getFilePath(uri);
            final File f = new File(filePath);
            // If the map says cached but the file is gone, this branch is skipped and the download
            // path below runs.
            if (f.exists()) {
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                i.putExtra("com.galbevel.sholala.extra.TO_PATH", filePath);
                i.putExtra("com.galbevel.sholala.extra.AUTOPLAY", autoStart);
                sendBroadcast(i);
                return true;
            }
        }
        if (CachePreferences.isAllowed()) {
            // Status is set to QUEUED before the request goes out, so the DOWNLOADING broadcast
            // handled in FileDownloaderReceiver moves the item on from a known state.
            cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
            // mkdirs creates the cache directory if needed; its result is ignored, so an already
            // existing directory is fine.
            new File(cache.getCacheDirPath()).mkdirs();
            String tempPath = cache.makeTempPath(uri);
            cache.setTempPath(uri, tempPath);
            Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
            // The downloader gets the final file path, while the temp path is only recorded on the
            // item through setTempPath.
            i.putExtra("com.galbevel.sholala.extra.TO_PATH", cache.getFilePath(uri));
            i.putExtra("com.galbevel.sholala.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.galbevel.sholala.extra.AUTOPLAY", autoStart);
            // The downloader overwrites a file on disk only when overwrite is true.
            i.putExtra("com.galbevel.sholala.extra.OVERWRITE", overwrite);
            // HTML responses are listed as unacceptable, such as a page returned in place of
            // audio.
            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            i.putStringArrayListExtra("com.galbevel.sholala.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(i);
            return true;
        }
        return false;
    }
    
    /**
     * Used for save and load failures, which carry no uri, so FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.galbevel.sholala.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galbevel.sholala.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * The status travels as its enum constant name, and FILE carries the item's uri.
     */
    final void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent i = new Intent();
        i.setAction("com.galbevel.sholala.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galbevel.sholala.extra.STATUS", status.name());
        i.putExtra("com.galbevel.sholala.extra.FILE", uri);
        sendBroadcast(i);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final int getProgress(String uri) {
        return cache != null ? cache.getProgress(uri) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String makeTempPath(String uri) {
        return cache != null ? cache.makeTempPath(uri) : "";
    }
    
    // -- MARK: Service
    
    /**
     * Save cache map to disk
     * @param filename  filename to use for saving
     */
    final void saveCache(final String filename) {
        // Guard order: bad name, no map, or the same file already being saved. A second request
        // for the file in flight is dropped, but a different file starts another save and
        // overwrites savingFile, so only the newest save's reply is acted on.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is sent as a parcel to the saver service; the cast needs the field to hold an
        // AudioCacheMap, which the initializer, onCreate and the loader receiver all assign.
        i.putExtra("com.galbevel.sholala.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
        isSaving = true;
        savingFile = filename;
        startService(i);
    }
    
    /**
     * Load cache from disk
     * @param filename  file to load
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // A load already in flight for the same file is not requested twice; a different name
        // replaces loadingFile, so replies for the older load are ignored.
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
        isLoading = true;
        loadingFile = filename;
        startService(i);
        // Once this file's load has started it is no longer pending, so a later save reply will
        // not load it a second time.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Set filename of the current cache file
     * @param filename  current cache file name
     */
    public final void queueCacheFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // Three cases, e.g. with cachedFile "a.dat": queueing "b.dat" stores it as pending and
        // saves "a.dat"; when the save reply for "a.dat" arrives the receiver loads "b.dat", and
        // its LOADED reply makes "b.dat" current. Queueing "a.dat" again only clears any pending
        // switch. With no file loaded yet the file is loaded straight away, without a save.
        if (cachedFile == null || cachedFile.length() == 0) { // first time, load file
            loadCache(filename);
        } else if (!filename.equals(cachedFile)) { // different file, save cache first
            pendingFile = filename;
            saveCache(cachedFile);
        } else { // same file, do nothing
            pendingFile = "";
        }
    }

    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(uri);
        // Together these tests let only DOWNLOADING through: QUEUED, NONE and every other status
        // return early, so a request whose download has not started is not cancelled here.
        if (status == CacheItem.CacheStatus.QUEUED ||
                status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        // The cancel goes to FileDownloader as a service action; the item's status changes only
        // when its CANCELLED broadcast comes back to FileDownloaderReceiver.
        Intent i = new Intent("com.galbevel.sholala.FileDownloader.action.CANCEL",
                null, this.getApplicationContext(), FileDownloader.class);
        i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
        startService(i);
    }

    /**
     * Returns true whenever the item is marked cached and the checks pass, even though deletion
     * itself finishes later; the outcome arrives as a DELETED or ERROR broadcast. Returns false
     * when caching is disallowed or the item is not cached.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!CachePreferences.isAllowed()) {
            return false;
        }
        if (cache.isCached(uri)) {
            final String filePath = cache.getFilePath(uri);
            // An empty or null path leaves the item untouched but still returns true below.
            if (filePath != null && filePath.length() > 0) {
                final File f = new File(filePath);
                if (f.exists()) {
                    // This runs when FileDeleteTask finishes. On success the item is marked not
                    // cached and put back to READY, ready to be downloaded again. The map is the
                    // one held now, since onDestroy may have dropped the field by then.
                    final AudioCache items = cache;
                    FileDeleteCallback callback = new FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                items.setCached(uri, false);
                                items.setStatus(uri, CacheItem.CacheStatus.READY);
                                Intent i = new Intent();
                                i.setAction("com.galbevel.sholala.AudioCache.broadcast.DELETED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                                i.putExtra("com.galbevel.sholala.extra.TO_PATH", filePath);
                                sendBroadcast(i);
                            } else {
                                // The message comes from a string resource with the file path
                                // formatted into it.
                                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                Intent i = new Intent();
                                i.setAction("com.galbevel.sholala.AudioCache.broadcast.ERROR");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.galbevel.sholala.extra.ERROR_MESSAGE", errorMessage);
                                i.putExtra("com.galbevel.sholala.extra.FILE", uri);
                                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                                sendBroadcast(i);
                            }
                        }
                    };
                    // The task receives the path and reports only through the callback; nothing
                    // here waits for it.
                    new FileDeleteTask(callback).execute(filePath);
                } else {
                    // The file is already gone, so the item is reset at once, with no task and no
                    // DELETED broadcast.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports save and load cancellations by cache file name, unlike the per-download CANCELLED
     * broadcast, which carries FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.galbevel.sholala.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
        sendBroadcast(i);
    }
    
    // -- MARK: Service

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string; START and SET_ITEM are accepted but change nothing,
        // and unknown actions fall through to the return.
        String action = intent.getAction();

        if (action.equals("com.galbevel.sholala.AudioCache.action.START")) {
        }
        else if (action.equals("com.galbevel.sholala.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
            // below does the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.galbevel.sholala_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.galbevel.sholala.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.galbevel.sholala_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.galbevel.sholala.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.galbevel.sholala.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galbevel.sholala.extra.OVERWRITE", false);
            boolean autoStart = intent.getBooleanExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
            // The boolean result of download is dropped here; callers learn the outcome only from
            // broadcasts.
            download(uri, overwrite, autoStart);
        }
        else if (action.equals("com.galbevel.sholala.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated just to receive a
        // null intent.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // allow onRebind() at a later time if needed
    }
    
    // -- MARK: BoundService

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // check cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already holds a map, so this replaces it only if it was null
            // or the shared EMPTY map.
            cache = new AudioCacheMap();
        }
        // Installed before any receiver is registered, so status changes made by the receivers are
        // broadcast as STATUS_CHANGE and passed on. The listener field is read on each change, so
        // a listener set later is still reached.
        cache.setListener(new AudioCache.CacheListener() {
            @Override
            public void onStatusChanged(String id, CacheItem.CacheStatus status) {
                broadcastStatus(id, status);
                if (listener != null) {
                    listener.onStatusChanged(id, status);
                }
            }
        });

        // setup downloader receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galbevel.sholala.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galbevel.sholala.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galbevel.sholala.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // setup saver receiver
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galbevel.sholala.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galbevel.sholala.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registration resets the save bookkeeping, so a leftover savingFile cannot block
                // the first saveCache for the same name.
                isSaving = false;
                savingFile = "";
            }
        }
        // setup loader receiver
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galbevel.sholala.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galbevel.sholala.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Same reset for loading, so the first loadCache is not mistaken for a duplicate.
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED
        // stops other apps from delivering broadcasts to these receivers. Earlier versions have no
        // flag and use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies to requests still in flight, including the save
        // started below, are no longer handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before the final saveCache, so that call's same-file check
            // cannot skip the last save of cachedFile.
            isSaving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFile = "";
        }
        
        // save current cache info
        saveCache(cachedFile);

        // unset listener
        if (cache != null) {
            // The map's listener is removed so it no longer broadcasts through this service.
            cache.setListener(null);
        }
        // From here the delegating methods return neutral values; a FileDeleteTask callback still
        // running keeps its own reference to the map.
        cache = null;
    }
    
    // -- MARK: FileDownloaderReceiver
    
    /**
     * Handles file downloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch first requires a non-empty FROM_URI naming an item already in the map;
         * broadcasts for unknown uris are dropped. DOWNLOADING is tested on its own, and the other
         * three actions form one if-else chain.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Downloading a file started
            if ("com.galbevel.sholala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!cache.hasItem(uri)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.galbevel.sholala.extra.TO_PATH");
                // Status moves to DOWNLOADING, and the event is re-sent as an AudioCache broadcast
                // with the same uri and path, so clients only need AudioCache actions.
                cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                i.putExtra("com.galbevel.sholala.extra.TO_PATH", filePath);
                sendBroadcast(i);
            }

            // Downloading a file completed successfully
            if ("com.galbevel.sholala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!cache.hasItem(uri)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.galbevel.sholala.extra.TO_PATH");
                // Marked cached before status becomes DOWNLOADED, so anything reacting to that
                // status change already sees isCached true.
                cache.setCached(uri, true);
                cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                // AUTOPLAY is carried over from the download request into the DOWNLOADED
                // broadcast.
                boolean autoPlay = intent.getBooleanExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                i.putExtra("com.galbevel.sholala.extra.TO_PATH", filePath);
                i.putExtra("com.galbevel.sholala.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);
            } else
            // Downloading a file cancelled
            if ("com.galbevel.sholala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!cache.hasItem(uri)) {
                    return;
                }
                // The item keeps its progress and temp path; only its status changes to CANCELLED.
                cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.CANCELLED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                sendBroadcast(i);
            } else
            // Downloading a file got error
            if ("com.galbevel.sholala.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!cache.hasItem(uri)) {
                    return;
                }
                // The error broadcast carries the uri in both FILE and FROM_URI; ERROR_MESSAGE is
                // added only when the downloader supplied a non-empty one.
                cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.ERROR");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FILE", uri);
                i.putExtra("com.galbevel.sholala.extra.FROM_URI", uri);
                if (errorMessage != null && errorMessage.length() > 0) {
                    i.putExtra("com.galbevel.sholala.extra.ERROR_MESSAGE", errorMessage);
                }
                sendBroadcast(i);
            }
        }
    }
    
    // -- MARK: AudioCacheSaverReceiver
    
    /**
     * Gets saved audio cache file broadcast
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies are matched against savingFile; a reply for any other name, such as an older
         * save replaced by a newer request, is ignored. Each of the three outcomes clears the
         * saving state and then loads a pending file, so a switch queued in queueCacheFile goes
         * ahead even when the save was cancelled or failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.galbevel.sholala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
                sendBroadcast(i);
                isSaving = false;
                savingFile = "";
                
                // start loading cache from pending file if any
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    // loadCache clears pendingFile only when it actually sends a request; this
                    // reset also drops the name when loadCache returned early.
                    pendingFile = "";
                }
            } else
            if ("com.galbevel.sholala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                isSaving = false;
                savingFile = "";
                
                // start loading cache from pending file if any
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else
            if ("com.galbevel.sholala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastError();
                isSaving = false;
                savingFile = "";
                
                // start loading cache from pending file if any
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }
    
    // -- MARK: AudioCacheLoaderReceiver
    
    /**
     * Gets loaded audio cache file broadcast
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Replies are matched against loadingFile, so a reply for a superseded load is ignored. On
         * cancel or error the previous map and cachedFile stay in use.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.galbevel.sholala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // set cached filename and cache
                cachedFile = filename;
                // The loaded map replaces the current one outright; cachedFile is set first, so
                // later saves target the file this map came from.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.galbevel.sholala.extra.AUDIO_CACHE");
                
                // unset pending file if same as being loaded
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }

                // set listeners again
                cache.setListener(new AudioCache.CacheListener() {
                    // The parcelled map is a different object from the one onCreate gave a
                    // listener, so the same forwarding listener is attached to it here.
                    @Override
                    public void onStatusChanged(String id, CacheItem.CacheStatus status) {
                        broadcastStatus(id, status);
                        if (listener != null) {
                            listener.onStatusChanged(id, status);
                        }
                    }
                });

                // broadcast
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.AudioCache.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
                sendBroadcast(i);
                // Loading state is cleared only after the LOADED broadcast goes out.
                isLoading = false;
                loadingFile = "";
            } else
            if ("com.galbevel.sholala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                isLoading = false;
                loadingFile = "";
            } else
            if ("com.galbevel.sholala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                isLoading = false;
                loadingFile = "";
            }
        }
    }

}
