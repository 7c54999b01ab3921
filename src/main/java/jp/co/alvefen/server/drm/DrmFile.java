/*
 * Opens a file for random-access reading of its plain content, either directly or, when encrypted,
 * through DrmHeader and per-block decryption with EncryptedBlock. The constructor checks the key
 * and path, opens the RandomAccessFile and, for encrypted files, reads the header to learn the
 * plain size. readRange then serves byte spans, and the metadata getters look up IndexEntry
 * records by id. All reads share one file pointer and every read seeks first, so calls can
 * interleave on one thread; close releases the file.
 */
package jp.co.alvefen.server.drm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import jp.co.alvefen.crypto.ByteReader;
import jp.co.alvefen.crypto.DecryptException;

/**
 * DRM データ・ファイル・アクセス・クラス <br>
 */
public final class DrmFile {

  private String path = null;
  private boolean encrypted = false;
  private File file = null;
  private long length = 0;

  private RandomAccessFile raf = null;
  private DrmHeader header = null;
  private byte[] key = null;

  /**
   * コンストラクタ <br>
   * 
   * @param path_
   * @param encrypted_
   * @param key_
   */
  public DrmFile(String path_, boolean encrypted_, byte[] key_) throws FileNotFoundException,
      DrmKeyException, IOException, InvalidDrmFileException {

    // 暗号化されている場合は復号キーが必要
    if (encrypted_ && key_ == null) {
      // An encrypted file without a key fails before anything is opened; ClientHandler answers
      // this with 404.
      throw new DrmKeyException("DFPP = null");
    }

    // ファイルの存在を確認
    if (path_ == null) {
      // A null path and a path that does not exist both raise FileNotFoundException, so the caller
      // sees a single not-found case.
      throw new FileNotFoundException("DEPF = null");
    } else if (new File(path_).exists() == false) {
      throw new FileNotFoundException(path_ + "NF.");
    }

    // ファイル属性を設定(復号時必要)
    path = path_;
    encrypted = encrypted_;
    key = key_;

    file = new File(path);
    // OPEN RandomAccessFile
    raf = new RandomAccessFile(file, "r");
    // The header, and with it the metadata offset that findEntry uses, exists only for encrypted
    // files.
    if (encrypted) {
      // ヘッダを読み込む (失敗したらファイルを閉じる)
      try {
        header = new DrmHeader(raf, key);
      } catch (Exception ex) {
        // Closes the just-opened file, because a constructor that throws leaves no object for the
        // caller to close.
        raf.close();
        throw ex;
      }
      // 復号後のファイル・サイズを取得する
      length = header.getPlainFileSize();
    } else {
      // ファイル・サイズを取得する
      length = file.length();
    }
  }
  
  /**
   * Seeks to the metadata offset, reads a 4-byte entry count and walks the entries in order; each
   * IndexEntry constructor consumes its own 8-byte head and data, leaving the pointer at the next
   * entry. Returns the first entry with id_, or null when none matches or a read fails.
   */
  private IndexEntry findEntry(long id_) {
    IndexEntry return_value = null;
    try{
      // エントリ数を取得
      byte[] buffer = new byte[4];
      raf.seek(header.getMetadataOffset());
      if (raf.read(buffer, 0, buffer.length) != buffer.length) {
        throw new IOException("FRE");
      }
      long entry_count = ByteReader.readUInt32(buffer, 0x00);
      
      // エントリ検索
      for (int index = 0; index < (int)entry_count; index++) {
        IndexEntry index_entry = new IndexEntry(raf);
        if (index_entry.getId() == id_ ) {
          return_value = index_entry;
          break;
        }
      }
    }catch(IOException ex){
      ex.printStackTrace();
    }
    
    return return_value;
  }

  /**
   * ファイル・データ・サイズを返す <br>
   * 
   * @return ファイル・サイズ
   */
  public final long getLength() {
    return length;
  }

  /**
   * コンテント・レンジ処理 <br>
   * 
   * @param offset_ 起点(byte単位で指定)
   * @param length_ データの取得数(byte単位で指定)
   * @return
   * @throws IOException
   */
  public final byte[] readRange(long offset_, long length_) throws IOException {

    ByteArrayOutputStream output_stream = new ByteArrayOutputStream();

    // 読み込みバッファ
    byte[] buffer = new byte[128];

    // 終了位置(オフセット＋数)
    long length = offset_ + length_;
    // Each pass appends one piece and advances offset_; unencrypted pieces are at most 128 bytes,
    // so 300 bytes from offset 0 arrive as 128, 128 and 44.
    while (offset_ < length) {

      long read_size;

      // 暗号ブロック・ファイルの場合を考慮
      if (encrypted) {
        // オフセットを含むブロックを読み込んで復号する
        EncryptedBlock block = new EncryptedBlock(header, raf, offset_);
        // Encrypted passes decrypt the whole block holding offset_ and keep its tail from
        // block_pos: with block size 65536 and offset 70000, block_pos is 4464 and the copy holds
        // plain_size minus 4464 bytes.
        byte[] block_buffer = block.decrypt(key);
        // ブロック内の起点ロケーション算出
        long block_pos = offset_ % header.getBlockSize();
        // ブロック内の残りサイズ
        long size = block.getPlainSize() - block_pos;
        buffer = new byte[(int)size]; // ブロック・サイズを設定
        // ブロック展開
        System.arraycopy(block_buffer, (int)block_pos, buffer, 0, (int)size);
        // Never takes more than remains in the request, so a 100-byte request inside that block
        // copies just 100 bytes even though the whole block was decrypted.
        read_size = Math.min(length - offset_, buffer.length);
      } else {
        // シーク
        raf.seek(offset_);
        // 読み込み
        read_size = raf.read(buffer, 0, (int)Math.min(length - offset_, buffer.length));
      }

      output_stream.write(buffer, 0, (int)read_size);
      offset_ += read_size;
    }
    byte[] return_value = output_stream.toByteArray();
    output_stream.close();

    return return_value;
  }

  // //////////////////////////////////////////
  // ファイルのクローズ処理
  // //////////////////////////////////////////

  public final void close() throws IOException {
    if (null != raf) {
      // RandomAccessFile
      raf.close();
    }
  }

  // /////////////////////////////////////////////
  // Metadata
  // /////////////////////////////////////////////

  /**
   * タイトルのテキスト・アイテムを取得 <br>
   * 
   * @return 見つからない時は null
   */
  public final String getTitle() {

    // Ids 1 to 4 select title, author, publisher and cover; decode failures are printed and turn
    // into null, the same as a missing entry.
    final int ITEM_TITLE = 1;

    String return_value = null;

    IndexEntry title = findEntry(ITEM_TITLE);
    if (title != null) {
      try {
        return_value = title.decodeString(key);
      } catch (InvalidKeyException ex) {
        ex.printStackTrace();
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      } catch (DecryptException ex) {
        ex.printStackTrace();
      }
    }

    return return_value;
  }

  /**
   * Same lookup as getTitle, with id 2.
   */
  public final String getAuthor() {

    final int ITEM_AUTHOR = 2;

    String return_value = null;

    IndexEntry author = findEntry(ITEM_AUTHOR);
    if (author != null) {
      try {
        return_value = author.decodeString(key);
      } catch (InvalidKeyException ex) {
        ex.printStackTrace();
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      } catch (DecryptException ex) {
        ex.printStackTrace();
      }
    }

    return return_value;
  }

  /**
   * Same lookup as getTitle, with id 3.
   */
  public final String getPublisher() {

    final int ITEM_PUBLISHER = 3;

    String return_value = null;

    IndexEntry publisher = findEntry(ITEM_PUBLISHER);
    if (publisher != null) {
      try {
        return_value = publisher.decodeString(key);
      } catch (InvalidKeyException ex) {
        ex.printStackTrace();
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      } catch (DecryptException ex) {
        ex.printStackTrace();
      }
    }

    return return_value;
  }

  /**
   * 表紙のバイナリ・アイテムを取得 <br>
   * 
   * @return 見つからない時は null
   */
  public final byte[] getCover() {

    final int ITEM_COVER = 4;
    byte[] return_value = null;

    IndexEntry cover_entry = findEntry(ITEM_COVER);
    if (cover_entry != null) {
      try {
        // Yields the length-prefixed content bytes after decryption.
        return_value = cover_entry.decodeBytes(key);
      } catch (InvalidKeyException ex) {
        ex.printStackTrace();
      } catch (DecryptException ex) {
        ex.printStackTrace();
      }
    }
    return return_value;
  }
}
