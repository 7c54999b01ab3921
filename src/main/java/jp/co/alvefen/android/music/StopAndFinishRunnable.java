/*
 * Posted to the UI thread by the stop timer when its timeout passes. It stops the mail ringer
 * service and finishes the timer's activity, printing any RemoteException and finishing anyway.
 */
package jp.co.alvefen.android.music;

import android.os.RemoteException;

/**
 * タイマーからの通知を受けてユーザーインターフェース処理を実行する.
 * 
 * 
 */
final class StopAndFinishRunnable implements Runnable {
	/** タイマー. */
	final StopTimerThread timer;
	
	/**
	 * コンストラクタ.
	 * @param timer タイマー
	 */
	StopAndFinishRunnable(final StopTimerThread timer) {
		this.timer = timer;
	}

	@Override
	public final void run() {
		// サービス停止
		DRMPlayerApplication application = (DRMPlayerApplication) timer.activity
				.getApplication();
		try {
			application.getMailRingerService().stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// finish runs even when the service call failed.
		timer.activity.finish();
	}
}
