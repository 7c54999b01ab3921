/*
 * Accepts TCP connections on one bound server socket and starts a new ClientHandler thread for
 * each, passing the shared RequestHandler and the current context path. The constructor binds, run
 * loops on accept until running is cleared or accept fails, and shutdown closes the socket from
 * another thread and waits for run to end.
 */
package jp.co.alvefen.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class HttpServer extends Thread {
  
  private int port = 0; // サーバ Port
  private ServerSocket serversocket = null; // ServerSocket
  private boolean running = false; // サーバ動作中か ?
  private RequestHandler handler = null; // GUI で処理を行うためのインターフェース
  private String path_prefix = null; // コンテクスト・パス

  /**
   * HTTP サーバ・コンストラクタ <br>
   * クライアント要求はそれぞれ別のスレッドで処理する <br>
   * port を 0 にセットすることでオート・ポートになる <br>
   * 
   * @param host_
   * @param port_
   * @param handler_
   */
  public HttpServer(String host_, int port_, RequestHandler handler_) throws IOException {

    port = port_;
    // インターフェースを設定
    handler = handler_;

    // A null host listens on every address; a port of 0 lets the system pick one.
    if (null != host_) {
      // 指定されたアドレスにバインドする
      InetSocketAddress socket_address = new InetSocketAddress(InetAddress.getByName(host_), port);
      serversocket = new ServerSocket();
      try {
        serversocket.bind(socket_address);
      } catch (IOException ex) {
        // A failed bind closes the unbound socket before the error reaches the caller.
        serversocket.close(); // バインドできなかったソケットを閉じる
        throw ex;
      }
    } else {
      // すべてのアドレスで待ち受ける
      serversocket = new ServerSocket(port);
    }
    running = true;
  }

  /**
   * サーバの停止 <br>
   * 
   * @throws IOException
   */
  public final void shutdown() throws IOException {

    // Closing the socket makes a blocked accept throw, which ends the loop; join then waits for
    // run, so shutdown must not be called from the server thread itself.
    running = false;
    serversocket.close(); // サービス・ソケットを閉じる
    try {
      join();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    return;
  }

  /**
   * Read at each accept, so a new prefix applies only to connections accepted afterwards.
   */
  public final void setPathPrefix(String value_) {
    path_prefix = value_;
  }

  /**
   * Runnable overridden <br>
   * クライアント要求の待ち受け <br>
   */
  @Override
  public final void run() {

    while (running) {
      try {
        Socket client_socket = serversocket.accept();
        InetAddress inetaddress = client_socket.getInetAddress(); // ユーザの Address 取得
        String host_address = inetaddress.getHostAddress(); // ユーザの IP 取得
        // 接続を通知する
        handler.onConnection();
        // スレッドの実行
        new ClientHandler(client_socket, handler, path_prefix).start();
      } catch (IOException ex) {
        running = false;
      }
    }
    running = false; // サーバの完了
  }
}
