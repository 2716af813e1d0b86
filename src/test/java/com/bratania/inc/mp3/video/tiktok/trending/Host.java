package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves undone: the services that the app starts are created
 * and run, and the ones it binds are connected, as Android would.
 */
public final class Host {

    /** The running instance of each service class, shared by its starts and binds, as on Android. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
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
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
            controller.setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the app asked to start last. */
    public static ActivityController<Activity> startNextActivity() {
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Connects a binding to the service class: its onBind result reaches the app's connections.
     * A bind that names only the class reaches it (and only creates it, as BIND_AUTO_CREATE does);
     * one that also names an action reaches the class made bindable last.
     */
    public static <T extends Service> T bindable(Class<T> cls) {
        T service = cls.cast(service(new Intent(app(), cls)).get());
        IBinder binder = service.onBind(new Intent(app(), cls));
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
        ShadowLooper.idleMainLooper();
        Intent intent;
        while (true) {
            if ((intent = shadow.getNextStartedService()) != null) {
                // Robolectric lists binds with the starts; a bind of the class alone (no action, no
                // extras) is no start.
                if (intent.getExtras() == null && intent.filterEquals(new Intent().setComponent(intent.getComponent())))
                    service(intent);
                else
                    service(intent).withIntent(intent).startCommand(0, 1);
            } else if ((intent = shadow.getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = running().remove(intent.getComponent().getClassName());
                if (stopped != null)
                    stopped.destroy();
            } else {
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Map<String, ServiceController<? extends Service>> running() {
        if (servicesOwner != app()) {
            services.clear();
            servicesOwner = app();
        }
        return services;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running().get(name);
        if (service == null) {
            mediaInfo();
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }
}
