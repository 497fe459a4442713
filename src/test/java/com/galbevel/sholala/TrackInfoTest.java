/*
 * Drives the track-info dialog of an Audio169542 screen opened through ServiceHost. Each test
 * selects the Track info context item for a row, takes the latest dialog and checks which text
 * views are shown and what they say. A stub server on port 18089 serves the stream's status page
 * from stubs/www; it is started before and stopped after every test, and one test swaps its root
 * partway through. The last test calls ResolvedTrack.parse directly.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.galbevel.sholala.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A fresh empty folder for each test, used as a server root that answers 404 to every request.
     */
    @Rule
    public final TemporaryFolder empty = new TemporaryFolder();

    /**
     * Row 3's stream on the stub server's port; the screen stores this URL in lastBadHtml once its
     * status page fails.
     */
    private static final String RADIO = "http://localhost:18089/radio/stream";

    private ServiceHost host;
    private Audio169542 screen;
    private HttpServer server;

    @Before
    public void openScreen() throws Exception {
        host = new ServiceHost();
        // Started here rather than by StubServerRule so that a test can replace it; stopServer
        // reads the field, so it stops whichever server is current.
        server = StubServer.start(StubServer.PORT, new File("stubs/www"));
        screen = host.open(Audio169542.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Long press, track info, as on the row; returns dialog 2. */
    private Dialog trackInfo(int row) {
        // The row goes in as the menu item's id, under group 6 with order 0.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "Track info"));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a view that is GONE or INVISIBLE, so assertNull checks for a hidden
        // field; the id must name a TextView in the dialog.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() {
        Dialog dialog = trackInfo(3);
        assertEquals("Sholala radio\n\nSholala Radio - Evening Mix", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                     text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerHasNoStatusPageIsNotAskedAgain() throws Exception {
        server.stop(0);
        // Same port with an empty root, so the request for the status page now gets 404.
        server = StubServer.start(StubServer.PORT, empty.getRoot());
        Dialog dialog = trackInfo(3);
        assertEquals("Sholala radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(RADIO, screen.lastBadHtml);

        // Served again, the page is still not asked for.
        server.stop(0);
        server = StubServer.start(StubServer.PORT, new File("stubs/www"));
        // The track title is still missing with the page back, so the failure was remembered for
        // this URL rather than retried.
        assertEquals("Sholala radio", text(trackInfo(3), R.id.title_text));
    }

    @Test
    public void anAssetShowsItsTags() {
        // Robolectric's retriever stands in for the decoder: the asset's file holds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "morning.mp3");
        // The transform above maps every file descriptor to this key, so these tags are what the
        // screen's retriever reads; no album is added, so album_text stays hidden.
        DataSource asset = DataSource.toDataSource("morning.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sholala Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        assertEquals("Morning theme", text(dialog, R.id.title_text));
        assertEquals("The Sholala Band", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("A short theme played from the app", text(dialog, R.id.description_text));
    }

    @Test
    public void theStatusPageRules() {
        // The body holds seven fields in this order; everything after the sixth comma is the
        // title, commas included.
        ResolvedTrack track = ResolvedTrack.parse("<html><body>3,0,7,50,2,64,Song, with a comma</body></html>");
        assertEquals(3, track.currentListeners);
        assertEquals(0, track.online);
        assertEquals(7, track.peakListeners);
        assertEquals(50, track.maxListeners);
        assertEquals(2, track.uniqueListeners);
        assertEquals(64, track.bitrate);
        assertEquals("Song, with a comma", track.getTitle());
        // Six fields with no title give null, as does a count that is not a number.
        assertNull(ResolvedTrack.parse("3,1,7,50,2,64"));
        assertNull(ResolvedTrack.parse("many,1,7,50,2,64,Song"));
        assertTrue(ResolvedTrack.empty().getTitle().isEmpty());
    }
}
