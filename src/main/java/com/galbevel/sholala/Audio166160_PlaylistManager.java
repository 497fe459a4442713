/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job from the intent's action, and reports each outcome as a broadcast carrying
 * status, filename or playlist id extras. Loading and expanding replace a static cached playlist;
 * expanding builds on it and saving writes it, so an expansion needs an earlier successful load or
 * a setCurrentPlaylist call. Each step records its status both in a field and in shared
 * preferences, which lets the static query helpers answer without a running service. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after loading and before expanding.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166160_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; the cancel action is acted on earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.galbevel.sholala.Audio166160.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.galbevel.sholala.Audio166160.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.galbevel.sholala.Audio166160.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.galbevel.sholala.Audio166160.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent back to listeners; every broadcast built here also adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galbevel.sholala.Audio166160.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galbevel.sholala.Audio166160.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galbevel.sholala.Audio166160.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbevel.sholala.Audio166160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbevel.sholala.Audio166160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys; the resource id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.galbevel.sholala.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.galbevel.sholala.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError sends this value, so a status must be set before calling it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on the main thread and read by the worker when loading or
     * expanding finishes.
     */
    private volatile boolean cancelled;
    /**
     * Store used by the latest load or save; onStartCommand and onDestroy set its cancelMode to
     * abandon that work.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Expander from the latest expansion; a cancel in onStartCommand or onDestroy reaches it
     * through this field.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audio166160_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio166160_PlaylistManager");
    }


    // Helper to get the cached playlist
    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }


    // Loads a previously saved playlist from file. A playlist older than maxAgeMillis
    // (when that is positive) is reported as stale and not returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the store loads without cancelling or failing and passes the age
        // check. With the one-day default of 86400000 ms, a file stamped 90000000 ms ago gives age
        // > maxAgeMillis, so the status becomes STALE and null is returned; a timestamp in the
        // future gives a negative age and is stale too, while maxAgeMillis of 0 or less accepts
        // any age.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();

        if (playlistFile != null) {
            try {
                // Time is taken before load, so the time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A failure reported without an exception still ends as ERROR_LOADING; a cancelled
                // store leaves LOADING, which onHandleIntent then replaces with CANCELLED_LOADING.
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    // Reads the last status from shared preferences, so it can be asked for from anywhere
    // without keeping this service alive
    static PlaylistStatus getStatus(Context context) {
        // UNKNOWN is returned when no status was ever written; valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = DEFAULT;

        // File name and key must match the ones setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.galbevel.sholala.Audio166160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", DEFAULT.name()));
        }
        return status;
    }


    /**
     * Lets other code seed the cache, which an expansion needs as its starting playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // Bundles up all our prepared data (an expanded Playlist) and saves it to file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
        // a store.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING also makes onDestroy leave the store running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any load store, so a later cancel targets this save.
        playlistFile = new Playlist.PlaylistStore(playlist);

        if (playlistFile == null) {
            return;
        }
        try {
            // On success the method returns after the PLAYLIST_SAVED broadcast; an IOException
            // falls through to the error path below.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send a Broadcast Intent to indicate that the file has been saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Keeps the status in memory and also saves it to shared preferences,
    // so that it can be read later by getStatus().
    private void setStatus(PlaylistStatus status) {
        // The field is set first so a broadcastError that follows sends the new status.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.galbevel.sholala.Audio166160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus() call made right after this
                // returns already sees the new value.
                prefsEditor.commit();
            }
        }
    }


    // Send an ERROR broadcast carrying the current status
    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when non-null, so receivers must allow either to
        // be missing.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * True only for EXPANDING, read from shared preferences.
     */
    static boolean isExpanding(Context context) {
        PlaylistStatus status = getStatus(context);
        switch (status) {
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }


    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(Context context) {
        PlaylistStatus status = getStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }


    /**
     * EXPANDING also counts, as an expansion can end in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(Context context) {
        PlaylistStatus status = getStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * The store is told to cancel only when it is loading or saving and the status is not SAVING;
     * the expander is cancelled when running or pending.
     */
    @Override
    public void onDestroy() {
        // Only allow the playlist file to be abandoned if we are not saving it
        if (status != PlaylistStatus.SAVING) {
        	// Abandon any loading that is in progress
        	if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
        		playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        	}
        }
        // Abandon any expansion that is in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
    	
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents arrive here one at a time, after onStartCommand has already seen them on the
            // main thread.
            final String action = intent.getAction();

            // LOAD A PLAYLIST //
            // Loads a playlist from file (e.g. from a previous session)
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before reading extras so isLoading reports true for the whole attempt,
                // including the empty-filename case.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; pass 0 or less to accept a file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                // Cancel checks come before the playlist check, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist was read; a cancelled expander left from an
                // earlier expansion also ends a load this way.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistFile != null && playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before sending, so receivers calling getCurrentPlaylist
                        // see the loaded playlist; the status stays FRESH.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is the one loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING, also when the file reports failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }


            // EXPAND A PLAYLIST //
            // The current playlist is expanded with the track arrays from resources,
            // and the result is cached as the current playlist.
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a cached playlist the job ends as ERROR_EXPANDING with an error
                // broadcast carrying no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The expander copies id, title and metadata from the current playlist and
                        // then appends the resource tracks. The result replaces the cached
                        // playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] trackFiles = resources.getStringArray(fileListResId);
                            String[] trackTitles = resources.getStringArray(titleListResId);
                            String[] trackDescriptions = resources.getStringArray(descListResId);
                            String[] trackTypes = resources.getStringArray(trackTypeListResId);

                            expander.title = playlist.title;
                            expander.description = playlist.description;

                            expander.artwork = playlist.artwork;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.itemClassName = playlist.itemClassName;
                            expander.expandMode = playlist.expandMode;

                            // addTracks returns the expander, so build runs on the same object
                            // with the copied metadata.
                            playlist = expander
                                    .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();

                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during expansion wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before sending, and the broadcast carries the
                            // new playlist's id.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get that first
                        // and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // SAVE A PLAYLIST //
            // Bundles up all our prepared data (an expanded Playlist) and saves it to file
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING for bad input, so this mainly
                // covers the moment before it runs.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));


            // CANCEL THE PLAYLIST //
            // Nothing to do here; cancelling is handled in onStartCommand()
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach a load, save or expansion that is still running
        // on the worker, which a queued intent could not.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // Cancel the playlist
            cancelled = true;
            // Abandon any loading (if that's in progress)
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
            // Abandon any playlist expansion (that's in progress)
            if (expander != null) {
            	expander.cancel();
            }
            // Stop this service
            stopSelf();
        }
        // The cancel intent is still queued by IntentService and reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
