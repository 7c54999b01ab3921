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
    final String[] labels;

    ConfigAdapter(ConfigActivity activity)
    {
        this.activity = activity;
        // Sized to ringerLabels and refilled on every getView.
        this.labels = new String[activity.ringerLabels.length];
    }

    public final int getCount()
    {
        // The row count comes from ringerLabels, so ringerIcons and ringerList need at least as
        // many entries.
        return this.activity.ringerLabels.length;
    }

    public final Object getItem(int paramInt)
    {
        return this.activity.ringerList.get(paramInt);
    }

    public final long getItemId(int paramInt)
    {
        return paramInt;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        // All labels are resolved again from resources for every row bound.
        for (int i = 0; i < this.activity.ringerLabels.length; i++)
            this.labels[i] = this.activity.getString(this.activity.ringerLabels[i]);

        if (paramView == null)
            paramView = this.activity.inflater.inflate(R.layout.configlist, null);

        ((TextView)paramView.findViewById(R.id.tvRinging)).setText(this.labels[paramInt]);
        ((ImageView)paramView.findViewById(R.id.ivLabelIcon)).setImageResource(this.activity.ringerIcons[paramInt]);
        TextView localTextView = (TextView)paramView.findViewById(R.id.tvSongTitle);
        // A null ringer shows an empty title so a recycled row does not keep an older one.
        if (this.activity.ringerList.get(paramInt) != null)
            localTextView.setText(((Ringer)this.activity.ringerList.get(paramInt)).getLabel());
        else
            localTextView.setText("");

        return paramView;
    }
}
