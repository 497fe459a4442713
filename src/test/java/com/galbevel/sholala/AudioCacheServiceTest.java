/*
 * Drives AudioCacheService end to end against the stub server on port 18089. The tests cover a
 * download, the already-cached and overwrite paths, the index that survives a restart, deletes, an
 * HTML reply refused as an error, and cancelling a running download. Robolectric only records
 * started services, so runStartedServices hands each recorded intent to the matching service by
 * hand and idles the main looper between steps so broadcasts arrive in order. Assertions read
 * status from the service and outcomes from the recorded broadcasts through actions and last.
 */
package com.galbevel.sholala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private static final String EPISODE = "http://localhost:18089/podcast/episode1.mp3";
    /**
     * Prefix of the extra keys carried by the cache and downloader broadcasts.
     */
    private static final String EXTRA = "com.galbevel.sholala.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void bind() {
        // The device has its external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = bindNew();
        // One FileDownloader instance serves every download intent in a test, so any state it
        // keeps carries from one request to the next.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    private AudioCacheService bindNew() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(
                new Intent("com.galbevel.sholala.AudioCache.action.START"));
        // The binder hands back the service instance, which the test then calls directly.
        AudioCacheService bound = binder.serviceRef.get();
        // Queues the index file by name and then runs what that started, so the returned service
        // already holds what an earlier service left, as the restart check below relies on.
        bound.queueCacheFile("Podcast24619_cache.dat");
        runStartedServices();
        return bound;
    }

    /** Runs what the cache service started, as the system would, and delivers the broadcasts. */
    private void runStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            // A FileDownloader intent with an action goes through onStartCommand; one without,
            // such as the request made by download, runs through onHandleIntent on this thread;
            // intents for other classes are dropped.
            if (name.equals(FileDownloader.class.getName()) && i.getAction() != null)
                downloader.onStartCommand(i, 0, 1);
            else if (name.equals(FileDownloader.class.getName()))
                downloader.onHandleIntent(i);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildIntentService(AudioCacheSaver.class, i).create().handleIntent();
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildIntentService(AudioCacheLoader.class, i).create().handleIntent();
            // Idling after each step delivers its broadcasts and lets it start further services,
            // which the loop then picks up too.
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private List<String> actions(String prefix) {
        List<String> found = new ArrayList<>();
        // Keeps every match in send order, duplicates included, with the prefix cut off:
        // "...AudioCache.broadcast.DELETED" becomes "DELETED".
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().startsWith(prefix))
                found.add(i.getAction().substring(prefix.length()));
        return found;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals(action))
                found = i;
        // Returns the latest broadcast with exactly that action, or null when none was sent.
        return found;
    }

    @Test
    public void downloadsWithProgressKeepsTheIndexAndDeletes() throws Exception {
        // The arguments are uri, overwrite and autoplay, as the AUTOPLAY extra and the overwrite
        // case below show.
        assertTrue(service.download(EPISODE, false, true));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(EPISODE));
        runStartedServices();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(EPISODE));
        assertTrue(service.isCached(EPISODE));
        // The stub serves this episode as 65536 bytes, which the progress total must also match.
        assertEquals(65536, new File(service.getFilePath(EPISODE)).length());
        Intent progress = last("com.galbevel.sholala.FileDownloader.broadcast.PROGRESS");
        assertEquals(65536L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        Intent downloaded = last("com.galbevel.sholala.AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(actions("com.galbevel.sholala.AudioCache.broadcast.").contains("STATUS_CHANGE"));

        // Cached already: no second download.
        assertTrue(service.download(EPISODE, false, false));
        assertEquals(EPISODE, last("com.galbevel.sholala.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "FROM_URI"));
        // Asked to overwrite, it fetches the file again over the one on disk.
        try (java.io.FileWriter stale = new java.io.FileWriter(service.getFilePath(EPISODE))) {
            // Five stale bytes make the refetch visible: the file's length is back to 65536 below.
            stale.write("stale");
        }
        assertTrue(service.download(EPISODE, true, false));
        runStartedServices();
        assertEquals(65536, new File(service.getFilePath(EPISODE)).length());

        // The resume position and the cached flag outlive the service through the index file.
        service.setProgress(EPISODE, 42000);
        service.onDestroy();
        // Runs what onDestroy started before a new service is bound, so the new one reads what the
        // old one left.
        runStartedServices();
        AudioCacheService next = bindNew();
        assertTrue(next.isCached(EPISODE));
        assertEquals(42000, next.getProgress(EPISODE));

        String path = next.getFilePath(EPISODE);
        assertTrue(next.deleteCachedFile(EPISODE));
        // Deletion finishes off the test thread, so this polls up to 100 times 20 ms; the single |
        // evaluates both conditions and keeps waiting until the file is gone and DELETED has been
        // sent.
        for (int i = 0; i < 100 && new File(path).exists() | last("com.galbevel.sholala.AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(new File(path).exists());
        assertFalse(next.isCached(EPISODE));
        // After a delete the item falls back to READY rather than disappearing.
        assertEquals(CacheItem.CacheStatus.READY, next.getStatus(EPISODE));

        // A delete still running when the service is destroyed ends all the same.
        next.download(EPISODE, false, false);
        runStartedServices();
        assertTrue(next.deleteCachedFile(EPISODE));
        next.onDestroy();
        // Two DELETED broadcasts are needed: the one from the delete above and the one from the
        // delete begun just before onDestroy.
        for (int i = 0; i < 100 && actions("com.galbevel.sholala.AudioCache.broadcast.").stream().filter("DELETED"::equals).count() < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(new File(path).exists());
    }

    @Test
    public void anHtmlPageIsRefusedWithItsMessage() {
        String page = "http://localhost:18089/podcast/notice.html";
        service.download(page, false, false);
        runStartedServices();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
        Intent error = last("com.galbevel.sholala.AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FROM_URI"));
        // The error message names the reply's content type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws InterruptedException {
        String slow = "http://localhost:18089/slow/podcast/episode1.mp3";
        service.download(slow, false, false);
        Intent request = shadowOf(app).getNextStartedService();
        // The download runs on its own thread so this thread can cancel it while bytes are still
        // arriving from the slow path.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits up to 100 times 10 ms for the item to reach DOWNLOADING before cancelling.
        for (int i = 0; i < 100 && service.getStatus(slow) != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // QUEUED items can't be cancelled; a running download can.
        service.cancelDownload(slow);
        // Delivers what cancelDownload started, then joins the worker for up to 5 s so the
        // cancelled outcome has been broadcast.
        runStartedServices();
        worker.join(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(slow));
        assertEquals(slow, last("com.galbevel.sholala.AudioCache.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The partial file is removed by the cancel.
        assertFalse(new File(service.getFilePath(slow)).exists());
    }
}
