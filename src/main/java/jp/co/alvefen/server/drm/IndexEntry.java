/*
 * Reads one metadata record from the current file position: an 8-byte head with id and data
 * length, then that many still-encrypted bytes. This leaves the pointer just past the record, so
 * DrmFile.findEntry can read the next one. The decode methods decrypt the data with a key and
 * return its contents, whose first four bytes give the length of the text or bytes that follow.
 */
package jp.co.alvefen.server.drm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.ByteReader;
import jp.co.alvefen.crypto.DecryptException;

/**
 * インデックス・エントリ セグメント・クラス <br>
 */
public final class IndexEntry {

  /**
   * コンストラクタ <br>
   * 
   * @param file_
   * @exception IOException
   */
  public IndexEntry(RandomAccessFile file_) throws IOException {

    // インデックス・エントリの読込み
    byte[] header = new byte[8];
    if (header.length != file_.read(header, 0, header.length)) {
      throw new IOException();
    }
    // 読み込んだデータをフィールドに格納
    id = ByteReader.readUInt32(header, 0x00);
    size = ByteReader.readUInt32(header, 0x04);
    // バイナリ・アイテム
    data = new byte[(int) size];
    // The stored size alone decides the allocation, and a short read throws.
    if (data.length != file_.read(data, 0, data.length)) {
      throw new IOException();
    }
  }

  // ///////////////////////////////////////////
  // プロパティ
  // //////////////////////////////////////////

  public final long getId() {
    return id;
  }
  
  /**
   * 文字列デコード処理 <br>
   * 
   * @param key_
   * @return
   * @exception InvalidKeyException
   * @exception UnsupportedEncodingException
   * @exception DecryptException
   */
  public final String decodeString(byte[] key_) throws InvalidKeyException, UnsupportedEncodingException,
      DecryptException {
    byte[] dec_data = AesCrypto.decrypt(data, key_);
    long text_size = ByteReader.readUInt32(dec_data, 0x00);
    // Only text_size bytes after the 4-byte prefix are kept, so a prefix of 5 followed by Hello
    // and trailing bytes gives Hello.
    return new String(dec_data, 4, (int)text_size, "UTF-8");
  }

  /**
   * バイナリ・デコード処理 <br>
   * 
   * @param key_
   * @return
   * @exception InvalidKeyException
   * @exception DecryptException
   */
  public final byte[] decodeBytes(byte[] key_) throws InvalidKeyException, DecryptException {
    byte[] dec_data = AesCrypto.decrypt(data, key_);
    long bytes_size = ByteReader.readUInt32(dec_data, 0x00);
    byte[] result_bytes = new byte[(int)bytes_size];
    // Copies bytes_size bytes from offset 4, dropping the prefix and anything after the content.
    System.arraycopy(dec_data, 4, result_bytes, 0, (int) bytes_size);
    return result_bytes;
  }

  // ///////////////////////////////////////////
  // プライベート・フィールド
  // //////////////////////////////////////////

  private long id = 0;
  private long size = 0;
  private byte[] data = null;
}
