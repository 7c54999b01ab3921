/*
 * Serves one HTTP connection per thread. run reads the socket until a blank line ends the request
 * header, parses the request line and header fields, strips the context path from the URL and
 * hands the rest to serve. serve asks the RequestHandler for the file path, encryption flag and
 * key, and opens a DrmFile. It then resolves any Range header against the file's plain size and
 * streams the bytes in chunks under a 200 or 206 status. The RequestHandler is shared with the
 * server and every other connection, and every exit path ends by closing the socket.
 */
package jp.co.alvefen.server;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

import jp.co.alvefen.server.drm.DrmKeyException;
import jp.co.alvefen.server.drm.DrmFile;
import jp.co.alvefen.server.drm.InvalidDrmFileException;
import jp.co.alvefen.http.Interval;

/**
 * クライアント要求処理ハンドラ・クラス <br>
 */
public final class ClientHandler extends Thread {
  /**
   * Caps both the per-read buffer and the header: findHeaderEnd gives up once more than this many
   * bytes arrive without a complete header.
   */
  private static final int MESSAGE_LENGTH = 1024;
  private Socket socket = null; // 通信ソケット
  private RequestHandler handler = null; // GUI の要求ハンドラ
  private String base_path = null; // コンテキスト・パス

  // ///////////////////////////////////////////////////////////////
  // コンストラクタ
  // ///////////////////////////////////////////////////////////////

  public ClientHandler(Socket socket_, RequestHandler handler_, String path_) {

    socket = socket_;
    handler = handler_;

    // Prefixes a slash, so a path_ of books gives /books; because of the concatenation base_path
    // is never null here.
    base_path = "/" + path_;
  }

  // ///////////////////////////////////////////////////////////////
  // HTTP コマンドの解析での便利関数群
  // ///////////////////////////////////////////////////////////////

  /**
   * ヘッダの終端 (CR LF CR LF) の位置を探す <br>
   * 
   * @param buffer_
   * @return 終端の位置、未到達なら 0、ヘッダが長過ぎる時は -1
   */
  private static int findHeaderEnd(ByteArrayOutputStream buffer_) {

    // Counts how many bytes of CR LF CR LF have matched in a row; any other byte resets the count.
    int ok_count = 0;

    byte[] expected = { 0x0D, 0x0A, 0x0D, 0x0A };
    byte[] received = buffer_.toByteArray();

    // ヘッダーが長過ぎる？
    if (MESSAGE_LENGTH < received.length) {
      return -1;
    }

    // Rescans the whole buffer on every call; for GET / HTTP/1.1 followed by CR LF CR LF the last
    // LF is at index 17, which is the value returned.
    for (int received_index = 0; received_index < received.length; ++received_index) {
      if (received[received_index] == expected[ok_count]) {
        // 一つ改行が検出された
        ++ok_count;
        if (ok_count == expected.length) {
          // ヘッダ・ブレークに到達した
          return received_index; // 位置を返す
        }
      } else {
        // 最後まで行く前に無効なキャラクタがあった
        ok_count = 0;
      }
    }

    // 0 works as the not-found marker because a match needs four bytes and so always ends at index
    // 3 or later.
    return 0; // ヘッダがまだ終わってない
  }

  /**
   * HTTP ヘッダの探索 <br>
   * 
   * @param buffer_
   * @param size_
   * @return
   */
  private static HashMap parseHeaders(ByteArrayOutputStream buffer_, int size_) {

    // Keys are the lower-cased field names plus the key URL for the request target; a repeated
    // field keeps its last value.
    HashMap header_table = new HashMap();
    byte[] expected = { 0x0D, 0x0A };
    byte[] received_bytes = buffer_.toByteArray();
    boolean request_url = true;
    int line_begin = 0;
    int ok_count = 0;

    // Stops before size_, the index of the header's final LF, so the blank line that closes the
    // header never becomes an entry.
    for (int received_index = 0; received_index < size_; ++received_index) {
      if (received_bytes[received_index] == expected[ok_count]) {
        // 一つ改行が検出された
        ++ok_count;
        // Only a CR followed directly by LF ends a line; the text runs from line_begin up to but
        // not including that CR, e.g. CR at 14 and LF at 15 give the 14-character line at 0 to 13.
        if (ok_count != expected.length) {
          continue;
        }

        // メッセージ・ライン
        String message_line = new String(received_bytes, line_begin, received_index + 1
            - line_begin - expected.length);

        if (request_url) {
          // リクエスト・ライン (メソッド URL バージョン)
          String[] tokens = message_line.split(" ");
          // Only a three-token request line such as GET /x HTTP/1.1 yields a URL; anything else
          // leaves URL unset, and run then sends nothing.
          if (tokens.length == 3) {
            header_table.put("URL", tokens[1]);
          }
          // Whatever its form, the first line is never read as a header field.
          request_url = false;
        } else {
          // ヘッダ・フィールド (名前: 値)
          int separator = message_line.indexOf(':');
          if (separator >= 0) {
            // Splits at the first colon, so a value that itself holds colons, such as a Host with
            // a port, stays whole.
            String name = message_line.substring(0, separator).trim().toLowerCase(); // 名前は大小文字を区別しない
            header_table.put(name, message_line.substring(separator + 1).trim());
          }
        }

        // 次の行の先頭
        line_begin = received_index + 1;
      }
      // 最後まで行く前に無効なキャラクタがあったか、改行を処理した
      ok_count = 0;
    }
    return header_table;
  }

  /**
   * HTTP ヘッダの [Range] パラメタの分解 <br>
   * コンテント・レンジ処理の一環
   * 
   * @param string_
   * @return
   */
  private static Interval parseRange(String string_) {

    // Returned untouched when the header is missing, not a bytes range or malformed, so serve then
    // works from the Interval's initial start and end.
    Interval return_value = new Interval((byte) 0);
    final long LENGTH_MAX = -1L;  // 未指定を表す値

    if (null == string_ || !string_.startsWith("bytes=")) {
      return return_value;
    }

    // Each pass overwrites start and end, so the last well-formed range wins unless a later
    // malformed one stops the loop early.
    String[] set_array = string_.substring("bytes=".length()).split(",");

    if (null == set_array || 0 == set_array.length) { // 対応するデータがない
      return return_value;
    }

    for (int set_array_index = 0; set_array_index < set_array.length; ++set_array_index) {

      int separator = set_array[set_array_index].indexOf('-');

      if (-1 == separator) { // - が見つからない
        return return_value;
      }

      // 開始と終了を探す
      long start = parseLong(set_array[set_array_index].substring(0, separator));
      // An empty side parses to -1, so bytes=500- gives start 500 and end -1, and bytes=-100 gives
      // start -1 and end 100, which serve reads as the last 100 bytes.
      long end = parseLong(set_array[set_array_index].substring(separator + 1));

      if (start == LENGTH_MAX && end == LENGTH_MAX) {
        // 有効な数字ペアがない
        return return_value;
      }

      // For bytes=900-100 only start becomes 900; end keeps its earlier value.
      if (start != LENGTH_MAX && end != LENGTH_MAX && start > end) {
        // 開始ロケーションが終了ロケーションより大きい時は
        // 開始だけを使う
        return_value.setStart(start);

        return return_value;
      }

      // 有効な開始か終了の一方があるか開始と終了がある
      return_value.setStart(start);
      return_value.setEnd(end);
    }

    return return_value;
  }

  /**
   * Maps null, empty or non-numeric text to -1, the same marker parseRange and serve use for an
   * unspecified bound.
   */
  private static long parseLong(String string_) {

    final long LENGTH_MAX = -1L;  // 未指定を表す値
    long return_value = LENGTH_MAX;
    
    if (null != string_) {
      try {
        return_value = Long.parseLong(string_);
      } catch (NumberFormatException ex) {
        return_value = LENGTH_MAX;
      }
    }

    return return_value;
  }

  // ///////////////////////////////////////////////////////////////
  // データの返送
  // ///////////////////////////////////////////////////////////////

  /**
   * 一行を書き出す <br>
   * 
   * @param outputstream_
   * @param value_
   */
  private static void writeLine(OutputStream outputstream_, String value_) throws IOException {

    // Debug
    System.out.println(value_);
    // Encodes with the platform default charset; every caller passes ASCII status or header text
    // with its own CR LF.
    outputstream_.write(value_.getBytes());
  }

  /**
   * ファイル送信サービス <br>
   * コンテント・レンジ処理 <br>
   * 
   * @param socket_
   * @param path_
   * @param interval_
   */
  private void serve(Socket socket_, String path_, Interval interval_) throws IOException {

    // Declared outside the try so the finally block can flush, close and release whatever was
    // opened, including on the 404 returns.
    OutputStream outputstream = null;
    DrmFile drm_file = null;

    try {
      outputstream = socket_.getOutputStream(); // 例外時も finally でソケットを閉じる

      String file_path = handler.getFilePath(path_);
      boolean encrypted = handler.isEncrypted(path_);
      byte[] decrypt_key = handler.getKey(path_);

      try {
        // Missing files, a missing or wrong key and a malformed header all end as a bare 404 with
        // no body; any other IOException from DrmFile propagates to run.
        drm_file = new DrmFile(file_path, encrypted, decrypt_key);
      } catch (FileNotFoundException ex) {
        writeLine(outputstream, "HTTP/1.1 404 Not Found\r\n");
        writeLine(outputstream, "\r\n");
        return; // 404 Not Found を返して終わる
      } catch (DrmKeyException ex) {
        writeLine(outputstream, "HTTP/1.1 404 Not Found\r\n");
        writeLine(outputstream, "\r\n");
        return; // 404 Not Found を返して終わる
      } catch (InvalidDrmFileException ex) {
        writeLine(outputstream, "HTTP/1.1 404 Not Found\r\n");
        writeLine(outputstream, "\r\n");
        return; // 404 Not Found を返して終わる
      }

      // ファイルのデータサイズを記録する
      long file_size = drm_file.getLength();

      // コンテント・レンジが要求されたか?
      boolean content_range_specified = false;
      // Suffix form: with a 1000-byte file, bytes=-100 becomes start 900 and end 999; a suffix
      // larger than the file is clamped to start 0.
      if (interval_.getStart() == -1) {
        // 末尾からのバイト数だけが指定された場合 (bytes=-N) は終端の N バイトにする
        interval_.setStart(Math.max(0, file_size - interval_.getEnd()));
        interval_.setEnd(file_size - 1);
      }
      // Open end: bytes=500- becomes 500-999 and is answered 206, while a start of 0 with no end
      // is sent as a plain 200 with the whole file.
      if (interval_.getEnd() == -1) {
        // 終端が指定されていない場合ファイルの終端に設定する
        interval_.setEnd(file_size - 1);
        if (interval_.getStart() != 0) {
          // Content Range で返す
          content_range_specified = true;
        }
      } else {
        // HTTP リクエストに Range のパラメータが指定されている場合
        // Content-Range で返す (終端はファイルの終端まで)
        interval_.setEnd(Math.min(interval_.getEnd(), file_size - 1));
        // Any explicit end, including one set by the suffix branch, forces 206; an end past the
        // file, such as 0-5000 on 1000 bytes, is cut to 999, giving Content-Length 1000.
        content_range_specified = true;
      }

      // 返信するバイト・サイズを計算する
      long content_bytes = (interval_.getEnd() - interval_.getStart()) + 1;

      // ヘッダ・データを返す
      // パーシャル・コンテンツを使うか使わないかの決定
      if (content_range_specified) {
        // パーシャル・コンテント
        writeLine(outputstream, "HTTP/1.1 206 Partial Content\r\n");
        // For bytes=900-999 of a 1000-byte file this writes Content-Range: bytes 900-999/1000,
        // followed by Content-Length: 100.
        writeLine(outputstream, String.format("Content-Range: bytes %d-%d/%d\r\n", interval_
            .getStart(), interval_.getEnd(), file_size));
      } else {
        // 全体を返す
        writeLine(outputstream, "HTTP/1.1 200 OK\r\n");
      }
      // When start is 0 and the file is empty, end becomes -1, so this reports 0 and the copy loop
      // below never runs.
      writeLine(outputstream, String.format("Content-Length: %d\r\n", content_bytes));
      // One content type from the handler serves every path.
      writeLine(outputstream, "Content-Type: " + handler.getContentType() + "\r\n");
      // The connection always ends after one response, matching the single request run reads.
      writeLine(outputstream, "Connection: close\r\n");
      writeLine(outputstream, "\r\n");

      // ファイルのデータを返す
      while (interval_.getStart() <= interval_.getEnd()) {

        // 残りのサイズ
        long size = interval_.getEnd() - interval_.getStart() + 1;

        // ブロック・サイズを決定する
        size = Math.min(0x80000L, size); // 一度に最大 512KB

        byte[] buffer = null;

        try {
          // readRange returns up to 512 KB starting at start; its failures, including decrypt
          // errors, are rethrown as IOException so run's catch handles them.
          buffer = drm_file.readRange(interval_.getStart(), size);
        } catch (Exception ex) {
          throw new IOException(ex.toString());
        }

        // ソケットとフラグのチェック
        if (socket_.isClosed() || socket_.isInputShutdown() || socket_.isOutputShutdown()) {
          // Checked after reading and before writing, so a closed socket stops the transfer
          // without writing this chunk.
          break; // エラー
        }

        // ストリームにデータを返す
        outputstream.write(buffer, 0, buffer.length);
        // Advancing by the bytes actually returned ends the loop once start passes end; 1048577
        // bytes go out as 524288, 524288 and a final 1.
        interval_.setStart(interval_.getStart() + buffer.length);
      }
    } finally {
      if (null != outputstream) {
        try {
          outputstream.flush();
        } catch (IOException ex) {
          // do nothing
        }
      }
      if (null != outputstream) {
        try {
          // Closing the socket's output stream also closes the socket, so the shutdown calls in
          // run afterwards fail quietly.
          outputstream.close();
        } catch (IOException ex) {
          // do nothing
        }
      }
      if (null != drm_file) {
        // An IOException from closing the file escapes serve and is swallowed in run.
        drm_file.close();
      }
    }
  }

  // ///////////////////////////////////////////////////////////////
  // クライアント要求ごとの処理
  // ///////////////////////////////////////////////////////////////

  @Override
  public final void run() {

    String path = null;
    boolean acquisition = true; // 正常にデータ取得されたか?
    ByteArrayOutputStream inputstream = null;
    InputStream socket_inputstream = null;
    byte[] buffer = new byte[MESSAGE_LENGTH];
    
    try {
      // A 30-second read timeout (10 × 3000 ms); a timed-out read throws, which the loop below
      // treats like end of stream.
      socket.setSoTimeout(10 * 3000);

      // 通信ストリーム
      socket_inputstream = socket.getInputStream();
    } catch (SocketException ex) {
      // ソケット・ストリーム接続エラー
      socket_inputstream = null;
      acquisition = false;
    } catch (IOException ex) {
      // 入力ストリーム接続失敗
      socket_inputstream = null;
      acquisition = false;
    }

    // 受信バッファ
    if (acquisition) {
      // Accumulates every chunk read so findHeaderEnd can spot a terminator split across two
      // reads.
      inputstream = new ByteArrayOutputStream();

      int headers_end_position = 0;

      for (;;) {

        boolean read = true;

        int bytes_read = -1;

        try {
          bytes_read = socket_inputstream.read(buffer, 0, buffer.length);
        } catch (IOException ex) {
          // 読み込みエラー
          bytes_read = -1;
        }

        // 0 or -1, whether from end of stream, a read error or the timeout, stops reading with
        // whatever header was collected.
        if (bytes_read <= 0) {
          // EOS (End of Stream)
          // ソケット関連のエラー...
          read = false;
        }

        // ヘッダ・サイズの検出
        if (read) {
          inputstream.write(buffer, 0, bytes_read);

          // CR+LF+CR+LF?
          headers_end_position = findHeaderEnd(inputstream);
          // -1 ends reading with no response; the socket is then just closed.
          if (-1 == headers_end_position) {
            read = false; // ヘッダが長すぎる
          } else if (0 < headers_end_position) {
            read = false; // ヘッダの終端に到達した
          }
        }

        if (!read) {
          break;
        }
      }

      // Only a complete header leads to a response; a too-long, truncated or timed-out request
      // gets none.
      if (headers_end_position > 0) {

        // リクエスト・プロパティとコンテント・レンジの探索(URLも含む)
        HashMap headers_table = parseHeaders(inputstream, headers_end_position);
        // ヘッダの終端までの解析
        if (headers_table != null) {
          // URL抽出の追加
          String url = (String) headers_table.get("URL");
          // Requests outside the context path get no response: with base_path /books, /books/a.drm
          // becomes /a.drm, while /other/a.drm leaves path null.
          if (null != base_path) {
            // コンテクスト・パスで始まる場合のみ処理する
            if (url != null && url.startsWith(base_path)) {
              // コンテクスト・パスからの相対パス
              path = url.substring(base_path.length());
            }
          } else {
            path = url;
          }
          // リクエストを実行する
          if (path != null) {
            // Content_Range情報を取得
            Interval interval = parseRange((String) headers_table.get("range"));

            // onRequestEnd sits in a finally so it follows every onRequestStart, even when serve
            // fails.
            handler.onRequestStart();
            // ファイルを送信する
            try {
              // IOExceptions from serve, including client disconnects mid-transfer, are dropped
              // here.
              serve(socket, path, interval);
            } catch (IOException ex) {
              // ソケット・ストリーム・エラー
            } finally {
              handler.onRequestEnd();
            }
          }
        }
      }
    }

    // Stream をクローズする
    if (null != inputstream) {
      try {
        inputstream.close();
      } catch (IOException ex) {
        // do nothing
      }
    }
    if (null != socket_inputstream) {
      try {
        // Closing the socket's input stream also closes the socket; the later shutdown and close
        // calls then fail or do nothing, and their errors are ignored.
        socket_inputstream.close();
      } catch (IOException ex) {
        // do nothing
      }
    }

    // ソケット・ストリームの停止
    try {
      socket.shutdownInput();
    } catch (IOException ex) {
      // do nothing
    }
    try {
      socket.shutdownOutput();
    } catch (IOException ex) {
      // do nothing
    }
    // ソケットのクローズ
    try {
      socket.close();
    } catch (IOException ex) {
      // do nothing
    }
  }
}
