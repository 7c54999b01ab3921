/*
 * Shows the tracks of one user playlist, chosen by the PlayListId and PlayListName intent extras,
 * and lets the user play, delete, reorder and set ringtones. Tracks are loaded into playList from
 * the writable database opened in onCreate, and the list view, adapter and drag handler are all
 * built around this activity. A tap or the Play item starts the player with every file id and the
 * chosen position, and the list is reloaded when the player returns. Long-press choices record the
 * selected row and then share onClick with several dialogs, which are told apart by identity. Two
 * receivers are registered in onCreate and unregistered in onDestroy.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.PlaylistContentItem;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * 新規プレイリスト詳細画面Activityクラス.
 * 
 * 
 */
public class UserPlayList extends Activity implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	
	/**
	 * Id 0 serves as the Play item in the long-press menu and as the Settings item in the options
	 * menu.
	 */
	private final int indexZero = 0;
	/** Index 1. */
	private final int indexOne = 1;
	/** Database helper object. */
	private DRMPlayerDatabase	dbHelper		= null;

	/** Music Database Object. */
	SQLiteDatabase				database		= null;

	/**
	 * Both receivers are built with the activity, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private PlayListContentsReceiver refreshReceiver = new PlayListContentsReceiver(this);
	private PlayListBrowserReceiver launchBrowserReceiver = new PlayListBrowserReceiver(this);

	/**
	 * Holds PlaylistContentItem rows; reloadPlayList replaces the whole list, so the adapter must
	 * be notified afterwards.
	 */
	ArrayList					playList		= null;		// プレイリスト
	private String		playListName	= null;		// プレイリスト名
	/**
	 * Stays -1 when the launching intent has no PlayListId extra.
	 */
	private int			playListId		= -1;		// プレイリストID
	
	/**
	 * The index of each label matches its long-press menu item id; the third label is added only
	 * outside restricted mode.
	 */
	private int[] menuLabels = new int[] { R.string.play,
			R.string.delete_from_playlist, R.string.set_ringtone };
	
	
	/**
	 * Positions 0, 1 and 2 map to call, SMS and e-mail in the contact branch of onClick.
	 */
	private int[] contactLabels = new int[] { R.string.call_phone, R.string.sms,
			R.string.e_mail };

	/** playlist view. */
	SortableListView			listView		= null;
	/** リスト用アダプタ*/
	PlayListAdapter listAdapter = null;
	
	/** List view user selected index. */
	int							pendingIndex	= -1;

	/**
	 * Set on long-press; Play, Delete and the delete confirmation act on this row, not on a tapped
	 * one.
	 */
	private int selectedPosition = -1;
	
	/** Contacted List Dialog. */
	private AlertDialog	contactDialog	= null;
	
	/** Action List Dialog. */
	private AlertDialog	actionDialog	= null;
	
	/** delete dialog. */
	private AlertDialog deleteDialog = null;
	
	LinearLayout		rootLayout		= null;		// Rootレイアウト

	/** リスト上部のView (ドラッグ位置の補正に使う). */
	View				headerView		= null;

	/** ドラッグ中の項目位置 (-1: ドラッグなし). */
	int					draggingPosition	= -1;

	// 選択されたプレイリストコンテンツ情報
	private PlaylistContentItem selectedEntry = null;
	
	/**
	 * コンストラクタ
	 * 
	 */
	public UserPlayList() {
		super();
	}

	/**
	 * プレイリストから再生を開始する.
	 * 
	 * @param position
	 *            プレイリスト位置
	 */
	private void playFromList(final int position) {

		// media playerが使用可能ではない
		if (!((DRMPlayerApplication.getStorageState() & 1) == 1)) {
			// alert dialogを表示する
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Reached when bit value 1 of the storage state is clear; the user is told storage
			// can't be used and nothing starts.
			builder.setMessage(R.string.cannot_use_sdcard);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			return;
		}

		// 既に別アプリでMediaPlayerが使用されていなか確認
		try {
			DRMPlayerApplication application = (DRMPlayerApplication) getApplication();
			// A RemoteException from this check is only printed, and playback still starts.
			if (!application.getMediaPlayerService().isServerStarted()) {
				// alert dialogを表示する
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.other_application_use_media_player);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// 再生リストを作成
		ArrayList<String> fileIds =  new ArrayList<String>();
		// Every row's file id is sent in list order, so position indexes the same track in the
		// player.
		for ( PlaylistContentItem it : (ArrayList<PlaylistContentItem>) playList ) {
			fileIds.add(it.getFileId());
		}
		// 再生画面を起動
		Intent intent = new Intent(UserPlayList.this, MediaPlayerActivity.class);
		
		// 再生リストと対応した再生リスト、ポジションを追加する
		intent.putExtra("extraPlayList", fileIds.toArray(new String[fileIds.size()]));
		// position is an index into the array; for example, tapping the third row sends 2.
		intent.putExtra("extraPlayListIndex", position);
		
		// Request code 40962 lets onActivityResult reload the list when the player closes.
		startActivityForResult(intent, 40962);
	}
	
	/**
	 * プレイリストを読み込む.
	 * 
	 */
	public final void reloadPlayList() {
		// プレイリストを取得
		MusicDatabase musicDatabase = new MusicDatabase(database);
		// Replaces playList with a new list, so anything still holding the old list sees stale
		// rows.
		playList = musicDatabase.queryPlaylistContents(playListId);
	}
	
	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// 音楽再生画面から戻ってきた場合、プレイリストを読み込み直す
		if (requestCode == 40962) {
			
			// プレイリストをリロード後Viewを更新	
			reloadPlayList();	
			listAdapter.notifyDataSetChanged();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The dialogs share this listener and are matched by reference, so each field must point
		// at the dialog currently shown.
		if (dialog == contactDialog) {
			DRMPlayerApplication application = (DRMPlayerApplication) getApplication();
			MusicDatabase musicDatabase = new MusicDatabase(database);

			// selectedEntry is set in onCreateContextMenu, so this branch depends on a long-press
			// having happened first.
			String selectedFileId = selectedEntry.getFileId();
			DownloadProduct downloadedProduct = musicDatabase
					.findProduct(selectedFileId);
			// which follows contactLabels order: 0 is call, 1 is SMS and 2 is e-mail.
			switch (which) {
			case 0:
				// Call.
				musicDatabase.assignRinger(downloadedProduct,
						"RingerVoice");
				try {
					// Only the call case asks the ringer service to reload after the assignment.
					application.getRingerService().reloadRinger();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Toast.makeText(this, R.string.message_set_call_ringtone,
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				// SMS.
				musicDatabase.assignRinger(downloadedProduct,
						"RingerSms");
				Toast.makeText(this, R.string.message_set_sms_ringtone,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				// e-mail.
				musicDatabase.assignRinger(downloadedProduct,
						"RingerMail");
				Toast.makeText(this, R.string.message_set_e_mail_ringtone,
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

		if (dialog == actionDialog) {
			switch (which) {
			// These cases mirror the long-press menu ids: 0 plays, 1 asks to delete and 2 picks a
			// ringtone target.
			case indexZero:
				// play from the selected position.
				playFromList(selectedPosition);
				break;

			case indexOne:
				// 削除開始
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string.message_delete_from_playlist);
				builder.setPositiveButton(R.string.yes, this);
				builder.setNegativeButton(R.string.no, null);
				deleteDialog = builder.create();
				deleteDialog.show();
				break;
				
			case indexOne+1:
				String[] labels = new String[contactLabels.length];
				for (int i = 0; i < contactLabels.length; i++) {
					labels[i] = getString(contactLabels[i]);
				}

				AlertDialog.Builder sub = new AlertDialog.Builder(this);
				
				sub.setItems(labels, this);
				contactDialog = sub.create();
				contactDialog.show();
				break;
			default:
				break;
			}
		}
		
		// 削除の「はい」が押された場合
		//  削除処理を行って、ListViewを再表示する
		if ( dialog == deleteDialog && which == DialogInterface.BUTTON1 ) {
			// BUTTON1 is the Yes button; the row is read before the reload so its id is still
			// known.
			PlaylistContentItem item = (PlaylistContentItem) playList.get(selectedPosition);
			
			// プレイリストから削除
			MusicDatabase musicDatabase = new MusicDatabase(database);
			musicDatabase.deletePlaylistContent(item.getId());
			
			// プレイリストをリロード後Viewを更新
			reloadPlayList();
			listAdapter.notifyDataSetChanged();
			
			Toast.makeText(this, R.string.message_deleted_from_playlist, Toast.LENGTH_LONG).show();
			
			// 削除したプレイリスト以降を取得し、プレイリストIndexを修正する
			for ( int i=0; i < playList.size(); i++ ) {
				// Each remaining row gets its index as its new order; for example, deleting the
				// second of four rows leaves three rows numbered 0, 1 and 2.
				PlaylistContentItem cItem = (PlaylistContentItem) playList.get(i);
				musicDatabase.updateFileOrder(cItem.getId(), i);				
			}
		}
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		// Item ids are indexZero, indexOne and indexOne + 1, as added in onCreateContextMenu.
		switch (item.getItemId()) {
		// ListView long click menu play ...
		case 0:
			playFromList(selectedPosition);
			break;
		// delete from playlist.
		case 1:
			// 削除開始
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.message_delete_from_playlist);
			builder.setPositiveButton(R.string.yes, this);
			builder.setNegativeButton(R.string.no, null);
			deleteDialog = builder.create();
			deleteDialog.show();
			
			break;
		// set ringtone.
		case 2:
			String[] labels = new String[contactLabels.length];
			for (int i = 0; i < contactLabels.length; i++) {
				labels[i] = getString(contactLabels[i]);
			}

			AlertDialog.Builder sub = new AlertDialog.Builder(this);
			
			
			sub.setItems(labels, this);
			contactDialog = sub.create();
			contactDialog.show();
			
			break;
			
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userplaylistlayout);
		// set up database.
		try {
			dbHelper = new DRMPlayerDatabase(this);
			// If opening fails, the exception is printed and database stays null.
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		// プレイリスト名、プレイリストIDを取得する
		playListName = getIntent().getStringExtra("PlayListName");
		playListId = getIntent().getIntExtra("PlayListId", -1);
				
		// プレイリスト名をViewに設定する
		TextView titleText = (TextView) findViewById(R.id.tvListName);
		titleText.setText(playListName);
		
		// Root レイアウトを取得する
		rootLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		// The root layout also serves as the header view used to correct drag positions.
		headerView = rootLayout;
		
		listView = (SortableListView) findViewById(R.id.sortableList);
		listView.setOnItemClickListener(this);

		registerForContextMenu(listView);

		// 並び替え
		listView.setDragListener(new PlayListSortHandler(this));

		
		// playList must be loaded before the adapter is created, since the adapter is built from
		// this activity.
		reloadPlayList();

		listAdapter = new PlayListAdapter(this);
		listView.setAdapter(listAdapter);
		
		// レシーバを登録する
		registerReceiver(refreshReceiver,
				new IntentFilter(
						"jp.cmbox.sp.music.contentslist.chenge"));
		// Both receivers stay registered until onDestroy unregisters them.
		registerReceiver(launchBrowserReceiver,
				new IntentFilter(
						"jp.co.alvefen.android.launchBrowser"));
	}
	
	@Override
	public final void onCreateContextMenu(final ContextMenu menu,
			final View v, final ContextMenu.ContextMenuInfo menuInfo) {

		// 選択中のコンテンツ情報を取得する
		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The row is captured here so the menu's later dialogs act on it.
		selectedEntry = (PlaylistContentItem) playList.get(selectedPosition);

		menu.add(0, indexZero, 0, menuLabels[0]);
		menu.add(0, indexOne, 1, menuLabels[1]);
		// The ringtone item is left out in restricted mode.
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(0, indexOne + 1, 2, menuLabels[2]);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		if (!DRMPlayerApplication.isRestrictedMode()) {
			menu.add(0, indexZero, 0, R.string.settings).setIcon(
					R.drawable.menu_settings);
		}
		// Shown in every mode, with id 1.
		menu.add(0, indexOne, indexOne, R.string.move_to_website).setIcon(
				R.drawable.menu_move_website);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected final void onDestroy() {
		
		// レシーバを解除する
		if ( launchBrowserReceiver != null ) {
			unregisterReceiver(launchBrowserReceiver);
		}
		if ( refreshReceiver != null ) {
			unregisterReceiver(refreshReceiver);
		}
		// release database.
		try {
			database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The helper is closed after the database it opened.
		dbHelper.close();

		super.onDestroy();
	}

	@Override
	public final void onItemClick(final AdapterView parent, final View view,
			final int position, final long id) {
		// リストをクリックした時は、該当のコンテンツを再生する。
		playFromList(position);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		// Settings menu.
		case 0:
			// Id 0 is Settings, which is added only outside restricted mode.
			intent.setClass(this, ConfigActivity.class);
			break;
		// go to official website.
		case 1:
			intent.setAction(Intent.ACTION_VIEW);
			// Opens the store's top page in an external viewer with ACTION_VIEW.
			intent.setData(Uri.parse("http://store.example/jsp/top.jsp"));
			break;
		default:
			break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

}
