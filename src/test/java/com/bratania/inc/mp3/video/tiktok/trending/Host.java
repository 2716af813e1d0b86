/*
 * Does for Robolectric tests the service handling that Android would do. settle drains the started
 * and stopped service queues that Robolectric records: it creates each service class once,
 * delivers start commands and destroys stopped services, idling the main looper between steps. One
 * controller per class is kept in a map tied to the current application, so starts, binds and
 * running() all reach the same instance. Activity launches build the class named by the intent's
 * component and end with settle, so the services they start have run. until repeats settle every
 * 10 ms so that work on background threads can finish.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.ListView;

import java.util.Arrays;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.OutsideHosts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves undone: the services that the app starts are created
 * and run, and the ones it binds are connected, as Android would.
 */
public final class Host {

    /** The running instance of each service class, shared by its starts and binds, as on Android. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The application that the services map belongs to, compared by identity in running(), so
     * controllers made under an earlier application are dropped and never reused.
     */
    private static Application servicesOwner;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does and shows its home screen. */
    public static ActivityController<Activity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    /** Starts the activity that an intent names, the way the app's own startActivity reaches it. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent) {
        try {
            // The intent must name a component, as a launch intent or an explicit app intent does.
            // A class name that can't be loaded becomes an IllegalStateException.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
            // setup takes the activity through create, start and resume and makes it visible;
            // settle then runs any services that this started.
            controller.setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen from the home screen, as a user does: its row is tapped. */
    public static <T extends Activity> T openFromHome(Class<T> screenClass) {
        Activity home = launch().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        // The row index is the class's position in home_screen_classes; a class not in the array
        // gives -1. startNextActivity then builds the activity that the tap asked for.
        shadowOf((ListView) home.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(screenClass.getName()));
        return screenClass.cast(startNextActivity().get());
    }

    /** Runs the app's services and main looper while their background work goes on, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // The limit is ten seconds from the call. The condition is checked before each pause, so a
        // condition that already holds returns at once without settling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Settling after each pause delivers what the background work posted to the main
            // looper and runs any services it started.
            settle();
        }
    }

    /**
     * The audio screens' set-up: storage mounted when asked, the outside hosts' stand-in started,
     * the cache service and the player bindable. Returns the stand-in.
     */
    public static OutsideHosts startOutsideHostsAndAudioServices(boolean mountedStorage) {
        if (mountedStorage) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        OutsideHosts hosts = OutsideHosts.start();
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
        return hosts;
    }

    /**
     * A host on this machine that sends a long track slowly, until done counts down, so that its
     * download is still running when cancelled. Started; a test points http.proxyPort at it.
     */
    public static HttpServer slowHost(CountDownLatch done) throws IOException {
        // Port 0 asks the system for a free port, which the caller reads from the server's
        // address; the server listens on loopback only.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 1 MiB. At 1 KiB per 20 ms wait the body would take about 20 s
            // to fill, so a test that counts down sooner ends the response short of that length.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                // await returns true once done reaches zero, which ends the loop; until then each
                // timeout sends another zero-filled KiB.
                while (!done.await(20, TimeUnit.MILLISECONDS)) {
                    body.write(new byte[1024]);
                    body.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slow.start();
        return slow;
    }

    /** The running instance of the service class, created when it is not running. */
    public static <T extends Service> T running(Class<T> cls) {
        // The intent names only the class, so a service created here only gets onCreate and no
        // start command.
        return cls.cast(service(new Intent(app(), cls)).get());
    }

    /** Starts the activity that the app asked to start last. */
    public static ActivityController<Activity> startNextActivity() {
        // The app must have started an activity that is still pending; with none, start receives
        // null and fails on its component.
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Connects a binding to the service class: its onBind result reaches the app's connections.
     * A bind that names only the class reaches it (and only creates it, as BIND_AUTO_CREATE does);
     * one that also names an action reaches the class made bindable last.
     */
    public static <T extends Service> T bindable(Class<T> cls) {
        T service = running(cls);
        // onBind is called once on the shared instance with a class-only intent, so every
        // connection gets this one binder whatever its intent says.
        IBinder binder = service.onBind(new Intent(app(), cls));
        // The intent-keyed registration serves class-only binds; the component-keyed one is
        // overwritten by each later call, which is why the class made bindable last answers binds
        // with an action.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), new ComponentName(app(), cls), binder);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), binder);
        return service;
    }

    /**
     * Runs each service that the app has started, creating it when it is not running, and
     * destroys each that it has stopped, then runs the main looper, until nothing is left.
     */
    public static void settle() {
        ShadowApplication shadow = shadowOf(app());
        // Idling first runs work already queued, which may itself start or stop services before
        // the queues are read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while (true) {
            // A started service is handled before any stopped one, and the looper idles after
            // each, so a service started and then stopped is created and run before it is
            // destroyed.
            if ((intent = shadow.getNextStartedService()) != null) {
                // Robolectric lists binds with the starts; a bind of the class alone (no action, no
                // extras) is no start.
                if (intent.getExtras() == null && intent.filterEquals(new Intent().setComponent(intent.getComponent())))
                    service(intent);
                else
                    service(intent).withIntent(intent).startCommand(0, 1);
            } else if ((intent = shadow.getNextStoppedService()) != null) {
                // Removing the controller means a later start creates a fresh instance; a stop for
                // a class that never ran finds nothing and is ignored.
                ServiceController<? extends Service> stopped = running().remove(intent.getComponent().getClassName());
                if (stopped != null)
                    stopped.destroy();
            } else {
                // The loop ends only when both queues are empty, so services that keep starting
                // one another keep it running.
                break;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Robolectric's MediaPlayer must be told what each source holds: here every source is a
     * minute of sound that prepares at once. Called before a service runs; tests may call it too.
     */
    public static void mediaInfo() {
        // The provider ignores its source argument, so every data source gets the same info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Map<String, ServiceController<? extends Service>> running() {
        // Robolectric gives each test its own application, so this identity check drops the
        // controllers left over from the previous test.
        if (servicesOwner != app()) {
            services.clear();
            servicesOwner = app();
        }
        return services;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        // Services are keyed by class name, so intents that differ only in action or extras reach
        // one instance.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running().get(name);
        if (service == null) {
            // Media info is set before create, so a service that builds its player in onCreate
            // already sees it.
            mediaInfo();
            try {
                // create runs only onCreate; any start command is left to the caller, as settle
                // does.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // running() above has already synced the map to the current application, so the field
            // is written directly.
            services.put(name, service);
        }
        return service;
    }
}
