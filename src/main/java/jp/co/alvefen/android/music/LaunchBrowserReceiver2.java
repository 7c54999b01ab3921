package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LaunchBrowserReceiver2 extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    private LaunchBrowserReceiver2(DownloadedMusicPlayList paramDownloadedMusicPlayList)
    {
        this.list = paramDownloadedMusicPlayList;
    }

    // Used by the owning activity; the byte only selects this overload.
    LaunchBrowserReceiver2(DownloadedMusicPlayList paramDownloadedMusicPlayList, byte paramByte)
    {
        this(paramDownloadedMusicPlayList);
    }

    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        // Closes this list when the browser-launch action arrives, and ignores every other action.
        if ("jp.co.alvefen.android.launchBrowser".equals(paramIntent.getAction()))
            this.list.finish();
    }
}
