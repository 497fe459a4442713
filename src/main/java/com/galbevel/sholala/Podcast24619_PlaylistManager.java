/*
 * Runs playlist work in a background service. LOAD reads a stored playlist file and rejects it
 * when its header timestamp is past a maximum age. EXPAND builds a larger playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The loaded or expanded playlist is kept in a static field that the actions and outside callers
 * read and replace, so EXPAND and SAVE need a playlist put there first by LOAD or
 * setCurrentPlaylist. Each outcome is stored through setStatus before its broadcast, and error
 * broadcasts copy that status. A CANCEL intent is acted on in onStartCommand on the main thread,
 * by flagging the service and the running store or expander, while onHandleIntent handles the
 * queued work.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the worker thread. Each status change is
 * mirrored to SharedPreferences so other components can query it through getStatus. Results
 * go out as broadcasts in the DEFAULT category.
 */
public class Podcast24619_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask = null;
    private volatile Playlist.PlaylistStore fileTask = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is set, every later
     * LOAD or EXPAND handled by the same instance reports a cancelled result.
     */
    private volatile boolean cancelled = false;
    /**
     * The latest status of this instance; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored header first and reads the full playlist only if it is young enough.
     * Returns null when the playlist is stale, missing, failed, cancelled or unreadable. When
     * the load is cancelled, the status is left unchanged; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new store for each load, kept in the field so that a CANCEL arriving meanwhile can set
        // its cancel mode.
        this.fileTask = new Playlist.PlaylistStore();
        if (this.fileTask != null) {
            try {
                // Taken before the read, so the time spent loading is not counted in the age.
                long currTimeMillis = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                if (!(this.fileTask.isCancelled() || this.fileTask.hasFailed())) {
                    long ageMillis = currTimeMillis - this.fileTask.timestamp;
                    // A non-positive maximum turns the age check off; otherwise a header timestamp
                    // in the future also counts as too old. Example: maxAgeMillis 86400000 and a
                    // file written 25 hours ago give ageMillis 90000000, which is over the limit,
                    // so the status becomes STALE and no playlist is read.
                    boolean tooOld = maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis);
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The full playlist is read only here, after the header has passed the age
                        // check.
                        playlist = this.fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // Reached only when load returned normally; thrown failures are mapped by the
                // catches below, with a missing file becoming NOT_FOUND.
                if (this.fileTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Podcast24619_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast24619_PlaylistManager");
    }

    /**
     * Reads the status from the same private preferences file that setStatus writes, so any
     * component with a Context can query it without binding to the service; with no stored entry
     * it returns UNKNOWN. The stored text comes from name(), so valueOf turns it back into a
     * constant.
     */
    static PlaylistStatus getStatus(Context context) {
        SharedPreferences savedPlaylistManagerState = context.getSharedPreferences("com.galbevel.sholala.Podcast24619.PlaylistManager", Context.MODE_PRIVATE);
        return (savedPlaylistManagerState == null || !savedPlaylistManagerState.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(savedPlaylistManagerState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing ends as
     * ERROR_SAVING, with an error broadcast that carries the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistStore(playlist);
            if (this.fileTask != null) {
                try {
                    this.fileTask.save(this, filename);
                    // The success path returns right after broadcasting, so the error tail below
                    // runs only for rejected arguments or a failed write.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is already visible to getStatus
     * when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field copy feeds this instance's broadcasts; the stored copy feeds getStatus in
        // other components.
        this.status = status;
        SharedPreferences savedPlaylistManagerState = getSharedPreferences("com.galbevel.sholala.Podcast24619.PlaylistManager", Context.MODE_PRIVATE);
        if (savedPlaylistManagerState != null) {
            SharedPreferences.Editor savedPlaylistManagerStateEditor = savedPlaylistManagerState.edit();
            if (savedPlaylistManagerStateEditor != null) {
                savedPlaylistManagerStateEditor.putString("STATUS", status.name());
                savedPlaylistManagerStateEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first; the filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the stored status, not the field, so they answer correctly from any
     * component.
     */
    static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while the status is EXPANDING.
     */
    static boolean isLoading(Context context) {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while the status is EXPANDING.
     */
    static boolean isSaving(Context context) {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is set to cancel only when it is loading or saving and the status is not
        // SAVING, so a write in progress is left to finish when the service is destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.fileTask == null || (!this.fileTask.isLoading() && !this.fileTask.isSaving()))) {
            this.fileTask.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        // An expander that is running or pending is cancelled; a finished one is left as it is.
        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            long maxageMilliseconds;
            String extras;
            Intent expandedIntent;
            Playlist expandedPlaylist;
            Resources res;
            // Each intent is handled to its end before the next queued one starts, so the actions
            // never overlap.
            String action = intent.getAction();
            if ("com.galbevel.sholala.Podcast24619.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus shows work in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);
                // Default maximum age: 24 hours
                maxageMilliseconds = 86400000L;
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
                // Passing 0 or a negative value accepts a playlist of any age, because
                // loadPlaylist then skips the age check.
                long maxAgeMillis = intent.getLongExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxageMilliseconds);
                // A missing or empty filename fails at once without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three signals count as cancelled: the flag set by CANCEL, the store's own
                    // state, and the expander field, which still holds the task of the last EXPAND
                    // handled by this instance.
                    if (this.cancelled || ((this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reports the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, also when the load failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.galbevel.sholala.Podcast24619.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static current playlist; when none is set, the action ends as
                // ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each of these extras must name a string array resource; a missing extra
                    // gives 0, which getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    extras = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
                    // The save runs only when the extra asks for it and the filename is not empty;
                    // a missing filename passes this check and is then turned down by savePlaylist
                    // as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(extras) && intent.getBooleanExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL seen before the build returns at once, without creating an
                    // expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // The expander starts from the source's id and title; the assignments
                            // below copy its other metadata before the tracks are added.
                            this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expandTask;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.language = sourcePlaylist.language;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlistExpander.itemClassName = sourcePlaylist.itemClassName;
                                playlistExpander.expandMode = sourcePlaylist.expandMode;
                                // The four arrays are passed to addTracks in the order files,
                                // titles, descriptions, track types.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during the build wins over a built result, so a cancelled expansion
                    // never replaces the current playlist.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            expandedIntent = new Intent();
                            expandedIntent.setAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the playlist is swapped in before the broadcast is
                            // sent.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Runs after EXPANDED has been broadcast, so the status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, extras);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galbevel.sholala.Podcast24619.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the checks in savePlaylist, so a SAVE with no current playlist or
                // no filename goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME"));
            } else if ("com.galbevel.sholala.Podcast24619.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts while
        // the worker is still busy with an earlier intent instead of waiting behind it.
        if (!(intent == null || !"com.galbevel.sholala.Podcast24619.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any store or expander that is still
            // running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
