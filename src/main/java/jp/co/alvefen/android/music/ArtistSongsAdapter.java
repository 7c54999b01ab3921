/*
 * List adapter for one artist's songs; each row shows only the song title in a single-text layout.
 */
package jp.co.alvefen.android.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

final class ArtistSongsAdapter extends BaseAdapter
{
    final ArtistSongsActivity activity;
    LayoutInflater inflater = null;

    ArtistSongsAdapter(ArtistSongsActivity activity)
    {
        this.activity = activity;
        // The inflater is fetched once, here, and reused for every new row.
        this.inflater = activity.getLayoutInflater();
    }

    /**
     * Counts the activity's current songs list, so a receiver that replaces the list and notifies
     * the adapter refreshes the rows.
     */
    public final int getCount()
    {
        return this.activity.songs.size();
    }

    public final Object getItem(int position) {
        return this.activity.songs.get(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.textlayout, null);
        ((TextView)convertView.findViewById(R.id.tvAnyText)).setText(((DownloadProduct)this.activity.songs.get(position)).getSongTitle());
        return convertView;
    }
}
