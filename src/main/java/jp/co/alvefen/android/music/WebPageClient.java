/*
 * Steers loading in WebActivity's WebView. URLs with the two custom schemes are handed to external
 * activities, store URLs are blocked, and any SSL error cancels the load. While the activity's
 * goingBack flag is set, page starts on login hosts are reversed with goBack. The class shares
 * goingBack and wentBack with the activity and calls its onPageAccepted when a page is reached by
 * ordinary navigation.
 */
package jp.co.alvefen.android.music;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Webタブ上でURLが読み込まれる際の処理
 */
final class WebPageClient extends WebViewClient {

    final WebActivity activity;

    WebPageClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * 専用スキームのURLは外部アクティビティで開き、マーケットのURLは読み込まない
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = false;
        if (url.startsWith(String.format("nbigp://%s/", "CP000001"))) {
            Uri uri = Uri.parse(url);
            // Returning true after starting the intent stops the WebView from loading the URL
            // itself.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            this.activity.startActivity(intent);
            ret = true;
        } else if (url.startsWith("Control-auoneidSetting://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            this.activity.startActivity(intent);
            ret = true;
        } else if (url.startsWith("http://market.android.com/") || url.startsWith("https://play.google.com/")) {
            // Returns true without starting any intent, so store URLs open nowhere.
            ret = true;
        } else {
            ret = super.shouldOverrideUrlLoading(view, url);
        }
        return ret;
    }

    /**
     * ページ読み込み開始イベント
     * ログインページへの遷移は一つ前のページへ戻す
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // getHost returns null for URLs without a host, such as "about:blank", which is why host
        // is null-checked below.
        String host = Uri.parse(url).getHost();
        // While goingBack is set, a start on a login host is undone with goBack and wentBack
        // is set. The next page started after that is also undone, once. Only a page reached
        // without wentBack counts as accepted. Each goBack needs history to exist.
        if (this.activity.goingBack && url.startsWith("https://i.mydocomo.com/")) {
            // With no history, nothing is undone and wentBack stays unchanged.
            if (view.canGoBack()) {
                view.goBack();
                this.activity.wentBack = true;
            }
        } else if (this.activity.goingBack && host != null && host.endsWith("auone.jp")) {
            if (view.canGoBack()) {
                view.goBack();
                this.activity.wentBack = true;
            }
        } else if (this.activity.goingBack) {
            if (this.activity.wentBack) {
                if (view.canGoBack()) {
                    view.goBack();
                    this.activity.wentBack = false;
                }
            } else {
                this.activity.onPageAccepted();
                this.activity.wentBack = false;
            }
        }
        // Called in every case, including after a goBack.
        super.onPageStarted(view, url, favicon);
    }

    /**
     * SSLエラー時は読み込みを中止する
     * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
     */
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
