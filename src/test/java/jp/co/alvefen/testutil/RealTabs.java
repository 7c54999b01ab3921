/*
 * Shadow classes that replace Robolectric's default shadows for the tab classes. Host, Spec, Group
 * and Activity add nothing beyond the shadow classes they extend. Manager intercepts
 * LocalActivityManager's startActivity and getActivity instead. It builds each tab's activity once
 * per id through create, start, postCreate and resume, and returns the same activity's window for
 * later calls with that id.
 */
package jp.co.alvefen.testutil;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabActivity stand-ins keep tabs in a list and start no tab
 * content. Given in @Config(shadows = ...), these let the real tab host run, with each tab's
 * activity started by Robolectric in place of the host's LocalActivityManager.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Manager {
        /**
         * Robolectric makes one shadow per LocalActivityManager, so each manager keeps its own
         * tabs.
         */
        private final Map<String, android.app.Activity> started = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            if (!started.containsKey(id)) {
                // The intent must name an explicit component. Without one this throws
                // NullPointerException, and a named class that is not an Activity makes asSubclass
                // throw ClassCastException.
                Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Activity.class);
                started.put(id, Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get());
            }
            return started.get(id).getWindow();
        }

        @Implementation
        protected android.app.Activity getActivity(String id) {
            // An id that was never started gives null.
            return started.get(id);
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Activity extends Group {
    }
}
