/*
 * Checked exception thrown when a download record cannot be loaded by file ID.
 */
package jp.co.alvefen.android.data;

import jp.co.alvefen.exception.AppException;

public final class ProductNotFoundException extends AppException {
	public ProductNotFoundException() { super(); }
	public ProductNotFoundException(String message) { super(message); }
}
