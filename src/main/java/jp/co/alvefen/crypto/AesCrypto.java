/*
 * Decrypts AES-CBC data with PKCS5 padding and a fixed initialization vector, using either a raw
 * key or, for Base64 text, a key derived as the MD5 digest of a password. decryptBase64 decodes
 * the text, hashes the password through md5 and hands both to aesDecrypt, while decrypt goes
 * straight to aesDecrypt. Cipher failures become DecryptException, and a missing algorithm leaves
 * the result null.
 */
package jp.co.alvefen.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES暗号化クラス
 *
 */
public final class AesCrypto {

  /// 初期ベクトル
  private static final byte[] iv = { 0x7, 0x1b, 0x6, 0x10,
                                     0xc, 0x1a, 0xb, 0xf,
                                     0x4, 0x10, 0x5, 0x2,
                                     0x1a, 0x1e, 0x9, 0x10 };

  /**
   * パスワードを元にする簡易復号。
   *
   * @param source ソースとなる暗号化されたBASE64文字列化された文字列
   * @param password パスワード
   * @return 復号後のデータ
   * @throws DecryptException 復号に失敗した場合
   */
  public static byte[] decryptBase64(String source, String password) throws DecryptException {

    byte[] decBuf = null;
    try {
      // 鍵作成
      byte[] passwordBuf = password.getBytes();
      // MD5 always yields 16 bytes, so the derived key is AES-128 whatever the password length;
      // getBytes uses the platform default charset, so non-ASCII passwords hash according to that
      // charset.
      byte[] hashedPassBuf = md5(passwordBuf);

      // BASE64を戻して復号
      byte[] encBuf = Base64.decodeBase64(source.getBytes());
      // The whole decoded buffer is decrypted; its length must be a multiple of 16, or doFinal
      // raises IllegalBlockSizeException, which is reported as DecryptException.
      decBuf = AesCrypto.aesDecrypt(encBuf, encBuf.length, hashedPassBuf);
    } 
    catch (InvalidKeyException e) {
      // An InvalidKeyException from aesDecrypt ends here, so this method returns null instead of
      // throwing.
      e.printStackTrace();
    }
 
    return decBuf;
  }

  /**
   * MD5ハッシュ計算
   *
   * @param buf ハッシュ対象のデータ
   * @return ハッシュ値
   */
  private static byte[] md5(byte[] buf) {
    MessageDigest md;
    byte[] enc = null;

    try {
      md = MessageDigest.getInstance("MD5");
      md.update(buf);
      enc = md.digest();
    } 
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return enc;
  }

  /**
   * AES復号(固定IV)
   * @param cypher      暗号化されたデータ
   * @param cypherSize  暗号化データの長さ
   * @param password    復号用パスワード(固定長16byte)
   * @return 復号したデータ。アルゴリズムが利用できない場合は null を返す。
   * @throws DecryptException 復号に失敗した場合
   * @throws InvalidKeyException 鍵が不正な場合
   */
  private static byte[] aesDecrypt(final byte[] cypher, final int cypherSize, final byte[] password)
      throws DecryptException, InvalidKeyException {
    byte[] result = null;
    SecretKeySpec keySpec;
    AlgorithmParameterSpec paramSpec;
    Cipher cipher;

    try {
      // AESアルゴリズムで秘密鍵機能を生成
      keySpec = new SecretKeySpec(password, 0, password.length, "AES");

      // CBCモードの初期化ベクトルを渡すための仕組み
      paramSpec = new IvParameterSpec(iv);

      // Cipherオブジェクトを取得
      cipher = Cipher.getInstance(String.format("%s/%s/%s", "AES", "CBC", "PKCS5Padding"));

      // 復号して返す
      cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
      // doFinal checks and strips the PKCS5 padding; a wrong key or altered data usually shows up
      // as BadPaddingException.
      result = cipher.doFinal(cypher, 0, cypherSize);

      // A ciphertext that decrypts to padding only, such as a single 16-byte block of pure
      // padding, yields an empty array and is reported as a failure too.
      if (result == null || result.length == 0) {
        throw new DecryptException("DCPE"); //DECRYPT_ERROR
      }
    } 
    catch (NoSuchAlgorithmException e) {
      // Lookup failures for the algorithm or padding are only logged, leaving result null.
      e.printStackTrace();
    } 
    catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } 
    catch (IllegalBlockSizeException e) {
        throw new DecryptException(e.getMessage());
    } 
    catch (BadPaddingException e) {
      throw new DecryptException(e.getMessage());
    } 
    catch (InvalidKeyException e) {
      // Rethrown unchanged so callers can tell a bad key from bad data.
      throw e;
    } 
    catch (InvalidAlgorithmParameterException e) {
      throw new DecryptException(e.getMessage());
    }
    return result;
  }

  /**
   * AES復号(IV固定)
   * @param cypher   暗号化されたデータ
   * @param password 復号用パスワード(固定長16byte)
   * @return 復号したデータ。アルゴリズムが利用できない場合は null を返す。
   * @throws DecryptException 復号に失敗した場合
   * @throws InvalidKeyException 鍵が不正な場合
   */
  public static byte[] decrypt(final byte[] cypher, final byte[] password)
      throws DecryptException, InvalidKeyException {
    // Decrypts the whole array with a key the caller supplies directly, with no Base64 step and no
    // MD5 step.
    return aesDecrypt(cypher, cypher.length, password);
  }
}
