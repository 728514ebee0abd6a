/*
 * Tests of the player screen's first start and of the track grid's column count, each run from a
 * new process. The first test checks that a fresh start shows the titles from the resource array
 * and saves PLAYLIST_FILE, and that a later start reads that file instead of building the list
 * again.
 */
package com.fenrorio.tiengmuadengu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        AppHost.newProcess();
    }

    @Test
    public void freshInstallShowsTheArraysTracksAndSavesThemThenTheNextStartLoadsTheFile() {
        Activity screen = new AppHost().startScreen();
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(titles, AppHost.shownTitles(screen));
        assertTrue(app.getFileStreamPath(Audioplayer_1627287580_e107c3dc1f.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist makes the second start depend on the saved file.
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(null);
        AppHost host = new AppHost();
        Activity again = host.startScreen();
        List<String> actions = host.actionsRun;
        assertEquals(titles, AppHost.shownTitles(again));
        // No ACTION_EXPAND among the second host's recorded actions shows that the titles came
        // from the file, not from the resource arrays.
        assertFalse(actions.contains(Audioplayer_1627287580_e107c3dc1f_PlaylistManager.ACTION_EXPAND));
    }

    private static RecyclerView grid() {
        Activity screen = new AppHost().startScreen();
        AppHost.shownTitles(screen);
        return screen.findViewById(R.id.track_grid);
    }

    private static int spanCount(RecyclerView grid) {
        // The cast assumes that the grid uses a GridLayoutManager.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aPhoneKeepsTheGridsColumnCount() {
        // Under the default qualifiers the phone layout keeps two spans.
        assertEquals(2, spanCount(grid()));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-xlarge-mdpi")
    public void aLargeScreenFitsColumnsOfThePhonesWidth() {
        // 1080 dp wide, with columns of 360 dp / 2: six spans of 180 dp
        RecyclerView grid = grid();
        assertEquals(6, spanCount(grid));

        // attached again at the same width: still six
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(6, spanCount(grid));
    }
}
