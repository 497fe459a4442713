/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, one playing audio and one caching files. onStart loads the playlist, shows
 * the track, binds both services, registers three broadcast receivers and syncs the seek bar. The
 * connection callbacks then reconcile this screen's playlist with the one the audio service holds.
 * Buttons and menus route into playTrack, pausePlayback or cache-service calls, and the receivers
 * feed status text, seek position and menu visibility back. The two service fields are null until
 * their connection arrives and again after onStop, so almost every method checks them first.
 */
package com.galbevel.sholala;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for a single episode; the overridden AndromoActivity hooks below supply its layout,
 * analytics names, parent lookup and toolbar colouring.
 */
public class Podcast24619_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance. It gates the download entries both in the context
     * menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity, passing the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Position of this screen's entry in the activity_000_classes array. It is found once in
     * onCreate and stays -1 if no entry matches.
     */
    int activityIndex = -1;
    private Playlist playlist;
    /**
     * Playlist index of the episode on screen, or -1 before any track is shown. showTrack sets it
     * only when the playlist has an item at that index, and onSaveInstanceState stores it under
     * "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * The "requested" flags are set before bindService returns, so a second onStart does not bind
     * again before the connection callback has run. onStop unbinds when either flag of a pair is
     * set.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private boolean shareEnabled = true;
    /**
     * Toggled on each blink tick; decides whether the next tick shows or hides the current-time
     * text.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
     * context item 15 pass it to playTrack.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; the deleted-file handler uses it for a delayed status refresh.
     */
    private final Handler handler = new Handler();
    /**
     * Colour applied to the play and pause icons and the five header texts. applyToolbarColor
     * replaces it with a theme colour or a swatch colour.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is built,
     * so every method that changes their visibility checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Views found lazily with findViewById and kept. onStop drops statusText and seekBar so the
     * next start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * One instance of each listener is reused, so updatePlayPauseButtons can swap the container's
     * listener without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connections are built in the constructor because they capture this activity instance.
     * onStart binds with them and onStop unbinds with them.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private ProgressBar downloadProgress;
    /**
     * Drives the blinking time text while playback is paused.
     */
    private BlinkController blinker;
    /**
     * Self-rescheduling task that moves the seek bar once a second during playback.
     */
    private Runnable seekUpdater;
    
    public Podcast24619_Episode() {
        this.audioConnection = new ServiceConnection() {
            
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is cast to ServiceBinder and the service is read from its serviceRef.
                // If that yields null, nothing below runs and audioBound stays false.
                Podcast24619_Episode.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                if (Podcast24619_Episode.this.audioService != null) {
                    Podcast24619_Episode.this.audioBound = true;
                    // Syncs the seek bar before the playlist reconciliation. When the playlists
                    // are replaced below, the seek bar reflects the state before that.
                    Podcast24619_Episode.this.syncWithService();
                    // Two cases follow. With a playlist already loaded, this screen offers it to
                    // the service. Without one, the screen may take over the service's playlist.
                    if (Podcast24619_Episode.this.playlist != null) {
                        final Playlist servicePlaylist = Podcast24619_Episode.this.audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            // When both describe the same playlist, this screen adopts the
                            // service's instance, so the two share one current index and one
                            // playback state.
                            if (Podcast24619_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                                Podcast24619_Episode.this.playlist = servicePlaylist;
                            }
                            else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                // A different playlist in the service is replaced only when it is
                                // not preparing, playing or paused. So a playlist that is in use
                                // by another screen keeps running.
                                Podcast24619_Episode.this.audioService.setPlaylist(Podcast24619_Episode.this.playlist);
                                Podcast24619_Episode.this.audioService.playerType = 2;
                            }
                        }
                        else {
                            // The service has no playlist, or an empty one, so this screen's
                            // playlist is handed over unconditionally.
                            Podcast24619_Episode.this.audioService.setPlaylist(Podcast24619_Episode.this.playlist);
                            Podcast24619_Episode.this.audioService.playerType = 2;
                        }
                        // The goto-track entry depends on the service's playlist, so the options
                        // menu is rebuilt now that the service is known.
                        Podcast24619_Episode.this.supportInvalidateOptionsMenu();
                        // When the service is paused on the playlist's current item and that item
                        // is the shown track, the time text starts blinking as it does for a
                        // paused broadcast.
                        if (Podcast24619_Episode.this.audioService != null && Podcast24619_Episode.this.playlist.getCurrentIndex() == Podcast24619_Episode.this.currentTrackIndex && Podcast24619_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            final AudioItem currentItem = Podcast24619_Episode.this.playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameTrack(Podcast24619_Episode.this.audioService.getCurrentItem())) {
                                Podcast24619_Episode.this.startBlink();
                            }
                        }
                    }
                    else {
                        // With no playlist of its own, the screen adopts the service's playlist
                        // only if it is non-empty, was set for player type 2, and its
                        // ownerClassName equals or is contained in this class's name. For example,
                        // an owner of com.galbevel.sholala.Podcast24619 is contained in
                        // com.galbevel.sholala.Podcast24619_Episode.
                        final Playlist servicePlaylist = Podcast24619_Episode.this.audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast24619_Episode.this.audioService.getPlayerType() == 2) {
                            final String className = Podcast24619_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerClassName)) {
                                Podcast24619_Episode.this.playlist = servicePlaylist;
                                Podcast24619_Episode.this.showTrack(Podcast24619_Episode.this.playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // audioBindRequested is left set, so onStart does not bind a second time and
                // onStop still unbinds this connection.
                Podcast24619_Episode.this.audioBound = false;
                Podcast24619_Episode.this.audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                Podcast24619_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Podcast24619_Episode.this.cacheServiceBound = true;
                if (Podcast24619_Episode.this.audioCacheService != null) {
                    // Queues the cache file with the same name that onStop saves. The LOADED
                    // broadcast for that name later refreshes the menu.
                    Podcast24619_Episode.this.audioCacheService.queueCacheFile("Podcast24619_cache.dat");
                    if (Podcast24619_Episode.this.playlist != null) {
                        // The status line and saved position can only be shown now, because both
                        // come from the cache service.
                        final AudioItem item = Podcast24619_Episode.this.playlist.getItem(Podcast24619_Episode.this.currentTrackIndex);
                        if (item != null) {
                            Podcast24619_Episode.this.showCacheStatus(item.uri);
                            if (Podcast24619_Episode.this.audioService != null) {
                                // When the audio service already plays the shown track, the seek
                                // bar follows the live position, so the saved position is not
                                // restored over it.
                                final boolean onCurrentTrack = Podcast24619_Episode.this.playlist.isSamePlaylist(Podcast24619_Episode.this.audioService.getPlaylist())
                                        && Podcast24619_Episode.this.audioService.trackIndex == Podcast24619_Episode.this.currentTrackIndex;
                                if (!onCurrentTrack) {
                                    Podcast24619_Episode.this.restoreSeekProgress(item.uri);
                                }
                            }
                            else {
                                // No audio service yet, so the saved position is the only position
                                // available.
                                Podcast24619_Episode.this.restoreSeekProgress(item.uri);
                            }
                        }
                        // The download, cancel and delete entries depend on the cache service, so
                        // their visibility is recomputed now that it is bound.
                        Podcast24619_Episode.this.updateMenuItems();
                    }
                }
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Podcast24619_Episode.this.cacheServiceBound = false;
                Podcast24619_Episode.this.audioCacheService = null;
            }
        };
        // Each time BlinkController runs this task it flips the current-time text between visible
        // and invisible. The task does nothing while that view has not been looked up yet.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (Podcast24619_Episode.this.currentTimeText != null) {
                    if (Podcast24619_Episode.this.blinkVisible) {
                        Podcast24619_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast24619_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    Podcast24619_Episode.this.blinkVisible = !Podcast24619_Episode.this.blinkVisible;
                }
            }
        });
        // Runs only while the service is playing or paused. It updates the seek bar only when the
        // service is on this screen's playlist and shown track, so another track's position never
        // shows here.
        this.seekUpdater = new Runnable() {
            @Override
            public void run() {
                if (Podcast24619_Episode.this.seekBar != null && Podcast24619_Episode.this.audioService != null && (Podcast24619_Episode.this.audioService.isPlaying() || Podcast24619_Episode.this.audioService.isPaused())) {
                    boolean onCurrentTrack = Podcast24619_Episode.this.playlist != null && Podcast24619_Episode.this.playlist.isSamePlaylist(Podcast24619_Episode.this.audioService.getPlaylist());
                    onCurrentTrack = onCurrentTrack && Podcast24619_Episode.this.audioService.trackIndex == Podcast24619_Episode.this.currentTrackIndex;
                    if (onCurrentTrack) {
                        final int position = Podcast24619_Episode.this.audioService.getPosition();
                        // A position of zero or below is shown as an empty bar and 0:00.
                        if (position > 0) {
                            Podcast24619_Episode.this.seekBar.setProgress(position);
                            Podcast24619_Episode.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Podcast24619_Episode.this.seekBar.setProgress(0);
                            Podcast24619_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // The task reposts itself after 1000 ms only while playing. A paused service
                    // gets one update and the loop ends until syncWithService posts it again.
                    if (Podcast24619_Episode.this.audioService.isPlaying()) {
                        Podcast24619_Episode.this.seekBar.postDelayed(Podcast24619_Episode.this.seekUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Looks the seek bar up once and keeps it; returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * Prefers the cache service's status and uses the fallback only when that status is NONE or no
     * cache service is bound. For example, DOWNLOADED is returned as is, while NONE with a
     * fallback of PLAYING gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String uri, final CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(uri);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }
    
    /**
     * A colour of -1 means the tint is taken from the text colour of the toolbar theme. If that
     * theme does not resolve (0), the previous tint is kept. Any other value becomes the tint
     * directly.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            this.toolbarTint = color;
        }
        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN recolours the icon's drawn pixels with the tint while keeping their shape.
            playButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.toolbarTint);
        }
        final TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarTint);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.toolbarTint);
        }
        final TextView trackText = (TextView)this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.toolbarTint);
        }
        final TextView dateText = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarTint);
        }
    }
    
    /**
     * startService comes first, so the service runs beyond the binding's lifetime. If not bound
     * yet, the same intent is also used to bind and the connection callback does the sync; if
     * already bound, the seek bar is synced at once.
     */
    private void startAndBind(final Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.syncWithService();
    }
    
    /**
     * Adds a context entry only when its id is not present, so building the menu twice never
     * duplicates entries.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int itemId, final int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }
    
    /**
     * STOPPED and READY clear the status line. Every other status shows the text that
     * CacheStatus.getText returns.
     */
    private void setStatusText(final CacheItem.CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                this.statusText.setText("");
                return;
            }
            this.statusText.setText(status.getText(this));
        }
    }
    
    /**
     * Nothing happens unless a playlist exists and the shown index is valid. Local files and live
     * streams are played directly. Remote, playable items need the cache service: cached files
     * play, STREAM mode streams, and any other mode starts a download that plays when it finishes.
     * Items that are neither local, live nor playable remote are ignored.
     */
    private void playTrack(final PlayerType mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
            if (this.audioService != null) {
                // The service gets this screen's playlist and autoplay before the PLAY intent is
                // sent. When the service is not bound yet, the PLAY intent starts it and the
                // playlist is offered once the connection arrives.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }
            final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isLiveStream()) {
                    if (!item.isUnplayable() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isCached(item.uri)) {
                                final Intent intent = new Intent("com.galbevel.sholala.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", this.currentTrackIndex);
                                intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
                                // The seek bar position goes into SEEK_TO and is also stored as
                                // the track's saved progress, so playback resumes where the bar
                                // stands.
                                final int position = this.getSeekPosition();
                                intent.putExtra("com.galbevel.sholala.extra.SEEK_TO", position);
                                this.audioCacheService.setProgress(item.uri, position);
                                // Shows STREAMING only when the service is already streaming this
                                // same file; otherwise a cached file reports PLAYING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                    this.setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    this.setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                this.startAndBind(intent);
                            }
                            else if (mode == PlayerType.STREAM) {
                                // Streaming path: the same PLAY intent as for cached files. Here
                                // PLAYING is shown only when the service already plays this file
                                // from a local copy.
                                final Intent intent = new Intent("com.galbevel.sholala.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", this.currentTrackIndex);
                                intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
                                final int position = this.getSeekPosition();
                                intent.putExtra("com.galbevel.sholala.extra.SEEK_TO", position);
                                this.audioCacheService.setProgress(item.uri, position);
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                                    this.setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                else {
                                    this.setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                this.startAndBind(intent);
                            }
                            else if (this.canDownload(item.uri)) {
                                // Download-first path, taken only when canDownload allows it. The
                                // download call passes the same arguments as context item 11,
                                // download and play, so playback follows from the DOWNLOADED
                                // broadcast.
                                final String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
                                        // A false return from download means it did not start,
                                        // which is reported with a long toast.
                                        if (!this.audioCacheService.download(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // A remote item cannot be played or downloaded without the cache
                            // service, so the user only gets a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Local and live-stream items skip the cache checks. The cache service is
                    // optional here and only records the start position.
                    final Intent intent = new Intent("com.galbevel.sholala.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", this.currentTrackIndex);
                    intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
                    final int position = this.getSeekPosition();
                    intent.putExtra("com.galbevel.sholala.extra.SEEK_TO", position);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, position);
                    }
                    this.setStatusText(CacheItem.CacheStatus.PLAYING);
                    this.startAndBind(intent);
                }
            }
        }
    }
    
    /**
     * Shows exactly one of the play and pause buttons. It also swaps the listener on the
     * surrounding buttons area, so a tap there always does the opposite of the current state.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = this.findViewById(R.id.buttons);
        }
        if (this.buttonsLayout != null) {
            this.buttonsLayout.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? 0 : 8);
        }
    }
    
    /**
     * Returns false when no cache service is bound or the file is queued, downloading, downloaded
     * or playing. Any other status, for example STREAMING or NONE, allows a new download.
     */
    private boolean canDownload(final String uri) {
        boolean result = false;
        if (this.audioCacheService != null) {
            final CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Does nothing when the playlist has no item at the index. currentTrackIndex is changed only
     * after that check, so an out-of-range index leaves the previous track on screen.
     */
    private void showTrack(final int index) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.currentTrackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateString;
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // A parsed date is shown relative to now with a minimum resolution of 60000
                    // ms, that is one minute. A date that cannot be parsed is shown as the raw
                    // string, and an empty one hides the date line.
                    final Date date = DateParser.parse(item.pubDate);
                    final Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
                    }
                    else {
                        dateString = item.pubDate;
                    }
                }
                else {
                    dateString = "";
                }
                final TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                final TextView trackText = (TextView)this.findViewById(R.id.track_text);
                if (this.currentTrackIndex != -1 && this.playlist != null) {
                    // The position is shown one-based: index 0 in a 12-item playlist produces
                    // x_of_y with 1 and 12.
                    final String trackString = this.getString(R.string.x_of_y, this.currentTrackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                final TextView dateText = (TextView)this.findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                final TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as empty.
                    if (description != null) {
                        descriptionText.setText(description);
                    }
                    else {
                        descriptionText.setText(this.getString(R.string.no_description));
                    }
                }
                final TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                final View artistLine = this.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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
                // Status and saved position are shown before the duration and service state, which
                // may override both below.
                this.showCacheStatus(item.uri);
                this.restoreSeekProgress(item.uri);
                // The duration is used in two ways: formatSeconds builds the total-time text, and
                // duration * 1000 becomes the seek bar maximum. For example, 125 gives a maximum
                // of 125000. A zero duration leaves both as they were.
                if (item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Both menu helpers read currentTrackIndex, so they run only after it has been
                // updated above.
                this.updateGotoTrackItem();
                this.updateMenuItems();
                // Same per-state handling as the STATE_CHANGED broadcast in AudioServiceReceiver.
                // Here the service's overall state is used without the track comparison that the
                // receiver makes, so changes to one should be checked against the other.
                if (this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    final AudioService.PlaybackState state = this.audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        this.syncWithService();
                        this.stopBlink();
                        this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        this.startBlink();
                        this.setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        this.resetSeekBar();
                        this.stopBlink();
                        this.setStatusText(this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        this.stopBlink();
                        if (this.playlist != null) {
                            final AudioItem current = this.playlist.getItem(this.currentTrackIndex);
                            // Buffering is shown only for a remote file that is not cached; a
                            // cached or local file prepares without that message.
                            if (current != null && current.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(current.uri))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }
                }
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityNames.getTitle(this, this.activityIndex)).append(")");
            }
        }
    }
    
    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whatever its track
     * or playback state.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * True only for QUEUED or DOWNLOADING, and false without a cache service. It decides whether
     * the cancel entries appear.
     */
    private boolean isDownloadingFile(final String uri) {
        boolean result = false;
        if (this.audioCacheService != null) {
            final CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * True when the service's playlist matches and its trackIndex equals the shown index. The
     * service may still be paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.trackIndex == this.currentTrackIndex;
    }
    
    /**
     * Null and empty values never match, so the empty string that getCurrentFileUri returns when
     * no track is shown can never count as the current file.
     */
    private boolean isCurrentFile(final String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFileUri());
    }
    
    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent is sent, so the cache records the pause even before the service's broadcast
     * arrives.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.trackIndex == this.currentTrackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            this.startService(new Intent("com.galbevel.sholala.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }
    
    /**
     * Free-text variant of setStatusText, used for buffering, deletion, errors and download
     * progress.
     */
    private void setStatusMessage(final String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }
    
    /**
     * Returns 0 when the layout has no seek bar, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }
    
    /**
     * Without a cache service, the status line keeps its current text.
     */
    private void showCacheStatus(final String uri) {
        if (this.audioCacheService != null) {
            this.setStatusText(this.audioCacheService.getStatus(uri));
        }
    }
    
    /**
     * Returns an empty string instead of null when there is no playlist or no item at the shown
     * index, so callers can compare without a null check.
     */
    private String getCurrentFileUri() {
        if (this.playlist == null) {
            return "";
        }
        final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
        return item != null ? item.uri : "";
    }
    
    /**
     * Only a positive saved position is applied. A saved 0 leaves the bar and the time text as
     * they are, so showTrack keeps whatever the previous track left there unless syncWithService
     * resets it.
     */
    private void restoreSeekProgress(final String uri) {
        if (this.audioCacheService != null) {
            final int progress = this.audioCacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }
    
    /**
     * Visible only when the service is bound, a track is shown, the service holds this playlist,
     * and the playlist's current index differs from the shown one. The menu is rebuilt only when
     * the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        boolean visible = true;
        if (this.gotoTrackItem != null) {
            final boolean wasVisible = this.gotoTrackItem.isVisible();
            if (this.audioService == null || this.currentTrackIndex == -1 || !this.isPlaylistPlaying()
                    || (this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex)) {
                visible = false;
            }
            if (wasVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }
    
    /**
     * Sets the visibility of the download, cancel and delete entries and rebuilds the menu only if
     * one of them changed. That rebuild runs onPrepareOptionsMenu, which applies its own rules,
     * including downloadAllowed, so both places must stay in step.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            final String uri = this.getCurrentFileUri();
            final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            // Download entries are considered only for a remote file that is not cached yet; a
            // cached remote file gets the delete entry instead.
            final boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(uri);
            if (this.downloadItem != null) {
                final boolean show = downloadable && this.canDownload(uri);
                if (this.downloadItem.isVisible() != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                // Cancel is offered here only for DOWNLOADING, while onPrepareOptionsMenu also
                // counts QUEUED.
                final boolean show = downloadable && this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (this.cancelDownloadItem.isVisible() != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean show = item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri());
                if (this.deleteItem.isVisible() != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, none of the three entries can work, so any
            // visible one is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Lazily finds the current-time text; does nothing if the layout lacks it.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }
    
    /**
     * Moves the seek bar back to the start and shows 0:00. The text changes even if the seek bar
     * is missing.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * The seek bar is always looked up afresh, because onStop clears the field. Without a seek bar
     * or a service it returns early, before the drag listener is attached, so dragging has no
     * effect until the service connects.
     */
    private void syncWithService() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }
        boolean onCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        onCurrentTrack = (onCurrentTrack && this.audioService.trackIndex == this.currentTrackIndex);
        // A prepared service on the shown track supplies live duration and position. Otherwise the
        // position saved in the cache service for the shown file is shown.
        if (this.audioService.isPrepared() && onCurrentTrack) {
            // Replaces the maximum that showTrack derived from the item's duration with the
            // duration the service reports.
            this.seekBar.setMax(this.audioService.getDuration());
            final int position = this.audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration > 0) {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            // Starts the once-a-second seekUpdater loop while playing; the loop ends by itself
            // when playback stops.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.seekUpdater, 1000L);
            }
        }
        else {
            final AudioItem item = (this.playlist != null) ? this.playlist.getItem(this.currentTrackIndex) : null;
            if (this.audioCacheService == null || item == null) {
                // With no cache service or no shown item, only the bar is reset and the time text
                // keeps its previous value.
                this.seekBar.setProgress(0);
            }
            else {
                final int progress = this.audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    this.setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
        }
        // Only drags by the user count. The service seeks only when it is on the shown track. The
        // new position is always stored in the cache service, so a later playTrack, which reads
        // the bar, starts from there.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Podcast24619_Episode.this.audioService != null) {
                    boolean sameTrack = Podcast24619_Episode.this.playlist != null && Podcast24619_Episode.this.playlist.isSamePlaylist(Podcast24619_Episode.this.audioService.getPlaylist());
                    sameTrack = sameTrack && Podcast24619_Episode.this.audioService.trackIndex == Podcast24619_Episode.this.currentTrackIndex;
                    if (sameTrack) {
                        Podcast24619_Episode.this.audioService.seekTo(progress);
                    }
                    Podcast24619_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                    if (Podcast24619_Episode.this.audioCacheService != null) {
                        Podcast24619_Episode.this.audioCacheService.setProgress(Podcast24619_Episode.this.getCurrentFileUri(), progress);
                    }
                }
            }
            
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The pause button is shown only when the service is playing this screen's track; playing
        // another track shows the play button.
        this.updatePlayPauseButtons(this.audioService.isPlaying() && onCurrentTrack);
    }
    
    /**
     * Starts the blink loop that paused playback uses for the time text.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Also forces the time text back to visible, so stopping never leaves it hidden. Does nothing
     * while currentTimeText has not been looked up.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Name shared by the toolbar title set in onCreate.
        return this.getString(R.string.Podcast24619_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate searches for this screen's activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Podcast24619_Episode.parentReachability.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Ids 11 to 19 match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other id goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = super.onContextItemSelected(menuItem);
                break;
            }
            case 15: {
                // Plays with the preferred mode, while id 14 below always streams.
                this.playTrack(this.playerMode);
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause only applies to the shown track; otherwise the entry does nothing.
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                    break;
                }
                break;
            }
            case 17: {
                if (this.isPlaylistPlaying()) {
                    // Stop applies whenever the service holds this playlist, even when it is on
                    // another track.
                    this.startService(new Intent("com.galbevel.sholala.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            }
            case 18: {
                // The service seeks to 0 and the saved position of the playlist's current item,
                // which is the one the service plays, is reset. The seek bar is reset only when
                // that item is also the shown track.
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        break;
                    }
                    break;
                }
                break;
            }
            case 14: {
                this.playTrack(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                break;
            }
            case 13: {
                if (this.audioCacheService != null) {
                    // Cancel needs the bound cache service; without it the entry does nothing.
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                    break;
                }
                break;
            }
            case 11: {
                // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
                // intent with AUTOPLAY set starts the cache service, and the DOWNLOADED broadcast
                // later starts playback.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false, true);
                }
                else {
                    final Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galbevel.sholala.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", true);
                    this.startService(intent);
                }
                this.getActivityTitleForAnalytics();
                break;
            }
            case 19: {
                // Deletes through the bound service, or through a DELETE intent that starts the
                // cache service when it is not bound.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                    break;
                }
                final Intent deleteIntent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(deleteIntent);
                break;
            }
            case 12: {
                // Download without autoplay: the direct call passes false where id 11 passes true,
                // and the intent path sets AUTOPLAY to false.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false, false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", this.getCurrentFileUri());
                downloadIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass is called first so the layout from setContentView exists before the views
        // are looked up below.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Podcast24619_activity_title);
        // Click listeners start playback or pause. Registering the play button, pause button and
        // buttons area for context menus makes a long press on any of them open the audio menu.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = this.findViewById(R.id.buttons);
        }
        if (this.buttonsLayout != null) {
            this.registerForContextMenu(this.buttonsLayout);
        }
        // Finds the index of this screen's entry in activity_000_classes. Each entry is prefixed
        // with the package name and a dot and compared with the fixed class name; for a package
        // com.galbevel.sholala, the entry Podcast24619 matches. The labelled break stops at the
        // first match.
        if (this.activityIndex == -1) {
            final int[] array = { R.array.activity_000_classes };
        search:
            for (int length = array.length, i = 0; i < length; ++i) {
                final String[] stringArray = this.getResources().getStringArray(array[i]);
                final String prefix = this.getPackageName() + ".";
                for (int j = 0, length2 = stringArray.length; j < length2; ++j) {
                    if ("com.galbevel.sholala.Podcast24619".equals(prefix + stringArray[j])) {
                        this.activityIndex = j;
                        break search;
                    }
                }
            }
        }
        if (bundle != null) {
            // Restores the index that onSaveInstanceState stored, so onStart can show that track
            // once it has loaded the playlist. getInt returns 0 when the key is absent.
            this.currentTrackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.currentTrackIndex != -1) {
                this.showTrack(this.currentTrackIndex);
            }
        }
        if (this.playlist != null && this.currentTrackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24619_PlaylistManager.getCurrentPlaylist();
                this.showTrack(intExtra);
            }
        }
        // Passes the layout's content-ad container to AdManager, which fills it.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // setVolumeControlStream makes the hardware volume keys adjust the given audio stream
        // while this screen is in front.
        this.setVolumeControlStream(3);
        // Starts with the toolbar theme's text colour until onToolbarSwatchReady supplies a
        // colour.
        this.applyToolbarColor(-1);
    }
    
    /**
     * Builds the long-press menu from the current state; addMenuItem keeps each id unique. Without
     * a cache service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
                // Remote and not cached: download entries, when allowed, plus cancel, stream,
                // pause and stop as they apply. No play entry is offered on this path.
                if (item != null && item.isRemote() && !this.audioCacheService.isCached(this.getCurrentFileUri())) {
                    if (downloadAllowed && this.canDownload(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (this.isDownloadingFile(this.getCurrentFileUri())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    final String uri = this.getCurrentFileUri();
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; the assignment inside the condition reads the
                    // status only once.
                    final boolean canStream = this.audioCacheService != null
                            && (status = this.audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop use the service only after isCurrentTrackPlaying has shown it
                    // is non-null.
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (this.audioService != null) {
                    // Cached or non-remote items with a bound service: play is offered unless the
                    // service is already playing the shown track, and pause and stop follow the
                    // same rules as above.
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    // Without a service, isCurrentTrackPlaying is false, so the condition is true
                    // before audioService is read and play is always offered.
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                // Rewind is offered whenever the kept seek bar shows any progress. The field is
                // null after onStop until it is looked up again.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the shown file is cached.
                if (this.audioCacheService.isCached(this.getCurrentFileUri())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps references to the four entries whose visibility changes later. Share is forced
        // into the toolbar with its own icon when enabled and removed from the menu otherwise.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The superclass receives the inflater and the menu as well.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        // A new intent for a running screen replaces the stored intent, takes the manager's
        // playlist if there is one, and switches to the track in TRACK_INDEX. Without that extra,
        // the shown track stays.
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast24619_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                this.showTrack(intExtra);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Options ids from the inflated menu; anything unmatched goes to the superclass.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = super.onOptionsItemSelected(menuItem);
                break;
            }
            case R.id.stop: {
                // Same rule as context item 17: stop whenever the service holds this playlist.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("com.galbevel.sholala.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            }
            case R.id.share: {
                // With a playlist, the shared text is the title, an optional parenthesised part of
                // artist, album and formatted date, a space and the item's URI. For example, title
                // T with artist A, album B and a parseable date D gives "T (A, B, D) <uri>".
                // Without a playlist the activity title is shared instead.
                String shareText = "";
                final String activityTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
                    if (item != null) {
                        String title = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String pubDate = item.pubDate;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // The date is formatted with a shown, abbreviated date and
                                        // no time.
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareText = (title + " ") + item.uri;
                    }
                }
                else {
                    shareText = activityTitle;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and handed to any app that
                // accepts plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
                this.startActivity(intent);
                break;
            }
            case R.id.rewind: {
                // Same steps as context item 18.
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        break;
                    }
                    break;
                }
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.goto_current_track: {
                // Shows the playlist's current track. An index of -1 or a missing playlist
                // produces a toast instead.
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        break;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            case R.id.download: {
                // Same as context item 12: download without autoplay, directly or through a
                // DOWNLOAD intent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false, false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.galbevel.sholala.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", this.getCurrentFileUri());
                downloadIntent.putExtra("com.galbevel.sholala.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case R.id.delete: {
                // Same as context item 19.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                    break;
                }
                final Intent deleteIntent = new Intent("com.galbevel.sholala.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.galbevel.sholala.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(deleteIntent);
                break;
            }
            case R.id.cancel_download: {
                // Same as context item 13; does nothing without the cache service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                    break;
                }
                break;
            }
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Recomputed each time the menu is prepared. Goto-track is visible only when the service
        // holds this playlist and its current index is valid and differs from the shown one.
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.currentTrackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        // All three download entries are hidden while downloads are not allowed or the cache
        // service or playlist is missing.
        if (!Podcast24619_Episode.downloadAllowed || this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        else {
            final String currentFileUri = this.getCurrentFileUri();
            final AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            final boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isCached(currentFileUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canDownload(currentFileUri));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is shown here for a queued file as well as a
                // downloading one.
                this.cancelDownloadItem.setVisible(downloadable && this.isDownloadingFile(currentFileUri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Stores the shown index under the key that onCreate reads back.
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.currentTrackIndex);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The playlist comes from Podcast24619_PlaylistManager when this screen has none. A screen
        // that already holds one keeps it across restarts.
        if (this.playlist == null) {
            this.playlist = Podcast24619_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast24619_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A previously shown index wins over the intent's TRACK_INDEX, so returning to the
            // screen keeps the track the user moved to.
            if (this.currentTrackIndex != -1) {
                this.showTrack(this.currentTrackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        this.showTrack(intExtra);
                    }
                }
            }
        }
        // The play mode is re-read on every start, so a change made in PodcastPreferences applies
        // when the user comes back.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds without a separate startService. BIND_AUTO_CREATE creates the service if needed,
        // and the START intent passes player type 2.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent startIntent = new Intent("com.galbevel.sholala.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache service binding follows the same one-request rule as the audio service.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.galbevel.sholala.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts in the default category.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.galbevel.sholala.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.galbevel.sholala.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        // Download progress, completion, cancellation and errors from the file downloader arrive
        // through this receiver.
        if (this.fileDownloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.galbevel.sholala.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galbevel.sholala.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galbevel.sholala.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galbevel.sholala.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        // The cache receiver gets load, download, status, delete, cancel and error broadcasts from
        // the cache service.
        if (this.audioCacheReceiver == null) {
            final IntentFilter audioCacheFilter = new IntentFilter("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.galbevel.sholala.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, audioCacheFilter);
            }
        }
        // Runs before the services are connected. It finds the seek bar and returns early until
        // audioService is set; the connection callback syncs again.
        this.syncWithService();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under the same file name that the connection callback queues. Without
        // a bound cache service, a SAVE_CACHE intent starts the service to do it.
        if (this.audioCacheService != null) {
            this.audioCacheService.saveCache("Podcast24619_cache.dat");
        }
        else {
            final Intent intent = new Intent("com.galbevel.sholala.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galbevel.sholala.extra.FILENAME", "Podcast24619_cache.dat");
            this.startService(intent);
        }
        // Blinking stops before the service goes away, and the time text is left visible.
        this.stopBlink();
        // Unbinding also resets both flags and the service field, so the next onStart binds afresh
        // and no method uses the service in between.
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, matching onStart, which registers only null
        // receivers.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // Views kept across a stop are dropped, so the next lookups find the current views.
        this.statusText = null;
        this.seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A toolbar colour of -1 leaves the controls and header backgrounds unchanged. The text
        // colour is still applied, and -1 there means the theme colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }
    
    @Override
    protected void setContentView() {
        // Every findViewById in this screen looks inside this layout.
        this.setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Pauses only when the service is on the shown track, through pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            Podcast24619_Episode.this.pausePlayback();
        }
    }
    
    /**
     * Plays the shown track in the preferred mode, the same as context item 15.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            Podcast24619_Episode.this.playTrack(Podcast24619_Episode.this.playerMode);
            Podcast24619_Episode.this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Reflects the audio service's broadcasts in the seek bar, buttons, status line and goto-track
     * entry. Broadcasts for other tracks either reset the controls or are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Podcast24619_Episode episode = Podcast24619_Episode.this;
            final String action = intent.getAction();
            if ("com.galbevel.sholala.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.galbevel.sholala.extra.STATE");
                final int playerType = intent.getIntExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.galbevel.sholala.extra.CURRENT_ITEM");
                // Any mismatch resets the controls to a stopped look: another player type, no
                // playlist or item, the playlist's current index not being the shown one, or the
                // broadcast item being another track.
                if (playerType != 2 || episode.playlist == null || currentItem == null || episode.playlist.getCurrentIndex() != episode.currentTrackIndex || !currentItem.isSameTrack(episode.playlist.getCurrentItem())) {
                    episode.resetSeekBar();
                    episode.updatePlayPauseButtons(false);
                    episode.stopBlink();
                }
                else {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on
                    // null or an unknown name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // The per-state handling below matches the one in showTrack.
                    episode.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        episode.syncWithService();
                        episode.stopBlink();
                        episode.setStatusText(episode.resolveCacheStatus(episode.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        episode.startBlink();
                        episode.setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        episode.resetSeekBar();
                        episode.stopBlink();
                        episode.setStatusText(episode.resolveCacheStatus(episode.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        episode.stopBlink();
                        if (episode.playlist != null) {
                            final AudioItem item = episode.playlist.getItem(episode.currentTrackIndex);
                            if (item != null && item.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(item.uri))) {
                                episode.setStatusMessage(episode.getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto-track entry is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        episode.updateGotoTrackItem();
                    }
                }
            }
            else if ("com.galbevel.sholala.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored. For the shown file, the bar and
                // time move and the position is saved as its progress.
                final String file = intent.getStringExtra("com.galbevel.sholala.extra.FILE");
                if (episode.isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.galbevel.sholala.extra.SEEK_POSITION", 0);
                    if (episode.getSeekBar() != null) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTime(TimeFormatter.format(position));
                    }
                    if (episode.audioCacheService != null) {
                        episode.audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if (!"com.galbevel.sholala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED reaches this receiver but is handled by no branch.
                if ("com.galbevel.sholala.broadcast.TRACK_CHANGED".equals(action)) {
                    final int trackIndex = intent.getIntExtra("com.galbevel.sholala.extra.TRACK_INDEX", -1);
                    // The screen follows the service to a new track only when it differs from the
                    // one shown, which avoids reloading the same track, and only when the service
                    // plays this screen's playlist as the podcast player (type 2).
                    if (trackIndex != episode.currentTrackIndex && episode.audioService != null && episode.audioService.getPlayerType() == 2
                            && episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                        episode.showTrack(trackIndex);
                    }
                }
                else if ("com.galbevel.sholala.broadcast.ERROR".equals(action) && episode.audioService != null) {
                    // Errors mark the status line only while the audio service is bound.
                    episode.setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    
    /**
     * Reflects cache-service events for the shown file in the status line, progress bar and menu,
     * and starts playback after an autoplay download.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Podcast24619_Episode episode = Podcast24619_Episode.this;
            final String action = intent.getAction();
            // LOADED counts only for this screen's cache file name; other names are ignored.
            if ("com.galbevel.sholala.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast24619_cache.dat")) {
                    episode.updateMenuItems();
                }
            }
            else if ("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Events for files other than the shown one are ignored here and in each branch
                // below.
                final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                    episode.updateMenuItems();
                }
            }
            else if (!"com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Every action other than DOWNLOADED and ALREADY_IN_CACHE reaches this branch;
                // those two share the final branch.
                if ("com.galbevel.sholala.AudioCache.broadcast.DELETED".equals(action)) {
                    final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                        // The deleted message stays for 4500 ms before the runnable replaces it.
                        episode.setStatusMessage(context.getString(R.string.status_deleted));
                        if (episode.handler != null) {
                            // restore the regular status text after the "deleted" message has been shown for a while
                            episode.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The restored text prefers the playback state, playing then
                                    // paused, and falls back to the file's cache status. The menu
                                    // is refreshed in every case.
                                    if (episode.audioService != null) {
                                        if (episode.audioService.isPlaying()) {
                                            episode.setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (episode.audioService.isPaused()) {
                                            episode.setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (episode.audioCacheService != null) {
                                            episode.setStatusText(episode.audioCacheService.getStatus(episode.getCurrentFileUri()));
                                        }
                                    }
                                    else if (episode.audioCacheService != null) {
                                        episode.setStatusText(episode.audioCacheService.getStatus(episode.getCurrentFileUri()));
                                    }
                                    episode.updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast appears right away, independent of the delayed status refresh.
                        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                else if ("com.galbevel.sholala.AudioCache.broadcast.CANCELLED".equals(action)) {
                    final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                        // Cancellation shows CANCELLED and brings back the download entries.
                        episode.setStatusText(CacheItem.CacheStatus.CANCELLED);
                        episode.updateMenuItems();
                    }
                }
                else if ("com.galbevel.sholala.AudioCache.broadcast.ERROR".equals(action)) {
                    final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                        final String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                        // A non-empty error message from the service is shown inside
                        // error_message; otherwise the generic ERROR status text appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            episode.setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        episode.updateMenuItems();
                    }
                }
                else if ("com.galbevel.sholala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    final String file = intent.getStringExtra("com.galbevel.sholala.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(episode.getCurrentFileUri())) {
                        final String statusName = intent.getStringExtra("com.galbevel.sholala.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must name a CacheStatus constant; valueOf throws
                            // otherwise. A null extra is skipped.
                            episode.setStatusText(CacheItem.CacheStatus.valueOf(statusName));
                            episode.updateMenuItems();
                        }
                    }
                }
            }
            else {
                // Both DOWNLOADED and ALREADY_IN_CACHE hide the progress bar and refresh the menu.
                // The AUTOPLAY extra then decides between starting playback and showing
                // DOWNLOADED.
                final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                    if (intent.getBooleanExtra("com.galbevel.sholala.extra.AUTOPLAY", false)) {
                        final Intent playIntent = new Intent("com.galbevel.sholala.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                        episode.setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (episode.audioCacheService != null && episode.playlist != null) {
                            // -1 means "no position known": the audio service is not bound, or it
                            // plays another track. Then only the status is stored and the saved
                            // position stays as it is.
                            int position = -1;
                            if (episode.audioService != null && episode.isCurrentFile(episode.audioService.getCurrentItem().uri)) {
                                position = episode.audioService.getPosition();
                            }
                            if (position != -1) {
                                // setProgressStatus stores the live position and the new status
                                // together.
                                episode.audioCacheService.setProgressStatus(uri, position, CacheItem.CacheStatus.PLAYING);
                            }
                            else {
                                episode.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", episode.currentTrackIndex);
                        playIntent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 2);
                        // startAndBind both starts the service with the PLAY intent and binds it
                        // if needed.
                        episode.startAndBind(playIntent);
                    }
                    else {
                        // Without autoplay, the status becomes DOWNLOADED, with the same rule for
                        // the saved position as above.
                        episode.setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (episode.audioCacheService != null && episode.playlist != null) {
                            int position = -1;
                            if (episode.audioService != null && episode.isCurrentFile(episode.audioService.getCurrentItem().uri)) {
                                position = episode.audioService.getPosition();
                            }
                            if (position != -1) {
                                episode.audioCacheService.setProgressStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                episode.audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows download progress for the shown file from the file downloader's broadcasts, and hides
     * the progress bar on cancellation or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Podcast24619_Episode episode = Podcast24619_Episode.this;
            final String action = intent.getAction();
            if ("com.galbevel.sholala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                    final long progressBytes = intent.getLongExtra("com.galbevel.sholala.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.galbevel.sholala.extra.TOTAL_BYTES", 0L);
                    // With a known total, a formatted downloaded-of-total message and the progress
                    // bar are shown. An unknown total of 0 shows only the downloaded size.
                    if (totalBytes > 0L) {
                        episode.setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressUnits before they reach the bar.
                        // The bar stays visible while progress is below max and is hidden once
                        // they meet, for example when all bytes have arrived.
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setMax(max);
                            episode.downloadProgress.setProgress(progress);
                            episode.downloadProgress.setVisibility((progress < max) ? 0 : 8);
                        }
                    }
                    else {
                        episode.setStatusMessage(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    episode.updateMenuItems();
                }
            }
            else if ("com.galbevel.sholala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                    // Cancellation shows CANCELLED, hides the progress bar and lets the download
                    // entries reappear.
                    episode.setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
            else if ("com.galbevel.sholala.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.galbevel.sholala.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
                    // Same error display as the cache receiver: a non-empty message inside
                    // error_message, otherwise the generic ERROR status.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        episode.setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        }
    }
}
