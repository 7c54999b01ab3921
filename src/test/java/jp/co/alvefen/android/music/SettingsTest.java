/*
 * Drives the ringtone settings screens end to end: two songs are stored, the call ringer service
 * is bound, and each test taps a settings row, then either picks a song in the song picker or
 * backs out of it. The picker's result is handed back to the settings screen by hand. The
 * assertions read three places that must stay in step: the ringers stored through MusicDatabase,
 * the row title on screen, and the path held in RingerService's private songInfo field. The delete
 * test drives SongListUpdateService with a delete intent instead of using the screens.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Ringer;
import jp.co.alvefen.android.service.music.RingerService;
import jp.co.alvefen.android.service.music.SongListUpdateService;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.TestSongs;

/** Settings (ConfigActivity with SelectMusicActivity) and the ringers it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Content stored for both test songs; the media info provider in setUp lets these eight bytes
     * pass as playable audio.
     */
    private static final byte[] AUDIO = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private DRMPlayerApplication app;
    private ServiceController<RingerService> ringerService;
    private MusicDatabase db;

    @Before
    public void setUp() {
        app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        // Gives every data source a 60000 ms duration and no preparation delay, so the ringer
        // service can prepare either song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestSongs.addSong(app, "00000001", "Alpha", "Artist A", "Album A", AUDIO, null);
        TestSongs.addSong(app, "00000002", "Beta", "Artist B", "Album B", AUDIO, null);
        db = new MusicDatabase(TestSongs.db(app));
        // The ringer service is bound before each test so callRingerSong can read its state after
        // a choice; tearDown destroys every service AppHost bound.
        ringerService = AppHost.bind(app, RingerService.class, null);
    }

    @After
    public void tearDown() {
        AppHost.destroyServices();
    }

    /** Taps the settings row, then the song at songRow in SelectMusicActivity; returns the settings screen. */
    private ActivityController<ConfigActivity> choose(int row, int songRow) {
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class).setup().visible();
        shadowOf((ListView) config.get().findViewById(R.id.listView1)).performItemClick(row);
        // The settings row must start SelectMusicActivity for a result, and that request intent is
        // reused when the result is handed back.
        Intent request = shadowOf(config.get()).getNextStartedActivityForResult().intent;
        assertEquals(SelectMusicActivity.class.getName(), request.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectMusicActivity.class, request).setup().visible().get();
        ListView songs = (ListView) select.findViewById(R.id.listView1);
        // Both songs added in setUp must be listed, so songRow 0 is Alpha and 1 is Beta.
        assertEquals(2, songs.getAdapter().getCount());
        if (songRow < 0) {
            select.onBackPressed();
        } else {
            shadowOf(songs).performItemClick(songRow);
        }
        // Both a pick and Back must finish the picker; otherwise the result code read on the next
        // line would not be final.
        assertTrue(select.isFinishing());
        // The two activities are built separately, so the picker's result code and intent are
        // delivered to the settings screen through its shadow.
        shadowOf(config.get()).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Runs the main-looper work queued by the result (toast, list refresh, ringer reload)
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    private String rowTitle(Activity config, int row) {
        ListView list = (ListView) config.findViewById(R.id.listView1);
        // getChildAt(row) needs the list laid out with child views, which relies on visible() when
        // the screen is built in choose.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvSongTitle)).getText().toString();
    }

    private String callRingerSong() throws Exception {
        // Reads a private field by reflection, so renaming songInfo in RingerService fails here
        // with NoSuchFieldException.
        Field songInfo = RingerService.class.getDeclaredField("songInfo");
        songInfo.setAccessible(true);
        return ((Ringer) songInfo.get(ringerService.get())).getPath();
    }

    @Test
    public void choosingCallRingerStoresShowsAndReloadsIt() throws Exception {
        // Row 0 with song row 1 sets the call ringer to Beta, whose file id is 00000002.
        ActivityController<ConfigActivity> config = choose(0, 1);
        assertEquals(app.getString(R.string.call_ringtone) + app.getString(R.string.setting_to),
                ShadowToast.getTextOfLatestToast());
        assertEquals("00000002", db.getRingerVoice().getPath());
        assertEquals("Beta", rowTitle(config.get(), 0));
        // The already bound RingerService picks up the new call ringer without being rebound.
        assertEquals("00000002", callRingerSong());
    }

    @Test
    public void choosingMailRingerStoresOnlyTheMailRinger() throws Exception {
        ActivityController<ConfigActivity> config = choose(2, 0);
        assertEquals(app.getString(R.string.e_mail_ringtone) + app.getString(R.string.setting_to),
                ShadowToast.getTextOfLatestToast());
        assertEquals("00000001", db.getRingerMail().getPath());
        // Setting the mail ringer must leave the call and SMS ringers unset.
        assertNull(db.getRingerVoice().getPath());
        assertNull(db.getRingerSms().getPath());
        assertEquals("Alpha", rowTitle(config.get(), 2));
        // The call ringer service still holds no song, because only the mail ringer changed.
        assertNull(callRingerSong());
    }

    @Test
    public void leavingSelectionWithBackStoresNothing() {
        ActivityController<ConfigActivity> config = choose(1, -1);
        assertNull(db.getRingerSms().getPath());
        // A row with no ringer shows an empty title.
        assertEquals("", rowTitle(config.get(), 1));
    }

    @Test
    public void deletingRingerSongClearsItsRingers() {
        // Ringer rows are written directly: song 1 holds the call and mail ringers, and song 2
        // holds the SMS ringer.
        db.assignRinger(db.findProduct("00000001"), "RingerVoice");
        db.assignRinger(db.findProduct("00000001"), "RingerMail");
        db.assignRinger(db.findProduct("00000002"), "RingerSms");
        // The product row is removed first; the service started next is expected to clear the
        // ringers that point at the removed id.
        db.deleteProduct("00000001");
        Intent deleted = new Intent("jp.cmbox.sp.music.contentslist.delete").putExtra("extraFileId", "00000001")
                .putExtra("extraArtistName", "Artist A").putExtra("extraAlbumName", "Album A");
        // Started with flags 0 and start id 1, which runs the delete handling inside
        // onStartCommand.
        ServiceController<SongListUpdateService> update = Robolectric.buildService(SongListUpdateService.class, deleted)
                .create().startCommand(0, 1);
        assertNull(db.getRingerVoice().getPath());
        assertNull(db.getRingerMail().getPath());
        // The SMS ringer points at the remaining song and must survive the clean-up.
        assertEquals("00000002", db.getRingerSms().getPath());
        update.destroy();
    }
}
