/*
 * Tests of the playlist manager service, driven by intents and observed through its broadcasts.
 * Before each test a new process is made and broadcasts of five actions are recorded in order; run
 * starts one intent through a new AppHost and returns the latest broadcast, and lastStatus reads
 * that broadcast's PARAM_STATUS text. Constants that the test cannot reach directly are read by
 * name through reflection. The loaded playlist is a static shared by the manager and the tests, so
 * the tests set or clear it to choose which case the manager meets.
 */
package com.fenrorio.tiengmuadengu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1627287580_e107c3dc1f_PlaylistManager> MANAGER =
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.class;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by AppHost.record in the order broadcasts arrive; the helpers below read its last
     * entry.
     */
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        AppHost.newProcess();
        broadcasts = AppHost.record(MANAGER_CONSTANT("BROADCAST_ERROR"),
            Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            MANAGER_CONSTANT("BROADCAST_PLAYLIST_SAVED"));
    }

    /**
     * Reads a static field of the manager by name, whatever its visibility.
     */
    private static String MANAGER_CONSTANT(String name) {
        return ReflectionHelpers.getStaticField(MANAGER, name);
    }

    private Intent intent(String action) {
        // An explicit intent for the manager with no data URI, so only the action chooses the
        // work.
        return new Intent(MANAGER_CONSTANT(action), null, app, MANAGER);
    }

    private Intent run(Intent intent) {
        new AppHost().start(intent);
        // If this request sent no broadcast, the previous request's broadcast comes back instead,
        // and on an empty list get(-1) throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(MANAGER_CONSTANT("PARAM_STATUS"));
    }

    private void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        writeFile("old.json", "{\"id\":\"p\",\"name\":\"n\",\"tracks\":[]}");
        File old = app.getFileStreamPath("old.json");
        // Two days before now, as 2 × 86400000 ms.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent load = Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "old.json");
        // Without this extra the manager treats a two-day-old file as stale.
        load.removeExtra(MANAGER_CONSTANT("PARAM_MAX_AGE_MSECS"));
        assertEquals(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, run(load).getAction());
        assertEquals("STALE", lastStatus());

        // the same file with no age limit is fresh
        Intent loaded = run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());

        Intent missing = run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        // A missing file is also NOT_LOADED, with the status NOT_FOUND rather than an error.
        assertEquals("NOT_FOUND", lastStatus());
    }

    @Test
    public void unusableRequestsReportTheirErrors() throws Exception {
        Intent noName = run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, ""));
        // An empty name is an error, not a missing file: it gives BROADCAST_ERROR with
        // ERROR_LOADING.
        assertEquals(MANAGER_CONSTANT("BROADCAST_ERROR"), noName.getAction());
        assertEquals("ERROR_LOADING", lastStatus());

        writeFile("broken.json", "not a playlist");
        run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "broken.json"));
        // Text that is not a playlist and an empty file both give ERROR_LOADING.
        assertEquals("ERROR_LOADING", lastStatus());
        writeFile("empty.json", "");
        run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "empty.json"));
        assertEquals("ERROR_LOADING", lastStatus());

        // No playlist is loaded at this point, because every load above failed.
        run(intent("ACTION_EXPAND"));
        assertEquals("ERROR_EXPANDING", lastStatus());
        // a playlist to expand, but no track arrays named
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(new Playlist("rain", "Rain"));
        run(intent("ACTION_EXPAND"));
        assertEquals("ERROR_EXPANDING", lastStatus());
        // Cleared again so that the save below has nothing to write; it reports ERROR_SAVING and
        // creates no file.
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(null);

        Intent save = intent("ACTION_SAVE").putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILENAME, "p.json");
        run(save);
        assertEquals("ERROR_SAVING", lastStatus());
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void expandThenSaveWritesAPlaylistThatLoadsBack() {
        Playlist shell = new Playlist("rain", "Rain");
        shell.genre = "Ambient";
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(shell);
        // Expanding fills the loaded shell from four resource arrays, one track for each entry of
        // the file array.
        Intent expand = intent("ACTION_EXPAND")
            .putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILES_RES_ID, R.array.track_files)
            .putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TITLES_RES_ID, R.array.track_titles)
            .putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
        assertEquals(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, run(expand).getAction());
        Playlist expanded = Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist();
        assertEquals(app.getResources().getStringArray(R.array.track_files).length, expanded.tracks.size());

        run(intent("ACTION_SAVE").putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILENAME, "saved.json"));
        // Cleared before loading, so the checks below read the playlist parsed from saved.json
        // rather than the object still in memory.
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "saved.json"));
        Playlist loaded = Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist();
        assertEquals("rain", loaded.id);
        assertEquals("Ambient", loaded.genre);
        // A field that was never set stays null through the save and the load.
        assertNull(loaded.artist);
        // Track 1's file and track type survive the round trip as well.
        assertEquals(expanded.tracks.get(1).file, loaded.tracks.get(1).file);
        assertEquals(expanded.tracks.get(1).trackType, loaded.tracks.get(1).trackType);
    }

    @Test
    public void aCancelledServiceCancelsWhatComesAfter() {
        // One service instance is built directly, so the commands below reach it in order with
        // start ids 1, 2 and 3.
        ServiceController<Audioplayer_1627287580_e107c3dc1f_PlaylistManager> manager =
            Robolectric.buildService(MANAGER).create();
        manager.withIntent(intent("ACTION_CANCEL")).startCommand(0, 1);
        // Queued after the cancel, this load ends as CANCELLED_LOADING.
        manager.withIntent(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "any.json")).startCommand(0, 2);
        AppHost.idle(manager.get());
        assertEquals("CANCELLED_LOADING", lastStatus());

        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(new Playlist("rain", "Rain"));
        int sent = broadcasts.size();
        manager.withIntent(intent("ACTION_EXPAND")).startCommand(0, 3);
        AppHost.idle(manager.get());
        // The cancel still holds for an expand sent later: its only broadcast is
        // CANCELLED_EXPANDING, and the stored status no longer reports expanding.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(sent).getStringExtra(MANAGER_CONSTANT("PARAM_STATUS")));
        assertEquals(sent + 1, broadcasts.size());
        assertFalse(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isExpanding(app));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        Playlist shell = new Playlist("rain", "Rain");
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(shell);
        // Writes the status straight into the manager's preferences, which are named from
        // PACKAGE_PREFIX plus PlaylistManager, under the key STATUS.
        app.getSharedPreferences(MANAGER_CONSTANT("PACKAGE_PREFIX") + "PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", "EXPANDING").commit();
        // With EXPANDING stored, isLoading, isExpanding and isSaving all return true.
        assertTrue(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isSaving(app));

        run(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.createLoadIntent(app, "missing.json"));
        // The finished load replaces the stored status, so both checks turn false.
        assertFalse(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isExpanding(app));

        run(intent("ACTION_SAVE").putExtra(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.PARAM_FILENAME, "s.json"));
        assertFalse(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.isSaving(app));
        // The shell set above is what the save writes.
        assertTrue(app.getFileStreamPath("s.json").exists());
    }
}
