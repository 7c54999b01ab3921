/*
 * Thrown by DrmHeader for a short, wrong-magic, wrong-version or zero-entry header; ClientHandler
 * answers 404.
 */
package jp.co.alvefen.server.drm;

/**
 * 指定パスが無効なDRMファイルの場合に発生する無効DRMファイル例外 <br>
 */
public final class InvalidDrmFileException extends Exception {

  public InvalidDrmFileException() {
  }

  public InvalidDrmFileException(String s) {
    super(s);
  }
}
