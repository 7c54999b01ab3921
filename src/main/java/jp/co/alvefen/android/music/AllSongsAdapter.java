/*
 * List adapter for all downloaded songs. Row count and items come straight from the activity's
 * songs list, and each row shows the song title, the artist name and the album name, with fallback
 * texts for missing names.
 */
package jp.co.alvefen.android.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

final class AllSongsAdapter extends BaseAdapter
{
    final AllSongsLiblaryActivity activity;

    AllSongsAdapter(AllSongsLiblaryActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Reads the activity's list on every call, so a reload that replaces songs shows after
     * notifyDataSetChanged.
     */
    public final int getCount()
    {
        return this.activity.songs.size();
    }

    public final Object getItem(int position)
    {
        return this.activity.songs.get(position);
    }

    /**
     * The position doubles as the id, so an id names a row slot, not a song, and it can point to a
     * different song after a reload.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // The product is fetched before any inflation. The cast assumes that every element of
        // songs is a DownloadProduct.
        DownloadProduct product = (DownloadProduct)this.activity.songs.get(position);
        // Only a null convertView is inflated. All three text views are set on every call, so a
        // recycled row keeps no text from its old position.
        if (convertView == null)
            convertView = this.activity.inflater.inflate(R.layout.text2layout, null);
        ((TextView)convertView.findViewById(R.id.tvPrimary)).setText(product.getSongTitle());
        TextView artistText = (TextView)convertView.findViewById(R.id.tvSecondary);
        TextView albumText = (TextView)convertView.findViewById(R.id.tvPublicRelations);
        // A null or empty artist name shows the unknown-artist text.
        if ((product.getArtistName() != null) && (product.getArtistName().length() != 0))
            artistText.setText(product.getArtistName());
        else
            artistText.setText(R.string.unkown_artist);

        // A null or empty album name shows the unknownPR text.
        if ((product.getAlbumName() != null) && (product.getAlbumName().length() != 0))
            albumText.setText(product.getAlbumName());
        else
            albumText.setText(R.string.unknownPR);

        return convertView;
    }
}
