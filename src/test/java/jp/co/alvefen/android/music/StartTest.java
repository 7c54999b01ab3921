package jp.co.alvefen.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTabHost;

import jp.co.alvefen.android.service.music.DownloadService;
import jp.co.alvefen.android.service.music.MailRingerService;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.android.service.music.RingerService;
import jp.co.alvefen.testutil.TestSongs;

/**
 * Starting the app: the application binds its four services and builds the library caches; the
 * launcher shows four tabs, opens on the store, and a touch on the selected store tab goes back to
 * the last library tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final List<ServiceController<? extends Service>> SERVICES = new ArrayList<>();

    /**
     * The host's part: each service the application binds is created and its binder registered
     * for that service's intent. Robolectric answers a bindService with what was registered at the
     * time of the call, so the application then starts (again) and its bindings complete.
     */
    static DRMPlayerApplication startApp() {
        DRMPlayerApplication app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(MediaPlayerService.class, RingerService.class,
                MailRingerService.class, DownloadService.class)) {
            Intent intent = new Intent(app, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            SERVICES.add(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.get().onBind(intent));
        }
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    @After
    public void tearDown() {
        stopApp();
    }

    /** Destroys the services that startApp created (the player's server frees its port). */
    static void stopApp() {
        for (ServiceController<? extends Service> service : SERVICES) {
            service.destroy();
        }
        SERVICES.clear();
    }

    @Test
    public void applicationBindsItsServicesAndBuildsTheLibraryCaches() throws Exception {
        TestSongs.addSong(RuntimeEnvironment.getApplication(), "00000001", "Song", "Singer", "Record", new byte[64], null);

        DRMPlayerApplication app = startApp();

        assertTrue(app.getMediaPlayerService().isPlaying()); // the player's local server runs
        assertNotNull(app.getRingerService());
        assertNotNull(app.getMailRingerService());
        assertNotNull(app.getDownloadService());
        assertEquals(List.of("Singer"), app.artistNames);
        assertEquals(1, app.albumKeys.size());
        assertNotNull(app.albumMap.get(app.albumKeys.get(0)));
    }

    @Test
    public void launcherOpensOnTheStoreAndTheStoreTabGoesBackToTheLastLibraryTab() {
        startApp();
        SPModePlayerActivity launcher = Robolectric.buildActivity(SPModePlayerActivity.class).setup().get();
        TabHost tabs = launcher.getTabHost();
        ShadowTabHost host = shadowOf(tabs);

        String[] tags = {"Playlists", "Artists", "Songs", "Store"};
        Class<?>[] screens = {ExistPlayListActivity.class, ArtistLibraryActivity.class,
                AllSongsLiblaryActivity.class, WebActivity.class};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(screens[i].getName(),
                    shadowOf(host.getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("Store", tabs.getCurrentTabTag());

        tabs.setCurrentTabByTag("Songs");
        tabs.setCurrentTabByTag("Store");
        long now = SystemClock.uptimeMillis();
        shadowOf(host.getSpecByTag("Store")).getIndicatorAsView()
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Songs", tabs.getCurrentTabTag());
    }
}
