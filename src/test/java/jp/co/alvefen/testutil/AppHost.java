/*
 * Completes the service binding that Robolectric leaves undone. Each service is built and created
 * through Robolectric, the main looper is drained, and the service's own onBind binder goes to
 * every bound connection of the application whose class has the mapped simple name. Calls must
 * come after the application's onCreate has registered its connections. Controllers are kept in a
 * static list so that destroyServices can destroy them in the order they were created.
 */
package jp.co.alvefen.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import jp.co.alvefen.android.service.music.DownloadService;
import jp.co.alvefen.android.service.music.MailRingerService;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.android.service.music.RingerService;

/**
 * The Android host's part of binding, which Robolectric leaves to the test. Robolectric answers
 * the application's bindService calls (made in its onCreate, before any test code) with no
 * binder; here each service is created and its own onBind binder handed to the application's
 * connection for it.
 */
public final class AppHost {

    /** The application's connection classes, named after other services, by what each holds. */
    private static final Map<Class<? extends Service>, String> CONNECTIONS = Map.of(
            MediaPlayerService.class, "LibraryServiceConnection",
            RingerService.class, "DownloadServiceConnection",
            MailRingerService.class, "MediaServiceConnection",
            DownloadService.class, "PlayerServiceConnection");

    /**
     * Static and shared by every test in the JVM; only destroyServices empties it.
     */
    private static final List<ServiceController<? extends Service>> started = new ArrayList<>();

    private AppHost() {
    }

    /** Binds all four services that the application binds. */
    public static void bindServices(Application app) {
        for (Class<? extends Service> type : List.of(MediaPlayerService.class, RingerService.class,
                MailRingerService.class, DownloadService.class)) {
            bind(app, type, null);
        }
    }

    /** Creates one service (with the intent that starts it, or none) and binds it to the application. */
    public static <T extends Service> ServiceController<T> bind(Application app, Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        started.add(service);
        // Runs pending main-thread work, such as anything the service's onCreate posted, before
        // the connections are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // A type missing from CONNECTIONS gives null, which matches no name. The service is
            // still created and tracked, but no connection receives it.
            if (connection.getClass().getSimpleName().equals(CONNECTIONS.get(type))) {
                // onBind runs once for each matching connection, each time with a fresh explicit
                // intent.
                connection.onServiceConnected(new ComponentName(app, type),
                        service.get().onBind(new Intent(app, type)));
            }
        }
        return service;
    }

    /** Destroys the services created here, as Android does when the app ends (the player frees its port). */
    public static void destroyServices() {
        for (ServiceController<? extends Service> service : started) {
            service.destroy();
        }
        started.clear();
    }
}
