package jp.co.alvefen.android.music;

import java.util.TimerTask;

/**
 * タイマーイベントをハンドラに送るタスク
 */
final class ProgressTickTask extends TimerTask {
    final MediaPlayerActivity activity;

    ProgressTickTask(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs on the Timer's own thread, so it only posts message 0 and leaves the work to
        // progressHandler.
        this.activity.progressHandler.sendEmptyMessage(0);
    }
}
