/*
 * Receiver that redraws the artist list on the contents-list change action. It only notifies the
 * adapter, which rereads the application's artistNames; it reloads nothing itself.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ArtistLibraryReceiver extends BroadcastReceiver
{
    final ArtistLibraryActivity activity;

    ArtistLibraryReceiver(ArtistLibraryActivity activity)
    {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction()))
            this.activity.adapter.notifyDataSetChanged();
    }
}
