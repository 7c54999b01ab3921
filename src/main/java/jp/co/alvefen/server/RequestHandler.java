/*
 * Callbacks ClientHandler and HttpServer use, from per-connection threads, to resolve a request's
 * file, key and content type and to report connections and request start and end.
 */
package jp.co.alvefen.server;

import java.util.EventListener;

/**
 * 要求ハンドラ・インターフェース <br>
 */
public interface RequestHandler extends EventListener {
  public String getFilePath(String path_); // 要求パスからファイルパスを取得
  public boolean isEncrypted(String path_); // ファイルが暗号化されているかを取得
  public byte[] getKey(String path_); // ファイルの復号キーを取得
  public boolean onConnection(); // 接続時のイベント
  public String getContentType(); // Content-Type を取得
  public void onRequestStart(); // 要求処理前のイベント
  public void onRequestEnd(); // 要求処理後のイベント
}
