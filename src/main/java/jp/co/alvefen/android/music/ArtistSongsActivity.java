package jp.co.alvefen.android.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * Lists the songs of one artist (extraArtistName from ArtistLibraryActivity). Tapping a row plays
 * the whole list from that row.
 */
public class ArtistSongsActivity extends Activity implements AdapterView.OnItemClickListener {

	String artistName = null;
	ArrayList songs = null;
	private DRMPlayerDatabase databaseHelper = null;
	SQLiteDatabase database = null;
	ArtistSongsAdapter adapter = null;
	private ArtistSongsReceiver changeReceiver = new ArtistSongsReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlistlayout);
		try {
			this.databaseHelper = new DRMPlayerDatabase(this);
			this.database = this.databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		this.artistName = getIntent().getStringExtra("extraArtistName");
		TextView title = (TextView) findViewById(R.id.tvTitleList);
		if (this.artistName == null || this.artistName.length() == 0) {
			title.setText(R.string.unkown_artist);
		} else {
			title.setText(this.artistName);
		}
		this.songs = new MusicDatabase(this.database).queryProductsByArtist(this.artistName);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		this.adapter = new ArtistSongsAdapter(this);
		listView.setAdapter(this.adapter);
		registerReceiver(this.changeReceiver, new IntentFilter("jp.cmbox.sp.music.contentslist.chenge"));
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if ((DRMPlayerApplication.getStorageState() & 1) != 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cannot_use_sdcard);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			return;
		}
		DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
		try {
			if (!app.getMediaPlayerService().isServerStarted()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.other_application_use_media_player);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String[] fileIds = new String[this.songs.size()];
		for (int i = 0; i < fileIds.length; i++) {
			fileIds[i] = ((DownloadProduct) this.songs.get(i)).getFileId();
		}
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("extraPlayList", fileIds);
		intent.putExtra("extraPlayListIndex", position);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(Menu.NONE, 0, 0, R.string.settings).setIcon(R.drawable.menu_settings);
		}
		menu.add(Menu.NONE, 1, 1, R.string.move_to_website).setIcon(R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:
			intent.setClass(this, ConfigActivity.class);
			break;
		case 1:
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://portal.example/jsp/top.jsp"));
			break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.changeReceiver);
		try {
			this.database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.databaseHelper.close();
	}
}
