/*
 * Renders the launcher screen to a PNG under Robolectric. AppHost binds the four services into the
 * application's connections first. Then setup() creates, starts and resumes SPModePlayerActivity
 * in one call, its decor view is drawn onto a bitmap, and the services are destroyed.
 */
package jp.co.alvefen.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.alvefen.android.music.SPModePlayerActivity;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.RealTabs;

/**
 * Starts the app in Robolectric as Android would: the application from the manifest, its four
 * services bound, then the launcher with its tabs. Saves a picture of the screen and prints its
 * path. Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class, RealTabs.Group.class,
        RealTabs.Activity.class })
public class LaunchApp {

    @Test
    public void start() throws Exception {
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        Activity launcher = Robolectric.buildActivity(SPModePlayerActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        // The size comes from the layout pass that setup() ran. NATIVE graphics mode makes the
        // draw below produce real pixels, and createBitmap throws if either size is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        // Destroys the services that bindServices created and empties AppHost's static list for
        // later tests in the same JVM.
        AppHost.destroyServices();
    }
}
