/*
 * Shows SelectMusicActivity's items, each a DownloadProduct, as rows of title, artist and album.
 * Rows are inflated with the activity's inflater and reused through convertView. A missing artist
 * or album falls back to placeholder text.
 */
package jp.co.alvefen.android.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

/**
 * 楽曲一覧表示用アダプター
 */
final class SongListAdapter extends BaseAdapter {

    final SelectMusicActivity activity;

    SongListAdapter(SelectMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return this.activity.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are list positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadProduct item = (DownloadProduct) this.activity.items.get(position);
        if (convertView == null) {
            convertView = this.activity.inflater.inflate(R.layout.text2layout, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.tvPrimary);

        String text = item.getSongTitle();
        tv.setText(text);
        tv = (TextView) convertView.findViewById(R.id.tvSecondary);
        TextView tv2 = (TextView) convertView.findViewById(R.id.tvPublicRelations);

        // A null or empty artist shows the unknown-artist string instead. text is then set to null
        // so the setText below is skipped; for example, "" displays unkown_artist.
        if (item.getArtistName() != null && item.getArtistName().length() != 0) {
            text = item.getArtistName();
        } else {
            text = null;
            tv.setText(R.string.unkown_artist);
        }

        if (text != null) {
            tv.setText(text);
        }

        // The album follows the same rule, falling back to unknownPR.
        if (item.getAlbumName() != null && item.getAlbumName().length() != 0) {
            text = item.getAlbumName();
        } else {
            text = null;
            tv2.setText(R.string.unknownPR);
        }

        if (text != null) {
            tv2.setText(text);
        }

        return convertView;
    }
}
