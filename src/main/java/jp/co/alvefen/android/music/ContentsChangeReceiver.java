/*
 * Receiver that refreshes the downloaded music play list on the contents-list change action, but
 * only while that screen is not paused. With an open database it starts a LoadPlayListTask on it;
 * without one it only redraws the adapter, if there is one.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

final class ContentsChangeReceiver extends BroadcastReceiver
{
    final DownloadedMusicPlayList list;

    ContentsChangeReceiver(DownloadedMusicPlayList list)
    {
        this.list = list;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if (("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction())) && (!this.list.paused))
        {
            if (this.list.db != null)
                new LoadPlayListTask(this.list, null).execute(new SQLiteDatabase[] { this.list.db });
            else if (this.list.adapter != null)
                this.list.adapter.notifyDataSetChanged();
        }
    }
}
