/*
 * Exercises the library screens under Robolectric: the all-songs, artist and album lists, their
 * tap and long-press menus, deletion, finished-download updates and the options menus. Each test
 * seeds songs through TestSongs into the writable DRMPlayerDatabase opened in setUp, builds the
 * shared caches by creating SongListUpdateService where a screen needs them, then builds
 * activities and lays out their ListViews so rows exist for clicks. Player and ringer services on
 * the application are reflection proxies, and the ringer proxy counts reloadRinger calls.
 * Broadcast effects reach the caches only once runSongListUpdate replays the recorded service
 * start, so tests call it before reading artistNames, albumKeys or albumMap.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.service.music.MediaPlayerController;
import jp.co.alvefen.android.service.music.RingerServiceInterface;
import jp.co.alvefen.android.service.music.SongListUpdateService;
import jp.co.alvefen.testutil.TestSongs;

/** The library lists: songs, artists, albums, their menus and the caches behind them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The Robolectric application cast to DRMPlayerApplication; setUp swaps its player and ringer
     * services, and tests read its artistNames, albumKeys and albumMap caches.
     */
    private DRMPlayerApplication app;
    private MusicDatabase music;
    /**
     * One writable handle shared by MusicDatabase and the raw queries in ringerFile and count;
     * tearDown closes it.
     */
    private SQLiteDatabase db;
    /**
     * Counts reloadRinger calls on the ringer proxy: the call-ringtone test expects 1, the
     * mail-ringtone test 0.
     */
    private int ringerStarts;
    /**
     * Counter behind song ids; each song() call takes the next value, so ids do not repeat within
     * a test.
     */
    private int songs;

    @Before
    public void setUp() {
        app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        idle(); // the application's own bindings settle first
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with an available player; songTapWithoutStorageOrPlayerShowsWhy replaces it with
        // player(false) partway through.
        app.mediaPlayerService = player(true);
        app.ringerService = (RingerServiceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RingerServiceInterface.class}, (p, m, a) -> {
                    if (m.getName().equals("reloadRinger")) ringerStarts++;
                    // Only boolean methods get a value (false); every other method, void ones
                    // included, returns null.
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        db = new DRMPlayerDatabase(app).getWritableDatabase();
        music = new MusicDatabase(db);
    }

    @After
    public void tearDown() {
        // A fresh handle is opened by setUp, so closing here keeps handles from piling up across
        // tests.
        db.close();
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted callbacks, dialogs and
        // broadcasts take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player service, answering isServerStarted() (= player available) with the given value. */
    private static MediaPlayerController player(boolean available) {
        return (MediaPlayerController) Proxy.newProxyInstance(LibraryTest.class.getClassLoader(),
                new Class[] {MediaPlayerController.class}, (p, m, a) -> {
                    Class<?> t = m.getReturnType();
                    // boolean returns carry the availability flag, int returns 0, and everything
                    // else null.
                    return t == boolean.class ? (Object) available : t == int.class ? (Object) 0 : null;
                });
    }

    /** A complete song (licensed row and .dxf file); returns its file id. */
    private String song(String title, String artist, String album) {
        // Ids are 500 plus the counter, zero-padded to eight digits: the first song is 00000500,
        // the second 00000501. Each gets sixteen bytes of content and no cover.
        return TestSongs.addSong(app, String.format("%08d", 500 + songs++), title, artist, album, new byte[16], null).getFileId();
    }

    /** The caches as the app builds them (SongListUpdateService.onCreate). */
    private void buildCaches() {
        // Only create() runs, so the caches come from onCreate alone and no start command is
        // delivered.
        Robolectric.buildService(SongListUpdateService.class).create();
    }

    /** Hands the service start that SongListUpdateReceiver recorded to the service. */
    private void runSongListUpdate() {
        Intent started = shadowOf(app).getNextStartedService(); // the app's bindings come first
        // Skips starts recorded for other services until the SongListUpdateService intent turns
        // up; if none was recorded, getNextStartedService yields null and the test fails here.
        while (!SongListUpdateService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Building with the recorded intent passes its extras to the service; one start command
        // follows with flags 0 and start id 1, and idle lets the updates it posts run.
        Robolectric.buildService(SongListUpdateService.class, started).create().startCommand(0, 1);
        idle();
    }

    private static ListView list(Activity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        // Robolectric does not lay views out by itself; an exact 480x800 measure and layout
        // creates the child views that longPress reaches through getChildAt.
        lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    private static String text(ListView lv, int row, int viewId) {
        // Asks the adapter for a fresh row view instead of reading a laid-out child, so rows below
        // the visible area can be read too.
        View v = lv.getAdapter().getView(row, null, lv);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    private static void longPress(ListView lv, int row) {
        // Child index equals row index only while the list sits at the top, as it does right after
        // list().
        lv.getChildAt(row).performLongClick();
        idle();
    }

    private static void choose(int item) {
        // Answers the most recently shown dialog, so a submenu opened by one choice is answered by
        // the next choose call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private String ringerFile(String type) {
        // Reads FILE_ID from the first row of the ringer type: RingerVoice for calls, RingerMail
        // for mail.
        Cursor c = db.rawQuery("SELECT FILE_ID FROM T_RINGER WHERE RINGER_TYPE=?", new String[] {type});
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    private int count(String table, String fileId) {
        // The table name is concatenated because SQL parameters cannot stand for identifiers; the
        // file id is bound. The result is the number of matching rows.
        Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE FILE_ID=?", new String[] {fileId});
        int n = c.getCount();
        c.close();
        return n;
    }

    // ---- job 1: songs tab ----

    @Test
    public void songsTabListsCompleteSongsByReadingWithUnknownNames() throws Exception {
        String beta = song("Beta", "Artist", "Album");
        String alpha = song("alpha", null, null);
        music.insertDownloadProduct("uid", "pid", "Aardvark", "lic"); // not complete: hidden
        // setup() carries the activity through create, start and resume, so the list is filled
        // before it is measured.
        ListView lv = list(Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get(), R.id.listView1);

        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("alpha", text(lv, 0, R.id.tvPrimary)); // "alpha" < "beta" by reading, not by code
        assertEquals(str(R.string.unkown_artist), text(lv, 0, R.id.tvSecondary));
        assertEquals(str(R.string.unknownPR), text(lv, 0, R.id.tvPublicRelations));
        assertEquals("Beta", text(lv, 1, R.id.tvPrimary));
        assertEquals("Artist", text(lv, 1, R.id.tvSecondary));
        assertEquals("Album", text(lv, 1, R.id.tvPublicRelations));

        Activity a = (Activity) lv.getContext();
        // Position 1 is Beta; the intent carries the whole list in display order together with the
        // tapped index.
        lv.performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new String[] {alpha, beta}, play.getStringArrayExtra("extraPlayList"));
        assertEquals(1, play.getIntExtra("extraPlayListIndex", -1));
    }

    @Test
    public void songTapWithoutStorageOrPlayerShowsWhy() throws Exception {
        song("One", "A", "B");
        Activity a = Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get();
        ListView lv = list(a, R.id.listView1);

        // Storage mounted but player unavailable: the player message is shown.
        app.mediaPlayerService = player(false);
        lv.performItemClick(null, 0, 0);
        assertEquals(str(R.string.other_application_use_media_player), dialogMessage());

        // With storage removed the storage message appears even though the player is still
        // unavailable; neither tap starts an activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        lv.performItemClick(null, 0, 0);
        assertEquals(str(R.string.cannot_use_sdcard), dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---- job 2: song context menu ----

    @Test
    public void contextMenuOffersRingtoneOutsideRestrictedMode() throws Exception {
        song("One", "A", "B");
        ListView lv = list(Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get(), R.id.listView1);
        longPress(lv, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Four entries outside restricted mode: index 1 adds to a playlist, 2 sets a ringtone and
        // 3 deletes, as the later tests use them.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        assertEquals(str(R.string.set_ringtone), menu.getListView().getAdapter().getItem(2).toString());
    }

    @Test
    public void callRingtoneIsStoredAndReloaded() throws Exception {
        String id = song("One", "A", "B");
        ListView lv = list(Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get(), R.id.listView1);
        longPress(lv, 0);
        choose(2); // set ringtone
        choose(0); // call

        // The call ringtone is stored under RingerVoice and causes exactly one reloadRinger.
        assertEquals(id, ringerFile("RingerVoice"));
        assertEquals(str(R.string.message_set_call_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ringerStarts);
    }

    @Test
    public void albumSongMailRingtoneIsStoredWithoutReload() throws Exception {
        String id = song("One", "A", "B");
        // The album key is the album name, a dot, then the artist, the same form albumMap uses,
        // here B.A.
        Intent open = new Intent(app, AlbumSongsActivity.class).putExtra("extraAlbumName", "B")
                .putExtra("extraArtistName", "A").putExtra("extraAlbumKeyName", "B.A");
        // The album songs screen reads the caches, so they are built before the activity.
        buildCaches();
        ListView lv = list(Robolectric.buildActivity(AlbumSongsActivity.class, open).setup().get(), R.id.listAlbumSongs);
        longPress(lv, 0);
        choose(2);
        choose(2); // mail

        assertEquals(id, ringerFile("RingerMail"));
        assertEquals(str(R.string.message_set_e_mail_ringtone), ShadowToast.getTextOfLatestToast());
        // The mail ringtone is stored, but unlike the call ringtone it triggers no reloadRinger.
        assertEquals(0, ringerStarts);
    }

    @Test
    public void addToPlaylistNeedsAPlaylist() throws Exception {
        String id = song("One", "A", "B");
        ListView lv = list(Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get(), R.id.listView1);
        longPress(lv, 0);
        // With no playlist yet, choosing add-to-playlist only shows a toast.
        choose(1);
        assertEquals(str(R.string.create_playlist_require), ShadowToast.getTextOfLatestToast());

        music.insertPlaylist("Mix");
        // Once a playlist exists, the same choice opens a second dialog listing it.
        longPress(lv, 0);
        choose(1);
        choose(0); // "Mix"
        assertEquals(1, count("T_PLAYLIST_CONTENTS", id));
        assertEquals(app.getString(R.string.message_add_playlist, "Mix"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesSongEverywhereAndListsReload() throws Exception {
        String keep = song("Keep", "Other", "Else");
        String gone = song("Gone", "Solo", "Single");
        // Puts the doomed song in a playlist and makes it the call ringtone, so the test can check
        // that both are cleared.
        music.insertPlaylistContent(music.insertPlaylist("Mix"), gone, "Gone", "Solo", "Single");
        music.assignRinger(music.findProduct(gone), "RingerVoice");
        buildCaches();
        ListView lv = list(Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().get(), R.id.listView1);
        // An artist list opened alongside, to check that it reloads after the deletion too.
        ListView artists = list(Robolectric.buildActivity(ArtistLibraryActivity.class).setup().get(), R.id.listView1);
        assertEquals(2, artists.getAdapter().getCount());

        longPress(lv, 0); // "Gone" sorts first
        choose(3);
        // Confirms the delete dialog; idle runs the work posted by the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.message_deleted_song), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("T_DOWNLOAD_PRODUCT", gone));
        assertEquals(0, count("T_PLAYLIST_CONTENTS", gone));
        // Product row, playlist entry and file are checked right after the delete; the ringer and
        // caches are checked only after the update service has run.
        assertFalse(new File(DRMPlayerApplication.downloadDirectory, gone + ".dxf").exists());

        runSongListUpdate(); // contentslist.delete reached SongListUpdateReceiver
        assertNull(ringerFile("RingerVoice"));
        assertFalse(app.artistNames.contains("Solo"));
        assertFalse(app.albumMap.containsKey("Single.Solo"));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Keep", text(lv, 0, R.id.tvPrimary));
        assertEquals(1, artists.getAdapter().getCount());
        // The other song's file survives.
        assertTrue(new File(DRMPlayerApplication.downloadDirectory, keep + ".dxf").exists());
    }

    @Test
    public void deleteKeepsArtistAndAlbumStillInUse() throws Exception {
        String first = song("First", "A", "X");
        song("Second", "A", "X");
        song("Third", "A", "Y");
        buildCaches();
        // Deletes the row directly, then sends the delete broadcast with artist, album and file
        // id, without going through the menu.
        music.deleteProduct(first);
        Intent delete = new Intent("jp.cmbox.sp.music.contentslist.delete").putExtra("extraArtistName", "A")
                .putExtra("extraAlbumName", "X").putExtra("extraFileId", first);
        app.sendBroadcast(delete);
        idle();
        runSongListUpdate();

        assertTrue(app.artistNames.contains("A"));
        // Artist A still has songs in X and Y, so both album keys remain after one of X's two
        // songs is gone.
        assertEquals(2, app.albumKeys.size());
        assertTrue(app.albumMap.containsKey("X.A"));
    }

    // ---- job 3: artists ----

    @Test
    public void artistTabOpensTheArtistsSongs() throws Exception {
        String b1 = song("b1", "Bob", "x");
        String b2 = song("b2", "Bob", "y");
        song("a1", "Ann", "x");
        buildCaches();
        Activity artists = Robolectric.buildActivity(ArtistLibraryActivity.class).setup().get();
        ListView lv = list(artists, R.id.listView1);
        // Artists come in name order: Ann before Bob.
        assertEquals("Ann", text(lv, 0, R.id.tvAnyText));
        assertEquals("Bob", text(lv, 1, R.id.tvAnyText));

        lv.performItemClick(null, 1, 1);
        Intent open = shadowOf(artists).getNextStartedActivity();
        assertEquals(ArtistSongsActivity.class.getName(), open.getComponent().getClassName());
        Activity songs = Robolectric.buildActivity(ArtistSongsActivity.class, open).setup().get();
        // ArtistSongsActivity uses android.R.id.list rather than the app's own list id.
        ListView sl = list(songs, android.R.id.list);
        assertEquals(2, sl.getAdapter().getCount());
        assertEquals("b2", text(sl, 1, R.id.tvAnyText));

        sl.performItemClick(null, 1, 1);
        Intent play = shadowOf(songs).getNextStartedActivity();
        // The play list holds only Bob's songs, b1 then b2, with index 1 for the second row.
        assertArrayEquals(new String[] {b1, b2}, play.getStringArrayExtra("extraPlayList"));
        assertEquals(1, play.getIntExtra("extraPlayListIndex", -1));
    }

    @Test
    public void unknownArtistListsTheSongsWithoutArtist() throws Exception {
        String nameless = song("n", null, "x");
        song("k", "Known", "x");
        buildCaches();
        Activity artists = Robolectric.buildActivity(ArtistLibraryActivity.class).setup().get();
        ListView lv = list(artists, R.id.listView1);
        // A song with a null artist is grouped under the unknown-artist label, which takes row 0
        // here.
        assertEquals(str(R.string.unkown_artist), text(lv, 0, R.id.tvAnyText));

        lv.performItemClick(null, 0, 0);
        Activity songs = Robolectric.buildActivity(ArtistSongsActivity.class, shadowOf(artists).getNextStartedActivity()).setup().get();
        ListView sl = list(songs, android.R.id.list);
        assertEquals(1, sl.getAdapter().getCount());
        sl.performItemClick(null, 0, 0);
        // Tapping it plays only the nameless song; the known artist's song is not included.
        assertArrayEquals(new String[] {nameless}, shadowOf(songs).getNextStartedActivity().getStringArrayExtra("extraPlayList"));
    }

    // ---- job 4: albums ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumsShowCoversAndOpenTheirSongs() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200x400 PNG serves as the cover; NATIVE graphics mode makes compress and decode
        // work on real pixels.
        Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The fixed id 00000100 stays clear of the 500-based ids that song() hands out.
        DownloadProduct covered = TestSongs.addSong(app, "00000100", "Song", "Art", "Cov", new byte[64], png.toByteArray());
        song("Bare", "Other", "Cov"); // same album, other artist: its own row, no cover
        buildCaches();
        AlbumLibraryActivity albums = Robolectric.buildActivity(AlbumLibraryActivity.class).setup().get();
        ListView lv = list(albums, R.id.listView1);
        assertEquals(2, lv.getAdapter().getCount());
        // Both albums are named Cov, so the row is looked up in albumKeys rather than assumed; 1 -
        // row is the other album.
        int row = app.albumKeys.indexOf("Cov.Art");
        assertEquals("Cov", text(lv, row, R.id.tvAlbumTitle));
        assertEquals("Art", text(lv, row, R.id.tvArtistName));

        // Thumbnails are loaded off the main thread; this waits up to 100 x 50 ms, five seconds,
        // for both albums, then idles so the result is delivered.
        for (int i = 0; i < 100 && albums.thumbnailsByKey.size() < 2; i++) {
            Thread.sleep(50);
        }
        idle();
        // The longer side 400 scales to 100, a factor of 0.25, so the width 200 becomes 50.
        Bitmap cover = bitmap(lv.getAdapter().getView(row, null, lv));
        assertEquals(50, cover.getWidth()); // 200x400 fitted into 100x100
        assertEquals(100, cover.getHeight());
        Bitmap noThumb = BitmapFactory.decodeResource(app.getResources(), R.drawable.no_thumb);
        // The album without a cover shows the no_thumb drawable, compared pixel by pixel with
        // sameAs.
        assertTrue(bitmap(lv.getAdapter().getView(1 - row, null, lv)).sameAs(noThumb));

        lv.performItemClick(null, row, row);
        Intent open = shadowOf(albums).getNextStartedActivity();
        AlbumSongsActivity songs = Robolectric.buildActivity(AlbumSongsActivity.class, open).setup().get();
        // The jacket becomes visible once its image arrives; each pass idles so posted updates
        // run, for up to five seconds.
        for (int i = 0; i < 100 && ((ImageView) songs.findViewById(R.id.AlbumJacket)).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Cov", ((TextView) songs.findViewById(R.id.AlbumName)).getText().toString());
        assertEquals(50, bitmap(songs.findViewById(R.id.AlbumJacket)).getWidth());
        ListView sl = list(songs, R.id.listAlbumSongs);
        // Only the covered song is listed, because the album key includes the artist.
        assertEquals(1, sl.getAdapter().getCount());
        sl.performItemClick(null, 0, 0);
        assertArrayEquals(new String[] {covered.getFileId()},
                shadowOf(songs).getNextStartedActivity().getStringArrayExtra("extraPlayList"));
    }

    @Test
    public void albumGetsNoCoverWithoutAnyDeviceId() throws Exception {
        song("One", "A", "B");
        buildCaches();
        WifiInfo noMac = ShadowWifiInfo.newInstance(); // no SIM id here, and Wi-Fi gives no MAC address
        shadowOf(noMac).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);

        // With neither id available, createThumbnail returns null even though the song exists.
        assertNull(app.albumMap.get("B.A").createThumbnail(music, app));
    }

    @Test
    public void albumQueuedJustAsTheLoaderFindsItsQueueEmptyIsStillLoaded() throws Exception {
        song("Only", "Art", "Alb");
        buildCaches();
        AlbumLibraryActivity albums = Robolectric.buildActivity(AlbumLibraryActivity.class).setup().get();
        // Stops and joins the activity's own scanner and empties its results, so only the loader
        // below can fill thumbnailsByKey.
        albums.scanner.stopLoading();
        albums.scanner.join();
        albums.thumbnailsByKey.clear();

        AlbumScanner loader = new AlbumScanner(albums);
        synchronized (loader) { // holds the loader at its lock, its queue still empty
            loader.start();
            // Waits up to about a second for the started loader to block on this monitor.
            for (int i = 0; i < 200 && loader.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(5);
            }
            // Enqueued before the lock is released; the test passes only if the loader then loads
            // the album instead of treating its queue as empty.
            loader.enqueue(app.albumMap.get("Alb.Art"));
        }
        for (int i = 0; i < 100 && !albums.thumbnailsByKey.containsKey("Alb.Art"); i++) {
            Thread.sleep(20);
        }
        // The loader is stopped before the assertion, so the thread is ended whether or not the
        // assertion holds.
        loader.stopLoading();
        assertTrue(albums.thumbnailsByKey.containsKey("Alb.Art"));
    }

    private static Bitmap bitmap(View row) {
        // Accepts a list row, whose cover sits in ivJacketImage, or the album screen's ImageView
        // itself.
        ImageView iv = row instanceof ImageView ? (ImageView) row : (ImageView) row.findViewById(R.id.ivJacketImage);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    // ---- job 5: a finished download ----

    @Test
    public void finishedDownloadJoinsTheCachesAndLists() throws Exception {
        buildCaches();
        ListView artists = list(Robolectric.buildActivity(ArtistLibraryActivity.class).setup().get(), R.id.listView1);
        // The caches are built while the database is still empty, so the new song can only appear
        // through the insert broadcast.
        assertEquals(0, artists.getAdapter().getCount());

        song("New", "Fresh", "Debut");
        // The insert action carries the album and artist names; runSongListUpdate then delivers
        // the recorded start to the service.
        app.sendBroadcast(new Intent("jp.cmbox.sp.music.contentslist.insert")
                .putExtra("extraAlbumName", "Debut").putExtra("extraArtistName", "Fresh"));
        idle();
        runSongListUpdate();

        assertEquals(1, artists.getAdapter().getCount());
        assertEquals("Fresh", text(artists, 0, R.id.tvAnyText));
        // The new album key follows the album.artist form: Debut.Fresh.
        assertTrue(app.albumKeys.contains("Debut.Fresh"));
        assertEquals("Debut", app.albumMap.get("Debut.Fresh").getAlbumName());
    }

    // ---- job 6: list menus ----

    @Test
    public void listMenusOpenSettingsAndWebsite() throws Exception {
        // The same two-item menu is checked on each of the three list screens.
        for (Class<? extends Activity> type : new Class[] {
                AllSongsLiblaryActivity.class, ArtistLibraryActivity.class, AlbumLibraryActivity.class}) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            RoboMenu menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            assertEquals(2, menu.size()); // Settings shown outside restricted mode

            // Item 0 opens ConfigActivity; item 1 sends a VIEW intent with an http address.
            a.onOptionsItemSelected(menu.getItem(0));
            assertEquals(ConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            a.onOptionsItemSelected(menu.getItem(1));
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("http", web.getData().getScheme());
        }
    }
}
