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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import jp.co.alvefen.android.service.music.DownloadService;
import jp.co.alvefen.android.service.music.MailRingerService;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.android.service.music.RingerService;

/**
 * The Android host's part of binding, which Robolectric leaves to the test: each service that the
 * application binds is created and its own onBind binder is handed to the application's
 * connections.
 */
public final class AppHost {

    /** The application's connection classes, named after other services, and what each holds. */
    private static final Object[][] BOUND = {
            { "LibraryServiceConnection", MediaPlayerService.class },
            { "DownloadServiceConnection", RingerService.class },
            { "MediaServiceConnection", MailRingerService.class },
            { "PlayerServiceConnection", DownloadService.class } };

    private static final List<ServiceController<? extends Service>> started = new ArrayList<>();

    private AppHost() {
    }

    /** Destroys the services that bindServices created, as Android does when the app ends. */
    public static void destroyServices() {
        for (ServiceController<? extends Service> service : started) {
            service.destroy();
        }
        started.clear();
    }

    /**
     * Robolectric answered the application's bindService calls (made in its onCreate, before any
     * test code) with no binder: creates each service and hands its binder to its connection.
     */
    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            for (Object[] bound : BOUND) {
                if (connection.getClass().getSimpleName().equals(bound[0])) {
                    Class<? extends Service> type = (Class<? extends Service>) bound[1];
                    ServiceController<? extends Service> service = Robolectric.buildService(type).create();
                    started.add(service);
                    connection.onServiceConnected(new ComponentName(app, type), service.get().onBind(new Intent(app, type)));
                }
            }
        }
    }
}
