package jp.co.alvefen.android.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.alvefen.android.data.Playlist;
import jp.cmbox.sp.music.R;

final class PlayListAdapter extends BaseAdapter
{
	final ExistPlayListActivity activity;

	LayoutInflater inflater;

	PlayListAdapter(ExistPlayListActivity activity)
	{
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
	}

	public final int getCount()
	{
		// Row 0 is a fixed "downloaded songs" entry, so the count is the number of playlists plus
		// one.
		return activity.playlists.size() + 1;
	}

	public final Object getItem(int position)
	{
		// Position 0 has no playlist and yields null; position n maps to playlist index n - 1.
		return position == 0 ? null : activity.playlists.get(position - 1);
	}

	public final long getItemId(int position)
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		if ( convertView == null )
		{
			// A recycled row keeps its inflated layout, and only its text is reset below.
			convertView = this.inflater.inflate(R.layout.textlayout, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.tvAnyText);
		tv.setText(position == 0 ?
			(String) activity.getText(R.string.downloaded_songs)
			: ((Playlist) activity.playlists.get(position - 1)).getPlaylistName());

		return convertView;
	}
}
