/*
 * Reads four bytes as a big-endian unsigned 32-bit value, returned as a long so that large values
 * stay positive.
 */
package jp.co.alvefen.crypto;

/**
 *
 * バイト列から整数を作る。
 *
 */
public final class ByteReader {

  /**
   * 4バイトから8バイトへの変換
   * @param b 読み取り元のバイト列
   * @param offset バイト列を読み取る開始位置
   * @return 変換された値
   */
  public static long readUInt32(final byte[] b, final int offset) {
    // (x + 256) % 256 maps a signed byte to 0..255, and 256L makes the top term long; for example,
    // FF 00 00 01 gives 255*16777216 + 1 = 4278190081.
    return (b[offset] + 256) % 256 * 256L * 256 * 256
        + (b[offset + 1] + 256) % 256 * 256 * 256
        + (b[offset + 2] + 256) % 256 * 256
        + (b[offset + 3] + 256) % 256;
  }

}
