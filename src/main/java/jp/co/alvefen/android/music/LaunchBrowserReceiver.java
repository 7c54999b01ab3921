/*
 * Receiver tied to one MediaPlayerActivity that finishes that activity on the browser-launch
 * broadcast action and ignores every other action delivered to it.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブラウザ起動通知を受けて画面を閉じるレシーバ
 */
final class LaunchBrowserReceiver extends BroadcastReceiver {

    final MediaPlayerActivity activity;

    LaunchBrowserReceiver(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("jp.co.alvefen.android.launchBrowser".equals(intent.getAction())) {
            this.activity.finish();
        }
    }
}
