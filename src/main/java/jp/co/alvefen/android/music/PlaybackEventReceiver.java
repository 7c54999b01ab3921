package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 再生状態変化時のイベント受信用レシーバ
 */
final class PlaybackEventReceiver extends BroadcastReceiver {

    final MediaPlayerActivity activity;

    private PlaybackEventReceiver(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action must not be null, because compareTo is called on it. Each action is matched
        // by exact string equality.
        String action = intent.getAction();
        if (action.compareTo("jp.co.alvefen.android.play.preparing") == 0) {
            this.activity.onPreparing();
        } else if (action.compareTo("jp.co.alvefen.android.play.prepared") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            this.activity.onPrepared();
        } else if (action.compareTo("jp.co.alvefen.android.play.prepareerror") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            // onPrepareError is static, so it is called on the class rather than on the held
            // activity.
            MediaPlayerActivity.onPrepareError();
        } else if (action.compareTo("jp.co.alvefen.android.play.started") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            this.activity.onPlayStarted();
        } else if (action.compareTo("jp.co.alvefen.android.play.completed") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            this.activity.onPlayCompleted();
        } else if (action.compareTo("jp.co.alvefen.android.play.error") == 0) {
            String fileId = intent.getStringExtra("extraFileId");
            this.activity.onPlayError();
        } else if (action.compareTo("jp.co.alvefen.android.playlist.completed") == 0) {
            // When the playlist completes, the player screen closes.
            this.activity.finish();
        }
    }

    /**
     * The byte parameter only tells this package-visible constructor apart from the private one.
     */
    PlaybackEventReceiver(MediaPlayerActivity activity, byte b) {
        this(activity);
    }
}
