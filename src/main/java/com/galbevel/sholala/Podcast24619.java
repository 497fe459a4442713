/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService and handles downloads through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or, when expandable, obtained from
 * Podcast24619_PlaylistManager. The manager is started with LOAD, EXPAND or SAVE intents, answers
 * by broadcast, and hands the list over through its static current-playlist slot. onStart binds
 * both services and registers four broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters in turn, so the two must stay paired. Context menu and toolbar actions become
 * service intents, cache calls, or the permission steps needed to set an episode as a ringtone,
 * notification or alarm sound, while a CacheUpdateTask reconciles cache entries with what the
 * audio service is playing.
 */
package com.galbevel.sholala;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click, item-click, context-menu and service listener, and
 * updateAdapter passes it three times to the AdapterListeners constructor.
 */
public class Podcast24619 extends AndromoActivity
		implements
		View.OnClickListener,
		AdapterListeners.ItemClickListener,
		AdapterListeners.ContextMenuListener,
		PlaylistAdapter.ServiceEventListener,
		PlaylistAdapter.ServiceStateListener {

	/**
	 * Shared by every instance; when false, onCreateContextMenu leaves out the download-and-play
	 * and download entries.
	 */
	private static boolean allowDownloadActions = true;
	/**
	 * One static checker serves isParentReachable for all instances of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Null until the bind completes and again after onDestroy, so callers guard on it before
	 * sending intents to the service's class.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the result of get() is checked for
			// null before it is used below.
			Podcast24619.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Podcast24619.this.audioServiceBound = true;
			// An empty service playlist takes this screen's list, so the next play command works
			// on it.
			if (Podcast24619.this.playlist != null && Podcast24619.this.audioService != null) {
				Playlist current = Podcast24619.this.audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					Podcast24619.this.audioService.setPlaylist(Podcast24619.this.playlist);
					Podcast24619.this.audioService.playerType = 2;
					Podcast24619.this.audioService.setAutoPlay(true);
				} else if (Podcast24619.this.playlist.isSamePlaylist(current)) {
					Podcast24619.this.playlist = current;
					Podcast24619.this.audioService.playerType = 2;
					Podcast24619.this.audioService.setAutoPlay(true);
					AdapterListeners adapter = (AdapterListeners)Podcast24619.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}

				// Each connection starts a fresh cache reconciliation, now that cache entries can
				// be compared with what the service plays.
				Podcast24619.this.cacheUpdateTask = Podcast24619.this.new CacheUpdateTask();
				if (Podcast24619.this.cacheUpdateTask != null) {
					Podcast24619.this.cacheUpdateTask.execute(new Void[0]);
				}

				// A pending auto play starts the first track once a service is available, and the
				// flag is cleared so it happens once.
				if (Podcast24619.this.autoPlayPending) {
					Podcast24619.this.playTrack(0);
					Podcast24619.this.autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can decide again whether the
			// go-to-current-track item is visible.
			Podcast24619.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here; the service reference stays until onDestroy.
			Podcast24619.this.audioServiceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioServiceBound = false;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast mirrors the audio connection: the binder hands back a reference to the
			// running cache service.
			Podcast24619.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Podcast24619.this.cacheServiceBound = true;
			// Asks the cache service to load this screen's cache file; AudioCacheServiceReceiver
			// matches its LOADED broadcast by the same file name and starts another cache update.
			Podcast24619.this.audioCacheService.queueCacheFile("Podcast24619_cache.dat");
			// Auto play is turned on again only when the service is already playing this screen's
			// playlist.
			if (Podcast24619.this.audioService != null && Podcast24619.this.playlist != null
					&& Podcast24619.this.playlist.isSamePlaylist(Podcast24619.this.audioService.getPlaylist())) {
				Podcast24619.this.audioService.setAutoPlay(true);
			}

			// The adapter reads cache status for each row, so it receives the service as soon as
			// the bind completes.
			AdapterListeners adapter = (AdapterListeners)Podcast24619.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(Podcast24619.this.audioCacheService);
			}
			Podcast24619.this.cacheUpdateTask = Podcast24619.this.new CacheUpdateTask();
			if (Podcast24619.this.cacheUpdateTask != null) {
				Podcast24619.this.cacheUpdateTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Taking the service away from the adapter keeps rows from querying a disconnected
			// service.
			Podcast24619.this.cacheServiceBound = false;
			Podcast24619.this.audioCache = null;
			AdapterListeners adapter = (AdapterListeners)Podcast24619.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Set when bindService is called for the cache service, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a bind that is pending.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCache audioCache;
	/**
	 * Latest reconciliation task, replaced on each service connection and on the cache LOADED
	 * broadcast, and cancelled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved as TrackInfoScrollY and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the five sections of the track info dialog; a null or empty value hides that
	 * section's heading, rule and text. Each one is saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows; it is saved as GettingTrackInfo so
	 * the fetch can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelling dialog 3 or destroying the activity cancels it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared with a live item's uri by isNewHtml; a match makes the info dialog skip the stream
	 * lookup. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 until onCreate looks up this activity's index; the share fallbacks pass it to
	 * ActivityNames.getTitle.
	 */
	int activityIndex = -1;
	/**
	 * Pending sound type (1 ringtone, 2 notification, 3 alarm) and list position of a sound
	 * request; -1 in both means none is pending. They carry the request across the write-settings
	 * screen and the permission prompt.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused so quick repeat toggles replace the shown text rather than queueing several toasts.
	 */
	private Toast repeatToast = null;

	/**
	 * True when the track resources describe a list that must go through the playlist manager;
	 * saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter update may start track 0, and the flag is
	 * then cleared.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The screen's list; replaced by the manager's list on LOADED or EXPANDED broadcasts, or by
	 * the service's instance when both hold the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text written by setStatusText, saved as StatusText and shown again when the activity is
	 * recreated.
	 */
	private String statusText;
	/**
	 * Together with ringtoneAllowed, these gate context menu groups 2, 3 and 1 in
	 * onContextItemSelected; they start false.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean timeVisible = false;
	/**
	 * Both views are looked up lazily by setCurrentTimeText and setStatusText, and the title view
	 * is cleared in onStop and playTrack so a fresh lookup follows.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * applies it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshProgressPending;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel clear it, and it
	 * is saved so the dialog's content is restored.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	/**
	 * Null unless onCreateOptionsMenu kept the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set once a bind is requested and reset only in onStop; bindAudioService skips binding while
	 * it is set, and onStop unbinds when it or audioServiceBound is set.
	 */
	private boolean audioServiceStarting = false;

	private int toolbarColor;
	private int lastRotation = -1;
	private int unusedFlagsA = -536870913;
	private int unusedFlagsB = -536870913;
	private boolean ringtoneAllowed = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists
	 * and saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * shareAllowed gates the context menu share entry, and shareMenuVisible decides whether the
	 * toolbar share item stays.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Created with the activity on its thread, so showTrackInfo and the info fallbacks post their
	 * dialog work there.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time text on each tick.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// timeVisible gives the state for this tick and is then flipped, so consecutive runs
			// alternate between VISIBLE and INVISIBLE.
			if (Podcast24619.this.timeCurrentView != null) {
				if (Podcast24619.this.timeVisible) {
					Podcast24619.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Podcast24619.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Podcast24619.this.timeVisible = !Podcast24619.this.timeVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time text, then reposts itself one
	 * second later while the service is playing; once playback stops it ends without reposting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast24619.this.audioService != null) {
				if (Podcast24619.this.seekBar != null) {
					int position = Podcast24619.this.audioService.getPosition();
					// A position of -1 means there is none; the bar still receives -1, but the
					// time reads 0:00.
					if (position != -1) {
						Podcast24619.this.seekBar.setProgress(position);
						Podcast24619.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Podcast24619.this.seekBar.setProgress(position);
						Podcast24619.this.setCurrentTimeText("0:00");
					}
					if (Podcast24619.this.audioService.isPlaying()) {
						Podcast24619.this.seekBar.postDelayed(Podcast24619.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: its title, then artist, album and date in parentheses, then
	 * its uri, all wrapped in the listening_to string. For example, title Ep 1 with artist Ann, no
	 * album and a date gives Ep 1 (Ann, short date) followed by the uri. With no title only the
	 * uri is used, and a null item leaves the argument empty.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String date = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}

						if (hasDate) {
							// DateParser.parse reads the stored pubDate text, and formatDateTime
							// prints it as an abbreviated date with no time.
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						// Without an artist the album leads, and the date follows after a comma
						// only when an album came before it; a date alone stands inside the
						// parentheses by itself.
						String ds;
						if (hasAlbum) {
							trackTitle = trackTitle + album;
							if (hasDate) {
								ds = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								trackTitle = trackTitle + ", " + ds;
							}
						} else if (hasDate) {
							ds = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							trackTitle = trackTitle + ds;
						}
					}

					trackTitle = trackTitle + ")";
				}

				if (trackTitle.length() > 0) {
					trackTitle = trackTitle + " ";
				}

				trackTitle = trackTitle + item.uri;
			} else {
				trackTitle = item.uri;
				// An item with neither title nor uri gives an empty argument to listening_to.
				if (trackTitle == null || !(trackTitle.length() > 0)) {
					trackTitle = "";
				}
			}
		}

		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	/**
	 * Storage step of setting a sound: it records the request, then asks for
	 * WRITE_EXTERNAL_STORAGE, first showing the rationale dialog when the platform asks for one.
	 * When the permission is already held it acts at once and clears the pending request.
	 */
	private void requestSaveFilePermission(int soundType, int trackIndex) {
		this.permissionRequestCode = soundType;
		this.permissionRequestIndex = trackIndex;
		// checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// which is -1 for the positive button and -2 for the negative one; only
						// the positive button goes on to the system prompt, using the sound type
						// as the request code that onRequestPermissionsResult switches on.
						switch(which) {
							case -2:
								Podcast24619.this.permissionRequestCode = -1;
								Podcast24619.this.permissionRequestIndex = -1;
								break;
							case -1:
								ActivityCompat.requestPermissions(Podcast24619.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24619.this.permissionRequestCode);
								break;
							default:
								Podcast24619.this.permissionRequestCode = -1;
								Podcast24619.this.permissionRequestIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Podcast24619.this.permissionRequestCode = -1;
						Podcast24619.this.permissionRequestIndex = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown directly; the pending fields stay
				// set for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} else {
			// Types 1 and 2 pass through and 3 becomes 4, because setAsSound and soundTypeName
			// take RingtoneManager constants, where TYPE_ALARM is 4.
			switch(soundType) {
				case 1:
					this.setAsSound(trackIndex, 1);
					break;
				case 2:
					this.setAsSound(trackIndex, 2);
					break;
				case 3:
					this.setAsSound(trackIndex, 4);
			}

			this.permissionRequestCode = -1;
			this.permissionRequestIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager to read Podcast24619_playlist.json with a maximum age in
	 * milliseconds (86400000 is one day); PlaylistManagerReceiver handles the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast that answers it.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.galbevel.sholala.Podcast24619.PlaylistManager.action.LOAD", null, this, Podcast24619_PlaylistManager.class);
		loadIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Podcast24619_playlist.json");
		loadIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast24619_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The task and the item whose info it fetched are done with. */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/** The track info fields are set: the dialog shows them from the top. */
	void refreshTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/** Drops the last track info dialog, so that the next one is built afresh. */
	void resetTrackInfoMenuItem() {
		this.removeDialog(2);
	}

	/**
	 * Receives the fetched result for pendingItem, clears the fetch state at once, then on the
	 * handler replaces the progress dialog with the info dialog. A real track adds its title under
	 * the item title and a five-line stream status block; a null or empty track leaves only the
	 * item title.
	 */
	void showTrackInfo(final AudioItem pendingItem, final ResolvedTrack track) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast24619.this.removeDialog(3);
					// empty() is compared by identity, so only that shared instance counts as no
					// result.
					if (track != null && track != ResolvedTrack.empty()) {
						String newline = System.getProperty("line.separator");
						if (track.getTitle().length() > 0) {
							Podcast24619.this.trackInfoTitle = pendingItem.title + newline + newline + track.getTitle();
						} else {
							Podcast24619.this.trackInfoTitle = pendingItem.title;
						}

						// Online or offline, current and unique listeners, peak listeners, maximum
						// listeners and bitrate, one per line.
						Podcast24619.this.trackInfoShoutcast = (track.online != 0 ? Podcast24619.this.getString(R.string.metadata_status_online) : Podcast24619.this.getString(R.string.metadata_status_offline)) + newline + Podcast24619.this.getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline + Podcast24619.this.getString(R.string.metadata_peak_listeners, track.peakListeners) + newline + Podcast24619.this.getString(R.string.metadata_max_listeners, track.maxListeners) + newline + Podcast24619.this.getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						Podcast24619.this.trackInfoTitle = pendingItem.title;
						Podcast24619.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked here, which hides those sections in
					// onPrepareDialog.
					Podcast24619.this.trackInfoArtist = "";
					Podcast24619.this.trackInfoAlbum = "";
					Podcast24619.this.trackInfoYear = "";
					Podcast24619.this.trackInfoDescription = pendingItem.description;
					Podcast24619.this.trackInfoScrollY = 0;
					Podcast24619.this.showingTrackInfo = true;
					Podcast24619.this.showDialog(2);
					Podcast24619.this.isNewHtml(pendingItem.uri);
				}
			});
		}

	}

	/**
	 * Applies the mode to the service and the local list and stores it as REPEAT_MODE in the
	 * shared SoundBoardActivity preferences that getRepeatMode reads. The description is toasted
	 * only when non-empty; the menu picks pass null and show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences sp = this.getSharedPreferences("com.galbevel.sholala.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			if (this.repeatToast == null) {
				this.repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.repeatToast != null) {
				this.repeatToast.setText(description);
				this.repeatToast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelListener
	 * covers a cancel such as the back key.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.yes, okListener).setNegativeButton(R.string.no, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and the service's file path
	 * for that uri exists on disk.
	 */
	private boolean cacheFileExists(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null value other than lastBadHtml; while lastBadHtml is null, each non-null
	 * value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Settings step, used when the app may not write system settings: it records the request and,
	 * on yes, opens this package's write-settings screen with request code 50, which
	 * onActivityResult picks up to continue with the storage step.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		this.permissionRequestCode = soundType;
		this.permissionRequestIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case -2:
						Podcast24619.this.permissionRequestCode = -1;
						Podcast24619.this.permissionRequestIndex = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galbevel.sholala"));
						Podcast24619.this.startActivityForResult(intent, 50);
						break;
					default:
						Podcast24619.this.permissionRequestCode = -1;
						Podcast24619.this.permissionRequestIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Podcast24619.this.permissionRequestCode = -1;
				Podcast24619.this.permissionRequestIndex = -1;
			}
		});
	}

	// Keeps the service's playlist in step with a newly loaded or expanded one.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				// When the service's list differs from the local one and is not the same playlist
				// as the new one, the service keeps its own list and the method returns early.
				if (!audioPlaylist.isEqualTo(this.playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when the item at it matches the
					// service's current item; otherwise that current item is looked up in the new
					// list, first as an item and then by uri, with -1 when the service has none.
					int serviceTrack = audioPlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(serviceTrack),
							this.audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = this.audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							serviceTrack = newPlaylist.indexOf(serviceAudioItem);
							if (serviceTrack == -1) {
								serviceTrack = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}

					// An index that is not valid in the new list leaves the new list's current
					// index alone.
					if (newPlaylist.isValidIndex(serviceTrack)) {
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}

				// The new list takes the service's playback state so rows show it.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// Also reached when the service had no list, so the service adopts the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	private void setStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Starts the item at position: it moves the local cursor, checks that the adapter's list has
	 * an item there, hands the local list to the service and sends a play intent with the track
	 * index. A stored cache progress of zero or more is sent as SEEK_TO, so playback resumes where
	 * it left off. If the service is not bound yet, it binds with the same intent.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AdapterListeners adapter = (AdapterListeners)this.recyclerView.getAdapter();
		AudioItem adapterItem;
		if (adapter != null) {
			adapterItem = null;
			if (adapter.playlist != null) {
				adapterItem = (AudioItem)adapter.playlist.getItem(position);
			}
		} else {
			adapterItem = null;
		}

		if (adapterItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setAutoPlay(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", position);
			if (this.audioCacheService != null) {
				int seekPosition = this.audioCacheService.getProgress(adapterItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.galbevel.sholala.extra.SEEK_TO", seekPosition);
				}
			}

			this.startService(intent);
			// Cleared so the next setStatusText looks the title view up again.
			this.trackTitleView = null;
			if (!this.audioServiceBound) {
				this.audioServiceStarting = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * Final step of setting a sound: it needs mounted external storage, a list, a valid index and
	 * a non-live item, and the ringtone type also needs a phone radio. On success it hands the
	 * item, the playlist folder and the type to SetRingtoneService; each failure shows a toast
	 * instead.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist current = this.playlist;
			if (current != null) {
				AudioItem item = null;
				if (current.isValidIndex(trackIndex)) {
					item = (AudioItem)current.getItem(trackIndex);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as
						// on devices without a cellular radio, blocks ringtones.
						boolean phoneEnabled = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!phoneEnabled && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps RingtoneManager types 1, 2 and 4 to display names; any other value, such as the group
	 * code 3, throws IllegalArgumentException, so callers must pass the mapped type.
	 */
	private String soundTypeName(int soundType) {
		String name;
		switch(soundType) {
			case 1:
				name = this.getString(R.string.ringtone);
				break;
			case 2:
				name = this.getString(R.string.notification_sound);
				break;
			case 4:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion: a playlist built without resource arrays, carrying the key, manual
	 * expand mode, current order and class names, is put in the manager's slot, and the EXPAND
	 * intent names the resource arrays and asks for a save afterwards. The spinner shown here is
	 * hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.galbevel.sholala.Podcast24619.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24619_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Podcast24619/podcast_playlist_638823_647135_24619";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		playlistExpander.shuffleMode = this.getPlaybackOrder();
		// Repeat is OFF here; the stored mode is applied when the expanded list reaches
		// PlaylistManagerReceiver.
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "com.galbevel.sholala.Podcast24619_Episode";
		playlistExpander.ownerClassName = this.getClass().getName();
		Podcast24619_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24619_track_files);
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24619_track_titles);
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24619_track_descriptions);
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24619_track_types);
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Podcast24619_playlist.json");
		expandIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later passes it the current list and cache service,
	 * scrolls back to the position saved by saveListState, and handles a pending auto play.
	 */
	private void updateAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AdapterListeners(this, this, this, this.playlist, this.audioCacheService));
			} else {
				AdapterListeners adapter = (AdapterListeners)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					// A null cache service is not passed here, so the adapter keeps the one it
					// had; onStop and onServiceDisconnected are where it is cleared.
					if (this.audioCacheService != null) {
						adapter.setCacheService(this.audioCacheService);
					}
				}
			}

			SharedPreferences sp = this.getPreferences(0);
			if (sp != null) {
				// listIndex is written by saveListState; 0 scrolls to the top when nothing is
				// stored.
				int listPosition = sp.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listPosition);
				}
			}

			if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.isSamePlaylist(serviceList);
				// && binds before ||, so play starts when the service is stopped, or when it is
				// paused on a different playlist. Paused on this list, or playing, leaves it
				// alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}

				this.autoPlayPending = false;
			}
		}

	}

	/**
	 * True when a service and a local list exist and the service holds the same playlist; the
	 * playback state itself is not checked.
	 */
	private boolean isPlaylistPlaying() {
		boolean roomToListen = true;
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
			roomToListen = false;
		}
		return roomToListen;
	}

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the local list's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences sp = this.getSharedPreferences("com.galbevel.sholala.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("PLAYLIST_MODE")) {
			ret = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (ret == null) {
			if (this.playlist != null) {
				ret = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				ret = this.audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/** Applies the order to the local playlist, shuffling it for SHUFFLE, and stores it. */
	private void setPlaybackOrder(Playlist.ShuffleMode order) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
			this.updateAdapter();
		}
		// The order is stored even when no list exists yet, so the next build picks it up through
		// getPlaybackOrder.
		this.getSharedPreferences("com.galbevel.sholala.SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", order.name()).commit();
	}

	/** The stored REPEAT_MODE; OFF when none is stored. */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = this.getSharedPreferences("com.galbevel.sholala.SoundBoardActivity", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant.
		return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Writes the first fully visible row, and with a list also its playback state name and current
	 * index, to this activity's own preferences. It runs on pause and before a refresh, and does
	 * nothing before the layout manager exists.
	 */
	private void saveListState() {
		int listPosition;
		int firstVisible;
		int currentTrack;
		if (this.layoutManager != null) {
			listPosition = 0;
			// -1 means no row is fully visible, and the saved position then stays 0.
			firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible != -1) {
				listPosition = firstVisible;
			}

			SharedPreferences sp = this.getPreferences(0);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						currentTrack = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}

	}

	private void setCurrentTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the method
	 * returns true there.
	 */
	private boolean canWriteSettings() {
		boolean b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b = Settings.System.canWrite(this);
		} else {
			b = true;
		}

		return b;
	}

	/**
	 * Expands the refresh item's action view; if the menu is not built yet, the request is kept in
	 * refreshProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshProgressPending = false;
		} else {
			this.refreshProgressPending = true;
		}

	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshProgressPending = false;
	}

	/**
	 * The manager reads the list from its static slot, so the slot is set before the SAVE intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.galbevel.sholala.Podcast24619.PlaylistManager.action.SAVE", null, this, Podcast24619_PlaylistManager.class);
		saveIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Podcast24619_playlist.json");
		Podcast24619_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Binds once: the starting flag blocks further binds until onStop resets it, and the player
	 * type 2 sent here is the same value set on the service elsewhere.
	 */
	private void bindAudioService() {
		if (!this.audioServiceBound && !this.audioServiceStarting) {
			this.audioServiceStarting = true;
			Intent startIntent = new Intent("com.galbevel.sholala.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
			this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Negative positions are ignored. The episode screen reads the list from the manager's static
	 * slot, so the list is set before launch.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast24619_Episode.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task, closing the
			// screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast24619_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdManager.startWithAd(this, new ActivityLauncher(this, intent));
		}

	}

	/**
	 * Group ids are the action codes read in onContextItemSelected, and the item id carries the
	 * list position; both sides must stay in step. Downloadable remote items not yet cached get
	 * download, cancel, stream, pause, stop and rewind entries chosen by cache status. Other items
	 * get play, pause, stop, rewind and delete chosen by playback state. Without a bound cache
	 * service, only track info and share can be added.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = (AudioItem)this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens track info and is added only for a real item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.audioCacheService != null) {
				// Download actions apply to downloadable remote items whose file is not cached
				// yet; all other items fall to the play branch.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !this.audioCacheService.isCached(audioItem.uri)) {
					if (allowDownloadActions) {
						CacheItem.CacheStatus queueStatus;
						// The status is read once into queueStatus inside the condition; queuing
						// is offered unless the item is queued, downloading, downloaded or
						// playing. A STREAMING item gets only the plain download entry, not
						// download-and-play.
						boolean canBeQueued = this.audioCacheService != null
								&& (queueStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
								&& queueStatus != CacheItem.CacheStatus.DOWNLOADING
								&& queueStatus != CacheItem.CacheStatus.DOWNLOADED
								&& queueStatus != CacheItem.CacheStatus.PLAYING;
						if (canBeQueued) {
							if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = this.audioCacheService != null
							&& this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the item is streaming, downloading, downloaded
					// or playing.
					boolean canBeStreamed = this.audioCacheService != null
							&& (streamStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canBeStreamed) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// A row counts as current only when the service holds this playlist and the
					// row is the list's current index.
					boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
					if (isCurrent && this.audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// Rewind needs a position past zero: the live player position for the current
					// row, or otherwise the progress stored in the cache service.
					if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
					AudioService.PlaybackState playbackState = this.playlist.playbackState;
					// Play is offered unless this row is current and its state is Playing.
					if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items that have a cached file.
					if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid position, with or without a cache service.
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen. If writing is now allowed and a
		// request is pending, the storage permission step follows; otherwise the pending request
		// is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionRequestIndex != -1) {
					this.requestSaveFilePermission(this.permissionRequestCode, this.permissionRequestIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play hands the local list to the service and plays its current
	 * index; previous and next go through the service when it holds this playlist, or otherwise
	 * move the local cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						// Without a list the index stays 0; a list with no current track passes
						// -1.
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE);
					this.getString(R.string.audio_shuffle_is_on);
				} else {
					this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL);
					this.getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu, with the item id as the list
	 * position. Groups 1 to 3 start the sound-setting chain, going through the write-settings
	 * screen first when that grant is missing; 4 shares, 6 fetches track info, and 11 to 19 are
	 * download-and-play, download, cancel, stream, play, pause, stop, rewind and delete. Unknown
	 * groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean consumed;
		if (id != -1) {
			Intent shareIntent = null;
			switch(item.getGroupId()) {
			// Each sound group checks its allow flag first; when the flag is false the selection
			// is still consumed, without action.
			case 1:
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestSaveFilePermission(1, id);
					} else {
						this.requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestSaveFilePermission(2, id);
					} else {
						this.requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestSaveFilePermission(3, id);
					} else {
						this.requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					String message;
					if (this.playlist != null) {
						AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
						if (audioItem != null) {
							message = this.buildTrackTitle(audioItem);
							if (message.length() == 0) {
								message = this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Only the item is stored and dialog 3 shown; onPrepareDialog starts the
						// fetch from pendingTrackItem.
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (this.audioCacheService != null) {
							// Group 11 passes true where group 12 passes false, matching the
							// AUTOPLAY extra of the intent used when no service is bound;
							// AudioCacheServiceReceiver reads that extra on DOWNLOADED or
							// ALREADY_IN_CACHE to start playback.
							this.audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent queueIntent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
							queueIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
							this.startService(queueIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent queueIntent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
							queueIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
							this.startService(queueIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				this.playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
					this.audioService.playerType = 2;
					this.audioService.setAutoPlay(true);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
					this.audioService.playerType = 2;
					this.audioService.setAutoPlay(true);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			case 18:
				// For the row being played, the player seeks to 0 and its stored progress is
				// zeroed; for any other row only the stored progress is zeroed, so a later
				// playTrack sends SEEK_TO 0. Rows redraw when either happened.
				if (this.audioService != null && this.playlist != null) {
					boolean didSeek = false;
					boolean playingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id);
					if (playingCurrent) {
						this.audioService.playerType = 2;
						this.audioService.setAutoPlay(true);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
						}

						didSeek = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
						didSeek = true;
					}

					if (didSeek) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = (AudioItem)this.playlist.getItem(id);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							// A bound service deletes directly; otherwise a DELETE intent starts
							// the cache service with the uri, and its DELETED broadcast raises the
							// toast in AudioCacheServiceReceiver.
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Restores track info and refresh state from the saved bundle, then obtains the playlist. When
	 * the manager is not already loading, an expandable list is loaded from the saved JSON and a
	 * fixed one is built straight from the resource arrays. When a load is already running, the
	 * list arrives by broadcast once onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Podcast24619_activity_title);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.activityIndex == -1) {
			this.activityIndex = ActivityNames.getIndex(this);
		}

		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog both count as track info to restore, which
			// changes the load age below.
			hasTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;
		if (!Podcast24619_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24619_track_types, R.array.Podcast24619_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Restored track info asks for a maximum age of 0 instead of one day (86400000
				// ms).
				this.loadPlaylist(!this.showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Podcast24619/podcast_playlist_638823_647135_24619";
				playlistExpander = playlistExpander.withResources(this, R.array.Podcast24619_track_files, R.array.Podcast24619_track_titles, R.array.Podcast24619_track_descriptions, R.array.Podcast24619_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
				playlistExpander.shuffleMode = this.getPlaybackOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.itemClassName = "com.galbevel.sholala.Podcast24619_Episode";
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Without saved state the flags are recomputed; with it, the restored values
				// stand.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24619_track_types, R.array.Podcast24619_track_files);
			}

			// Recreated during an expansion, the spinner is requested again and appears once the
			// menu item exists.
			if (Podcast24619_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info, and its OK button and cancel clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops a running fetch and removes the dialog
	 * so it is built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Podcast24619.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Podcast24619.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Podcast24619.this.trackInfoTask != null) {
							Podcast24619.this.trackInfoTask.cancel(true);
							Podcast24619.this.trackInfoTask = null;
							Podcast24619.this.pendingTrackItem = null;
							Podcast24619.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is either removed or forced to always show with its icon. The refresh item
	 * stays only when needRefreshAction holds, and a spinner requested earlier is shown now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (!this.shareMenuVisible) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any track info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
	}

	/**
	 * Returns true for handled items; the shuffle items, the repeat items when there is no list,
	 * and unknown ids leave handled false, so those also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				this.startActivity(settingsIntent);
				break;
			case R.id.share:
				String message = "";
				// A prepared service supplies its title, unless it equals the no_track text,
				// followed by the current item's uri; otherwise buildTrackTitle describes the
				// local current item, and if both give nothing the activity title is used.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}

						message = message + audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = this.buildTrackTitle(this.playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(shareIntent);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The list position is saved first, so updateAdapter can scroll back to it once
				// the expanded list arrives.
				this.saveListState();
				this.refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on: {
				this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// The same test as onPrepareOptionsMenu: the service must hold this playlist and
				// the local list must have a current index, or a toast is shown.
				boolean hasTrack = false;
				if (this.playlist != null && this.audioService != null) {
					boolean playingCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					int currentIndex = this.playlist.getCurrentIndex();
					if (playingCurrentList && currentIndex != -1) {
						hasTrack = true;
					}

					if (hasTrack) {
						Intent detailIntent = new Intent(this, Podcast24619_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast24619_PlaylistManager.setCurrentPlaylist(this.playlist);
						this.startActivity(detailIntent);
					}
				}

				if (!hasTrack) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state each time the screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListState();
		this.configChanging = false;
	}

	/**
	 * Runs before each showing. For dialog 2 it fills the five sections from the trackInfo fields
	 * and hides each heading, rule and text whose value is null or empty. For dialog 3 it starts
	 * the fetch that matches pendingTrackItem: a stream lookup for live items, a tag read of the
	 * asset for bundled files, or a remote tag read otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				View heading;
				View line;
				TextView text;

				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Podcast24619.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live uri equal to lastBadHtml skips the lookup and shows the dialog with
					// the empty track.
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						TrackResolver.TrackCallback callback = new Podcast24619_StreamCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ResolvedTrack.empty());
					}
				} else {
					this.pendingTrackItem = item;
					InfoCallback callback = new Podcast24619_TagCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetInfoTask;

						// Asset paths are taken relative to the playlist's folder when it has a
						// non-empty one.
						try {
							String path = item.uri;
							String playlistFolder = this.playlist != null ? this.playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								path = playlistFolder + "/" + path;
							}

							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Podcast24619_InfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				// With no pending item, the progress dialog is removed with a toast.
				this.handler.post(new Podcast24619_InfoFailure(this));
			}
		}

	}

	/**
	 * The go-to-current item is visible only when the service holds this playlist and the local
	 * list has a current index; onServiceConnected rebuilds the menu so this check runs again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean hasTrack = false;
			if (this.playlist != null && this.audioService != null) {
				boolean playingCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (playingCurrentList && currentIndex != -1) {
					hasTrack = true;
				}

				gotoCurrent.setVisible(hasTrack);
			} else {
				gotoCurrent.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from requestSaveFilePermission. A grant runs setAsSound
	 * for the stored position with the matching RingtoneManager type, so code 3 becomes
	 * TYPE_ALARM. A denial or an empty result does nothing, and the pending request is cleared
	 * either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionRequestCode = -1;
		this.permissionRequestIndex = -1;
	}

	/**
	 * When an expandable list's screen restarts, a list whose last manager status is EXPANDED is
	 * expanded again, and one whose status is SAVED is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Podcast24619_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set while a configuration change tears the activity down; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise no
		// TrackInfoScrollY is written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the four receivers, each guarded by a flag or a null check
	 * so a repeated onStart makes no second bind or registration; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		this.bindAudioService();
		// The requested flag is set before binding, so a second onStart before the connection
		// arrives does not bind again.
		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.DELETED");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.LOADED");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.galbevel.sholala.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.registerReceiver(this.audioCacheReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
			filter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
			filter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
			filter.addAction("com.galbevel.sholala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

	}

	/**
	 * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
	 * task, unbinds both services, detaches the adapter from the cache service and unregisters
	 * each receiver, then drops the cached views and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Podcast24619_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// A bind that is still pending counts too, since bindService was already called and must
		// be matched by unbindService.
		if (this.audioServiceBound || this.audioServiceStarting) {
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioServiceStarting = false;
		}

		AdapterListeners adapter = (AdapterListeners)this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}

		if (this.cacheServiceBound || this.cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
		}

		if (this.audioCacheReceiver != null) {
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * -1 means no colour was found, and the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor) {
		if (color != -1) {
			this.toolbarColor = color;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with files on disk and with what the service plays, off the main
	 * thread; onPostExecute redraws the rows when doInBackground reports a change.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

		public CacheUpdateTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean canUpdate) {
			// isCancelled is checked again, since onStop may cancel after the background work has
			// finished.
			if (!this.isCancelled() && canUpdate && Podcast24619.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast24619.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final Boolean doInBackground(Void... ignored) {
			boolean removed;
			if (Podcast24619.this.playlist != null && Podcast24619.this.audioCacheService != null) {
				// These preference values steer the loop: a cached entry keeps its flag only when
				// keepCachedFiles is true and its file exists, and auto download decides whether
				// queued entries are sent again.
				boolean deleteCachedFiles = CachePreferences.keepCachedFiles();
				boolean requeueAllowed = CachePreferences.isAutoDownloadEnabled();
				if (Podcast24619.this.audioService != null) {
					boolean samePlaylist = Podcast24619.this.playlist.isSamePlaylist(Podcast24619.this.audioService.getPlaylist());
					// When the service holds another list, samePlaylist is false, so the status
					// updates at the end of each round are skipped.
					AudioItem currentAudio = samePlaylist ? Podcast24619.this.audioService.getCurrentItem() : AudioItem.empty();
					int size = Podcast24619.this.playlist.size();
					removed = false;

					// isCancelled is checked each round, so a cancel from onStop ends the loop
					// early.
					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem playlistItem = (AudioItem)Podcast24619.this.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean sameAudioItem = playlistItem.isSameTrack(currentAudio);
							if (Podcast24619.this.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = Podcast24619.this.audioCacheService.getItem(uri);
								if (cacheItem.cached && !(deleteCachedFiles && Podcast24619.this.cacheFileExists(uri))) {
									Podcast24619.this.audioCacheService.setCached(uri, false);
									removed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries are sent to download again when auto download is
								// on, except for live or non-downloadable items; a PLAYING or
								// STREAMING status left on any row that is not the service's
								// current one is reset to STOPPED.
								if (requeueAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
										Podcast24619.this.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !sameAudioItem)) {
									Podcast24619.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									removed = true;
								}
							}

							// The service's current row gets STREAMING, PLAYING or PAUSED to match
							// the service; a stopped service leaves the row's status unchanged.
							if (samePlaylist && sameAudioItem) {
								if (Podcast24619.this.audioService.isPlaying()) {
									if (Podcast24619.this.audioService.isStreaming()) {
										Podcast24619.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										removed = true;
									} else {
										Podcast24619.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										removed = true;
									}
								} else if (Podcast24619.this.audioService.isPaused()) {
									Podcast24619.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									removed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags are checked against the files.
					int size = Podcast24619.this.playlist.size();
					removed = false;

					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = (AudioItem)Podcast24619.this.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (Podcast24619.this.audioCacheService.hasItem(uri) && Podcast24619.this.audioCacheService.getItem(uri).cached
									&& !(deleteCachedFiles && Podcast24619.this.cacheFileExists(uri))) {
								Podcast24619.this.audioCacheService.setCached(uri, false);
								removed = true;
							}
						}
					}
				}
			} else {
				if (Podcast24619.this.playlist != null) {
					AudioCacheService cacheService = Podcast24619.this.audioCacheService;
				}
				removed = false;
			}

			return removed;
		}
	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the list from the manager's
	 * slot, apply the stored repeat mode and order, sync the list with the service and refresh the
	 * adapter; LOADED also saves it and EXPANDED hides the spinner. NOT_LOADED starts an
	 * expansion, and an ERROR carrying status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service with the
				// old list; a service with no list counts as playing it.
				boolean playlistPlaying = Podcast24619.this.audioService != null
						&& (Podcast24619.this.audioService.getPlaylist() == null
								|| Podcast24619.this.audioService.getPlaylist().isSamePlaylist(Podcast24619.this.playlist));
				// A loaded list gets the stored repeat mode and the current playback order.
				Playlist.RepeatMode repeatMode = Podcast24619.this.getRepeatMode();
				Playlist.ShuffleMode playbackOrder = Podcast24619.this.getPlaybackOrder();
				Playlist updatedList = Podcast24619_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					Podcast24619.this.playlist = updatedList;
					Podcast24619.this.playlist.repeatMode = repeatMode;
					Podcast24619.this.playlist.shuffleMode = playbackOrder;
					Podcast24619.this.syncWithServicePlaylist(Podcast24619.this.playlist);
					Podcast24619.this.updateAdapter();
					Podcast24619.this.savePlaylist();
					if (playlistPlaying) {
						Podcast24619.this.audioService.setPlaylist(Podcast24619.this.playlist);
						Podcast24619.this.audioService.playerType = 2;
					}
					Podcast24619.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast24619.this.refreshPlaylist();
			} else if ("com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = Podcast24619.this.audioService != null
						&& (Podcast24619.this.audioService.getPlaylist() == null
								|| Podcast24619.this.audioService.getPlaylist().isSamePlaylist(Podcast24619.this.playlist));
				Playlist.RepeatMode repeatMode = Podcast24619.this.getRepeatMode();
				Playlist.ShuffleMode playbackOrder = Podcast24619.this.getPlaybackOrder();
				Playlist updatedList = Podcast24619_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					Podcast24619.this.playlist = updatedList;
					Podcast24619.this.playlist.repeatMode = repeatMode;
					Podcast24619.this.playlist.shuffleMode = playbackOrder;
					Podcast24619.this.syncWithServicePlaylist(Podcast24619.this.playlist);
					Podcast24619.this.updateAdapter();
					if (playlistPlaying) {
						Podcast24619.this.audioService.setPlaylist(Podcast24619.this.playlist);
						Podcast24619.this.audioService.playerType = 2;
					}
					Podcast24619.this.supportInvalidateOptionsMenu();
				}

				Podcast24619.this.hideRefreshAction();
			} else if (!"com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galbevel.sholala.Podcast24619.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							Podcast24619.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galbevel.sholala.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE start the matching row when
	 * the broadcast carries AUTOPLAY. DELETED toasts for uris in this list, LOADED for this
	 * screen's cache file runs the reconciliation again, and ERROR shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galbevel.sholala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast24619.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.galbevel.sholala.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
					// The toast appears only when the deleted uri belongs to this screen's list.
					if (uri != null && uri.length() > 0 && Podcast24619.this.playlist != null && Podcast24619.this.playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast24619.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.galbevel.sholala.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
					if (filename != null && filename.equals("Podcast24619_cache.dat")) {
						Podcast24619.this.cacheUpdateTask = Podcast24619.this.new CacheUpdateTask();
						if (Podcast24619.this.cacheUpdateTask != null) {
							Podcast24619.this.cacheUpdateTask.execute(new Void[0]);
						}

						RecyclerView.Adapter adapter = Podcast24619.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.galbevel.sholala.AudioCache.broadcast.CANCELLED".equals(action) && "com.galbevel.sholala.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast24619.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (Podcast24619.this.playlist != null) {
						index = Podcast24619.this.playlist.indexOfUri(uri);
					}

					// The index is the uri's place in the local list, and that list is handed to
					// the service before the PLAY intent so the index refers to it;
					// bindAudioService then attaches if no bind has been requested yet.
					if (index != -1 && intent.getBooleanExtra("com.galbevel.sholala.extra.AUTOPLAY", false)) {
						if (Podcast24619.this.audioService != null) {
							Podcast24619.this.audioService.setPlaylist(Podcast24619.this.playlist);
							Podcast24619.this.audioService.playerType = 2;
							Podcast24619.this.audioService.setAutoPlay(true);
						}

						Intent playIntent = new Intent("com.galbevel.sholala.audio.action.PLAY", null, Podcast24619.this, AudioService.class);
						playIntent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
						Podcast24619.this.startService(playIntent);
						Podcast24619.this.bindAudioService();
					}
				}
			}

		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this screen's playlist. State changes redraw
	 * the rows, position changes move the seek bar and the time text, and errors go to the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Podcast24619.this.isPlaylistPlaying()) {
				if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.galbevel.sholala.extra.STATE");
					intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast24619.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
					if (Podcast24619.this.seekBar != null) {
						// A broadcast without a position moves the bar to 0.
						int seekPosition = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
						Podcast24619.this.seekBar.setProgress(seekPosition);
						Podcast24619.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// The now-playing text is not shown in this list.
				} else if (!"com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)
						&& "com.galbevel.sholala.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Podcast24619.this.setStatusText(errorMessage);
					}
				}
			}

		}
	}
}
