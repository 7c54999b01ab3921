/*
 * Lists the songs returned by MusicDatabase.queryDownloadingProducts and lets the user play one,
 * add it to a playlist, set it as a ringtone or delete it. onCreate opens the writable database,
 * loads the songs, attaches the adapter and registers a receiver for content-list change
 * broadcasts. A tap plays a song. A long press builds a context menu whose choice opens a dialog,
 * and onClick tells the dialogs apart by comparing against the stored dialog fields.
 * selectedPosition and selectedSong are set when the context menu is built and read by the later
 * dialog callbacks, so those callbacks rely on that menu having been opened first.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Playlist;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

public class AllSongsLiblaryActivity extends Activity implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Context menu item ids; onCreateContextMenu adds items with these ids and
	 * onContextItemSelected switches on them, so both must stay in step.
	 */
	private final int menuPlay = 0;
	private final int menuAddToPlaylist = 1;
	/**
	 * Indexed by context menu item id: entry 0 is play, 1 is add to playlist, 2 is ringtone and 3
	 * is delete.
	 */
	private int[] menuLabels = new int[] {
		R.string.play, R.string.add_to_playlist, R.string.set_ringtone, R.string.delete
	};
	/**
	 * The order here sets the `which` index seen by the contact dialog branch of onClick: 0 is
	 * call, 1 is SMS and 2 is e-mail.
	 */
	private int[] contactLabels = new int[] {
		R.string.call_phone, R.string.sms, R.string.e_mail
	};
	AllSongsAdapter adapter = null;
	private ListView listView = null;
	ArrayList songs = null;
	private ArrayList playlists = null;
	private DRMPlayerDatabase dbHelper = null;
	private SQLiteDatabase database = null;
	private AllSongsReceiver changeReceiver = new AllSongsReceiver(this);
	/**
	 * Stays -1 until a context menu is opened, then holds the long-pressed row.
	 */
	private int selectedPosition = -1;
	private DownloadProduct selectedSong = null;

	private AlertDialog contextDialog = null;
	private AlertDialog contactDialog = null;
	private AlertDialog deleteDialog = null;
	private AlertDialog playlistDialog = null;
	LayoutInflater inflater = null;

	private void playSong(int position) {
		// Only bit 0 (readable) of the storage state is tested. Any value with that bit clear shows
		// the SD card message and nothing plays.
		if ((DRMPlayerApplication.getStorageState() & 1) == 1) {
			/** SD card usable */
			AlertDialog.Builder builder = null;
			// A RemoteException from the service check is only logged and playback still starts. A
			// service that reports not started shows a message and stops here.
			DRMPlayerApplication mApp = (DRMPlayerApplication)getApplication();
			try {
				if(!mApp.getMediaPlayerService().isServerStarted()) {
					builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.other_application_use_media_player);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cannot_use_sdcard);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			return;
		} 
		
		ArrayList<String> tmp = new ArrayList<String>();
		// The whole list is passed as the playlist, so playback can move past the chosen song.
		// With three songs, tapping the second sends all three file ids and index 1.
		for (DownloadProduct item : (ArrayList<DownloadProduct>) songs) {
			tmp.add(item.getFileId());
		}
		
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("extraPlayList", tmp
				.toArray(new String[tmp.size()]));
		intent.putExtra("extraPlayListIndex", position);
		startActivity(intent);
	}

	public final void loadSongs() {
		MusicDatabase musicDatabase = new MusicDatabase(database);
		songs = musicDatabase.queryDownloadingProducts();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (dialog == contextDialog) {
			switch (which) {
			case 0:
				playSong(selectedPosition);
				break;

			case 1:
				MusicDatabase musicDatabase = new MusicDatabase(database);
				playlists = musicDatabase.queryPlaylists();
				// An empty playlist table shows a hint instead of an empty chooser.
				if (playlists.size() == 0) {
					Toast.makeText(this, R.string.create_playlist_require,
							Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<String> tmp = new ArrayList<String>();

				for (Playlist item : (ArrayList<Playlist>) playlists) {
					tmp.add(item.getPlaylistName());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tabPlayList);
				builder.setItems(tmp.toArray(new String[tmp.size()]), this);
				playlistDialog = builder.create();
				playlistDialog.show();
				break;

			case 2:
				String[] labels = new String[contactLabels.length];
				for (int i = 0; i < contactLabels.length; i++) {
					labels[i] = getString(contactLabels[i]);
				}

				AlertDialog.Builder builderContact = new AlertDialog.Builder(
						this);
				builderContact.setItems(labels, this);
				contactDialog = builderContact.create();
				contactDialog.show();
				break;

			case 3:
				AlertDialog.Builder builderDelete = new AlertDialog.Builder(
						this);
				builderDelete.setMessage(R.string.message_delete_song);
				builderDelete.setPositiveButton(R.string.yes, this);
				builderDelete.setNegativeButton(R.string.no, null);
				deleteDialog = builderDelete.create();
				deleteDialog.show();
				break;

			case 4:
				break;
			}

		} else if (dialog == playlistDialog) {
			MusicDatabase musicDatabase = new MusicDatabase(database);
			// `which` indexes the playlists list that was refreshed when this dialog was built, so
			// the list and the shown names match row for row.
			Playlist playlist = (Playlist) playlists.get(which);
			musicDatabase.insertPlaylistContent(playlist.getPlaylistId(),
					selectedSong.getFileId(), selectedSong.getSongTitle(),
					selectedSong.getArtistName(), selectedSong.getAlbumName());

			String message = String.format(
					getString(R.string.message_add_playlist), playlist
							.getPlaylistName());
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		} else if (dialog == contactDialog) {
			MusicDatabase musicDatabase = new MusicDatabase(database);
			DRMPlayerApplication mApp = (DRMPlayerApplication)getApplication();
			switch (which) {
			case 0:
				// Only the call ringtone reloads the ringer service after the database change; SMS
				// and e-mail just update the database.
				musicDatabase.assignRinger(selectedSong, "RingerVoice");
				try {
					mApp.getRingerService().reloadRinger();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Toast.makeText(this, R.string.message_set_call_ringtone,
						Toast.LENGTH_LONG).show();
				break;
				
			case 1:
				musicDatabase.assignRinger(selectedSong, "RingerSms");
				Toast.makeText(this, R.string.message_set_sms_ringtone,
						Toast.LENGTH_LONG).show();
				break;
				
			case 2:
				musicDatabase.assignRinger(selectedSong, "RingerMail");
				Toast.makeText(this, R.string.message_set_e_mail_ringtone,
						Toast.LENGTH_LONG).show();
				break;
				
			case 3:
				break;
			}

		} else if (dialog == deleteDialog) {
			// BUTTON1 is the positive (yes) button; the no button has a null listener and never
			// reaches here.
			if (which == AlertDialog.BUTTON1) {
				MusicDatabase musicDatabase = new MusicDatabase(database);
				/** 楽曲を削除する */
				musicDatabase.deleteProduct(selectedSong.getFileId());
				/** 連動する */
				final Intent intent = new Intent();
				// Announces the deleted song's artist, album and file id so that other lists
				// holding it can drop it.
				intent
						.setAction("jp.cmbox.sp.music.contentslist.delete");
				intent.putExtra("extraArtistName",
						selectedSong.getArtistName());
				intent.putExtra("extraAlbumName",
						selectedSong.getAlbumName());
				intent.putExtra("extraFileId",
						selectedSong.getFileId());
				sendBroadcast(intent);
				Toast.makeText(this, R.string.message_deleted_song,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean processed = false;
		// Item 2, the ringtone choice, exists only outside restricted mode, so case 2 runs only
		// then. Whatever the branch, the result comes from the superclass call at the end.
		switch (menuItem.getItemId()) {
		case menuPlay:
			playSong(selectedPosition);
			break;

		case menuAddToPlaylist:
			MusicDatabase musicDatabase = new MusicDatabase(database);
			playlists = musicDatabase.queryPlaylists();
			if (playlists.size() == 0) {
				Toast.makeText(this, R.string.create_playlist_require,
						Toast.LENGTH_LONG).show();
				return processed;
			}

			ArrayList<String> tmp = new ArrayList<String>();

			for (Playlist item : (ArrayList<Playlist>) playlists) {
				tmp.add(item.getPlaylistName());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tabPlayList);
			builder.setItems(tmp.toArray(new String[tmp.size()]), this);
			playlistDialog = builder.create();
			playlistDialog.show();
			break;

		case 2:
			String[] labels = new String[contactLabels.length];
			for (int i = 0; i < contactLabels.length; i++) {
				labels[i] = getString(contactLabels[i]);
			}

			AlertDialog.Builder builderContact = new AlertDialog.Builder(this);
			builderContact.setItems(labels, this);
			contactDialog = builderContact.create();
			contactDialog.show();
			break;

		case 3:
			AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
			builderDelete.setMessage(R.string.message_delete_song);
			builderDelete.setPositiveButton(R.string.yes, this);
			builderDelete.setNegativeButton(R.string.no, null);
			deleteDialog = builderDelete.create();
			deleteDialog.show();
			break;

		case 4:
			break;
		}

		processed = super.onContextItemSelected(menuItem);
		return processed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.librarylayout);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		inflater = getLayoutInflater();

		// If the database can't be opened the activity finishes before registering the receiver,
		// leaving database null; onDestroy uses that null to skip unregistering and closing.
		try {
			dbHelper = new DRMPlayerDatabase(this);
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			finish();
			return;
		}

		// songs is filled before the adapter is created and attached.
		loadSongs();
		adapter = new AllSongsAdapter(this);
		listView.setAdapter(adapter);
		registerReceiver(changeReceiver, new IntentFilter(
				"jp.cmbox.sp.music.contentslist.chenge"));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The chosen row and its song are kept for the dialogs that the menu choice may open
		// later.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedPosition = info.position;

		selectedSong = (DownloadProduct) songs.get(selectedPosition);
		menu.add(0, menuPlay, 0, menuLabels[0]);
		menu.add(0, menuAddToPlaylist, 1, menuLabels[1]);
		
		// The ringtone item (id 2) is hidden in restricted mode; the delete item keeps id and
		// order 3.
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(0, 2, 2, menuLabels[2]);
		}

		menu.add(0, 3, 3, menuLabels[3]);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 opens settings and id 1 opens the website, as handled in onOptionsItemSelected.
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(0, 0, 0, R.string.settings)
					.setIcon(R.drawable.menu_settings);
		}
		menu.add(0, 1, 1, R.string.move_to_website).setIcon(
				R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null here means onCreate returned before registering the receiver, so there is nothing
		// to release.
		if (database == null) {
			return;
		}

		/** 登録済みレシーバー解除 */
		if (changeReceiver != null) {
			unregisterReceiver(changeReceiver);
		}
		try {
			database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		dbHelper.close();
		inflater = null;
		dbHelper = null;
		database = null;
		playlists = null;
		changeReceiver = null;
		adapter = null;
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		playSong(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		// Id 0 starts ConfigActivity; id 1 opens the portal page with a VIEW intent.
		case 0:
			intent.setClass(this, ConfigActivity.class);
			break;

		case 1:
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
