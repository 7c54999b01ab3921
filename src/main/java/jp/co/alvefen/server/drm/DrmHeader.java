package jp.co.alvefen.server.drm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;

import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.ByteReader;
import jp.co.alvefen.crypto.DecryptException;

/**
 * ヘッダ・情報・データ <br>
 */
public final class DrmHeader {

  /**
   * RandomAccessFile Constructor, Header, Entry Info <br>
   * 
   * @param file_
   * @param key_
   */
  public DrmHeader(RandomAccessFile file_, byte[] key_) throws IOException,
      InvalidDrmFileException, DrmKeyException {
    try {
      // ヘッダ・ブロック読み込み
      byte[] header_data = new byte[headerSize];
      if (file_.read(header_data, 0, header_data.length) != header_data.length) {
        throw new InvalidDrmFileException("IDF"); // ヘッダ読み込みエラー
      }
      // ヘッダ・フィールドを設定する
      magic = new byte[4];
      System.arraycopy(header_data, 0, magic, 0, magic.length);
      // マジック・コードのチェック
      if (magic[0] != 'D' || magic[1] != 'R' || magic[2] != 'M' || magic[3] != 'M') {
        throw new InvalidDrmFileException("IDF"); // Magic Code エラー
      }
      version = ByteReader.readUInt32(header_data, 0x04);
      if (version != 1) {
        throw new InvalidDrmFileException("IDF"); // Version エラー
      }
      blockCount = ByteReader.readUInt32(header_data, 0x08); // Block Count
      indexOffset = ByteReader.readUInt32(header_data, 0x0C); // Index Offset
      keyOffset = ByteReader.readUInt32(header_data, 0x10); // 鍵スキーム・オフセット
      entryCount = ByteReader.readUInt32(header_data, 0x14); // エントリ数
      if (entryCount == 0) {
        throw new InvalidDrmFileException("IDF"); // エントリ数がない
      }
      // トータル・サイズ
      totalSize = ByteReader.readUInt32(header_data, 0x18);
      // 鍵読み込み
      byte[] key_data = new byte[(int) ByteReader.readUInt32(header_data, 0x20)];
      System.arraycopy(header_data, 0x24, key_data, 0, key_data.length);
      // 鍵データを復号
      byte[] dec_key_data = AesCrypto.decrypt(key_data, key_);
      fileCount = ByteReader.readUInt32(dec_key_data, 0x00);
      // キーのチェック
      long sig_size = ByteReader.readUInt32(dec_key_data, 0x04);
      String signature = new String(dec_key_data, 0x08, (int) sig_size);
      if (signature.compareTo("ALVEFEN-DRM") != 0) {
        throw new DrmKeyException("USK"); // 復号キーが違う
      }
    } catch (IOException ex) {
      throw ex;
    } catch (InvalidKeyException ex) {
      throw new DrmKeyException("USK");
    } catch (DecryptException ex) {
      throw new DrmKeyException("USK");
    }
  }

  // ////////////////////////
  // プロパティ
  // ////////////////////////

  public final long getBlockCount() {
    return blockCount;
  }

  public final long getIndexOffset() {
    return indexOffset;
  }

  public final long getKeyOffset() {
    return keyOffset;
  }

  public final long getTotalSize() {
    return totalSize;
  }

  public final long getFileCount() {
    return fileCount;
  }

  // ////////////////////////
  // フィールド
  // ////////////////////////

  private byte[] magic = null;
  private long version = 0;
  private long blockCount = 0;
  private long indexOffset = 0;
  private long keyOffset = 0;
  private long entryCount = 0;
  private long totalSize = 0;
  private long fileCount = 0;
  private byte[] payload = null;
  private int headerSize = 96;

  /**
   * コンストラクタ <br>
   * マジック・コード "DRMM"、バージョン 1 で初期化する <br>
   */
  public DrmHeader() {
    magic = new byte[4];
    magic[0] = 'D';
    magic[1] = 'R';
    magic[2] = 'M';
    magic[3] = 'M';
    version = 1;
  }
}
