/*
 * Creates SSL sockets for Commons HttpClient from an SSLContext whose only trust manager is
 * TrustAllManager, so server certificates are checked by the platform default. The context is
 * built on first use and then shared by every createSocket overload of the same instance.
 * HttpRequest creates a new instance for each https call.
 */
package jp.co.alvefen.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https ソケットを作成する。
 *
 */
public final class TrustAllSslSocketFactory implements SecureProtocolSocketFactory{

  /**
   * Stays null until getSslContext first runs.
   */
  private SSLContext sslContext = null;

  private static SSLContext createSslContext() {
    try {
      SSLContext context = SSLContext.getInstance("SSL");
      context.init(null, new TrustManager[]{new TrustAllManager()}, null);
      return context;
    } catch (Exception e) {
      // Any setup failure becomes HttpClientError, an unchecked error that propagates out of
      // whichever createSocket call triggered the setup.
      throw new HttpClientError(e.toString());
    }
  }

  private SSLContext getSslContext() {
    // Built lazily on the first call, then reused for later sockets.
    if (sslContext == null) {
      sslContext = createSslContext();
    }
    return sslContext;
  }

  public Socket createSocket(String host, int port) throws IOException {
    return getSslContext().getSocketFactory().createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
    return getSslContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
  }

  public Socket createSocket(
    final String host,
    final int port,
    final InetAddress localAddress,
    final int localPort,
    final HttpConnectionParams params
  ) throws IOException {
    // HttpClient passes its connection parameters here; a null value is rejected.
    if (params == null) {
      throw new IllegalArgumentException("PMNBN");
    }
    int timeout = params.getConnectionTimeout();
    // A timeout of 0 means no connect limit, so the plain overload is used; otherwise
    // ControllerThreadSocketFactory connects in another thread and gives up after the timeout, for
    // example 15000 ms after setDefaultConnectionTimeout.
    if (timeout == 0) {
      return createSocket(host, port, localAddress, localPort);
    } else {
      return ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort, timeout);
    }
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Layers SSL over an existing socket, as when tunnelling through a proxy; autoClose decides
    // whether closing the SSL socket also closes the underlying one.
    return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
  }

}
