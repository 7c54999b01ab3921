/*
 * Shows the album list and keeps it current. onCreate opens the database, creates a synchronized
 * thumbnail map, starts an AlbumScanner thread, installs AlbumLibraryAdapter and registers a
 * receiver for the list-change broadcast. The options menu opens settings, or a website in a
 * browser. onDestroy stops the scanner, clears the map, unregisters the receiver, closes the
 * database and drops the references.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.ThumbnailCache;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * Lists albums from the application's albumKeys and albumMap. Tapping one opens
 * AlbumSongsActivity for that album.
 */
public class AlbumLibraryActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * オプションメニュー識別子
	 */
	private final int menuSettingsId = 0;
	/**
	 * Both ids serve as case labels in onOptionsItemSelected. That compiles because final fields
	 * with constant initializers are constant expressions.
	 */
	private final int menuWebsiteId = 1;
	
	AlbumLibraryAdapter albumAdapter = null;
	private ListView listView = null;
	private DRMPlayerDatabase databaseHelper = null;
	SQLiteDatabase database = null;
	LayoutInflater inflater = null;
	DRMPlayerApplication app = null;
	private AlbumLibraryReceiver changeReceiver = new AlbumLibraryReceiver(this);
	AlbumScanner scanner = null;
	Map thumbnailsByKey = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.librarylayout);
		try {
			this.databaseHelper = new DRMPlayerDatabase(this);
			this.database = this.databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// The failure is only printed, and the activity continues with database still null.
			e.printStackTrace();
		}
		this.app = (DRMPlayerApplication) getApplication();
		// The scanner thread puts into this map while the adapter reads it on the UI thread.
		this.thumbnailsByKey = Collections.synchronizedMap(new HashMap());
		// The map is created before the scanner starts, so the scanner thread always finds it.
		this.scanner = new AlbumScanner(this);
		this.scanner.start();
		this.listView = (ListView) findViewById(R.id.listView1);
		this.listView.setOnItemClickListener(this);
		this.registerForContextMenu(this.listView); 
		this.inflater = getLayoutInflater();
		// The adapter is created after inflater and thumbnailsByKey are set, since it is handed
		// this activity.
		this.albumAdapter = new AlbumLibraryAdapter(this); 
		this.listView.setAdapter(this.albumAdapter);
		// This registration is paired with the unregisterReceiver call in onDestroy.
		this.registerReceiver(this.changeReceiver, new IntentFilter("jp.cmbox.sp.music.contentslist.chenge"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Settings is hidden in restricted mode, while the website item is always added.
		if( !DRMPlayerApplication.isRestrictedMode() ) {
			menu.add(Menu.NONE, this.menuSettingsId, Menu.NONE, R.string.settings).setIcon(R.drawable.menu_settings);
		}
		menu.add(Menu.NONE, this.menuWebsiteId, Menu.NONE+1, R.string.move_to_website).setIcon(R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The scanner is told to stop before the map it fills is cleared and released.
		this.scanner.stopLoading();
		this.thumbnailsByKey.clear();
		//登録解除
		if(this.changeReceiver != null) {
			unregisterReceiver(this.changeReceiver);
		}
		try {
			this.database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.databaseHelper.close();
		this.databaseHelper = null;
		this.database = null;
		this.inflater = null;
		this.scanner = null;
		this.thumbnailsByKey = null;
		this.albumAdapter = null;
		//GarbageCollect
		System.gc();
	}

	/**
	 * position indexes app.albumKeys, so the adapter must list albums in that order.
	 * getContentKey is sent as the artist name and getContentId as the album name, and
	 * AlbumSongsActivity reads them back under the same keys.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		//アルバムを取得
		String key = this.app.albumKeys.get(position);
		ThumbnailCache album = this.app.albumMap.get(key);
		//アルバムの中を見る
		Intent intent = new Intent();
		intent.setClass(this, AlbumSongsActivity.class);
		intent.putExtra("extraArtistName", album.getArtistName());
		intent.putExtra("extraAlbumName", album.getAlbumName());
		intent.putExtra("extraAlbumKeyName", key);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		// The settings id opens ConfigActivity, and the website id builds a browser VIEW intent.
		// Either way, the intent is started after the switch.
		case menuSettingsId:
			intent.setClass(this, ConfigActivity.class);
			break;
		case menuWebsiteId:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.music-store.example/jsp/top.jsp"));
			break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause(); 
		//GarbageCollect
		System.gc();
	}
	
}
