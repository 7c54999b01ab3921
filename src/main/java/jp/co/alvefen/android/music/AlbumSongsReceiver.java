/*
 * Receiver that reloads the album songs screen when the contents-list change broadcast names the
 * album and artist shown here. On a match it queries the products for that album and artist,
 * stores them in the activity's songs and notifies the song adapter.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.alvefen.android.data.MusicDatabase;

final class AlbumSongsReceiver extends BroadcastReceiver
{
    final AlbumSongsActivity activity;

    AlbumSongsReceiver(AlbumSongsActivity activity)
    {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction()))
        {
            // A missing extra reads as null and matches only a null name in the activity. An empty
            // string matches only an empty name.
            String artistName = intent.getStringExtra("extraArtistName");
            String albumName = intent.getStringExtra("extraAlbumName");
            // Reload only when the change concerns the album shown here.
            if (((this.activity.artistName != null) && (this.activity.artistName.equals(artistName))) || ((artistName == null) && (this.activity.artistName == null)))
                if (((this.activity.albumName != null) && (this.activity.albumName.equals(albumName))) || ((albumName == null) && (this.activity.albumName == null)))
                {
                    MusicDatabase musicDatabase = new MusicDatabase(this.activity.database);
                    // The list is replaced before the notify, because the adapter reads
                    // activity.songs on every call.
                    this.activity.songs = musicDatabase.queryProductsByAlbumAndArtist(this.activity.albumName, this.activity.artistName);
                    this.activity.songAdapter.notifyDataSetChanged();
                }
        }
    }
}
