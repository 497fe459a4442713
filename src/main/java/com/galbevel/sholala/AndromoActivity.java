/*
 * Builds every screen in a fixed order. First comes the subclass's layout, then the toolbar as
 * action bar, with an Up arrow for detail screens whose theme passes ParentChecker. Last,
 * non-detail screens whose layout has a drawer and a list get a drawer listing every top-level
 * screen. Subclasses shape this through the overridable flags. When a drawer toggle exists, it is
 * synced after creation and gets the first look at menu selections; otherwise Up just finishes the
 * screen.
 */
package com.galbevel.sholala;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: its onCreate sets the screen's layout through setContentView() and makes
 * the layout's toolbar the action bar, so subclasses can look up their views right after
 * super.onCreate. A top-level screen whose layout has a drawer offers the app's other top-level
 * screens in it; Up closes a detail screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Must call one of the framework's setContentView overloads. onCreate looks up the toolbar,
     * drawer and list right after it, so a view the layout lacks simply turns that feature off.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // True only when this screen's theme resource name contains "material" after lowercasing.
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Called once the screen is built; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any findViewById, since all the lookups below need the layout in place.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow needs all three: an action bar, a detail screen and a reachable parent.
            if (actionBar != null && isDetailActivity() && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View drawer = findViewById(R.id.drawer_layout);
        ListView navigation = (ListView) findViewById(R.id.navigation_list);
        // Detail screens never get a drawer, even when their layout has one. A drawer view of
        // another type than DrawerLayout is skipped too.
        if (drawer instanceof DrawerLayout && navigation != null && toolbar != null && !isDetailActivity())
            setUpNavigation((DrawerLayout) drawer, navigation, toolbar);
    }

    /** The drawer offers every top-level screen of getParentClassNamesArray(). */
    private void setUpNavigation(final DrawerLayout drawer, ListView navigation, Toolbar toolbar) {
        final String[] classes = getParentClassNamesArray();
        String[] titles = new String[classes.length];
        // Titles come by index from ActivityNames.getTitle, so an index past the titles array
        // shows the app name instead.
        for (int j = 0; j < classes.length; j++)
            titles[j] = ActivityNames.getTitle(this, j);
        navigation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                String name = getPackageName() + "." + classes[position];
                // Tapping the current screen's own entry just closes the drawer instead of
                // stacking a second copy.
                if (!name.equals(getClass().getName()))
                    startActivity(new Intent().setClassName(AndromoActivity.this, name));
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_open, R.string.navigation_close);
        // drawerToggle stays null for screens without a drawer, and the null checks in
        // onPostCreate and onOptionsItemSelected rely on that.
        drawer.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate lets the toggle show the icon that matches the drawer's restored
        // state.
        if (drawerToggle != null)
            drawerToggle.syncState();
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(@StringRes int title) {
        setTitle(title);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideExtras) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first, so on a drawer screen a home tap works the drawer
        // instead of finishing.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the parent screen is reachable under the theme named themeName: the
     * activity's theme must carry that name.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String themeName) {
            try {
                ActivityInfo info = activity.getPackageManager()
                                            .getActivityInfo(activity.getComponentName(), 0);
                int theme = info.getThemeResource();
                // A theme of 0 means none was set for the activity. For example, an entry named
                // AppTheme_Material lowercases to apptheme_material and passes, while AppTheme
                // gives false.
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                                             .toLowerCase().contains(themeName);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                // Any lookup failure, including a missing component or resource, counts as not
                // reachable.
                return false;
            }
        }
    }
}
