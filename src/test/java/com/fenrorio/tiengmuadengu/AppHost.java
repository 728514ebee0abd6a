package com.fenrorio.tiengmuadengu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android's service host under Robolectric: the services that the app starts
 * are created and run here, one instance of each service class, as the system would.
 */
final class AppHost {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs every service start the app has asked for, and the starts that those ask for, until
     * none is left. Returns the actions run, in order.
     */
    List<String> runStartedServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        idleMain();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            start(intent);
        }
        return actions;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intentClass(intent));
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) intentClass(intent), intent).create();
            services.put(intentClass(intent), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle(controller.get());
        return (T) controller.get();
    }

    static void idle(Service service) {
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
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
