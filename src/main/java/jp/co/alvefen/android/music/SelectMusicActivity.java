/*
 * Shows the downloaded products from the app database in a list and returns the tapped one to the
 * caller. onCreate opens a writable database, loads the items and registers a receiver for the
 * contents-list change broadcast; onDestroy unregisters it and closes the database. The caller's
 * setRingerType extra picks the toast label and is sent back unchanged with the file id.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * Lists the downloaded songs. Tapping one returns its file id and the ringer type to the
 * caller through setResult and then closes.
 */
public class SelectMusicActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Indexed by ringerType; onCreate swaps the last entry for the e-mail label when the
	 * application asks for it.
	 */
	private int[] ringtoneLabels = {R.string.call_ringtone,R.string.sms_ringtone,R.string.g_mail_ringtone};
	
	DRMPlayerDatabase databaseHelper = null;
	SQLiteDatabase database = null;
	private ListView listView = null;
	ArrayList items = null;
	LayoutInflater inflater = null;
	private int ringerType = -1;  
	SongListAdapter adapter = null;
	
	private SongListContentsReceiver receiver = new SongListContentsReceiver(this);
	
	/**
	 * Replaces items with a fresh query result; onItemClick reads this list by row position.
	 */
	public final void loadItems(){
		//コンテンツ一覧を取得する。
		items = (new MusicDatabase(database)).queryDownloadingProducts();
	}
	
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.librarylayout);
        
        //データコンテントの取得
		Intent intent = getIntent();

		//各設定の場所指定の取得
		ringerType = intent.getIntExtra("setRingerType", -1);
		
        //リストビューの取得とイベントリスナーの設定
        listView = (ListView)findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);
        inflater = getLayoutInflater();
        try {
			databaseHelper = new DRMPlayerDatabase(this);
			database = databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// On failure the activity closes before the receiver is registered, leaving database
			// null.
			finish();
			return;
		}
        
        //e_mail向けの表記にする場合
        if(DRMPlayerApplication.useEmailRingtone()){
        	ringtoneLabels[2] = R.string.e_mail_ringtone;
        }
		    		        
		//リストアイテムのロードと設定
        loadItems();
		adapter = new SongListAdapter(this);
		listView.setAdapter(adapter);
        
		registerReceiver(receiver,new IntentFilter("jp.cmbox.sp.music.contentslist.chenge"));
        		    
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A null database means onCreate stopped early and never registered the receiver, and
		// unregistering a receiver that was never registered throws.
		if(database == null){
			return;
		}
    	if(receiver!=null){
    		unregisterReceiver(receiver);
    	}
		try {
			database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		databaseHelper.close();
	}
	
	public void onItemClick(AdapterView parentView, View view, 
	int position, long id){
		
		// ringerType must be 0, 1 or 2 so it matches a ringtoneLabels entry.
		String text = getString(ringtoneLabels[ringerType]) + getString(R.string.setting_to);
		
		Intent intent = new Intent();
		intent.putExtra("selectRingerType", ((DownloadProduct)items.get(position)).getFileId());
		intent.putExtra("setRingerType", ringerType);
		Toast.makeText(this,text, Toast.LENGTH_LONG).show();
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	protected void onPause(){
		System.gc();
		super.onPause();
	}

}
