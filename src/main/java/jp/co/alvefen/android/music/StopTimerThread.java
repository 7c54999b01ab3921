/*
 * Ends the mail ringer stop screen after a timeout. The thread checks the wall clock once a
 * second; when more than timeoutMillis has passed, it posts StopAndFinishRunnable to the UI thread
 * and exits. cancel clears the volatile flag, so the loop exits at its next check without posting.
 */
package jp.co.alvefen.android.music;

/**
 * タイマーを管理するスレッド.
 * 一定時間が経過するとアプリを終了する
 * 
 */
final class StopTimerThread extends Thread {
	/** Mail Ringer停止画面アクテティビ. */
	final MailRingerStopActivity activity;

	/** 再生時間. */
	long timeoutMillis = 0L;
	
	/** ループフラグ. */
	volatile boolean running = true;
	
	/**
	 * コンストラクタ.
	 * @param activity Mail Ringer停止画面
	 * @param duration 再生時間
	 */
	public StopTimerThread(final MailRingerStopActivity activity,
			final long duration) {
		super();
		this.activity = activity;
		timeoutMillis = duration;
		running = true;
	}

	/**
	 * ループを終了する.
	 */
	public final void cancel() {
		running = false;	
	}

	@Override
	public final void run() {
		// 開始時刻
		long startMillis = System.currentTimeMillis();

		while (running) {
			long dt = System.currentTimeMillis() - startMillis;
			
			// Timeしたら処理を抜ける.終了処理
			if (dt > timeoutMillis) {
				activity.runOnUiThread(new StopAndFinishRunnable(this));
				break;
			}
			
			try {
				// An interrupt only cuts one sleep short; the loop keeps going.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}	
}
