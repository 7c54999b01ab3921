/*
 * Background task that reads every row of the download product table, newest first, and hands the
 * list to the downloaded-music screen. While reading, it checks each product against the download
 * service queue unless its status is 4, its id is the excluded one, or its status is already
 * negative. If the service reports a product as not queued, its status gets the top bit set and is
 * written back. A progress dialog is shown in onPreExecute and dismissed in onPostExecute. The
 * database is passed as the first execute argument.
 */
package jp.co.alvefen.android.music;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.RemoteException;

import java.util.ArrayList;

import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;

/**
 * ダウンロード一覧を読み込むAsyncTask.
 * 
 * 
 */
public final class LoadPlayListTask extends AsyncTask {
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * This file id is left out of the queue check.
	 */
	private String excludedProductId = null;
	
	/** ダウンロード済みコンテンツリストアクティビティ.*/
	private DownloadedMusicPlayList downloadedPlayList = null;
	/** メインアクティビティ */
	private SelectMusicActivity selectActivity = null;
	
	/**
	 * コンストラクタ.
	 * @param playlist ダウンロード済みコンテンツリストアクティビティ.
	 * @param excludeProductId キューの確認から除外する音源ID
	 */
	public LoadPlayListTask(final DownloadedMusicPlayList playlist, 
			final String excludeProductId) {
		downloadedPlayList = playlist;
		excludedProductId = excludeProductId;
	}
	
	/**
	 * ダウンロード済みのコンテンツ一覧をコンテンツテーブルから取得する.<br>
	 * 途中で止まったダウンロードのチェックも同時に行う.
	 * 
	 * @return ダウンロードコンテンツ一覧
	 */
	private ArrayList loadDownloadedProducts(final SQLiteDatabase... databases) {
		// データベースを取得する
		final SQLiteDatabase database = databases[0];
		  
		Cursor query = null;
		ArrayList list = new ArrayList();
		MusicDatabase musicDatabase = null;
		
		DRMPlayerApplication application = null;
		 // The application is taken from whichever screen is set; it supplies the download service
		 // for the queue check.
		 if ( downloadedPlayList != null ) {
			 application = (DRMPlayerApplication) downloadedPlayList.getApplication();
		 } else if ( selectActivity != null ) {
			 application = (DRMPlayerApplication) selectActivity.getApplication();
		 }

		musicDatabase = new MusicDatabase(database);

		try {
			// Sorted by REGISTERED_DATE and then DOWNLOAD_DATE, both descending, so the newest
			// entries come first.
			query = database.rawQuery("SELECT * FROM T_DOWNLOAD_PRODUCT "
					+ "ORDER BY REGISTERED_DATE DESC, DOWNLOAD_DATE DESC;",
					null);
			// With an empty table moveToFirst is false and an empty list is returned.
			if (query.moveToFirst()) {
				do {
					DownloadProduct p = new DownloadProduct(query);
					// キューにない場合はマークをつける
					if (p.getStatus() != 4
							&& !p.getFileId().equals(excludedProductId)
							&& !DownloadProduct.isNegative(p.getStatus())) {
						try {
							// Status 4, the excluded id and already negative statuses skip the
							// queue query. Setting bit 31 makes the status negative as an int,
							// so a marked product is skipped on later loads. The mark is also
							// saved.
							if (!application.getDownloadService().isQueued(p.getFileId())) {
								// Example: status 2 becomes 2 | 0x80000000, which is 0x80000002 or
								// -2147483646 as an int, so the sign bit now holds the mark.
								p.setStatus(p.getStatus()
										| 0x80000000);
								musicDatabase.updateStatus(p);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Every row is added, whether or not it was marked and whether or not the
					// queue check failed.
					list.add(p);
				} while (query.moveToNext());
			}
		} catch (SQLiteException e) {
			// The error is printed, and the rows read before the failure are still returned.
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (query != null) {
				query.close();
			}
		}
		return list;
	}



	@Override
	protected final Object doInBackground(final Object... params) {
		// The cast needs the caller to pass a real SQLiteDatabase array; only its first element is
		// used.
		return loadDownloadedProducts((SQLiteDatabase[]) params);
	}


	@Override
	protected final void onPostExecute(final Object result) {
		ArrayList downloadList = (ArrayList) result;		
		// The dialog is dismissed before the list is handed to the screen and its adapter is
		// refreshed.
		progressDialog.dismiss();
		
		if ( downloadedPlayList != null ) {
			downloadedPlayList.setProducts(downloadList);
			downloadedPlayList.updateAdapter();
		}
	}


	@Override
	protected final void onPreExecute() {
		if ( downloadedPlayList != null ) {
			progressDialog = new ProgressDialog(downloadedPlayList);
		} else if ( selectActivity != null ) {
			progressDialog = new ProgressDialog(selectActivity);
		}
		progressDialog.setMessage("Now loading");
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	
	
}
