/*
 * Receiver that reloads one artist's songs screen when the contents-list change broadcast names
 * that artist.
 */
package jp.co.alvefen.android.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.alvefen.android.data.MusicDatabase;

final class ArtistSongsReceiver extends BroadcastReceiver
{
    final ArtistSongsActivity activity;

    ArtistSongsReceiver(ArtistSongsActivity activity)
    {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent)
    {
        // Reload only when the change concerns the artist shown here.
        if ("jp.cmbox.sp.music.contentslist.chenge".equals(intent.getAction()))
            if (((this.activity.artistName != null) && (this.activity.artistName.equals(intent.getStringExtra("extraArtistName")))) || ((this.activity.artistName == null) && (intent.getStringExtra("extraArtistName") == null)))
            {
                MusicDatabase musicDatabase = new MusicDatabase(this.activity.database);
                // The new list replaces the field before the notify, because the adapter reads
                // activity.songs on every call.
                this.activity.songs = musicDatabase.queryProductsByArtist(this.activity.artistName);
                this.activity.adapter.notifyDataSetChanged();
            }
    }
}
