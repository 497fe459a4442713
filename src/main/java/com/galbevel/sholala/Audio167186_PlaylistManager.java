package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread; status goes to SharedPreferences so the static
 * checks below can read it without a service instance.
 */
public class Audio167186_PlaylistManager extends IntentService {

	/**
	 * Static so a playlist set by LOAD or EXPAND is still there for a later SAVE or EXPAND, even
	 * in a new service instance.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile boolean cancelled;


	public Audio167186_PlaylistManager() {
		super("Audio167186_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio167186_PlaylistManager.playlist = playlist;
	}

	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Absent key means UNKNOWN; setStatus only writes enum names, so valueOf gets one of them.
		SharedPreferences prefs = context.getSharedPreferences("com.galbevel.sholala.Audio167186.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(Context context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(Context context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(Context context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads only (does not expand) the playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stays null when the file is stale, missing, unreadable, cancelled or failed; the status
		// tells which.
		Playlist loadedPlaylist = null;
		// Kept in the field so onDestroy and a CANCEL in onStartCommand can reach this load.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// load saved playlist file
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(Audio167186_PlaylistManager.this, filename);

				// A cancelled load sets no status here, so it stays LOADING and the caller checks
				// isCancelled. A failed one sets ERROR_LOADING below.
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					// got a valid playlist file, check whether it has expired
					long elapsedTimeMillis = nowMillis - playlistLoader.timestamp;
					// a maxAgeMillis of 0 or less means the file never expires, any other value
					// is the maximum amount of time that the file may have been alive
					// before it is declared stale
					if ((maxAgeMillis > 0) && ((elapsedTimeMillis < 0) || (elapsedTimeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(Audio167186_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException all leave this null and end
		// in ERROR_SAVING.
		Playlist savedPlaylist = null;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Status is SAVING first so onDestroy leaves this store alone.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Audio167186_PlaylistManager.this, filename);
				savedPlaylist = playlist;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.galbevel.sholala.Audio167186.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (savedPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcastError, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.galbevel.sholala.Audio167186.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes before returning, so getStatus sees the new value by the time the
				// broadcast goes out.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galbevel.sholala.Audio167186.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a load that is still in progress; a save is left alone
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}
		// Cancel an expansion that is still in progress
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * Only one intent is carried out at a time, no other intent is serviced until the current one
	 * is cancelled or completed.
	 */
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.galbevel.sholala.Audio167186.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
				// default max age of one day
				final long maxAgeMillis = intent.getLongExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {

					// This could take a moment, block here
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because a CANCEL can arrive while it blocks.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != loadedPlaylist) {
						if (loadedPlaylist != null) {
							// Broadcast updated playlist to any registered broadcast receivers
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galbevel.sholala.Audio167186.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getPlaylist get the
							// new playlist.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Tell listeners that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.galbevel.sholala.Audio167186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING, also when the loader failed
						// without an exception.
						broadcastIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.galbevel.sholala.Audio167186.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever LOAD, EXPAND or setPlaylist last stored.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					// Keep the ID of the playlist being expanded for the broadcasts below
					final String oldPlaylistId = basePlaylist.id;
					// All four array ids must be passed; the default 0 names no resource.
					final int filesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedFilename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test, and the later save then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savedFilename)) && (intent.getBooleanExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist workingPlaylist = null;
					// cancelled is never set back to false, so later intents in this instance also
					// report cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						// Don't bother if not there to work on
						if (null != basePlaylist) {
							Resources resources = getResources();
							if (null != resources) {
								playlistExpander = (new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title));
								if (playlistExpander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] typesArray = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.ownerClassName = basePlaylist.ownerClassName;
									expander.itemClassName = basePlaylist.itemClassName;
									expander.expandMode = basePlaylist.expandMode;
									// This could take a moment, block here
									workingPlaylist = expander
											.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
											.build();
								}
							}
						}
					}
					// A cancelled expansion drops its result and keeps the stored playlist.
					if (((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (null != workingPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast updated playlist to any registered broadcast receivers
						if (workingPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galbevel.sholala.Audio167186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(workingPlaylist);
							broadcastIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// If a filename for saving exists for this playlist, and a request was made to save
						// it to that file, go ahead and do that.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast; status then becomes SAVED or
							// ERROR_SAVING.
							savePlaylist(workingPlaylist, savedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// There's no playlist to expand but the work was asked for
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galbevel.sholala.Audio167186.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME");
				// With no stored playlist this reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.galbevel.sholala.Audio167186.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is done in onStartCommand(), nothing is left to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Cancel right away instead of waiting for the queued intent to be handled
			if ("com.galbevel.sholala.Audio167186.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here on the main thread because onHandleIntent would only see CANCEL
				// after the current intent finishes.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call also queues CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
