/*
 * Base checked exception for application-wide errors, with an optional message.
 */
package jp.co.alvefen.exception;

/**
 * アプリケーション全般の例外.
 *
 */
public class AppException extends Exception {

  public AppException() {
    super();
  }

  public AppException(String message) {
    super(message);
  }
}
