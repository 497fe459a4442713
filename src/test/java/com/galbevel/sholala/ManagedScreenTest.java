/*
 * Opens each of four manager-backed screens through ServiceHost, then checks two things: the row
 * count its adapter reports and that its manager's stored status reads SAVED. It then drives one
 * screen from a row tap, through playback, to its track-info dialogs. The class-wide
 * StubServerRule serves the media for every test. A fresh ServiceHost before each test gives every
 * screen new service instances. Track details come from metadata registered on
 * ShadowMediaMetadataRetriever before the menu choice, and are read from the dialog that
 * ShadowDialog reports last.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The four screens whose lists come only through their managers, and their own track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ManagedScreenTest {
    /**
     * As a class rule the stub server starts once before the first test and stops after the last.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private ServiceHost host;

    @Before
    public void device() {
        // Each test gets its own services, so playback state from one test does not carry into the
        // next.
        host = new ServiceHost();
    }

    private String text(Dialog dialog, int id) {
        // A missing id gives null from findViewById, so getText fails with a NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void eachListsWhatItsManagerExpandedAndSaved() {
        // open calls run before returning, so the manager's expand and save have finished by the
        // time the count and status are read.
        assertEquals(3, ServiceHost.list(host.open(Audio166160.class)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio166160_PlaylistManager.getStatus(host.app));
        assertEquals(3, ServiceHost.list(host.open(Audio166162.class)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio166162_PlaylistManager.getStatus(host.app));
        assertEquals(3, ServiceHost.list(host.open(Audio166231.class)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio166231_PlaylistManager.getStatus(host.app));
        Audio167186 last = host.open(Audio167186.class);
        // getItem(2) is the third row; the cast to PlaylistAdapter is needed because
        // RecyclerView.Adapter has no getItem.
        assertEquals("Sholala radio", ((AudioItem) ((PlaylistAdapter) ServiceHost.list(last).getAdapter()).getItem(2)).title);
        assertEquals(PlaylistStatus.SAVED, Audio167186_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aTapPlaysAndTrackInfoComesThroughTheScreensOwnCallbacks() {
        Audio166231 screen = host.open(Audio166231.class);
        // list lays the view out first; without that, getChildAt would return null here.
        ServiceHost.list(screen).getChildAt(2).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Campfire song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // "1:00" follows from the 60000 ms that the host's fake player reports for every source.
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        // A second instance of the screen must read the title, time and pause button back from the
        // running service, since it never saw the tap.
        screen = host.open(Audio166231.class);
        assertEquals("Campfire song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_repeat).getVisibility());

        // The metadata is keyed by the playing track's URI and must be registered before the menu
        // choice, because the dialog is filled while run executes.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18089/music/song1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs by the Fire");
        // The item, in group 6 with id 2, goes straight to the screen's own callback with no long
        // press.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 2, 0, "Track info"));
        host.run();
        Dialog tags = ShadowDialog.getLatestDialog();
        assertEquals("Songs by the Fire", text(tags, R.id.album_text));
        assertEquals("A song from the web", text(tags, R.id.description_text));

        Audio166162 radio = host.open(Audio166162.class);
        radio.onContextItemSelected(new RoboMenu(radio).add(6, 0, 0, "Track info"));
        host.run();
        // The radio's title field holds the item title and a second line, separated by a blank
        // line.
        assertEquals("Sholala radio\n\nSholala Radio - Evening Mix", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
