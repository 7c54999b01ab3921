package jp.co.alvefen.android.music;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * Settings: the call, SMS and mail ringers. A row opens SelectMusicActivity and stores the song
 * it returns as that ringer.
 */
public class ConfigActivity extends Activity implements AdapterView.OnItemClickListener {
	/** Row order 0 call, 1 SMS, 2 mail, the order of SelectMusicActivity's labels. */
	int[] ringerLabels = { R.string.call_ringtone, R.string.sms_ringtone, R.string.g_mail_ringtone };
	int[] ringerIcons = { android.R.drawable.sym_action_call, android.R.drawable.sym_action_chat,
			android.R.drawable.sym_action_email };
	private String[] ringerTypes = { "RingerVoice", "RingerSms", "RingerMail" };
	List ringerList = null;
	LayoutInflater inflater = null;
	private DRMPlayerDatabase databaseHelper = null;
	private SQLiteDatabase database = null;
	private ConfigAdapter adapter = null;

	private void loadRingers() {
		MusicDatabase musicDatabase = new MusicDatabase(database);
		ringerList = new ArrayList();
		ringerList.add(musicDatabase.getRingerVoice());
		ringerList.add(musicDatabase.getRingerSms());
		ringerList.add(musicDatabase.getRingerMail());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.librarylayout);
		if (DRMPlayerApplication.useEmailRingtone()) {
			ringerLabels[2] = R.string.e_mail_ringtone;
		}
		inflater = getLayoutInflater();
		try {
			databaseHelper = new DRMPlayerDatabase(this);
			database = databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		loadRingers();
		adapter = new ConfigAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = new Intent(this, SelectMusicActivity.class);
		intent.putExtra("setRingerType", position);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		int type = data.getIntExtra("setRingerType", -1);
		MusicDatabase musicDatabase = new MusicDatabase(database);
		musicDatabase.assignRinger(musicDatabase.findProduct(data.getStringExtra("selectRingerType")), ringerTypes[type]);
		if (type == 0) {
			try {
				// The call ringer service reloads its song.
				((DRMPlayerApplication) getApplication()).getRingerService().reloadRinger();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		loadRingers();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		databaseHelper.close();
	}
}
