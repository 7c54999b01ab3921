/*
 * Lets the user name a new playlist. onCreate opens a writable database and wires the create
 * button to onClick. onClick either rejects an empty name with a toast or inserts the playlist
 * through MusicDatabase, returns RESULT_OK and closes. onDestroy closes the database and then the
 * helper.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

public class AddPlayListActivity extends Activity implements View.OnClickListener {

	private DRMPlayerDatabase databaseHelper = null;
	private SQLiteDatabase database = null;
	private EditText listNameInput = null;
	
	@Override
	public void onClick(View view) {
		String listName = listNameInput.getText().toString();
		// Only a zero-length name is rejected, so a name of spaces is accepted. The screen stays
		// open so the user can retry.
		if (listName.length() == 0) {
			Toast toast = Toast.makeText(this, R.string.input_listname_require, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		MusicDatabase musicDatabase = new MusicDatabase(this.database);
		musicDatabase.insertPlaylist(listName);
		// The result must be set before finish so that the calling activity sees RESULT_OK.
		this.setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addplaylistlayout);
		// If opening fails, the error is printed and the screen closes: no playlist can be made.
		try {
			this.databaseHelper = new DRMPlayerDatabase(this);
			this.database = this.databaseHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		this.listNameInput = (EditText) findViewById(R.id.editNewPlayListName);

		//追加ボタン
		Button btnCreate = (Button) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// database is still null when opening failed in onCreate, so there is nothing to close.
		if (this.database == null) {
			return;
		}
		try {
			this.database.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.databaseHelper.close();
		//GarbageCollect
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause(); 

		//GarbageCollect
		System.gc();
	}
	
}
