/*
 * Receiver for the contents-list change broadcast: it reloads the activity's songs and then
 * notifies the adapter. The order matters, because notifying first would redraw the old list.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AllSongsReceiver extends BroadcastReceiver
{
    final AllSongsLiblaryActivity activity;

    AllSongsReceiver(AllSongsLiblaryActivity activity)
    {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction()))
        {
            this.activity.loadSongs();
            this.activity.adapter.notifyDataSetChanged();
        }
    }
}
