/*
 * Exercises the store tab's WebActivity through Robolectric's WebView shadow. No page really
 * loads, so the tests push history entries and call the WebViewClient and WebChromeClient
 * callbacks themselves. This covers the options menu, the Back key, the progress bar, which links
 * leave the WebView, and which pages are skipped while walking back. The activity's goingBack flag
 * carries state between the Back key and onPageStarted.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import jp.cmbox.sp.music.R;

/**
 * The store tab: WebActivity shows the store's pages (WebView fetches nothing under Robolectric,
 * so the page events are played by the test), WebPageClient hands the app's links out.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private WebActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebViewClient client;

    /**
     * Each test gets a freshly set-up activity; client is whatever WebViewClient the activity
     * registered on its WebView.
     */
    @Before
    public void openStore() {
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        web = (WebView) activity.findViewById(R.id.webViewStore);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
    }

    /**
     * Sends a full key press, down then up, as the handset does.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A fresh menu is prepared on every call, so the enabled state of its items reflects the
     * history at that moment.
     */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void storeLoadsTopPageWalksBackReloadsGoesForwardAndShowsProgress() {
        String top = "http://store.example/jsp/top.jsp";
        String song = "http://store.example/jsp/song.jsp";
        // Setting up the activity loads the top page.
        assertEquals(top, shadowWeb.getLastLoadedUrl());
        // With two entries the current page is the song page, so there is nothing to go forward to
        // yet.
        shadowWeb.pushEntryToHistory(top);
        shadowWeb.pushEntryToHistory(song);

        // Menu: Reload, and Forward only when there is a page to go forward to.
        assertEquals(activity.getString(R.string.reload), menu().getItem(0).getTitle().toString());
        assertEquals(activity.getString(R.string.goForward), menu().getItem(1).getTitle().toString());
        assertFalse(menu().getItem(1).isEnabled());
        // Back walks the page history.
        back();
        // Back goes to the top page instead of closing, because history allows going back.
        assertEquals(top, web.getOriginalUrl());
        assertFalse(activity.isFinishing());
        assertTrue(menu().getItem(1).isEnabled());
        // Item 1 (Forward) returns to the song page, and item 0 (Reload) reloads it once.
        activity.onOptionsItemSelected(menu().getItem(1));
        assertEquals(song, web.getOriginalUrl());
        activity.onOptionsItemSelected(menu().getItem(0));
        assertEquals(1, shadowWeb.getReloadInvocations());

        // The progress bar fills while a page loads and hides when it is done.
        View frame = activity.findViewById(R.id.frameLayoutProgress);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBarLoading);
        // Progress 40 is shown on the bar with its frame visible; progress 100 hides the frame.
        shadowWeb.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, frame.getVisibility());
        shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, frame.getVisibility());

        // With no page left behind, Back closes the store.
        back();
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLinksGoOutAsViewIntentsAndMarketLinksAreSwallowed() {
        // Links with these schemes must be consumed (true) and started as browsable VIEW intents
        // that carry the link itself as data.
        for (String link : new String[] { "nbigp://CP000001/C1/P1/A1", "Control-auoneidSetting://open" }) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // Market links are consumed too, but start nothing; the loop has already taken its two
        // intents, so the queue must now be empty.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://market.android.com/details?id=x"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An ordinary store page returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://store.example/jsp/song.jsp"));
    }

    @Test
    public void loginPagesAreSkippedOnlyWhileGoingBack() {
        // Going back must be possible for the skipping to call goBack.
        shadowWeb.setCanGoBack(true);
        // A login page reached while moving forward is loaded normally, so there is no goBack yet.
        client.onPageStarted(web, "https://i.mydocomo.com/login", null);
        assertEquals(0, shadowWeb.getGoBackInvocations());

        back();
        // A login page reached on the way back is undone, and so is the page that follows it.
        client.onPageStarted(web, "https://i.mydocomo.com/login", null);
        // Two goBack calls: one from the Back key itself and one that skips the login page.
        assertEquals(2, shadowWeb.getGoBackInvocations());
        client.onPageStarted(web, "https://id.auone.jp/login", null);
        // A login page on the other host is skipped as well.
        assertEquals(3, shadowWeb.getGoBackInvocations());
        client.onPageStarted(web, "http://store.example/jsp/song.jsp", null);
        // The page reached right after a skipped login page is also undone.
        assertEquals(4, shadowWeb.getGoBackInvocations());
        // The next page is accepted and ends the walk back.
        client.onPageStarted(web, "http://store.example/jsp/top.jsp", null);
        // This page is kept, goingBack is cleared, and from then on login pages load normally
        // again.
        assertEquals(4, shadowWeb.getGoBackInvocations());
        assertFalse(activity.goingBack);
        client.onPageStarted(web, "https://i.mydocomo.com/login", null);
        assertEquals(4, shadowWeb.getGoBackInvocations());
    }
}
