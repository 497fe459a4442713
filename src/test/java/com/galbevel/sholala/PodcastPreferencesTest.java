/*
 * Opens the preferences screen and picks the second entry of the play-mode list. It checks that
 * the choice lands in the default shared preferences, is read back by getDefaultPlayMode, and is
 * shown as the summary; the home button must then finish the activity. Idling the main looper
 * after showing the dialog and after the click lets posted work run before the dialog and the
 * stored value are read.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void pickingAPlayModeStoresAndShowsIt() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary shows the Stream entry.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());

        fragment.onDisplayPreferenceDialog(mode);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, whose stored value is DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                                                  .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download, then play", mode.getSummary().toString());

        // The Up button arrives as android.R.id.home, and handling it finishes the activity.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }
}
