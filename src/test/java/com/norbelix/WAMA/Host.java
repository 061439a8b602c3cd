/*
 * Keeps one ServiceController per service class in running, shared by service, start and run, so
 * the bound instance is the same one that receives starts. run repeats a cycle: idle the main
 * looper, deliver one started intent, drain each IntentService's looper and destroy those that
 * stopped themselves, until a round does nothing. waitFor loops run with short sleeps until a
 * deadline. The constructor must run before any activity is built, since it clears leftover
 * statics and registers the binders.
 */
package com.norbelix.WAMA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric, and only that: it runs each started intent on the real service class,
 * binds the screen's two services through their own onBind, gives MediaPlayer its media info (the device's decoder)
 * and idles the main looper so local broadcasts arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; an entry is removed and destroyed when its IntentService stops itself,
     * so the next start creates a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts up across all services, so every onStartCommand gets a new id and only the latest
     * stopSelf(startId) can stop a service.
     */
    private int startId;

    Host() {
        // Robolectric resets Android's statics between tests, but not these: each test starts from a fresh device.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "mapsByFilename");
        clear(AudioService.class, "waiting");
        Audio558736_PlaylistManager.setCurrentPlaylist(null);
        // Every data source reports a 60000 ms duration with no preparation delay, so tracks show
        // 1:00 and end after a minute of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each action's binder comes from the same service instance that started intents later
        // reach.
        bind("com.norbelix.WAMA.audio.action.START", AudioService.class);
        bind("com.norbelix.WAMA.AudioCache.action.START", AudioCacheService.class);
        // A rebind with a play intent reaches the audio service too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    private void bind(String action, Class<? extends Service> cls) {
        // The intent must match the one the app binds with for this binder to be returned.
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /** The one running instance of a service, created on first use as Android would. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            // create runs onCreate, as the system does before the first bind or start.
            controller = Robolectric.buildService(cls).create();
            running.put(cls.getName(), controller);
        }
        return cls.cast(controller.get());
    }

    /** Hands one started intent to its service's onStartCommand; an IntentService works on its own thread. */
    void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric does not call onStartCommand on its own; the flags are 0 and the start
            // id is fresh.
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // An unknown component fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Runs every started intent, waits for the intent services' threads, and repeats until all is quiet. */
    void run() {
        // Bounded at 100 rounds; if work remains after that it returns without failing, and
        // waitFor will call it again.
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
                // After a start the main looper is idled again before the next intent.
                continue;
            }
            boolean worked = false;
            // Copied to an array, because destroyed services are removed while looping.
            for (String name : running.keySet().toArray(new String[0])) {
                Service service = running.get(name).get();
                if (service instanceof IntentService) {
                    // Runs the work queued on the service's own looper, then delivers what that
                    // work posted to the main looper.
                    shadowOf(looperOf((IntentService) service)).idle();
                    idle();
                    // Its queue is empty: the last stopSelf(startId) ends it, and a new start makes a new one.
                    if (shadowOf(service).isStoppedBySelf()) {
                        running.remove(name).destroy();
                        worked = true;
                    }
                }
            }
            // Quiet means no service ended this round and no started intent is waiting.
            if (!worked && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Runs the host until the condition holds (background threads and AsyncTasks included), for at most 10 s. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            // The condition is tested after each full run, so a condition met by the last run past
            // the deadline still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The pause gives real background threads, such as downloads, time to progress
                // between runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper looperOf(IntentService service) {
        // Reads IntentService's private looper by reflection so run can idle it.
        return (Looper) field(IntentService.class, "mServiceLooper", service);
    }

    private static void clear(Class<?> cls, String name) {
        field(cls, name, null);
    }

    /** Reads a field; given no instance, it clears that static field. */
    private static Object field(Class<?> cls, String name, Object instance) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            if (instance == null) {
                // A null target is taken to mean a static field, which is set to null.
                field.set(null, null);
            }
            return instance == null ? null : field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
