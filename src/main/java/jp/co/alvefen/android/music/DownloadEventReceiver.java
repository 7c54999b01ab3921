/*
 * Receiver that turns download broadcasts into updates of the downloaded music play list. The
 * complete, failure, start and content-key actions each call notifyRefresh with the extraFileId
 * extra. The progress action calls updateProgress with that id and extraProgress, which defaults
 * to 0. Other actions are ignored.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DownloadEventReceiver extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    DownloadEventReceiver(DownloadedMusicPlayList list)
    {
        this.list = list;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Actions must match these strings exactly, spelling included.
        if (action.compareTo("jp.co.alvefen.android.download.complete") == 0)
            this.list.notifyRefresh(intent.getStringExtra("extraFileId"));
        else if (action.compareTo("jp.co.alvefen.android.download.faliure") == 0)
            this.list.notifyRefresh(intent.getStringExtra("extraFileId"));
        else if (action.compareTo("jp.co.alvefen.android.download.start") == 0)
            this.list.notifyRefresh(intent.getStringExtra("extraFileId"));
        else if (action.compareTo("jp.co.alvefen.android.download.progress") == 0)
            this.list.updateProgress(intent.getStringExtra("extraFileId"), intent.getIntExtra("extraProgress", 0));
        else if (action.compareTo("jp.co.alvefen.android.download.contentkey") == 0)
            this.list.notifyRefresh(intent.getStringExtra("extraFileId"));
    }
}
