/*
 * Built once per test, it creates one AudioCacheService and one AudioService and registers their
 * binders with the shadow application under their start and play intents. Both stay as fields so
 * tests can query them directly. open builds a screen and calls run. Tests also call run after
 * each click, so started services handle their intents in the order they were started, each
 * followed by an idle that lets posted results reach the screens. list and assertControlsShow are
 * static helpers that need only a screen.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the part of the device for the screens under Robolectric: runs the services that they
 * bind and start, hands out their binders, and tells Robolectric's player what the media hold
 * (every source 60 s of sound). External storage is mounted; background tasks run at once.
 */
public class ServiceHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;

    public ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 60000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Background tasks run at once, so that their results are there when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        offer(new Intent("com.galbevel.sholala.AudioCache.action.START", null, app, AudioCacheService.class),
              cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        offer(new Intent("com.galbevel.sholala.audio.action.START", null, app, AudioService.class),
              audioService.onBind(null));
        // The same service is registered again for its play action, so binding with that action
        // also gets this binder.
        offer(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService.onBind(null));
    }

    /** Starts the screen as its launch does, and runs what it starts. */
    public <T extends Activity> T open(Class<T> screen) {
        T started = Robolectric.buildActivity(screen).setup().get();
        run();
        return started;
    }

    /** The screen's playlist, laid out as on a phone's screen so that its rows exist. */
    public static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its row views;
        // without this, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The strip's time text and the play icon's tint are opaque, so that the controls can be seen. */
    public static void assertControlsShow(Activity screen) {
        // An alpha of 0xFF means fully opaque.
        assertEquals(0xFF, Color.alpha(((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor()));
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // This assumes the play icon's filter is a PorterDuffColorFilter; any other filter fails
        // the cast.
        assertEquals(0xFF, Color.alpha(((PorterDuffColorFilter) play.getColorFilter()).getColor()));
    }

    private void offer(Intent intent, android.os.IBinder binder) {
        // Binding with an intent that matches this one then returns the given binder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Runs every service that was started, and what those start in turn, then idles the main looper. */
    public void run() {
        ShadowLooper.idleMainLooper();
        // Loops until no started service remains; services started while handling an intent join
        // the queue and are handled in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // The two long-lived services get their intents directly, so their state carries over.
            // Any other name is treated as an IntentService built fresh for that one intent.
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    // A download runs to its end here, so there is none left to cancel.
                    if (!"com.galbevel.sholala.FileDownloader.action.CANCEL".equals(intent.getAction()))
                        Robolectric.buildIntentService(type, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    // A started service whose class cannot be found fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each service delivers its broadcasts and posted work before the next
            // intent is handled.
            ShadowLooper.idleMainLooper();
        }
    }
}
