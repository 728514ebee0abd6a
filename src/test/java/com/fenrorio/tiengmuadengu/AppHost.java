/*
 * Test helper that stands in for the system around the app. Call newProcess first to clear static
 * state, then startScreen, which makes the audio cache bindable, builds the launcher activity and
 * runs the services it asked to start. Service starts are pulled one by one from Robolectric's
 * queue of started services and sent to one ServiceController per service class, kept in services.
 * The static helpers idle the main looper, an IntentService's own looper, or wait for work on
 * other threads, so each test decides when queued work actually runs.
 */
package com.fenrorio.tiengmuadengu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's service host under Robolectric: the services that the app starts
 * are created and run here, one instance of each service class, as the system would.
 */
final class AppHost {
    /**
     * One controller per service class, created on first start, so later starts reach the same
     * instance, as with a single running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled in delivery order; a start without an action is recorded as null.
     */
    final List<String> actionsRun = new ArrayList<>();

    /**
     * Clears what the app keeps in static fields, as a new process would: a test starts with none.
     */
    static void newProcess() {
        // Android names the app's cache folder in java.io.tmpdir
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // The broadcast manager singleton would keep the receivers of an earlier test; clearing it
        // drops them all.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1627287580_e107c3dc1f_PlaylistManager.setLoadedPlaylist(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
    }

    /**
     * Starts the app's launcher screen, as the system would, with the audio cache bindable and a
     * media player that plays any sound file.
     */
    Audioplayer_1627287580_e107c3dc1f startScreen() {
        // Every source reports a 1000 ms duration and no preparation delay, so any track can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        // The cache's component is tied to the binder of this same service instance, so the
        // screen's bind and the host's starts reach one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.get().onBind(null));
        // setup runs the activity through create, start, postCreate, resume and visible.
        Audioplayer_1627287580_e107c3dc1f screen = Robolectric.buildActivity(Audioplayer_1627287580_e107c3dc1f.class).setup().get();
        runStartedServices();
        return screen;
    }

    /**
     * Runs every service start the app has asked for, and the starts that those ask for, until
     * none is left. The actions run are added to actionsRun.
     */
    void runStartedServices() {
        Intent intent;
        // Idling first runs work the main thread has posted, so the starts it queues are in the
        // queue before it is read.
        idleMain();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists a bind of the audio cache among the starts: it runs no start command
            if (intent.getAction() != null || intentClass(intent) != AudioCacheService.class) {
                actionsRun.add(intent.getAction());
                // A service may queue more starts while it runs; the loop re-reads the queue on
                // every pass, so those run too.
                start(intent);
            }
        }
    }

    /**
     * Hands the intent to its service, created on first use, and waits until the service is idle.
     */
    <T extends Service> T start(Intent intent) {
        ServiceController<? extends Service> controller = startWithoutWaiting(intent);
        idle(controller.get());
        // The cast is unchecked: the caller's T must match the intent's component class.
        @SuppressWarnings("unchecked") T service = (T) controller.get();
        return service;
    }

    /**
     * The running service of this class, or null when nothing started it.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller != null ? type.cast(controller.get()) : null;
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> startWithoutWaiting(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intentClass(intent));
        if (controller == null) {
            // The first intent for a class builds and creates its service; later intents only
            // start it.
            controller = Robolectric.buildService((Class<? extends Service>) intentClass(intent), intent).create();
            services.put(intentClass(intent), controller);
        }
        // Every start uses flags 0 and start id 1, and nothing is idled here, so the caller
        // decides when the queued work runs.
        return controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Records the local broadcasts with these actions.
     */
    static List<Intent> record(String... actions) {
        // Filled as broadcasts arrive; the receiver stays registered until newProcess clears the
        // broadcast manager.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without the default category in the filter, broadcasts that carry it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, each round also running the main
        // looper's posted work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle(Service service) {
        // An IntentService handles its intents on its own looper, read by reflection; idling it
        // runs them, and the main looper then runs whatever they posted back.
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        idleMain();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            // Maps an explicit intent to its service class; an unknown class name fails the test
            // instead of being skipped.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException exp) {
            throw new AssertionError(exp);
        }
    }

    /**
     * The track titles that the screen's grid shows.
     */
    static List<String> shownTitles(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // The grid creates its child views only once measured and laid out at a fixed 1080 by 1920
        // size, so only the rows that fit on that screen are listed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child of the grid is read as a TextView.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
