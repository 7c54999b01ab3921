/*
 * Keeps a DownloadManager thread running for as long as the service lives. onCreate starts the
 * thread and onDestroy shuts it down. Bound clients receive a DownloadServiceImpl stub built
 * around this service.
 */
package jp.co.alvefen.android.service.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service
{
	DownloadManager downloadThread = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	private final DownloadServiceStub binder = new DownloadServiceImpl(this);

	@Override
	public void onCreate()
	{
		super.onCreate();
		downloadThread = new DownloadManager(this);
		downloadThread.start();	// スレッドを実行
	}

	@Override
	public void onDestroy()
	{
		// The next creation starts a thread of its own.
		downloadThread.shutdown();
		super.onDestroy();
	}

}
