/*
 * Receiver that redraws the album library list when the contents-list change action arrives and
 * ignores other actions. It reloads no data; it only notifies the adapter.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AlbumLibraryReceiver extends BroadcastReceiver
{
    final AlbumLibraryActivity activity;

    AlbumLibraryReceiver(AlbumLibraryActivity activity)
    {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction()))
            this.activity.albumAdapter.notifyDataSetChanged();
    }
}
