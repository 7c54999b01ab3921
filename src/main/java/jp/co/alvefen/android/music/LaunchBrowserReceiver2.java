package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LaunchBrowserReceiver2 extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    LaunchBrowserReceiver2(DownloadedMusicPlayList paramDownloadedMusicPlayList)
    {
        this.list = paramDownloadedMusicPlayList;
    }

    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        // Closes this list when the browser-launch action arrives, and ignores every other action.
        if ("jp.co.alvefen.android.launchBrowser".equals(paramIntent.getAction()))
            this.list.finish();
    }
}
