/*
 * Shows the podcast settings screen. It hosts the preferences fragment in its content area, sets
 * the toolbar as the action bar with an up arrow that closes the screen, and offers a static
 * lookup of the default play mode.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences, the key the fragment's list
	 * preference edits, and falls back to STREAM when nothing is stored; the stored text must be a
	 * PlayerType constant name for valueOf.
	 */
	public static PlayerType getDefaultPlayMode(final Context context) {
		PlayerType result = PlayerType.STREAM;
		String key = "DEFAULT_PLAY_MODE";
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null)
			result = PlayerType.valueOf(prefs.getString(key, PlayerType.STREAM.name()));
		
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_preferences_layout);
		// replace installs a new fragment on every onCreate, including after a configuration
		// change.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
		                                                       new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this activity instead of navigating to a parent screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onActivityStop(this);
	}
}
