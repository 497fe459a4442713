package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles setting, loading, saving, and modifying playlists 
 * 
 */
public class Audio181763_PlaylistManager extends IntentService {
	
	// Actions handled by this service
	public static final String ACTION_CANCEL =
			"com.galbevel.sholala.Audio181763.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.galbevel.sholala.Audio181763.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
			"com.galbevel.sholala.Audio181763.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.galbevel.sholala.Audio181763.PlaylistManager.action.SAVE";
	
	// Extras in intents sent to this service and in its broadcasts
	public static final String EXTRA_FILENAME =
			"com.galbevel.sholala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS =
			"com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.galbevel.sholala.PlaylistManager.extra.STATUS";
	
	// Broadcasts sent by this service
	private static final String PLAYLIST_BROADCAST_ERROR =
			"com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.ERROR"; // Error or cancellation while loading, expanding or saving a Playlist
	public static final String PLAYLIST_BROADCAST_EXPANDED =
			"com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Expanding files into Playlist successful
	public static final String PLAYLIST_BROADCAST_LOADED =
			"com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Playlist file loaded
	public static final String PLAYLIST_BROADCAST_NOT_LOADED =
			"com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Playlist file not loaded
	private static final String PLAYLIST_BROADCAST_SAVED =
			"com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Playlist saved.

	
	/**
	 * Static so it outlives each service instance. The worker thread replaces it after a
	 * successful LOAD or EXPAND, so callers should check getStatus() before trusting it.
	 */
	private static Playlist currentPlaylist = null; // Static current Playlist
	
	// To enable canceling:
	private volatile Playlist.PlaylistStore store = null;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() uses these on the worker thread. Cancel requests must see the current store
	 * and expander.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	// Status of this service:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio181763_PlaylistManager() {
		super("Audio181763_PlaylistManager");
	}

	/**
	 * Return the static Playlist.
	 * 
	 * Use with call to getStatus() to ensure current playlist is
	 * fresh and not stale, or not in process of being changed.
	 * 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Load the playlist from the given file,
	 * but only if it is not too old.
	 * 
	 * @return the loaded Playlist, or null
	 * */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		long ageMillisecs;
		long currentTimeMillisecs;
		Playlist playlist = null;
		
		// Load Playlist from file
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try
			{
				// Read the clock before loading so a slow load does not add to the computed age.
				currentTimeMillisecs = System.currentTimeMillis();
				// load the playlist file
				store.load(this, playlistFile);
				// If the store reports cancelled, no status is set here and null is returned. The
				// caller inspects the store to tell the cases apart. A failure sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: maxAge 86,400,000 ms (one day) and a timestamp 25 hours old give an
					// age of 90,000,000 ms, which is STALE. A timestamp in the future gives a
					// negative age, which is also STALE. A maxAge of 0 or less skips the age
					// check.
					ageMillisecs = currentTimeMillisecs - store.timestamp;
					// if the age of the Play List is from the future,
					// or older than the maximum age specified,
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// report it is too old:
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);	// return the loaded Playlist
						setStatus(PlaylistStatus.FRESH);  // and it is fresh
					}
				}
				if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) { // no Play List has yet been Saved
				// Leaves playlist null, so the caller sends PLAYLIST_BROADCAST_NOT_LOADED with
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	// end of private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) 
	
	
	/*
	 * Return the PlaylistStatus by retrieving it from the
	 * SharedPreferences.
	 * 
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com.galbevel.sholala.Audio181763.PlaylistManager",
						Context.MODE_PRIVATE);
		// The preference file name and the "STATUS" key must match those written in setStatus().
		if (sharedPreferences != null
				&&  sharedPreferences.contains("STATUS")) {
			// setStatus() always stores status.name(), so the stored string maps back to a
			// constant through valueOf().
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	// end of static PlaylistStatus getStatus(Context context)
	
	
	/**
	 * Set the static current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Save the Playlist to the given file
	 * by invoking PlaylistStore.save()
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input reports ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Published first so that isSaving() reports true to other components during the
			// write.
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// notify users of the SAVED Playlist:
					Intent bIntent = new Intent();
					bIntent.setAction(PLAYLIST_BROADCAST_SAVED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}	// end of private void savePlaylist(Playlist playlist, String filename)
	
	
	/*
	 * Sets the status state variable of this service,
	 * and saves it in Shared Preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is kept alongside the preference because broadcastError() and the NOT_LOADED
		// broadcast read it directly.
		this.status = status;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.galbevel.sholala.Audio181763.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() persists the value before returning, so the status survives even if the
				// process ends right after.
				editor.commit();
			}
		}
	}	// end of private void setStatus(PlaylistStatus status)
	

	/*
	 * Send a message that we have encountered an ERROR or a cancellation
	 * while trying to Load, Save or Expand a Playlist.
	 * 
	 * Also append the current Status (name) to the intent.
	 * 
	 * */
	private void broadcastError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(PLAYLIST_BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers get the reason for the error or
		// cancellation.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bIntent);
	}	// end of private void broadcastError(String filename, String playlistId)
	

	/**
	 * Indicates whether or not the service
	 * is currently in the middle of expanding its Playlist,
	 * by retrieving the status from SharedPreferences.
	 * 
	 * */
	static boolean isExpanding(Context context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether or not the service
	 * is currently in the middle of loading its Playlist,
	 * by retrieving the status from SharedPreferences.
	 * 
	 * Returns true if either Loading or Expanding.
	 * 
	 * */
	static boolean isLoading(Context context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether or not the service
	 * is currently in the middle of saving its Playlist,
	 * by retrieving the status from SharedPreferences.
	 * 
	 * Returns true if either Saving or Expanding,
	 * as it may Save a newly Expanded Playlist.
	 * 
	 * */
	static boolean isSaving(Context context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
    	// A save that is already running is left to finish rather than being discarded on
    	// shutdown.
    	if (status != PlaylistStatus.SAVING) {
    		if (store != null && (store.isLoading() || store.isSaving())) {
    			store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL; // cancel the running operation
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }
    
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set the status of the PlaylistManager, then
				setStatus(PlaylistStatus.LOADING);
				// try to load the configured file
				final String playlistFileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_IN_MILLISECS,
						24 * 60 * 60 * 1000);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load never
					// replaces currentPlaylist.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// notify users of the newly loaded Playlist:
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_BROADCAST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so that receivers calling
							// getCurrentPlaylist() see the new playlist.
							setCurrentPlaylist(playlist);
							bIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(bIntent);
						}
					} else {
						// notify users the Playlist has not been Loaded:
						Intent bIntent = new Intent();
						bIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, which a failure
						// the store reported also gives.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						sendBroadcast(bIntent);
					}
				}	// end of if (playlistFileName == null || "".equals(playlistFileName))
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is captured now because currentPlaylist may be replaced below, and
					// the error broadcasts must carry the original id.
					final String playlistId = currentPlaylist.id;
					// All four resource-id extras are required; 0 is not a valid resource id.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveMe = (!"".equals(playlistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
						
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// expand the content items
								// from the Resources arrays referred to
								// by the intent extras
								// into a new Playlist:
								expander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// The id and title go through the constructor. The remaining
									// header fields are copied so the expanded playlist keeps
									// them.
									expander.description = currentPlaylist.description;
									expander.language = currentPlaylist.language;
									expander.category = currentPlaylist.category;
									expander.artwork = currentPlaylist.artwork;
									expander.ownerClassName = currentPlaylist.ownerClassName;
									expander.itemClassName = currentPlaylist.itemClassName;
									expander.expandMode = currentPlaylist.expandMode;
									playlist = expander.addTracks(
											files, titles,
											descriptions,
											trackTypes)
										.build();
								}	// end of if (expander != null)
							}	// end of if (resources != null)
						}	// end of if (currentPlaylist != null)
					}	// end of if cancelled ... else ...
					
					// Checked before success, so a cancelled expansion is never published even if
					// build() returned a playlist.
					if (expander != null && expander.isCancelled()) {  // if cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// notify users of the CANCELLED EXPANSION:
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// notify users of the newly EXPANDED Playlist:
							Intent bIntent = new Intent();
							bIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so that receivers reading
							// getCurrentPlaylist() get the expanded playlist.
							setCurrentPlaylist(playlist);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bIntent);
						}
						// Saving follows the EXPANDED broadcast. The status then moves on to
						// SAVING and finally SAVED or ERROR_SAVING.
						if (saveMe) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}	// end of if (currentPlaylist == null) ... else ...
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist. If none is set, savePlaylist() reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Ok...we're already in a Worker thread,
				// so we can save it here...
				Playlist currentPlaylist = getCurrentPlaylist();
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
			
		}	// end of if (intent != null)
	}	// end of protected void onHandleIntent(Intent intent)

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because a CANCEL queued for onHandleIntent() would
			// wait until the running job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL; // cancel the running operation
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy(), which also cancels a running
				// expander.
				stopSelf();
			}
		}
		// super still queues this intent, so CANCEL also reaches onHandleIntent(), where it does
		// nothing.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}	// end of public int onStartCommand(Intent intent, int flags, int startId)

	
}	// end of public class Audio181763_PlaylistManager
