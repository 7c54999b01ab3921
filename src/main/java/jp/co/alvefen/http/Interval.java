/*
 * Mutable pair of long positions, start and end, for which the constructors use -1 as an unset
 * value.
 */
package jp.co.alvefen.http;

/**
 * 範囲 (開始位置・終了位置) を保持するクラス
 *
 */
public final class Interval {

  /** 範囲開始 */
  private long start;
  
  /** 範囲終了  */
  private long end;

  /**
   * コンストラクタ
   */
  public Interval() {
    // Both values are -1: no position is set yet.
    start = -1;
    end = -1;
  }

  /**
   * コンストラクタ
   * 開始 0、終了 -1 の Interval を作成する。
   * @param flg 未使用
   */
  public Interval(byte flg) {
    // Start is 0 and end is left at -1.
    start = 0;
    end = -1;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

}
