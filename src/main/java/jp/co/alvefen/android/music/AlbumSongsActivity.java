/*
 * Shows the songs of one album. onCreate reads the album name, artist name and album key from the
 * intent, starts AlbumArtLoader for the jacket image, and lists the rows MusicDatabase returns for
 * that album and artist. A tap plays from the tapped position. A long press records the row and
 * offers play, add to playlist, ringtone (outside restricted mode) and delete. A single onClick
 * serves every dialog and tells them apart by comparing iface with the stored dialog fields. A
 * delete sends a broadcast so that other lists can drop the song.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Playlist;
import jp.co.alvefen.android.data.ThumbnailCache;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

public class AlbumSongsActivity extends Activity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	//画面項目の保持
	String albumName = null;
	String artistName = null;
	//メニュー項目ラベル
	private int[] contextMenuLabels = { R.string.play, R.string.add_to_playlist, R.string.set_ringtone, R.string.delete };
	/**
	 * The order sets the ringtone dialog's which values: 0 call, 1 SMS, 2 e-mail, as switched on
	 * in onClick.
	 */
	private int[] contactLabels = { R.string.call_phone, R.string.sms, R.string.e_mail };
	AlbumSongsAdapter songAdapter = null;
	private ListView listView = null;
	/**
	 * DownloadProduct rows in list order, so a list position indexes this list directly.
	 */
	ArrayList songs = null;
	/**
	 * Stays -1 until a context menu has been opened on a row.
	 */
	private int selectedIndex = -1;
	private DownloadProduct selectedProduct = null;
	private ArrayList playlists = null;
	//DB関連
	private DRMPlayerDatabase databaseHelper = null;
	SQLiteDatabase database = null;
	private AlertDialog menuDialog = null;
	private AlertDialog ringtoneDialog = null;
	private AlertDialog deleteDialog = null;
	private AlertDialog playlistDialog = null;

	/**
	 * ブロードキャストレシーバ
	 */
	private AlbumSongsReceiver changeReceiver = new AlbumSongsReceiver(this);

	/**
	 * Refuses to play when external storage is not mounted or the media player service reports it
	 * is not started. Otherwise it passes every file ID of this album plus the start index to
	 * MediaPlayerActivity. For example, tapping the third of five songs sends five IDs with index
	 * 2.
	 */
	private void playFromIndex(int index) {
		//External Storageチェック
		boolean isExternalStorageMounted  = (DRMPlayerApplication.getStorageState() & 1) == 1;
		if( !isExternalStorageMounted ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cannot_use_sdcard);
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}
		
		DRMPlayerApplication app = (DRMPlayerApplication) this.getApplication();
		try {
			if (!app.getMediaPlayerService().isServerStarted()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.other_application_use_media_player);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();			
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// プレイリスト作成
		ArrayList fileIdList = new ArrayList();
		DownloadProduct record = null;
		for (Object object: this.songs) {
			record = (DownloadProduct) object;
			fileIdList.add(record.getFileId());
		}
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("extraPlayList", (String[]) fileIdList.toArray(new String[fileIdList.size()]));
		intent.putExtra("extraPlayListIndex", index);
		startActivity(intent);
	}
	
	/**
	 * The checks are separate ifs keyed on which dialog fired. Each dialog field is overwritten
	 * whenever a new dialog of that kind is built, so only the latest one matches.
	 */
	public void onClick(DialogInterface iface, int which) {
		//アイテムまたはプレイリストメニュー
		if (iface == this.menuDialog) {
			switch (which) {
			case 0://再生
				playFromIndex(this.selectedIndex);
				break;
			case 1://プレイリストに追加
				MusicDatabase musicDatabase = new MusicDatabase(this.database);
				this.playlists = musicDatabase.queryPlaylists();
				// With no playlists, only a toast is shown and no picker opens.
				if (this.playlists.size() == 0) {
					Toast toast = Toast.makeText(this, R.string.create_playlist_require, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				ArrayList playlistArray = new ArrayList();
				Playlist playlist = null;
				for (Object object: this.playlists) {
					playlist = (Playlist) object;
					playlistArray.add(playlist.getPlaylistName());
				}
				AlertDialog.Builder playlistBuilder = new AlertDialog.Builder(this);
				playlistBuilder.setTitle(R.string.tabPlayList);
				// The names are listed in the same order as this.playlists, so which in the picker
				// callback picks the matching Playlist.
				playlistBuilder.setItems((CharSequence[]) playlistArray.toArray(new String[playlistArray.size()]), this);
				this.playlistDialog = playlistBuilder.create();
				this.playlistDialog.show();
				break;
			case 2://着信メロディ
				String[] contacts = new String[this.contactLabels.length];
				for (int i=0; i < this.contactLabels.length; i++) {
					contacts[i] = getString(this.contactLabels[i]);
				}
				AlertDialog.Builder e1 = new AlertDialog.Builder(this);
				e1.setItems(contacts, this);
				this.ringtoneDialog = e1.create();
				this.ringtoneDialog.show();
				break;
			case 3://削除
				AlertDialog.Builder e2 = new AlertDialog.Builder(this);
				e2.setMessage(R.string.message_delete_song);
				e2.setPositiveButton(R.string.yes, this);
				e2.setNegativeButton(R.string.no, null);
				this.deleteDialog = e2.create();
				this.deleteDialog.show();
				break;
			}
		}
		//追加先プレイリスト選択
		if (iface == this.playlistDialog) {
			MusicDatabase musicDatabase = new MusicDatabase(this.database);
			// which is the tapped row of the picker built from this.playlists. The song saved is
			// the row chosen in the last context menu.
			Playlist playlist = (Playlist) this.playlists.get(which);
			musicDatabase.insertPlaylistContent(playlist.getPlaylistId(), this.selectedProduct.getFileId(), this.selectedProduct.getSongTitle(), this.selectedProduct.getArtistName(), this.selectedProduct.getAlbumName());
			Toast toast2 = Toast.makeText(this, String.format(getString(R.string.message_add_playlist), playlist.getPlaylistName()), Toast.LENGTH_LONG);
			toast2.show();
		}
		//着メロ設定
		if (iface == this.ringtoneDialog) {
			MusicDatabase musicDatabase = new MusicDatabase(this.database);
			DRMPlayerApplication application = null;
			switch(which) {
			case 0://通話
				// Only the voice ringer asks the ringer service to reload. The SMS and mail cases
				// just store the assignment.
				musicDatabase.assignRinger(this.selectedProduct, "RingerVoice");
				application = (DRMPlayerApplication) this.getApplication();
				try {
					application.getRingerService().reloadRinger();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Toast toast3 = Toast.makeText(this, R.string.message_set_call_ringtone, Toast.LENGTH_LONG);
				toast3.show();
				break;
			case 1://SMS
				musicDatabase.assignRinger(this.selectedProduct, "RingerSms");
				Toast toast4 = Toast.makeText(this, R.string.message_set_sms_ringtone, Toast.LENGTH_LONG);
				toast4.show();
				break;
			case 2://E-メール
				musicDatabase.assignRinger(this.selectedProduct, "RingerMail");
				Toast toast5 = Toast.makeText(this, R.string.message_set_e_mail_ringtone, Toast.LENGTH_LONG);
				toast5.show();
				break;
			}
		}
		//ダイアログ1：削除
		if (iface == this.deleteDialog) {
			// Only the yes button has this listener; no passes null, so it never reaches this
			// code.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				DownloadProduct product = this.selectedProduct;
				MusicDatabase musicDatabase = new MusicDatabase(this.database);
				musicDatabase.deleteProduct(product.getFileId());
				//Intentで一覧更新
				Intent intent = new Intent();
				intent.setAction("jp.cmbox.sp.music.contentslist.delete");
				intent.putExtra("extraAlbumName", product.getAlbumName());
				intent.putExtra("extraArtistName", product.getArtistName());
				intent.putExtra("extraFileId", product.getFileId());
				sendBroadcast(intent);
				Toast toast = Toast.makeText(this, R.string.message_deleted_song, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Item ids match those added in onCreateContextMenu. Id 2 exists only outside restricted mode.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// The cases repeat those of the menu dialog in onClick and act on the row saved by
		// onCreateContextMenu.
		boolean result = false;
		switch (item.getItemId()) {
		case 0://再生
			playFromIndex(this.selectedIndex);
			break;
		case 1:// プレイリストに追加
			MusicDatabase musicDatabase = new MusicDatabase(this.database);
			this.playlists = musicDatabase.queryPlaylists();
			if (this.playlists.size() == 0) {
				Toast toast = Toast.makeText(this, R.string.create_playlist_require, Toast.LENGTH_LONG);
				toast.show();
				// Returns false early, so super is not consulted when no playlist exists.
				return result;
			}
			ArrayList playlistArray = new ArrayList();
			Playlist playlist = null;
			for (Object object: this.playlists) {
				playlist = (Playlist) object;
				playlistArray.add(playlist.getPlaylistName());
			}
			AlertDialog.Builder playlistBuilder = new AlertDialog.Builder(this);
			playlistBuilder.setTitle(R.string.tabPlayList);
			playlistBuilder.setItems((CharSequence[]) playlistArray.toArray(new String[playlistArray.size()]), this);
			this.playlistDialog = playlistBuilder.create();
			this.playlistDialog.show();
			break;
		case 2:// 着信メロディ
			//メニューを表示
			String[] contacts = new String[this.contactLabels.length];
			for (int i=0; i < this.contactLabels.length; i++) {
				contacts[i] = getString(this.contactLabels[i]);
			}
			AlertDialog.Builder e1 = new AlertDialog.Builder(this);
			e1.setItems(contacts, this);
			this.ringtoneDialog = e1.create();
			this.ringtoneDialog.show();
			break;
		case 3:// 削除
			//メニューを表示
			AlertDialog.Builder e2 = new AlertDialog.Builder(this);
			e2.setMessage(R.string.message_delete_song);
			e2.setPositiveButton(R.string.yes, this);
			e2.setNegativeButton(R.string.no, null);
			this.deleteDialog = e2.create();
			this.deleteDialog.show();
			break;
		}
		result = super.onContextItemSelected(item);
		return result;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumsongslayout);
		try {
			this.databaseHelper = new DRMPlayerDatabase(this);
			this.database = this.databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Closing here keeps the rest of onCreate from using a null database. The receiver is
			// never registered on this path.
			finish();
			return;
		}
		Intent intent = getIntent();
		this.albumName = intent.getStringExtra("extraAlbumName");
		this.artistName = intent.getStringExtra("extraArtistName");
		//サムネイルを設定
		String key = intent.getStringExtra("extraAlbumKeyName");
		DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
		ThumbnailCache album = app.albumMap.get(key);
		ImageView imageAlbumJacket = (ImageView) findViewById(R.id.AlbumJacket);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressJacket);
		// The jacket starts hidden with the progress bar showing, and the loader thread is given
		// both views.
		imageAlbumJacket.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		AlbumArtLoader loader = new AlbumArtLoader(this, album, imageAlbumJacket, progressBar);
		loader.start();
		//アルバムタイトルをセット
		TextView textAlbumName = (TextView) findViewById(R.id.AlbumName);
		if (this.albumName == null || this.albumName.length() == 0) {
			textAlbumName.setText(R.string.unknown_album);
		} else {
			textAlbumName.setText(this.albumName);
		}
		this.listView = (ListView) findViewById(R.id.listAlbumSongs);
		this.listView.setOnItemClickListener(this);
		registerForContextMenu(this.listView); 
		MusicDatabase musicDatabase = new MusicDatabase(this.database);
		// Songs are filtered by both album and artist, so same-named albums by different artists
		// stay separate.
		this.songs = musicDatabase.queryProductsByAlbumAndArtist(this.albumName, this.artistName);
		this.songAdapter = new AlbumSongsAdapter(this); 
		this.listView.setAdapter(this.songAdapter);
		// 一覧変更ブロードキャスト
		registerReceiver(this.changeReceiver, new IntentFilter("jp.cmbox.sp.music.contentslist.chenge"));
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// アイテムをメニュー
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position and row are saved here because the later menu and dialog callbacks do not
		// receive them.
		this.selectedIndex = info.position;//選択した項目
		this.selectedProduct = (DownloadProduct) this.songs.get(info.position);//選択したアイテム
		menu.add(Menu.NONE, 0, 0, this.contextMenuLabels[0]);
		menu.add(Menu.NONE, 1, 1, this.contextMenuLabels[1]);
		// In restricted mode id 2 is simply absent. The other ids stay fixed, so the switch in
		// onContextItemSelected is unaffected.
		if( !DRMPlayerApplication.isRestrictedMode() ) {
			menu.add(Menu.NONE, 2, 2, this.contextMenuLabels[2]);
		}
		menu.add(Menu.NONE, 3, 3, this.contextMenuLabels[3]);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Id 0 opens settings and id 1 the website, matching the switch in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if( !DRMPlayerApplication.isRestrictedMode() ) {
			menu.add(Menu.NONE, 0, Menu.NONE, R.string.settings).setIcon(R.drawable.menu_settings);
		}
		menu.add(Menu.NONE, 1, Menu.NONE+1, R.string.move_to_website).setIcon(R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
		// A null database means onCreate finished early before registering the receiver, so
		// returning here skips unregistering it.
		if(this.database == null) {
			return;
		}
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
		this.database = null;
		this.databaseHelper = null;
		this.changeReceiver = null;
		this.songs = null;
		this.songAdapter = null;
		//GarbageCollect
		System.gc();
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The list position is used directly as the start index into songs.
		int index = position;//クリック
		//External Storageチェック
		playFromIndex(index);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
			case 0:
				intent.setClass(this, ConfigActivity.class);
				break;
			case 1:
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
