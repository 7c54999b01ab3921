package jp.co.alvefen.android.music;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MotionEvent;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * Shown while a mail ringer sounds. A touch, Back, the timer, the mailringer.stop broadcast or
 * closing system dialogs stops the ringer and closes it.
 */
public class MailRingerStopActivity extends Activity {
	StopTimerThread stopTimer = null;
	private MailRingerStopReceiver stopReceiver = new MailRingerStopReceiver(this);
	private CloseSystemDialogsReceiver closeReceiver = new CloseSystemDialogsReceiver(this);

	final void releaseStopTimer() {
		stopTimer = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DRMPlayerDatabase databaseHelper = new DRMPlayerDatabase(this);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		int seconds = new MusicDatabase(database).getMailRingerTime();
		database.close();
		databaseHelper.close();

		stopTimer = new StopTimerThread(this, seconds * 1000);
		stopTimer.start();
		registerReceiver(stopReceiver, new IntentFilter("jp.co.alvefen.android.mailringer.stop"));
		registerReceiver(closeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	private void stopRinger() {
		if (stopTimer != null) {
			stopTimer.cancel();
			releaseStopTimer();
		}
		try {
			((DRMPlayerApplication) getApplication()).getMailRingerService().stop();
		} catch (RemoteException e) {
		}
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stopRinger();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		stopRinger();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stopReceiver);
		unregisterReceiver(closeReceiver);
		if (stopTimer != null) {
			stopTimer.cancel();
		}
	}
}
