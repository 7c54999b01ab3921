/*
 * Wraps one caller-supplied SQLiteDatabase and maps app data onto six tables: downloaded products,
 * playlists and their entries, ringer slots, a USIM row, and T_NUMBER, a table of named counters.
 * createTables runs first on a fresh database; it seeds the FILE, PLAYLIST and PLAYLISTCONTENTS
 * counters and the three ringer rows that inserts and ringer updates depend on. Inserts draw their
 * keys from nextNumber, which reads a counter and writes it back incremented. Each query walks a
 * cursor into a new list of row objects and closes the cursor in a finally block. Most write
 * methods print and rethrow SQLException, and the insert methods rewrap IllegalStateException as
 * SQLException.
 */
package jp.co.alvefen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.co.alvefen.android.music.DRMPlayerApplication;

public final class MusicDatabase {

    /**
     * The connection comes from the constructor; nothing in this class opens or closes it.
     */
    private SQLiteDatabase db = null;

    public MusicDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The new id is the PLAYLIST counter's current value, so with the counter at 3 the playlist
     * gets id 3 and the counter becomes 4. The method is synchronized, so two threads using this
     * object cannot both read 3 before either writes 4.
     */
    public final synchronized int insertPlaylist(String playlistName) {
        try {
            int playlistId = nextNumber("PLAYLIST");
            ContentValues cv = new ContentValues();
            cv.put("PLAYLIST_ID", playlistId);
            cv.put("PLAYLIST_NAME", playlistName);
            // insert returns -1 on failure, which becomes an SQLException. The counter has already
            // advanced by then, so the failed id is skipped and never reused.
            if (db.insert("T_PLAYLIST", null, cv) < 0L) {
                throw new SQLException("ie: T_PL IR.");
            }
            return playlistId;
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Entries are deleted before the playlist row, so even if the second delete fails no entry is
     * left pointing at a removed playlist. An unknown id deletes nothing and raises no error.
     */
    public final void deletePlaylist(int playlistId) {
        try {
            db.delete("T_PLAYLIST_CONTENTS", "PLAYLIST_ID=?", new String[]{Integer.toString(playlistId)});
            db.delete("T_PLAYLIST", "PLAYLIST_ID=?", new String[]{Integer.toString(playlistId)});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Appends one product to the end of a playlist and copies the product, artist and album names
     * into the entry row.
     */
    public final synchronized void insertPlaylistContent(int playlistId, String fileId, String productName, String artistName, String albumName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT IFNULL(MAX(FILE_ORDER)+1,0) FROM T_PLAYLIST_CONTENTS WHERE PLAYLIST_ID=?;", new String[]{Integer.toString(playlistId)});
            // New entries go after the existing ones: FILE_ORDER is one past the highest order, so
            // with orders 0, 2 and 3 present the new one gets order 4 (0 in an empty playlist).
            cursor.moveToFirst();
            int fileOrder = cursor.getInt(0);

            // Entry ids come from their own counter, separate from FILE_ORDER. Ids therefore stay
            // unique across all playlists, while orders restart from 0 in each playlist.
            int nextId = nextNumber("PLAYLISTCONTENTS");

            ContentValues cv = new ContentValues();
            cv.put("ID", nextId);
            cv.put("PLAYLIST_ID", playlistId);
            cv.put("FILE_ID", fileId);
            cv.put("PRODUCT_NAME", productName);
            cv.put("ARTIST_NAME", artistName);
            cv.put("ALBUM_NAME", albumName);
            cv.put("FILE_ORDER", fileOrder);
            if (db.insert("T_PLAYLIST_CONTENTS", null, cv) < 0L) {
                throw new SQLException("ie: T_L IR.");
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes one entry by its row id. The remaining entries keep their FILE_ORDER values, and the
     * gap is harmless because reads only sort by that column.
     */
    public final void deletePlaylistContent(int id) {
        try {
            db.delete("T_PLAYLIST_CONTENTS", "ID=?", new String[]{Integer.toString(id)});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Sets one entry's position. Nothing checks for collisions, so two entries can end up sharing
     * a FILE_ORDER; queryPlaylistContents then does not fix their relative order.
     */
    public final void updateFileOrder(int id, int fileOrder) {
        try {
            String sql = String.format("UPDATE T_PLAYLIST_CONTENTS SET FILE_ORDER=%d WHERE ID='%s';", fileOrder, id);
            db.execSQL(sql);
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns every playlist ordered by PLAYLIST_ID, which follows creation order because the
     * counter only grows. An empty table gives an empty list.
     */
    public final ArrayList queryPlaylists() {
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        try {
            cursor = db.rawQuery("SELECT * FROM T_PLAYLIST ORDER BY PLAYLIST_ID", null);
            if (cursor.moveToFirst()) {
                do {
                    // Playlist reads columns by position, so this relies on SELECT * returning
                    // PLAYLIST_ID and then PLAYLIST_NAME, the order createTables declares.
                    list.add(new Playlist(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the entries of one playlist sorted by ascending FILE_ORDER. An unknown playlist id
     * gives an empty list.
     */
    public final ArrayList queryPlaylistContents(int playlistId) {
        ArrayList entries = new ArrayList();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM T_PLAYLIST_CONTENTS WHERE PLAYLIST_ID=? ORDER BY FILE_ORDER", new String[]{Integer.toString(playlistId)});
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new PlaylistContentItem(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;

    }

    /**
     * Returns the distinct artist names among products whose STATUS is 4, sorted by ARTIST_KANA.
     */
    public final ArrayList queryArtistNames() {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String sql = "SELECT DISTINCT ARTIST_NAME FROM T_DOWNLOAD_PRODUCT WHERE STATUS=? ORDER BY ARTIST_KANA";
            cursor = db.rawQuery(sql, new String[]{Integer.toString(0x04)});
            if (cursor.moveToFirst()) {
                do {
                    // A NULL artist is returned as "". queryProductsByArtist maps that "" back to
                    // an IS NULL test.
                    list.add(cursor.getString(0) != null ? cursor.getString(0) : "");
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * A null or empty name selects rows whose ARTIST_NAME is NULL, because '=' never matches NULL
     * in SQL. Unlike most queries here, an SQLiteException is only printed, and the list built so
     * far is returned.
     */
    public final ArrayList queryProductsByArtist(String artistName) {
        Cursor cursor = null;
        ArrayList entries = new ArrayList();

        String sql;
        String[] whereArgs;
        try {
            if (artistName == null || artistName.length() == 0) {
                sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ARTIST_NAME is null and STATUS=? ORDER BY PRODUCT_KANA;";
                whereArgs = new String[]{Integer.toString(0x04)};
            } else {
                sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ARTIST_NAME=? and STATUS=? ORDER BY PRODUCT_KANA;";
                whereArgs = new String[]{artistName, Integer.toString(0x04)};
            }
            cursor = db.rawQuery(sql, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new DownloadProduct(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Each distinct album and artist pair with STATUS 4 becomes one ThumbnailCache.
     */
    public final ArrayList queryAlbums() {
        Cursor cursor = null;
        ArrayList list = new ArrayList();

        try {
            String sql = "SELECT DISTINCT ALBUM_NAME,ARTIST_NAME FROM T_DOWNLOAD_PRODUCT WHERE STATUS=? ORDER BY ALBUM_KANA";
            cursor = db.rawQuery(sql, new String[]{Integer.toString(0x04)});
            if (cursor.moveToFirst()) {
                do {
                    ThumbnailCache cache = new ThumbnailCache();
                    cache.setAlbumName(cursor.getString(0) != null ? cursor.getString(0) : "");
                    cache.setArtistName(cursor.getString(1) != null ? cursor.getString(1) : "");
                    // The title joins album and artist with a dot after nulls have become "".
                    // Album "A" with artist "B" gives "A.B"; a NULL album with artist "B" gives
                    // ".B".
                    cache.setTitle(String.format("%s.%s", cache.getAlbumName(), cache.getArtistName()));
                    list.add(cache);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Empty or null names become IS NULL tests, undoing the "" substitution in queryAlbums. That
     * gives four query shapes. For example, ("", "B") falls to the last branch: ALBUM_NAME IS NULL
     * and ARTIST_NAME='B'.
     */
    public final ArrayList queryProductsByAlbumAndArtist(String albumName, String artistName) {
        Cursor cursor = null;
        ArrayList entries = new ArrayList();
        String sql;
        String[] whereArgs;
        try {
            if ((albumName == null || albumName.length() == 0) && (artistName == null || artistName.length() == 0)) {
                sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ALBUM_NAME is null and ARTIST_NAME is null and STATUS=? ORDER BY PRODUCT_KANA;";
                whereArgs = new String[]{Integer.toString(0x04)};
            } else if (albumName != null && albumName.length() != 0) {
                if (artistName == null || artistName.length() == 0) {
                    sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ALBUM_NAME=? and ARTIST_NAME is null and STATUS=? ORDER BY PRODUCT_KANA;";
                    whereArgs = new String[]{albumName, Integer.toString(0x04)};
                } else {
                    sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ALBUM_NAME=? and ARTIST_NAME=? and STATUS=? ORDER BY PRODUCT_KANA;";
                    whereArgs = new String[]{albumName, artistName, Integer.toString(0x04)};
                }
            } else {
                sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE ALBUM_NAME is null and ARTIST_NAME=? and STATUS=? ORDER BY PRODUCT_KANA;";
                whereArgs = new String[]{artistName, Integer.toString(0x04)};
            }
            cursor = db.rawQuery(sql, whereArgs);
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new DownloadProduct(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Returns every product whose STATUS is 4, sorted by PRODUCT_KANA, using the same status
     * filter as the listing queries above.
     */
    public final ArrayList queryDownloadingProducts() {
        Cursor cursor = null;
        ArrayList entries = new ArrayList();
        try {
            String sql = "SELECT * FROM T_DOWNLOAD_PRODUCT WHERE STATUS=? ORDER BY PRODUCT_KANA;";
            cursor = db.rawQuery(sql, new String[]{Integer.toString(0x04)});
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new DownloadProduct(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Looks up one product by its FILE_ID primary key and returns null when no row matches or the
     * query fails. String.valueOf turns a null fileId into the text "null", so a null argument
     * searches for that text instead of throwing.
     */
    public final DownloadProduct findProduct(String fileId) {
        Cursor cursor = null;
        DownloadProduct product = null;
        try {
            cursor = db.rawQuery("SELECT * FROM T_DOWNLOAD_PRODUCT WHERE FILE_ID=?;", new String[]{String.valueOf(fileId)});
            if (cursor.moveToFirst()) {
                product = new DownloadProduct(cursor);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return product;
    }

    /**
     * Creates a product row with STATUS 0 and REGISTERED_DATE set to the current time in epoch
     * milliseconds. The name kana, artist, album, key, size and download-date columns stay NULL
     * until the update methods below fill them. The returned FILE_ID is the key those update
     * methods and deleteProduct expect.
     */
    public final synchronized String insertDownloadProduct(String ticket, String productId, String productName, String license) {
        try {
            String fileId = generateFileId();
            Date date = new Date();
            ContentValues cv = new ContentValues();
            cv.put("FILE_ID", fileId);
            cv.put("STATUS", 0x00);
            cv.put("UID", ticket);
            cv.put("PRODUCT_ID", productId);
            cv.put("PRODUCT_NAME", productName);
            cv.put("LICENSE_ID", license);
            cv.put("REGISTERED_DATE", date.getTime());
            if (db.insert("T_DOWNLOAD_PRODUCT", null, cv) < 0L) {
                throw new SQLException("ie: T_DP IR.");
            }
            return fileId;
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Removes the product row, then every playlist entry that references its FILE_ID, then the
     * file named fileId plus ".dxf" in DRMPlayerApplication.downloadDirectory.
     */
    public final void deleteProduct(String fileId) {
        try {
            String sql = "DELETE FROM T_DOWNLOAD_PRODUCT WHERE FILE_ID=?;";
            db.execSQL(sql, new Object[]{fileId});

            db.delete("T_PLAYLIST_CONTENTS", "FILE_ID=?", new String[]{fileId});

            String path = String.format("%s/%s.%s", DRMPlayerApplication.downloadDirectory, fileId, "dxf");
            (new File(path)).delete();
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Writes only STATUS and leaves every other column as it was. A FILE_ID that matches no row
     * updates nothing and raises no error.
     */
    public final void updateStatus(DownloadProduct product) {
        try {
            String sql = "UPDATE T_DOWNLOAD_PRODUCT SET STATUS=? WHERE FILE_ID=?;";
            db.execSQL(sql, new Object[]{product.getStatus(), product.getFileId()});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Copies the product's metadata onto its row; getSongTitle fills PRODUCT_NAME. The listing
     * queries sort and filter on these name and kana columns.
     */
    public final void updateProductInfo(DownloadProduct product) {
        try {
            String sql = "UPDATE T_DOWNLOAD_PRODUCT SET PRODUCT_NAME=?, PRODUCT_KANA=?, ARTIST_NAME=?, ARTIST_KANA=?, ALBUM_NAME=?, ALBUM_KANA=? WHERE FILE_ID=?;";
            db.execSQL(sql, new String[]{product.getSongTitle(), product.getSongTitleKana(), product.getArtistName(), product.getArtistKana(), product.getAlbumName(), product.getAlbumKana(), product.getFileId()});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Sets STATUS, CONTENT_KEY and DOWNLOAD_DATE in one statement. CONTENT_KEY is filled from
     * getMimeType through String.valueOf. DOWNLOAD_DATE is getUpdateDate() in epoch milliseconds,
     * so that date must be set before this call.
     */
    public final void updateDownloadInfo(DownloadProduct product) {
        try {
            String sql = "UPDATE T_DOWNLOAD_PRODUCT SET STATUS=?, CONTENT_KEY=?, DOWNLOAD_DATE=? WHERE FILE_ID=?;";
            db.execSQL(sql, new Object[]{product.getStatus(), String.valueOf(product.getMimeType()), product.getUpdateDate().getTime(), product.getFileId()});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Stores both size counters together, so the two columns are always written by the same
     * statement.
     */
    public final void updateFileSizes(DownloadProduct product) {
        try {
            String sql = "UPDATE T_DOWNLOAD_PRODUCT SET FILE_SIZE=?, DOWNLOAD_SIZE=? WHERE FILE_ID=?;";
            db.execSQL(sql, new Object[]{product.getTotalSize(), product.getDownloadedSize(), product.getFileId()});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Formats the FILE counter as eight zero-padded digits: counter value 42 gives "00000042".
     * Values above 99999999 just get longer. If the counter row is missing, nextNumber returns -1,
     * which formats as "-0000001".
     */
    private String generateFileId() {
        String fileId = null;
        int nextId = nextNumber("FILE");
        try {
            fileId = String.format("%08d", nextId);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return fileId;
    }

    /**
     * Builds the schema and seeds it. Because the statements have no IF NOT EXISTS, running this
     * on a database that already has these tables throws SQLException. The MAILRINGERTIME row is
     * not seeded here; getMailRingerTime creates it on first use.
     */
    public final void createTables() {
        db.execSQL("create table T_DOWNLOAD_PRODUCT (FILE_ID TEXT,STATUS int not null,UID TEXT not null,PRODUCT_ID TEXT not null,LICENSE_ID TEXT not null,PRODUCT_NAME TEXT,PRODUCT_KANA TEXT,ARTIST_NAME TEXT,ARTIST_KANA TEXT,ALBUM_NAME TEXT,ALBUM_KANA TEXT,CONTENT_KEY TEXT,FILE_SIZE int,DOWNLOAD_SIZE int,DOWNLOAD_DATE int,REGISTERED_DATE int,primary key(FILE_ID));");
        db.execSQL("create table T_NUMBER (ID TEXT,NUMBER int not null,primary key(ID));");
        db.execSQL("create table T_PLAYLIST (PLAYLIST_ID int,PLAYLIST_NAME TEXT not null,primary key(PLAYLIST_ID));");
        db.execSQL("create table T_PLAYLIST_CONTENTS (ID int,PLAYLIST_ID int not null,FILE_ID TEXT not null,PRODUCT_NAME TEXT,ARTIST_NAME TEXT,ALBUM_NAME TEXT,FILE_ORDER int not null,primary key(ID));");
        db.execSQL("create table T_RINGER (RINGER_TYPE TEXT,FILE_ID TEXT,PRODUCT_NAME TEXT,ARTIST_NAME TEXT,primary key(RINGER_TYPE));");
        db.execSQL("create table T_USIM (ID TEXT,USIM_NUMBER TEXT);");

        // All three counters start at 0, so the first playlist, the first entry and the first file
        // number each get 0.
        ContentValues cv = new ContentValues();
        cv.put("ID", "FILE");
        cv.put("NUMBER", 0);

        if (db.insert("T_NUMBER", null, cv) < 0L) {
            throw new SQLException("ie: T_NF IR.");
        } else {
            cv.clear();
            cv.put("ID", "PLAYLIST");
            cv.put("NUMBER", 0);
            if (db.insert("T_NUMBER", null, cv) < 0L) {
                throw new SQLException("ie: T_NP IR.");
            }
            cv.clear();
            cv.put("ID", "PLAYLISTCONTENTS");
            cv.put("NUMBER", 0);
            if (db.insert("T_NUMBER", null, cv) < 0L) {
                throw new SQLException("ie: T_NPLC IR.");
            }

            // Each ringer slot starts with only its type set. assignRinger and clearRingerProduct
            // only update existing rows, so these rows must exist first.
            cv.clear();
            cv.put("RINGER_TYPE", "RingerVoice");
            if (db.insert("T_RINGER", null, cv) < 0L) {
                throw new SQLException("ie: T_RV IR.");
            }
            cv.clear();
            cv.put("RINGER_TYPE", "RingerMail");
            if (db.insert("T_RINGER", null, cv) < 0L) {
                throw new SQLException("ie: T_RM IR.");
            }
            cv.clear();
            cv.put("RINGER_TYPE", "RingerSms");
            if (db.insert("T_RINGER", null, cv) < 0L) {
                throw new SQLException("ie: T_RS IR.");
            }

            cv.clear();
            cv.put("ID", "USIM-1");
            cv.put("USIM_NUMBER", "");
            if (db.insert("T_USIM", null, cv) < 0L) {
                throw new SQLException("ie: T_UM IR.");
            }
        }
    }

    /**
     * Returns the counter's current value and stores that value plus 1, so the first call on a
     * fresh counter returns 0 and leaves 1. Returns -1 when no row has this ID. The read and the
     * write are separate statements, and only the synchronized callers keep them from
     * interleaving.
     */
    private int nextNumber(String id) {
        Cursor cursor = null;
        int number;
        try {
            cursor = db.rawQuery("SELECT * FROM T_NUMBER WHERE ID=?;", new String[]{id});
            if (cursor.moveToFirst()) {
                // Column 1 is NUMBER, following the column order of T_NUMBER in createTables.
                number = cursor.getInt(1);
                String sql = String.format("UPDATE T_NUMBER SET NUMBER=%d WHERE ID='%s';", new Object[]{Integer.valueOf(number + 1), id});
                db.execSQL(sql);
            } else {
                return -1;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * Loads the ringer row for one type, or returns null if the row is missing or the query fails.
     * The only callers are the three getters below, each passing a fixed type that createTables
     * seeds.
     */
    private Ringer queryRinger(String type) {
        Cursor cursor = null;
        Ringer ringer = null;
        try {
            cursor = db.rawQuery(String.format("SELECT * FROM T_RINGER WHERE RINGER_TYPE='%s'", type), null);
            if (cursor.moveToFirst()) {
                ringer = new Ringer(cursor);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ringer;
    }

    /**
     * Uses T_NUMBER as key-value storage under the key MAILRINGERTIME. On first use the row is
     * absent, so it is inserted with 10 and 10 is returned; later calls return the stored value.
     */
    public final int getMailRingerTime() {
        Cursor cursor = null;

        int value = 10;
        try {
            cursor = db.rawQuery("SELECT * FROM T_NUMBER WHERE ID=?;", new String[]{"MAILRINGERTIME"});
            if (cursor.moveToFirst()) {
                // Returning here still runs the finally block, so the cursor is closed on this
                // path too.
                return cursor.getInt(1);
            }
            ContentValues cv = new ContentValues();
            cv.put("ID", "MAILRINGERTIME");
            cv.put("NUMBER", value);

            if (db.insert("T_NUMBER", null, cv) < 0L) {
                throw new SQLException("ie: T_NMRT IR.");
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    public final void updateMailRingerTime(int value) {
        try {
            // makes sure the MAILRINGERTIME row exists before updating it
            getMailRingerTime();

            String sql = String.format("UPDATE T_NUMBER SET NUMBER=%d WHERE ID='%s';", new Object[]{value, "MAILRINGERTIME"});
            db.execSQL(sql);
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Points one ringer slot at a product and copies its title, FILE_ID and artist into the slot.
     * A ringerType that matches no seeded row changes nothing.
     */
    public final void assignRinger(DownloadProduct p, String ringerType) {
        try {
            String sql = "UPDATE T_RINGER SET PRODUCT_NAME=?,FILE_ID=?, ARTIST_NAME=? WHERE RINGER_TYPE=?;";
            db.execSQL(sql, new String[]{p.getSongTitle(), p.getFileId(), p.getArtistName(), ringerType});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns a slot to the empty state createTables leaves it in. The row itself is kept, so
     * later assignRinger calls still find it.
     */
    public final void clearRingerProduct(String ringerType) {
        try {
            String sql = "UPDATE T_RINGER SET PRODUCT_NAME=Null,FILE_ID=Null, ARTIST_NAME=Null WHERE RINGER_TYPE=?;";
            db.execSQL(sql, new Object[]{ringerType});
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The three getters differ only in the fixed RINGER_TYPE key they pass.
     */
    public final Ringer getRingerVoice() {
        return queryRinger("RingerVoice");
    }

    public final Ringer getRingerMail() {
        return queryRinger("RingerMail");
    }

    public final Ringer getRingerSms() {
        return queryRinger("RingerSms");
    }
}
