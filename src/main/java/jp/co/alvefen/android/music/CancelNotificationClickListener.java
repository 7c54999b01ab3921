/*
 * Dialog button listener that removes the notification posted under id 100 and then closes the
 * media player screen.
 */
package jp.co.alvefen.android.music;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * キャンセル処理を行うリスナ.
 * 
 * 
 */
final class CancelNotificationClickListener 
		implements DialogInterface.OnClickListener {

	/** 終了するアクテイビティ. */
	final MediaPlayerActivity activity;
	

	/**
	 * コンストラクタ.
	 * @param finishActivity 終了するアクテイビティ
	 */
	CancelNotificationClickListener(final MediaPlayerActivity finishActivity) {
		activity = finishActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// 通知領域の通知を消して自画面を終了する.
		NotificationManager notificationManager = (NotificationManager) 
			activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(100);
		// Clearing the intent before finish means later getIntent calls on this activity return
		// null rather than the launching intent.
		activity.setIntent(null);
		activity.finish();
	}

}
