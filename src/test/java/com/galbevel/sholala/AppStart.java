/*
 * Boots the app under Robolectric against the stub HTTP server and prints the launcher screen to
 * standard output: its title, playlist rows, player controls and navigation entries. start takes
 * the launcher activity from the package manager, sets it up, runs the ServiceHost and then
 * prints. The server is stopped in finally, so the port is freed even when a step throws.
 */
package com.galbevel.sholala;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevel.sholala.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start, as README says: starts the stubs/ server, launches the launcher screen under
 * Robolectric, and prints what it shows. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(StubServer.PORT, new File("stubs/www"));
        try {
            ServiceHost host = new ServiceHost();
            // The class comes from the launch intent, so whichever activity the manifest marks as
            // launcher is shown, not a fixed class.
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            host.run();
            print(screen);
        } finally {
            server.stop(0);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // Only rows the RecyclerView has laid out are its children, so this prints the rows on
        // screen rather than every adapter item.
        RecyclerView list = ServiceHost.list(screen);
        System.out.println("Playlist:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        // Of play and pause, the shown one is printed: "play" while the play button is visible,
        // "pause" otherwise.
        System.out.println("Controls: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                           + " [" + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                           + text(screen.getWindow().getDecorView(), R.id.time_total) + "] "
                           + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                           + " prev next shuffle repeat");
        ListView navigation = (ListView) screen.findViewById(R.id.navigation_list);
        System.out.println("Navigation:");
        // Each navigation entry prints through its toString.
        for (int i = 0; i < navigation.getAdapter().getCount(); i++)
            System.out.println("  " + navigation.getAdapter().getItem(i));
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
