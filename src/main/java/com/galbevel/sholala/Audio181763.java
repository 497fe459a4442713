/*
 * Runs one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through a PlaylistAdapter, and controls playback by binding to AudioService and sending it
 * action intents. State comes back as broadcasts: AudioServiceReceiver updates the buttons, seek
 * bar, times and track title, while PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service has loaded or expanded and hands them on to the audio service. Shuffle and
 * repeat modes live in shared preferences and are copied onto the local and service playlists
 * whenever they change. onStart binds the service and registers the receivers, and onStop undoes
 * both, so broadcast callbacks only reach this screen between those two calls.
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

public class Audio181763 extends AndromoActivity
        implements View.OnClickListener, AdapterListeners.ItemClickListener,
        AdapterListeners.ContextMenuListener, PlaylistAdapter.ServiceEventListener, PlaylistAdapter.ServiceStateListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the status bar color from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Stays -1 until onCreate looks it up through ActivityNames.getIndex. The share actions use it
     * to fetch the activity title when no track text can be built.
     */
    int activityIndex;
    {
        this.activityIndex = -1;
    }
    /**
     * Holds the permission request code (1 ringtone, 2 notification, 3 alarm) that is waiting for
     * the user's answer, or -1 when nothing is pending. The dialog listeners, onActivityResult and
     * onRequestPermissionsResult read it together with pendingItemIndex to resume the right action
     * on the right track, then reset both to -1.
     */
    private int pendingPermissionRequest;
    {
        this.pendingPermissionRequest = -1;
    }
    /**
     * Holds the playlist index of the track that is waiting for a permission answer, or -1. It is
     * set and cleared together with pendingPermissionRequest.
     */
    private int pendingItemIndex;
    {
        this.pendingItemIndex = -1;
    }
    /**
     * A single Toast created lazily by showToast and reused, so repeated shuffle or repeat taps
     * replace the shown text instead of queueing new toasts.
     */
    private Toast toast;
    /**
     * Tints the play, pause, previous and next buttons and the time and title text, and tints a
     * mode indicator when its mode is on. applyThemeColors replaces this starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators when their mode is off; applyThemeColors replaces
     * this starting value.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it tells playTrackAt
     * whether it still has to bind.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop, so that onStart does not bind twice while a
     * connection is pending, and onStop unbinds even if the connection never completed.
     */
    private boolean serviceBinding;
    /**
     * The three sound-setting flags gate both the items that onCreateContextMenu adds and the
     * handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar action or
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Created with the activity, so its runnables run on the thread that created the activity; the
     * track info dialog work is posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Flipped by each run of the blinker runnable to alternate the current time view between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Most methods
     * null-check it because the connection may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. Context menu cache actions call it directly when present and
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null reference means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    /**
     * Cancelled and nulled in onStop so that a scan in progress does not keep touching the
     * activity after it stops.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in instance state and restored
     * by a posted scrollTo, and set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The background task that fetches info for dialog 3. It is cancelled when that progress
     * dialog is cancelled or the activity is destroyed, and nulled once results are shown.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Marked volatile so reads see the latest write from any thread. hasNewHtml compares track
     * URIs against it, and it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager service. It decides
     * whether onStop saves the playlist and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter setup starts playback at track 0 and clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the options menu holds one; null before the menu exists or when
     * the refresh item was removed, which makes the animation methods fall back to
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it. It is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The OK and cancel listeners clear it, it is saved in
     * instance state, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. The service may hold this same object after
     * onServiceConnected adopts or hands it over, and PlaylistManagerReceiver replaces it when a
     * playlist loads.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * These views are looked up lazily and cached. onStop and playTrackAt null some of them so the
     * next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Connection to the audio playback service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder and its serviceRef unwrapped without checks, so
        // AudioService must return that binder type. The seek bar and buttons are synced as soon
        // as the service is available.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // When the service is already paused at connection time, the blink starts at once
            // instead of waiting for a Paused state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service holds the same playlist, the activity
            // adopts the service's instance so both sides share one current index and state. If
            // the service has no playlist or an empty one, it receives the local one. A different
            // non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // Same player type and autoplay setting that every other place in this
                        // activity uses when it hands the service a playlist.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A play that was requested before the service connected is carried out now,
                // starting from the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the stored preferences rather than the service playlist,
            // because getShuffleMode and getRepeatMode read shared preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so null
            // checks on it do not detect a lost connection.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwrapped the same way as the audio service, then asked to queue this playlist's
            // cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueCacheFile("Audio181763_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the flag so nothing keeps using cache state from a service
            // that went away.
            audioCache = null;
        }
    };

    /**
     * Apply the chosen color to the Play/Pause and enabled indicator icons,
     * track title, current time, and track length text.
     *
     * @param themeColor an RGB color value as an integer, or -1 to use the
     * toolbar theme's color
     */
    private void applyThemeColors(int themeColor) {
        // Choose the active color for buttons and text views.
        if (themeColor == -1) {
            // A themeColor of -1 asks for the toolbar theme's text color. If the theme attribute
            // resolves to 0, activeColor keeps whatever value it had before.
            final int themeId = ThemeUtils.resolveToolbarTheme(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this,
                        themeId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = themeColor;
        }

        // Choose the default color of inactive enabled/disabled indicators.
        inactiveColor = activeColor;
        // The inactive color starts equal to the active color, and the toolbar theme may then
        // supply a different one, with activeColor passed as the fallback.
        final int themeId = ThemeUtils.resolveToolbarTheme(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this,
                    themeId);
            inactiveColor = ThemeUtils.resolveThemeColorOrDefault(themedContext,
                    activeColor);
        }

        // Apply the active color to the following text/image views.
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Each view is null-checked because the music controls come from a ViewStub that onCreate
        // may have hidden.
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the inactive color to the following image views.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The mode indicators take the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them with activeColor when their mode is on.
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Check whether the "Write System Settings" permission is enabled, which
     * is necessary to set a ringtone, notification sound, or alarm sound.
     *
     * @return true if the permission is enabled, false otherwise
     */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Set the shuffle mode of the current playlist.
     *
     * @param shuffleMode a ShuffleMode enum value
     * @param toastMessage the text to show in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        // Set the shuffle mode of the local playlist.
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local order every time, even if shuffle was already
            // on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If we have a service, set the shuffle mode of its playlist too.
        Playlist serverPlaylist = null;
        // The service playlist is read separately because it may be a different object from the
        // local one, or the same object after onServiceConnected adopted it.
        if (audioService != null) {
            serverPlaylist = audioService.getPlaylist();
        }
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;

            // Shuffle if we need to.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle if the service's playlist doesn't hold the
                // same tracks as the local one.
                boolean differentPlaylist = true;
                // When the service playlist shares its order with the local one, the local shuffle
                // above already reordered it, so shuffling again is skipped.
                if (playlist != null) {
                    if (serverPlaylist.sharesOrderWith(playlist)) {
                        differentPlaylist = false;
                    }
                }

                // Shuffle if necessary.
                if (differentPlaylist) {
                    serverPlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode indicator.
        updateShuffleIndicator(shuffleMode);

        // Save the preference change.
        SharedPreferences prefs = getPrefs();
        // Stored as the enum constant's name under PLAYLIST_MODE. getShuffleMode reads it back
        // with valueOf, so renaming a ShuffleMode constant makes an already stored value throw
        // IllegalArgumentException.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                            shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null so no toast appears; indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            // Display a toast to notify the user.
            showToast(toastMessage);
        }
    }

    /**
     * Update the shuffle indicator image to match the new shuffle mode.
     *
     * @param shuffleMode the new shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Set the shuffle mode indicator.
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only re-tints the current drawable with the active color. SEQUENTIAL and any
            // other mode restore the plain shuffle icon in the inactive color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat mode of the current playlist.
     *
     * @param repeatMode a RepeatMode enum value
     * @param toastMessage the text to show in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastMessage) {
        // If we have a service, set its repeat mode too.
        if (audioService != null) {
            // Unlike shuffle, the service's repeat mode goes through its setter rather than a
            // field on its playlist.
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode of the local playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode indicator.
        updateRepeatIndicator(repeatMode);

        // Save the preference change.
        SharedPreferences prefs = getPrefs();
        // Stored under REPEAT_MODE as the constant's name and read back by getRepeatMode with
        // valueOf, so stored names must keep matching RepeatMode constants.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // Display a toast to notify the user.
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat indicator image to match the new repeat mode.
     *
     * @param repeatMode the new repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set the repeat mode indicator.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the same icon as OFF, so
            // only the active tint tells it apart from OFF.
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The same okListener is attached to both the Yes and No buttons, so the listener has to
     * branch on the button code, as both callers do; cancelListener covers back presses and
     * outside taps.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.no, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Update the Play and Pause buttons to match the play/pause state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces Play only when the service is playing and the playlist it plays is this
        // one; playing another playlist still shows Play here.
        boolean showPause = false;

        // Set the play indicator.
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }

        // Found on first use and cached. Exactly one of the two buttons is visible after each
        // call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Displays the Settings screen so the user can change permissions.
     *
     * @param requestCode an integer identifying the request
     * @param itemIndex the item index within the adapter
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Remembered before the dialog shows so onActivityResult can resume the same action on the
        // same track after the system settings screen returns.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        // Display a Deny/OK dialog.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            // Any answer other than Yes clears the pending request, so a later settings result
            // does not apply a stale choice.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: // Do not grant permission
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE: // Grant permission
                    // Opens the system write-settings page for this app's package. Request code 50
                    // is the value onActivityResult matches to resume.
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.galbevel.sholala"));
                    startActivityForResult(intent, 50);
                    break;

                default: // Perform the default behavior
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
        };

        // Dismissing the dialog clears the pending request just like answering No.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        // Display an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response!
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Sets the selected item as ringtone, notification sound or alarm sound,
     * asking for the storage permission first if it is missing.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for
     * alarm sound
     * @param index the index of the item
     */
    private void applyRingtoneWithPermission(int requestCode, int index) {
        // Recorded first because every branch below may finish asynchronously in
        // onRequestPermissionsResult, which reads pendingItemIndex to find the track.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;

        // Storage access is checked after canWriteSettings has passed, so a sound is only set once
        // both permissions are in place.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing, either a rationale dialog is shown first or the system
        // request goes out directly with requestCode, and onRequestPermissionsResult finishes the
        // job.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No, we do not have permission yet. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes, show the explanation in a Deny/OK dialog.
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do not grant permission.
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        // pendingPermissionRequest still holds this call's requestCode here, and
                        // onRequestPermissionsResult maps it to a sound type.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the storage permission.
                            ActivityCompat.requestPermissions(
                                    Audio181763.this,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            pendingPermissionRequest);
                            break;
                        default:
                            // Perform the default behavior.
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                // The rationale dialog is only shown when the platform says an explanation is due;
                // otherwise the permission request is sent straight away.
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Request codes map to sound types: 1 to 1, 2 to 2 and 3 to 4, which are the ringtone,
            // notification and alarm values that getRingtoneTypeName accepts. Any other code sets
            // nothing but still clears the pending request.
            switch (requestCode) {
            case 1:
                setRingtoneForItem(index, 1);
                break;
            case 2:
                setRingtoneForItem(index, 2);
                break;
            case 3:
                setRingtoneForItem(index, 4);
                break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the maximum age extra. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galbevel.sholala.Audio181763.PlaylistManager.action.LOAD",
                null, this, Audio181763_PlaylistManager.class);
        loadIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME",
                "Audio181763_playlist.json");
        loadIntent.putExtra("com.galbevel.sholala.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * A {@link BroadcastReceiver} that listens for notifications from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome of SetRingtoneService; both the success action and the error action
         * are accepted and left without further work.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set.
            } else if ("com.galbevel.sholala.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on an error either.
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} for notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A {@link BroadcastReceiver} that listens for notifications from
     * AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles every broadcast from AudioService while the activity is started. All UI changes
         * below apply only when the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check that we're dealing with the same playlist.
            boolean isSamePlaylist = false;
            // A broadcast about another playlist is dropped, so another screen's playback does not
            // change this one's buttons or seek bar.
            if (isPlayingThisPlaylist()) {
                isSamePlaylist = true;
            }
            if (!isSamePlaylist) {
                return;
            }

            // We're dealing with the current playlist, so check the action.
            if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
                // Get the playback state.
                String stateString = intent.getStringExtra(
                        "com.galbevel.sholala.extra.STATE");
                intent.getIntExtra(
                        "com.galbevel.sholala.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (playbackState) {
                // While preparing, the screen shows Pause, stops any blink with the time visible,
                // and resets the progress to 0:00 before the track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set Pause to visible.
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clear the seek bar.
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // onStop nulls seekBar, so it is looked up again before it is reset.
                case Stopped:
                    // Clear the seek bar.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    // Set Play to visible.
                    updatePlayPauseButtons(false);
                    // The blink is stopped with the time view left visible, so a stop during a
                    // paused blink does not leave the time hidden.
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Blank the track title view unless it contains the
                    // "no track" message.
                    if (statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        // The "no track" message stays; any other title is blanked when playback
                        // stops.
                        setTrackTitle("");
                    }
                    break;

                // bindSeekBar sets the bar's max to the new duration and starts the once-a-second
                // progress updates.
                case Playing:
                    // Enable the seek bar.
                    bindSeekBar();

                    // Set Pause to visible.
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    // Set Play to visible.
                    updatePlayPauseButtons(false);
                    // While paused, the current time text blinks instead of updating.
                    if (blinker != null) {
                        blinker.start(); // blink the current time text view
                    }
                    break;

                default:
                    break;
                }

                // Each state change repaints the list so row indicators follow the new state.
                // recyclerView is set in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.
                if (seekBar != null) {
                    // The position uses the same scale as the max that bindSeekBar set from the
                    // service's duration, so it maps straight onto the bar.
                    int position = intent.getIntExtra(
                            "com.galbevel.sholala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change the status TextView's text.
                String eventTitle = intent.getStringExtra(
                        "com.galbevel.sholala.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the "no track" text. While stopped, a real title
                // is blanked unless the current status already shows "no track".
                if (eventTitle == null || eventTitle.length() == 0) {
                    // There was an empty title string, so show "no track".
                    eventTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() == AudioService.PlaybackState.Stopped) {
                    // The player is stopped, so keep the title blank unless
                    // it shows the "no track" message.
                    if (statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        eventTitle = "";
                    }
                }
                setTrackTitle(eventTitle);
            } else if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.galbevel.sholala.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
                String message = intent.getStringExtra(
                        "com.galbevel.sholala.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} that listens for notifications from the
     * playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager service's results; the LOADED and EXPANDED branches run
         * the same replacement steps.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it plays no
                // other playlist.
                boolean wasPlaying = true;
                // With Java precedence this reads as null service, or (service has a playlist and
                // it differs from the old local one). So wasPlaying is true when the service has
                // no playlist, or holds the same one as the screen did before this load; it is
                // false when the service is gone or plays another playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }

                // The modes are read from preferences before the swap and stamped onto the new
                // playlist, so a loaded file cannot override what the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The service keeps the loaded playlist in a static slot that this call reads.
                Playlist newPlaylist = Audio181763_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    // The service keeps its current track and play state where it can, then the
                    // list, indicators and saved file follow the new playlist.
                    playlist.shuffleMode = shuffleMode;

                    // Keep the play state if possible.
                    syncServicePlaylist(playlist);

                    // Reuses the existing adapter if there is one, restores the saved scroll
                    // position, and may start a pending play.
                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // The service gets the playlist a second time here; this is skipped when
                    // another playlist is already playing.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Enable/disable the seek bar and set the progress.
                    bindSeekBar();

                    // The blink has to start again because the playlist changed while the service
                    // stayed paused on it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the track resources,
                // which also saves it.
                expandPlaylist();
            } else if ("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same wasPlaying rule as the LOADED branch. This branch does not call
                // savePlaylist, because expandPlaylist asked the service to save after expanding.
                boolean wasPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist.
                Playlist newPlaylist = Audio181763_PlaylistManager
                        .getCurrentPlaylist();
                // A null playlist leaves the old one in place, but the refresh animation below
                // still stops.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the play state if possible.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh animation if expanding failed.
                String statusString = intent.getStringExtra(
                        "com.galbevel.sholala.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; the status extra must be the exact name
                // of a PlaylistStatus constant, or valueOf throws.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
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
     * Keeps the current track and play state of the service's playlist in
     * the given playlist, and hands the playlist to the service.
     *
     * @param newPlaylist the playlist that replaces the service's playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service has no playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();
                // Callers assign the new playlist to the field before calling, so this compares
                // the service playlist with newPlaylist. The index is carried over only when they
                // are not already equal.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // If the service plays a different playlist, the method returns early and the
                    // service keeps it.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is reused while the item there still matches the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by identity and then by URI. Example: old index -1, and the playing
                    // item's URI is found at position 5 of the new list, so the new current index
                    // becomes 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(
                            oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the old item, then its URI.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist so the list shows the
                // same state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the playlist.
            audioService.setPlaylist(newPlaylist);
            // The service now plays from the new object, so later index changes on it are shared.
            audioService.playerType = 0;
        }
    }

    /**
     * The cache status task checks for stale cached files and updates the
     * cache status of the playlist's tracks.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         * The task reads and changes the activity's playlist and cache service from its background
         * thread.
         */
        Audio181763 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry or status changes, telling onPostExecute to
            // repaint the list.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per scan, so changes during a scan take
                // effect on the next run.
                boolean keepCachedFiles = CachePreferences.keepCachedFiles();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // If we have an audio service, compare against its playlist.
                if (activity.audioService != null) {
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise a placeholder from AudioItem.empty takes its place.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem serverItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Scan the cache for this playlist.
                    final int itemCount = activity.playlist.size();
                    // Checks for cancellation before each item, so cancel(true) in onStop ends the
                    // loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(serverItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                // The file is treated as stale and unmarked unless files are kept
                                // and it still exists. With keepCachedFiles off every cached entry
                                // is unmarked; with it on, only entries whose file is missing are.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Unset stale files unless they are kept and
                                // actually exist.
                                if (cacheItem.cached && !(keepCachedFiles
                                        && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when auto-download is on, except
                                // live sources and items that are not downloadable.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Start downloading the file.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Entries left PLAYING or STREAMING that are no longer the
                                        // service's current track on this playlist are set back to
                                        // STOPPED.
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    // This item was formerly playing or
                                    // streaming.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the status for the currently playing or
                            // paused item.
                            if (isSamePlaylist && isCurrentTrack) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise just check for stale files.
                    final int itemCount = activity.playlist.size();
                    // Without an audio service, no track counts as current, so only the stale-file
                    // check runs.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(keepCachedFiles && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or cache service the scan does nothing and returns false.
                if (activity.playlist != null) {
                    AudioCacheService cacheService =
                            activity.audioCacheService;
                }
            }

            // The boolean is boxed to an Object and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground, so this cast holds.
            Boolean reloadData = (Boolean) result;
            // A cancelled task skips the repaint, because the activity may already be stopped.
            if (!isCancelled()) {
                if (reloadData) {
                    // A change was made to the cache or track statuses, so
                    // repaint the RecyclerView's adapter data.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            return;
        }
    }

    /**
     * Checks whether the cached file for the given URI exists.
     */
    private boolean isCachedFilePresent(String uri) {
        // Returns false when there is no cache service or the URI is null or empty; otherwise it
        // checks whether the path the service reports for that URI exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The track info dialog's text. setTrackInfo fills these fields, onPrepareDialog shows each
     * one and hides a section whose text is empty, and onSaveInstanceState and onCreate save and
     * restore them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable so onCreate can reopen
     * the dialog after a restart, and cleared when results are shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Builds the share text for one item: the title, then the artist, album and year that are
     * present in parentheses, then the URI when the item has a web link. Example: title "Song", no
     * artist, album "Live", year "Y" gives "Song (Live, Y)". An item without a title contributes
     * only its URI.
     */
    private String formatTrackDescription(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // Separators appear only between parts that are present, so a lone year gives
                // "Song (Y)".
                builder.append(title);
                if (haveArtist || haveAlbum || haveYear) {
                    builder.append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        builder.append(album);
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }

                if (item.hasWebLink()) {
                    // Also append the URI.
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }

        // Wrap the info in a user-friendly phrase.
        String trackInfo = builder.toString();
        // The result is always wrapped in the listening_to string, even when no track text could
        // be built.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Fills the track info fields for the given track.
     *
     * @param item the {@link AudioItem} structure for the given track
     * @param info the stream information, or <code>null</code>
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack info) {
        // Uses the platform line separator so the stacked title and statistics lines break
        // correctly.
        String newline = System.getProperty("line.separator");

        // The empty placeholder is compared by identity, so only the exact instance from
        // ResolvedTrack.empty counts as having no stream info.
        if (info != null && info != ResolvedTrack.empty()) {
            // Set the track title.
            if (info.getTitle().length() > 0) {
                // The stream's own title goes below the item title with a blank line between them.
                trackInfoTitle = item.title + newline + newline + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Format the Shoutcast info.
            String status;
            // Any non-zero online value counts as online.
            if (info.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            // One statistic per line: status, current and unique listeners, peak, maximum and
            // bitrate.
            StringBuilder builder = new StringBuilder(status).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate));
            trackInfoShoutcast = builder.toString();
        } else {
            // Set the track title.
            trackInfoTitle = item.title;

            // Show no Shoutcast info.
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // only the title, stream and description sections can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The task and the item whose info it fetched are done with. */
    void clearTrackInfo() {
        // Both are cleared together so the progress dialog's cancel listener finds no task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info fields are set: the dialog shows them from the top. */
    void refreshTrackInfoViews() {
        // Scrolls the next prepared dialog back to the top.
        trackInfoScrollY = 0;
    }

    /** Drops the last track info dialog, so that the next one is built afresh. */
    void resetTrackInfoMenuItem() {
        // removeDialog drops the cached dialog, so the next showDialog(2) goes back through
        // onCreateDialog and inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /**
     * Show the track info dialog for the given track.
     *
     * @param item the {@link AudioItem} structure for the given track
     * @param info if not <code>null</code>, the stream information specified
     * in this object will be shown as well
     */
    void showTrackInfo(final AudioItem item,
            final ResolvedTrack info) {
        // Clear the track info task instance.
        trackInfoTask = null;
        // Cleared before posting, so a cancel on the progress dialog no longer finds a task once
        // results have arrived.
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread. The progress dialog goes first, then the
                    // fields are filled before showDialog(2), because onPrepareDialog reads them
                    // during that call.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Check if the given string is not <code>null</code> and is different
     * than the last saved bad HTML.
     *
     * @param html the string to be compared with the last bad HTML
     * @return <code>true</code> if the string is not <code>null</code> and
     * differs from the last bad HTML, <code>false</code> otherwise
     */
    private boolean hasNewHtml(String html) {
        // A null value, or one equal to the last recorded bad value, counts as nothing new.
        // onPrepareDialog uses this to decide whether to fetch live stream metadata for a URI.
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Group IDs carry the action and item IDs carry the track index, and onContextItemSelected
     * reads both back. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Set the context menu header title to the track name.
        if (playlist != null && playlist.isValidIndex(index)) {
            // The track info entry is only added when the item exists; a null item gets the
            // generic header and no info entry.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String name = item.title;
                menu.setHeaderTitle(name);
                menu.add(6, index,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the Set Ringtone item, if appropriate.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            // Add the Set Notification item, if appropriate.
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            // Add the Set Alarm item, if appropriate.
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Add the Share item, if appropriate.
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the item at the given index as ringtone, notification sound or
     * alarm sound.
     *
     * @param index the index of the item
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for
     * alarm sound
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        // Ensure the external storage volume is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // Get the item from the playlist.
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the "could not get item" toast
                // below.
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, and the toast names the sound type
                    // through getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The device does not have a phone radio, so we
                        // cannot set a ringtone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to perform the ringtone setting.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the sound type;
                        // its result comes back to SetRingtoneReceiver.
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Every failure path ends in a long toast rather than an exception, except an
                    // unknown type passed to getRingtoneTypeName.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
            }
        } else {
            // Display a toast saying there is no external storage.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                   Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the activity creates its view hierarchy.
     */
    @Override
    protected void setContentView() {
        // Set the activity layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio181763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the analytics event name that identifies this activity type.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the fixed type name and adds a suffix, so the result is always
        // "audio_event".
        StringBuilder builder = new StringBuilder();
        String name = "Audio";
        if (name != null) {
            builder.append(name.toLowerCase());
        }
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Returns the name of the ringtone type indicated by the given type code.
     *
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for
     * alarm sound
     * @return the name of the ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        // Only 1, 2 and 4 are accepted; these equal RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws IllegalArgumentException, so
        // callers must map their request codes first.
        switch (ringtoneType) {
        case 1:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
        case 2:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
        case 4:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the theme key it passes.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if the device is not a Wi-Fi-only device.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only a phone type of NONE
        // counts as Wi-Fi only.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the "Write System Settings" screen.
        if (requestCode == 50) {
            // Request code 50 is the settings screen opened by requestWriteSettingsPermission. If
            // the permission is now granted, the saved action resumes, which may still ask for
            // storage access.
            if (canWriteSettings()) {
                // Both pending values must be set; a cancelled dialog has already reset them to
                // -1.
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and applies them to
        // pendingItemIndex. A denied or empty result does nothing.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingItemIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        // The pending state is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Handles the playback control buttons and mode indicators.
     *
     * @param view the clicked view object
     */
    @Override
    public void onClick(View view) {
        // Every control created in onCreate sends its clicks here; views are told apart by ID.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist before starting, so it also takes over from
                // another playlist. Without a bound service the tap does nothing.
                if (audioService != null) {
                    // Start the audio service as though a new playlist was
                    // selected.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent audioIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The track index is 0 without a playlist and otherwise the playlist's current
                    // index.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX",
                            trackIndex);
                    audioIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE",
                            0);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move the local cursor and repaint the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Go to the previous track.
                        playlist.previous();
                        // Tell the adapter to update the view.
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Go to the next track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Tell the adapter to update the view.
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored preference, not on the local playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle to the next repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Branch on the group ID set when the context menu was built. The
        // item ID is the track index.
        boolean handled;
        // The item ID is the track index set by onCreateContextMenu; -1 means the item did not
        // come from that menu, so the base class handles it.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
            // Sound actions first need write-settings access. With it, the storage check runs at
            // once (the break leaves the switch); without it, the settings dialog is shown and the
            // action resumes from onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String description = formatTrackDescription(item);
                            // formatTrackDescription always wraps its text in listening_to, so the
                            // fallback to the activity title only applies if that wrapped text is
                            // empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this,
                                                activityIndex));
                            }

                            // Share the item.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only stores the item and opens progress dialog 3; the fetch itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();

                        // Show the progress dialog while the info loads.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Cache the track and play it as soon as possible.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Downloads and then plays. With a bound cache service it is called
                        // directly; otherwise an intent starts AudioCacheService with the URI and
                        // the autoplay flag.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.galbevel.sholala.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the download-and-play group but with autoplay off; the break skips the
            // intent path when the service is bound.
            case 12:
                // Cache the track without playing it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                            break;
                        }
                        Intent cacheIntent = new Intent(
                                "com.galbevel.sholala.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service plays this playlist and the chosen row is its current
            // track.
            case 16:
                // Pause the track if the service is playing it.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Stops only under the same condition as pause.
            case 17:
                // Stop the track if the service is playing it.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the service's current track, the playback position is moved to 0 and the
                    // cached progress reset. For any other track, only the cached progress is
                    // reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    // The list repaints only when something was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent that starts the
            // service when it is not bound.
            case 19:
                // Delete the cached file for this track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent(
                                "com.galbevel.sholala.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            // Unknown groups return the base class's answer directly; every group handled above
            // reports true even if nothing happened.
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            // Let the super class handle the item.
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Dialog 2 shows track info; the views are filled later in onPrepareDialog each time it is
        // shown.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear the flag so onSaveInstanceState does not ask to
                    // reopen the dialog.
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

        // Dialog 3 is the spinner shown while track info loads.
        case 3:
            // Show a spinning progress dialog.
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the get info task.
                        if (trackInfoTask != null) {
                            // Cancelling stops the running fetch and removes the dialog so it is
                            // built fresh next time; with no task it stays cached.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so each section's visibility is decided again each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Fills only while the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text.
                TextView titleTextView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }

                // Set the artist text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each section's heading, rule line and text are shown together when its text is
                // non-empty and hidden with GONE otherwise. The album, year, stream and
                // description sections below follow the same pattern.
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

                // Set the album text.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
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

                // Set the year text.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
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

                // Set the shoutcast text.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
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

                // Set the description text.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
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

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        // The scroll is posted to the view's queue so it runs after the newly set
                        // text has been laid out.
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
            break;

        case 3:
            // We need to get the track info and then show it.
            final AudioItem item = trackInfoItem;
            // A null item means there is nothing to fetch, so a posted failure handler closes the
            // spinner.
            if (item != null) {
                // Live streams get server metadata unless their URI matches the last bad value, in
                // which case the dialog shows at once without stream info.
                if (item.source.isLive()) {
                    // Retrieve the stream metadata from the server.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The callback gets the activity and the item; its results come back
                        // through showTrackInfo.
                        TrackResolver.TrackCallback callback = new Audio181763_StreamCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Show the track info without stream metadata.
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    // Set trackInfoItem so we can get it in the callback.
                    trackInfoItem = item;

                    // Non-live items read their tags; bundled assets and remote files use
                    // different tasks with the same callback.
                    InfoCallback callback = new Audio181763_TagCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "audio" and URI "a.mp3" open
                            // "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = this.getAssets()
                                    .openFd(filename);
                            task.execute(fd);
                        } catch (final IOException error) {
                            // If the asset cannot be opened, the task is dropped and a posted
                            // fallback shows basic track info instead.
                            error.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Show the basic track info instead.
                            if (handler != null) {
                                handler.post(new Audio181763_InfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Close the progress dialog.
                if (handler != null) {
                    handler.post(new Audio181763_InfoFailure(this));
                }
            }

            break;

        default:
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything needed to rebuild the track info dialog and the refresh state; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only while a fetch is pending, so onCreate can tell that the info dialog has to be
        // restarted.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog details.
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view just before saving, so the dialog reopens
        // at the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                // Save the current scroll Y offset.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The strings are saved even when empty or null, so onCreate restores them as they were.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags and status text keep the menu and title as they were across
        // recreation.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // The one rule behind every "this playlist" check: a service exists, a playlist exists,
        // and the service's playlist is the same one.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Try to refresh the playlist.
        if (playlistExpandable) {
            // Refresh only applies to expandable playlists. An expanded playlist is rebuilt again;
            // a saved one is reloaded with a 24-hour maximum age, 24 × 60 × 60 × 1000 = 86,400,000
            // ms.
            AdManager.refresh();
            PlaylistStatus status = Audio181763_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minimumRefreshIntervalMillis = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylistIfStale(minimumRefreshIntervalMillis);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. An animation requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            // Share this item with another app.
            String description = "";

            // The share text prefers the service's live title, unless it is the "no track"
            // message, and adds the URI for web links. Without a prepared service it uses the
            // playlist's current item. As a last resort it uses the activity title.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        // There is a valid track title, so use that.
                        description = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasWebLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                // A current index of -1 means no track was chosen, so the description stays empty
                // and the default text is used.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist
                            .getCurrentItem();
                    description = formatTrackDescription(currentTrack);
                }
            }
            if (description.length() == 0) {
                // No description could be generated, so use a default.
                description = getString(R.string.listening_to, ActivityNames
                        .getTitle(this, activityIndex));
            }

            // Share the now playing text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // Saves the list position first, then rebuilds the playlist from resources and starts the
        // spinner.
        case R.id.refresh:
            // Refresh - save the preferences and expand the playlist.
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // Set the shuffle mode on.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            // Set the shuffle mode off.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Turn repeat off.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            // Repeat the current track.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            // Loop the current playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Always answers with a "no current track" toast, whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                   Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        // The base class also gets a turn for any item not marked handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        // Each submenu checks the entry that matches the stored preference, so the menu follows
        // the same source as the indicators.
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                int submenuIndex = R.id.shuffle_mode_off;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuIndex = R.id.shuffle_mode_off;
                } else {
                    submenuIndex = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = shuffleMenu.findItem(submenuIndex);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode.
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                int submenuIndex = R.id.repeat_mode_off;
                // OFF is the default checked entry if the mode matches no case.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    submenuIndex = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    submenuIndex = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    submenuIndex = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem submenuItem = repeatMenu.findItem(submenuIndex);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and play state every time the activity leaves the foreground.
        savePreferences();
        configChanging = false;
    }

    /**
     * Record the list position and play state in the activity preferences.
     */
    private void savePreferences() {
        int listIndex = 0;
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            // Save the list index.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position falls back to 0; setupRecyclerAdapter
            // later scrolls to the saved position.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // These go to the activity's private preferences, which are separate from the shared
            // file that getPrefs uses for modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The play state is saved by enum name and the current track as an index that
                    // may be -1.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the default player type from the preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        if (!serviceBound) {
            // Binds only when neither bound nor already binding, so repeated onStart calls do not
            // stack connections. BIND_AUTO_CREATE creates the service if it is not running.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.galbevel.sholala.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE",
                        0);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Set up and add the audio service receiver if it hasn't yet been set up.
        if (audioServiceReceiver == null) {
            // The filter lists every action that AudioServiceReceiver handles; any action left out
            // here would never reach it.
            IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.broadcast.STATE_CHANGED");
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

        // Set up and add the Set Ringtone receiver if it hasn't yet been set up.
        if (setRingtoneReceiver == null) {
            // The Set Ringtone receiver listens for both outcome actions of SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbevel.sholala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up and add the Playlist Manager receiver if it hasn't yet been set up.
        if (playlistManagerReceiver == null) {
            // Covers every playlist manager result: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbevel.sholala.Audio181763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Enable/disable the seek bar and set the progress.
        bindSeekBar();
    }

    // Updates the seek bar to put it in sync.
    private void bindSeekBar() {
        // Find the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop nulls the cached reference.
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The duration becomes the bar's max, so positions from the service map straight
                // onto it. A position of -1 shows as 0 and 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled from the service when the title view has not been
                    // looked up yet, for example after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updates; progressUpdater keeps rescheduling itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        // Update the seek bar every second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist,
                        // though the time text follows the drag either way.
                        if (fromUser) {
                            // Seek is moved.
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show Pause while playing, Play otherwise.
                if (audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Serialize the current playlist to internal storage.
     */
    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent starts, because the service
        // saves whatever is in that slot into the named JSON file.
        Intent intent = new Intent("com.galbevel.sholala.Audio181763.PlaylistManager.action.SAVE",
                null, this, Audio181763_PlaylistManager.class);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME",
                "Audio181763_playlist.json");

        // Set the playlist in the playlist manager service.
        Audio181763_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service to save the playlist to internal storage.
        startService(intent);
    }

    /**
     * Rebuild the playlist from the track resources, and save it locally.
     */
    private void expandPlaylist() {
        // Seeds the manager with an empty playlist that carries the key, modes and owner class,
        // then sends the resource array IDs to fill it. The service saves after expanding and
        // reports PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.galbevel.sholala.Audio181763.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio181763_PlaylistManager.class);

        // Set the playlist in the playlist manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio181763/playlist_638823_647135_181763";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio181763_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio181763_track_files);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio181763_track_titles);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio181763_track_descriptions);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio181763_track_types);
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.FILENAME",
                "Audio181763_playlist.json");
        intent.putExtra("com.galbevel.sholala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable) {
            // An expandable playlist is saved on stop, unless the manager is already saving.
            if (!Audio181763_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache status task.
        if (cacheStatusTask != null) {
            // The cache scan is cancelled before the services go away, because it reads them from
            // its background thread.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the AudioService service.
        if (blinker != null) {
            blinker.stop();
        }
        // Unbinds when a bind is complete or still pending, so a pending connection is released
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers and null the references.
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

        // Null out the views.
        trackTitleView = null;
        // Cleared views are found again on the next use, in whatever layout is then current.
        seekBar = null;

        // Stops the spinner; expandPlaylist or onCreate restarts it if the manager is still
        // expanding.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the track info task.
        if (trackInfoTask != null) {
            // The info fetch is cancelled so it does not call back into a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is only dropped here, not on disconnect.
        audioService = null;
    }

    /**
     * Blinks the current time text view while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time view between visible and invisible; BlinkController
            // decides when run is called.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startRefreshAnimation() {
        // With the refresh item present it shows the expanded progress view; before the menu
        // exists it records the request so onCreateOptionsMenu can start it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // We have no menu item to animate, so indicate we need to
            // start the progress when the menu is created.
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is cleared in every case, so a later menu creation does not restart
        // a finished refresh.
        progressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor,
            int navigationBarColor) {
        // Use the toolbar swatch color for the music controls.
        if (statusBarColor != -1) {
            // A status bar color of -1 leaves the controls' background alone.
            toolbarSwatchColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The navigation bar color becomes the active color; -1 falls back to the toolbar theme's
        // text color.
        applyThemeColors(navigationBarColor);
    }

    /**
     * Sets up the views, restores the dialog and refresh state, then either asks the playlist
     * manager for the playlist or builds it directly from the resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio181763_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls into the stub. If inflation returns no view, the stub is
        // hidden, which is why later view lookups are null-checked.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View buttonCell = controlsStub.inflate();
            if (buttonCell == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for the Play and Pause buttons, and shuffle
        // and repeat mode images.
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
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the preferred theme color.
        if (activityIndex == -1) {
            // Looked up only once; an index that is already set is kept.
            activityIndex = ActivityNames.getIndex(this);
        }

        // Restore the saved instance state.
        boolean restartTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The dialog needs restarting when a fetch was pending or the dialog was open when
            // state was saved.
            restartTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is not loading, an expandable playlist is loaded, and any other
        // playlist is built right here from the track resource arrays.
        if (!Audio181763_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio181763_track_types,
                    R.array.Audio181763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restarting info dialog forces a maximum age of 0; otherwise the saved playlist
                // may be up to 24 hours old, 86,400,000 ms.
                loadPlaylistIfStale(showingTrackInfo || restartTrackInfo ? 0 : 86400000); // 24 hours
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio181763/playlist_638823_647135_181763";
                expander = expander.withResources(this,
                        R.array.Audio181763_track_files,
                        R.array.Audio181763_track_titles,
                        R.array.Audio181763_track_descriptions,
                        R.array.Audio181763_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A playlist that is not expandable never goes through the playlist manager, so
                // its adapter is set up directly.
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        } else {
            // While a load is already running, the flags come from saved state when there is any,
            // and are computed again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio181763_track_types,
                        R.array.Audio181763_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding, the spinner is shown again so the refresh stays
            // visible after recreation.
            if (Audio181763_PlaylistManager.isExpanding(this)) {
                // Start the progress indicator on the Refresh menu item.
                startRefreshAnimation();
            }
        }

        // Set the volume controls to play media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the activity.
        LinearLayout linearLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        // Record the display rotation.
        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be null, in which case the rotation keeps its starting value.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            // Play the audio now.
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int index) {
        // The local cursor moves even when no service is bound, so the list shows the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, not the playlist; without an adapter or a bound service
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Set the playlist, and play the track at the given index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // The play intent carries the index, and the service gets this playlist first, so it
            // plays that row of this list.
            serviceIntent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forces bindSeekBar to fill the title from the service for the new track.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected completes the UI. Otherwise the seek bar is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its click, context menu and
            // service listener; later calls swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio181763));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the position that savePreferences stored, or to 0 when none was
            // stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending play starts the first track only when the service is stopped, or paused on
            // a different playlist; otherwise the service's own state is left as it is.
            if (refreshPending && playlist != null && audioService != null) {
                // Check if the service playlist is the same as the new one.
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // If the service is stopped, or it is paused on another
                // playlist, play the first track.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                // The pending flag is cleared even when nothing was started, so it fires at most
                // once.
                refreshPending = false;
            }
        }
    }

    /**
     * Returns the shared preferences for the audio activity.
     *
     * @return the shared preferences for this activity
     */
    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes; savePreferences uses the
        // activity's own file for list position and state.
        return getSharedPreferences("com.galbevel.sholala.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode of the current playlist as the saved preference.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, or OFF when none is stored, decides the mode whenever preferences
        // exist; the fallbacks below run only if getPrefs returns null.
        Playlist.RepeatMode returnMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that no RepeatMode constant matches makes valueOf throw
            // IllegalArgumentException.
            returnMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (returnMode == null) {
            // Return the repeat mode of the local playlist.
            if (playlist != null) {
                returnMode = playlist.repeatMode;
            } else {
                // Or return the default repeat mode if no playlist is available.
                if (audioService != null) {
                    returnMode = audioService.getRepeatMode();
                } else {
                    returnMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return returnMode;
    }

    /**
     * Returns the shuffle mode of the current playlist as the saved preference.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins whenever
        // preferences exist.
        Playlist.ShuffleMode returnMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            returnMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then SEQUENTIAL.
        if (returnMode == null) {
            // Return the shuffle mode of the local playlist.
            if (playlist != null) {
                returnMode = playlist.shuffleMode;
            } else {
                // Or return the default shuffle mode if no playlist is
                // available.
                if (audioService != null) {
                    returnMode = audioService.getShuffleMode();
                } else {
                    returnMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return returnMode;
    }

    /**
     * Show a toast.
     *
     * @param text the message to display
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // The toast is created once and only its text changes, so a new message replaces the
            // one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Set the text of the current time text view.
     *
     * @param time the current time as a text string
     */
    private void setCurrentTimeText(String time) {
        // Found on first use. The blinker toggles the same view, so both stay in step.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the text of the total time text view.
     *
     * @param time the total time of the current track as a text string
     */
    private void setTotalTimeText(String time) {
        // Found on first use and kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The last title passed to setTrackTitle. The Stopped and title broadcasts compare it with the
     * "no track" text, and it is saved in instance state.
     */
    private String statusText;

    /**
     * Set the track title text view text to the given string.
     *
     * @param title the track title text
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives recreation even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Replaced in onStart by the default play mode from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Handles seek bar updates.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position each time and updates the bar and time; a position of -1
        // shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update the seek bar every second only if playing.
                    if (audioService.isPlaying()) {
                        // Reschedules itself every 1000 ms only while the service is playing, so
                        // the updates stop once playback pauses or stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
