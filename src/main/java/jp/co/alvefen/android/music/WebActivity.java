/*
 * Shows the store's top page in a WebView with JavaScript and plugins enabled. Each launch removes
 * all stored cookies before loading, so the page starts without an earlier session. The Back key
 * steps through WebView history before leaving, setting goingBack until onPageAccepted clears it.
 * The options menu offers reload and forward, and onDestroy detaches the clients and destroys the
 * WebView.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.cmbox.sp.music.R;

/**
 * ブラウザActivity.
 * 
 * 
 */
public class WebActivity extends Activity {

	/**
	 * onPrepareOptionsMenu adds these ids in this order, so menu item 1 is the forward entry.
	 */
	private final int menuIdReload = 0;
	private final int menuIdForward = 1;

	/** Web browser view. */
	private WebView		webView			= null;
	/** To detect if user is going back from activity history. */
	boolean				goingBack		= false;
	/** A login page was undone with goBack. */
	boolean				wentBack		= false;
	/** ページが読み込まれたか.*/
	boolean				pageLoaded		= false;
	
	/** Web page client listener. */
	private WebViewClient webViewClient = null;
	
	/** コンストラクタ */
	public WebActivity() {
	}
	
	@Override
	public final boolean dispatchKeyEvent(final KeyEvent event) {
		boolean result = true;
		// Only key-up events are intercepted; key-down and every other action go to default
		// handling.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			// With no back history, a Back release falls through to default handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& webView.canGoBack()) {
				goingBack = true;
				webView.goBack();
			} else {
				result = super.dispatchKeyEvent(event);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {		
		// set up WebView.
		setContentView(R.layout.weblayout);
		webView = (WebView) findViewById(R.id.webViewStore);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		// The sync manager is created and started before the CookieManager calls that follow.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		// All cookies are removed, so each launch of this screen starts with none.
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeSessionCookie();
		webView.setVerticalScrollbarOverlay(true);
		webViewClient = new WebPageClient(this);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new ProgressChromeClient(this));

		// The page load starts before super.onCreate runs.
		webView.loadUrl("http://store.example/jsp/top.jsp");

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// remove listeners.
		webViewClient = null;
		
		// removing callbacks.
		webView.stopLoading();
		// Clients are detached before destroy so that no callbacks reach this activity afterwards.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
		// webView is null from here on, so no later call on this activity may touch it.
		webView = null;
		System.gc();
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case menuIdReload:
			webView.reload();
			break;
		case menuIdForward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/** A page was reached on the way back: the back walk ends. */
	final void onPageAccepted() {
		goingBack = false;
	}

	@Override
	protected final void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is cleared and rebuilt each time it opens, so the forward item's enabled state
		// is always current.
		menu.clear();
		menu.add(Menu.NONE, menuIdReload, Menu.NONE, R.string.reload).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, menuIdForward, Menu.NONE, R.string.goForward).setIcon(
				R.drawable.ic_menu_forward);
		// Forward is disabled when the WebView has no forward history.
		menu.getItem(1).setEnabled(webView.canGoForward());

		return super.onPrepareOptionsMenu(menu);
	}

}
