/*
 * List adapter over the application's shared artistNames list, one single-text row for each artist
 * name.
 */
package jp.co.alvefen.android.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.cmbox.sp.music.R;

final class ArtistLibraryAdapter extends BaseAdapter
{
    final ArtistLibraryActivity activity;

    ArtistLibraryAdapter(ArtistLibraryActivity activity)
    {
        this.activity = activity;
    }

    public final int getCount()
    {
        return this.activity.app.artistNames.size();
    }

    /**
     * Returns the raw name, which may be null or empty, not the text that is shown.
     */
    public final Object getItem(int position)
    {
        return this.activity.app.artistNames.get(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Only a null convertView is inflated from textlayout; recycled rows are reused.
        if (convertView == null)
            convertView = this.activity.inflater.inflate(R.layout.textlayout, null);
        TextView artistText = (TextView)convertView.findViewById(R.id.tvAnyText);
        // A null or empty name shows the unknown-artist text. For example, an empty string at
        // position 0 shows that text instead of a blank row. The name is read from the list up to
        // three times in each call.
        if ((this.activity.app.artistNames.get(position) == null) || (this.activity.app.artistNames.get(position).length() == 0))
            artistText.setText(R.string.unkown_artist);
        else
            artistText.setText(this.activity.app.artistNames.get(position));
        return convertView;
    }
}
