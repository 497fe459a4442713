package com.galbevel.sholala;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps the list preference summaries updated while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
                                        SharedPreferences.OnSharedPreferenceChangeListener {
    
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // Inflate the preferences and install them as this fragment's screen
        final PreferenceScreen screen = a_4.a(d_3, a_4.c);
        android.support.v7.preference.d manager = a_4;
        boolean screenChanged;
        // Only a different screen replaces the current one. Re-installing the same screen leaves
        // screenChanged false and posts nothing.
        if (screen != manager.c) {
            if (manager.c != null)
                manager.c.l();
            manager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        
        if (screenChanged && screen != null) {
            b = true;
            // The hasMessages check keeps at most one message 1 in the queue.
            if (c_3 && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }
        
        // Looked up only after the screen is installed. DEFAULT_PLAY_MODE must exist as a
        // ListPreference, because onResume dereferences it.
        playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause.
        super.onPause();
        final SharedPreferences prefs = android.support.v7.preference.d.a(this.getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on resume because changes made while paused reached no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        final SharedPreferences prefs = android.support.v7.preference.d.a(this.getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference changes are handled. Other types, and keys not on this screen
        // (null), are ignored.
        final Preference pref = a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

}
