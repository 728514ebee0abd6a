/*
 * Robolectric tests that tap or long-press rows of the player screen's track grid and check what
 * plays or which info dialog shows. Each test starts from a new process and opens the screen; tap
 * clicks a row, runs the started services and returns the AudioService, which assertPlaying checks
 * against the loaded playlist, the shadow MediaPlayer and the now-playing label. Tests of the
 * remote track need a TrackServer on the port named in that track's URL, and without one the
 * download fails.
 */
package com.fenrorio.tiengmuadengu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These indexes serve both as grid children and as tracks of the loaded playlist, so the two
     * orders must match: index 0 plays from a raw resource, and index 1 is downloaded over HTTP.
     */
    private static final int BUNDLED = 0;
    private static final int REMOTE = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private Audioplayer_1627287580_e107c3dc1f screen;

    @Before
    public void startScreen() {
        AppHost.newProcess();
        screen = host.startScreen();
        // The returned titles are not used; the call runs before any test reads rows of the grid.
        AppHost.shownTitles(screen);
    }

    private View track(int index) {
        RecyclerView grid = screen.findViewById(R.id.track_grid);
        // getChildAt counts only attached children, so the index matches the track index only
        // while the grid shows its first rows; it returns null for a row that is not attached.
        return grid.getChildAt(index);
    }

    private AudioItem item(int index) {
        return Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist().tracks.get(index);
    }

    private AudioService tap(int index) {
        track(index).performClick();
        host.runStartedServices();
        // Null when no AudioService was obtained, as in the failed download test.
        return host.service(AudioService.class);
    }

    private void assertPlaying(AudioService player, int index, Uri file) {
        assertEquals(item(index), player.nowPlaying);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
        // The expected source is built the way the shadow stores it, so this compares the URI the
        // service set: a raw resource URI for the bundled track, a file URI for a download.
        assertEquals(DataSource.toDataSource(app, file), shadowOf(player.mediaPlayer).getDataSource());
        TextView nowPlaying = screen.findViewById(R.id.now_playing);
        assertEquals(app.getString(R.string.now_playing, item(index).title), nowPlaying.getText().toString());
    }

    @Test
    public void aTapOnABundledTrackPlaysItsRawFile() {
        AudioService player = tap(BUNDLED);
        assertPlaying(player, BUNDLED, Uri.parse("android.resource://com.fenrorio.tiengmuadengu/raw/light_rain"));
    }

    @Test
    public void aTapOnARemoteTrackDownloadsAndPlaysIt() throws Exception {
        // The port comes from the remote track's URL so that the download reaches this server; the
        // server stops when the block ends.
        try (TrackServer server = new TrackServer(Uri.parse(item(REMOTE).file).getPort())) {
            AudioService player = tap(REMOTE);
            File downloaded = new File(AudioCacheService.getCacheMap(Audioplayer_1627287580_e107c3dc1f.CACHE_FILE).getPath(item(REMOTE).file));
            assertTrue(downloaded.exists());
            assertEquals(TrackServer.SOUND.length, downloaded.length());
            assertPlaying(player, REMOTE, Uri.fromFile(downloaded));
        }
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        // no server: the download fails
        assertNull(tap(REMOTE));
        // Compared as a prefix, since the message goes on after the URL.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to download " + item(REMOTE).file));
    }

    @Test
    public void aLongPressShowsTheTracksTags() throws Exception {
        Uri file = LoadResultRequest.localFile(app, null, item(BUNDLED));
        DataSource source = DataSource.toDataSource(app, file);
        // Tags are registered for the data source of the bundled track's local file, so that the
        // info request finds them there.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Clouds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Weather");
        track(BUNDLED).performLongClick();
        // The progress dialog shows at once; the wait then lasts until another dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        AppHost.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Slots with no tag come out as empty strings: title, artist, an empty slot, genre,
        // another empty slot, description.
        assertEquals(app.getString(R.string.track_info_text, item(BUNDLED).title, "The Clouds", "", "Weather", "",
            item(BUNDLED).description), text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a second request, with other tags, shows its own info
        ShadowDialog.getLatestDialog().dismiss();
        // After the reset only the new artist is registered, so an empty genre shows that the
        // second dialog does not reuse the first request's tags.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Storm");
        track(BUNDLED).performLongClick();
        AppHost.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals(app.getString(R.string.track_info_text, item(BUNDLED).title, "The Storm", "", "", "",
            item(BUNDLED).description), text);
    }

    @Test
    public void aSlowReadShowsTheInfoWithoutTags() {
        // A no-op executor means the background read never runs, so only the timeout, reached by
        // idling the main looper for exactly that time, can end the wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        track(BUNDLED).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1627287580_e107c3dc1f.INFO_TIMEOUT_MILLIS));

        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals(app.getString(R.string.track_info_text, item(BUNDLED).title, "", "", "", "",
            item(BUNDLED).description), text);
    }

    @Test
    public void aTrackWithNoLocalFileHasNoInfo() {
        track(REMOTE).performLongClick();
        AppHost.idleMain();
        // The remote track has no local file before a download, so the toast comes at once; even
        // after the timeout the latest dialog stays the progress dialog, with no info dialog after
        // it.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1627287580_e107c3dc1f.INFO_TIMEOUT_MILLIS));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
