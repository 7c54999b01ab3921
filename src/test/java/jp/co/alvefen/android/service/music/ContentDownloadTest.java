/*
 * Runs ContentDownloadThread synchronously on the test thread against local servers that
 * StoreServers starts from a temporary catalogue folder. Each test checks the request lines the
 * servers recorded, the file written under DRMPlayerApplication.downloadDirectory, and the product
 * status in MusicDatabase. It also checks the last broadcast and the ids passed to the thread's
 * finish callback. The last test checks that destroying DownloadService ends its own download
 * thread.
 */
package jp.co.alvefen.android.service.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.http.ssl.TrustAllSslSocketFactory;
import jp.co.alvefen.stubs.StoreServers;
import jp.co.alvefen.testutil.TestSongs;

/**
 * ContentDownloadThread against the store's stand-ins (stubs/): resuming with Range, and the
 * error code that each failure sends with download.faliure (-1 refused, -2 no connection or a
 * short download, -3 no row or database); and DownloadService's thread.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS serves the licence stand-in in this JVM
public class ContentDownloadTest {

    private Application app;
    private SQLiteDatabase db;
    private MusicDatabase music;
    private StoreServers servers;
    private byte[] song;
    /**
     * Collects the file id the thread passes to its finish callback; every run adds exactly one
     * entry, whether it succeeds or fails.
     */
    private final List<String> finished = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = TestSongs.db(app);
        music = new MusicDatabase(db);
        File catalogue = Files.createTempDirectory("catalogue").toFile();
        // C1 is 30000 zero bytes packed by TestSongs.dxf with C1's content key, and is saved as
        // C1.dxf so the servers can serve it.
        song = TestSongs.dxf("C1", new byte[30000], null, TestSongs.contentKey("C1"));
        Files.write(new File(catalogue, "C1.dxf").toPath(), song);
        servers = StoreServers.start(catalogue);
        // Registers the https scheme for commons-httpclient with TrustAllSslSocketFactory on port
        // 443 so the client can reach the local servers; tearDown unregisters it.
        Protocol.registerProtocol("https",
                new Protocol("https", (ProtocolSocketFactory) new TrustAllSslSocketFactory(), 443));
    }

    @After
    public void tearDown() {
        servers.stop();
        Protocol.unregisterProtocol("https");
        db.close();
    }

    private String download(String cid) {
        // Inserts a product with token APP1, the given content id, an empty third value and
        // licence PLAY1, then runs the thread to completion.
        String fileId = music.insertDownloadProduct("APP1", cid, "", "PLAY1");
        new ContentDownloadThread(app, fileId, finished::add).run();
        return fileId;
    }

    /**
     * The failure broadcast must be the last one sent; a missing error code extra reads as 0,
     * which matches none of the codes tested.
     */
    private int errorCode() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent failure = sent.get(sent.size() - 1);
        assertEquals("jp.co.alvefen.android.download.faliure", failure.getAction());
        return failure.getIntExtra("extraErrorCode", 0);
    }

    @Test
    public void resumeAsksForTheRestAndTheRefusedKeyFailsWithMinusOne() throws Exception {
        // The product is set up as a half-finished download: total size known, 1000 bytes counted
        // and the first 1000 bytes already on disk.
        String fileId = music.insertDownloadProduct("APP1", "C1", "", "PLAY1");
        DownloadProduct p = music.findProduct(fileId);
        p.setTotalSize(song.length);
        p.addDownloadedSize(1000);
        music.updateFileSizes(p);
        File file = new File(DRMPlayerApplication.downloadDirectory, fileId + ".dxf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(song, 1000));

        new ContentDownloadThread(app, fileId, finished::add).run();

        // The thread must ask only for the missing bytes, from 1000 to the last index (song.length
        // - 1), along with licence, content id and token.
        assertEquals("GET /servlet/drm/download/C1.dxf?lic=PLAY1&cid=C1&token=APP1 bytes=1000-"
                + (song.length - 1), servers.requests.get(0));
        // The resumed bytes are appended to the partial file, which ends up identical to the
        // served content.
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals("POST /api/v1/user/right", servers.requests.get(1));
        assertEquals(0x80000003, music.findProduct(fileId).getStatus());
        // The content downloaded in full, yet the key request that followed was refused, so the
        // code is -1.
        assertEquals(-1, errorCode());
        assertEquals(Arrays.asList(fileId), finished);
    }

    @Test
    public void unknownContentIsRefusedWithMinusOneBeforeAnyKeyRequest() {
        // C9 is not in the catalogue, so the single content request is refused and no key request
        // follows.
        String fileId = download("C9");

        assertEquals(1, servers.requests.size());
        assertTrue(DownloadProduct.isNegative(music.findProduct(fileId).getStatus()));
        assertEquals(-1, errorCode());
        assertEquals(Arrays.asList(fileId), finished);
    }

    @Test
    public void downloadShortOfItsSizeFailsWithMinusTwoBeforeAnyKeyRequest() {
        String fileId = music.insertDownloadProduct("APP1", "C1", "", "PLAY1");
        DownloadProduct p = music.findProduct(fileId);
        // The expected total is 1000 bytes more than the server sends, so the download ends short
        // and fails with -2 before any key request.
        p.setTotalSize(song.length + 1000);
        music.updateFileSizes(p);

        new ContentDownloadThread(app, fileId, finished::add).run();

        assertEquals(1, servers.requests.size());
        assertEquals(0x80000001, music.findProduct(fileId).getStatus());
        assertEquals(-2, errorCode());
        assertEquals(Arrays.asList(fileId), finished);
    }

    @Test
    public void missingRowOrDatabaseFailsWithMinusThreeAndTheThreadStillEnds() throws Exception {
        // No row exists for this id, which fails with -3.
        new ContentDownloadThread(app, "99999999", finished::add).run();
        assertEquals(-3, errorCode());

        db.close();
        File dbFile = app.getDatabasePath("DRMPlayer");
        dbFile.delete();
        // Replacing the database file with a folder makes opening it fail, which is also reported
        // as -3.
        dbFile.mkdirs(); // a folder where the database file should be: it cannot be opened
        new ContentDownloadThread(app, "99999999", finished::add).run();
        assertEquals(-3, errorCode());
        // The finish callback still runs once per thread on both failures.
        assertEquals(Arrays.asList("99999999", "99999999"), finished);
        dbFile.delete();
        // The database file is restored and reopened so that tearDown's close and later tests have
        // a database.
        db = TestSongs.db(app);
    }

    @Test
    public void destroyedServiceEndsItsDownloadThread() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // Creating the service starts its downloadThread; after destroy it must end within the
        // 5000 ms join.
        Thread thread = service.get().downloadThread;
        service.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void noServerFailsWithMinusTwo() {
        // With the servers stopped the connection fails: the status is negative, no bytes are
        // written and the code is -2; File.length gives 0 when the file is missing.
        servers.stop();
        String fileId = download("C1");

        assertTrue(DownloadProduct.isNegative(music.findProduct(fileId).getStatus()));
        assertFalse(new File(DRMPlayerApplication.downloadDirectory, fileId + ".dxf").length() > 0);
        assertEquals(-2, errorCode());
    }
}
