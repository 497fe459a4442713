/*
 * Tests AudioService on its own. bindAndHandOver gives every source 60 s of sound, arranges for a
 * binding to AudioCacheService to succeed, binds AudioService and hands it a two-track remote
 * playlist. Commands go in through send, which calls onStartCommand with an optional TRACK_INDEX
 * and idles the main looper. The tests then read the service's getters and the STATE_CHANGED
 * broadcasts that states collects. The last test drives SetRingtoneService directly, once for an
 * asset and once for a live stream.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private static final String URI1 = "http://localhost:18089/podcast/episode1.mp3";
    private static final String URI2 = "http://localhost:18089/podcast/episode2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOver() {
        // Robolectric's player stands in for the decoder: every source holds 60 s of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The system would bind AudioService to a running AudioCacheService.
        Intent cacheIntent = new Intent("com.galbevel.sholala.AudioCache.action.START", null, app, AudioCacheService.class);
        // Registers a real AudioCacheService binder, so any bindService for cacheIntent is
        // answered with it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheIntent));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.galbevel.sholala.audio.action.START");
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(bind);
        service = binder.serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio169542/playlist_638823_647135_169542";
        // Four arrays with one entry per track, in order; both tracks are REMOTE, which is why
        // isStreaming is true below.
        playlist = expander.addTracks(new String[] {URI1, URI2}, new String[] {"One", "Two"},
                                      new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends the command with no TRACK_INDEX extra.
        if (index >= 0)
            intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the state broadcasts and main-thread steps that the command queued.
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Keeps only STATE_CHANGED broadcasts, in send order, as their STATE extra.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals("com.galbevel.sholala.broadcast.STATE_CHANGED"))
                states.add(i.getStringExtra("com.galbevel.sholala.extra.STATE"));
        return states;
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        // Plays the second track, "Two"; the playlist's index and playbackState follow the
        // service.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 60000 is the duration that the media info provider in bindAndHandOver gives every
        // source.
        assertEquals(60000, service.getDuration());
        assertEquals("Two", service.getTrackTitle());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        // Past the last track, NEXT starts the list again only under ALL_TRACKS.
        send(service.getNextAction(), -1);
        // Under the default repeat mode, NEXT on the last track leaves the index at 1 and sends no
        // new state.
        assertEquals(1, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, service.trackIndex);
        assertEquals("One", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // Play 1 goes Preparing then Playing, pause gives Paused, and resuming the same track goes
        // straight to Playing. The NEXT at the end adds nothing, the wrap to track 0 prepares
        // again, and stop ends with Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 61 s passes the end of the 60 s track; ONE_TRACK restarts track 0 and keeps playing.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Under OFF the finished track moves on to index 1, and the end of that last track stops
        // the service.
        assertEquals(1, service.trackIndex);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatCannotBeOpenedIsAnError() {
        // Makes opening URI1 fail with this message, which the ERROR broadcast then carries.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URI1), new IOException("no such file"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.galbevel.sholala.broadcast.ERROR", last.getAction());
        assertEquals("no such file", last.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE"));
    }

    @Test
    public void setsATrackAsAlarmSound() throws Exception {
        AudioItem item = new AudioItem("morning.mp3", "Morning theme", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM", item);
        // With this folder, the asset is read from "Audio169542/morning.mp3".
        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_FOLDER", "Audio169542");
        intent.putExtra("com.galbevel.sholala.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.galbevel.sholala.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default points at the media store copy, not at the asset.
        assertTrue(alarm.toString().startsWith("content://media/"));

        // A live stream, which the screens never offer, has no sound to copy.
        intent.putExtra("com.galbevel.sholala.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("http://localhost:18089/radio/stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.galbevel.sholala.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
        // The failed request leaves the earlier alarm default in place.
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
