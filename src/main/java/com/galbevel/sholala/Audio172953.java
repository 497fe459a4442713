/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * previous, next, shuffle and repeat controls, a seek bar and a track title. The playlist is
 * either built at once from string-array resources or, when it can be expanded, loaded, expanded
 * and saved by starting Audio172953_PlaylistManager with intents. The results come back as
 * broadcasts, and the playlist object itself is passed through that manager's static
 * current-playlist slot. onCreate builds or requests the playlist, onStart binds the player
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle
 * and repeat modes live in a private SharedPreferences file and are copied onto both the local and
 * the service playlist. A per-row context menu fetches track info into a dialog, sets a track as
 * ringtone, notification or alarm sound behind permission checks, shares it, and runs cache
 * actions.
 */
package com.galbevel.sholala;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides the buttons' click listener, the class is the item-click and context-menu listener that
 * refreshList hands to PlaylistAdapter. The adapter therefore calls back into onItemClick and
 * onCreateContextMenu with row positions that index straight into the playlist.
 */
public class Audio172953 extends AndromoActivity implements View.OnClickListener, AdapterListeners.ItemClickListener, AdapterListeners.ContextMenuListener, PlaylistAdapter.ServiceEventListener, PlaylistAdapter.ServiceStateListener
{
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity and created once in the static block below.
	 * isParentReachable queries it with this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability;
	static
	{
		parentReachability = new AndromoActivity.ParentChecker();
	}

	/**
	 * Builds "audio" plus "_event", giving "audio_event". User actions such as play, refresh and
	 * item clicks call it next to getActivityTitleForAnalytics.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * resetTrackInfoMenuItem removes dialog 2 by its literal value, so that literal must stay
	 * equal to DIALOG_TRACK_INFO.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_LOADING = 3;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission.
	 * onActivityResult matches on it, so the two uses must stay in step.
	 */
	private final static int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Last toolbar colour from onToolbarSwatchReady. It is ignored when the swatch reports -1 and
	 * is used as the music-controls background.
	 */
	private int toolbarColor; // Music controls only - toolbar swatch color
	int activityIndex = -1;

	// Music controls only
	private int pendingRequestCode = -1, pendingItemIndex = -1;
	/**
	 * Text last put in the track-title view by setTrackTitle. It is saved in the bundle so the
	 * title survives recreation, and the service receiver compares it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
	 * bind completes, so callers guard it with a null check or with isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The cache-service fields are filled by cacheConnection. When audioCacheService is null, the
	 * download and delete menu actions start AudioCacheService with an intent instead of calling
	 * it directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background reconciliation of cache states. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once per DIALOG_TRACK_INFO creation. onPrepareDialog fills its children and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text. It is saved and restored across recreation,
	 * then reset to 0 whenever new info is shown, so a fresh dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by setTrackInfo and written to the bundle, so after a rotation onPrepareDialog can
	 * refill the info dialog without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Reloaded from PodcastPreferences at each onStart, so the value set here only lasts until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM; // Music controls only
	/**
	 * Created once by showToast and reused, so rapid mode toggles replace the visible message
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	// Music controls only
	private int activeColor = -536870913;
	/**
	 * activeColor tints the transport buttons, times and title, and marks a mode indicator as on.
	 * inactiveColor marks an indicator as off. Both start at the same constant and are replaced in
	 * applyThemeColors, which onCreate calls.
	 */
	private int inactiveColor = -536870913;

	// Music controls only
	private boolean serviceBound = false;

	/**
	 * True from bindService until onStop. Together with serviceBound it stops onStart from binding
	 * a second time, and it tells onStop to unbind even when the connection callback has not
	 * arrived yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the entries added in onCreateContextMenu and the handling in
	 * onContextItemSelected. Turning one off hides the entry and also ignores a stale selection of
	 * it.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;

	// Music controls only
	private boolean shareActionEnabled = true;

	/**
	 * Chooses between building the playlist directly from resources and going through the playlist
	 * manager's load, expand and save cycle. It is restored from the bundle and rechecked in
	 * onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and then clears it, so the
	 * auto-start happens at most once. onCreate resets it to false.
	 */
	private boolean refreshOnResume;
	/**
	 * Set when the framework asks for a non-configuration instance during recreation, and cleared
	 * again in onPause.
	 */
	private boolean configurationChanging;
	protected LinearLayoutManager layoutManager;

	/**
	 * Records that refresh progress was asked for before refreshMenuItem existed.
	 * onCreateOptionsMenu replays the request, and it is saved in the bundle so it survives
	 * rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. Both dialog buttons clear it, and it is saved so a
	 * recreated activity keeps the scroll position and asks for a smaller max age when it reloads.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched or about to be fetched. Context-menu case 6 sets it before
	 * DIALOG_LOADING is shown, it is parcelled across recreation, and it is cleared once the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the loading dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * URI compared against a track's URI by isHtmlChanged. When they match, the live-stream
	 * metadata fetch is skipped. It is volatile because fetch callbacks may touch it from another
	 * thread.
	 */
	volatile String lastBadHtml; // Music controls only
	private AudioCache audioCache;
	protected RecyclerView recyclerView;
	/**
	 * Kept from onCreateOptionsMenu so expandRefreshAction and collapseRefreshAction can start and
	 * stop the progress view after the menu is built. It is null when the refresh item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The list shown by the adapter. When onServiceConnected finds that the service holds the same
	 * playlist, this field is replaced with the service's object so both share one current index.
	 */
	private Playlist playlist;
	// Music controls only
	private SeekBar seekBar;
	/**
	 * Looked up lazily by their setters and cached. onStop nulls trackTitleView and seekBar so
	 * they are looked up again, and so a fresh title is pulled from the service.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	// Music controls only
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so the Runnables posted to it by the
	 * info-fetch paths run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation seen at creation, or -1 when no default display is returned.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false; // Music controls only
	}
	@Override
	protected void setContentView()
	{
		// The audio_main layout has to provide the music_controls stub and the recycler view that
		// onCreate looks up.
		setContentView(R.layout.audio_main);	// Music controls only
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio172953_activity_title);
		{
			// The music controls are a ViewStub filled with music_controls. Setting the inflated
			// id to -1 (View.NO_ID) lets the inflated root keep the id it has in its own layout.
			// If inflation yields nothing, the stub is hidden.
			ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setLayoutResource(R.layout.music_controls);
				musicControls.setInflatedId(-1);

				View inflated = musicControls.inflate();

				if (inflated == null)
				{
					musicControls.setVisibility(View.GONE);
				}
			}
		}

		// Setup UI elements and click-listeners
		if (playButton == null) // Music controls only
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// The six transport and indicator buttons all route to onClick, which dispatches on the
		// view id. Each lookup is null-checked, so a layout without some of these controls still
		// works.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) // Music controls only
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}

		ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// Not null-checked here. playTrack, onClick and the receivers dereference recyclerView
		// too, so the layout must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unresolved index. It is resolved once from ActivityNames and later used to
		// get the activity title for share text when no track text is available.
		if (activityIndex == -1)
		{
			activityIndex = ActivityNames.getIndex(this);
		}

		// Becomes true when a track-info fetch was in flight before recreation. It then makes the
		// playlist load use a max age of 0 instead of one day.
		boolean activityResumed = false;

		// These bundle keys are string literals repeated in onSaveInstanceState. Renaming a key on
		// one side alone silently restores null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html"); // Music controls only

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // Music controls only

			if (pendingTrackItem != null) // Music controls only
			{
				activityResumed = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); // Music controls only
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); // Music controls only
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); // Music controls only
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); // Music controls only
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); // Music controls only
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); // Music controls only
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); // Music controls only

			statusText = savedInstanceState.getString("StatusText"); // Music controls only

			// Puts the last shown title back at once, before the service connects and
			// refreshPlaybackUi can supply a real one.
			if (statusText != null)
			{
				setTrackTitle(statusText); // Music controls only
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); // Music controls only
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;

		// While the manager is still loading, a second LOAD is not sent. The loaded playlist will
		// arrive through PlaylistManagerReceiver.
		if (!Audio172953_PlaylistManager.isLoading(this)) // Music controls only
		{
			// The expandable check is made from the track-type and track-file arrays. When it
			// passes, the list comes from a saved file through loadPlaylist instead of being built
			// here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio172953_track_types, R.array.Audio172953_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true; // Music controls only
				// The max age is 0 when the info dialog was showing or a fetch was pending, and
				// 86400000 ms (24 hours) otherwise. The answer arrives as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist(showingTrackInfo || activityResumed ? 0L : 86400000L);
			}
			else
			{
				// The non-expandable path builds the playlist synchronously from the files,
				// titles, descriptions and types arrays, with the stored shuffle and repeat modes,
				// then shows it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same key string is used in expandPlaylist. Keeping the two identical gives
				// both construction paths the same playlist identity.
				builder.key = "Audio172953/playlist_638823_647135_172953";
				builder = builder.withResources(this, R.array.Audio172953_track_files, R.array.Audio172953_track_titles, R.array.Audio172953_track_descriptions, R.array.Audio172953_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here. After recreation it already
			// came from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio172953_track_types, R.array.Audio172953_track_files);
			}

			// If the playlist is being expanded, show the refresh progress again
			if (Audio172953_PlaylistManager.isExpanding(this))
			{
				// If the menu is not built yet, this only sets startProgressWhenReady.
				// onCreateOptionsMenu then starts the animation.
				expandRefreshAction();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is shown, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Save the initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar text colour is known yet, so the colours are taken from the toolbar
		// theme attribute. onToolbarSwatchReady may apply them again later.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Sets the flag before the superclass builds the instance returned for the configuration
		// change.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Called again after invalidation. The share and refresh items are added or removed on
		// each call according to shareActionEnabled and needRefreshAction.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only when the refresh item is kept is it remembered. A pending progress request recorded
		// by startProgressWhenReady is then replayed.
		if (needRefreshAction)
		{
			// Save the item so we can cancel/restart the progress animation after config changes
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				expandRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// container records whether the item was handled here. The shuffle items leave it false,
		// so after the mode is set the superclass also sees the selection.
		final int id = item.getItemId();
		boolean container = false;

		if (id == R.id.stop)
		{
			container = true;
			if (audioService != null)
			{
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.refresh)
		{
			// The list position is saved before expanding, so refreshList can scroll back to it
			// when the expanded list arrives.
			container = true;
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.share)
		{
			container = true;
			String nowPlaying = "";

			// The share text follows this order: the service's track when it is prepared, then the
			// local current item, then the activity title. For example, title "Intro" with a
			// web-linked item gives listening_to("Intro") followed by a space and the item's uri.
			// A title equal to the no_track string is not used.
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getTrackTitle();

				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasWebLink())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used when the service is absent or not prepared but the local playlist has a
				// current index other than -1.
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
			}

			// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			this.startActivity(sendIntent);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// The repeat options act only when a local playlist exists. With none, container stays
			// false and the superclass handles the item.
			if (playlist != null)
			{
				// There's a playlist to set the mode for...
				container = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				container = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				container = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		}
		else if (id == R.id.goto_current_track)
		{
			container = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		// If we handled the item return true, otherwise call super
		return container || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs each time the menu is shown. It checks the shuffle and repeat radio items that match
	 * the modes stored in preferences, so the menu reflects changes made through the indicator
	 * buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Mark the current audio shuffle mode...
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem currentShuffleItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (currentShuffleItem != null)
				{
					currentShuffleItem.setChecked(true);
				}
			}
		}

		// Mark the current audio repeat mode...
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				// An unexpected mode falls back to showing repeat as off.
				switch (repeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(itemId);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onPause()
	{
		// The list position and current track are stored on every pause, so refreshList can scroll
		// back when the activity returns.
		super.onPause();

		saveListPosition();

		configurationChanging = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on each showDialog. For DIALOG_TRACK_INFO it copies the saved fields into the
		// inflated view. For DIALOG_LOADING it starts the fetch for pendingTrackItem, so showing
		// the loading dialog is what triggers the request.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section follows the same rule. Non-empty text shows the heading, the rule
				// line and the text. Empty or null text sets all three to GONE, so the space
				// collapses instead of leaving blank rows.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutHeading != null)
						shoutHeading.setVisibility(View.VISIBLE);
					if (shoutLine != null)
						shoutLine.setVisibility(View.VISIBLE);

					if (shoutText != null)
					{
						shoutText.setText(trackInfoShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutHeading != null)
						shoutHeading.setVisibility(View.GONE);
					if (shoutLine != null)
						shoutLine.setVisibility(View.GONE);
					if (shoutText != null)
						shoutText.setVisibility(View.GONE);
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);

					if (descText != null)
					{
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, once the ScrollView knows
						// the height of its content. A scroll made before measuring would have
						// nothing to move into.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null)
						{
							scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_LOADING)
		{
			// The item comes from context-menu case 6 or from the bundle after recreation. A null
			// item posts the failure Runnable instead of fetching.
			AudioItem item = pendingTrackItem;

			if (item != null)
			{
				String uri = item.uri;

				// Live sources get stream metadata through StreamInfoTask, unless isHtmlChanged
				// reports that the URI equals lastBadHtml. In that case the dialog is shown
				// straight away with ResolvedTrack.empty(), which holds only the title and
				// description.
				if (item.source.isLive())
				{
					// Get metadata information
					if (isHtmlChanged(uri))
					{
						pendingTrackItem = item;
						StreamInfoTask currentTask = new StreamInfoTask(new Audio172953_StreamCallback(this, item));

						trackInfoTask = currentTask;
						currentTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ResolvedTrack.empty());
					}
				}
				else
				{
					// Show song/chapter metadata
					pendingTrackItem = item;
					InfoCallback listener = new Audio172953_TagCallback(this, item);

					// Asset tracks are opened from the APK with the playlist folder as a prefix.
					// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
					// empty folder leaves the uri unchanged.
					if (item.isAsset())
					{
						AssetInfoTask currentTask = new AssetInfoTask(listener);
						trackInfoTask = currentTask;
						try
						{
							uri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder))
							{
								uri = audioFolder + "/" + uri;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(uri);
							currentTask.execute(assetFd);
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio172953_InfoFallback(this, item));
							}
						}
					}
					else
					{
						// Remote files are read through RemoteInfoTask from their URI. The tag
						// callback receives the result.
						RemoteInfoTask currentTask = new RemoteInfoTask(listener);
						trackInfoTask = currentTask;
						currentTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Audio172953_InfoFailure(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialogs are built once and then reused by showDialog until removeDialog drops them. That
		// is why resetTrackInfoMenuItem and the cancel paths remove them, so the next show
		// rebuilds them.
		switch (id)
		{
		case DIALOG_TRACK_INFO: // Music controls only
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children. OK and cancel both clear
				// showingTrackInfo, so a closed dialog is not counted as showing after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,	null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(final DialogInterface dialog, final int which)
						{
							Audio172953.this.showingTrackInfo = false; // Music controls only
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(final DialogInterface dialog)
						{
							Audio172953.this.showingTrackInfo = false; // Music controls only
						}
					}).create();

		case DIALOG_LOADING:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, forgets the item and
				// removes the dialog. This happens only when a task exists.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null; // Music controls only
								removeDialog(DIALOG_LOADING);
							}
						}
					});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the fields that onCreate reads back under the same keys. The scroll offset is
		// read from the live view only while the info dialog shows; otherwise the last stored
		// value is kept.
		super.onSaveInstanceState(outState);

		// Absent keys come back as null from getParcelable, so a null item needs no entry.
		if (pendingTrackItem != null) // Music controls only
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml); // Music controls only
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); // Music controls only

		if (showingTrackInfo && trackInfoView != null) // Music controls only
		{
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollingView != null)
			{
				trackInfoScrollY = scrollingView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle); // Music controls only
		outState.putString("TrackInfoAlbum", trackInfoAlbum); // Music controls only
		outState.putString("TrackInfoArtist", trackInfoArtist); // Music controls only
		outState.putString("TrackInfoYear", trackInfoYear); // Music controls only
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); // Music controls only
		outState.putString("TrackInfoDescription", trackInfoDescription); // Music controls only

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction); // Music controls only
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText); // Music controls only
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The play mode is refreshed on each start, so a preference changed elsewhere takes effect
		// on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this); // Music controls only

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) // Music controls only
		{
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.galbevel.sholala.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so one registration matches one unregistration for each start and stop.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galbevel.sholala.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Called before the bind finishes, so audioService is usually null here and the seek bar
		// is disabled. onServiceConnected calls it again once the service is available.
		refreshPlaybackUi();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Listens for the RINGTONE_SET and ERROR actions of SetRingtoneService, which setItemAsSound
	 * starts. It is registered in onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.galbevel.sholala.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}
	/**
	 * Receives the outcomes of the LOAD, EXPAND and SAVE intents sent to
	 * Audio172953_PlaylistManager. It reads the resulting playlist from the manager's static slot
	 * instead of from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed against the old local playlist before it is replaced. The
				// service gets the new list only if it has none or was holding this same playlist,
				// so a different playlist playing in the service is left alone.
				boolean setService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the modes the user chose while the playlist was loading
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getCurrentPlaylist returns the object the manager placed in its static slot. A
				// null result leaves the current list and the UI untouched.
				Playlist loaded = Audio172953_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter is refreshed, so the loaded list
					// already carries the service's current index and playback state when the rows
					// are drawn.
					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					if (setService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// Resuming the activity while this playlist is paused makes the current time
					// blink, as it does when the service reports Paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from resources by expanding. That
				// in turn saves the result.
				expandPlaylist();
			}
			else if ("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
				// already asked for SAVE_AFTER_EXPANDING. The refresh progress is collapsed even
				// when no playlist came back.
				boolean setService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio172953_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (setService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				collapseRefreshAction();
			}
			else if ("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.galbevel.sholala.Audio172953.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is converted with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name the enum lacks. Only ERROR_EXPANDING changes
				// the UI, by stopping the refresh progress.
				String status = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
						default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving, which avoids a
		// second SAVE for the same file.
		if (playlistExpandable && !Audio172953_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		stopBlinking();
		// The service is unbound even when the bind is still pending. Both flags are cleared, so
		// the next onStart binds again.
		if (serviceBound || serviceBinding) // Music controls only
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Null things that prevent the activity from being garbage collected
		trackTitleView = null;
		// refreshPlaybackUi and resetProgress look the seek bar up again. progressUpdater stops
		// reposting once this field is null.
		seekBar = null;

		// Stopping the progress view here keeps it from spinning on return. The next start asks
		// for it again if the manager is still expanding.
		collapseRefreshAction();
	}
	@Override
	protected void onRestart()
	{
		// For expandable lists on return: if the manager last expanded, the list is expanded
		// again; if it last saved, the list is loaded with a one-day max age. Other statuses
		// change nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio172953_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onResume()
 	{
		super.onResume();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same mapping as the
		// context-menu group ids and setSoundWithPermission. For example, a notification request
		// for row 4 arrives as code 2 with pendingItemIndex 4 and, when granted, calls
		// setItemAsSound(4, TYPE_NOTIFICATION).
		switch (requestCode)
		{
			case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared whatever the result, so a denied or unrelated result
		// cannot later reuse a stale index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	/**
	 * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
	 * which holds the list position and current track.
	 */
	private SharedPreferences getPrefs()
 	{
		// Music controls only
		return getSharedPreferences("com.galbevel.sholala" + "." + "AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Fire-and-forget. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which only
	 * PlaylistManagerReceiver handles while it is registered between onStart and onStop.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.galbevel.sholala.Audio172953.PlaylistManager.action.LOAD", null, this, Audio172953_PlaylistManager.class);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio172953_playlist.json");
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	private void expandPlaylist()
	{
		// The playlist shell is built with the same key and the current modes and put into the
		// manager's static slot. The intent then carries only the resource ids and file name the
		// manager needs to fill and save it.
		Intent intent = new Intent("com.galbevel.sholala.Audio172953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio172953_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio172953/playlist_638823_647135_172953";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio172953_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172953_track_files);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172953_track_titles);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172953_track_descriptions);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172953_track_types);
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio172953_playlist.json");
		intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The progress view starts now and is collapsed when PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives, or in onStop.
		expandRefreshAction();
	}
	/**
	 * The first call creates the adapter, with this activity as all three listeners. Later calls
	 * only swap its playlist, which keeps the adapter and its scroll state. The list is then
	 * scrolled to the saved listIndex, or to 0 when none is stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172953));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// The auto-start plays track 0 when the service is stopped, or when it is paused
				// on a different playlist. A paused session of this same list is left for the user
				// to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}

				refreshOnResume = false;
			}
		}
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio172953_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * The local index moves even when nothing can be played. The item is read from the adapter, so
	 * refreshList must have run. With a service present it hands over the playlist, sends PLAY
	 * with TRACK_INDEX, and nulls trackTitleView so the next UI refresh takes the title from the
	 * service.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			trackTitleView = null;

			// If the service is not bound yet, the PLAY intent is reused to bind.
			// onServiceConnected then refreshes the UI, which is done directly when already bound.
			if (!serviceBound)
			{
				serviceBinding = true;
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	/**
	 * The static slot is set before the SAVE intent is sent, because the manager reads the
	 * playlist to write from there.
	 */
	private void savePlaylist()
	{
		Intent pmIntent = new Intent("com.galbevel.sholala.Audio172953.PlaylistManager.action.SAVE", null, this, Audio172953_PlaylistManager.class);
		pmIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio172953_playlist.json");
		Audio172953_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}
	// Hands the freshly loaded playlist to the service, keeping the service's current track
	private void syncPlaylist(Playlist loaded)
	{
		// The incoming list replaces the service's list, unless the service holds a different
		// playlist (isSamePlaylist fails). In that case the early return leaves the service
		// untouched.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.validate();

				// When the service list differs from the old local list, its current track is
				// located in the loaded list. It uses the service's index if that index still
				// points at the service's current item, otherwise indexOf, and then indexOfUri if
				// indexOf returns -1.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loaded))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							trackIndex = loaded.indexOf(serviceItem);

							if (trackIndex == -1)
							{
								trackIndex = loaded.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or one outside the loaded list leaves the loaded list's own
					// current index unchanged.
					if (loaded.isValidIndex(trackIndex))
					{
						loaded.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied, so the adapter can mark the current row
				// as playing or paused.
				loaded.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}
	/**
	 * The seek bar is looked up again on each call because onStop nulls it. It is enabled only
	 * while the service plays this playlist. Its maximum is the track duration, and a position of
	 * -1 shows 0 and "0:00".
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentTime = audioService.getPosition();

					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The one-second progress loop starts only while playing. progressUpdater
					// reposts itself until playback stops.
					if (audioService.isPlaying())
					{
						// Start updating the seek bar
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only user drags seek the
				// service, and only while this playlist is playing; the time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();

		// Play hands the local playlist to the service and starts at the playlist's current index,
		// or at 0 when there is no local playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next control the service when it plays this playlist. Otherwise they
			// only move the local current index and redraw the rows, so the highlight moves
			// without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (this.playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			Playlist.ShuffleMode shuffle = getShuffleMode();

			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = getRepeatMode();

			// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS back to OFF.
			switch (repeat)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The pending flag is cleared even when there is no menu item, so a progress request made
	 * before the menu was built is dropped too.
	 */
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}
	/**
	 * Accepts only the three RingtoneManager types that the menu and permission paths use. Any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
			default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and not a ringtone on a device without a phone radio. Each failure shows its own toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.source.isLive())
					{
						String description = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, description), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) // A device without a phone radio can't have a ringtone
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The local list gets the mode and, for SHUFFLE, is reshuffled. The service's list gets the
	 * same mode but is reshuffled only when sharesOrderWith the local list is false or there is no
	 * local list. The choice is then committed synchronously under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// The options-menu path passes null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * The code and index are stored in fields because the answer comes back later through
	 * onActivityResult. Choosing yes opens the system write-settings screen for this package; no,
	 * other buttons and cancel clear both fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
 	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case -2: // DialogInterface.BUTTON_NEGATIVE
						Audio172953.this.pendingRequestCode = -1;
						Audio172953.this.pendingItemIndex = -1;
						break;

						case -1: // DialogInterface.BUTTON_POSITIVE
						{
							// Launch the system screen for granting the permission
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.galbevel.sholala"));
							Audio172953.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							break;
						}

						default:
						Audio172953.this.pendingRequestCode = -1;
						Audio172953.this.pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(final DialogInterface dialog)
				{
					Audio172953.this.pendingRequestCode = -1;
					Audio172953.this.pendingItemIndex = -1;
				}
			});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored and the grant is read from the system with canWriteSettings.
		// If granted, the pending request continues to the storage-permission step in
		// setSoundWithPermission.
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = pendingItemIndex = -1; // No retry
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * A missing TelephonyManager counts as having a radio, so the ringtone option is hidden only
	 * when the device reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the check passes there.
	 */
	private boolean canWriteSettings()
	{
		final boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The stored name is read with SEQUENTIAL as the default, so the result is non-null whenever
	 * getPrefs returns a store. The playlist, service and SEQUENTIAL fallbacks apply only when it
	 * does not. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
 	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	/**
	 * Mirrors getShuffleMode for the REPEAT_MODE key, with OFF as the default value and the final
	 * fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	/**
	 * Order: service first, then the local list, the indicator, the committed preference and an
	 * optional toast. That way the service and the stored value agree before the user sees
	 * confirmation.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
 	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * Stores the pending request because the storage-permission answer arrives in
	 * onRequestPermissionsResult with the same code. With the permission already granted, the
	 * matching sound type is set at once and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = trackIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(
				getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case -2: // DialogInterface.BUTTON_NEGATIVE
								Audio172953.this.pendingRequestCode = -1;
								Audio172953.this.pendingItemIndex = -1;
								break;

								case -1: // DialogInterface.BUTTON_POSITIVE
								ActivityCompat.requestPermissions(Audio172953.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								Audio172953.this.pendingRequestCode);
								break;

								default:
								Audio172953.this.pendingRequestCode = -1;
								Audio172953.this.pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(final DialogInterface dialog)
						{
							Audio172953.this.pendingRequestCode = -1;
							Audio172953.this.pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}
	/**
	 * The same click listener serves both yes and no, so callers tell the buttons apart by the
	 * which argument.
	 */
	private void showPermissionDialog(final String rationale,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(rationale)
			.setPositiveButton(R.string.yes, onClickListener)
			.setNegativeButton(R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener).create().show();
	}
	/**
	 * The saved index is the first fully visible row. NO_POSITION, for an empty list or a row that
	 * is only partly visible, is stored as 0. The playback state name and current track are also
	 * stored when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topItemIndex == RecyclerView.NO_POSITION)
			{
				topItemIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", topItemIndex);

					if (playlist != null)
					{
						// Save the current track and player state...
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * If the menu item exists, the progress view is expanded now and the pending flag cleared.
	 * Otherwise the flag is set so onCreateOptionsMenu starts it later.
	 */
	private void expandRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	/**
	 * Sets the seek bar and elapsed time back to zero when playback stops. The total time is left
	 * as it was.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	/**
	 * Reschedules itself every 1000 ms while the service reports playing. It stops on its own once
	 * playback stops, the service is gone, or onStop has nulled the seek bar.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();

					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private void setTotalTime(String totalTime)
 	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	/**
	 * statusText is stored before the view lookup, so the title is saved in the bundle even when
	 * the view is missing.
	 */
	private void setTrackTitle(String trackTitle)
 	{
		statusText = trackTitle; // Music controls only

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	/**
	 * True only when a service is bound, a local playlist exists and isSamePlaylist matches it
	 * with the service's list. Playback updates and transport controls depend on this test.
	 */
	boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. For example, a long press on row 5 adds notification sound as
	 * group 2, id 5, which leads to setSoundWithPermission(2, 5).
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneRadio())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds the title followed by whichever of artist, album and year exist, in brackets. For
	 * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web link is
	 * appended after a space. With no title the uri is used, or an empty string, and the result is
	 * wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
 	{
		String trackTitle = "";

		if (item != null)
		{
			trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";

					if (hasArtist)
					{
						trackTitle += artist;

						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}

						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;

						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}

					trackTitle += ")";
				}

				if (item.hasWebLink())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					trackTitle = item.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index set in onCreateContextMenu. An id of -1 is passed to
		// the superclass untouched.
		int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // ringtone
				if (ringtoneMenuEnabled)
				{
					// Write-settings access is checked before storage permission. Without it, the
					// system screen is opened first and the storage step resumes from
					// onActivityResult.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

				case 2: // notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

				case 3: // alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

				case 4: // share
				{
					if (shareMenuEnabled)
					{
						String nowPlaying;
						Intent shareIntent = null;

						// Shares the chosen row, not the playing track. A missing playlist or item
						// gives an error toast and no share.
						if (playlist != null)
						{
							AudioItem indexedItem = playlist.getItem(index);

							if (indexedItem != null)
							{
								nowPlaying = getNowPlayingText(indexedItem);

								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;

				// Only records the item and shows the loading dialog. onPrepareDialog then starts
				// the matching info fetch.
				case 6: // track info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if (trackItem != null)
					{
						trackItem.source.isLive();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_LOADING);
					}
				}
				break;

				// A download goes through the bound cache service when there is one, otherwise
				// through an AudioCacheService intent. Group 11 asks for autoplay and group 12
				// does not. Live streams and items that are not downloadable are skipped.
				case 11: // download
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(index);

						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(downloadItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galbevel.sholala.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				break;

				case 12: // download only
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(index);

						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(downloadItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galbevel.sholala.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				break;

				// Cancelling needs the bound cache service; without it the selection does nothing.
				case 13: // cancel
					if (playlist != null && audioCacheService != null)
					{
						AudioItem cancelItem = playlist.getItem(index);
						if (cancelItem != null)
						{
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
				break;

				case 14: // play cached
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
				break;

				case 15: // play streaming
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
				break;

				case 16: // pause
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				break;

				case 17: // stop
					if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				break;

				case 18: // reset
					if (audioService != null && playlist != null)
					{
						boolean refresh;

						// For the current track the reset seeks the player to 0 and zeroes the
						// cached progress. For other rows it only zeroes the cached progress,
						// which needs the cache service. The rows are redrawn only when something
						// changed.
						if (isPlayingThisPlaylist() && playlist.isCurrent(index))
						{
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}

							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							refresh = true;
						}
						else
						{
							refresh = false;
						}

						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;

				case 19: // delete
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(index);

						if (deleteItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(deleteItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galbevel.sholala.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}
						}
					}
				break;

				// Unknown groups fall through to the superclass. Handled groups return true even
				// when their guard did nothing.
				default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// Connection to the audio service
	private ServiceConnection playerConnection = new ServiceConnection()
 	{
		// The binder is cast to ServiceBinder and the service is taken from its serviceRef. A
		// non-empty service list that isSamePlaylist matches is adopted as the local list. An
		// empty or missing one receives the local list. A different playlist in the service is
		// left in place.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Start blinking the current time
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshOnResume)
				{
					playTrack(0);
					refreshOnResume = false;
				}
			}

			updateModeIndicators();
		}
		// Only the bound flag is cleared. audioService keeps its reference, so null checks
		// elsewhere still pass after a disconnect.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
 	{
		// Registers this activity's cache file with the service as soon as it binds. The
		// disconnect callback clears the bound flag and the audioCache field.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.queueCacheFile("Audio172953_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCache = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible. Nothing happens until
	 * the label has been looked up.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Music controls only
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}
	/**
	 * Leaves the label visible, so stopping mid-blink does not keep the time hidden. The call is
	 * skipped when the label was never looked up.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Shows exactly one of play and pause, when both exist. Playback counts only while this
	 * playlist is the one the service plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Show the pause button while this playlist is playing, otherwise the play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint. SEQUENTIAL and
	 * unknown modes reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
 	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes use the plain icon with the
	 * inactive tint, and ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			switch (repeat)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Broadcasts from the service about another playlist are ignored, so this screen does not show
	 * progress or titles for music it is not listing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
 		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react to broadcasts while this playlist is the one being played
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galbevel.sholala.extra.STATE");
				intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE",	0);
				// The state name is converted with valueOf. A missing extra gives null, which
				// makes valueOf throw NullPointerException, and an unknown name throws
				// IllegalArgumentException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				// On stop, the progress is zeroed and the title blanked, unless it already shows
				// the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Redraws the rows after a state change, so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text is replaced by no_track. When the service is stopped and a real title
				// is showing, the title is blanked instead of updated.
				String nowPlayingText = intent.getStringExtra("com.galbevel.sholala.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.galbevel.sholala.broadcast.ERROR".equals(action))
			{
				String errorHeading = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");

				if (errorHeading != null)
				{
					setTrackTitle(errorHeading);
				}
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newTextColor)
	{
		// -1 means no toolbar colour was found. The text colours are still applied, taking the
		// theme colour when the text colour is also -1.
		if (newToolbarColor != -1)
		{
			toolbarColor = newToolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(newTextColor);
	}
	/**
	 * The active colour comes from the given text colour, or from the toolbar theme when -1 is
	 * passed. The inactive colour is the theme's colour, with the active one as default.
	 * Indicators start inactive, and updateModeIndicators later marks the modes that are on.
	 */
	private void applyThemeColors(int toolbarTextColor)
 	{
		if (toolbarTextColor == -1)
		{
			// No color given, so take it from the toolbar theme
			int attrId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

			if (attrId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
			}
		}
		else
		{
			activeColor = toolbarTextColor;
		}

		inactiveColor = activeColor;
		int attrId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

		if (attrId != 0)
		{
			inactiveColor = ThemeUtils.resolveThemeColorOrDefault(ThemeUtils.createThemedContext(this, attrId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffleView != null)
		{
			indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeatView != null)
		{
			indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}
	/**
	 * True only when the cache service is bound, the uri is non-empty and the service's file path
	 * for it exists on disk.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}
	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio172953 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepCachedFiles = CachePreferences.keepCachedFiles();
				boolean cancelQueuedDownloads = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					cacheChanged = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String id = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(id))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(id);

								// A cached flag is cleared unless files are kept and the file
								// exists. For example, keepCachedFiles false turns the flag off,
								// and so does keepCachedFiles true with the file deleted.
								if (cacheItem.cached && !(keepCachedFiles && activity.isCachedFilePresent(id)))
								{
									activity.audioCacheService.setCached(id, false);
									cacheChanged = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								if (cancelQueuedDownloads && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingThis || !isCurrent))
								{
									activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}

							// The current track's status is then set from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlayingThis && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
										cacheChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
										cacheChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					cacheChanged = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String id = item.uri;

							if (activity.audioCacheService.hasItem(id) && activity.audioCacheService.getItem(id).cached && !(keepCachedFiles && activity.isCachedFilePresent(id)))
							{
								activity.audioCacheService.setCached(id, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}

				cacheChanged = false;
			}

			return cacheChanged;
		}
		@Override
		protected final void onCancelled()
		{

		}
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean)result;

			// Redraws only for a run that finished without cancellation and changed something.
			// This avoids needless rebinds of the whole list.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/** The task and the item whose info it fetched are done with. */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	/** The track info fields are set: the dialog shows them from the top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}
	/** Drops the last track info dialog, so that the next one is built afresh. */
	void resetTrackInfoMenuItem()
	{
		removeDialog(2);
	}
	/**
	 * With real stream data, the title gets the stream title after a blank line and the shoutcast
	 * field gets five lines: status, current/unique listeners, peak, max and bitrate. Without it,
	 * only the item title is kept and the shoutcast field is emptied. Artist, album and year are
	 * cleared in both cases.
	 */
	private void setTrackInfo(AudioItem item, ResolvedTrack resolved)
	{
		// ResolvedTrack.empty() is compared by identity and means no stream info was resolved.
		if (resolved != null && resolved != ResolvedTrack.empty())
		{
			// Uses the platform line separator, so the multi-line fields break correctly in the
			// dialog's TextViews.
			String newline = System.getProperty("line.separator");

			if (resolved.getTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + resolved.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
				.append(resolved.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners)).append(newline)
				.append(getString(R.string.metadata_peak_listeners, resolved.peakListeners)).append(newline)
				.append(getString(R.string.metadata_max_listeners, resolved.maxListeners)).append(newline)
				.append(getString(R.string.metadata_bitrate, resolved.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * The fetch state is cleared at once, while the dialog work is posted to the handler so it
	 * runs on the UI thread. There the loading dialog is removed before the info is set, the
	 * scroll reset and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack resolved)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_LOADING);
						setTrackInfo(item, resolved);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isHtmlChanged(item.uri);
					}
				});
		}
	}
	/**
	 * A null uri counts as unchanged. Any other uri counts as changed unless it equals
	 * lastBadHtml.
	 */
	private boolean isHtmlChanged(String curUri)
	{
		return curUri != null && !curUri.equals(lastBadHtml);
	}
	@Override
	protected void onDestroy()
 	{
		// A running info fetch is cancelled so its callback does not try to show dialogs for a
		// destroyed activity. The item and service references are dropped as well.
		super.onDestroy();
		// Cancel a running track info request
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null; // Music controls only
	}
}
