/*
 * On the contents-list change broadcast, reloads SelectMusicActivity's items and only then
 * notifies its adapter, so the redraw reads the reloaded list.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 楽曲一覧の更新通知を受けるレシーバ
 */
final class SongListContentsReceiver extends BroadcastReceiver {

    final SelectMusicActivity activity;

    SongListContentsReceiver(SelectMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction())) {
            this.activity.loadItems();
            this.activity.adapter.notifyDataSetChanged();
        }

    }
}
