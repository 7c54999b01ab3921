/*
 * Holds one T_PLAYLIST row, built from a cursor positioned on that row.
 */
package jp.co.alvefen.android.data;

import android.database.Cursor;

public final class Playlist {

    /**
     * -1 marks a playlist built with the no-argument constructor, since counter-issued ids start
     * at 0.
     */
    private int playlistId = -1;
    private String playlistName = null;

    public Playlist() {
    }

    public Playlist(Cursor cursor) {
        playlistId = cursor.getInt(0);
        playlistName = cursor.getString(1);
    }

    public final int getPlaylistId() {
        return playlistId;
    }

    public final String getPlaylistName() {
        return playlistName;
    }
}
