/*
 * Binds the base helper to the database named "DRMPlayer", and on first creation lets
 * MusicDatabase create its tables.
 */
package jp.co.alvefen.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.co.alvefen.android.data.MusicDatabase;

public final class DRMPlayerDatabase extends BaseDatabaseHelper  {
	public DRMPlayerDatabase(Context context) {
		super(context, "DRMPlayer");
	}

	@Override
	protected final void createSchema(SQLiteDatabase db) {
		MusicDatabase musicDatabase = new MusicDatabase(db);
		musicDatabase.createTables();
	}
}
