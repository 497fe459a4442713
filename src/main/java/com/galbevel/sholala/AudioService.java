/*
 * onStartCommand turns each control intent into calls on one MediaPlayer at a time. play()
 * releases the old player, picks a source and starts prepareAsync. onPrepared seeks and starts it,
 * and onCompletion moves the playlist on or stops the service. Every change of state goes through
 * setState, which copies it into the playlist, the foreground notification, the position ticker,
 * the cache entry and a STATE_CHANGED broadcast. The cache service is bound in onCreate and
 * unbound in onDestroy; it is null until it connects, so each use checks it first.
 */
package com.galbevel.sholala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands over, one track at a time, with MediaPlayer: an asset from
 * the playlist's folder, a remote item from the download cache when it is cached there, any other
 * item from its uri. Screens bind it, set the playlist, and send PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents; the service answers with broadcasts in the default category.
 * playlist.currentIndex, trackIndex and playlist.playbackState follow what it plays, and so does the
 * cache entry of a remote item: its position, and STREAMING or PLAYING, PAUSED or STOPPED.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a ready
     * player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Intent actions, broadcast actions and extra keys are these prefixes followed by a name, as
     * in ACTION + "PLAY".
     */
    private static final String ACTION = "com.galbevel.sholala.audio.action.";
    private static final String BROADCAST = "com.galbevel.sholala.broadcast.";
    private static final String EXTRA = "com.galbevel.sholala.extra.";
    private static final String CHANNEL = "playback";
    /**
     * How often POSITION_CHANGED goes out while a track plays.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;

    /** 0 for the audio screens, 2 for the podcast screens. */
    public int playerType;
    /** The index of the track in the playlist, -1 for none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * When false, play() drops any SEEK_TO and starts the track at 0.
     */
    private boolean autoPlay;
    /**
     * True when the player reads the item's uri directly rather than an asset or a cached file; it
     * decides STREAMING against PLAYING in the cache status.
     */
    private boolean streaming;
    private boolean playingLocalFile;
    /**
     * Position in ms to seek to in onPrepared; 0 means start from the beginning.
     */
    private int pendingSeek;
    /**
     * Main-looper handler, so the position ticker runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The download cache, whose copy of a remote item plays in place of the stream. */
    private AudioCacheService cacheService;

    /**
     * Fills cacheService when the bind connects and clears it on disconnect.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Sends the position at once and then every second, and stops rescheduling itself as soon as
     * state leaves Playing; release() also cancels it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                intent.putExtra(EXTRA + "FILE", currentItem.uri);
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE starts the cache service if it is not running.
        bindService(new Intent("com.galbevel.sholala.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // The player type changes only when the extra is sent; otherwise the old value stays.
            if (intent.hasExtra(EXTRA + "PLAYER_TYPE"))
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Resumes the existing player in place only when paused on the same track with no
            // SEEK_TO. Example: paused at 30 s, PLAY for that index goes on from 30 s, while
            // another index or a SEEK_TO rebuilds the player through play().
            if (state == PlaybackState.Paused && playlist != null && AudioItem.areSameTrack(playlist.getItem(index), currentItem)
                    && !intent.hasExtra(EXTRA + "SEEK_TO")) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; PAUSE while Preparing, Paused or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT does nothing when the playlist declines to advance.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex(), 0);
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // PREVIOUS checks no result: it always replays the playlist's current index after
                // previous().
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returns before changing anything when there is no playlist or getItem gives null; otherwise
     * releases the old player, records the index and item, wires a new player to this service's
     * listeners, gives it a source, and broadcasts TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED once
     * preparation has begun.
     */
    private void play(int index, int seekTo) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null)
            return;
        // Releasing first keeps at most one MediaPlayer alive and cancels the old track's ticker.
        release();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        // Example: autoPlay true and SEEK_TO 45000 seeks to 45 s once prepared; with autoPlay
        // false the track starts at 0.
        pendingSeek = autoPlay ? seekTo : 0;
        // Both flags are reset here because release() and stop() leave them as they were.
        streaming = false;
        playingLocalFile = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder: folder "tracks" and uri "a.mp3" open
                // "tracks/a.mp3"; a null or empty folder opens the uri as it is.
                // try-with-resources closes the descriptor right after setDataSource.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                playingLocalFile = true;
            } else if (cacheService != null && item.isDownloadable() && cacheService.isCached(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                playingLocalFile = true;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once; playback starts in onPrepared, or onError reports the
            // failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() == null ? item.uri : e.getMessage());
            return;
        }
        // Preparing is set only after the source was accepted, so a failed source never reports
        // Preparing.
        setState(PlaybackState.Preparing);
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        sendBroadcast(changed);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(text);
    }

    /**
     * Ends playback and the service; the Stopped broadcast is skipped when already stopped, so a
     * repeated STOP sends it once.
     */
    private void stop() {
        release();
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Frees the player without touching state; callers set the state themselves.
     */
    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeking before start makes the track begin at the kept position.
        if (pendingSeek > 0)
            mp.seekTo(pendingSeek);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist will not advance on TRACK_ENDED, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex(), 0);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is dropped so no later call reaches it, and the error message names the
        // track.
        release();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play, currentItem.title));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * The one place the state changes; the cache update and the STATE_CHANGED broadcast follow
     * every change.
     */
    private void setState(PlaybackState newState) {
        // state is written first, so for Stopped isPrepared() is already false and the released
        // player is never asked for its position.
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        if (newState == PlaybackState.Playing) {
            // Every move to Playing re-posts notification id 1 and starts the ticker; Paused keeps
            // the service in the foreground, and only Stopped removes the notification.
            startForeground(1, notification());
            handler.post(positionTicker);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // Only remote items get their cache entry updated, and Preparing is skipped because no
        // position exists yet.
        if (cacheService != null && currentItem.isRemote() && newState != PlaybackState.Preparing) {
            CacheItem.CacheStatus status = newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
                    : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            // A ready track saves its live position, e.g. PAUSE at 42000 ms stores 42000 with
            // PAUSED; otherwise the stored progress is written back unchanged.
            cacheService.setProgressStatus(currentItem.uri, isPrepared() ? getPosition() : cacheService.getProgress(currentItem.uri), status);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Android 8 and later need a channel; low importance keeps the notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                                                                      NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackTitle()).build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category, so a receiver's filter must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        // The player is freed first; the cache connection is unbound in every state.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list over; it plays nothing until PLAY arrives. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether PLAY restores the item's own state: its kept position, sent as SEEK_TO. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is ready, so that its duration is known. */
    public boolean isPrepared() {
        // Preparing and Stopped have no ready player, so duration, position and seeking work only
        // in these two states.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // streaming and playingLocalFile are not cleared on stop, so the state check hides them
        // once stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile && state != PlaybackState.Stopped;
    }

    /** The duration in ms, -1 when no track is ready. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in ms, -1 when no track is ready. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before the track is ready is dropped, not queued.
        if (isPrepared())
            player.seekTo(ms);
    }

    /** The item playing or last played; AudioItem.empty() when there has been none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track, or the no_track text when nothing plays. */
    public String getTrackTitle() {
        // Compared by reference, so only the object AudioItem.empty() returns counts as no track.
        if (currentItem == AudioItem.empty())
            return getString(R.string.no_track);
        return currentItem.title;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as sequential and off.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}
