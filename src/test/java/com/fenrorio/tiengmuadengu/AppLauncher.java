/*
 * Launches the app through AppHost and prints the screen's title and each visible grid title to
 * standard output; it asserts nothing.
 */
package com.fenrorio.tiengmuadengu;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its screen shows. Run it with the README's
 * start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        // Reset first, so static state left by other tests in the same JVM does not show up on the
        // screen.
        AppHost.newProcess();
        Activity screen = new AppHost().startScreen();
        System.out.println("== " + screen.getTitle());
        for (String title : AppHost.shownTitles(screen)) {
            System.out.println("[ " + title + " ]");
        }
    }
}
