/*
 * Checked exception signalling that decryption failed, optionally with a message.
 */
package jp.co.alvefen.crypto;

/**
 * 復号エラー例外
 *
 */
public final class DecryptException extends Exception {

  public DecryptException() {
    super();
  }

  public DecryptException(final String message) {
    super(message);
  }

}
