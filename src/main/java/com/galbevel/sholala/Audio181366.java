/*
 * Shows one playlist of audio tracks as a list with player controls (play, pause, previous, next,
 * shuffle, repeat, seek bar) and a per-row context menu, and drives playback by binding to
 * AudioService and sending it action intents through startService. The playlist is either built at
 * once from resource arrays or, when those arrays call for expansion, loaded, expanded and saved
 * by Audio181366_PlaylistManager, which hands the result over through its static current playlist
 * and a broadcast caught by PlaylistManagerReceiver. Receivers and the service binding are set up
 * in onStart and torn down in onStop, so UI updates from broadcasts only happen while the activity
 * is started. Track info is fetched by background tasks whose callbacks come back into the
 * package-private track info methods. Setting a track as a system sound first needs the
 * write-settings grant and then the storage permission, with the request carried between steps in
 * pendingPermissionRequestCode and pendingItemIndex.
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
 * The activity is its own listener for the control buttons, row clicks, row context menus and the
 * adapter's service callbacks; refreshPlaylistView passes this instance to the PlaylistAdapter in
 * all three listener slots.
 */
public class Audio181366 extends AndromoActivity
        implements View.OnClickListener, AdapterListeners.ItemClickListener,
        AdapterListeners.ContextMenuListener,
        PlaylistAdapter.ServiceEventListener, PlaylistAdapter.ServiceStateListener {
    private static final String APP_PRIVATE_KEY = "Audio181366";
    /**
     * Given as the key of every PlaylistExpander this activity builds, both in onCreate and in
     * expandPlaylist, so both paths label the playlist the same way.
     */
    private static final String PLAYLIST_KEY = "Audio181366/playlist_638823_647135_181366";
    /**
     * Evaluates to "Audio181366_playlist.json"; sent as the file name extra on every load, save
     * and expand request to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = APP_PRIVATE_KEY + "_playlist.json";

    /**
     * Written by savePlaybackState and read by refreshPlaylistView from this activity's own
     * getPreferences file: the first fully visible row, so the list reopens at the same scroll
     * position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Shuffle and repeat keys live in the separate file returned by getPlayerPrefs and hold enum
     * names, which getShuffleMode and getRepeatMode turn back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to applyThemeColors to mean "take the accent from the toolbar theme" rather than a
     * given color; onToolbarSwatchReady compares its toolbar color against the same value.
     */
    private static final int COLOR_DEFAULT = -1;
    /**
     * Starting value of accentColor and iconColor until applyThemeColors assigns them.
     */
    private static final int COLOR_INVALID = -536870913;

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; sent as the maximum-age extra of a normal load
     * request.
     */
    private static final long SAVE_PLAYLIST_IF_OLDER_THAN_MILLISECS = 86400000;
    /**
     * Zero maximum age, used instead of one day when onCreate is restoring a track info dialog.
     */
    private static final long NOT_OLDER_THAN = 0;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back after
     * recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Holds playlistExpandable despite the key name.
     */
    private static final String KEY_PLAYLIST_IS_REFRESHABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCR = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_TEXT = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Each code is both the pending action stored in pendingPermissionRequestCode and the request
     * code handed to requestPermissions, so onRequestPermissionsResult can tell which sound type
     * to set.
     */
    private static final int REQUEST_ID_RINGTONE = 1;
    private static final int REQUEST_ID_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ID_ALARM_SOUND = 3;

    /**
     * Request code of the system write-settings screen started in requestWriteSettingsPermission
     * and handled in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog dialog mechanism: one shows fetched
     * track info, the other is the progress dialog shown while fetching it.
     */
    private static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id of every
     * entry carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_FILE = 19;

    /**
     * -1 marks "no index" from the playlist and layout manager, and is what onContextItemSelected
     * rejects as a position.
     */
    private static final int ERROR_INDEX = -1;
    /**
     * -1 from audioService.getPosition means no valid position; the UI then shows 0:00.
     */
    private static final int ERROR_POSITION = -1;

    /**
     * getAnalyticsEventName appends this to "audio", giving "audio_event".
     */
    private static final String ANALYTICS_EVENT_NAME_SUFFIX = "_event";

    private static boolean defaultEnabled = true;
    /**
     * Static, so one ParentChecker is shared by every instance of this activity; used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate looks it up with ActivityNames.getIndex; used to get this activity's title
     * for the share fallback text.
     */
    int activityIndex = -1;

    /**
     * Track info shown in the dialog; all of these fields are saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and onPrepareDialog
     * of the progress dialog reads it to start the task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by isNewHtml before starting a stream info task; volatile so a write from any
     * thread is visible to the UI thread's check.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Last toolbar color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, saved across recreation and compared
     * against the no_track string to decide when to blank the title.
     */
    private String statusText;

    /**
     * Set in playerConnection once bound; null before that and after onDestroy, so every use is
     * null-checked.
     */
    private AudioService audioService;

    private Playlist playlist;

    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStart registers
     * only when null and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Set only through cacheConnection; the context menu download and delete actions fall back to
     * sending intents to AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private AudioCache audioCache;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * -1 means no ringtone/notification/alarm request is waiting for a permission answer; both
     * fields are set together and reset together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Views looked up lazily by their setters; onStop nulls trackTitleView and seekBar so they are
     * looked up again on the next start.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the resource arrays need expansion by the playlist manager; such playlists are
     * loaded, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;

    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Null when the menu has not been created or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the controls and indicators, assigned by applyThemeColors.
     */
    private int accentColor = COLOR_INVALID;
    private int iconColor = COLOR_INVALID;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call already made; onStart checks both so it binds once, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries and the share action; each menu entry is added and
     * handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the UI thread; showTrackInfo
     * and onPrepareDialog use it to update dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Called when the bind from onStart or playTrack completes; this is the first point where the
     * service can be queried, so the seek bar and indicators are set up here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance itself, so calls go straight
            // to the AudioService object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            // If playback was already paused when the activity came back, the time display resumes
            // blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: when the service holds a non-empty copy of the same
            // list, the activity adopts the service's instance so both share one current index and
            // state; when the service has none, the activity's list is handed to it; a different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must show the adopted instance, or row highlights would
                            // follow the discarded copy.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the bind finished starts the first track now, and the
                // flag is cleared so it happens once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators reflect the modes stored in preferences, not the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true, so onStart does not bind again and onStop still
            // calls unbindService for this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder scheme as the player service; the service instance is taken directly
            // from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Queues this activity's cache data file with the cache service as soon as it
            // connects.
            cacheService.queueCacheFile("Audio181366_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache object is dropped together with the binding.
            audioCache = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is applied from the flag before flipping it, so the first tick (flag
                // false) hides the time and the second shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second: each run reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own when playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // -1 means the service has no position; the time text then reads 0:00.
                    if (position != ERROR_POSITION) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid row; every entry's item id is the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        final AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);

        // Track info is offered only when the row has an item; otherwise the header falls back to
        // a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Ringtone is offered only when hasPhoneService reports a phone radio (or no telephony
            // manager at all).
            if (hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio181366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen: the grant is re-read with canWriteSettings
     * rather than trusted from resultCode. If granted and a request is pending, it continues to
     * the storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                final boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if (pendingPermissionRequestCode != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionAndSet(pendingPermissionRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; every branch that talks to the service first checks
        // audioService, so taps before the bind completes do nothing for play, pause and stop.
        int res = 0;

        if (v == null) {
            return;
        }

        res = v.getId();

        if (res == R.id.play) {
            if (audioService != null) {
                // The service gets this activity's playlist before PLAY so it starts in this list,
                // at the playlist's current index or 0 if there is none.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                // The intent targets the service instance's own class with the action string that
                // the service supplies, so the action names stay defined by the service.
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio181366.this, audioService.getClass());
                intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (res == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio181366.this, audioService.getClass());
                startService(intent);
            }

        } else if (res == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio181366.this, audioService.getClass());
                startService(intent);
            }

        } else if (res == R.id.prev) {
            // While the service plays this list, previous goes through the service; otherwise only
            // the list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio181366.this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio181366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (res == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio181366.this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user rather than from a
                // finished track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio181366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (res == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; setPlaylistMode applies, stores and toasts
            // the new mode.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (res == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;
        // The item id is the row position set in onCreateContextMenu; -1 goes to the superclass
        // untouched.
        final int position = item.getItemId();

        if (position != ERROR_INDEX) {

            switch (item.getGroupId()) {
                // The three sound types share one flow: on devices that need it, the
                // write-settings grant is requested first, and only after that the storage
                // permission, each step remembering the type and position.
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_ID_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ID_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_ID_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_ID_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ID_ALARM_SOUND, position);
                        }
                    }
                    break;

                // The fetch itself starts in onPrepareDialog of the progress dialog; here the item
                // is only recorded and the dialog shown.
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // Share text is the formatted now-playing line; empty text falls
                                // back to "listening to" with this activity's title.
                                String shareMsg = buildNowPlayingText(audioItem);

                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to,
                                            ActivityNames.getTitle(Audio181366.this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(Audio181366.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio181366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Play and resume both start the chosen row through playTrack.
                case CONTEXT_MENU_GROUP_ID_PLAY:
                case CONTEXT_MENU_GROUP_ID_RESUME:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this same list and the row is its
                // current track, so a menu on another row does nothing.
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio181366.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio181366.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart rewinds the current track in the service and resets its cached progress;
                // for any other row only the cached progress is reset, which needs a bound cache
                // service. The list is redrawn only if something changed.
                case CONTEXT_MENU_GROUP_ID_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads only downloadable, non-live items; with a bound cache service the call
                // is direct, otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                // service.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent service = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
                                startService(service);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play but with autoplay off in both paths.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent service = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, else through a DELETE intent to the
                // cache service.
                case CONTEXT_MENU_GROUP_ID_DELETE_FILE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent service = new Intent("com.galbevel.sholala.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;

                default:
                    res = super.onContextItemSelected(item);
                    break;
            }
        } else {
            res = super.onContextItemSelected(item);
        }

        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub infoStub = null;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio181366_activity_title);

        // Inflates the music controls into their stub; NO_ID keeps the id from the inflated layout
        // instead of giving it the stub's.
        infoStub = (ViewStub) findViewById(R.id.music_controls);

        if (infoStub != null) {
            infoStub.setLayoutResource(R.layout.music_controls);
            infoStub.setInflatedId(ViewStub.NO_ID);
            if (infoStub.inflate() == null) {
                infoStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a missing view just gets no listener, so layouts without some
        // buttons still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must supply the recycler view; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ActivityNames.getIndex(this);
        }

        boolean retry = false;

        // Restores track info and UI flags; retry is true when a track info fetch was pending or
        // its dialog was showing, and onCreate then asks for a playlist with no age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            retry = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_TEXT);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Puts back the last status or title text shown before recreation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_REFRESHABLE);
        }

        pendingRefresh = false;

        // When the playlist manager is idle, an expandable list is requested from it and arrives
        // later by broadcast, while a plain list is built here from the four resource arrays and
        // shown at once.
        if (!Audio181366_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio181366_track_types,
                    R.array.Audio181366_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !retry ? SAVE_PLAYLIST_IF_OLDER_THAN_MILLISECS : NOT_OLDER_THAN);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_KEY;

                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio181366_track_files,
                        R.array.Audio181366_track_titles,
                        R.array.Audio181366_track_descriptions,
                        R.array.Audio181366_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio181366_track_types, R.array.Audio181366_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio181366_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        final Display currDisplay = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (currDisplay != null) {
            rotation = currDisplay.getRotation();
        }

        // COLOR_DEFAULT makes the control tints come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(COLOR_DEFAULT);
    }

    /**
     * Dialogs built once per id and reused by showDialog; onPrepareDialog runs before every show
     * and fills or starts the work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_ID_SHOW_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown in the toolbar when enabled, and removed from the menu otherwise.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any info fetch so its callback does not arrive for a destroyed activity; the
        // service binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareMsg = "";

                // With a prepared service the share text comes from what the service is playing,
                // skipping the no_track placeholder and appending the item's link when it has one;
                // otherwise it comes from the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasWebLink()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != ERROR_INDEX) {
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                res = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio181366.this, audioService.getClass());
                    startService(intent);
                }
                res = true;
                break;

            case R.id.refresh:
                // Saves scroll and playback state before asking the manager to re-expand the list
                // from the resources.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                res = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    res = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    res = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    res = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                res = true;
                break;

            default:
                break;
        }

        return res || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track in preferences whenever the
        // activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each show of the info dialog: title falls back to a "no title" text, and
        // each other section hides its heading, divider line and text when its value is empty.
        if (id == DIALOG_ID_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                String text = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    text = trackInfoTitle;
                    if (text != null && text.length() > 0) {
                        textView.setText(text);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);

                        // Scrolling is posted because the text was just set and the scroll view
                        // has not laid it out yet; trackInfoScrollY is 0 for fresh info and the
                        // saved offset after recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item: live streams query stream info unless the uri
            // matches lastBadHtml, in which case empty info is shown at once; other items read
            // their tags from an asset or a remote file.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        final TrackResolver.TrackCallback listener = new Audio181366_StreamCallback(this, item);

                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // The task is stored before execute so the cancel handler and onDestroy
                        // can reach it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // A missing or empty tag title falls back to the playlist title. With no
                    // tags the dialog still opens with at least the item's title.
                    final InfoCallback listener = new Audio181366_TagCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            final String itemUri = item.uri;
                            final String itemFolder = playlist != null ? playlist.folder : null;
                            // Asset path joins the playlist folder and item uri, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            final String assetPath = itemFolder != null && !"".equals(itemFolder)
                                    ? itemFolder + "/" + itemUri : itemUri;

                            final AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio181366_InfoFallback(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example a restored progress dialog whose item was not
                // saved, a failure handler is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio181366_InfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;

        // Checks the submenu entry matching the stored shuffle mode each time the menu opens.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Maps the stored repeat mode to its submenu entry; any other value checks "off".
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int res = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        res = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                    default:
                        res = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(res);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the REQUEST_ID_* stored when asking, and the position comes from
        // pendingItemIndex; a denied or empty result sets nothing, and the pending request is
        // cleared either way.
        switch (requestCode) {
            case REQUEST_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an already expanded status re-runs the expansion, and a
        // saved status reloads the saved file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio181366_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SAVE_PLAYLIST_IF_OLDER_THAN_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running; a null key reads back as null
        // in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
        // return to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_TEXT, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCR, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_REFRESHABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the user's default play mode from preferences each time the activity starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; BIND_AUTO_CREATE creates the service if it is not running, and
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.galbevel.sholala.audio.action.START", null,
                    Audio181366.this, AudioService.class);
            intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, so repeated starts do not
        // register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sets up the seek bar at once in case the service is already bound.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is saving already.
        if (playlistExpandable && !Audio181366_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The next bind starts the blinking again if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Unbinds when a bind was merely requested too, because bindService was called for that
        // connection; both flags reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending request to start it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 is ignored; any other color becomes the controls background. The
        // text color always goes to applyThemeColors, where -1 means theme colors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + ANALYTICS_EVENT_NAME_SUFFIX;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the uri
     * for web-link items, and wraps the result in the listening_to string. Example: title "Song",
     * no album, artist "Band" gives "Song (Band)"; with album "Live" it gives "Song (Live, Band)".
     * With no title the uri is used, or "" when that is empty too.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            if (title != null && title.length() > 0) {
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = item.uri != null && item.uri.length() > 0 ?
                        item.uri : "";
            }
            msg = title;
        }
        return getString(R.string.listening_to, msg);
    }

    /** The task and the item whose info it fetched are done with. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info fields are set: the dialog shows them from the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the last track info dialog, so that the next one is built afresh. */
    void resetTrackInfoMenuItem() {
        removeDialog(DIALOG_ID_SHOW_TRACK_INFO);
    }

    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        // Clears the pending fetch at once, while the dialog work is posted so it runs on the UI
        // thread even when a task callback calls this from elsewhere.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    final String separator = System.getProperty("line.separator");

                    // With stream data the title becomes the item title, a blank line, then the
                    // stream title, and the stream section lists status, current and unique
                    // listeners, peak, maximum and bitrate, one per line; without data only the
                    // item title is shown.
                    if (track != null && track != ResolvedTrack.empty()) {
                        if (track.getTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                    + track.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (track.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                track.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                track.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tags, so artist, album and year are emptied and
                    // their sections hide; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache file path exists on
     * disk.
     */
    private boolean isFileCached(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * service's playback state; returns true if it changed any entry, so onPostExecute redraws the
     * list. The activity field must be set before execute, since doInBackground uses it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio181366 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean res = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.keepCachedFiles();
                final boolean cacheQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying means the service holds this same list; only then can a row be the
                    // service's current item.
                    final boolean isPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemPlaying = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag stays only while keeping cached files is on and
                                // the file still exists.
                                if (cacheItem.cached && !(cacheEnabled && activity.isFileCached(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    res = true;
                                }

                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when auto-download is on,
                                // except live or non-downloadable items.
                                if (cacheQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlaying || !itemPlaying)) {
                                    activity.cacheService.
                                            setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    res = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.
                                                setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        res = true;
                                    } else {
                                        activity.cacheService.
                                                setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        res = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    res = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only stale cached flags are cleared.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isFileCached(uri))) {
                                activity.cacheService.setCached(uri, false);
                                res = true;
                            }
                        }
                    }
                }
            }

            return res;
        }

        @Override
        protected final void onPostExecute(Boolean changedState) {
            // A cancelled task or one that changed nothing leaves the list as is.
            if (!isCancelled() && changedState && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Remembers the action and row before asking, because the permission answer arrives later in
     * onRequestPermissionsResult. With the storage permission already granted the sound is set at
     * once; otherwise the system prompt is shown, after an explanation dialog when the platform
     * says one is due.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingItemIndex = position;

        final int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No", any other button, or cancelling drops the pending request;
                                // "Yes" asks for the permission with the stored code.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio181366.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_ID_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ID_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ID_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user first, then opens the system write-settings page for this package; the answer
     * comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, where the pending request
     * continues.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:com.galbevel.sholala"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's list differs from the activity's but is the same playlist as newPlaylist, its
     * current position is carried over; when it is another playlist, the method returns without
     * touching the service. Callers assign the playlist field first, so the activity's list and
     * newPlaylist are the same object here.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service's index is -1 or points to a different item than the one it
                    // plays, the played item is searched in newPlaylist, first as an item, then by
                    // uri. Example: index 3 holds X but the service plays Y at position 5 of
                    // newPlaylist, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();

                    // Locate the service's current track in the new playlist
                    if (index == ERROR_INDEX
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == ERROR_INDEX) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = ERROR_INDEX;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list also takes the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's lists, shuffling each when
     * turning shuffle on; the service list is reshuffled only when sharesOrderWith says it does
     * not share order with the activity's list. The mode name is stored with commit, a synchronous
     * write, and the toast shows only for a non-empty message, so menu calls passing null stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator,
     * stores the mode name and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The stored name, defaulting to SEQUENTIAL, decides the mode; valueOf throws
     * IllegalArgumentException for a name that is not a constant. The playlist, service and
     * SEQUENTIAL fallbacks run only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long olderThan) {
        final Intent intent = new Intent("com.galbevel.sholala.Audio181366.PlaylistManager.action.LOAD",
                null, Audio181366.this, Audio181366_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThan);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.galbevel.sholala.Audio181366.PlaylistManager.action.SAVE",
                null, Audio181366.this, Audio181366_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's static slot before the service starts,
        // so the service finds it when it runs.
        Audio181366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An expander with only key, modes and owner is set as the manager's current playlist, while
     * the resource array ids travel as extras for the manager to expand; it is asked to save
     * afterwards, and the result arrives as PLAYLIST_EXPANDED. The application context keeps the
     * request from holding this activity.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galbevel.sholala.Audio181366.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio181366_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_KEY;

        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio181366_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio181366_track_files);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio181366_track_titles);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio181366_track_descriptions);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio181366_track_types);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The seek bar is enabled only while the service plays this list. With a prepared track it
     * takes the duration as maximum, shows position and total time (0:00 for -1), and starts the
     * once-a-second updater when playing; otherwise it is disabled or left at 0.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is read from the service only when the view is not yet known, as
                    // after playTrack or a restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final int position = audioService.getPosition();

                    if (position != ERROR_POSITION) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // Recorded so the title survives recreation and so the Stopped handling can tell a real
        // title from the no_track text.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service plays this list;
        // otherwise play shows.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row current, then sends PLAY with that index after handing the service this list.
     * The item is read through the adapter, so nothing is played before the adapter exists. If the
     * service is not bound yet, the same intent is used to bind and onServiceConnected completes
     * the setup; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio181366.this, audioService.getClass());
            intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setupSeekBar reads the new track's title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of stacking messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sequential resets the shuffle icon with the icon color; shuffle keeps the current icon and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            // Off and all-tracks use the repeat icon and one-track the repeat-one icon; all-tracks
            // and one-track are tinted with the accent, off with the icon color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The accent is the themed toolbar text color for COLOR_DEFAULT, or the given color. If the
     * theme attribute resolves to 0 with COLOR_DEFAULT, the accent keeps its previous value. The
     * icon color starts as the accent and is replaced by the theme color when one resolves, and
     * the controls are then tinted.
     */
    private void applyThemeColors(int color) {
        if (color == COLOR_DEFAULT) {
            final int toolbarTheme = ThemeUtils.resolveToolbarTheme(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.
                        createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;

        final int toolbarTheme = ThemeUtils.
                resolveToolbarTheme(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.resolveThemeColorOrDefault(ThemeUtils.createThemedContext(this,
                    toolbarTheme), accentColor);
        }

        ImageView view = null;
        TextView textView = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // A named preferences file, separate from this activity's getPreferences file, holds the
        // shuffle and repeat modes.
        return getSharedPreferences("com.galbevel.sholala.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Setting a sound needs mounted external storage, a valid row, a non-live item and, for
     * ringtones, a phone radio; each failing check shows its own toast. Passing items go to
     * SetRingtoneService with the playlist folder and sound type.
     */
    private void setAsSound(final int position, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.
                                        unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.
                            unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the name of one of the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Without a refresh item the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist; the list then scrolls to
     * the row saved by savePlaybackState, or 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(Audio181366.this, Audio181366.this,
                        Audio181366.this, playlist, R.layout.audio_list_row_audio181366);
                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefFile = null;

            prefFile = getPreferences(MODE_PRIVATE);

            if (prefFile != null) {
                final int listIndex = prefFile.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts the first track when the service is stopped, or paused on
            // another list, and is then cleared.
            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean servicePlaylistIsSame = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsSame)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
            // state name and current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == ERROR_INDEX) {
                position = 0;
            }

            SharedPreferences prefFile = null;

            prefFile = getPreferences(MODE_PRIVATE);

            if (prefFile != null) {
                SharedPreferences.Editor editor = prefFile.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M no grant is needed, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galbevel.sholala.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED adopt its current playlist with the
     * stored modes, sync it to the service and redraw the list; NOT_LOADED starts an expansion
     * from the resources; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            boolean serviceIsSynced = false;

            final String action = intent.getAction();

            if ("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so it tests the service
                // against the old list: true when the service has no list or the same one.
                serviceIsSynced = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                final Playlist intentPlaylist = Audio181366_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back right away through the manager.
                    savePlaylist();

                    if (serviceIsSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    setupSeekBar();

                    // Paused playback of this list resumes the blinking time after a reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                serviceIsSynced = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                final Playlist intentPlaylist = Audio181366_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops after any expansion broadcast, whether or not a playlist came
                // with it.
                stopRefreshAnimation();

            } else if ("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Audio181366.this.isPlayingPlaylist()) {
                if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.galbevel.sholala.extra.STATE");
                    intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets time and seek bar to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets time and seek bar, shows play, stops blinking and blanks
                        // a real title, leaving the no_track text in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            Audio181366.this.updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            Audio181366.this.setupSeekBar();

                            Audio181366.this.updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the time.
                        case Paused:
                            Audio181366.this.updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their status follows the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; while the service is stopped and a real
                    // title is shown, incoming text blanks the title instead.
                    String trackTitle =
                            intent.getStringExtra("com.galbevel.sholala.extra.NOW_PLAYING_TEXT");

                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }

                    setTrackTitle(trackTitle);

                } else if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.galbevel.sholala.broadcast.ERROR".equals(action)) {
                    String msg = null;
                    msg = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                    // A service error message replaces the title text.
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
