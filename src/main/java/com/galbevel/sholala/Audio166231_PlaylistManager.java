/*
 * Loads, expands and saves playlists on the IntentService worker thread, one work intent at a
 * time, and reports each outcome by broadcast. Load and expand put their result in a static
 * current playlist, which the save action and other code read back. Each status change goes to a
 * volatile field and to private shared preferences, so getStatus and the is… helpers can report
 * progress from any Context, and the not-loaded and error broadcasts carry the status name. Cancel
 * intents are handled in onStartCommand on the main thread, where they set a flag and cancel the
 * live store or expander.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166231_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD   = "com.galbevel.sholala.Audio166231.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.galbevel.sholala.Audio166231.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.galbevel.sholala.Audio166231.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.galbevel.sholala.Audio166231.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED       = "com.galbevel.sholala.Audio166231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.galbevel.sholala.Audio166231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED     = "com.galbevel.sholala.Audio166231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED        = "com.galbevel.sholala.Audio166231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                 = "com.galbevel.sholala.Audio166231.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME                    = "com.galbevel.sholala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                      = "com.galbevel.sholala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID                = "com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID               = "com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID          = "com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                 = "com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS           = "com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_QUAL  = "com.galbevel.sholala.Audio166231.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; stays null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus                   status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore           loader;
	private volatile Playlist.PlaylistExpander        expander;
	/**
	 * Only ever set to true; a cancel also calls stopSelf, so a later start gets a new instance
	 * with the flag false.
	 */
	private volatile boolean                          cancelled;

	public Audio166231_PlaylistManager() {
		super("Audio166231_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Attempt to cancel the load/save/expand if in progress
		// (It may already have completed though)

		if (status != PlaylistStatus.SAVING
		 && loader != null
		 && (loader.isLoading() || loader.isSaving())) {
			// Because of the SAVING test above, a save in progress is left to finish.
			loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}

		if (expander != null
		 && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		if (workIntent != null) {

			final String action = workIntent.getAction();
			String       filename;
			Playlist     playlist;
			Intent       intent;
			boolean      saveAfterLoading;

			// Load playlist from a file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 86400000 ms, which is 24 hours.
				long maxAge = workIntent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				// A null or empty filename skips the load and gives ERROR_LOADING plus an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(
								filename, maxAge);
					// Cancellation is checked first, so even a playlist that did load is dropped
					// and reported with CANCELLED_LOADING.
					if (cancelled
					 || (loader   != null && loader.isCancelled())
					 || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers can
							// read it at once; status stays FRESH from loadPlaylist.
							setCurrentPlaylist(playlist);
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING (also when the store failed without throwing).
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			// Expand the current playlist from the given resource arrays
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					int filesResId        = workIntent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					int titlesResId       = workIntent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					filename         = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterLoading = (!"".equals(filename)
							&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Returning here skips the status checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and title, and the
							// lines below copy its other metadata, so the result keeps the same
							// identity with tracks taken from the four resource arrays.
							expander = new Playlist.PlaylistExpander(
									current.id,
									current.title);
							if (expander != null) {
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander exp = expander;
								exp.description = current.description;
								exp.category    = current.category;
								exp.ownerClassName = current.ownerClassName;
								exp.itemClassName = current.itemClassName;
								exp.expandMode = current.expandMode;
								exp.artwork     = current.artwork;
								playlist = exp
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// An expander cancelled during the build wins over a playlist it may still
					// have returned.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intent);
						}
						if (saveAfterLoading) {
							// Runs after the EXPANDED broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING.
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

			// Save the current playlist to a file
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current when this intent is handled; if that is null,
				// savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);

			// Cancel (any expansion/load/background-save operation)
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}

		}

	}

	/**
	 * Called on the main thread for every start, before the intent is queued, so a cancel can
	 * reach a store or expander that onHandleIntent is still running; the cancel intent is still
	 * passed on and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent,
								int flags,
								int startId) {

		// Process "cancel" commands here, so that we can get in and stop the
		// long-running onHandleIntent()method before it gets to them.
		if (intent != null
		 && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // so that the other methods can stop
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Returns a playlist only when the load succeeded and its saved timestamp is within maxAge;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename,
									long maxAge) {
		Playlist playlist      = null;
		long     now           = 0;
		long     age           = 0;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Age is measured from before the load starts. Example: a timestamp 1000 ms before
				// now gives age 1000, within the default 86400000, so FRESH.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as LOADING; a failed one
				// sets ERROR_LOADING below.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					age = (now - loader.timestamp);
					// maxAge of zero or less turns the age check off; a negative age, meaning a
					// timestamp later than now, counts as STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Checked after the branch above, so a failed store ends as ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	private void savePlaylist(Playlist playlist,
							String filename) {
		Intent intent;

		if (playlist != null
		 && filename != null
		 && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save store goes into the loader field so a cancel command can reach it;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, an empty or null filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void broadcastError(String filename,
								String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus stat) {
		this.status         = stat;
		// commit writes synchronously on the worker thread, so getStatus sees the new value as
		// soon as this returns.
		SharedPreferences p = getSharedPreferences(PREFS_QUAL, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PREF_STATUS, stat.name());
				e.commit();
			}
		}
	}

	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus  result = PlaylistStatus.UNKNOWN;
		SharedPreferences p    = context.getSharedPreferences(PREFS_QUAL, MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(Context context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving too.
	 */
	static boolean isLoading(Context context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(Context context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist for every caller, since the field is static.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
