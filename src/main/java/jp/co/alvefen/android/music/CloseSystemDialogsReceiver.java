/*
 * Reacts to the system close-system-dialogs broadcast by ending the mail ringer stop screen. It
 * cancels that screen's stop timer if one exists, asks the mail ringer service to stop, and
 * finishes the activity. Any other action is ignored.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

/**
 * Handle close system dialogs action.
 * 
 * 
 */
final class CloseSystemDialogsReceiver extends BroadcastReceiver {
	/** Mail Ringer停止画面. */
	final MailRingerStopActivity activity;

	/**
	 * コンストラクタ.
	 * @param activity Mail Ringer停止画面
	 */
	CloseSystemDialogsReceiver(final MailRingerStopActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		String action = intent.getAction();
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
			
			// cancel only clears the timer thread's running flag, so the thread can still sleep up
			// to a second before its loop ends.
			if (activity.stopTimer != null) {
				// タイマーを停止する
				activity.stopTimer.cancel();
				activity.releaseStopTimer();
			}
			
			DRMPlayerApplication application = (DRMPlayerApplication) activity.getApplication();
			// A RemoteException is swallowed so the screen still finishes.
			try {
				application.getMailRingerService().stop();
			} catch (RemoteException e) {
			}
			
			// 自画面を終了する.
			activity.finish();
		}
	}

}
