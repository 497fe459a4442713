package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Used to load playlists from disk, save playlists to disk, and expand track names
 * into fully-resolved playlists, all on the background service thread.</p>
 *
 * <p>Requests are handled one at a time, in the order they arrive.</p>
 *
 * <p>A cancel request sets a flag, asks a running load, save or expansion to stop, and
 * stops the service.  A load or expansion that finishes after the cancel is discarded and
 * reported as cancelled.</p>
 *
 * @see Playlist
 * @see Playlist.PlaylistStore
 * @see Playlist.PlaylistExpander
 */
public class Audio172953_PlaylistManager extends IntentService
{
    /**
     * <p>Possible intents accepted by this service.</p>
     */
    public static final String ACTION_LOAD = "com.galbevel.sholala.Audio172953.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.galbevel.sholala.Audio172953.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.galbevel.sholala.Audio172953.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.galbevel.sholala.Audio172953.PlaylistManager.action.CANCEL";
    
    /**
     * <p>Possible broadcast actions sent by this service.</p>
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** <p>A playlist could not be loaded, regardless of why</p> */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** <p>A load, expand or save operation could not be serviced or was cancelled.</p>
     * <p>The status extra gives the reason; the filename and playlist ID extras are included when known.</p> */
    public static final String BROADCAST_ERROR = "com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.ERROR";
    
    /**
     * <p>"Extras" values for those actions which use them.</p>
     */
    public static final String EXTRA_FILENAME = "com.galbevel.sholala.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.galbevel.sholala.PlaylistManager.extra.STATUS";
    // The following extras are used for playlists which need expanded
    public static final String EXTRA_TITLES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** <p>This is a shared preferences file name, not one of the service's "extras."</p> */
    public static final String PREFERENCES_NAME = "com.galbevel.sholala.Audio172953.PlaylistManager";

    /**
     * <p>The current playlist.  Set after a successful load or expansion, and used as the
     * source for expanding and saving.</p>
     */
    private static Playlist currentPlaylist;


    /**
     * <p>Volatile because it may be used by two threads.</p>
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * <p>Volatile because it may be used by two threads.</p>
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * <p>The status, also stored in SharedPreferences.</p>
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. It is only ever set to true, so every later load or expand handled by this
     * instance is reported as cancelled.
     */
    public Audio172953_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audio172953_PlaylistManager");
        
        // Initialize the status
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * <p>Returns the current playlist.</p>
     * @return The current playlist, or null.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio172953_PlaylistManager.currentPlaylist;
    }

    /**
     * <p>Returns the playlist manager's status.  Works if the service is running or not.</p>
     * @param context
     * @return The manager status, or UNKNOWN if it cannot be found.
     * @see #isLoading(Context)
     * @see #isExpanding(Context)
     * @see #isSaving(Context)
     */
    static PlaylistStatus getStatus(Context context)
    {
        // Default is UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Load the saved status
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored status is read from SharedPreferences rather than from a running instance,
        // which is why this works when the service is stopped.
        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * <p>Loads a playlist from disk.  If the age of the stored playlist is more than "maxAge" milliseconds, then
     * the playlist is considered stale, the status is set to STALE, and null is returned.</p>
     * <p>If no saved playlist is found, the status is set to NOT_FOUND and null returned.  If the file
     * is found and loaded normally, the status is set to FRESH.  It is set to ERROR_LOADING if the file
     * could not be read.  A corrupt or cancelled load returns null.</p>
     * @param filename The name of the file to load, without prepending the directory specification.
     * @param maxAge Maximum age of the saved playlist in milliseconds.  Load stored playlist only if its age is not more than this.  Pass zero or negative values to ignore.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long fileAge, now;

        // A new store is made for each load, replacing any earlier one, so that a cancel reaches
        // the store now in use.
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the load, so time spent reading the file is not counted
                // in the age.
                now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // On a cancelled file the status is not changed here, so it stays LOADING as set
                // by onHandleIntent. A corrupt file sets ERROR_LOADING below.
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    // Return null on corrupt or cancelled
                } else {
                    // For example, timestamp 1,000 and now 5,000 give fileAge 4,000, which is fresh
                    // for the default maxAge of 86,400,000.
                    fileAge = now - this.playlistStore.timestamp;
                    // A zero or negative maxAge accepts any timestamp. Otherwise a timestamp later
                    // than now (negative fileAge) counts as stale.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Return null on age criterion not met
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                if (this.playlistStore.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Return null on file not found
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * <p>Set the "current playlist" to the passed-in playlist.</p>
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio172953_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * <p>Writes the passed-in playlist to a file designated by "filename", overwriting
     * if necessary without warning.</p>
     * <p>Sets the status to SAVING, and then to SAVED when finished.  If cannot save,
     * it sets the status to ERROR_SAVING.</p>
     * @param playlist The playlist to write to disk.
     * @param filename The name of the file to write to, without prepending the directory specification.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename fails without touching disk. The status
        // is set before broadcastError because the broadcast carries it.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the store exists so that onDestroy, which skips cancelling
        // while SAVING, leaves this write to finish.
        this.setStatus(PlaylistStatus.SAVING);
        // Write out the playlist to the file "filename"
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null)
        {
            return;
        }
        try
        {
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio172953_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * <p>Set the current status in memory, but also save it to SharedPreferences if possible.</p>
     * <p>This involves committing the SharedPreference change immediately, which may cause a slight
     * delay.</p>
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus callers see the new value at once.
                // It blocks the calling thread, which here is the worker thread.
                e.commit();
            }
        }
    }

    /**
     * <p>Broadcast an error, and include the status in the bundled "extras."</p>
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports this.status, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * <p>Return true if the current status is set to "expanding."</p>
     * @param context A initialized context.
     * @return True if the current status is "expanding," or false otherwise.
     */
    static boolean isExpanding(Context context)
    {
        return Audio172953_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>Return true if the current status is set to "loading" or "expanding."</p>
     * @param context A initialized context.
     * @return True if the current status is "loading" or "expanding," or false otherwise.
     */
    static boolean isLoading(Context context)
    {
        PlaylistStatus status = Audio172953_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>Return true if the current status is set to "saving" or "expanding."</p>
     * @param context A initialized context.
     * @return True if the current status is "saving" or "expanding," or false otherwise.
     */
    static boolean isSaving(Context context)
    {
        PlaylistStatus status = Audio172953_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
	public void onDestroy() {
        // Cancel a running load (unless a save is in progress) and a running expansion
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistStore != null)
            {
                if (this.playlistStore.isLoading() || this.playlistStore.isSaving())
                {
                    this.playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
            }
        }
        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
            {
                this.playlistExpander.cancel();
            }
        }
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int
                // before widening.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any of these cancel signals wins over a loaded playlist. In that case
                    // currentPlaylist is left unchanged.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast success
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio172953_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting so that receivers can
                            // read it through getCurrentPlaylist().
                            Audio172953_PlaylistManager.currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        Intent noLoadIntent = new Intent();
                        noLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        noLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra can be STALE, NOT_FOUND or ERROR_LOADING, which a
                        // corrupt file also gives.
                        noLoadIntent.putExtra(EXTRA_STATUS, this.status.name());
                        noLoadIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(noLoadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                String playlistId = null;
                // Expanding needs a playlist already set by an earlier load or expansion.
                Playlist playlist = Audio172953_PlaylistManager.currentPlaylist;
                String filename;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Get resource IDs
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save the playlist if filename is provided (not empty)
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this check, and
                    // the later save then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    // Expand the playlist
                    else if (playlist != null) {
                        final Resources rsrc = this.getResources();
                        if (rsrc != null) {
                            // Do the expansion
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                // Get resource arrays
                                final String[] titlesArray = rsrc.getStringArray(titlesRes);
                                final String[] filesArray = rsrc.getStringArray(filesRes);
                                final String[] descriptionsArray = rsrc.getStringArray(descriptionsRes);
                                final String[] trackTypesArray = rsrc.getStringArray(trackTypesRes);
                                // The expander's constructor takes only the id and title, so the
                                // other metadata is copied across here.
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.ownerClassName = playlist.ownerClassName;
                                this.playlistExpander.itemClassName = playlist.itemClassName;
                                this.playlistExpander.expandMode = playlist.expandMode;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.category = playlist.category;
                                // The expander takes the files array first and the titles second,
                                // an order that differs from the extras.
                                result = this.playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Successful or not, did it cancel?
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else {
                        // Broadcast the expanded status
                        if (result != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current playlist
                                Audio172953_PlaylistManager.currentPlaylist = result;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                this.sendBroadcast(resultIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so listeners then also
                            // receive a SAVED or ERROR broadcast, and the status moves on.
                            if (saveAfterExpanding) {
                                this.savePlaylist(result, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No playlist is loaded, so there is nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio172953_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel has to be handled here, on the main thread, because onHandleIntent would
                // only reach it after all queued work had finished. The flags are set before
                // stopSelf so the worker sees them.
                this.cancelled = true;
                // Cancel playlist loading, saving and expansion if running
                if (this.playlistStore != null)
                {
                    this.playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still
                // running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
