package jp.co.alvefen.android.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

/**
 * Lists the activity's songs. The receiver may replace that list object, so it is read through the
 * activity on every call.
 */
final class AlbumSongsAdapter extends BaseAdapter
{
    final AlbumSongsActivity activity;
    LayoutInflater inflater = null;

    AlbumSongsAdapter(AlbumSongsActivity activity)
    {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public final int getCount()
    {
        return this.activity.songs.size();
    }

    public final Object getItem(int paramInt)
    {
        return this.activity.songs.get(paramInt);
    }

    public final long getItemId(int paramInt)
    {
        return paramInt;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        if (paramView == null)
            paramView = this.inflater.inflate(R.layout.text2layout, null);
        DownloadProduct localDownloadProduct = (DownloadProduct)this.activity.songs.get(paramInt);
        ((TextView)paramView.findViewById(R.id.tvPrimary)).setText(localDownloadProduct.getSongTitle());
        TextView localTextView = (TextView)paramView.findViewById(R.id.tvSecondary);
        // A null or empty file path shows the unknown-artist text in the secondary line.
        if ((localDownloadProduct.getArtistName() != null) && (localDownloadProduct.getArtistName().length() != 0))
            localTextView.setText(localDownloadProduct.getArtistName());
        else
            localTextView.setText(R.string.unkown_artist);
        return paramView;
    }
}
