package jp.co.alvefen.android.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.service.music.DownloadService;
import jp.co.alvefen.android.service.music.DownloadServiceStub;
import jp.co.alvefen.android.service.music.IDownloadService;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.http.ssl.TrustAllSslSocketFactory;
import jp.co.alvefen.stubs.StoreServers;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.TestSongs;

/**
 * A store link nbigp://CP000001/&lt;cid&gt;/&lt;playId&gt;/&lt;appId&gt; opens the downloaded-songs list,
 * which registers the song, fetches its details and has DownloadService download it and ask for
 * its key; the list shows each song by its status. The store's servers are the stand-ins of
 * stubs/ over a catalogue folder; the licence stand-in always refuses.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS serves the licence stand-in in this JVM
public class DownloadTest {

    /** A download queue that only records, in place of DownloadService. */
    static final class Queue extends DownloadServiceStub {
        final List<String> enqueued = new ArrayList<String>();
        boolean queued = true;

        public void stop() {
        }

        public void enqueue(String id) {
            enqueued.add(id);
        }

        public boolean isQueued(String id) {
            return queued;
        }
    }

    private DRMPlayerApplication app;
    private StoreServers servers;
    private IDownloadService downloads;
    private byte[] song;
    private SQLiteDatabase db;
    private final Queue queue = new Queue();

    @Before
    public void setUp() throws Exception {
        app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.bind(app, MediaPlayerService.class, null);
        AppHost.bind(app, DownloadService.class, null);
        downloads = app.getDownloadService();
        db = TestSongs.db(app);
        File catalogue = Files.createTempDirectory("catalogue").toFile();
        song = TestSongs.dxf("C1", new byte[50000], null, TestSongs.contentKey("C1"));
        Files.write(new File(catalogue, "C1.dxf").toPath(), song);
        Files.write(new File(catalogue, "C1.json").toPath(),
                "{\"content-name\":\"Blue Song\",\"artist-name\":\"Singer\",\"album-name\":\"Record\"}"
                        .getBytes(StandardCharsets.UTF_8));
        servers = StoreServers.start(catalogue);
        // The licence stand-in's key is self-signed and in the trust store it names; this factory reads it.
        Protocol.registerProtocol("https",
                new Protocol("https", (ProtocolSocketFactory) new TrustAllSslSocketFactory(), 443));
    }

    @After
    public void tearDown() throws Exception {
        downloads.stop();
        AppHost.destroyServices();
        servers.stop();
        Protocol.unregisterProtocol("https");
        db.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private DownloadedMusicPlayList open(Intent intent) throws InterruptedException {
        DownloadedMusicPlayList list = Robolectric.buildActivity(DownloadedMusicPlayList.class, intent).setup().get();
        await(() -> list.adapter != null);
        return list;
    }

    private DownloadedMusicPlayList openLink(String cid) throws InterruptedException {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse("nbigp://CP000001/" + cid + "/PLAY1/APP1"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private static View row(DownloadedMusicPlayList list, int position) {
        ListView view = list.getListView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view.getChildAt(position);
    }

    /** Which of the five layouts a row shows: "download", "play", or its message. */
    private static String layout(View row) {
        if (row.findViewWithTag("progressbar") != null) {
            return "download";
        }
        if (row.findViewWithTag("prmessage") != null) {
            return "play";
        }
        return ((TextView) row.findViewWithTag("message")).getText().toString();
    }

    private static String title(View row) {
        return ((TextView) row.findViewWithTag("songname")).getText().toString();
    }

    private String addRow(String title, int status, long registered) {
        String id = String.format("%08d", registered);
        ContentValues cv = new ContentValues();
        cv.put("FILE_ID", id);
        cv.put("STATUS", status);
        cv.put("UID", "APP1");
        cv.put("PRODUCT_ID", "CID" + registered);
        cv.put("LICENSE_ID", "PLAY1");
        cv.put("PRODUCT_NAME", title);
        cv.put("ARTIST_NAME", "Singer");
        cv.put("REGISTERED_DATE", registered);
        db.insertOrThrow("T_DOWNLOAD_PRODUCT", null, cv);
        return id;
    }

    private DownloadProduct product(String fileId) {
        return new MusicDatabase(db).findProduct(fileId);
    }

    /** The messages of the alert dialogs shown so far. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setStatus(String fileId, int status) {
        DownloadProduct p = product(fileId);
        p.setStatus(status);
        new MusicDatabase(db).updateStatus(p);
    }

    private void send(String action, String fileId, int progress) {
        app.sendBroadcast(new Intent("jp.co.alvefen.android.download." + action).putExtra("extraFileId", fileId)
                .putExtra("extraProgress", progress));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkRegistersTheSongClosesOlderListsFetchesDetailsAndEnqueues() throws Exception {
        DownloadedMusicPlayList older = open(new Intent(app, DownloadedMusicPlayList.class));

        app.downloadService = queue;
        DownloadedMusicPlayList list = openLink("C1");
        await(() -> !queue.enqueued.isEmpty());

        assertTrue(older.isFinishing());
        assertFalse(list.isFinishing());
        DownloadProduct p = product(queue.enqueued.get(0));
        assertEquals("C1", p.getArtist());
        assertEquals("PLAY1", p.getAlbum());
        assertEquals("APP1", p.getTitle());
        assertEquals(Arrays.asList("Blue Song", "Singer", "Record"),
                Arrays.asList(p.getSongTitle(), p.getArtistName(), p.getAlbumName()));
        assertTrue(servers.requests.contains("GET /servlet/drm/meta?cid=C1"));
        View row = row(list, 0);
        assertEquals("Blue Song", title(row));
        assertEquals(app.getString(R.string.waiting_download), layout(row));
    }

    @Test
    public void unknownCidRemovesTheRowAndSaysTheDetailsCouldNotBeFetched() throws Exception {
        app.downloadService = queue;
        DownloadedMusicPlayList list = openLink("NOPE");
        String error = app.getString(R.string.contents_info_download_error);
        await(() -> messages().contains(error));

        assertTrue(queue.enqueued.isEmpty());
        row(list, 0);
        assertEquals(0, list.adapter.getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "T_DOWNLOAD_PRODUCT"));
        assertTrue(servers.requests.contains("GET /servlet/drm/meta?cid=NOPE"));
    }

    @Test
    public void unwritableStorageMarksTheRowFailed() throws Exception {
        app.downloadService = queue;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        DownloadedMusicPlayList list = openLink("C1");

        assertEquals(Arrays.asList(app.getString(R.string.cannot_use_sdcard)), messages());
        assertEquals(app.getString(R.string.download_error), layout(row(list, 0)));
        assertTrue(DownloadProduct.isNegative(((DownloadProduct) list.adapter.getItem(0)).getStatus()));
        assertTrue(queue.enqueued.isEmpty());
        assertTrue(servers.requests.isEmpty());
    }

    @Test
    public void downloadFetchesTheFileThenTheRefusedKeyShowsTheErrorAndNotifies() throws Exception {
        DownloadedMusicPlayList list = openLink("C1");
        String fileId = ((DownloadProduct) list.adapter.getItem(0)).getFileId();
        await(() -> DownloadProduct.isNegative(product(fileId).getStatus()) && notifications().length == 1);

        assertArrayEquals(song, Files.readAllBytes(new File(DRMPlayerApplication.downloadDirectory, fileId + ".dxf").toPath()));
        assertEquals(song.length, product(fileId).getDownloadedSize());
        assertTrue(servers.requests.contains("POST /api/v1/user/right"));
        assertEquals(app.getString(R.string.download_error), layout(row(list, 0)));

        // The notification opens the list, which shows why.
        Intent opened = shadowOf(notifications()[0].contentIntent).getSavedIntent();
        String message = app.getString(R.string.contents_expired, "Blue Song");
        assertEquals(message, opened.getStringExtra("extraErrorMessage"));
        open(opened);
        assertTrue(messages().contains(message));
    }

    private Notification[] notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void listShowsNewestFirstWithOneLayoutPerStatus() throws Exception {
        app.downloadService = queue;
        addRow("Failed", 0x80000001, 1);
        addRow("Played", 4, 2);
        addRow("Key", 3, 3);
        addRow("Loading", 1, 4);
        addRow("Waiting", 0, 5);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));

        String[] titles = { "Waiting", "Loading", "Key", "Played", "Failed" };
        String[] layouts = { app.getString(R.string.waiting_download), "download",
                app.getString(R.string.confirming_contentskey), "play", app.getString(R.string.download_error) };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(row(list, i)));
            assertEquals(layouts[i], layout(row(list, i)));
        }
    }

    @Test
    public void downloadEventsRedrawTheRowWithItsProgress() throws Exception {
        app.downloadService = queue;
        String id = addRow("Waiting", 0, 1);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));

        // As ContentDownloadThread does: status 1, start, progress; then status 3 and contentkey.
        setStatus(id, 1);
        send("start", id, 0);
        assertEquals("download", layout(row(list, 0)));
        send("progress", id, 60);
        View row = list.getListView().getChildAt(0);
        assertEquals(60, ((ProgressBar) row.findViewWithTag("progressbar")).getProgress());

        setStatus(id, 3);
        send("contentkey", id, 0);
        assertEquals(app.getString(R.string.confirming_contentskey), layout(row(list, 0)));
    }

    @Test
    public void loadingMarksHalfDoneRowsNoLongerQueuedAsFailed() throws Exception {
        queue.queued = false;
        app.downloadService = queue;
        String stalled = addRow("Stalled", 1, 1);
        String played = addRow("Played", 4, 2);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));

        assertTrue(DownloadProduct.isNegative(product(stalled).getStatus()));
        assertEquals(4, product(played).getStatus());
        assertEquals(app.getString(R.string.download_error), layout(row(list, 1)));
    }

    @Test
    public void tapPlaysThePlayableSongsFromThatRow() throws Exception {
        addRow("Old", 4, 1);
        addRow("Failed", 0x80000000, 2);
        String newest = addRow("New", 4, 3);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));

        list.getListView().performItemClick(row(list, 2), 2, 2);

        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new String[] { newest, "00000001" }, play.getStringArrayExtra("extraPlayList"));
        assertEquals(1, play.getIntExtra("extraPlayListIndex", -1));
    }

    @Test
    public void tapOnAFailedRowRetriesTheDownload() throws Exception {
        app.downloadService = queue;
        String id = addRow("Failed", 0x80000001, 1);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));

        list.getListView().performItemClick(row(list, 0), 0, 0);

        assertEquals(0, product(id).getStatus());
        assertEquals(Arrays.asList(id), queue.enqueued);
        assertEquals(app.getString(R.string.waiting_download), layout(row(list, 0)));
    }

    private AdapterContextMenuInfo longPress(DownloadedMusicPlayList list, int position, ContextMenuBuilder menu) {
        AdapterContextMenuInfo info = new AdapterContextMenuInfo(row(list, position), position, position);
        list.onCreateContextMenu(menu, list.getListView(), info);
        return info;
    }

    @Test
    public void longPressOnAFailedRowOffersDeleteOrTheLandingPage() throws Exception {
        app.downloadService = queue;
        String id = addRow("Failed", 0x80000001, 1);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));
        ContextMenuBuilder menu = new ContextMenuBuilder(list);

        longPress(list, 0, menu);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, menu.size());
        assertEquals(Arrays.asList(app.getString(R.string.delete), app.getString(R.string.re_download)),
                Arrays.asList(shadowOf(choices).getItems()).stream().map(Object::toString).toList());
        shadowOf(choices).clickOnItem(1);
        Intent landing = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://music.example/servlet/drm/landing?x=CID1", landing.getDataString());

        longPress(list, 0, menu);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        assertNull(product(id));
        assertEquals(0, list.adapter.getCount());
    }

    @Test
    public void contextMenuOfAPlayableRowPlaysSetsARingtoneAndDeletes() throws Exception {
        String id = addRow("Played", 4, 1);
        DownloadedMusicPlayList list = open(new Intent(app, DownloadedMusicPlayList.class));
        ContextMenuBuilder menu = new ContextMenuBuilder(list);

        longPress(list, 0, menu);
        assertEquals(3, menu.size());
        assertEquals(app.getString(R.string.play), menu.getItem(0).getTitle().toString());
        list.onContextItemSelected(menu.getItem(0));
        assertEquals(MediaPlayerActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.onContextItemSelected(menu.getItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(id, new MusicDatabase(db).getRingerSms().getPath());
        assertEquals(app.getString(R.string.message_set_sms_ringtone), ShadowToast.getTextOfLatestToast());

        list.onContextItemSelected(menu.getItem(2));
        confirm();
        assertNull(product(id));
        assertEquals(app.getString(R.string.message_deleted_song), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.adapter.getCount());
    }
}
