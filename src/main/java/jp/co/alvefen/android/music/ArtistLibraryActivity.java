/*
 * Lists artists and, on a tap, opens the songs of the tapped artist, taking the name from the
 * artist list held by the application object. onCreate opens the writable database, attaches the
 * adapter and registers a receiver for content-list change broadcasts, and onDestroy releases
 * these. The options menu offers settings outside restricted mode and a link to the website.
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

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

public class ArtistLibraryActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private final int settingsItem = 0;
	/**
	 * Ids double as menu order, so settings comes first and the website item second.
	 */
	private final int websiteItem = settingsItem + 1;
	ArtistLibraryAdapter adapter = null;
	private ListView listView = null;
	private DRMPlayerDatabase dbHelper = null;
	private SQLiteDatabase database = null;
	LayoutInflater inflater = null;
	DRMPlayerApplication app = null;
	private ArtistLibraryReceiver changeReceiver = new ArtistLibraryReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.librarylayout);
		app = (DRMPlayerApplication) getApplication();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);

		inflater = getLayoutInflater();

		// A failed open is only logged, not fatal: the adapter is still created and database stays
		// null, which onDestroy checks before closing.
		try {
			dbHelper = new DRMPlayerDatabase(this);
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		adapter = new ArtistLibraryAdapter(this);
		listView.setAdapter(adapter);
		registerReceiver(changeReceiver, new IntentFilter(
				"jp.cmbox.sp.music.contentslist.chenge"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(0, settingsItem, settingsItem, R.string.settings)
					.setIcon(R.drawable.menu_settings);
		}
		menu.add(0, websiteItem, websiteItem, R.string.move_to_website).setIcon(
				R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/** 登録済みレシーバー解除 */
		if (changeReceiver != null) {
			unregisterReceiver(changeReceiver);
		}
		try {
			if (database != null) {
				database.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dbHelper.close();
		inflater = null;
		database = null;
		dbHelper = null;
		adapter = null;
		changeReceiver = null;
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {

		Intent intent = new Intent();
		intent.setClass(this, ArtistSongsActivity.class);
		// The list position indexes app.artistNames directly, so the adapter rows are expected to
		// follow that list's order.
		intent.putExtra("extraArtistName",
				app.artistNames.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		// The settings item is added only outside restricted mode, so this case runs only then.
		case settingsItem:
			intent.setClass(this, ConfigActivity.class);
			break;

		case websiteItem:
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse("http://portal.example/jsp/top.jsp"));
			break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}
}
