/*
 * Shows the downloaded songs in a list and lets the user play each one, set it as a ringtone,
 * delete it or retry a failed download. onCreate opens the writable database and turns a browsable
 * VIEW link into a new download row. It then starts LoadPlayListTask with the database and the new
 * file id, and registers the broadcast receivers and handlers that call back into the public
 * update methods, which patch entries through the ProductListAdapter. The products list, the
 * adapter and db are shared by every callback. Dialog answers in onClick rely on
 * onCreateContextMenu having first stored selectedPosition and selectedProduct.
 */
package jp.co.alvefen.android.music;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.TextUtil;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.http.HttpRequest;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for every dialog it builds and for list taps, so
 * onClick and onItemClick must tell the sources apart by comparing the dialog objects.
 */
public class DownloadedMusicPlayList extends ListActivity implements DialogInterface.OnClickListener, OnItemClickListener {
	/**
	 * These ids are the item ids given to the options menu, and onOptionsItemSelected switches on
	 * them.
	 */
	private final int 		settingsMenuId 			= 0;
	private final int 		websiteMenuId 			= 1;
	private DRMPlayerDatabase dbHelper				= null;
	SQLiteDatabase			db						= null;
	private ListView 		listView 				= null;
	ProductListAdapter 		adapter 				= null;
	/**
	 * Holds DownloadProduct objects in list order; it is set through setProducts and shared with
	 * the adapter, so list positions index straight into it.
	 */
	private ArrayList		products 				= null;
	private final DownloadEventReceiver downloadEventReceiver = new DownloadEventReceiver(this);
	private LaunchBrowserReceiver2 launchBrowserReceiver = new LaunchBrowserReceiver2(this);
	private ContentsChangeReceiver 	contentsChangeReceiver 	= new ContentsChangeReceiver(this);
	/**
	 * Stays -1 until a long press; onCreateContextMenu sets it, and later dialog answers read the
	 * product at this position.
	 */
	private int 					selectedPosition 		= -1;
	private DownloadProduct 		selectedProduct 		= null;
	private AlertDialog 			contextMenuDialog 		= null;
	private AlertDialog 			ringtoneDialog 			= null; 
	private AlertDialog				deleteDialog 			= null;
	private AlertDialog 			alertDialog 			= null;
	/**
	 * The order must match the menu item ids 0, 1 and 2 used in onCreateContextMenu and in
	 * onContextItemSelected.
	 */
	private int[]					contextMenuLabels  		= { R.string.play, R.string.set_ringtone, R.string.delete };
	/**
	 * The index of each label is the "which" value that the ringtone branch of onClick switches
	 * on.
	 */
	private int[]					ringtoneLabels 			= { R.string.call_phone, R.string.sms, R.string.e_mail };
	/**
	 * The alertDialog branch of onClick maps index 0 to delete and index 1 to opening the landing
	 * page.
	 */
	private int[]					downloadLabels 			= { R.string.delete, R.string.re_download };
	boolean							paused 					= false;
	/**
	 * Holds an intent from onNewIntent until onResume takes it, so that one is handled ahead of
	 * the intent that started the activity.
	 */
	private Intent 					pendingIntent			= null;
	
	/**
	 * Builds a play queue of only the completed songs and opens MediaPlayerActivity at the tapped
	 * song. The index is shifted by the number of skipped rows before it. For example, with
	 * statuses [4, 1, 4, 4] and position 2, row 1 is skipped, so start is 1, the queue is [id0,
	 * id2, id3] and the index is 2 - 1 = 1, which is id2.
	 */
	private void playProduct(int position){
		// the SD card must be usable
		if((DRMPlayerApplication.getStorageState() & 1) == 1){			
			DRMPlayerApplication application = (DRMPlayerApplication)getApplication();
			// If the player service reports that it isn't started, an alert is shown and no
			// activity is launched; a RemoteException is only logged, and playback goes on.
			try {
				if(!application.getMediaPlayerService().isServerStarted()){
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
					builder.setMessage(R.string.other_application_use_media_player);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					return;
				}
			} catch (RemoteException exception) {
				exception.printStackTrace();
			}
			ArrayList fileIds = new ArrayList();
			int start = 0;
			for(int i = 0; i < products.size(); i++){
				DownloadProduct product = (DownloadProduct)products.get(i);
				// only completed downloads (status 4) are playable
				if(product.getStatus() != 4){
					// Only skipped rows that sit above the tapped row shift its index; rows below
					// don't affect it.
					if(i < position){
						start++;
					}
					continue;
				}
				fileIds.add(product.getFileId());
			}
			// The player activity receives the queue as a String array, so the raw list is copied
			// into a typed array first.
			String[] temp = (String[])fileIds.toArray(new String[fileIds.size()]);
			Intent i = new Intent(DownloadedMusicPlayList.this, MediaPlayerActivity.class);
			i.putExtra("extraPlayList", temp);
			i.putExtra("extraPlayListIndex", position - start);
			startActivity(i);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
			builder.setMessage(R.string.cannot_use_sdcard);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	}
	
	final Handler downloadedMusicHandler = new DownloadedMusicHandler(this);
	private final Handler downloadErrorHandler = new DownloadErrorHandler(this);
	final Handler refreshHandler = new DownloadedMusicRefreshHandler(this);
	/**
	 * Rebuilds the adapter from the current products list, so setProducts must be called first, or
	 * the adapter gets null.
	 */
	public final void updateAdapter()
	{
		adapter = new ProductListAdapter(this, products);
		listView.setAdapter(adapter);
	}
	/**
	 * Rereads one row from the database when the adapter already holds it; otherwise it loads the
	 * row fresh through MusicDatabase and adds it. It does nothing before the adapter exists, or
	 * when the database is closed.
	 */
	public final void refreshProduct(String fileId)
	{
		if(adapter != null)
		{
			DownloadProduct product = adapter.findProductById(fileId);
			if(product != null)
			{
				product.reload(db);
				adapter.removeProductById(product.getFileId());
			}else{
				if(db.isOpen())
				{
					MusicDatabase musicDatabase = new MusicDatabase(db);
					product = musicDatabase.findProduct(fileId);
					adapter.addProduct(product);
					adapter.removeProductById(product.getFileId());
				}
			}
		}	
	}
	/**
	 * Moves one row's progress to the given percent. The in-memory status is forced to 1 first, so
	 * a row that was waiting shows as downloading without a database write.
	 */
	public final void updateProgress(String fileId, int downloadedPercent)
	{
		if(adapter != null)
		{
			DownloadProduct product = adapter.findProductById(fileId);
			if(product != null)
			{
				// status 1: downloading
				if(product.getStatus() != 1){
					product.setStatus(1);
					adapter.removeProductById(product.getFileId());
				}
				adapter.updateProgress(product, downloadedPercent);
			}else{
				// A progress event can arrive for a file that isn't in the list yet, such as a
				// newly added link; that row is then read from the database and added.
				if(db.isOpen())
				{
					MusicDatabase musicDatabase = new MusicDatabase(db);
					product = musicDatabase.findProduct(fileId);
					adapter.addProduct(product);
					adapter.removeProductById(product.getFileId());
				}
			}
			// Forces a redraw so the new percent is drawn at once.
			listView.invalidate();
		}
	}
	public final void setProducts(ArrayList products){
		this.products = products;
	}
	/**
	 * Unlike refreshProduct, this only touches rows the adapter already holds and never adds a new
	 * one.
	 */
	public final void reloadProduct(String fileId)
	{
		if(adapter != null)
		{
			DownloadProduct product = adapter.findProductById(fileId);
			if(product != null){
				product.reload(db);	
				adapter.removeProductById(product.getFileId());
			}
		}
	}
	/**
	 * Hands the file id to downloadedMusicHandler instead of touching the list here; the handler's
	 * code runs later, on the thread that created it.
	 */
	public final void notifyDownloaded(String fileId){
		Message message = new Message();
		message.obj = fileId;
		downloadedMusicHandler.sendMessage(message);		
	}
	public final void notifyRefresh(String fileId){
		Message message = new Message();
		message.obj = fileId;
		downloadedMusicHandler.sendMessage(message);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Dialogs are told apart by identity. Each dialog field is overwritten whenever a new
		// dialog of that kind is built, so only the latest one matches.
		if(dialog == ringtoneDialog)
		{
			MusicDatabase musicDatabase = new MusicDatabase(db);
			DRMPlayerApplication application = (DRMPlayerApplication)getApplication();
			switch(which)
			{
				// Only the call ringtone also asks the ringer service to reload; the SMS and mail
				// choices are only stored in the database.
				case 0:
					musicDatabase.assignRinger(selectedProduct, "RingerVoice");
					try {
						application.getRingerService().reloadRinger();
					} catch (RemoteException exception) {
						exception.printStackTrace();
					}
					Toast.makeText(this, R.string.message_set_call_ringtone, Toast.LENGTH_LONG).show();
					break;
				case 1:
					musicDatabase.assignRinger(selectedProduct, "RingerSms");
					Toast.makeText(this, R.string.message_set_sms_ringtone, Toast.LENGTH_LONG).show();
					break;
				case 2:
					musicDatabase.assignRinger(selectedProduct, "RingerMail");
					Toast.makeText(this, R.string.message_set_e_mail_ringtone, Toast.LENGTH_LONG).show();
					break;
			}
		}else if(dialog == deleteDialog)
		{
			// actual deletion
			if(which == DialogInterface.BUTTON1)
			{
				DownloadProduct product = (DownloadProduct)listView.getItemAtPosition(selectedPosition);	
				// Deletion is allowed for completed songs (status 4) or for rows whose status has
				// the sign bit set, which is the failed flag that onCreate sets. Rows that are
				// waiting or downloading are left alone.
				if((product.getStatus() == 4) || (product.getStatus() & Integer.MIN_VALUE) == Integer.MIN_VALUE)
				{
					MusicDatabase musicDatabase = new MusicDatabase(db);		
					musicDatabase.deleteProduct(product.getFileId());
					adapter.removeProduct(product);
					adapter.notifyDataSetChanged();
					// The broadcast carries the album, artist and file id so other screens can
					// drop the song too; it is sent after the database row and the adapter entry
					// are gone.
					Intent broadcast = new Intent();
					broadcast.setAction("jp.cmbox.sp.music.contentslist.delete");
					broadcast.putExtra("extraAlbumName", product.getAlbumName());
					broadcast.putExtra("extraArtistName", product.getArtistName());
					broadcast.putExtra("extraFileId", product.getFileId());
					sendBroadcast(broadcast);
					Toast.makeText(this, R.string.message_deleted_song, Toast.LENGTH_LONG).show();
				}
			}
		}else if(dialog == contextMenuDialog)
		{
			// The product is read from the list view at the position saved by onCreateContextMenu,
			// not from selectedProduct.
			DownloadProduct product = (DownloadProduct)listView.getItemAtPosition(selectedPosition);
			switch(which)
			{
				case 0: // play
					if((product != null) && (product.getStatus() == 4)){
						playProduct(selectedPosition);
					}else{
						Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_LONG).show();
					}
					break;
				case 1: // ringtone 
				{
					String[] items = new String[ringtoneLabels.length];
					for(int i = 0; i < ringtoneLabels.length; i++)
						items[i] = getString(ringtoneLabels[i]);
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
					builder.setItems(items, DownloadedMusicPlayList.this);
					ringtoneDialog = builder.create();
					ringtoneDialog.show();
					break;
				}
				case 2: // delete
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
					builder.setMessage(R.string.message_delete_song);
					builder.setPositiveButton(R.string.yes, DownloadedMusicPlayList.this);
					builder.setNegativeButton(R.string.no, DownloadedMusicPlayList.this);
					deleteDialog = builder.create();
					deleteDialog.show();
					break;
				}
			}
		}else if(dialog.equals(alertDialog))
		{
			switch(which)
			{
				case 0:	// delete
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
					builder.setMessage(R.string.message_delete_song);
					builder.setPositiveButton(R.string.yes, DownloadedMusicPlayList.this);
					builder.setNegativeButton(R.string.no, DownloadedMusicPlayList.this);
					deleteDialog = builder.create();
					deleteDialog.show();
					break;
				}
				case 1:
					// The landing page URL is built from the product's artist value, which is the
					// same value fetchProductInfo sends as the content id.
					DownloadProduct product = (DownloadProduct)products.get(selectedPosition);
					Uri uri = Uri.parse("http://music.example/servlet/drm/landing?x=" + product.getArtist());
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
					break;
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The item ids checked here are the ones onCreateContextMenu adds, so item 1 only arrives when
	 * restricted mode is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		DownloadProduct product = (DownloadProduct)listView.getItemAtPosition(selectedPosition);
		switch(item.getItemId())
		{
			case 0: // play
				if((product != null) && (product.getStatus() == 4)){
					playProduct(selectedPosition);
				}else{
					Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_LONG).show();
				}
				break;
			case 1: // ringtone
			{
				String[] items = new String[ringtoneLabels.length];
				for(int i = 0; i < ringtoneLabels.length; i++)
					items[i] = getString(ringtoneLabels[i]);
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
				builder.setItems(items, DownloadedMusicPlayList.this);
				ringtoneDialog = builder.create();
				ringtoneDialog.show();
				break;
			}
			case 2:	// delete
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
				builder.setMessage(R.string.message_delete_song);
				builder.setPositiveButton(R.string.yes, DownloadedMusicPlayList.this);
				builder.setNegativeButton(R.string.no, DownloadedMusicPlayList.this);
				deleteDialog = builder.create();
				deleteDialog.show();
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	// Returns 0 on success, -1 for a rejected content id, -2 for network errors, -3 for other errors.
	static int fetchProductInfo(MusicDatabase manager, DownloadProduct product)
	{
		int responseCode = -1;
		try {
			HttpRequest request = new HttpRequest();
			// setQueryString below sets the query from the product, so the cid value comes from
			// product.getArtist().
			GetMethod getMethod =  new GetMethod("http://music.example/servlet/drm/meta?cid=");
			request.setDefaultConnectionTimeout();
			request.setDefaultSocketTimeout();
			request.setUserAgent(DRMPlayerApplication.userAgent);
			request.addHeader("Pragma", "no-cache");
			getMethod.setQueryString(new NameValuePair[]{ new NameValuePair("cid", product.getArtist()) });
			responseCode = request.execute(getMethod);
			if(responseCode == 200)
			{
				String jsonString = new String(getMethod.getResponseBody(), "UTF-8");
				JSONObject jsonObject = new JSONObject(jsonString);
				String contentName = jsonObject.getString("content-name");
				String artistName = jsonObject.getString("artist-name");
				String albumName = jsonObject.getString("album-name");
				if(contentName != null && contentName.length() != 0){
					product.setSongTitle(contentName);
					product.setSongTitleKana(TextUtil.normalize(contentName));
				}
				if(artistName != null && artistName.length() != 0){
					product.setArtistName(artistName);
					product.setArtistKana(TextUtil.normalize(artistName));
				}
				if(albumName != null && albumName.length() != 0){
					product.setAlbumName(albumName);
					product.setAlbumKana(TextUtil.normalize(albumName));
				}
				manager.updateProductInfo(product);
			}else{
				// Any status other than 200 is turned into an HttpException so it reaches the
				// status-code mapping below.
				throw new HttpException("HTTP Response code = " + responseCode);
			}
		}catch(SQLiteException exception)
		{
			exception.printStackTrace();
			return -3;
		}catch(ConnectException exception)
		{
			exception.printStackTrace();
			return -2;
		}catch(UnknownHostException exception)
		{
			exception.printStackTrace();
			return -2;
		}catch(ConnectTimeoutException exception)
		{
			exception.printStackTrace();
			return -2;
		}catch(SocketTimeoutException exception)
		{
			exception.printStackTrace();
			return -2;
		}catch(HttpException exception)
		{
			exception.printStackTrace();
			// For example, a 404 gives -1, as the content id is rejected, while a 500 or 503 gives
			// -2 and is treated as a network problem.
			switch(responseCode)
			{
				case HttpStatus.SC_MOVED_PERMANENTLY:
				case HttpStatus.SC_BAD_REQUEST:
				case HttpStatus.SC_FORBIDDEN:
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_GONE:
					return -1;
				default:
					return -2;
			}
		}catch(IOException exception)
		{
			exception.printStackTrace();
			return -3;
		}catch(JSONException exception)
		{
			exception.printStackTrace();
			return -3;
		}
		return 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlistlayout);
		((TextView)findViewById(R.id.tvTitleList)).setText(R.string.downloaded_songs);
		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		listView.requestFocus();
		try
		{
			dbHelper = new DRMPlayerDatabase(this);
			db = dbHelper.getWritableDatabase();			
		}catch(SQLiteException exception)
		{
			exception.printStackTrace();
			finish();
			return;
		}
		String pendingFileId = null;
		final Intent intent = getIntent();
		if(intent != null)
		{
			final String action = intent.getAction();
			final Set<String> categories = intent.getCategories();
			if(categories != null)
			{
				final Iterator<String> categoryIterator = categories.iterator();
				if(categoryIterator != null)
				{
					boolean launchBrowser = false;
					// A link is only handled when the intent is a VIEW action that carries the
					// BROWSABLE category.
					if(Intent.ACTION_VIEW.equals(action))
					{
						while(categoryIterator.hasNext())
						{
							String category = categoryIterator.next();
							if(Intent.CATEGORY_BROWSABLE.equals(category))
							{
								launchBrowser = true;
								break;
							}
						}
					}
					if(launchBrowser)
					{
						// The launchBrowser broadcast is sent before the link is parsed, and this
						// activity registers its own receiver for that action later in onCreate.
						Intent i = new Intent();
						i.setAction("jp.co.alvefen.android.launchBrowser");
						sendBroadcast(i);
						Uri uri = intent.getData();
						List<String> pathSegments = uri.getPathSegments();
						final int pathSizes = pathSegments.size();
						// The link path must have at least three segments. For example, /a/b/c
						// gives cid "a", playId "b" and appId "c"; a shorter path adds no row.
						if(pathSizes >= 3)
						{
							String cid 		= pathSegments.get(0);
							String playId 	= pathSegments.get(1);
							String appId 	= pathSegments.get(2);
							MusicDatabase manager = new MusicDatabase(db);
							// The new row's file id becomes pendingFileId, which is passed to
							// LoadPlayListTask below.
							pendingFileId = manager.insertDownloadProduct(appId, cid, "", playId);
							
							// if storage is not available, the download is not started and an alert dialog is shown.
							if((DRMPlayerApplication.getStorageState() & 3) != 3){
								AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
								builder.setMessage(R.string.cannot_use_sdcard);
								builder.setPositiveButton(android.R.string.ok, null);
								builder.create().show();
								DownloadProduct p = manager.findProduct(pendingFileId);
								p.setStatus(p.getStatus() | Integer.MIN_VALUE);
								manager.updateStatus(p);
							}else{							
								Message message = new Message();
								message.obj = pendingFileId;
								// The 100 ms delay means the message is handled after onCreate
								// returns rather than inside it.
								downloadErrorHandler.sendMessageDelayed(message, 100);
							}
							// Clearing the intent means onResume reads no launch intent and shows
							// no error dialog for this link.
							setIntent(null);
						}
					}
				}
			}
		}
		// The list is loaded in the background with the open database; pendingFileId is null
		// unless a link added a row.
		LoadPlayListTask task = new LoadPlayListTask(this, pendingFileId);
		task.execute(new SQLiteDatabase[] { db });
		// Registering one receiver once for each action lets a single DownloadEventReceiver handle
		// the start, progress, complete, failure and content-key events.
		registerReceiver(downloadEventReceiver, new IntentFilter("jp.co.alvefen.android.download.complete"));
		registerReceiver(downloadEventReceiver, new IntentFilter("jp.co.alvefen.android.download.faliure"));
		registerReceiver(downloadEventReceiver, new IntentFilter("jp.co.alvefen.android.download.progress"));
		registerReceiver(downloadEventReceiver, new IntentFilter("jp.co.alvefen.android.download.start"));
		registerReceiver(downloadEventReceiver, new IntentFilter("jp.co.alvefen.android.download.contentkey"));
		registerReceiver(contentsChangeReceiver, new IntentFilter("jp.cmbox.sp.music.contentslist.chenge"));
		registerReceiver(launchBrowserReceiver, new IntentFilter("jp.co.alvefen.android.launchBrowser"));
	}	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// Both selections are saved here and used later by onClick and onContextItemSelected, so
		// this must run before any of those answers arrive.
		selectedPosition = info.position;
		selectedProduct = (DownloadProduct)products.get(selectedPosition);
		super.onCreateContextMenu(menu, v, menuInfo);
		DownloadProduct product = (DownloadProduct)products.get(selectedPosition);
		// no menu while the product is waiting (0) or downloading (1)
		if(product == null || product.getStatus() != 0 && product.getStatus() != 1)
		{
			if(product == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_delete_song);
				builder.setPositiveButton(R.string.yes, DownloadedMusicPlayList.this);
				builder.setNegativeButton(R.string.no, DownloadedMusicPlayList.this);
				deleteDialog = builder.create();
				deleteDialog.show();
			}else if(DownloadProduct.isNegative(product.getStatus()))
			{
				String[] items = new String[downloadLabels.length];
				for(int i = 0; i < downloadLabels.length; i++)
					items[i] = getString(downloadLabels[i]);
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
				builder.setItems(items, DownloadedMusicPlayList.this);
				alertDialog = builder.create();
				alertDialog.show();
			}else{
				menu.add(0, 0, 0, contextMenuLabels[0]);
				// In restricted mode the ringtone item is left out, but delete keeps its id 2, so
				// the ids still match onContextItemSelected.
				if(false == DRMPlayerApplication.isRestrictedMode()){
					menu.add(0, 1, 1, contextMenuLabels[1]);
				}
				menu.add(0, 2, 2, contextMenuLabels[2]);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(false == DRMPlayerApplication.isRestrictedMode()){
			menu.add(0, settingsMenuId, 0, R.string.settings).setIcon(R.drawable.menu_settings);
		}
		menu.add(0, websiteMenuId, 1, R.string.move_to_website).setIcon(R.drawable.menu_move_website);		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		paused = true;
		// A null db means onCreate stopped early and never registered the receivers, and
		// unregistering a receiver that was never registered would throw.
		if(db == null){
			return;
		}
		if(downloadEventReceiver != null){
			unregisterReceiver(downloadEventReceiver);
		}
		if(launchBrowserReceiver != null){
			unregisterReceiver(launchBrowserReceiver);
		}
		if(contentsChangeReceiver != null){
			unregisterReceiver(contentsChangeReceiver);
		}
		// The database is closed before its helper, and a failure to close is only logged so the
		// helper is still closed.
		try{
			db.close();			
		}catch(SQLException exception){
			exception.printStackTrace();
		}
		dbHelper.close();
	}
	/**
	 * A completed row starts playback. A row whose status isNegative accepts is reset to 0, saved
	 * and handed to the download service. Other states do nothing.
	 */
	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) 
	{
		DownloadProduct product = (DownloadProduct)products.get(position);
		if((product != null) && (product.getStatus() == 4)){
			playProduct(position);
		}
		if(product != null && (DownloadProduct.isNegative(product.getStatus())))
		{
			// if external storage not mounted, cannot process.
			if((DRMPlayerApplication.getStorageState() & 3) != 3){
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
				builder.setMessage(R.string.cannot_use_sdcard);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}else{			
				MusicDatabase musicDatabase = new MusicDatabase(db);
				product.setStatus(0);
				musicDatabase.updateStatus(product);
				adapter.removeProductById(product.getFileId());
				DRMPlayerApplication application = (DRMPlayerApplication)getApplication();			
				//if external storage not mounted, cannot process.
				if((DRMPlayerApplication.getStorageState() & 3) != 3){
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
					builder.setMessage(R.string.cannot_use_sdcard);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				}else{
					try {
						application.getDownloadService().enqueue(product.getFileId());
					} catch (RemoteException exception) {
						exception.printStackTrace();
					}
				}
			}
		}
	}
	@Override
	public void onNewIntent(Intent newIntent) 
	{
		// The new intent is only kept here; onResume is what acts on it.
		pendingIntent = newIntent;
		super.onNewIntent(newIntent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent = new Intent();
		switch(item.getItemId())
		{
			case settingsMenuId:
				intent.setClass(this, ConfigActivity.class);
				break;
			case websiteMenuId:
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://music.example/jsp/top.jsp"));
				break;
		}		
		// Both items go through startActivityForResult with request code 0, whether the target is
		// ConfigActivity or the website view intent.
		startActivityForResult(intent, 0);
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() 
	{
		paused = true;
		super.onPause();
	}
	@Override
	protected void onResume() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedMusicPlayList.this);
		Intent intent = pendingIntent;
		// A pending intent is used once and then cleared; with none pending, the launch intent is
		// read, and that one is null after onCreate has handled a link.
		if(pendingIntent == null){
			intent = getIntent();
		}else{
			pendingIntent = null;
		}
		// The error dialog appears only when the intent carries extraLaunchNotificationError set
		// to true; the message text comes from extraErrorMessage.
		if(intent != null && intent.getBooleanExtra("extraLaunchNotificationError", false))
		{
			setIntent(null);
			builder.setMessage(intent.getStringExtra("extraErrorMessage"));
			builder.setPositiveButton(R.string.yes, DownloadedMusicPlayList.this);
			alertDialog = builder.create();
			alertDialog.show();
			setIntent(null);
		}
		// paused is cleared only after any error dialog has been built, and it is set to true
		// again in onPause and onDestroy.
		paused = false;
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
