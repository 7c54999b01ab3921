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
        // Reads the application's artistNames on every call, so changes there show after
        // notifyDataSetChanged.
        return this.activity.app.artistNames.size();
    }

    public final Object getItem(int paramInt)
    {
        return this.activity.app.artistNames.get(paramInt);
    }

    public final long getItemId(int paramInt)
    {
        return paramInt;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        if (paramView == null)
            paramView = this.activity.inflater.inflate(R.layout.textlayout, null);
        TextView localTextView = (TextView)paramView.findViewById(R.id.tvAnyText);
        // A null or empty name shows the unknown-artist text rather than a blank row.
        if ((this.activity.app.artistNames.get(paramInt) == null) || (((String)this.activity.app.artistNames.get(paramInt)).length() == 0))
            localTextView.setText(R.string.unkown_artist);
        else
            localTextView.setText((CharSequence)this.activity.app.artistNames.get(paramInt));
        return paramView;
    }
}
