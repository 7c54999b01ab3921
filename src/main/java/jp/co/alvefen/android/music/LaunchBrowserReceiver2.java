/*
 * Receiver that closes the downloaded music play list when the launchBrowser action arrives, so
 * that screen finishes whenever a browser launch is broadcast.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LaunchBrowserReceiver2 extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    LaunchBrowserReceiver2(DownloadedMusicPlayList list)
    {
        this.list = list;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if ("jp.co.alvefen.android.launchBrowser".equals(intent.getAction()))
            this.list.finish();
    }
}
