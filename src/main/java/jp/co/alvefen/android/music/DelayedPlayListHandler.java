/*
 * Hands a playlist to the player screen once that screen has window focus: the file id array
 * travels in obj and the start index in arg1. Until the screen is focused, the same data is
 * re-posted to the activity's delayedPlayListHandler every 50 ms, with no retry limit.
 */
package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

/**
 * プレイリストを設定するハンドラ.
 * Activityがフォーカスを得るまで待機してから処理をスタートする.
 * 
 * 
 */
final class DelayedPlayListHandler extends Handler {
	/** アクティビティ. */
	final MediaPlayerActivity activity;
	
	/**
	 * コンストラクタ.
	 * @param activity アクティビティ
	 */
	DelayedPlayListHandler(final MediaPlayerActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		int index = msg.arg1;
		String[] list = (String[]) msg.obj;
		
		if ( activity.windowFocused ) {
			// プレイリストを再生
			MediaPlayerActivity.setPlayList(activity, list, index);
			
			MediaPlayerActivity.finishLaunching(activity);
		} else {
			// フォーカスが無い場合は50ms後に再試行する.
			Message delayedMessage = new Message();
			delayedMessage.arg1 = index;
			delayedMessage.obj = list;
			
			activity.delayedPlayListHandler.sendMessageDelayed(delayedMessage, 50);
		}
		
	}
}
