package jp.co.alvefen.android.data;

import android.database.Cursor;

/**
 * One T_PLAYLIST_CONTENTS row: a song in a playlist.
 */
public final class PlaylistContentItem {

    private int id = -1;
    private String fileId = null;
    private String productName = null;
    private String artistName = null;
    private String albumName = null;

    public PlaylistContentItem(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("ID"));
        fileId = cursor.getString(cursor.getColumnIndex("FILE_ID"));
        productName = cursor.getString(cursor.getColumnIndex("PRODUCT_NAME"));
        artistName = cursor.getString(cursor.getColumnIndex("ARTIST_NAME"));
        albumName = cursor.getString(cursor.getColumnIndex("ALBUM_NAME"));
    }

    public final int getId() {
        return id;
    }

    public final String getFileId() {
        return fileId;
    }

    public final String getSongTitle() {
        return productName;
    }

    public final String getArtistName() {
        return artistName;
    }

    public final String getAlbumName() {
        return albumName;
    }
}
