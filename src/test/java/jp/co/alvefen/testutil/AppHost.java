package jp.co.alvefen.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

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

    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] BOUND = new Class[] {
            MediaPlayerService.class, RingerService.class, MailRingerService.class, DownloadService.class };

    private AppHost() {
    }

    public static void bindServices(Application app) {
        for (Class<? extends Service> type : BOUND) {
            Service service = Robolectric.buildService(type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
