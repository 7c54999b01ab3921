/*
 * Drives HttpServer end to end over a raw socket. setUp writes a .dxf of random audio keyed to
 * file 00000001 and starts the server on a free loopback port with a path prefix. Each test then
 * sends one hand-written GET and checks the status line, headers and body bytes. The inner Handler
 * reads the key field each time the server asks for it, so a test that reassigns the field before
 * its request changes the key the server gets.
 */
package jp.co.alvefen.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.co.alvefen.testutil.TestSongs;

/**
 * The local HTTP server that hands the MediaPlayer the decrypted audio of a .dxf file: the whole
 * file, byte ranges, and 404 for a file its key does not open.
 */
public class LocalServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 3 * 4096 + 1000 = 13288 bytes, so the file has four blocks, the last holding only 1000
     * bytes.
     */
    private final byte[] audio = new byte[3 * TestSongs.BLOCK_SIZE + 1000];
    private File song;
    private byte[] key = TestSongs.contentKey("00000001");
    private HttpServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same audio on every run.
        new Random(7).nextBytes(audio);
        song = folder.newFile("00000001.dxf");
        Files.write(song.toPath(), TestSongs.dxf("00000001", audio, null, key));
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new HttpServer("127.0.0.1", port, new Handler());
        // The tests request /session1/00000001.mp3, while getFilePath matches only /00000001.mp3,
        // so they rely on the server removing this prefix before it asks the handler.
        server.setPathPrefix("session1");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the port before the next setUp picks a new one.
        server.shutdown();
    }

    @Test
    public void servesTheWholeDecryptedFile() throws Exception {
        Response r = get("/session1/00000001.mp3", null);
        assertEquals("HTTP/1.1 200 OK", r.status);
        assertArrayEquals(audio, r.body);
    }

    @Test
    public void servesARangeAcrossBlocksWith206() throws Exception {
        // The range is inclusive: 4301 bytes that start in block 0 (0-4095), cover block 1
        // (4096-8191) and end in block 2. That is why the expected copy ends at the exclusive
        // index 8301.
        Response r = get("/session1/00000001.mp3", "bytes=4000-8300");
        assertEquals("HTTP/1.1 206 Partial Content", r.status);
        assertEquals("bytes 4000-8300/" + audio.length, r.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 4000, 8301), r.body);
    }

    @Test
    public void servesAnOpenRangeToTheEndWith206() throws Exception {
        Response r = get("/session1/00000001.mp3", "bytes=5000-");
        assertEquals("HTTP/1.1 206 Partial Content", r.status);
        assertEquals("bytes 5000-" + (audio.length - 1) + "/" + audio.length, r.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 5000, audio.length), r.body);
    }

    @Test
    public void servesASuffixRangeAndClampsAnEndPastTheFile() throws Exception {
        // A suffix range means the last 1000 bytes, 12288-13287, which here is exactly the fourth
        // block, since 3 * 4096 = 12288.
        Response tail = get("/session1/00000001.mp3", "bytes=-1000");
        assertEquals("HTTP/1.1 206 Partial Content", tail.status);
        assertEquals("bytes " + (audio.length - 1000) + "-" + (audio.length - 1) + "/" + audio.length,
                tail.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, audio.length - 1000, audio.length), tail.body);

        // 99999 lies past the last byte 13287, so the server must clamp the end there and send
        // 13288 - 8000 = 5288 bytes.
        Response past = get("/session1/00000001.mp3", "bytes=8000-99999");
        assertEquals("bytes 8000-" + (audio.length - 1) + "/" + audio.length, past.header("Content-Range"));
        assertEquals(String.valueOf(audio.length - 8000), past.header("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(audio, 8000, audio.length), past.body);
    }

    @Test
    public void answers404WhenTheKeyDoesNotOpenTheFile() throws Exception {
        // A key derived from another id cannot open this file's key check, so the server must
        // refuse with an empty body.
        key = TestSongs.contentKey("00000002");
        Response r = get("/session1/00000001.mp3", null);
        assertEquals("HTTP/1.1 404 Not Found", r.status);
        assertEquals(0, r.body.length);
    }

    /** The player service's part, for one file. */
    private final class Handler implements RequestHandler {
        public String getFilePath(String path) {
            // Any other path yields null.
            return path.equals("/00000001.mp3") ? song.getPath() : null;
        }

        public boolean isEncrypted(String path) {
            return true;
        }

        public byte[] getKey(String path) {
            return key;
        }

        public boolean onConnection() {
            return true;
        }

        public String getContentType() {
            return "audio/mp3";
        }

        public void onRequestStart() {
        }

        public void onRequestEnd() {
        }
    }

    private static final class Response {
        String status;
        String headers;
        byte[] body;

        /**
         * Matching is case-sensitive on "Name: " and returns the first such header line, or null
         * when none matches.
         */
        String header(String name) {
            for (String line : headers.split("\r\n")) {
                if (line.startsWith(name + ": ")) {
                    return line.substring(name.length() + 2);
                }
            }
            return null;
        }
    }

    private Response get(String path, String range) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000); // a server stuck mid-body fails the test instead of hanging it
            OutputStream out = socket.getOutputStream();
            // The request sends no Connection: close header, and the loop below reads until end of
            // stream. The test therefore depends on the server closing the connection after the
            // response; otherwise the 10-second timeout ends it with an exception.
            String request = "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                all.write(buffer, 0, n);
            }
            byte[] bytes = all.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so indexes found in the text are also
            // byte offsets. This lets end + 4 slice the binary body out of bytes.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            // A response with no blank line gives -1 here, and the substring below then throws.
            int end = text.indexOf("\r\n\r\n");
            Response r = new Response();
            r.headers = text.substring(0, end);
            r.status = r.headers.split("\r\n")[0];
            r.body = Arrays.copyOfRange(bytes, end + 4, bytes.length);
            return r;
        }
    }
}
