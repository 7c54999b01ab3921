/*
 * Holds one download record from T_DOWNLOAD_PRODUCT: its file ID, status, titles and kana
 * readings, sizes, MIME type and update time. An instance starts with all fields null or zero and
 * is then filled from a database row, either by querying by file ID or from a cursor the caller
 * has already positioned. Both paths share populateFromCursor, which reads columns by position.
 * reload re-reads the same row later, and the setters and addDownloadedSize change only the
 * in-memory copy.
 */
package jp.co.alvefen.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Date;

public final class DownloadProduct {
	//ファイルID
	private String fileId;
	//状態
	private int status;
	//タイトル
	private String title;
	//アーティスト
	private String artist;
	//アルバム
	private String album;
	//曲名
	private String songTitle;
	//曲名(カナ)
	private String songTitleKana;
	//アーティスト名
	private String artistName;
	//アーティスト名(カナ)
	private String artistKana;
	//アルバム名
	private String albumName;
	//アルバム名(カナ)
	private String albumKana;
	//ファイルサイズ
	private long totalSize;
	//ダウンロードサイズ
	private long downloadedSize;
	//MimeType
	private String mimeType;
	//更新日付
	private Date updateDate;
	//終了日時
	private Date expireDate;
	
	/**
	 * Empty record: every reference field is null and status and both sizes are zero, as in the
	 * other constructors before they read a row.
	 */
	public DownloadProduct() {
		this.fileId = null;
		this.status = 0;
		this.title = null;
		this.artist = null;
		this.album = null;
		this.songTitle = null;
		this.songTitleKana = null;
		this.artistName = null;
		this.artistKana = null;
		this.albumName = null;
		this.albumKana = null;
		this.totalSize = 0;
		this.downloadedSize = 0;
		this.mimeType = null;
		this.updateDate = null;
		this.expireDate = null;
	}
	
	/**
	 * Queries by file ID and fills the fields from the first matching row. A missing row and an
	 * SQLite error both surface as ProductNotFoundException. The cursor is closed in finally on
	 * every path.
	 */
	public DownloadProduct(SQLiteDatabase db, String fileId) throws ProductNotFoundException {
		//商品IDからDBを参照する
		this.fileId = null;
		this.status = 0;
		this.title = null;
		this.artist = null;
		this.album = null;
		this.songTitle = null;
		this.songTitleKana = null;
		this.artistName = null;
		this.artistKana = null;
		this.albumName = null;
		this.albumKana = null;
		this.totalSize = 0;
		this.downloadedSize = 0;
		this.mimeType = null;
		this.updateDate = null;
		this.expireDate = null;

		String sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE FILE_ID=?";
		Cursor c = null;
		try {
			
			// String.valueOf turns a null fileId into the text "null", so the bound argument is
			// never null.
			c = db.rawQuery(sql, new String[] { String.valueOf(fileId) });
			if (!c.moveToFirst()) {
				// An empty result means no row has this file ID, and no partly filled object
				// escapes.
				throw new ProductNotFoundException("FNF.["+fileId+"]");
			}
			populateFromCursor(c);
			
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Query failures are reported as the same not-found exception, so callers cannot tell
			// a database error from a missing row.
			throw new ProductNotFoundException("FNF.["+fileId+"]");
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The caller must have moved the cursor onto a row. This constructor neither moves nor closes
	 * it, so the cursor stays owned by the caller.
	 */
	public DownloadProduct(Cursor c) {
		this.fileId = null;
		this.status = 0;
		this.title = null;
		this.artist = null;
		this.album = null;
		this.songTitle = null;
		this.songTitleKana = null;
		this.artistName = null;
		this.artistKana = null;
		this.albumName = null;
		this.albumKana = null;
		this.totalSize = 0;
		this.downloadedSize = 0;
		this.mimeType = null;
		this.updateDate = null;
		this.expireDate = null;

		populateFromCursor(c);
	}
	
	/**
	 * Columns are read by index from SELECT *. 0 is the file ID and 11 the MIME type. 12 and 13
	 * are the sizes, read as long. 14 is the update time in milliseconds. expireDate
	 * is never set here.
	 */
	private void populateFromCursor(Cursor c) {
		this.fileId = c.getString(0);
		this.status = c.getInt(1);
		this.title = c.getString(2);
		this.artist = c.getString(3);
		this.album = c.getString(4);
		this.songTitle = c.getString(5);
		this.songTitleKana = c.getString(6);
		this.artistName = c.getString(7);
		this.artistKana = c.getString(8);
		this.albumName = c.getString(9);
		this.albumKana = c.getString(10);
		this.mimeType = c.getString(11);
		this.totalSize = c.getLong(12);
		this.downloadedSize = c.getLong(13);
		// The stored value is taken as epoch milliseconds, so a stored 0 becomes the start of the
		// epoch rather than null.
		this.updateDate = new Date(c.getLong(14));
	}

	/**
	 * 状態値が負数かチェック
	 */
	public static boolean isNegative(int status) {
		// Tests only the sign bit, so the result equals status < 0. For example, -1 (0xFFFFFFFF)
		// gives true, and 0x7FFFFFFF gives false.
		if ((status & 0x80000000) == 0x80000000) {
			return true;
		} else {
			return false;
		}
	}

	public final String getFileId() {
		return this.fileId;
	}
	public final void setStatus(int status) {
		this.status = status;
	}
	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	/**
	 * Re-reads the row for the current fileId and overwrites every field populateFromCursor sets,
	 * which discards in-memory changes made by the setters. If the row is gone or the query fails,
	 * the error is only printed and the object keeps its previous values.
	 */
	public final void reload(SQLiteDatabase db) {
		//商品IDからDBを参照する
		String sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE FILE_ID=?";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(this.fileId) });
			if (!c.moveToFirst()) {
				// A missing row is thrown as SQLiteException so that it lands in the same catch as
				// a query failure and is swallowed.
				throw new SQLiteException("FNF.["+this.fileId+"]");
			}
			populateFromCursor(c);
		} catch(SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	public final void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}
	public final void setUpdateDate(Date newUpdateDate) {
		this.updateDate = newUpdateDate;
	}
	public final int getStatus() {
		return this.status;
	}
	/**
	 * Adds to the running total instead of replacing it. For example, calling it with 1000 and
	 * then 500 from 0 leaves 1500.
	 */
	public final void addDownloadedSize(long downloadedSize) {
		this.downloadedSize += downloadedSize;
	}
	public final void setSongTitleKana(String songTitleKana) {
		this.songTitleKana = songTitleKana;
	}
	public final String getTitle() {
		return this.title;
	}
	public final void setArtistName(String artistName) {
		this.artistName = artistName;
	}
	public final String getArtist() {
		return this.artist;
	}
	public final void setArtistKana(String artistKana) {
		this.artistKana = artistKana;
	}
	public final String getAlbum() {
		return this.album;
	}
	public final void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public final String getSongTitle() {
		return this.songTitle;
	}
	public final void setAlbumKana(String albumKana) {
		this.albumKana = albumKana;
	}
	public final String getSongTitleKana() {
		return this.songTitleKana;
	}
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public final String getArtistName() {
		return this.artistName;
	}
	public final String getArtistKana() {
		return this.artistKana;
	}
	public final String getAlbumName() {
		return this.albumName;
	}
	public final String getAlbumKana() {
		return this.albumKana;
	}
	public final long getTotalSize() {
		return this.totalSize;
	}
	public final long getDownloadedSize() {
		return this.downloadedSize;
	}
	public final String getMimeType() {
		return this.mimeType;
	}
	public final Date getUpdateDate() {
		return this.updateDate;
	}
}
