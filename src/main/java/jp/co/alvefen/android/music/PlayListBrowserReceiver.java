/*
 * Receiver tied to one UserPlayList that finishes that screen on the browser-launch broadcast
 * action and ignores every other action.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブラウザ起動通知を受けて画面を閉じるレシーバ
 */
final class PlayListBrowserReceiver extends BroadcastReceiver {

    final UserPlayList playList;

    PlayListBrowserReceiver(UserPlayList playList) {
        this.playList = playList;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("jp.co.alvefen.android.launchBrowser".equals(intent.getAction())) {
            this.playList.finish();
        }
    }
}
