/*
 * On the contents-list change broadcast, reloads the UserPlayList's items and only then notifies
 * its adapter, so the redraw reads the reloaded list.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * プレイリスト内容の更新通知を受けるレシーバ
 */
final class PlayListContentsReceiver extends BroadcastReceiver {

    final UserPlayList playList;

    PlayListContentsReceiver(UserPlayList playList) {
        this.playList = playList;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction())) {
            this.playList.reloadPlayList();
            this.playList.listAdapter.notifyDataSetChanged();
        }
    }
}
