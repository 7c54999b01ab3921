package jp.co.alvefen.android.music;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.ThumbnailCache;

/**
 * Lists albums in the order of the application's albumKeys, and each key maps to a ThumbnailCache
 * in albumMap.
 */
final class AlbumLibraryAdapter extends BaseAdapter
{
    final AlbumLibraryActivity activity;

    AlbumLibraryAdapter(AlbumLibraryActivity activity)
    {
        this.activity = activity;
    }

    public final int getCount()
    {
        return this.activity.app.albumKeys.size();
    }

    public final Object getItem(int position)
    {
        String key = this.activity.app.albumKeys.get(position);
        return this.activity.app.albumMap.get(key);
    }

    public final long getItemId(int position) {
        // Ids are list positions, so they change whenever albumKeys is reordered.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Rows are recycled, so every branch below must set text, visibility and image, or a
            // previous album's state shows through.
            convertView = this.activity.inflater.inflate(R.layout.albumlibrarylayout, null);
        }
        String key = this.activity.app.albumKeys.get(position);
        ThumbnailCache album = this.activity.app.albumMap.get(key);
        TextView titleView = (TextView)convertView.findViewById(R.id.tvAlbumTitle);
        // A null or empty content id shows the unknown-album text.
        if ((album.getAlbumName() != null) && (album.getAlbumName().length() != 0))
            titleView.setText(album.getAlbumName());
        else
            titleView.setText(R.string.unknown_album);

        TextView artistView = (TextView)convertView.findViewById(R.id.tvArtistName);
        // A null or empty content key shows the unknown-artist text.
        if ((album.getArtistName() != null) && (album.getArtistName().length() != 0))
            artistView.setText(album.getArtistName());
        else
            artistView.setText(R.string.unkown_artist);

        ImageView jacketImage = (ImageView)convertView.findViewById(R.id.ivJacketImage);
        ProgressBar jacketProgress = (ProgressBar)convertView.findViewById(R.id.progressJacket);
        Bitmap thumbnail = album.getCachedThumbnail();
        if (thumbnail != null)
        {
            // A cached thumbnail is also remembered in thumbnailsByKey, so later bindings of this key
            // still find it there.
            this.activity.thumbnailsByKey.put(key, thumbnail);
            jacketImage.setVisibility(View.VISIBLE);
            jacketProgress.setVisibility(View.GONE);
            jacketImage.setImageBitmap(thumbnail);
        }
        else if (this.activity.thumbnailsByKey.containsKey(key))
        {
            // A key present in thumbnailsByKey counts as finished loading. A null value stored under
            // it is drawn as the no_thumb image.
            jacketImage.setVisibility(View.VISIBLE);
            jacketProgress.setVisibility(View.GONE);
            thumbnail = (Bitmap)this.activity.thumbnailsByKey.get(key);
            if (thumbnail != null)
                jacketImage.setImageBitmap(thumbnail);
            else
                jacketImage.setImageResource(R.drawable.no_thumb);
        }
        else
        {
            // No thumbnail yet: show the spinner and queue the album for loading.
            jacketImage.setVisibility(View.GONE);
            jacketProgress.setVisibility(View.VISIBLE);
            // Every binding of a key not yet in thumbnailsByKey enqueues it again, so the scanner sees
            // repeats while the row scrolls in and out.
            this.activity.scanner.enqueue(album);
        }
        return convertView;
    }
}
