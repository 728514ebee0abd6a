/*
 * Tests of the settings screen and of the preference for autoplaying downloaded tracks. The first
 * test opens settings from the menu and flips the preference by clicking its row; the second turns
 * the preference off and checks that a downloaded track is cached while no AudioService is
 * obtained.
 */
package com.fenrorio.tiengmuadengu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private Audioplayer_1627287580_e107c3dc1f screen;

    @Before
    public void startScreen() {
        AppHost.newProcess();
        screen = host.startScreen();
    }

    @Test
    public void theMenuOpensTheSettingsWithAMultiLineCheckbox() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.settings));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The settings activity is built from the intent that the menu item started, because
        // Robolectric records started activities rather than launching them.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        TextView title = settings.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.autoplay_downloaded_title), title.getText().toString());
        assertFalse(title.isSingleLine());
        // The fallback is false, so a true result shows that the preference is stored as on before
        // any click.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
            .getBoolean(app.getString(R.string.pref_autoplay_downloaded), false));

        ((View) title.getParent().getParent()).performClick();
        // The fallback here is true, so false can only come from the stored value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
            .getBoolean(app.getString(R.string.pref_autoplay_downloaded), true));
    }

    @Test
    public void withTheSettingOffADownloadedTrackIsCachedAndNotPlayed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_autoplay_downloaded), false).commit();
        AppHost.shownTitles(screen);
        AudioItem remote = Audioplayer_1627287580_e107c3dc1f_PlaylistManager.getLoadedPlaylist().tracks.get(1);
        try (TrackServer server = new TrackServer(Uri.parse(remote.file).getPort())) {
            ((RecyclerView) screen.findViewById(R.id.track_grid)).getChildAt(1).performClick();
            host.runStartedServices();
        }
        // Checked after the server is closed, so the caching finished while the server was still
        // running.
        assertTrue(AudioCacheService.getCacheMap(Audioplayer_1627287580_e107c3dc1f.CACHE_FILE).isCached(remote.file));
        assertNull(host.service(AudioService.class));
    }
}
