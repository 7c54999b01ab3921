package jp.co.alvefen.android.music;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Map;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.ThumbnailCache;

/**
 * Thread to load albums in background.
 *
 */
final class AlbumScanner extends Thread {
	/** アルバムライブラリViewer. */
	final AlbumLibraryActivity activity;

	/** running flag. */
	public boolean running = false;
	
	/** 読み込み待ちのアルバムのサムネイルのリスト. */
	private ArrayList queue = null;
	/** データベースアクセスオブジェクト. */
	private MusicDatabase dataAccess = null;
	
	/**
	 * コンストラクタ.
	 * @param activity アルバムライブラリViewer
	 */
	public AlbumScanner(final AlbumLibraryActivity activity) {
		super();
		this.activity = activity;

		// running starts true, so run() loops until stopLoading is called.
		queue = new ArrayList();
		dataAccess = new MusicDatabase(activity.database);
		running = true;
	}

	/**
	 * 処理を停止する.
	 */
	public final void stopLoading() {
		// Clears pending work and wakes a waiting run(), which then sees running false and exits.
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
	}
	
	/**
	 * アルバムのサムネイルをキューに追加する.
	 * @param album アルバムのサムネイル.
	 */
	public final void enqueue(final ThumbnailCache album) {
		synchronized (this) {
			// A thumbnail already queued is not added twice. notify wakes run() if it is waiting
			// on an empty queue.
			if (queue.indexOf(album) == -1) {
				queue.add(album);
			}
			notify();
		}
	}

	@Override
	public final void run() {
		// Sleeps on this object's monitor while the queue is empty. enqueue and stopLoading call
		// notify.
		while (running) {
			ThumbnailCache album;
			synchronized (this) {
				// Queue has 0 elements, suspend thread to save CPU cycles.
				if (queue.size() == 0) {
					try {
						wait();	
					} catch (InterruptedException ex) {
					}
				}
				
				// If it is not running anymore, stop thread immediately.
				if (!running) {
					break;
				}
				
				// Get the next album from the queue.
				album = (ThumbnailCache) queue.remove(0);
			}
			
			if (album != null) {
				// Fetch album cover.
				Bitmap albumBitmap = album.createThumbnail(dataAccess, activity);

				// If thumbnailsByKey is null, the decoded bitmap is dropped. Otherwise the adapter
				// refresh is posted to the UI thread.
				Map thumbnailsByKey = activity.thumbnailsByKey;
				if (thumbnailsByKey != null) {
					// Assign the new bitmap for this album and update
					// the album view on screen.
					thumbnailsByKey.put(album.getTitle(), albumBitmap);
					activity.runOnUiThread(new AdapterRefreshRunnable(this));
				}
			}
		}
	}
}
