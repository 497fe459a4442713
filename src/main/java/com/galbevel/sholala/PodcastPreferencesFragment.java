/*
 * Builds the settings list from an XML resource and keeps each list preference's summary showing
 * its chosen entry. It refreshes the play mode summary on resume and listens for changes only
 * while the fragment is resumed.
 */
package com.galbevel.sholala;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
                                        SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Looked up once in onCreatePreferences and used in onResume, so the XML must hold a
     * ListPreference with the key DEFAULT_PLAY_MODE.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Unregistered here and registered in onResume, so summaries update only while the screen
        // is shown and no listener is kept after a pause.
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen gives null, which fails the instanceof check and is
        // ignored.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
