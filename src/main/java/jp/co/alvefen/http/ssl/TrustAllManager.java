package jp.co.alvefen.http.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * X509 トラストマネージャー。
 * すべての証明書を信頼することにする。
 *
 */
public final class TrustAllManager implements X509TrustManager {

  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }

  public void checkClientTrusted(X509Certificate[] c, String a) {
    // すべて信頼する
  }

  public void checkServerTrusted(X509Certificate[] c, String b) {
    // すべて信頼する
  }
}
