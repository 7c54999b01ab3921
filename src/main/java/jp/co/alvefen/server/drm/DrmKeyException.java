/*
 * Thrown when a key is missing or fails to decrypt the header; ClientHandler maps it to 404.
 */
package jp.co.alvefen.server.drm;

/**
 * DRMで復号した際に発生する鍵例外 <br>
 */
public final class DrmKeyException extends Exception {

  public DrmKeyException() {
  }

  public DrmKeyException(String s) {
    super(s);
  }
}
