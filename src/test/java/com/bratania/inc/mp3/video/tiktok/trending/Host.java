package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves undone: the services that the app starts are created
 * and run, and the ones it binds are connected, as Android would.
 */
public final class Host {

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

    /** Connects a binding to the service class: its onBind result reaches the app's connections. */
    public static <T extends Service> T bindable(Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        IBinder binder = service.onBind(new Intent(app(), cls));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), binder);
        return service;
    }

    /** Runs each service that the app has started, then the main looper, until nothing is left. */
    @SuppressWarnings("unchecked")
    public static void settle() {
        ShadowApplication shadow = shadowOf(app());
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
