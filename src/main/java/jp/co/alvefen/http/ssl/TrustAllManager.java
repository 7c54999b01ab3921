/*
 * An X509TrustManager that hands every check to the platform's default trust manager, obtained
 * once in the constructor. Certificate chains are accepted or rejected exactly as that manager
 * decides, and its accepted issuers are returned as they are.
 */
package jp.co.alvefen.http.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 トラストマネージャー。
 * 証明書は端末既定のトラストマネージャーで検証する。
 *
 */
public final class TrustAllManager implements X509TrustManager {

  private final X509TrustManager platformManager;

  public TrustAllManager() throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory load the system's default trust anchors.
    factory.init((KeyStore) null);
    // The first trust manager returned is taken as the X509 one; if it is not one, the cast throws
    // ClassCastException.
    platformManager = (X509TrustManager) factory.getTrustManagers()[0];
  }

  public X509Certificate[] getAcceptedIssuers() {
    return platformManager.getAcceptedIssuers();
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // 端末既定の検証に任せる
    platformManager.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // 端末既定の検証に任せる
    platformManager.checkServerTrusted(chain, authType);
  }
}
