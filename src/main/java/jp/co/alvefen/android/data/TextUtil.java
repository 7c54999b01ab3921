package jp.co.alvefen.android.data;

import java.text.Normalizer;

/**
 * Sort keys for the *_KANA columns.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Folds width (NFKC), katakana to hiragana and case, so that names sort by their reading.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder key = new StringBuilder(Normalizer.normalize(text, Normalizer.Form.NFKC));
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c >= '\u30A1' && c <= '\u30F6') {
                key.setCharAt(i, (char) (c - 0x60));
            }
        }
        return key.toString().toLowerCase();
    }
}
