/*
 * Checks AudioCacheService against a local TrackServer. Each test resets process state, records
 * the cache broadcasts it needs with AppHost.record before acting, drives the service through
 * intents or direct calls, then drains the queued service starts and asserts on broadcasts, cache
 * state and files on disk. The cacheService helper starts the service and selects a cache file;
 * downloaded adds one finished download to it. The cancel test instead starts the downloader
 * without waiting and uses the server's latches to hold the transfer open while it cancels.
 */
package com.fenrorio.tiengmuadengu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.fenrorio.tiengmuadengu.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Replaced in setUp and closed in tearDown, so each test gets its own server.
     */
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // Port 0 lets the system pick a free port; tests build their addresses with server.url.
        server = new TrackServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Only broadcasts sent after this call are recorded, so it must run before the action under
     * test.
     */
    private static List<Intent> cacheBroadcasts(String name) {
        return AppHost.record(PREFIX + "AudioCache.broadcast." + name);
    }

    private Intent cacheIntent(String action) {
        // Explicit component intents, so AppHost can find the service class from the component
        // name.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private AudioCacheService cacheService(String cacheFileName) {
        AudioCacheService cache = host.start(cacheIntent("START"));
        // selectCache queues service starts, which runStartedServices then runs.
        cache.selectCache(cacheFileName);
        host.runStartedServices();
        return cache;
    }

    private AudioCacheService downloaded(String cacheFileName, String uri) {
        AudioCacheService cache = cacheService(cacheFileName);
        cache.download(uri);
        host.runStartedServices();
        return cache;
    }

    @Test
    public void aDownloadIntentEndsWithTheFileCached() throws Exception {
        List<Intent> downloaded = cacheBroadcasts("DOWNLOADED");
        String uri = server.url("/rain.wav");
        // The DOWNLOAD intent alone, with no cache selected first, is expected to download and
        // cache the file.
        AudioCacheService cache = host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri));
        host.runStartedServices();

        assertEquals(uri, downloaded.get(0).getStringExtra(FROM_URI));
        File file = new File(downloaded.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        // The cached bytes must equal what the server sent, TrackServer.SOUND.
        assertArrayEquals(TrackServer.SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(uri));
        assertEquals(file.getPath(), cache.getCachePath(uri));
        // Downloaded files live under the app's cache folder, which newProcess also made
        // java.io.tmpdir.
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
    }

    @Test
    public void aCachedUriIsNotDownloadedAgain() {
        List<Intent> already = cacheBroadcasts("ALREADY_IN_CACHE");
        String uri = server.url("/rain.wav");
        AudioCacheService cache = downloaded("a.cache", uri);
        // Registered after the first download, so only the second request's DOWNLOADING broadcasts
        // could land here.
        List<Intent> downloading = cacheBroadcasts("DOWNLOADING");
        cache.download(uri);
        host.runStartedServices();
        assertEquals(uri, already.get(0).getStringExtra(FROM_URI));
        assertTrue(downloading.isEmpty());
        // No download ran, so the service is out of the foreground both after the repeat request
        // and after the refused download of an empty uri.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void unacceptableTypesAndFailingServersEndInError() {
        List<Intent> errors = cacheBroadcasts("ERROR");
        AudioCacheService cache = downloaded("a.cache", server.url("/page"));
        cache.download(server.url("/fail"));
        host.runStartedServices();

        // Drops ERROR broadcasts without a message, leaving one failure report per download. The
        // first, for /page, is refused for its text/html type; the second, for /fail, for an HTTP
        // 500 reply.
        errors.removeIf(error -> error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") == null);
        assertEquals(2, errors.size());
        assertEquals(server.url("/page"), errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("HTTP 500"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(server.url("/fail")).status);
        assertFalse(cache.isInCache(server.url("/page")));
        // Neither failure leaves a file behind in the cache folder.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelDuringADownloadEndsInCancelled() throws Exception {
        List<Intent> cancelled = cacheBroadcasts("CANCELLED");
        String uri = server.url("/slow.wav");
        AudioCacheService cache = cacheService("a.cache");
        cache.download(uri);
        // Takes the download start that cache.download queued and starts it without idling, so the
        // transfer is still running when the cancel is sent.
        ServiceController<?> downloader = host.startWithoutWaiting(shadowOf(app).getNextStartedService());
        // The latch opens once the server has the request; this waits at most five seconds.
        assertTrue(server.slowStarted.await(5, TimeUnit.SECONDS));
        AppHost.await(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        cache.cancelDownload(uri);
        // The start that cancelDownload queued is also sent without waiting, because the
        // downloader is still blocked on the slow reply.
        host.startWithoutWaiting(shadowOf(app).getNextStartedService());
        // Letting the slow reply go lets the downloader finish its transfer and end with the
        // cancel.
        server.slowReleased.countDown();
        // Idling the downloader's own looper runs the rest of its queued work before the checks.
        AppHost.idle((FileDownloader) downloader.get());

        assertEquals(uri, cancelled.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        // The partly downloaded file is removed, and nothing else is left in the cache folder.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        List<Intent> deleted = cacheBroadcasts("DELETED");
        String uri = server.url("/rain.wav");
        AudioCacheService cache = downloaded("a.cache", uri);
        File file = new File(cache.getCachePath(uri));
        host.start(cacheIntent("DELETE").putExtra(FROM_URI, uri));

        // Deletion ends on another thread, so the test waits for the DELETED broadcast before
        // checking the file.
        AppHost.await(() -> !deleted.isEmpty());
        assertEquals(uri, deleted.get(0).getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        String uri = server.url("/rain.wav");
        AudioCacheService cache = downloaded("a.cache", uri);
        List<Intent> saved = cacheBroadcasts("SAVED");
        host.start(cacheIntent("SAVE_CACHE"));
        host.runStartedServices();
        assertEquals("a.cache", saved.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(AudioCacheLoader.load(app, "a.cache").isCached(uri));

        // a new service, in a new process
        AudioCacheService.registerCacheMap("a.cache", null);
        AppHost newHost = new AppHost();
        AudioCacheService newCache = newHost.start(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "a.cache"));
        newHost.runStartedServices();
        // LOAD_CACHE does not make a.cache current: the uri is found only after selectCache.
        assertFalse(newCache.isInCache(uri));
        newCache.selectCache("a.cache");
        assertTrue(newCache.isInCache(uri));
        // The new service points to the same cached file as the old one.
        assertEquals(cache.getCachePath(uri), newCache.getCachePath(uri));
    }

    @Test
    public void selectingAnotherCacheSavesTheOneLeftAndMergesAnOldFile() throws Exception {
        String uri = server.url("/rain.wav");
        AudioCacheService cache = downloaded("old.cache", uri);
        // Leaving old.cache saves it to its file, which the next assert reads back.
        cache.selectCache("new.cache");
        host.runStartedServices();
        assertTrue(AudioCacheLoader.load(app, "old.cache").isCached(uri));
        assertFalse(cache.isInCache(uri));
        String other = server.url("/other.wav");
        cache.download(other);
        host.runStartedServices();

        // Dropped from memory, so the merge must read old.cache from its file.
        AudioCacheService.registerCacheMap("old.cache", null);
        cache.requestMergeAndDelete("old.cache");
        host.runStartedServices();
        // The merge deletes the old file on another thread; the test waits until the file is gone.
        AppHost.await(() -> !app.getFileStreamPath("old.cache").exists());
        assertTrue(cache.isInCache(uri));
        assertTrue(cache.isInCache(other));
        // With the old file already merged and deleted, a second request queues no service start.
        cache.requestMergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        List<Intent> downloaded = cacheBroadcasts("DOWNLOADED");
        String uri = server.url("/rain.wav");
        AudioCacheService cache = cacheService("first.cache");
        cache.download(uri);
        // The cache is switched before the queued download runs, and first.cache is dropped from
        // memory, so its file is the only place the finished download could be recorded.
        cache.selectCache("second.cache");
        AudioCacheService.registerCacheMap("first.cache", null);
        host.runStartedServices();

        assertEquals(uri, downloaded.get(0).getStringExtra(FROM_URI));
        assertFalse(cache.isInCache(uri));
        assertTrue(AudioCacheLoader.load(app, "first.cache").isCached(uri));
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileIsNoLongerPending() {
        String uri = server.url("/fail");
        AudioCacheService cache = cacheService("first.cache");
        cache.download(uri);
        cache.selectCache("second.cache");
        host.runStartedServices();

        // The failed download is no longer pending even though its cache file is not the current
        // one, and the service has left the foreground.
        assertFalse(cache.isPendingDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener gets the evicted key, its path and whether its file was
        // removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> deleted.add(key + " " + removed));
        File first = File.createTempFile("first", ".wav", app.getCacheDir());
        map.setPath("first", first.getPath());
        map.setPath("second", "");
        // Reading first's status counts as a use. After third is added the map holds first and
        // third, with first used longer ago; adding fourth exceeds capacity 2, so first is evicted
        // and its file deleted.
        map.getStatus("first");
        map.setStatus("third", CacheItem.Status.QUEUED);
        assertTrue(map.contains("first"));
        assertFalse(map.contains("second"));
        assertTrue(deleted.isEmpty());

        map.setStatus("fourth", CacheItem.Status.QUEUED);
        // Exactly one eviction, for first, with its file reported removed.
        assertEquals(List.of("first true"), deleted);
        assertFalse(first.exists());
    }
}
