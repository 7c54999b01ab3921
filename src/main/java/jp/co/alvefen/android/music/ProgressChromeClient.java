/*
 * Web chrome client that mirrors the page's load progress in the activity's loading bar.
 */
package jp.co.alvefen.android.music;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import jp.cmbox.sp.music.R;

final class ProgressChromeClient extends WebChromeClient
{
    final WebActivity activity;

    ProgressChromeClient(WebActivity activity)
    {
        this.activity = activity;
    }

    public final void onProgressChanged(WebView view, int newProgress)
    {
        super.onProgressChanged(view, newProgress);
        // The frame and the bar are looked up again on every progress update.
        View progressFrame = this.activity.findViewById(R.id.frameLayoutProgress);
        ProgressBar progressBar = (ProgressBar)progressFrame.findViewById(R.id.progressBarLoading);
        progressBar.setProgress(newProgress);
        // At 100 or above the whole frame hides. Any lower value, such as 40, shows it again, so
        // the next load brings the bar back.
        if (newProgress >= 100)
            progressFrame.setVisibility(View.GONE);
        else
            progressFrame.setVisibility(View.VISIBLE);
    }
}
