/*
 * Drives one playlist screen: it builds or loads the track list, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, mostly through start-service intents. It mirrors the
 * service's state in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators.
 * Control runs from onCreate, which builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it, to onStart, which binds the audio service and registers
 * three broadcast receivers; onStop undoes each of those. The `playlist` field is shared with the
 * service: on connect and on each playlist-manager broadcast the activity either adopts the
 * service's instance or pushes its own. Context-menu entries carry the row position as item id and
 * the action as group id, which drives the ringtone, permission and track-info flows.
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
 * An activity that plays the tracks of a playlist.
 */
public class Audio185552
        extends AndromoActivity
        implements View.OnClickListener, AdapterListeners.ItemClickListener, AdapterListeners.ContextMenuListener, PlaylistAdapter.ServiceEventListener, PlaylistAdapter.ServiceStateListener {
    /**
     * Dialog ids for the managed-dialog API: onCreateDialog builds each dialog once,
     * onPrepareDialog fills it on every showDialog, and removeDialog discards it so the next show
     * rebuilds it. DIALOG_TRACK_INFO shows the gathered track details; DIALOG_GETTING_TRACK_INFO
     * is the spinner shown while a loader fetches them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Index of this screen in ActivityNames, looked up once in onCreate while still -1; it feeds
     * the fallback share text through ActivityNames.getTitle.
     */
    int activityId = -1;
    /**
     * Receives the bound AudioService. On connect it refreshes the controls and then reconciles
     * playlists: a service with an empty list receives this screen's list, while a service list
     * with the same identity replaces this screen's own object, so both sides share one instance
     * and its current index from then on.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Runs before the playlist reconciliation below, so the seek bar first reflects
            // whatever the service already holds.
            updateControls();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the current time while paused
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Nothing is loaded in the service yet, so it is given this list with auto-play
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The audio service is playing the correct playlist. Use it instead
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the same instance as the field, so rows read the
                    // current index from the list the service actually plays.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh waits until the service is known; starting track 0 here covers
                // the case where refreshList ran before the connection arrived and could not play.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Repainted last so the shuffle and repeat icons match the stored modes once the
            // service is known.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it, so calls made meanwhile still reach that object.
            serviceConnected = false;
        }
    };
    /**
     * serviceConnected and bindRequested together keep onStart from binding twice: bindRequested
     * is set as soon as bindService is called, before the connection callback sets
     * serviceConnected, and onStop clears both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * cacheService is filled only by audioCacheConnection; while it is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService, except cancelling,
     * which then does nothing.
     */
    private AudioCache audioCache;
    private boolean cacheBound;

    // A receiver to receive broadcast messages from the service about playback
    // state changes
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; the null check
     * in onStart keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A task to sync cached files with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    // Child views inflated from view stub
    private SeekBar seekBar;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gates for the context-menu entries and their handlers; shareInMenu decides whether the share
     * action sits in the toolbar or is removed from the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the message on
     * screen instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * From Android M (API 23) WRITE_SETTINGS is granted only through the system settings screen;
     * on older releases the manifest grant suffices, so this returns true there without asking.
     */
    private final boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Parks the sound type and row in pendingType and pendingIndex, then asks the user to open the
     * system screen for this package. The result arrives in onActivityResult under request code
     * 50, which checks the grant again and continues into checkStoragePermission; declining or
     * cancelling resets both fields to -1.
     */
    private void requestWriteSettings(final int type, final int i) {
        pendingType = type;
        pendingIndex = i;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request WRITE_SETTINGS permission. Permission has to
                        // be granted via Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI narrows the system screen to this app's own toggle
                        // instead of a list of all apps.
                        intent.setData(Uri.parse("package:com.galbevel.sholala"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        // Clear the pending request when the dialog is canceled.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Track-info dialog contents, kept as plain strings so onSaveInstanceState can store them and
     * onPrepareDialog can refill the dialog after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, saved on recreation and applied again by a posted
     * scrollTo; zero shows the top.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, which
     * onSaveInstanceState stores as a parcelable and onCreate counts as pending track info.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or by cancelling.
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of a stream page recorded as unusable; isNewHtml compares against it so a live item with
     * this URI skips the stream fetch. Volatile, so a write from any thread becomes visible to the
     * UI thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * The running loader, kept so cancelling the spinner dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean progressOnReady;
    /**
     * Decides whether the refresh menu item is kept at all; it is set when the playlist can be
     * expanded.
     */
    private boolean refreshNeeded;
    private boolean retaining;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * controls loading in onCreate, saving in onStop and re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, or null until the menu is created or when no refresh is needed;
     * showRefreshAction and hideRefreshAction expand and collapse its action view to signal work
     * in progress.
     */
    private MenuItem refreshItem;

    /** The loader and the item whose info it fetched are done with. */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingItem = null;
    }

    /** The track info fields are set: the dialog shows them from the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the last track info dialog, so that the next one is built afresh. */
    void resetTrackInfoMenuItem() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called with the fetched result for item, or with ResolvedTrack.empty() when nothing usable
     * came back. It drops the loader and pending item first so a later fetch starts clean, then
     * posts the view work to the UI handler, so callers off the UI thread still touch views only
     * there. On the UI thread it swaps the spinner for the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * toolbarColor holds the swatch color painted behind the controls. toolbarTextColor and
     * accentColor start at a fixed value and are replaced by applyTheme, first with the theme's
     * colors in onCreate and again when a swatch arrives.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    /**
     * When true, the first moment both a playlist and the service exist, in refreshList or the
     * service connection, starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    private Playlist playlist;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row awaiting a permission
     * answer; -1 in both means nothing is pending. The type doubles as the runtime-permission
     * request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Last text put in the title view; saved across recreation and compared with the no-track text
     * so that stop events blank only a real title.
     */
    private String statusText;

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private PlayerType playerType = PlayerType.STREAM;
    private int rotation = -1;

    /**
     * Set by the service connection and nulled in onDestroy; nearly every control path checks it
     * for null because it is absent until binding completes.
     */
    private AudioService audioService;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there;
     * showTrackInfo and the track-info prepare path depend on that.
     */
    private final Handler handler = new Handler();


    /**
     * A runnable to update the track progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // Position -1 means the service has none; the seek bar is then given -1, which
                    // it clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Re-posting only while playing makes the loop end by itself after pause or
                    // stop; updateControls and the Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        // Re-post after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so the label flashes
     * while paused; BlinkController decides when ticks run.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Leaves the label visible after stopping, since a stop on the invisible phase would otherwise
     * keep the time hidden. Does nothing while the label has not been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * The manager service reads the list from its static slot, so setCurrentPlaylist must come
     * before startService. The filename names the JSON store shared with startPlaylistLoad and
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galbevel.sholala.Audio185552.PlaylistManager.action.SAVE", null, this, Audio185552_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio185552_playlist.json");
        Audio185552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillisecs is passed on to the manager: onCreate and onRestart use 86400000, which is
     * 24 × 60 × 60 × 1000, one day, and onCreate uses 0 while track info is shown or pending. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galbevel.sholala.Audio185552.PlaylistManager.action.LOAD", null, this, Audio185552_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio185552_playlist.json");
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without track resources but carrying this screen's
     * key, modes and owner class, then sends the resource ids of the file, title, description and
     * type arrays so the manager builds and saves the full list. Completion arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the refresh spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galbevel.sholala.Audio185552.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio185552_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio185552/playlist_638823_647135_185552";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        // Have the Playlist Manager use this playlist to expand
        Audio185552_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185552_track_files);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185552_track_titles);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185552_track_descriptions);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185552_track_types);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio185552_playlist.json");
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter across loads. It then scrolls to the row saved by
     * saveListState, 0 if none. A pending refresh starts track 0 only when the service is stopped,
     * or paused on another list, so this list's own paused track is left alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185552);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * App-wide store for the shuffle and repeat modes, shared by every instance of this screen;
     * listIndex and the current track live in getPreferences instead, which is private to this
     * activity class.
     */
    private SharedPreferences appPreferences() {
        return getSharedPreferences("com.galbevel.sholala" + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * The one test for whether this screen owns playback: seeking, prev and next routing, the
     * pause button and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preferences come first, with OFF's name as the default when the key is missing; Enum.valueOf
     * throws IllegalArgumentException if the stored text names no constant. The playlist, then the
     * service, then OFF are consulted only while repeatMode is still null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get the value from preferences
        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // The preference didn't have a value, take the playlist's current
            // repeat mode
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Still null? Take the service's repeat mode
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Still null? Use a hard default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default;
     * a stored text that names no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Get the value from preferences
        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            // The preference didn't have a value, take the playlist's current
            // shuffle mode
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                // Still null? Take the service's shuffle mode
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    // Still null? Use a hard default
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead and refreshList later scrolls to the top. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each only once:
     * when the service's list shares its order with this one, the shuffle done here already covers
     * it, otherwise it is shuffled as well. The mode is then painted, stored under PLAYLIST_MODE
     * and announced when toast is non-empty. Switching to SEQUENTIAL only records the mode; no
     * order is restored in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.sharesOrderWith(playlist)) {
                        reshuffle = false;
                    }
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Save the value to preferences
        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat needs no reordering, so the mode is set on the service and the local list, painted,
     * and stored under REPEAT_MODE, where the next currentRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the value to preferences
        SharedPreferences prefs = appPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The Toast is created once with empty text and retargeted with setText, so a new message
     * replaces the one on screen; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back-press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives into
     * onSaveInstanceState; the view lookup is cached until onStop or playTrack clears titleText.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on each call, since onStop drops the cached one. When this list
     * is not the service's, the bar is disabled and nothing else changes. Otherwise the bar is
     * enabled; a prepared track gives it the service's duration as range plus the current
     * position, time labels and the 1-second updater, while an unprepared one sets progress to 0.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleText is null right after playTrack or onStop, so the title is taken
                    // from the service only on the first pass after those.
                    if (titleText == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPostition = audioService.getPosition();
                    if (currentPostition != -1) {
                        seekBar.setProgress(currentPostition);
                        setCurrentTime(TimeFormatter.format(currentPostition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-post after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call and replaces the previous one rather
                // than adding to it. User drags seek only when this list is the service's, but the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only allow seeking if this playlist is the one
                                // being played.
                                if (isPlayingThisList()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ;
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The argument is narrowed by isPlayingThisList, so a service playing another screen's list
     * still shows the play button here. When both views exist, exactly one of play and pause is
     * visible afterwards.
     */
    private void updatePlayPause(boolean shouldPause) {
        if (shouldPause && isPlayingThisList()) {
            shouldPause = true;
        } else {
            shouldPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With storage permission already held, the sound is set at once and the pending fields
     * cleared. Otherwise the request uses type as its request code (1 to 3), so
     * onRequestPermissionsResult can tell which sound to set and reads the row from pendingIndex;
     * when Android advises a rationale, a yes/no dialog comes first and declining clears the
     * pending fields.
     */
    private void checkStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission to write to external storage has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission and then
                // request it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType rather than type is read here because the listener
                                // runs later; both were set together at the top of the method.
                                ActivityCompat.requestPermissions(Audio185552.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                // Clear the pending request when the dialog is canceled.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the share line from the item's tags. With a title: the title, then a bracketed list
     * of whichever of artist, album and year are non-empty, then a space and the URI when the item
     * has a web link; title "Song", artist "Band", no album and year "1999" give "Song (Band,
     * 1999)". Without a title the bare URI is used. The result always passes through the
     * listening_to format string, even when the description is empty.
     */
    private String describe(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        // No artist
                        if (hasAlbum) {
                            description += album;

                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            // No album
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                }

                if (item.hasWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // Try the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * ResolvedTrack.empty() is compared by identity as the marker for no stream data. In that case,
     * as with null, only the item's title and description are shown.
     */
    private void populateTrackInfo(AudioItem item, ResolvedTrack info) {
        if (info != null && info != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                // With a stream title the item title and the stream title are separated by a blank
                // line: "Radio" and "Morning Show" become "Radio", two line separators, then
                // "Morning Show".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            String status = info.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak, max and bitrate, each formatted through its string resource.
            trackInfoShoutcast =
                    status + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are reset to empty on every call, so onPrepareDialog hides those
        // three sections for each track shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sequential uses the accent tint and shuffle the toolbar text tint, so the two states differ
     * by color; the default branch gives any other mode the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks share the plain repeat icon and differ by tint, accent against toolbar
     * text; one-track switches to the repeat-one icon. Where a case sets the color filter twice,
     * the later call is the one that stays in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressOnReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    /**
     * Always clears progressOnReady, so a spinner requested before the menu existed is not
     * replayed after the work has ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnReady = false;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * removes the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        // Find out if there's a phone.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * newColor -1 means no swatch color: the text color then comes from the toolbar theme, if one
     * resolves. The accent starts equal to the text color and is replaced by the theme's color
     * when the toolbar theme resolves. Buttons and labels take the text color, the shuffle and
     * repeat indicators the accent.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            // Use the toolbar's swatch
            toolbarTextColor = newColor;
        }

        accentColor = toolbarTextColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.resolveThemeColorOrDefault(ThemeUtils.createThemedContext(this, theme), toolbarTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarTextColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Only expandable playlists need work on restart: an EXPANDED list is expanded again and a
     * SAVED one is reloaded with a one-day age limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio185552_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed without starting it; the
     * guard avoids a second bind while one is still pending. The player type read from
     * PodcastPreferences is stored before binding.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galbevel.sholala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens only for the actions of its own service; the null check pairs with
        // onStop nulling it, so registration happens once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
            filter.addAction("com.galbevel.sholala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is not yet connected, so the bar starts disabled;
        // onServiceConnected calls updateControls again once it is.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels cache
     * syncing, stops blinking, unbinds and unregisters the receivers. Dropping titleText and
     * seekBar forces fresh view lookups after a restart, and collapsing the refresh item also
     * clears progressOnReady.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio185552_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinker();
        // bindRequested is included because unbinding is needed even when the connection callback
        // has not arrived yet.
        if (serviceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels an in-flight info fetch and drops the references to the pending item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * vibrant -1 means no swatch color was found, so the controls keep their background; the text
     * color is applied either way, and applyTheme treats its own -1 as a request for the theme's
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantTextColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(vibrantTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio185552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the music controls from the view stub, wires every control button to onClick, sets
     * up the list and restores dialog and toolbar state from savedInstanceState. It then takes one
     * of three playlist paths: while the manager is already loading it waits for that load's
     * broadcast; when the resource arrays need expanding it asks the manager to load the saved
     * list; otherwise it builds the list directly from the arrays and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185552_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when its contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityNames.getIndex(this);
        }

        boolean playlistLoading = false;
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // Every key read here must match the one written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Bad HTML
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track info request in progress
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight or an info dialog on screen both count as pending track info,
            // which below changes the load's age limit to 0.
            trackInfoPending = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // refreshPending starts false on every creation, so this method never asks for auto-play.
        refreshPending = false;
        // While the manager is already loading, no second load is started; the running one reports
        // back through PlaylistManagerReceiver.
        playlistLoading = Audio185552_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185552_track_types, R.array.Audio185552_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; 0 is used instead when track info is showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes, and refreshList shows it at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio185552/playlist_638823_647135_185552";

                playlistBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Audio185552_track_files,
                        R.array.Audio185552_track_titles,
                        R.array.Audio185552_track_descriptions,
                        R.array.Audio185552_track_types
                );
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = currentShuffleMode();
                playlistBuilder.repeatMode = currentRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After recreation playlistExpandable and refreshNeeded were restored above, so only a
            // fresh start has to work them out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio185552_track_types,
                        R.array.Audio185552_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            if (Audio185552_PlaylistManager.isExpanding(this)) {
                // Start the refresh action. It will let the user
                // know that we're working
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Detect the current rotation
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors first; onToolbarSwatchReady may later override them with swatch colors.
        applyTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps its root in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; both ways of closing it clear showingTrackInfo.
     * Cancelling the spinner stops the loader and removes the spinner so it is rebuilt next time.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the title, falling back to a no-title text, and five optional
     * sections, artist, album, year, stream stats and description, each shown with heading and
     * divider only when its string is non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the ScrollView cannot reach a saved offset
                        // before it has been laid out with the new text.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Routes by source: live items go through the stream resolver unless their URI is the
            // known-bad page, assets are read from the APK, inside playlist.folder when set, and
            // anything else is fetched remotely. A null pendingItem posts the unable-to-get-info
            // runnable instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        final TrackResolver.TrackCallback callback = new ResolveCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // The stream page is known to be unusable
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    final InfoCallback callback = new InfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Folder "music" and name "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves the bare name.
                            String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            // openFd throws IOException when the asset is absent or stored
                            // compressed in the APK; the catch below then shows the title-only
                            // dialog.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingItem = null;

                            // Posted rather than done here, so the dialog is not removed from
                            // inside its own prepare call; the title-only dialog follows.
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Saves scroll position and current track whenever the activity leaves the foreground, so
     * refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retaining = false;
    }

    /**
     * Share is forced into the toolbar or removed depending on shareInMenu; the refresh item is
     * kept only when refreshNeeded, and a spinner requested earlier is replayed now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            // Show the share icon in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share icon
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Find the refresh menu item so it can be made to refresh
            refreshItem = menu.findItem(R.id.refresh);

            if (progressOnReady) {
                showRefreshAction();
            }
        } else {
            // Remove the refresh item if not needed
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens, so the
     * menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode playlistMode = currentShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it handled, otherwise the superclass result. goto_current_track only
     * shows a toast; refresh saves the list state and starts an expansion; stop sends the
     * service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only once a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Scroll state is saved before the list is rebuilt, so refreshList can return to
                // the same row.
                saveListState();

                expandPlaylist();

                // Analytics
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop play back
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text prefers the service's prepared track: its title, unless it is the
            // no-track placeholder, plus the web link. Without a prepared track it describes this
            // list's current item, and as a last resort names the activity.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Use the current audio track
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                } else {
                    // Get the current track in the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describe(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track-info state so onCreate can restore an open dialog or resume a fetch; the
     * scroll offset is read from the live view only while the dialog shows. Every key written here
     * must match the one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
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
     * Each entry's item id is the row position and its group id the action: 6 track info, 1
     * ringtone, only on devices with a phone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the pair. A row with no item gets a generic header and no info
     * entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row. Choosing the notification
     * entry on row 5 gives group 2 and position 5; with settings writable that leads to
     * checkStoragePermission(2, 5), otherwise to the write-settings prompt first. Known groups
     * return true; unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String description = describe(currentItem);
                                if (description.length() == 0) {
                                    // No title or description was found.
                                    // Just assume they're listening to
                                    // the current activity
                                    description = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Setting pendingItem and showing the spinner is enough:
                            // onPrepareDialog picks the item up and starts the fetch.
                            pendingItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 and 12 download only downloadable, non-live items; 11 asks for
                // playback once downloaded, through the third argument or the AUTOPLAY extra when
                // the cache service is not bound, and 12 does not.
                case 11:
                    // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the track
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in the list the service is
                // playing, so the entry does nothing on any other row.
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets the stored position for the row: for the playing track the service also
                // seeks to 0; otherwise only the cache's stored progress is zeroed, which needs
                // the bound cache service. Rows are redrawn only when something changed.
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound cache service when available, otherwise through
                // a DELETE intent to AudioCacheService.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbevel.sholala.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play hands this list to the service and plays from its current index. Prev and next go to
     * the service only when it plays this list; otherwise they move this list's own cursor and
     * redraw rows, so the next Play starts from the new index. The indicators toggle shuffle and
     * cycle repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Have the service play this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends track index 0.
                    playIntent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the content
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop play back
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
            } else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    // Skip to the previous track
                    Intent previousIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    // Skip to the next track
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed by checkStoragePermission, and the row comes
     * from pendingIndex; a denial or an empty result sets nothing. The pending fields are cleared
     * for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettings. Its result
     * code is not read: canWriteSettings is asked again, and when it holds, the parked type and
     * row continue to the storage check; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        checkStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, and setAsSound is only ever given the three handled types.
     */
    private String soundName(int soundType) {
        String sound = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                sound = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                sound = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return sound;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not live, and a phone is present when the type is ringtone; the first failure shows
     * a toast. Passing all, it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the item from the playlist
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream can't be saved
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    // Could not get the selected track
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We cannot write to external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list cursor first, then fetches the item through the adapter, so nothing plays
     * while the adapter is not set or has no item at that row. With the service present, this list
     * becomes the service's and a play intent names the row. Clearing titleText makes
     * updateControls fetch the new title; if the service is not connected, the same intent is used
     * to bind.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            // Have the service play this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", track);

            startService(intent);

            titleText = null;

            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ignores every broadcast unless this list is the service's, so another screen's playback does
     * not move these controls. STATE_CHANGED carries the state name, which must match a
     * PlaybackState constant since valueOf throws otherwise; each state sets title, buttons,
     * progress and blinking, then rows are redrawn to show the new current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisList()) {
                if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galbevel.sholala.extra.STATE");
                    intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPause(true);

                            stopBlinker();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped blanks the title unless it already shows the no-track text, so
                        // that placeholder stays visible.
                        case Stopped:
                            resetProgress();

                            updatePlayPause(false);
                            stopBlinker();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateControls restarts the 1-second progress loop that ended when
                        // playback last paused or stopped.
                        case Playing:
                            // Update the controls to reflect the play state
                            updateControls();

                            updatePlayPause(true);

                            stopBlinker();
                            break;

                        case Paused:
                            updatePlayPause(false);
                            // Blink the current time while paused
                            startBlinker();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra means position 0.
                        int progress = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get the now playing text
                    String npText = intent.getStringExtra("com.galbevel.sholala.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track message; while the service is stopped, a real
                    // title is blanked instead of replaced.
                    if (npText == null || npText.length() == 0) {
                        // Just say no current song
                        npText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            npText = "";
                        }
                    }
                    setTrackTitle(npText);
                } else if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)) {
                    // Don't do anything
                } else if ("com.galbevel.sholala.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galbevel.sholala.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both decide whether the service was
     * playing the old list, swap in the manager's list with the current shuffle and repeat
     * preferences, attach it to the service and redraw; LOADED also saves it and refreshes the
     * controls. NOT_LOADED starts an expansion instead; EXPANDED and an ERROR_EXPANDING status end
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service with no playlist counts as current, so the new list is handed to it.
                // This test must run before playlist is replaced, since it compares against the
                // old list.
                boolean isCurrentPlaylist = true;
                if (audioService == null) {
                    isCurrentPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        // The service is playing another playlist
                        isCurrentPlaylist = false;
                    }
                }

                // Save the current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Read before the swap, so the new list keeps the modes the user chose rather than
                // whatever the loaded list carries.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio185552_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist runs before refreshList, so the carried-over current index is
                    // in place when rows are drawn.
                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    // Checked after updateControls, so a paused track of this list gets its
                    // blinking time back, which onStop had stopped.
                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Someone is going to have to expand it to come up with a list
                // of local files
                expandPlaylist();
            } else if ("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null) {
                    isCurrentPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        // The service is playing another playlist
                        isCurrentPlaylist = false;
                    }
                }

                // Get the current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio185552_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.galbevel.sholala.Audio185552.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf throws IllegalArgumentException if STATUS names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches list to the service while keeping the playing track selected. When the service's
     * list differs from this.playlist but has the same identity, the current index is carried
     * over: the service's index if it still points at the playing item, else that item's position
     * in the new list, found by item and then by URI; a service list of another identity is left
     * untouched and the method returns. Otherwise the list takes the service's playback state when
     * the service has a list, and becomes its playlist.
     */
    private void attachPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // Do not change the current playlist
                        return;
                    }

                    // Keep the track index on the track being played
                    int which = servicePlaylist.getCurrentIndex();
                    if (which == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(which), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            which = playlist.indexOf(currentItem);
                            if (which == -1) {
                                which = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            which = -1;
                        }
                    }

                    // An index rejected by isValidIndex, such as -1 when the playing item is not
                    // found, leaves the list's own current index in place.
                    if (playlist.isValidIndex(which)) {
                        playlist.setCurrentIndex(which);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread. For each item with a
     * record it clears the cached flag when CachePreferences.keepCachedFiles() is false or the
     * file is gone, starts queued downloads when auto-download is on, and resets PLAYING or
     * STREAMING marks on other items to STOPPED; the item the service plays from this list is
     * marked STREAMING, PLAYING or PAUSED. Without a service only the cached-flag check runs. The
     * result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio185552 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autocompress = CachePreferences.keepCachedFiles();
                boolean useQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so no row of this list counts as current.
                    AudioItem currentPlaying = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentPlaying);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cachedItem = activity.cacheService.getItem(key);

                                // Remove auto-compress status if it's disabled or
                                // file is deleted
                                if (cachedItem.cached && (!autocompress || !activity.hasCachedFile(key))) {
                                    activity.cacheService.setCached(key, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheStatus status = cachedItem.status;
                                if (useQueue && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // Reached only when the queued branch does not apply: a record
                                    // still marked playing or streaming that is not the current
                                    // item of this list goes back to STOPPED.
                                    if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameList || !isCurrentItem)) {
                                        // Reset the status
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);

                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cachedItem = activity.cacheService.getItem(key);

                                // Remove auto-compress status if it's disabled or
                                // file is deleted
                                if (cachedItem.cached && (!autocompress || !activity.hasCachedFile(key))) {
                                    activity.cacheService.setCached(key, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            boolean result = listChanged;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn on the UI thread only when the sync changed a record and was not
            // cancelled.
            if (!isCancelled() && result.booleanValue()) {
                // Refresh the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    ;

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    private boolean hasCachedFile(String uri) {
        if (cacheService != null && uri != null && uri.length() > 0) {
            File localFile = new File(cacheService.getFilePath(uri));
            if (localFile.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Binds to the AudioCacheService
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Stores the bound cache service and queues this screen's cache data file, named
        // "Audio185552_cache.dat".
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.queueCacheFile("Audio185552" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * A receiver to receive broadcast messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
