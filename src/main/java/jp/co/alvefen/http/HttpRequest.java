/*
 * Holds per-request settings (timeouts, basic-auth credentials, proxy, user agent, extra headers,
 * redirect policy and the https socket choice) and applies them in execute. execute builds a fresh
 * HttpClient on every call and runs the given method. Setters only change fields, so they must be
 * called before execute to take effect. The returned int is the HTTP status, and the response
 * itself stays on the method object.
 */
package jp.co.alvefen.http;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.alvefen.http.ssl.TrustAllSslSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * HTTP リクエスト/レスポンス用の共通クラス
 */
public final class HttpRequest {

  /** ソケットタイムアウト (msec) */
  private int socketTimeout;
  
  /** コネクションタイムアウト (msec) */
  private int connectionTimeout;
  
  /** ベーシック認証ユーザー名 */
  private String username;
  
  /** ベーシック認証パスワード */
  private String password;
  
  /** https で TrustAllSslSocketFactory (端末既定の証明書検証) を使う場合真 */
  private boolean trustAllSsl;

  /** プロキシホスト */
  private String proxyHost;
  
  /** プロキシポート */
  private int proxyPort;

  /** ユーザーエージェント */
  private String userAgent;
  
  /** 追加リクエストヘッダ */
  private HashMap headers;
  
  /** リダイレクト追従 */
  private boolean followRedirects;

  /**
   * コンストラクタ
   */
  public HttpRequest() {
    // Zero timeouts mean HttpClient waits without limit; null credentials and a null proxy host
    // keep basic auth and the proxy off.
    socketTimeout = 0;
    connectionTimeout = 0;
    username = null;
    password = null;
    trustAllSsl = false;
    proxyHost = null;
    proxyPort = 0;
    userAgent = null;
    headers = new HashMap();
    followRedirects = false;
  }
  
  
  /**
   * リクエストを実行してレスポンスを受け取る。
   *
   * @param method HTTP メソッドクラスオブジェクト
   * @return HTTP レスポンスコード
   * @throws IOException 通信に失敗した場合
   * @throws HttpException HTTP プロトコル上のエラーの場合
   */
  public int execute(HttpMethod method) throws HttpException, IOException {

    // HttpClientの準備    
    HttpClient client = new HttpClient();
    // The method's URI is parsed again as a java.net.URL to get the host, port and scheme for the
    // host configuration.
    URL url = new URL(method.getURI().toString());
    // The proxy needs both a host and a non-zero port; if either is missing, the request connects
    // directly.
    boolean isUseProxy = proxyHost != null && proxyPort != 0;
    boolean isUseBasicAuth = username != null && password != null;
    
    // コネクションの設定
    client.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, socketTimeout);
    client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, connectionTimeout);
    
    // ベーシック認証するかどうか判定
    if (isUseBasicAuth) {
      // Basic認証の情報を認証済みかどうかに関わらず提供する。
      client.getParams().setAuthenticationPreemptive(true);
      
      UsernamePasswordCredentials cred = new UsernamePasswordCredentials(username, password);
      // A null host, port -1 and a null realm match any host, port and realm, so the credentials
      // are offered to whichever server asks.
      AuthScope auth = new AuthScope(null, -1, null);
      client.getState().setCredentials(auth, cred);
      method.setDoAuthentication(true);
    }

    // リクエスト先の設定。プロキシか否かで変化する。
    if (isUseProxy) {
      client.getHostConfiguration().setProxy(proxyHost, proxyPort);
    } else {
      // url.getPort() is -1 when the URL has no explicit port, letting HttpClient use the scheme's
      // default port.
      client.getHostConfiguration().setHost(url.getHost(), url.getPort(), url.getProtocol());
    }
    
    // https で専用のソケット・ファクトリを使うかどうか判定 (このクライアントだけに設定する)
    if ("https".equals(url.getProtocol()) && trustAllSsl) {
      // Replaces the host set above so that https connections go through TrustAllSslSocketFactory,
      // with 443 as the port used when the URL gives none.
      client.getHostConfiguration().setHost(url.getHost(), url.getPort(), new Protocol("https",
        (ProtocolSocketFactory) new TrustAllSslSocketFactory(), 443));
    }
    
    // ヘッダ関係設定
    Set<Entry<String, String>> entries = headers.entrySet();
    // Extra headers are applied before User-Agent, so a User-Agent added through addHeader is
    // overwritten when userAgent is set; setRequestHeader replaces the value rather than adding a
    // second one.
    for (Iterator<Entry<String, String>> i = entries.iterator(); i.hasNext();) {
      Entry<String, String> entry = i.next();
      method.setRequestHeader(entry.getKey(), (String)entry.getValue());
    }
    if (userAgent != null) {
      method.setRequestHeader("User-Agent", userAgent);
    }
    
    // リダイレクト追従
    method.setFollowRedirects(followRedirects);
    
    // 送信
    int status = client.executeMethod(method);

    return status;
  }

  /**
   * Sets the read timeout to 15000 ms, replacing the default of 0.
   */
  public void setDefaultSocketTimeout() {
    socketTimeout = 15 * 1000;
  }
  
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }
  
  /**
   * Headers are kept in a map, so adding the same name twice keeps only the last value.
   */
  public void addHeader(String name, String value) {
    headers.put(name, value);
  }
  
  public void setDefaultConnectionTimeout() {
    // A non-zero connect timeout also makes TrustAllSslSocketFactory connect through
    // ControllerThreadSocketFactory.
    connectionTimeout = 15 * 1000;
  }

  public void enableTrustAllSsl() {
    trustAllSsl = true;
  }


}
