/*
 * List adapter for the songs of one album. It reads the activity's songs list on every call, so
 * replacing that list and notifying the adapter is enough to refresh the rows. Each row shows the
 * song title and the artist name.
 */
package jp.co.alvefen.android.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

final class AlbumSongsAdapter extends BaseAdapter
{
    final AlbumSongsActivity activity;
    LayoutInflater inflater = null;

    AlbumSongsAdapter(AlbumSongsActivity activity)
    {
        this.activity = activity;
        // The inflater is fetched once, here, and reused for every new row.
        this.inflater = activity.getLayoutInflater();
    }

    public final int getCount()
    {
        return this.activity.songs.size();
    }

    public final Object getItem(int position)
    {
        return this.activity.songs.get(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Only a null convertView is inflated; recycled rows are reused. Both text lines are
        // rewritten on every call, so no text from an earlier position stays.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.text2layout, null);
        // The cast assumes that every element of songs is a DownloadProduct.
        DownloadProduct product = (DownloadProduct)this.activity.songs.get(position);
        ((TextView)convertView.findViewById(R.id.tvPrimary)).setText(product.getSongTitle());
        TextView artistText = (TextView)convertView.findViewById(R.id.tvSecondary);
        // A null or empty artist name shows the unknown-artist text in the secondary line.
        if ((product.getArtistName() != null) && (product.getArtistName().length() != 0))
            artistText.setText(product.getArtistName());
        else
            artistText.setText(R.string.unkown_artist);
        return convertView;
    }
}
