/*
 * Checks start-up in two parts: the application binding its services and building its library
 * caches, and the launcher's tab host. The shadows listed in @Config are RealTabs classes for the
 * tab host, spec, manager, group and activity. The launcher test depends on them to reach the
 * activity behind each tab and to deliver a touch to a tab view.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.RealTabs;
import jp.co.alvefen.testutil.TestSongs;

/**
 * Starting the app: the application binds its four services and builds the library caches; the
 * launcher shows four tabs, opens on the store, and a touch on the selected store tab goes back to
 * the last library tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class, RealTabs.Group.class,
        RealTabs.Activity.class })
public class StartTest {

    @After
    public void tearDown() {
        // Services bound through AppHost would otherwise stay bound into the next test.
        AppHost.destroyServices();
    }

    @Test
    public void applicationBindsItsServicesAndBuildsTheLibraryCaches() throws Exception {
        DRMPlayerApplication app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        TestSongs.addSong(app, "00000001", "Song", "Singer", "Record", new byte[64], null);
        // The application already exists before the test body runs, so onCreate is called again
        // after the song is stored; this lets the caches be built from a database that holds it.
        app.onCreate(); // the app starts with that song stored

        // Binds the application's four services; the getters checked below return them only after
        // this call.
        AppHost.bindServices(app);
        assertTrue(app.getMediaPlayerService().isServerStarted()); // the player's local server runs
        assertNotNull(app.getRingerService());
        assertNotNull(app.getMailRingerService());
        assertNotNull(app.getDownloadService());
        // One stored song gives one artist name, and one album key whose album map entry exists.
        assertEquals(List.of("Singer"), app.artistNames);
        assertEquals(1, app.albumKeys.size());
        assertNotNull(app.albumMap.get(app.albumKeys.get(0)));
    }

    @Test
    public void launcherOpensOnTheStoreAndTheStoreTabGoesBackToTheLastLibraryTab() {
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        SPModePlayerActivity launcher = Robolectric.buildActivity(SPModePlayerActivity.class).setup().get();
        TabHost tabs = launcher.getTabHost();

        Class<?>[] screens = {ExistPlayListActivity.class, ArtistLibraryActivity.class,
                AllSongsLiblaryActivity.class, WebActivity.class};
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Visits tabs 0 to 3 in order and checks which activity the local activity manager holds
        // under each tab's tag; the loop leaves tab 3 selected.
        for (int i = 0; i < screens.length; i++) {
            tabs.setCurrentTab(i);
            assertEquals(screens[i], launcher.getLocalActivityManager().getActivity(tabs.getCurrentTabTag()).getClass());
        }
        // Tab 3, the last one visited, is tagged "Store".
        assertEquals("Store", tabs.getCurrentTabTag());

        tabs.setCurrentTabByTag("Songs");
        // Selecting Songs and then Store makes Songs the last library tab seen before the store.
        tabs.setCurrentTabByTag("Store");
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch on tab view 3 while the store tab is already selected must switch
        // back to that last library tab.
        tabs.getTabWidget().getChildTabViewAt(3)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Songs", tabs.getCurrentTabTag());
    }
}
