/*
 * Drag-sort callbacks: mark a row, move an item, then save the order.
 */
package jp.co.alvefen.android.music;

/**
 * プレイリスト編集用インターフェース
 */
public interface PlayListSortListener {

    public int setSelectedPosition(int position);

    public int moveItem(int from, int to);

    public void saveOrder();
}
