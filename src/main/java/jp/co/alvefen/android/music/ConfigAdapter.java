/*
 * List adapter for the ringer settings screen. Row i shows the text of the activity's
 * ringerLabels[i], the icon ringerIcons[i] and the label of ringerList element i, or a blank when
 * that element is null.
 */
package jp.co.alvefen.android.music;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.Ringer;

final class ConfigAdapter extends BaseAdapter
{
    final ConfigActivity activity;
    /**
     * Resolved label strings; the array is sized once from ringerLabels in the constructor.
     */
    final String[] labels;

    ConfigAdapter(ConfigActivity activity)
    {
        this.activity = activity;
        this.labels = new String[activity.ringerLabels.length];
    }

    /**
     * The count comes from ringerLabels, so ringerList and ringerIcons need at least that many
     * entries for getItem and getView to stay in range.
     */
    public final int getCount()
    {
        return this.activity.ringerLabels.length;
    }

    public final Object getItem(int position)
    {
        return this.activity.ringerList.get(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Every label is resolved again on each row bind, not only the one for this position; the
        // array is then indexed by position.
        for (int i = 0; i < this.activity.ringerLabels.length; i++)
            this.labels[i] = this.activity.getString(this.activity.ringerLabels[i]);

        if (convertView == null)
            convertView = this.activity.inflater.inflate(R.layout.configlist, null);

        ((TextView)convertView.findViewById(R.id.tvRinging)).setText(this.labels[position]);
        ((ImageView)convertView.findViewById(R.id.ivLabelIcon)).setImageResource(this.activity.ringerIcons[position]);
        TextView songTitleView = (TextView)convertView.findViewById(R.id.tvSongTitle);
        // A null entry means that row has no ringer. The empty string clears any title a recycled
        // row still shows.
        if (this.activity.ringerList.get(position) != null)
            songTitleView.setText(((Ringer)this.activity.ringerList.get(position)).getLabel());
        else
            songTitleView.setText("");

        return convertView;
    }
}
