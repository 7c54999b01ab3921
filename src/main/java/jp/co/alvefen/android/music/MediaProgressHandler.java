/*
 * Updates the player screen's elapsed time, remaining time and seek bar from the playback position
 * in milliseconds. It acts only on message code 0; other codes read the position and do nothing
 * more.
 */
package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

/**
 * メディア再生プログレス通知ハンドラ.
 * 
 * 
 */
final class MediaProgressHandler extends Handler {
	/** メディアプレイヤーアクテビティ. */
	final MediaPlayerActivity activity;
	
	/**
	 * コンストラクタ.
	 * @param activity メディアプレイヤーアクテビティ.
	 */
	MediaProgressHandler(final MediaPlayerActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		int position = activity.getPosition();
		switch ( msg.what ) {
			case 0:
				// Example: a position of 125500 ms gives 125 s, which shows as 2:05; with
				// totalSeconds 200 the remaining time is |125 - 200| = 75 s, shown as -1:15.
				activity.elapsedSeconds = position/1000;
				activity.nowTimeText.setText(String.format("%d:%02d",
						activity.elapsedSeconds / 60, activity.elapsedSeconds % 60));
				// Math.abs keeps the countdown positive even if the elapsed time runs past the
				// total.
				activity.finishTimeText.setText(String.format("-%d:%02d", 
						Math.abs(activity.elapsedSeconds - activity.totalSeconds) / 60, 
						Math.abs(activity.elapsedSeconds - activity.totalSeconds) % 60));
				
				// 再生時間Progressを設定
				activity.playTimeBar.setProgress(position);
				break;
			default:
				break;
		}
		
	}
}
