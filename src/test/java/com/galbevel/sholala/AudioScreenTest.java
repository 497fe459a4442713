/*
 * Exercises the app's screens under Robolectric with the stub server. The tests cover launching
 * and navigation, each screen's playlist, playback controls tied to AudioService, and the context
 * menu actions for alarm sound, share and track info. They also cover the saved shuffle and repeat
 * modes and the blinking paused time across stop and start. Each step that sets work off is
 * followed by host.run() before its checks, and host.audioService gives direct access to the
 * player's state.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private ServiceHost host;

    @Before
    public void device() {
        host = new ServiceHost();
    }

    private String rowTitle(RecyclerView list, int row) {
        // Reads from laid-out child views, so row must be one the list has on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void startsOnTheFirstScreenAndNavigatesToAnother() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio169542 first = host.open(Audio169542.class);
        assertEquals(Audio169542.class.getName(), launcher.getComponent().getClassName());
        assertEquals("Audio 169542", first.getSupportActionBar().getTitle().toString());

        ListView navigation = (ListView) first.findViewById(R.id.navigation_list);
        // Ten entries; entry 3 is the screen Audio181763, which the click then starts.
        assertEquals(10, navigation.getAdapter().getCount());
        assertEquals("Audio 181763", navigation.getAdapter().getItem(3));
        // Position and id are both 3; no view is needed for the click.
        navigation.performItemClick(null, 3, 3);
        assertEquals(Audio181763.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenListsItsPlaylist() {
        Class<?>[] screens = {Audio169542.class, Audio172953.class, Audio181366.class, Audio181763.class, Audio185552.class};
        // Playlist sizes, in the same order as screens.
        int[] sizes = {4, 4, 4, 3, 4};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            AndromoActivity screen = host.open((Class<AndromoActivity>) screens[i]);
            host.run();
            RecyclerView list = ServiceHost.list(screen);
            assertEquals(screens[i].getSimpleName(), sizes[i], list.getAdapter().getItemCount());
            // The row holding "Episode 2: Rhythm" differs by screen: row 2 on Audio172953 (i = 1),
            // row 1 on the others.
            assertEquals("Episode 2: Rhythm", rowTitle(list, i == 4 ? 1 : i == 1 ? 2 : 1));
            ServiceHost.assertControlsShow(screen);
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        Audio169542 screen = host.open(Audio169542.class);
        ServiceHost.list(screen).getChildAt(0).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning theme", host.audioService.getCurrentItem().title);
        View pause = screen.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // "1:00" is 60000 ms as formatted by TimeFormatter.format.
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Moving the main looper's clock on by 5 s advances the elapsed time to "0:05".
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        pause.performClick();
        host.run();
        assertTrue(host.audioService.isPaused());
        TextView elapsed = (TextView) screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // While paused the elapsed time blinks, so its visibility has flipped within 500 ms.
        assertTrue(before != elapsed.getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Episode 2: Rhythm", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        // Playing again, the elapsed time stays shown.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        // prev from the second track goes back to index 0.
        assertEquals(0, host.audioService.trackIndex);
    }

    private void choose(AndromoActivity screen, int action, int row) {
        // The action goes in as the item's group id and the row as its item id, which is where
        // onContextItemSelected reads them: action 3 sets the alarm sound for row 0 below, and
        // action 4 shares row 1.
        screen.onContextItemSelected(new RoboMenu(screen).add(action, row, 0, "item"));
        host.run();
    }

    @Test
    public void settingAnAlarmSoundAsksForStorageFirst() {
        Audio169542 screen = host.open(Audio169542.class);
        choose(screen, 3, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // No ringtone broadcast yet, because nothing is started until the permission is granted.
        assertEquals(0, shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith("com.galbevel.sholala.SetRingtoneService")).count());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back as the system would, with the request's own code.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                                          new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The alarm default is set only once the granted request has gone through host.run().
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareSendsTheTrackText() {
        Audio169542 screen = host.open(Audio169542.class);
        choose(screen, 4, 1);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the title and ends with the track's uri.
        assertTrue(text, text.contains("Episode 2: Rhythm") && text.endsWith("http://localhost:18089/podcast/episode2.mp3"));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        Audio169542 screen = host.open(Audio169542.class);
        SharedPreferences prefs = host.app.getSharedPreferences("com.galbevel.sholala.AudioActivity", 0);
        // Each indicator tap writes its new mode to the screen's preferences at once; the menu
        // items below set a mode directly.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // With the playlist cleared, reopening the screen brings the repeat mode back from
        // preferences into the service.
        host.audioService.setPlaylist(null);
        host.open(Audio169542.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoUnderWayOutlivesARestartBeforeThePlaylistIsBack() {
        ActivityController<Audio172953> controller = Robolectric.buildActivity(Audio172953.class).setup();
        host.run();
        // The asset's tags are still being read when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor override above leaves every AsyncTask unrun, so the tag read that action 6
        // starts for row 0 never finishes.
        choose(controller.get(), 6, 0);
        // The recreated screen starts while that read is still pending.
        Audio172953 screen = controller.recreate().get();
        // As the system restores the "getting track info" dialog, while the manager still loads.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        ShadowLooper.idleMainLooper();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // The dialog shows the first track's title even though the tag task never ran.
        assertEquals("Campfire theme", title.getText().toString());
    }

    @Test
    public void aPausedTimeStopsBlinkingWhenTheScreenStopsAndBlinksAgainOnItsReturn() {
        ActivityController<Audio181366> controller = Robolectric.buildActivity(Audio181366.class).setup();
        host.run();
        Audio181366 screen = controller.get();
        ServiceHost.list(screen).getChildAt(0).performClick();
        host.run();
        screen.findViewById(R.id.pause).performClick();
        host.run();
        TextView elapsed = (TextView) screen.findViewById(R.id.time_current);
        // Stopping the screen freezes the blink: the visibility after stop is unchanged 500 ms
        // later.
        controller.pause().stop();
        int stopped = elapsed.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(stopped, elapsed.getVisibility());

        controller.start();
        host.run();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After start and a host run the blink resumes, so within 500 ms the visibility differs
        // from the stopped one.
        assertTrue(stopped != elapsed.getVisibility());
    }
}
