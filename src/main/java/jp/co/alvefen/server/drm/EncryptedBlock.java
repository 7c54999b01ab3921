/*
 * Locates and decrypts the one encrypted block that holds a given plain offset. The constructor
 * reads the block's 16-byte entry from the block table. decrypt then reads the encrypted bytes
 * from the data area and checks the result against the recorded plain size. DrmFile.readRange
 * builds one per block it visits.
 */
package jp.co.alvefen.server.drm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;

import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.ByteReader;
import jp.co.alvefen.crypto.DecryptException;

/**
 * 暗号化ブロック クラス <br>
 * 一つのブロックを読み込んで復号する <br>
 */
public final class EncryptedBlock {

  private long offset = 0; // 暗号化されたブロックのオフセット
  private long size = 0; // 暗号化されたブロックのサイズ
  private long plain_size = 0; // 復号済みのブロックのサイズ

  private DrmHeader header = null; // Header
  private RandomAccessFile file = null; // 暗号化ブロックのファイル

  public EncryptedBlock(DrmHeader header_, RandomAccessFile file_, long pos) throws IOException {

    header = header_;
    // Shares DrmFile's RandomAccessFile and moves its pointer; the entry for pos lies at table
    // offset plus (pos / blockSize) × 16, so block size 65536 and pos 70000 read entry 1, 16 bytes
    // past the table start.
    file = file_;
    // ブロックのインデックス位置へシーク
    file.seek(pos / header.getBlockSize() * 16 + header.getBlockTableOffset());
    // ブロック・インデックス(16バイト)
    byte[] buffer = new byte[16];
    if (file.read(buffer, 0, buffer.length) != buffer.length) {
      throw new IOException("DFRCE");
    }
    offset = ByteReader.readUInt32(buffer, 0x00); // オフセット
    size = ByteReader.readUInt32(buffer, 0x04); // 暗号化サイズ
    // Caps of 0x10010 encrypted and 0x10000 plain bytes keep the int casts and buffers bounded;
    // bytes 12 to 15 of the entry are not read.
    if (size > 0x00010010) {
      throw new IOException("DFRCE");
    }
    plain_size = ByteReader.readUInt32(buffer, 0x08); // 平文サイズ
    if (plain_size > 0x00010000) {
      throw new IOException("DFRCE");
    }
  }

  public final long getPlainSize() {
    return plain_size;
  }

  public final byte[] decrypt(byte[] key_) throws IOException {

    byte[] enc_buffer = new byte[(int) size];
    // 暗号化されたブロック・データ
    file.seek(header.getBlockDataOffset() + offset);
    // The block's offset is relative to the header's block data offset, and a short read throws.
    if (enc_buffer.length != file.read(enc_buffer, 0, enc_buffer.length)) {
      throw new IOException("DFRDE");
    }

    // 復号データ要求
    try {
      byte[] dec_buffer = AesCrypto.decrypt(enc_buffer, key_);

      // 復号データが平文サイズと一致するか?
      if (dec_buffer.length != plain_size) {

        throw new IOException("de:" + enc_buffer.length + "/" + dec_buffer.length + "/"
            + plain_size);
      }

      return dec_buffer;
    } catch (InvalidKeyException ex) {
      throw new IOException(ex.getMessage());
    } catch (DecryptException ex) {
      throw new IOException(ex.getMessage());
    }
  }
}
