/*
 * A background service that loads, expands and saves one shared playlist and reports each outcome
 * as a broadcast. Requests arrive as intents, and each intent's action picks load, expand, save or
 * cancel. The service handles them one at a time on a worker thread. A successful load or expand
 * replaces the static current playlist, which expand and save then work from. Each step records a
 * status in a field and in private shared preferences, so the static helpers can query progress
 * from any Context. A cancel intent is caught in onStartCommand on the main thread and sets flags
 * that the worker checks after loading or expanding.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169542_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and outlives any one of them within the
	 * process. It is set by a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set by this instance. It is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store for the load or save in progress, kept so that onStartCommand and onDestroy can set
	 * its cancel mode from the main thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel action in onStartCommand and never cleared, so later requests handled
	 * by the same instance also see it.
	 */
	private volatile boolean cancelled;
	
	public Audio169542_PlaylistManager() {
        super("Audio169542_PlaylistManager");
    }
	
	static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    }
	
	/**
	 * Returns UNKNOWN when setStatus has not stored anything yet. Otherwise it turns the stored
	 * enum constant name back into the constant with valueOf.
	 */
	static PlaylistStatus getStatus(Context context) {
    	
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.galbevel.sholala.Audio169542.PlaylistManager", MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
    		 
    		String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		
    		readStatus = PlaylistStatus.valueOf(statusStr);
    	}
    	
    	return readStatus;
    }
	
	 static boolean isExpanding(Context context) {
    	
    	PlaylistStatus status = Audio169542_PlaylistManager.getStatus(context);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }
	 
	static void setCurrentPlaylist(Playlist pl) {
    	
    	currentPlaylist = pl;
    }
	
	 /**
	  * Sets the status to STALE, FRESH, ERROR_LOADING or NOT_FOUND, and returns the playlist only
	  * when it is fresh. If the store reports cancellation without failure, no status is set here,
	  * the status stays LOADING, and null is returned.
	  */
	 private Playlist loadPlaylist(final String filename, final long maxAge) {
	    	
	    	Playlist pl = null;
	    	
	    	storage = new Playlist.PlaylistStore();
	    	
	    	if (storage != null) {
	    		try {
		    		
		    		// Time is taken before loading, so a slow load does not add to the measured
		    		// file age.
		    		final long nowMillisecs = System.currentTimeMillis();
	
		    		storage.load(this, filename);
		    		
		    		if (!(storage.isCancelled() || storage.hasFailed())) {
	
			    		// With the default one-day limit of 86,400,000 ms, a file stamped
			    		// 90,000,000 ms ago is stale and yields null. A timestamp in the future
			    		// gives a negative age and is also treated as stale.
			    		final long fileAge = nowMillisecs - storage.timestamp;
	
			    		// A non-positive maximum age accepts a playlist of any age
			    		if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
	
			    			setStatus(PlaylistStatus.STALE);
			    		}
			    		else {
			    			pl = storage.getPlaylist(this);
			    			setStatus(PlaylistStatus.FRESH);
			    		}
		    		}
		    		// A store that reports failure without throwing skips both branches above and
		    		// still ends as ERROR_LOADING.
		    		if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		catch(FileNotFoundException fnfe) {
	    			
	    			setStatus(PlaylistStatus.NOT_FOUND);
	    			
	    		} catch (IOException e) {
					
	    			e.printStackTrace();
	    			
	    			setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	}
	    	
	    	return pl;
	    }
	 
	 /**
	  * Expanding counts as loading here, and isSaving counts it as saving as well.
	  */
	 static boolean isLoading(Context context) {
	    	
	    	PlaylistStatus status = Audio169542_PlaylistManager.getStatus(context);
	    	
	    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	    }
	 
	 static boolean isSaving(Context context) {
	    	
	    	PlaylistStatus status = Audio169542_PlaylistManager.getStatus(context);
	    	
	    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	    }
	 
	 /**
	  * Needs a non-null playlist and a non-empty file name; otherwise it ends as ERROR_SAVING with
	  * an error broadcast. On success, the status becomes SAVED and a saved broadcast carries the
	  * file name.
	  */
	 private void savePlaylist(Playlist pl, String fileName) {
	    	
	    	boolean errorSaving = false;
	    	
	    	if (pl != null && fileName != null && !"".equals(fileName)) {
	    		
	    		setStatus(PlaylistStatus.SAVING);
	    		    		
	    		storage = new Playlist.PlaylistStore(pl);
	    		
	    		if (storage == null) {
	    			
	    		}
	    		else {
	    			try {
	    				
	    				storage.save(this, fileName);
	    				
	    				setStatus(PlaylistStatus.SAVED);
	    				
	    				Intent i = new Intent();
	    				i.setAction(INTENT_ACTION_PLAYLIST_SAVED); 
	    				i.addCategory(Intent.CATEGORY_DEFAULT);
	    				i.putExtra(INTENT_EXTRA_FILENAME, fileName);
	    				sendBroadcast(i);	    		    									
	    			}
		    		catch(IOException ioe) {
		    			
		    			ioe.printStackTrace();
		    			
		    			errorSaving = true;
		    		}
	    		}
	    	}
	    	else 
	    		errorSaving = true;
	    	
	    	if (errorSaving) {
	    		
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		
	    		// Only the file name is attached, because a save failure has no playlist id to
	    		// report.
	    		broadcastError(fileName, null);
	    	}
	    }
	 
	 /**
	  * Updates the field first, then persists the constant name. The commit call writes
	  * synchronously, so a getStatus call made right afterwards sees the new value.
	  */
	 private void setStatus(PlaylistStatus s) {

    	status = s;

    	SharedPreferences prefs = this.getSharedPreferences("com.galbevel.sholala.Audio169542.PlaylistManager", MODE_PRIVATE);

    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name());
    			prefsEditor.commit();
    		}
    	}
    }
	 
	 /**
	  * Reads the status field for its extra, so callers must call setStatus before this. File name
	  * and playlist id extras are added only when they are non-null.
	  */
	 private void broadcastError(final String fileName, final String playlistId) {

	    	Intent i = new Intent();
	    	i.setAction(INTENT_ACTION_ERROR);
	    	i.addCategory(Intent.CATEGORY_DEFAULT); 
	    	i.putExtra(INTENT_EXTRA_STATUS, status.name());
	    	if (fileName != null ) i.putExtra(INTENT_EXTRA_FILENAME, fileName);
	    	if (playlistId != null ) i.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
	    	
	    	sendBroadcast(i);
	    }
	
	@Override
    public void onCreate() {
    	
    	super.onCreate();
    }
	
	/**
	 * While the status is SAVING, the store is left running so the save can finish. A load still
	 * in progress is cancelled instead, and so is an expander that is running or pending.
	 */
	@Override
    public void onDestroy() {
    	
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
	
	/**
	 * Runs on the worker thread and handles one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default limit, 1000 * 60 * 60 * 24, is 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// The expander check can also match an expander left over from an earlier
					// expand request on this instance.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);	
					}
					else {

						if (playlist != null) {

							if (playlist != null) {

								Intent i = new Intent();
								i.setAction(INTENT_ACTION_PLAYLIST_LOADED); 
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a fresh, uncancelled
								// load.
								currentPlaylist = playlist;
								i.putExtra(INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else {

							// The status extra tells receivers why nothing was loaded, for example
							// STALE or NOT_FOUND.
							Intent i = new Intent();
							i.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED); 
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(INTENT_EXTRA_STATUS, status.name());
							i.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);	
				}				    	

			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the current playlist. If no load or expand has succeeded in
				// this process, the request ends as ERROR_EXPANDING with neither a file name nor
				// an id attached.
				final Playlist pl = getCurrentPlaylist();

				if (pl != null) {

					final String playlistId = pl.id;

					// The four ids name string-array resources that are read below and passed to
					// the expander as parallel arrays.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = "";
					boolean saveAfterExpanding = false;
					
					fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
								
					// Saving after expansion is considered only when a non-empty file name was
					// given.
					if (!"".equals(fileName)) {
						
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedPlaylist = null;

					// A cancel seen before any work starts ends the request right away.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;

					}
					else {

						if (pl != null) {

							final Resources resources = this.getResources();
																					
							if (resources != null) {

								// The expander starts from the current playlist's id and title and
								// copies its other metadata. addTracks then takes the four arrays,
								// and build produces the expanded playlist.
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null) {
									final String[] filesArray = resources.getStringArray(filesResId);
									final String[] titlesArray = resources.getStringArray(titlesResId);
									final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

									expander.description = pl.description;
									expander.artwork = pl.artwork;
									expander.author = pl.author;
									expander.link = pl.link;
									expander.ownerClassName = pl.ownerClassName;
									expander.itemClassName = pl.itemClassName;
									expander.expandMode = pl.expandMode;
																		
									expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

								}
							}	
						}
					}
					
					// Cancellation takes precedence over any result the expander produced.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);	
					}
					else {
						if (expandedPlaylist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {

								final Intent i = new Intent();
								i.setAction(INTENT_ACTION_PLAYLIST_EXPANDED); 
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see the expanded one.
								currentPlaylist = expandedPlaylist;
								i.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(i);
							}
							
							// Runs on the same thread after the expanded broadcast, so the status
							// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}				    	

			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(INTENT_EXTRA_FILENAME));	

			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier request. stopSelf leads to onDestroy, which cancels again.
	 * The cancel intent still goes to super and is queued, and onHandleIntent ignores it there.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;

                if (storage != null) {
                    storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Request actions accepted by onHandleIntent and onStartCommand.
	 */
	public static final String          ACTION_EXPAND                     = "com.galbevel.sholala.Audio169542.PlaylistManager.action.EXPAND";
	public static final String          ACTION_SAVE                       = "com.galbevel.sholala.Audio169542.PlaylistManager.action.SAVE";
	public static final String          ACTION_LOAD                       = "com.galbevel.sholala.Audio169542.PlaylistManager.action.LOAD";
	public static final String          ACTION_CANCEL                     = "com.galbevel.sholala.Audio169542.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names do.
	 */
	public static final String          INTENT_EXTRA_PLAYLIST_ID             = "com.galbevel.sholala.PlaylistManager.extra.PLAYLIST_ID";
    public static final String          INTENT_EXTRA_STATUS                 = "com.galbevel.sholala.PlaylistManager.extra.STATUS";
    public static final String          INTENT_EXTRA_FILENAME               = "com.galbevel.sholala.PlaylistManager.extra.FILENAME";
    public static final String          INTENT_EXTRA_FILES_RES_ID           = "com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID";
    public static final String          INTENT_EXTRA_TITLES_RES_ID          = "com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID";
    public static final String          INTENT_EXTRA_DESCRIPTIONS_RES_ID    = "com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String          INTENT_EXTRA_TRACK_TYPES_RES_ID     = "com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String          INTENT_EXTRA_MAX_AGE_MILLISECONDS   = "com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String          INTENT_EXTRA_SAVE_AFTER_EXPANDING   = "com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions, each sent with the default category.
	 */
	public static final String          INTENT_ACTION_PLAYLIST_EXPANDED   = "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String          INTENT_ACTION_PLAYLIST_SAVED   = "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String          INTENT_ACTION_PLAYLIST_LOADED   = "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String          INTENT_ACTION_PLAYLIST_NOT_LOADED   = "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String          INTENT_ACTION_ERROR               = "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.ERROR";
}
