/*
 * Holds two public, mutable ints along with the SPModePlayerActivity passed to the constructor.
 */
package jp.co.alvefen.android.music;

/**
 * 整数の組
 */
final class IntPair {
    public int x;
    public int y;

    final SPModePlayerActivity activity;

    public IntPair(SPModePlayerActivity activity, int x, int y) {
        this.activity = activity;
        this.x = 0;
        this.y = 0;
        this.x = x;
        this.y = y;
    }
}
