package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private ServiceHost host;

    @Before
    public void device() {
        host = new ServiceHost();
    }

    private <T extends AndromoActivity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.run();
        return controller.get();
    }

    private RecyclerView list(AndromoActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void startsOnTheFirstScreenAndNavigatesToAnother() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio169542 first = open(Audio169542.class);
        assertEquals(Audio169542.class.getName(), launcher.getComponent().getClassName());
        assertEquals("Audio 169542", first.getSupportActionBar().getTitle().toString());

        ListView navigation = (ListView) first.findViewById(R.id.navigation_list);
        assertEquals(6, navigation.getAdapter().getCount());
        assertEquals("Audio 181763", navigation.getAdapter().getItem(3));
        navigation.performItemClick(null, 3, 3);
        assertEquals(Audio181763.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenListsItsPlaylist() {
        Class<?>[] screens = {Audio169542.class, Audio172953.class, Audio181366.class, Audio181763.class, Audio185552.class};
        int[] sizes = {4, 4, 4, 3, 4};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            AndromoActivity screen = open((Class<AndromoActivity>) screens[i]);
            host.run();
            RecyclerView list = list(screen);
            assertEquals(screens[i].getSimpleName(), sizes[i], list.getAdapter().getItemCount());
            assertEquals("Episode 2: Rhythm", rowTitle(list, i == 4 ? 1 : i == 1 ? 2 : 1));
        }
    }
}
