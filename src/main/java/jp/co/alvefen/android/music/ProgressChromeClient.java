package jp.co.alvefen.android.music;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import jp.cmbox.sp.music.R;

final class ProgressChromeClient extends WebChromeClient
{
    final WebActivity activity;

    ProgressChromeClient(WebActivity paramWebActivity)
    {
        this.activity = paramWebActivity;
    }

    public final void onProgressChanged(WebView paramWebView, int paramInt)
    {
        super.onProgressChanged(paramWebView, paramInt);
        // The frame is looked up on every progress call and holds the loading bar.
        View localView = this.activity.findViewById(R.id.frameLayoutProgress);
        ProgressBar localProgressBar = (ProgressBar)localView.findViewById(R.id.progressBarLoading);
        localProgressBar.setProgress(paramInt);
        // At 100 the whole frame is hidden; any lower value shows it again, so a new page load
        // brings the bar back.
        if (paramInt >= 100)
            localView.setVisibility(View.GONE);
        else
            localView.setVisibility(View.VISIBLE);
    }
}
