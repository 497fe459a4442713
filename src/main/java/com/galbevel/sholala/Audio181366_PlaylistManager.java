/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and records each step
 * as a status in private SharedPreferences and in broadcasts. onHandleIntent routes each action:
 * LOAD reads a file through Playlist.PlaylistStore and rejects stale data, EXPAND rebuilds the
 * current playlist from string-array resources through Playlist.PlaylistExpander and can then save
 * it, and SAVE writes the current playlist out. The result lives in a static field that outlives
 * each service instance and is read by later SAVE and EXPAND requests. CANCEL acts in
 * onStartCommand on the main thread, flagging any store or expander still at work, while the
 * static helpers let other components read the saved status.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio181366_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also copies it to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel a load or save from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist loaded by one service instance is still there for the next instance in
	 * the same process.
	 */
	private static Playlist currentPlaylist;

	public Audio181366_PlaylistManager() {
		super("Audio181366_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus called after this returns sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.galbevel.sholala.Audio181366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set just before the call, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh, otherwise null. For example,
	 * with the default maxAge of 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000, so
	 * the status becomes STALE and null is returned. A maxAge of zero or less turns off the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// The new store is published before load so that a CANCEL arriving mid-load can reach it.
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// Taken before loading, so the time the load takes is not added to the age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// On cancel the status is left as set by the caller and null is returned; a
				// failure sets ERROR_LOADING.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long age = now - playlistStore.timestamp;
						// A negative age means a timestamp in the future, and it is treated as
						// stale.
						if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
				// Checked even after a cancel, so a failed load always ends with ERROR_LOADING.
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

	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is left out of the error broadcast, but an empty one is still sent.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store wraps the playlist and is kept in the field so that a cancel can reach it.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store's write is allowed to finish; in any other state a
		// running load or save is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if ("com.galbevel.sholala.Audio181366.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back. The expander here is
					// whatever an earlier EXPAND left in the field.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status extra tells why nothing loaded, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.galbevel.sholala.Audio181366.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				String oldPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveFilename = "";
				boolean saveExpandedPlaylist = false;
				if (playlist != null) {
					oldPlaylistId = playlist.id;
					filesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
					// getStringExtra may return null, and "".equals(null) is false, so a missing
					// filename with the save flag set goes on to savePlaylist, which reports
					// ERROR_SAVING.
					saveExpandedPlaylist = (!"".equals(saveFilename) &&
							intent.getBooleanExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrives before the expander exists ends the request here, with
					// the old id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Each of the four id extras must name a string-array resource,
								// because getStringArray throws Resources.NotFoundException for an
								// id that does not.
								String[] dirs = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and title go to the constructor, and these fields carry
								// the rest of the original's metadata into the rebuilt playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								playlistExpander.itemClassName = playlist.itemClassName;
								playlistExpander.expandMode = playlist.expandMode;
								// addTracks returns the expander, so build turns the four arrays
								// into a new Playlist.
								playlist = playlistExpander.addTracks(dirs, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expansion wins over any result, so the shared playlist is
					// left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, and the
							// optional save runs only after the broadcast has gone out.
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are
					// omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galbevel.sholala.Audio181366.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.galbevel.sholala.Audio181366.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL gets here only after onStartCommand has already acted on it, so nothing
				// is left to do.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galbevel.sholala.Audio181366.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the store and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.galbevel.sholala.Audio181366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoading(Context context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(Context context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSaving(Context context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, because an expansion may end with a save.
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Within this class it is set only after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
