/*
 * Maps playback broadcast actions onto MediaPlayerActivity's UI. Preparing shows the progress
 * dialog; prepared and prepare-error dismiss it. Started calls onPlaybackStarted, completed
 * cancels the progress timer, error cancels the position timer, and playlist completion finishes
 * the activity.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 再生状態変化時のイベント受信用レシーバ
 */
final class PlaybackEventReceiver extends BroadcastReceiver {

    final MediaPlayerActivity activity;

    PlaybackEventReceiver(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action must be non-null, because compareTo is called on it.
        String action = intent.getAction();
        // compareTo returning 0 means the strings are equal. The else-if chain handles at most one
        // action per intent, and unmatched actions are ignored.
        if (action.compareTo("jp.co.alvefen.android.play.preparing") == 0) {
            MediaPlayerActivity.showProgressDialog(this.activity);
        } else if (action.compareTo("jp.co.alvefen.android.play.prepared") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            MediaPlayerActivity.dismissProgressDialog(this.activity);
        } else if (action.compareTo("jp.co.alvefen.android.play.prepareerror") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            MediaPlayerActivity.dismissProgressDialog(this.activity);
        } else if (action.compareTo("jp.co.alvefen.android.play.started") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            this.activity.onPlaybackStarted();
        } else if (action.compareTo("jp.co.alvefen.android.play.completed") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            MediaPlayerActivity.cancelProgressTimer(this.activity);
        } else if (action.compareTo("jp.co.alvefen.android.play.error") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            MediaPlayerActivity.cancelPositionTimer(this.activity);
        } else if (action.compareTo("jp.co.alvefen.android.playlist.completed") == 0) {
            this.activity.finish();
        }
    }
}
