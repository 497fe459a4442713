/*
 * Runs load, expand and save work on one process-wide playlist on an IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks a branch by action. LOAD goes
 * through loadPlaylist. EXPAND builds a new playlist from string-array resources with a
 * PlaylistExpander and can then call savePlaylist. SAVE writes the current playlist. Each step
 * records a status with setStatus, both in a field and in private SharedPreferences, so the static
 * getStatus and isLoading/isSaving/isExpanding helpers can read it from any Context. CANCEL is
 * handled in onStartCommand on the main thread, and the worker checks the flags it sets after the
 * blocking work returns.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166162_PlaylistManager extends IntentService {
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel an
     * expansion the worker thread is running; volatile makes the new reference visible across
     * those threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by CANCEL; from then on LOAD reports CANCELLED_LOADING and EXPAND
     * returns before doing any work.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast put this name into their STATUS extra,
     * so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status
    private volatile Playlist.PlaylistStore store;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is read and
     * replaced through the static accessors.
     */
    private static Playlist currentPlaylist; // the live copy
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on every path except success, and sets the status that explains why:
     * ERROR_LOADING, STALE or NOT_FOUND. A cancel without failure leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return null;
        }
        try {
            // Taken before the read, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                // cancelled or failed
                if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            else {
                long age = now - store.timestamp; // age of the stored file in milliseconds
                // With the 24 h default of 86,400,000 ms, a file saved 25 h ago gives age
                // 90,000,000 and is STALE. A timestamp in the future gives a negative age and is
                // also stale. A maxAgeMillis of zero or less turns the check off.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // the stored playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = store.getPlaylist(this);
                // getPlaylist can mark the store failed, so it is checked again; the playlist is
                // still returned even when the status becomes ERROR_LOADING.
                setStatus(store.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                return playlist;
            }
        }
        catch (FileNotFoundException fnfe) {
            // This catch sits before the IOException one because FileNotFoundException is a
            // subclass and would otherwise be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the name written by setStatus and falls back to UNKNOWN when the key is absent. Enum
     * valueOf throws IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus getStatus(Context context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.galbevel.sholala.Audio166162.PlaylistManager",
                                                            Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
     * That broadcast carries the FILENAME extra only when the filename is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            // Status is set to SAVED before PLAYLIST_SAVED is sent, so a receiver that calls
            // getStatus sees the finished state.
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.galbevel.sholala.Audio166162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value;
     * blocking is acceptable here because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences sp = getSharedPreferences("com.galbevel.sholala.Audio166162.PlaylistManager",
                                                        Context.MODE_PRIVATE);
        SharedPreferences.Editor e;
        if (sp != null) {
            e = sp.edit();
            if (e != null) {
                e.putString("STATUS", pStatus.name());
                e.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.galbevel.sholala.Audio166162.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is always present, while FILENAME and PLAYLIST_ID are added only when
        // they are not null.
        i.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            i.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", id);            
        sendBroadcast(i);
    }

    static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(Context context) {
        PlaylistStatus pStatus = getStatus(context);
        // EXPANDING also counts as loading.
        return pStatus == PlaylistStatus.LOADING
                || pStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(Context context) {
        PlaylistStatus pStatus = getStatus(context);
        // EXPANDING also counts as saving.
        return pStatus == PlaylistStatus.SAVING
                || pStatus == PlaylistStatus.EXPANDING;
    }

    public Audio166162_PlaylistManager() {
        super("Audio166162_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is told to cancel only when the recorded status is not SAVING, so a save under
        // way is left to finish.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving())
                store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.galbevel.sholala.Audio166162.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
            // Without the extra, playlists older than 24 * 60 * 60 * 1000 = 86,400,000 ms are
            // rejected as stale.
            long maxAge = intent.getLongExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hrs by default 
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // CANCEL arrives on another thread while the load blocks, so the three cancel flags
            // are checked afterwards. Any one of them reports CANCELLED_LOADING even if a playlist
            // was read, and currentPlaylist stays unchanged.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;                
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("com.galbevel.sholala.Audio166162.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction("com.galbevel.sholala.Audio166162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                i.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            }
        }
        else if ("com.galbevel.sholala.Audio166162.PlaylistManager.action.EXPAND".equals(action)) {
            // expand the in-memory playlist with the track data from the given resources
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a concurrent setCurrentPlaylist cannot change the base partway
            // through expansion.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            // All four ids must be supplied. A missing one stays 0, which is not a valid resource
            // id, and getStringArray then throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
            // An empty filename turns off the follow-up save. A null filename still passes this
            // check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterSucessfulExpansion = 
                ("".equals(filename) ? false : intent.getBooleanExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Resources r;
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                expandedPlaylist = null;
                return;
            }
            else if (basePlaylist == null || (r = getResources()) == null)
                expandedPlaylist = null;
            else {
                // Stored in the field before the arrays are read, so a CANCEL arriving during
                // addTracks or build can reach it.
                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (expander != null) {
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descs = r.getStringArray(descsResId);
                    String[] typeNames = r.getStringArray(typesResId);     
                    // Copied from the base so the built playlist keeps the same owner and item
                    // classes and expand mode.
                    expander.ownerClassName = basePlaylist.ownerClassName;
                    expander.itemClassName = basePlaylist.itemClassName;
                    expander.expandMode = basePlaylist.expandMode;
                    expandedPlaylist = expander.addTracks(files, titles, descs, typeNames).build();
                }
                else expandedPlaylist = null;
            }
            // Checked before success, so a cancelled expansion never replaces currentPlaylist even
            // if build returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction("com.galbevel.sholala.Audio166162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers read the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(i);
                }
                // The save runs after the EXPANDED broadcast, and its SAVING/SAVED or ERROR_SAVING
                // status overwrites EXPANDED.
                if (saveAfterSucessfulExpansion) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.galbevel.sholala.Audio166162.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again on valid input and overwrites it with ERROR_SAVING
            // when the playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.galbevel.sholala.Audio166162.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent takes queued intents one at a time, so a queued
            // CANCEL would only run after the work it is meant to stop. The intent still goes to
            // super, and the CANCEL branch of onHandleIntent does nothing with it.
            if ("com.galbevel.sholala.Audio166162.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL; // CANCEL BOTH LOAD AND SAVE PENDING REQUESTS
                }
                if (expander != null) 
                {
                    // cancel an expansion in progress
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a store or expander that is still
                // busy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
