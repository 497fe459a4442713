/*
 * Drives Audio169542_PlaylistManager one intent at a time. Each send builds a fresh service, hands
 * the intent straight to onHandleIntent on the test thread, then destroys it, so no worker thread
 * runs. Results are read from the manager's static getStatus and getCurrentPlaylist and from the
 * last broadcast that the shadow application recorded. Expanding needs a template set through
 * setCurrentPlaylist and a reachable stub server. Loading reads the file an earlier expand saved,
 * so within a test, expand must come before any load that expects a file.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.EXPAND or
     * broadcast.ERROR.
     */
    private static final String PREFIX = "com.galbevel.sholala.Audio169542.PlaylistManager.";
    /**
     * Extra keys share one prefix that carries no screen name, unlike the actions.
     */
    private static final String EXTRA = "com.galbevel.sholala.PlaylistManager.extra.";
    private static final String FILE = "Audio169542_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through the manager as its worker thread does. */
    private void send(Intent intent) {
        // Passing the intent to buildService makes it the service's start intent, and create runs
        // onCreate before the intent is handled.
        Audio169542_PlaylistManager manager = Robolectric.buildService(Audio169542_PlaylistManager.class, intent)
                                                         .create().get();
        manager.onHandleIntent(intent);
        // onDestroy ends the service, as the framework would once its queue is empty.
        manager.onDestroy();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With no broadcast recorded this asks for index -1 and throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    private void expand(String fileName) {
        // The template carries only key and owner class; the resource arrays in the intent
        // describe the tracks to expand.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.key = "Audio169542/playlist_638823_647135_169542";
        template.ownerClassName = "com.galbevel.sholala.Audio169542";
        // The manager expands whatever playlist is current, so this must be set before the send.
        Audio169542_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio169542_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio169542_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio169542_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio169542_track_types);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // With this flag the manager also writes the expanded list to fileName, which is why the
        // status ends as SAVED rather than stopping after the expand.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(intent);
    }

    private void load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        send(intent);
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItBackFresh() {
        expand(FILE);
        assertEquals(PlaylistStatus.SAVED, Audio169542_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist expanded = Audio169542_PlaylistManager.getCurrentPlaylist();
        // The four items come from the resource arrays and the feed together; the item at index 1
        // is a feed episode.
        assertEquals(4, expanded.size());
        AudioItem episode = expanded.getItem(1);
        assertEquals("Episode 2: Rhythm", episode.title);
        assertEquals("http://localhost:18089/podcast/episode2.mp3", episode.uri);
        // Durations are in seconds: 750 s shows as 12:30 on the episode screen.
        assertEquals(750, episode.duration);
        assertEquals(3725, expanded.getItem(2).duration);
        assertTrue(expanded.getItem(3).source.isLive());
        // The folder is the part of the key before the slash.
        assertEquals("Audio169542", expanded.folder);
        assertEquals("com.galbevel.sholala.Audio169542", expanded.ownerClassName);

        // 86400000 ms is one day, so a file written moments ago counts as fresh.
        load(86400000L);
        assertEquals(PlaylistStatus.FRESH, Audio169542_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio169542_PlaylistManager.getCurrentPlaylist();
        // A load yields a new Playlist object that matches the expanded one in identity and in
        // order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.sharesOrderWith(expanded));
        // The feed's publication date string survives the save and load unchanged.
        assertEquals("Tue, 08 Dec 2026 09:00:00 +0000", loaded.getItem(1).pubDate);
        assertEquals("com.galbevel.sholala.Audio169542", loaded.ownerClassName);
    }

    @Test
    public void aMissingStaleOrCorruptFileIsNotLoaded() throws Exception {
        // No file has been written yet in this test, so the load reports NOT_FOUND.
        load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        expand(FILE);
        // Sleeping 20 ms makes the saved file older than the 10 ms limit used next.
        Thread.sleep(20);
        load(10);
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A maximum age of zero or less accepts any age.
        load(0);
        assertEquals(PlaylistStatus.FRESH, Audio169542_PlaylistManager.getStatus(app));

        // A file that is no playlist fails without an exception, and says so.
        try (java.io.OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Truncated JSON that cannot be parsed as a playlist.
            out.write("{\"timestamp\": 1".getBytes("UTF-8"));
        }
        load(0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio169542_PlaylistManager.getStatus(app));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableFeedIsAnExpandError() {
        // Stopping the server makes the feed unreachable. The finally block restarts it so later
        // tests in the class still have it, and wraps any Throwable from before in an
        // AssertionError.
        SERVER.after();
        try {
            expand(FILE);
        } finally {
            try {
                SERVER.before();
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio169542_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
    }

    @Test
    public void aCancelledManagerLoadsNothing() {
        expand(FILE);
        // Built without an intent, because the cancel arrives through onStartCommand and the load
        // is handed in afterwards.
        Audio169542_PlaylistManager manager = Robolectric.buildService(Audio169542_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        manager.onHandleIntent(intent);
        // The load runs after the cancel, so it ends as CANCELLED_LOADING and is reported with the
        // ERROR broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio169542_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());

        // An expand handled after the cancel is reported once, as cancelled.
        int sent = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio169542_PlaylistManager.getStatus(app));
        // Exactly one new broadcast, not one for the expand and another for the cancel.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStoredStatusThatIsNoNameThrows() {
        // The status lives in a preferences file named after the prefix without its trailing dot;
        // the test expects getStatus to throw when the stored value names no PlaylistStatus.
        app.getSharedPreferences("com.galbevel.sholala.Audio169542.PlaylistManager", Context.MODE_PRIVATE)
           .edit().putString("STATUS", "BUSY").commit();
        Audio169542_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandingWithoutATemplateFails() {
        // With no current playlist there is no template, so the expand fails.
        Audio169542_PlaylistManager.setCurrentPlaylist(null);
        send(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio169542_PlaylistManager.getStatus(app));
        // The error broadcast then carries no playlist id.
        assertFalse(lastBroadcast().hasExtra(EXTRA + "PLAYLIST_ID"));
    }
}
