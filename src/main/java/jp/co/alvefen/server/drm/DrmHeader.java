/*
 * Parses and checks the fixed 96-byte header at the start of an encrypted file, and exposes the
 * offsets, block size and plain size that DrmFile, EncryptedBlock and findEntry use. The reading
 * constructor validates magic, version and entry count. It then decrypts an embedded key block
 * with the caller's key and accepts it only if it carries the expected signature, so a wrong key
 * fails here rather than on the first data block.
 */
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
      // Fields are 4 bytes each from offset 0x04 on; only version 1 is accepted.
      version = ByteReader.readUInt32(header_data, 0x04);
      if (version != 1) {
        throw new InvalidDrmFileException("IDF"); // Version エラー
      }
      metadataOffset = ByteReader.readUInt32(header_data, 0x08); // Metadata Offset
      blockDataOffset = ByteReader.readUInt32(header_data, 0x0C); // Block Data Offset
      blockTableOffset = ByteReader.readUInt32(header_data, 0x10); // 鍵スキーム・オフセット
      entryCount = ByteReader.readUInt32(header_data, 0x14); // エントリ数
      if (entryCount == 0) {
        throw new InvalidDrmFileException("IDF"); // エントリ数がない
      }
      // ブロック・サイズ
      blockSize = ByteReader.readUInt32(header_data, 0x18);
      // 鍵読み込み
      byte[] key_data = new byte[(int) ByteReader.readUInt32(header_data, 0x20)];
      // The key block starts at 0x24 and must end inside the 96-byte header, so its length is at
      // most 60.
      System.arraycopy(header_data, 0x24, key_data, 0, key_data.length);
      // 鍵データを復号
      byte[] dec_key_data = AesCrypto.decrypt(key_data, key_);
      // The decrypted key block holds the plain file size at 0x00, a signature length at 0x04 and
      // the signature text from 0x08.
      plainFileSize = ByteReader.readUInt32(dec_key_data, 0x00);
      // キーのチェック
      long sig_size = ByteReader.readUInt32(dec_key_data, 0x04);
      String signature = new String(dec_key_data, 0x08, (int) sig_size);
      if (signature.compareTo("ALVEFEN-DRM") != 0) {
        throw new DrmKeyException("USK"); // 復号キーが違う
      }
    } catch (IOException ex) {
      // I/O errors pass through unchanged, while decryption failures become DrmKeyException, which
      // ClientHandler answers with 404.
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

  public final long getMetadataOffset() {
    return metadataOffset;
  }

  public final long getBlockDataOffset() {
    return blockDataOffset;
  }

  public final long getBlockTableOffset() {
    return blockTableOffset;
  }

  public final long getBlockSize() {
    return blockSize;
  }

  public final long getPlainFileSize() {
    return plainFileSize;
  }

  // ////////////////////////
  // フィールド
  // ////////////////////////

  private byte[] magic = null;
  private long version = 0;
  private long metadataOffset = 0;
  private long blockDataOffset = 0;
  private long blockTableOffset = 0;
  private long entryCount = 0;
  private long blockSize = 0;
  private long plainFileSize = 0;
  private byte[] payload = null;
  private int headerSize = 96;

  /**
   * コンストラクタ <br>
   * マジック・コード "DRMM"、バージョン 1 で初期化する <br>
   */
  public DrmHeader() {
    // Only magic and version are set; offsets and sizes stay 0.
    magic = new byte[4];
    magic[0] = 'D';
    magic[1] = 'R';
    magic[2] = 'M';
    magic[3] = 'M';
    version = 1;
  }
}
