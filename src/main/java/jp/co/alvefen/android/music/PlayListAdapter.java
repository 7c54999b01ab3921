/*
 * Provides the rows of a UserPlayList's list from its playList. The row at draggingPosition is
 * blanked and hidden, so the dragged item leaves an empty slot. A touch on a row's sort bar calls
 * into the playlist's listView to allow a drag, and on ACTION_DOWN passes the raw touch point with
 * the header height and starts the drag.
 */
package jp.co.alvefen.android.music;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.PlaylistContentItem;

/**
 * プレイリスト編集用一覧アダプター
 */
final class PlayListAdapter extends BaseAdapter implements View.OnTouchListener {

    final UserPlayList playList;

    LayoutInflater inflater;

    PlayListAdapter(UserPlayList playList) {
        this.playList = playList;
        this.inflater = LayoutInflater.from(playList);
    }

    @Override
    public final int getCount() {
        return this.playList.playList.size();
    }

    @Override
    public final Object getItem(int position) {
        // Always returns null; rows read playList.playList directly.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change whenever items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, and one may have been hidden as the dragged row, so both branches below
        // set visibility and text explicitly.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.text1iconlayout, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.tvSongTitle);
        TextView artist = (TextView) convertView.findViewById(R.id.tvArtistName);
        TextView publicRelations = (TextView) convertView.findViewById(R.id.tvPublicRelations);
        ImageView sortBar = (ImageView) convertView.findViewById(R.id.ivSortBar);

        // 移動中項目は消す
        if (this.playList.draggingPosition == position) {
            title.setText("");
            artist.setText("");
            publicRelations.setText("");
            sortBar.setVisibility(ImageView.INVISIBLE);
            convertView.setVisibility(View.INVISIBLE);
        } else {
            title.setText(((PlaylistContentItem) this.playList.playList.get(position)).getSongTitle());
            artist.setText(((PlaylistContentItem) this.playList.playList.get(position)).getArtistName());
            publicRelations.setText(((PlaylistContentItem) this.playList.playList.get(position)).getAlbumName());
            sortBar.setVisibility(ImageView.VISIBLE);
            // The listener is attached on every bind, so recycled rows keep a working sort bar.
            sortBar.setOnTouchListener(this);
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * 並べ替えバーのタッチでドラッグを開始する
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Called for every action on the bar, before the action is checked; only ACTION_DOWN also
        // sets the touch point and starts the drag.
        this.playList.listView.allowDragStart();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The header height is passed with the raw screen coordinates, so listView can offset
            // the touch point by the header above the rows.
            this.playList.listView.setTouchPoint((int)event.getRawX(), (int)event.getRawY(), this.playList.headerView.getHeight());
            this.playList.listView.startDrag();
            break;
        }
        // The event is not consumed and goes on to the view's own handling.
        return false;
    }
}
