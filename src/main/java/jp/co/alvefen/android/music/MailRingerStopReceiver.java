/*
 * Ends the mail ringer stop screen when the app's own stop action is broadcast. On that action it
 * cancels the screen's stop timer if present, stops the mail ringer service, and finishes the
 * activity; any other action is ignored.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

/**
 * Mail Ringer停止のブロードキャストレシーバ.
 */
final class MailRingerStopReceiver extends BroadcastReceiver {
	/** Mail Ringer停止画面アクテティビ. */
	final MailRingerStopActivity activity;
	
	/**
	 * コンストラクタ.
	 * @param activity Mail Ringer停止画面
	 */
	MailRingerStopReceiver(final MailRingerStopActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		// Only this exact action string triggers the stop; the match is case-sensitive.
		if ("jp.co.alvefen.android.mailringer.stop".equals(action)) {

			if (activity.stopTimer != null) {
				// タイマーを停止する
				activity.stopTimer.cancel();
				activity.releaseStopTimer();
			}

			DRMPlayerApplication application = (DRMPlayerApplication) activity
					.getApplication();
			// A RemoteException is swallowed so that finish still runs.
			try {
				application.getMailRingerService().stop();
			} catch (RemoteException e) {
			}

			// 自画面を終了する.
			activity.finish();
		}
	}

}
