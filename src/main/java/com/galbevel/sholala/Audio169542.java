/*
 * Runs an Android screen that lists audio tracks, drives playback through a bound AudioService,
 * and mirrors the service's state in a seek bar, time labels, play and pause buttons, and shuffle
 * and repeat indicators. The track list is built from resource arrays. For expandable lists,
 * Audio169542_PlaylistManager loads, expands and saves it instead, and its broadcasts replace
 * currentPlaylist and pass it to the service. Service broadcasts update the screen only while the
 * service plays this same list. Context menu entries set system sounds behind write-settings and
 * storage permission prompts, share text, manage cache downloads or fetch track info into a
 * dialog.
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
import android.graphics.PorterDuff;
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

public class Audio169542
    extends AndromoActivity
    implements View.OnClickListener, AdapterListeners.ItemClickListener,
               AdapterListeners.ContextMenuListener, PlaylistAdapter.ServiceEventListener,
               PlaylistAdapter.ServiceStateListener {
    /**
     * Position of this screen in ActivityNames, looked up once in onCreate. Shared text falls back
     * to the title at this index when a track yields no text of its own.
     */
    int activityIndex;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set by serviceConnection from the binder's serviceRef and cleared only in onDestroy, so
     * after onStop it can still hold the last service. Callers check it for null before each use.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When it is null, download and delete actions start
     * AudioCacheService with an intent instead, while cancelling a download is skipped and
     * resetting progress only seeks the current track.
     */
    private AudioCacheService cacheService;
    /**
     * The list this screen shows and hands to the service. onServiceConnected can replace it with
     * the service's own object when both are the same playlist, and the manager's LOADED and
     * EXPANDED broadcasts replace it too, so this field and the service may share one instance.
     */
    private Playlist currentPlaylist;
    private AudioCache audioCache;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu group waiting on a permission: 1 ringtone, 2 notification, 3 alarm.
     * checkStoragePermission also passes it as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private int pendingType;
    /**
     * Playlist position of the track waiting on that permission. onRequestPermissionsResult and
     * onActivityResult read it after the system returns control.
     */
    private int pendingIndex;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Default play mode, read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private int toolbarColor;
    /**
     * accentColor tints active controls and mutedColor tints the inactive shuffle and repeat
     * states. Both start at the same constant and keep it only if applyThemeColors cannot resolve
     * a theme color.
     */
    private int accentColor;
    private int mutedColor;
    /**
     * serviceBound runs from onServiceConnected to a disconnect or onStop, and serviceBinding from
     * a bindService call to onStop. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is undone too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The four track actions start enabled. onCreateContextMenu offers an action, and
     * onContextItemSelected carries it out, only while its flag is true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * True keeps the share item pinned as an always-shown toolbar action; false removes it from
     * the options menu in onCreateOptionsMenu.
     */
    private boolean showShareAction;
    /**
     * Phase of the current-time blink. Each run of the blink runnable shows the label when this is
     * true and hides it when false, then flips it, so two runs make one flash.
     */
    private boolean blinkOn;
    private BlinkController blinkController;
    /**
     * Tied to the thread that constructs the activity. Track info results, fallbacks and failures
     * are posted through it, so the dialogs are removed and shown on that thread.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and the elapsed time once, then reposts itself every 1000 ms while the
     * service plays. updateSeekBar starts the loop.
     */
    private Runnable progressUpdater;
    private ServiceConnection serviceConnection;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection;
    /**
     * onStop cancels and drops this task. A cancelled task skips its adapter refresh in
     * onPostExecute.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog. onSaveInstanceState reads its scroll offset from here.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved, and a
     * restored true value sets the playlist load age to 0 in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, saved and restored with the instance state. The Stopped
     * state and the NOW_PLAYING_TEXT handling compare it with the no_track string.
     */
    private String statusText;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for each
     * new result.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the info dialog. A null or empty text hides its section, and all
     * of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means a fetch is pending; it is saved as a
     * parcelable and restored as pending info in onCreate.
     */
    AudioItem loadingTrackItem;
    /**
     * Running info task. onDestroy and a cancel of the progress dialog cancel it, and
     * showTrackInfo or clearTrackInfo drop it once a result arrives.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Uri checked by differsFromLast. A live stream with exactly this uri skips the stream query
     * and gets a dialog with its plain title. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need
     * Audio169542_PlaylistManager. It selects the load, expand and save path in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it.
     * onCreate sets it false on every create.
     */
    private boolean scrollToCurrentPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Created in onCreate before any playlist is shown; refreshList later gives it its
     * PlaylistAdapter, and many methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item while needRefreshAction holds, otherwise null. startRefreshing and
     * stopRefreshing expand and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startRefreshing call made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start the progress once the item exists. Saved with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It becomes true only for an expandable playlist
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    private static boolean sFirstLaunch;
    private Toast toast;
    /**
     * Shared by every instance; isParentReachable asks it whether the material parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker;
    /**
     * Rotation of the default display, read at the end of onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation;

    /**
     * A value of -1 in activityIndex, pendingType, pendingIndex and displayRotation means not set
     * yet. pendingType and pendingIndex at -1 mean no system-sound request is waiting.
     */
    public Audio169542() {
        super();
        this.activityIndex = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        // STREAM is only the starting value; onStart replaces it from PodcastPreferences before
        // any playback request.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.mutedColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // On connect, the service is taken from the binder's serviceRef, the seek bar is
        // refreshed, a paused service restarts the blink, and this list is reconciled with the one
        // the service already holds.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio169542.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio169542.this.serviceBound = true;
                // updateSeekBar reads audioService and serviceBound, so it must follow the two
                // assignments above.
                Audio169542.this.updateSeekBar();
                // A service already paused when the binding completes starts the current-time
                // blink, the same reaction a Paused broadcast gets in AudioServiceReceiver.
                if (Audio169542.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio169542.this.blinkController != null) {
                    Audio169542.this.blinkController.start();
                }
                // Three outcomes follow. A service holding this same playlist gives its object to
                // this screen, one holding a different non-empty list is left alone, and one with
                // no list or an empty list is given ours.
                if (Audio169542.this.currentPlaylist != null && Audio169542.this.audioService != null) {
                    final Playlist playlist = Audio169542.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio169542.this.currentPlaylist.isSamePlaylist(playlist)) {
                            // Adopting the service's object keeps its current index and playback
                            // state in this screen, and the adapter is pointed at that object so
                            // the rows draw from it as well.
                            Audio169542.this.currentPlaylist = playlist;
                            // Every hand-over of a playlist in this class pairs playerType 0 with
                            // setAutoPlay(false).
                            Audio169542.this.audioService.playerType = 0;
                            Audio169542.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio169542.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // Handing over this list here sets no autoplay, so connecting never starts
                        // playback by itself unless a start request is pending below.
                        Audio169542.this.audioService.setPlaylist(Audio169542.this.currentPlaylist);
                        Audio169542.this.audioService.playerType = 0;
                        Audio169542.this.audioService.setAutoPlay(false);
                    }
                    // A pending start request becomes a start of track 0 now that the service is
                    // reachable, and the request is then cleared so it runs once.
                    if (Audio169542.this.scrollToCurrentPending) {
                        Audio169542.this.playTrack(0);
                        Audio169542.this.scrollToCurrentPending = false;
                    }
                }
                // The indicators follow the stored preferences, which getShuffleMode and
                // getRepeatMode read before any playlist or service value.
                Audio169542.this.updateShuffleIndicator(Audio169542.this.getShuffleMode());
                Audio169542.this.updateRepeatIndicator(Audio169542.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag drops; audioService keeps its reference until onDestroy, so later
                // null checks on it still pass.
                Audio169542.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName cn, IBinder binder) {
                // Each connect queues this screen's cache file name with the cache service.
                Audio169542.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio169542.this.cacheServiceBound = true;
                Audio169542.this.cacheService.queueCacheFile("Audio169542_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                Audio169542.this.cacheServiceBound = false;
                // The cache is dropped together with the cache binding.
                Audio169542.this.audioCache = null;
            }
        };
        // The blink runnable flips the current-time label between visible and invisible.
        // BlinkController decides when it runs; it is stopped on the Preparing, Playing and
        // Stopped states and in onStop, each time with the label forced visible where the label is
        // known.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Until the label has been looked up, runs do nothing and the phase stays
                // unchanged.
                if (Audio169542.this.currentTimeView != null) {
                    if (Audio169542.this.blinkOn) {
                        Audio169542.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio169542.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio169542.this.blinkOn = (!Audio169542.this.blinkOn);
                }
            }
        });
        // Reads the service position once per run; the seek bar was given the duration as its
        // maximum by updateSeekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A null seekBar, as after onStop, ends the loop because nothing is reposted.
                if (Audio169542.this.audioService != null && Audio169542.this.seekBar != null) {
                    final int n = Audio169542.this.audioService.getPosition();
                    // -1 means the service reports no position. The bar is still given -1, and the
                    // label reads 0:00 instead of a formatted time.
                    if (n != -1) {
                        Audio169542.this.seekBar.setProgress(n);
                        Audio169542.this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        Audio169542.this.seekBar.setProgress(n);
                        Audio169542.this.setCurrentTime("0:00");
                    }
                    // Reposting only while playing lets the loop end on pause or stop. A Playing
                    // broadcast calls updateSeekBar, which starts it again.
                    if (Audio169542.this.audioService.isPlaying()) {
                        Audio169542.this.seekBar.postDelayed(Audio169542.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Handles the transport and indicator buttons that onCreate wires to this listener. Views with
     * any other id, and a null view, do nothing.
     */
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always hands currentPlaylist to the service first, then asks it to play at
                // the list's current index, or at index 0 when there is no list.
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.playerType = 0;
                // The intent names the bound service's own class and the action string that
                // service supplies, so the play command goes to the same service class this screen
                // binds.
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                if (this.currentPlaylist != null) {
                    id = this.currentPlaylist.getCurrentIndex();
                } else {
                    id = 0;
                }
                intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", id);
                intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause and stop are sent whenever the service is known, even while it plays
                // another list.
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this list. Otherwise
            // they move the local list's index and redraw the rows without starting playback.
            if (this.isPlaybackActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (this.currentPlaylist != null) {
                // previous() and advance(MANUAL) change only this list's index;
                // notifyDataSetChanged lets every row redraw against the new index.
                this.currentPlaylist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With neither an active service nor a local list, the user only sees an error
                // toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaybackActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each change confirmed by a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a
            // toast naming the new mode; any other value is left unchanged.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    static {
        // sFirstLaunch and themeChecker are set once when the class loads and are shared by every
        // instance.
        Audio169542.sFirstLaunch = true;
        Audio169542.themeChecker = new AndromoActivity.ParentChecker();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes from the shared checker with the material key, not from
        // this instance.
        return Audio169542.themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio169542_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the colors picked for the toolbar and applies them to the music controls and the
     * control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, final int swatchColor) {
        // A toolbarColor of -1 leaves the controls' background alone. The swatch color is applied
        // either way, where -1 means no swatch.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchColor);
    }

    /**
     * swatchColor == -1 means no swatch; the accent then comes from the toolbar theme's text color,
     * and stays unchanged if that theme attribute does not resolve. mutedColor must be derived
     * after accentColor. Shuffle and repeat start muted until their indicators mark an active mode.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            // A swatch color replaces the accent outright, whatever the toolbar theme says.
            this.accentColor = swatchColor;
        }
        // mutedColor starts as the accent. With a resolvable toolbar theme, it takes that theme's
        // color, falling back to the accent when the theme gives none.
        this.mutedColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.mutedColor = ThemeUtils.resolveThemeColorOrDefault(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Play, pause, previous, next, the title and both time labels take the accent. Each view
        // missing from the layout is skipped without error.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * The view is looked up lazily and cached. When the layout lacks it, the call does nothing.
     */
    private void setTimeTotal(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTimeTotal. onStop drops titleView and seekBar but keeps this cached
     * view.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state keeps the text even when no
     * title view exists.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Builds the screen, restores the saved track info and refresh state, and picks where the
     * playlist comes from. Binding to the service waits for onStart.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio169542_activity_title);
        // The controls come from a ViewStub. setInflatedId(-1), the View.NO_ID value, leaves the
        // inflated root with the id from its own layout. A failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them. The
        // other buttons only need this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since refreshList, playTrack and the receivers
        // call getAdapter on it directly.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // activityIndex is looked up only while it still holds -1, so a value set earlier is kept.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityNames.getIndex(this);
        }
        boolean trackInfoPending = false;
        // trackInfoPending records whether the info dialog was showing or an info fetch was in
        // progress when the state was saved.
        if (bundle != null) {
            // The chained assignment restores showingTrackInfo and seeds trackInfoPending with the
            // same value.
            trackInfoPending = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.loadingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved pending item also marks info as pending, even when the dialog itself was
            // closed.
            if (this.loadingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            // TrackInfoScrollY defaults to 0 when onSaveInstanceState did not write it, which
            // happens whenever the dialog was not showing.
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored status text goes straight back into the title view.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The refresh flags and the expandable flag come back from the bundle; they may be
            // recomputed in the branches below.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, whatever was set before.
        this.scrollToCurrentPending = false;
        // The source is chosen here only when Audio169542_PlaylistManager is not already loading:
        // expandable lists are requested from it, and plain lists are built from resources. While
        // it is loading, its broadcast will deliver the list, so only the refresh state is set up.
        if (!Audio169542_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio169542_track_types, R.array.Audio169542_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The load age limit is 86400000 ms, or 24 hours, normally, and 0 when the info
                // dialog was showing or an info fetch was pending. For example, a restore with
                // ShowingTrackInfo true sends MAX_AGE_MILLISECS 0 to the manager.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Plain lists are built here from the four resource arrays under a fixed key, with
                // the stored shuffle and repeat modes and this class as owner, then shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio169542/" + "playlist_638823_647135_169542";
                final Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this, R.array.Audio169542_track_files, R.array.Audio169542_track_titles, R.array.Audio169542_track_descriptions, R.array.Audio169542_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.currentPlaylist = tracksExpander.build();
                // refreshList attaches the adapter and scrolls back to the saved row.
                this.refreshList();
            }
        }
        else {
            // On a restore, the saved flags already hold these values; only a fresh create
            // recomputes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio169542_track_types, R.array.Audio169542_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running shows the refresh progress. If the menu does not exist
            // yet, onCreateOptionsMenu picks it up through startProgressWhenReady.
            if (Audio169542_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // Hardware volume keys control audio stream 3 while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // A null display leaves displayRotation at -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colors are applied once with no swatch; onToolbarSwatchReady may apply them again with
        // one.
        this.applyThemeColors(-1);
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of the saved playlist file that the manager
     * may accept.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
        final Intent intent = new Intent("com.galbevel.sholala.Audio169542.PlaylistManager.action.LOAD", null, this, Audio169542_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio169542_playlist.json");
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Each time the screen leaves the foreground, this saves the list's scroll position, playback
     * state and current index. refreshList later scrolls back to the saved position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        // The retained flag is cleared on each pause, so it is true only between a retain call and
        // the next pause.
        this.retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is reread on every start, so a changed preference applies when the screen
        // returns.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed, and the reference
            // arrives later in serviceConnection. The PLAYER_TYPE extra is 0 here, as in every
            // intent this class sends.
            final Intent intent = new Intent("com.galbevel.sholala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so each start registers each of them once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The filter matches only the manager actions carrying this screen's Audio169542
            // prefix.
            final IntentFilter playlistManagerFilter = new IntentFilter("com.galbevel.sholala.Audio169542." + "PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.galbevel.sholala.Audio169542." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.galbevel.sholala.Audio169542." + "PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.galbevel.sholala.Audio169542." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.galbevel.sholala.Audio169542." + "PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // For a fresh activity, audioService is still null here, and the call only disables the
        // bar. onServiceConnected repeats it once bound.
        this.updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // GettingTrackInfo is written only while a fetch is pending, so onCreate treats its
        // presence as a pending fetch.
        if (this.loadingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo",  loadingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reconsidered. After a finished expansion the list is expanded
        // again, and a saved list is reloaded if its file is at most 86400000 ms (24 hours) old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio169542_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved through Audio169542_PlaylistManager unless the manager reports a save
        // already in progress.
        if (this.playlistExpandable && !Audio169542_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // A running cleanup pass is cancelled with interruption allowed, and the field is cleared.
        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        this.blinkController.stop();
        // A bind still in flight is undone as well as a finished one, and both flags are reset so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // With titleView null, the next updateSeekBar with a prepared service rewrites the title
        // from the service. seekBar is looked up again there anyway.
        this.titleView = null;
        this.seekBar = null;
        // Any refresh progress is collapsed, and startProgressWhenReady is cleared with it.
        this.stopRefreshing();
    }

    /**
     * Yields audio_event: the lowercased Audio followed by _event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info task is cancelled and the pending item dropped. The service reference is
        // released, and the binding itself was already undone in onStop.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.loadingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction, the share item is pinned as an always-shown action with the share
        // icon; without it, the item is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needRefreshAction holds. If startRefreshing ran before
        // the menu existed, startProgressWhenReady is set, and the progress starts now that
        // refreshMenuItem exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the playlist position.
     * Every group listed below reports the event handled, even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        int position;
        // An item id of -1 carries no position and goes straight to the superclass.
        if ((position = menuItem.getItemId()) == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings
                    // access comes first. With it, the storage check runs now; without it, the
                    // user is asked, and onActivityResult resumes the chain.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, position);
                            break;
                        }
                        this.requestWriteSettings(1, position);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, position);
                            break;
                        }
                        this.requestWriteSettings(2, position);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, position);
                            break;
                        }
                        this.requestWriteSettings(3, position);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 4: {
                    if (this.shareEnabled) {
                        // Share builds text from the item at this position. A text of length 0
                        // falls back to listening_to with this screen's title, and a missing item
                        // or list only shows a toast.
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            final AudioItem item = this.currentPlaylist.getItem(position);
                            if (item != null) {
                                String text;
                                if ((text = this.getListeningText(item)).length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 11: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(position);
                        // Groups 11 and 12 download a track only when it is downloadable and not a
                        // live stream. The third download argument matches the AUTOPLAY extra of
                        // the intent fallback: true for 11 and false for 12.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                // Without a bound cache service, the download goes through a
                                // started AudioCacheService, built with the application context.
                                final Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 12: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; this group starts no
                    // service when it is missing.
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        final AudioItem item = this.currentPlaylist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Groups 14 and 15 both play the track at this position through playTrack.
                case 14: {
                    this.playTrack(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service plays this list and the position is
                    // its current track. Any other position does nothing.
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean isCurrentTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(position)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 17: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean isCurrentTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(position)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 18: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean isCurrentTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(position)) {
                            isCurrentTrack = true;
                        }
                        // Restarting progress seeks the service to 0 for the current track and
                        // zeroes the stored progress in the cache service when bound. The rows are
                        // redrawn if either happened. For example, a non-current track with no
                        // cache service changes nothing.
                        boolean progressReset;
                        if (isCurrentTrack) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            progressReset = true;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                                progressReset = true;
                            }
                        }
                        else {
                            progressReset = false;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                                progressReset = true;
                            }
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 19: {
                    if (this.currentPlaylist != null) {
                        // Deletion goes to the bound cache service, or else to a started
                        // AudioCacheService with the DELETE action and the item's uri.
                        final AudioItem item = this.currentPlaylist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                // Track info stores the item and opens progress dialog 3. onPrepareDialog for that
                // id starts the fetch for loadingTrackItem.
                case 6: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(position);
                        if (item != null) {
                            item.source.isLive();
                            this.loadingTrackItem = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Unknown groups return the superclass result directly and skip the handled flag
                // below.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Reached by every listed group, whatever the group actually did.
            handled = true;
        }
        return handled;
    }

    /**
     * Receives a fetch result. The loader fields are cleared at once. The dialog work is posted to
     * the handler, where the progress dialog is removed and the info dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        this.trackInfoLoader = null;
        this.loadingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3, so the next info request creates
                    // and prepares a new one.
                    Audio169542.this.removeDialog(3);
                    // ResolvedTrack.empty() is compared by reference. That value and null both
                    // give the plain item title and an empty stream section, which onPrepareDialog
                    // then hides.
                    if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
                        final String line_separator = System.getProperty("line.separator");
                        // A resolved title goes under the item title after a blank line. For
                        // example, item Song with resolved title Live gives Song, two line
                        // separators, then Live.
                        if (resolvedTrack.getTitle().length() > 0) {
                            Audio169542.this.trackInfoTitle = item.title + line_separator + line_separator + resolvedTrack.getTitle();
                        } else {
                            Audio169542.this.trackInfoTitle = item.title;
                        }
                        // The stream section is five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // system line separator.
                        Audio169542.this.trackInfoShoutcast = ((resolvedTrack.online != 0) ? Audio169542.this.getString(R.string.metadata_status_online) : Audio169542.this.getString(R.string.metadata_status_offline)) + line_separator + Audio169542.this.getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + line_separator + Audio169542.this.getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + line_separator + Audio169542.this.getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + line_separator + Audio169542.this.getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    else {
                        Audio169542.this.trackInfoTitle = item.title;
                        Audio169542.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so their sections are
                    // hidden in the dialog.
                    Audio169542.this.trackInfoArtist = "";
                    Audio169542.this.trackInfoAlbum = "";
                    Audio169542.this.trackInfoYear = "";
                    Audio169542.this.trackInfoDescription = item.description;
                    Audio169542.this.trackInfoScrollY = 0;
                    Audio169542.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    Audio169542.this.showDialog(2);
                    Audio169542.this.differsFromLast(item.uri);
                }
            });
        }
    }

    /** The loader and the item whose info it fetched are done with. */
    void clearTrackInfo() {
        this.trackInfoLoader = null;
        this.loadingTrackItem = null;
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
     * Creates the two managed dialogs by id. A created dialog is reused on later showDialog calls
     * until removeDialog drops it, so the contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save no longer restores an
                // open dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio169542.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio169542.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running loader and drops the dialog. If
                // no loader runs, the dialog just closes and loadingTrackItem is kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio169542.this.trackInfoLoader != null) {
                            Audio169542.this.trackInfoLoader.cancel(true);
                            Audio169542.this.trackInfoLoader = null;
                            Audio169542.this.loadingTrackItem = null;
                            Audio169542.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the track info fields, or, for dialog 3, starts the info fetch for
     * loadingTrackItem. It runs before every showing of either dialog, so a shown progress dialog
     * always starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the content view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                // Each section below follows one rule. Its heading, divider line and text view are
                // all shown with the text when the field is non-empty, and all hidden when it is
                // null or empty.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is laid out. Only the description branch restores it.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio169542.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 begins the fetch for the pending item; with no item, a failure runnable is
            // posted instead.
            final AudioItem item = this.loadingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    final String uri = item.uri;
                    // A live stream whose uri equals lastBadHtml is not queried; its dialog shows
                    // the item title with no stream section.
                    if (this.differsFromLast(uri)) {
                        this.loadingTrackItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio169542_StreamCallback(this, item));
                        this.trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{uri});
                    }
                    else {
                        // Even with the query skipped, showTrackInfo opens dialog 2 with the item
                        // title and description.
                        this.showTrackInfo(item, ResolvedTrack.empty());
                    }
                }
                else {
                    // Other tracks have their tags read. Bundled assets go through AssetInfoTask
                    // on an opened file descriptor, and anything else goes through RemoteInfoTask
                    // on the uri.
                    this.loadingTrackItem = item;
                    final InfoCallback trackInfoListener = new Audio169542_TagCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoLoader = assetInfoTask;
                        try {
                            final String b_4 = item.uri;
                            // Asset paths are relative to the playlist folder: folder "a" with uri
                            // "b.mp3" opens "a/b.mp3", and a null or empty folder (or no playlist
                            // yet, after a restart) opens the uri as is.
                            final String d_3 = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            String text = b_4;
                            if (d_3 != null) {
                                text = b_4;
                                if (!"".equals(d_3)) {
                                    text = d_3 + "/" + b_4;
                                }
                            }
                            // openFd throws IOException when no such asset exists. The catch below
                            // then clears the fetch state and posts the fallback runnable instead
                            // of a task.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(text)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // With the fetch state cleared, a later cancel of the progress dialog
                            // finds no loader to stop.
                            this.trackInfoLoader = null;
                            this.loadingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio169542_InfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        this.trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                // The failure runnable is posted rather than run, so it executes after this
                // preparation finishes.
                this.handler.post(new Audio169542_InfoFailure(this));
            }
        }
    }

    /**
     * True for a non-null uri that is not equal to lastBadHtml. With lastBadHtml null, every
     * non-null uri differs, and a null uri never does.
     */
    private boolean differsFromLast(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A track counts as cached only with a bound cache service, a non-empty uri and a file that
     * exists at the cache service's path for that uri.
     */
    private boolean isCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Audio169542_PlaylistManager takes the list from its static holder, so setCurrentPlaylist
     * must run before the SAVE intent is sent. The file name matches the one used for loading.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galbevel.sholala.Audio169542.PlaylistManager.action.SAVE", null, this, Audio169542_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio169542_playlist.json");
        Audio169542_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The playlist built here
     * carries key, modes and owner but no withResources call. The four resource ids travel in the
     * intent, and SAVE_AFTER_EXPANDING asks for a save afterwards. The answer is a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galbevel.sholala.Audio169542.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio169542_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio169542/" + "playlist_638823_647135_169542";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio169542_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169542_track_files);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169542_track_titles);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169542_track_descriptions);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169542_track_types);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME", "Audio169542_playlist.json");
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // collapses it.
        this.startRefreshing();
    }

    /**
     * With the refresh item present, its action view expands now. Without it, the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when present, and always clears the kept request.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. With access now
        // granted, the chain continues to the storage check; without it, the pending action is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; one left at -1 means the request was already
                // cleared.
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.checkStoragePermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Null records whether this method handled the item; unhandled ids go to the superclass.
        boolean Null = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all: {
                // Repeat choices need a list, while shuffle choices apply to whatever list and
                // service exist. Menu choices pass a null message, so no toast appears.
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    Null = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    Null = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    Null = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                // Share text prefers the service's prepared track: listening_to with its title
                // unless that equals no_track, plus its uri when the item has a web link. For
                // example, title Song and a web link give the listening_to text for Song, a space,
                // then the uri.
                String string = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    // With no prepared service, the list's current item supplies the text through
                    // getListeningText, provided the list has a current index.
                    string = this.getListeningText(this.currentPlaylist.getCurrentItem());
                }
                String text;
                if ((text = string).length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                Null = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Null = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                Null = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent even when the service plays another list, and the item counts
                    // as handled even without a service.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,  audioService.getClass()));
                }
                Null = true;
                break;
            }
            default: {
                break;
            }
        }
        // The superclass is consulted only for items not handled here.
        return Null || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Before each showing, the submenu entry for the stored shuffle mode is checked:
        // SEQUENTIAL maps to shuffle_mode_off and anything else to shuffle_mode_on.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final boolean b = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int n;
                if (b) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleChoice = subMenu.findItem(n);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The repeat entry follows the stored mode, with an unlisted mode treated as off.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatChoice = subMenu.findItem(n);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * index is a playlist index and type a RingtoneManager type. External storage must be mounted
     * and the index valid. Live streams are refused, and so are ringtones on devices without a
     * phone radio.
     */
    private void setItemAsSound(final int index, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Without mounted external storage, the request stops with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (this.currentPlaylist != null) {
                AudioItem item;
                // An out-of-range index is treated like a missing item and gets the same toast.
                if (this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getTypeName is only reached with the three RingtoneManager types that
                        // checkStoragePermission and onRequestPermissionsResult pass in.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the list's folder and the type; its
                        // result broadcasts go to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored; any other tap plays the row through playTrack.
        if (position >= 0) {
            this.playTrack(position);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list's current index. If the adapter has an item at that index and the service is
     * known, it hands the list to the service and starts playback there. With no service, the
     * index still moves but nothing plays.
     */
    private void playTrack(final int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter rather than the list, so nothing plays before
        // refreshList has attached one.
        final AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar with a prepared service write the
            // new track title.
            this.titleView = null;
            // The play intent doubles as the bind intent when the binding has dropped; otherwise
            // the seek bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Builds the long-press menu for a valid position only. Every entry uses the position as
        // its item id and its action as group id, which onContextItemSelected reads back: 6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            final AudioItem b = this.currentPlaylist.getItem(position);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, which setItemAsSound checks
            // again before acting.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the pending types from checkStoragePermission; type 3 maps to
     * RingtoneManager.TYPE_ALARM. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only a first grant result of PERMISSION_GRANTED continues; an empty result array
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Shows currentPlaylist. The first call creates the PlaylistAdapter with this activity as all
     * three listeners, and later calls swap the list in the existing adapter. It then scrolls to
     * the saved position.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            PlaylistAdapter playlistAdapter = null;
            if (this.recyclerView.getAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio169542);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.currentPlaylist);
                }
            }

            // listIndex comes from the activity's own preferences written by saveListPosition, 0
            // when absent; these are separate from the shared file behind getPrefs.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int n = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(n);
                }
            }

            // A pending start request plays track 0 when the service is stopped, or when it is
            // paused on another list. While it plays anything, nothing starts. The request is
            // cleared either way.
            if (this.scrollToCurrentPending && this.currentPlaylist != null && this.audioService != null) {
                final boolean playsThisList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!playsThisList) {
                            this.playTrack(0);
                        }
                    }
                }
                else {
                    this.playTrack(0);
                }
                this.scrollToCurrentPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by every instance of
     * this class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galbevel.sholala.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL as its default. The list, the service and
     * SEQUENTIAL are consulted only if no preferences object exists. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode e = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            e = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (e == null) {
            if (this.currentPlaylist != null) {
                e = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null) {
                e = this.audioService.getShuffleMode();
            }
            else {
                e = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return e;
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent; SEQUENTIAL and anything else show
     * the shuffle icon in mutedColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode d) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (d) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this list, shuffling it for SHUFFLE, then to the service's list, then
     * stores it and toasts a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled as well, unless sharesOrderWith reports that it
                // already follows this list's order. With no local list, it is always shuffled.
                boolean reshuffle = true;
                if (this.currentPlaylist != null) {
                    reshuffle = !servicePlaylist.sharesOrderWith(this.currentPlaylist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit stores the mode before the next getShuffleMode call reads it.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE comes first, with OFF as its default,
     * then the list, the service and OFF when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode e = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            e = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (e == null) {
            if (this.currentPlaylist != null) {
                e = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null) {
                e = this.audioService.getRepeatMode();
            }
            else {
                e = Playlist.RepeatMode.OFF;
            }
        }
        return e;
    }

    /**
     * ALL_TRACKS and ONE_TRACK take the accent with the repeat and repeat-one icons; OFF and
     * anything else show the repeat icon in mutedColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode e) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (e) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the icon ends tinted with
                    // accentColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service, then on this list, updates the indicator, stores it and toasts
     * a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Saves the first completely visible row, storing -1 (no row fully visible) as 0, plus the
     * list's playback state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        // Playback state and index are written only with a list; the row position
                        // is written either way.
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of that same
     * toast.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the text inside the listening_to string: the title, a parenthesised artist, album and
     * year list, and the uri for web links. For example, title Song, artist A, no album and year
     * 1999 give Song (A, 1999).
     */
    private String getListeningText(final AudioItem audioItem) {
        String str;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            str = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String string;
                if (hasArtist) {
                    string = str + " (" + artist;
                    if (hasAlbum) {
                        string = string + ", " + album;
                    }
                    if (hasYear) {
                        string = string + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    string = str + " (" + album;
                    if (hasYear) {
                        string = string + ", " + year;
                    }
                }
                else if (hasYear) {
                    string = str + " (" + year;
                }
                else {
                    string = str;
                }
                // Each branch above opens the parenthesis and adds the parts that exist, so the
                // closing one always matches.
                str = string + ")";
            }
            // A web link adds a space and the uri after the title text.
            if (audioItem.hasWebLink()) {
                String prefix;
                if (str.length() > 0) {
                    prefix = str + " ";
                }
                else {
                    prefix = str;
                }
                str = prefix + audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Without a title, the uri alone is used; without either, the text is empty but still
            // wrapped in listening_to.
            str = audioItem.uri;
        }
        else {
            str = "";
        }
        return this.getString(R.string.listening_to, str);
    }

    /**
     * Records the pending action, then either asks for storage permission or, when it is already
     * granted, sets the sound now. The request code is the pending type, which
     * onRequestPermissionsResult maps back.
     */
    private void checkStoragePermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        // 0 is PERMISSION_GRANTED, so any other value means storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, a yes/no dialog explains it first. Yes
            // requests the permission, while no or cancelling drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // -1 and -2 are the dialog's positive and negative buttons.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio169542.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio169542.this.pendingType);
                                break;
                            }
                            case -2: {
                                Audio169542.this.pendingType = -1;
                                Audio169542.this.pendingIndex = -1;
                                break;
                            }
                            default: {
                                Audio169542.this.pendingType = -1;
                                Audio169542.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio169542.this.pendingType = -1;
                        Audio169542.this.pendingIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale, the system prompt is shown at once; its answer returns
                // through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
            }
        }
        else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
            // (2) and 3 to TYPE_ALARM (4). The pending values are then cleared.
            switch (pendingType) {
                case 1: {
                    this.setItemAsSound(pendingIndex, 1);
                    break;
                }
                case 2: {
                    this.setItemAsSound(pendingIndex, 2);
                    break;
                }
                case 3: {
                    this.setItemAsSound(pendingIndex, 4);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Records the pending action and asks whether to open the system write-settings screen for
     * this package. The answer returns in onActivityResult with request code 50, and no or cancel
     * drops the pending action.
     */
    private void requestWriteSettings(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's package, and the result is
                        // matched by code 50.
                        intent.setData(Uri.parse("package:com.galbevel.sholala"));
                        Audio169542.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio169542.this.pendingType = -1;
                        Audio169542.this.pendingIndex = -1;
                        break;
                    }
                    default: {
                        Audio169542.this.pendingType = -1;
                        Audio169542.this.pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio169542.this.pendingType = -1;
                Audio169542.this.pendingIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so it tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, onClickListener).setNegativeButton(R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before API level 23 (M), access is reported without asking Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the RingtoneManager types ringtone, notification and alarm are valid; any other value
     * throws.
     */
    private String getTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes the seek bar from the service. The bar is found again on every call and enabled
     * only while the service plays this list. Once the track is prepared, it gets the duration as
     * its maximum plus the position and both time labels.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlaybackActive()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when titleView is null, as after onStop or
                    // playTrack.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }
                    // Each call while playing posts another updater run one second later.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    // An unprepared track leaves an enabled bar at zero with the labels untouched.
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek the service only while it
                // plays this list, and the elapsed label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio169542.this.audioService != null) {
                            if (Audio169542.this.isPlaybackActive()) {
                                Audio169542.this.audioService.seekTo(progress);
                            }
                            Audio169542.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying, so a prepared but paused track shows play.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this list.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        // For example, a service playing another list leaves the play button showing here.
        if (playing && this.isPlaybackActive()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }else{
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }else{
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is known, a list exists and the service's list is the same playlist as
     * this one; broadcasts, prev, next and the seek bar depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(final Playlist playlist) {
        // Nothing happens without a service or a list. A service with no list of its own just
        // receives this one.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list differs from currentPlaylist, a different playlist ends
                // the method without a hand-over, while the same playlist has its current track
                // carried over.
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the track playing.
                    // Otherwise the playing item is looked up in the new list, by item and then by
                    // uri. For example, service index 3 holding another track, with the playing
                    // one found at 5, sets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the hand-over.
                playlist.playbackState = this.audioService.getState();
            }
            // Unlike other hand-overs, autoplay is not touched here.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts on the screen, ignoring all of them unless the service plays
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio169542.this.isPlaybackActive()) {
                if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
                    final String str = intent.getStringExtra("com.galbevel.sholala.extra.STATE");
                    intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(str)) {
                        // Preparing shows the new title and the pause button, ends any blink and
                        // resets progress and elapsed time to zero.
                        case Preparing: {
                            if (Audio169542.this.audioService != null) {
                                Audio169542.this.setTrackTitle(Audio169542.this.audioService.getTrackTitle());
                            }
                            Audio169542.this.updatePlayPauseButtons(true);
                            if (Audio169542.this.blinkController != null && Audio169542.this.currentTimeView != null) {
                                Audio169542.this.blinkController.stop();
                                Audio169542.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio169542.this.seekBar != null) {
                                Audio169542.this.seekBar.setProgress(0);
                            }
                            Audio169542.this.setCurrentTime("0:00");
                            break;
                        }
                        // Playing refreshes the whole seek bar, which also restarts the per-second
                        // updater, and ends any blink.
                        case Playing: {
                            Audio169542.this.updateSeekBar();
                            Audio169542.this.updatePlayPauseButtons(true);
                            if (Audio169542.this.blinkController != null && Audio169542.this.currentTimeView != null) {
                                Audio169542.this.blinkController.stop();
                                Audio169542.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows the play button and starts the blink on the elapsed time.
                        case Paused: {
                            Audio169542.this.updatePlayPauseButtons(false);
                            if (Audio169542.this.blinkController != null) {
                                Audio169542.this.blinkController.start();
                            }
                            break;
                        }
                        // Stopped resets progress to zero, shows play, ends the blink and blanks
                        // the title unless it is null or already the no_track text.
                        case Stopped: {
                            if (Audio169542.this.seekBar == null) {
                                Audio169542.this.seekBar = (SeekBar)Audio169542.this.findViewById(R.id.seekbar);
                            }
                            if (Audio169542.this.seekBar != null) {
                                Audio169542.this.seekBar.setProgress(0);
                            }
                            Audio169542.this.setCurrentTime("0:00");
                            Audio169542.this.updatePlayPauseButtons(false);
                            if (Audio169542.this.blinkController != null && Audio169542.this.currentTimeView != null) {
                                Audio169542.this.blinkController.stop();
                                Audio169542.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio169542.this.statusText != null && !Audio169542.this.statusText.equals(Audio169542.this.getString(R.string.no_track))) {
                                Audio169542.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The rows are redrawn after every state change, whatever the state.
                    final RecyclerView.Adapter adapter = Audio169542.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio169542.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0, and nothing changes before
                        // the seek bar is found.
                        final int intExtra = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
                        Audio169542.this.seekBar.setProgress(intExtra);
                        Audio169542.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra;
                    // Empty or missing text becomes no_track. Text arriving while the service is
                    // stopped and the title is something other than no_track blanks the title
                    // instead.
                    if ((stringExtra = intent.getStringExtra("com.galbevel.sholala.extra.NOW_PLAYING_TEXT")) != null && stringExtra.length() != 0) {
                        if (Audio169542.this.audioService != null && Audio169542.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio169542.this.statusText != null && !Audio169542.this.statusText.equals(Audio169542.this.getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    }else{
                        stringExtra = Audio169542.this.getString(R.string.no_track);
                    }
                    Audio169542.this.setTrackTitle(stringExtra);
                }
                else if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)) {}else if ("com.galbevel.sholala.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing one changes nothing.
                    final String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio169542.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered for the two SetRingtoneService results in onStart and unregistered in onStop;
     * neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else {
                "com.galbevel.sholala.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies Audio169542_PlaylistManager results. A loaded or expanded list replaces
     * currentPlaylist, a failed load starts an expansion, and an expansion error stops the refresh
     * progress. SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            boolean handOver = true;
            final String action = intent.getAction();
            if ("com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver decides whether the service receives the loaded list afterwards. It is
                // false when there is no service, or when the service holds a different, non-null
                // playlist. A service with no playlist does receive it.
                if (Audio169542.this.audioService == null
                        || Audio169542.this.audioService.getPlaylist() != null && !Audio169542.this.audioService.getPlaylist().isSamePlaylist(Audio169542.this.currentPlaylist)) {
                    handOver = false;
                }
                // handOver was decided against the old currentPlaylist, before the manager's list
                // replaces it below.
                final Playlist.RepeatMode repeatMode = Audio169542.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio169542.this.getShuffleMode();
                final Playlist currentPlaylist = Audio169542_PlaylistManager.getCurrentPlaylist();
                // The new list takes the stored modes, is synced to the service, shown, and saved
                // back through the manager. A null list from the manager changes nothing.
                if (currentPlaylist != null) {
                    Audio169542.this.currentPlaylist = currentPlaylist;
                    Audio169542.this.currentPlaylist.repeatMode = repeatMode;
                    Audio169542.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio169542.this.syncServicePlaylist(Audio169542.this.currentPlaylist);
                    Audio169542.this.refreshList();
                    Audio169542.this.updateShuffleIndicator(Audio169542.this.getShuffleMode());
                    Audio169542.this.updateRepeatIndicator(Audio169542.this.getRepeatMode());
                    Audio169542.this.savePlaylist();
                    if (handOver) {
                        // handOver being true guarantees audioService is non-null here.
                        Audio169542.this.audioService.setPlaylist(Audio169542.this.currentPlaylist);
                        Audio169542.this.audioService.playerType = 0;
                    }
                    // After the swap, the seek bar and blink are refreshed for a service paused on
                    // this list.
                    Audio169542.this.updateSeekBar();
                    if (Audio169542.this.audioService != null && Audio169542.this.isPlaybackActive() && Audio169542.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio169542.this.blinkController != null) {
                        Audio169542.this.blinkController.start();
                    }
                }
            }
            else if ("com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                Audio169542.this.expandPlaylist();
            }
            else if ("com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for PLAYLIST_LOADED, but no save follows here; expandPlaylist
                // already asked the manager to save after expanding.
                if (Audio169542.this.audioService == null
                        || Audio169542.this.audioService.getPlaylist() != null && !Audio169542.this.audioService.getPlaylist().isSamePlaylist(Audio169542.this.currentPlaylist)) {
                    handOver = false;
                }
                final Playlist.RepeatMode repeatMode = Audio169542.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio169542.this.getShuffleMode();
                final Playlist managerPlaylist = Audio169542_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio169542.this.currentPlaylist = managerPlaylist;
                    Audio169542.this.currentPlaylist.repeatMode = repeatMode;
                    Audio169542.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio169542.this.syncServicePlaylist(Audio169542.this.currentPlaylist);
                    Audio169542.this.refreshList();
                    Audio169542.this.updateShuffleIndicator(Audio169542.this.getShuffleMode());
                    Audio169542.this.updateRepeatIndicator(Audio169542.this.getRepeatMode());
                    if (handOver) {
                        Audio169542.this.audioService.setPlaylist(Audio169542.this.currentPlaylist);
                        Audio169542.this.audioService.playerType = 0;
                    }
                }
                // The refresh progress ends whether or not the manager had a list.
                Audio169542.this.stopRefreshing();
            }
            else if (!"com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galbevel.sholala.Audio169542.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.galbevel.sholala.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio169542.this.stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass over currentPlaylist that brings the cache service's records in line with
     * the files on disk and with what the service plays. It returns whether any record changed, so
     * onPostExecute can redraw the rows.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio169542 activity;

        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            // Without a list or a bound cache service, nothing is checked and false is returned.
            if (this.activity.currentPlaylist != null && this.activity.cacheService != null) {
                // storageAvailable holds keepCachedFiles. When it is false, every cached flag is
                // cleared; when it is true, only those whose file is missing are cleared.
                final boolean storageAvailable = CachePreferences.keepCachedFiles();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playsThisList = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty()
                    // and playsThisList is false, so no row gets a playing status below.
                    final AudioItem current = playsThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String s = item.uri;
                            final boolean isCurrent = item.isSameTrack(current);
                            if (this.activity.cacheService.hasItem(s)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(s);
                                if (cacheItem.cached && !(storageAvailable && this.activity.isCachedFile(s))) {
                                    this.activity.cacheService.setCached(s, false);
                                    changed = true;
                                }
                                final CacheItem.CacheStatus state = cacheItem.status;
                                // A queued item is downloaded without autoplay when auto-download
                                // is on and the item is downloadable and not live. Otherwise, a
                                // PLAYING or STREAMING record that is not the current track of
                                // this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!playsThisList || !isCurrent)) {
                                    this.activity.cacheService.setStatus(s, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or PAUSED while it is
                            // paused.
                            if (playsThisList && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(s, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(s, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(s, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the cached flags are checked.
                    final int length = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int k = 0; k < length && !this.isCancelled(); ++k) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(k);
                        if (item != null) {
                            final String s = item.uri;
                            if (this.activity.cacheService.hasItem(s) && this.activity.cacheService.getItem(s).cached && !(storageAvailable && this.activity.isCachedFile(s))) {
                                this.activity.cacheService.setCached(s, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only for a pass that was not cancelled and changed something, and
         * only while the recycler exists.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
