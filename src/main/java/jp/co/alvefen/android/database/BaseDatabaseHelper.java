/*
 * Opens a named SQLite database at version 1 and builds its schema when the file is first created.
 * Subclasses supply the tables by overriding createSchema, which runs inside one transaction.
 * onUpgrade does nothing.
 */
package jp.co.alvefen.android.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatabaseHelper extends SQLiteOpenHelper {
	protected Context context = null;
	protected String databaseName = null;
	
	public BaseDatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		this.context = context;
		this.databaseName = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			this.createSchema(db);
			// The transaction is marked successful only if createSchema returns normally. After a
			// caught SQLException or IllegalStateException, endTransaction rolls the schema back,
			// and the error is only printed.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	protected void createSchema(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	protected static final int DATABASE_VERSION = 1;
}
