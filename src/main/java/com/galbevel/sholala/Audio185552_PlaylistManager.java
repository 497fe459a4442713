/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, choosing the work
 * from each intent's action. onHandleIntent sends loads to loadPlaylist, expands the current
 * playlist inline from four string-array resources, and sends saves to savePlaylist. Each step
 * records a PlaylistStatus through setStatus, which writes both the instance field and shared
 * preferences, so the static getStatus, isLoading, isSaving and isExpanding helpers can read it
 * from any Context. Results go out as CATEGORY_DEFAULT broadcasts, and failures and cancellations
 * go out through broadcastError with the status name. Cancel intents are acted on in
 * onStartCommand, before they reach the worker queue, by setting flags the worker checks.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in the
 * background.
 * <br /><br />
 * The manager's status is stored in shared preferences (see {@link #getStatus(android.content.Context)})
 * and error conditions are broadcast via {@link #ACTION_BROADCAST_ERROR}, so that receivers can
 * (re)initialise themselves with the manager's state.
 */
public class Audio185552_PlaylistManager extends IntentService {

	/** Action to load the {@link #currentPlaylist} from a file. */
	public static final String ACTION_LOAD = "com.galbevel.sholala.Audio185552.PlaylistManager.action.LOAD";

	/** Action to expand the {@link #currentPlaylist}. */
	public static final String ACTION_EXPAND = "com.galbevel.sholala.Audio185552.PlaylistManager.action.EXPAND";

	/** Action to save the {@link #currentPlaylist} to a file. */
	public static final String ACTION_SAVE = "com.galbevel.sholala.Audio185552.PlaylistManager.action.SAVE";

	/** Action to cancel loading or expanding; handled in {@link #onStartCommand(Intent, int, int)}. */
	public static final String ACTION_CANCEL = "com.galbevel.sholala.Audio185552.PlaylistManager.action.CANCEL";

	/** Broadcast action sent when a playlist has been saved. */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action sent when a playlist has been loaded. */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action sent when a playlist could not be loaded (e.g. stale or not found). */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action sent when a playlist has been expanded. */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action for errors and cancellations; extras contain the status. */
	public static final String ACTION_BROADCAST_ERROR = "com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.ERROR";

	/** Extra for how old a playlist file may be before it is treated as stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** One day. */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * File name read by load, expand-then-save and save, and echoed back in the saved, loaded,
	 * not-loaded and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.galbevel.sholala.PlaylistManager.extra.FILENAME";

	/**
	 * Id of the playlist, carried on expanded broadcasts and on errors raised while expanding.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.galbevel.sholala.PlaylistManager.extra.STATUS";

	/**
	 * Boolean; when true and the file name is not empty, the expanded playlist is saved to
	 * EXTRA_FILENAME right after the expanded broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource id of a string array used when expanding; the same holds for the titles,
	 * descriptions and track types extras.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SHARED_PREFERENCES_NAME = "com.galbevel.sholala.Audio185552.PlaylistManager";

	/**
	 * Key whose value is the name() of the latest PlaylistStatus.
	 */
	public static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance and by getCurrentPlaylist and setCurrentPlaylist.
	 * A successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Instance copy of the status; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio185552_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio185552_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the given file. Returns <code>null</code> if the file is missing, can't be
	 * read, the load was cancelled or failed, or the file is older than <code>maxAgeMillis</code>.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTimeMillis - playlistStore.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
					// limit and the file is STALE. A timestamp in the future gives a negative age
					// and is also STALE. A maxAgeMillis of 0 or less turns the check off.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				// A store that reports failure without throwing still ends as ERROR_LOADING. A
				// cancelled store leaves the LOADING status set by the caller, and null is
				// returned.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Reads the manager's current status from shared preferences. */
	static PlaylistStatus getStatus(final Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Without a stored value, UNKNOWN is returned.
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves the playlist to the given file and broadcasts the result. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty file name, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onStartCommand and onDestroy reach the store that is
			// saving.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Stores the status in this instance and in shared preferences. */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is already in preferences when
				// any broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the instance status, so the error carries whatever setStatus stored just before.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(final Context context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final Context context) {
		PlaylistStatus status = getStatus(context);
		// Also true while expanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final Context context) {
		PlaylistStatus status = getStatus(context);
		// Also true while expanding.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop unfinished loading and expanding, but let saving complete
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from the flag, the store or the expander turns the result into
					// CANCELLED_LOADING, whether or not a playlist was read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, also when the store reported failure without
							// throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared field, so a later change to currentPlaylist does not
				// affect this expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// These extras must be supplied: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and the later save then ends in
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist playlist;
					// A cancel seen before expansion starts returns early, without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist copies the owner and item class names and
								// the expand mode from the current playlist, then adds the four
								// arrays as tracks.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.itemClassName = playlistToExpand.itemClassName;
								expander.expandMode = playlistToExpand.expandMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast, so the
							// saved or error broadcast comes after it.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else {
				// cancelling is handled in onStartCommand()
				ACTION_CANCEL.equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, while the worker may be inside a load or expand; the volatile
		// fields make the flags visible to it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// super.onStartCommand still queues this intent, and onHandleIntent ignores the cancel
			// action.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
