/*
 * Carries out drag-sort callbacks on UserPlayList. It marks the dragged row, moves items within
 * the in-memory playList, and in saveOrder writes each item's 0-based index to the database as its
 * file order.
 */
package jp.co.alvefen.android.music;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.PlaylistContentItem;

/**
 * プレイリスト編集用ハンドラ
 */
final class PlayListSortHandler implements PlayListSortListener {

    final UserPlayList playList;

    PlayListSortHandler(UserPlayList playList) {
        this.playList = playList;
    }

    @Override
    public final int setSelectedPosition(int position) {
        this.playList.draggingPosition = position;
        this.playList.listView.invalidateViews();
        return position;
    }

    @Override
    public final int moveItem(int from, int to) {
        int newPos = to;
        // Example: moveItem(2, 5) takes the item at 2 out, inserts it at 5 and returns 5.
        // moveItem(3, 3) or a negative index changes nothing and returns from. Both indexes must
        // be below the list size.
        if (from >= 0 && to >= 0 && from != to) {
            if (from != to) {
                PlaylistContentItem item = (PlaylistContentItem) this.playList.playList.get(from);
                this.playList.playList.remove(from);
                this.playList.playList.add(to, item);
            }
            this.playList.draggingPosition = to;
            this.playList.listView.invalidateViews();
            newPos = to;
        } else {
            newPos = from;
        }
        return newPos;
    }

    /**
     * DB上のプレイリスト順を現在の並びで更新する
     */
    @Override
    public final void saveOrder() {
        // The drag marker is cleared first so the redraw shows every row.
        this.playList.draggingPosition = -1;

        MusicDatabase musicDatabase = new MusicDatabase(this.playList.database);
        for (int i = 0; i < this.playList.playList.size(); i++) {
            musicDatabase.updateFileOrder(((PlaylistContentItem) this.playList.playList.get(i)).getId(), i);
        }

        this.playList.listView.invalidateViews();
    }
}
