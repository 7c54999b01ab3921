/*
 * Checks that enabling trust-all SSL on one HttpRequest leaves Commons HttpClient's globally
 * registered https Protocol untouched. A request to a closed local port must fail with
 * IOException, and afterwards the registry must return the very same Protocol object it returned
 * before.
 */
package jp.co.alvefen.http;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Test;

/**
 * HttpRequest's own socket factory for https stays with its own client.
 */
public class HttpRequestTest {

    @Test
    public void trustAllSslLeavesTheSharedHttpsProtocolAlone() throws Exception {
        Protocol shared = Protocol.getProtocol("https");
        int port;
        // Binding port 0 and closing the socket at once yields a port with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpRequest request = new HttpRequest();
        request.enableTrustAllSsl();
        try {
            request.execute(new GetMethod("https://127.0.0.1:" + port + "/"));
            fail("nothing listens on port " + port);
        } catch (IOException expected) {
            // the server is down
        }
        assertSame(shared, Protocol.getProtocol("https"));
    }
}
