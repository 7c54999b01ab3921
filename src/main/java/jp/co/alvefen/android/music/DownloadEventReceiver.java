package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DownloadEventReceiver extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    DownloadEventReceiver(DownloadedMusicPlayList paramDownloadedMusicPlayList)
    {
        this.list = paramDownloadedMusicPlayList;
    }

    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        // compareTo throws on a null action, so every intent delivered here must carry one.
        String str = paramIntent.getAction();
        // Each action passes the extraFileId extra on. Progress also passes extraProgress,
        // defaulting to 0, and unmatched actions are ignored.
        if (str.compareTo("jp.co.alvefen.android.download.complete") == 0)
            this.list.notifyRefresh(paramIntent.getStringExtra("extraFileId"));
        else if (str.compareTo("jp.co.alvefen.android.download.faliure") == 0)
            this.list.notifyRefresh(paramIntent.getStringExtra("extraFileId"));
        else if (str.compareTo("jp.co.alvefen.android.download.start") == 0)
            this.list.notifyRefresh(paramIntent.getStringExtra("extraFileId"));
        else if (str.compareTo("jp.co.alvefen.android.download.progress") == 0)
            this.list.updateProgress(paramIntent.getStringExtra("extraFileId"), paramIntent.getIntExtra("extraProgress", 0));
        else if (str.compareTo("jp.co.alvefen.android.download.contentkey") == 0)
            this.list.notifyRefresh(paramIntent.getStringExtra("extraFileId"));
    }
}
