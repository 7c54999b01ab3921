/*
 * Keeps the application's in-memory artist and album caches in step with the music database.
 * onCreate opens a writable database and rebuilds every cache. onStart then handles an insert or
 * delete action that carries artist and album names, updates the caches from fresh database
 * queries, and broadcasts a change intent with the same names. A delete also clears each voice,
 * SMS or mail ringer whose file id matches the removed file. The service cannot be bound, and
 * onDestroy closes the database and the helper.
 */
package jp.co.alvefen.android.service.music;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Ringer;
import jp.co.alvefen.android.data.ThumbnailCache;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;

public class SongListUpdateService extends Service {

	jp.co.alvefen.android.database.DRMPlayerDatabase dbHelper = null;
	SQLiteDatabase db = null;

	/**
	 * アルバムの追加
	 * 
	 * @param albumName
	 *            アルバム名
	 * @param artistName
	 *            アーティスト名
	 */
	private void registerAlbum(String albumName, String artistName) {
		DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
		// Album keys take the form "album.artist"; for example, album "Blue" by "Kai" gives
		// "Blue.Kai". The delete action builds the same form to find the entry.
		String itemName = String.format("%s.%s", albumName, artistName);
		if (app.albumKeys == null)
			app.albumKeys = new ArrayList<String>();
		// When the key is unknown, the whole key list is reloaded from the database, and a
		// placeholder cache entry is added only if albumMap lacks the key.
		if (app.albumKeys.indexOf(itemName) == -1) {
			app.albumKeys.clear();
			ArrayList<ThumbnailCache> albums = new MusicDatabase(db)
					.queryAlbums();
			for (ThumbnailCache album : albums)
				app.albumKeys.add(String.format("%s.%s", album.getAlbumName(),
						album.getArtistName()));
			if (!app.albumMap.containsKey(itemName)) {
				if (app.albumMap == null)
					app.albumMap = new HashMap<String, ThumbnailCache>();
				ThumbnailCache tCache = new ThumbnailCache();
				tCache.setAlbumName(albumName);
				tCache.setArtistName(artistName);
				tCache.setTitle(itemName);
				app.albumMap.put(itemName, tCache);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			dbHelper = new DRMPlayerDatabase(this);
			// An open failure is printed and not thrown again.
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		// Rebuild every cache from scratch.
		DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
		app.loadLibraryCaches(new MusicDatabase(db));

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		try {
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dbHelper.close();

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		if (intent != null) {
			/**
			 * 引数の取得
			 */
			String artistName = intent.getStringExtra("extraArtistName");
			String albumName = intent.getStringExtra("extraAlbumName");
			// Missing extras become empty strings, so the lookups and the broadcast never carry
			// null names.
			if (artistName == null)
				artistName = "";
			if (albumName == null)
				albumName = "";

			String action = intent.getAction();
			if ("jp.cmbox.sp.music.contentslist.delete".equals(action)) {
				DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
				ArrayList<String> artistNamesInDb = new MusicDatabase(db)
						.queryArtistNames();

				///アーティストの削除
				if (artistNamesInDb.indexOf(artistName) == -1) {
					app.artistNames.remove(artistName);
				}
				String artistAlbumName = String.format("%s.%s", albumName,
						artistName);
				DRMPlayerApplication app1 = (DRMPlayerApplication) getApplication();
				ArrayList<ThumbnailCache> albums = new MusicDatabase(db)
						.queryAlbums();
				// Starts true so an empty album list counts the album as gone; the loop stops at
				// the first album whose title matches.
				boolean albumGone = true;
				for (int i = 0; i < albums.size(); i++) {
					if (artistAlbumName.equals(albums.get(i).getTitle())) {
						albumGone = false;
						break;
					} else {
						albumGone = true;
					}
				}
				if (albumGone) { ///アルバムの削除
					app1.albumKeys.remove(artistAlbumName);
					app1.albumMap.remove(artistAlbumName);
				}
				MusicDatabase musicDatabase = new MusicDatabase(db);
				ArrayList<Ringer> ringers = new ArrayList<Ringer>();
				ringers.add(musicDatabase.getRingerVoice());
				ringers.add(musicDatabase.getRingerSms());
				ringers.add(musicDatabase.getRingerMail());
				// Voice, SMS and mail ringers are each checked; every one whose file id equals
				// extraFileId is cleared.
				for (int j = 0; j < ringers.size(); j++) { ///着信音設定の解除
					if (intent.getStringExtra("extraFileId").equals(
							ringers.get(j).getFileId())) {
						musicDatabase.clearRingerProduct(ringers.get(j)
								.getRingerType());
					}
				}
			} else if ("jp.cmbox.sp.music.contentslist.insert".equals(action)) {
				DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
				if (app.artistNames == null)
					app.artistNames = new ArrayList<String>();
				// An unknown artist makes the whole name list reload from the database instead of
				// adding just one name.
				if (app.artistNames.indexOf(artistName) == -1) {
					app.artistNames.clear();
					app.artistNames = new MusicDatabase(db).queryArtistNames();
				}
				registerAlbum(albumName, artistName);
			} else {
				// Any other action ends here with no broadcast.
				super.onStart(intent, startId);
				return;
			}

			/**
			 * ブロードキャストインテントの送信
			 */
			Intent broadcast = new Intent();
			// Sent after either action, carrying the names after the empty-string defaults above.
			broadcast.setAction("jp.cmbox.sp.music.contentslist.chenge");
			broadcast.putExtra("extraArtistName", artistName);
			broadcast.putExtra("extraAlbumName", albumName);
			sendBroadcast(broadcast);
		}

		super.onStart(intent, startId);
	}

}
