/*
 * Opens Podcast24619 through a fresh ServiceHost before each test and works through its episode
 * list and the episode screen that a tap starts. It covers each playback choice: streaming,
 * downloading first, deleting a download and resuming at a kept position. Services run only when
 * host.run is called, so every click is followed by run before playback, cache or screen state is
 * checked. The stub server supplies the feed and the episode file, and the fake player reports 60
 * s for every source.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * The episode in the list's first row, which every test taps.
     */
    private static final String EPISODE2 = "http://localhost:18089/podcast/episode2.mp3";

    private ServiceHost host;
    private Podcast24619 podcast;

    @Before
    public void openPodcast() {
        host = new ServiceHost();
        // Opening the screen expands the feed, so the list is filled before each test starts.
        podcast = host.open(Podcast24619.class);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the first episode and opens the screen that the tap starts. */
    private Podcast24619_Episode openEpisode() {
        ServiceHost.list(podcast).getChildAt(0).performClick();
        // Robolectric records the started activity rather than launching it, so the episode screen
        // is built from that intent by hand.
        Intent started = shadowOf(podcast).getNextStartedActivity();
        Podcast24619_Episode episode = Robolectric.buildActivity(Podcast24619_Episode.class, started).setup().get();
        host.run();
        return episode;
    }

    @Test
    public void theFeedExpandsIntoTheList() {
        RecyclerView list = ServiceHost.list(podcast);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Episode 2: Rhythm", text(list.getChildAt(0), R.id.row_title));
        // The row's description shows the episode's publication date in long form.
        assertEquals("December 8, 2026", text(list.getChildAt(0), R.id.row_description));

        ShadowMediaMetadataRetriever.addMetadata(EPISODE2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sholala band");
        // The long press opens a menu dialog whose first entry is Track info.
        list.getChildAt(0).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        host.run();
        assertEquals("The Sholala band", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void anEpisodeOpensInTheEpisodeScreen() {
        Podcast24619_Episode episode = openEpisode();
        assertEquals("Episode 2: Rhythm", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("How rhythm carries a song.", text(episode.getWindow().getDecorView(), R.id.description_text));
        // 12:30 is the feed's 750 s duration, not the 60 s that the fake player reports.
        assertEquals("12:30", text(episode.getWindow().getDecorView(), R.id.time_total));
        ServiceHost.assertControlsShow(episode);
    }

    @Test
    public void downloadFirstShowsProgressThenPlaysFromTheCache() {
        // Set before the episode screen opens, so that it takes DOWNLOAD as its default mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24619_Episode episode = openEpisode();
        View bar = episode.findViewById(R.id.download_progress);
        List<String> shown = new ArrayList<>();
        // On each progress broadcast this records the status text and whether the bar is visible
        // at that moment, since both may change once the download ends.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(text(episode.getWindow().getDecorView(), R.id.status_text) + (bar.getVisibility() == View.VISIBLE ? " |bar" : ""));
            }
        }, new IntentFilter("com.galbevel.sholala.FileDownloader.broadcast.PROGRESS"));

        episode.findViewById(R.id.play).performClick();
        host.run();
        // Only the first progress update is checked; the message shows every recorded state on
        // failure.
        assertTrue(shown.toString(), shown.get(0).startsWith("Downloading") && shown.get(0).endsWith("|bar"));
        assertTrue(host.cacheService.isCached(EPISODE2));
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.isPlayingLocalFile());
    }

    @Test
    public void deleteRemovesTheDownload() {
        Podcast24619_Episode episode = openEpisode();
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.run();
        // getFilePath gives where the cached copy lives, so its presence can be checked on disk.
        File file = new File(host.cacheService.getFilePath(EPISODE2));
        assertTrue(file.exists());
        // The delete item sits on the toolbar menu and must be visible once the file is cached.
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        host.run();
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(EPISODE2));
    }

    @Test
    public void aDownloadKeepsItsOwnResumePointWhileAnotherTrackPlays() {
        // A 30 s resume point is kept for the episode before anything plays.
        host.cacheService.setProgress(EPISODE2, 30000);
        Audio169542 other = host.open(Audio169542.class);
        ServiceHost.list(other).getChildAt(0).performClick();
        host.run();
        // Advancing the main looper 5 s lets the other track play for a while before the download
        // starts.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Podcast24619_Episode episode = openEpisode();
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.run();
        assertTrue(host.cacheService.isCached(EPISODE2));
        assertEquals("Morning theme", host.audioService.getCurrentItem().title);
        // Neither the download nor the other track's playback may touch the episode's kept point.
        assertEquals(30000, host.cacheService.getProgress(EPISODE2));
    }

    @Test
    public void streamingPlaysWithoutDownloading() {
        Podcast24619_Episode episode = openEpisode();
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audioService.isStreaming());
        assertEquals(EPISODE2, host.audioService.getCurrentItem().uri);
        assertFalse(host.cacheService.isCached(EPISODE2));
        // The list row also reflects the streaming state.
        assertTrue(text(ServiceHost.list(podcast).getChildAt(0), R.id.row_description).endsWith("Streaming"));

        // Pausing and playing again must bring the status text back to Streaming.
        episode.findViewById(R.id.pause).performClick();
        host.run();
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertEquals("Streaming", text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void anEpisodeResumesAtItsKeptPosition() {
        host.cacheService.setProgress(EPISODE2, 30000);
        Podcast24619_Episode episode = openEpisode();
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        // Playback starts from the kept 30000 ms, so the position is at least that; the message
        // shows the actual position.
        assertTrue(String.valueOf(host.audioService.getPosition()), host.audioService.getPosition() >= 30000);
    }
}
