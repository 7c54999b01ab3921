/*
 * Drives the player screen and its background service under Robolectric. It covers playing stored
 * songs, the controls, the repeat modes, dropping deleted, missing or unreadable songs, error
 * broadcasts, reopening from the notification and the options menu. setUp stores three songs, and
 * each test then starts the screen through open with a list of file ids and a start index. The
 * tests wait with await or awaitTitle until worker threads have prepared a song and its title
 * shows. Every MediaPlayer the app creates is recorded in players, and because each source reports
 * a 5000 ms length, looper time alone moves a song to its end.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.TestSongs;

/**
 * The player screen and the player service behind it: DRM files served to the MediaPlayer (a
 * ShadowMediaPlayer here), the controls, the repeat modes, deleted songs, errors and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Length in ms that every shadow player reports; the time labels and finishSong are worked
     * from it, e.g. 2 s in, the elapsed label reads 0:02 and the remaining one -0:03.
     */
    private static final int DURATION = 5000;
    /**
     * Plain audio bytes each test song is stored with; setUp refills it with the same pattern
     * every time, so the bytes served to the player can be compared with assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[6000];

    private DRMPlayerApplication app;
    private ServiceController<MediaPlayerService> service;
    /**
     * A copy-on-write list, so playing can iterate it on the test thread while the create listener
     * adds new players.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
    private MediaPlayerActivity activity;
    private ActivityController<MediaPlayerActivity> controller;

    @Before
    public void setUp() {
        app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        // Every data source the service sets, whatever its URL, is accepted with a DURATION-long
        // length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Records each player the code under test creates, so tests can find the sounding one and
        // reach its shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The service is bound before any screen opens; the repeat test later reads it back
        // through app.getMediaPlayerService.
        service = AppHost.bind(app, MediaPlayerService.class, null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Only the first song gets jacket bytes, so its screen shows an image other than no_thumb;
        // the other two pass null and the controls test expects no_thumb for them.
        TestSongs.addSong(app, "00000001", "First Song", "Artist A", "Album A", AUDIO, new byte[] { 1, 2, 3 });
        TestSongs.addSong(app, "00000002", "Second Song", "Artist B", "Album B", AUDIO, null);
        TestSongs.addSong(app, "00000003", "Third Song", "Artist C", "Album C", AUDIO, null);
    }

    @After
    public void tearDown() {
        // Destroys the bound services so no player outlives the test;
        // destroyedServiceStopsTheSongAndItsNotification also calls it mid-test.
        AppHost.destroyServices();
    }

    // Job 1: play

    @Test
    public void playsTheDecryptedSongAndShowsItWithTimesAndNotification() throws Exception {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");
        assertEquals("Artist A", text(R.id.tvArtistName));
        assertNotEquals(R.drawable.no_thumb, jacketResId());

        // Two seconds of looper time move the shadow player to 2000 ms; await then lets the
        // progress timer refresh the labels, remaining being 5000 - 2000 = 3000 ms, shown as
        // -0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> "0:02".equals(text(R.id.tvNowTime)));
        assertEquals("-0:03", text(R.id.tvFinishTime));

        byte[] served;
        // The player's data source is a URL the app serves the song from; reading it back must
        // yield the plain AUDIO bytes, not the stored file.
        try (InputStream in = new URL(dataSource(playing())).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(AUDIO, served);

        // The service's notification, looked up by id 100, must carry the song title and reopen
        // the player screen with extraLaunchNotification set.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
        assertEquals("First Song", shadowOf(n).getContentTitle());
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MediaPlayerActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("extraLaunchNotification", false));
    }

    @Test
    public void leavingThePlayerStopsItsProgressTicks() throws Exception {
        open(0, "00000001");
        awaitTitle("First Song");

        // Runs the screen through pause, stop and destroy the way leaving it does.
        controller.pause().stop().destroy();
        // Clears any tick queued before the destroy, so only a tick posted afterwards can make the
        // check fail.
        activity.progressHandler.removeMessages(0);
        Thread.sleep(1500); // the timer ticks every second
        assertFalse(activity.progressHandler.hasMessages(0));
    }

    @Test
    public void ringerPlayerReportsWhereItIsInTheSong() {
        // A player built on its own, outside the service, for a single file id.
        MusicPlayer ringer = new MusicPlayer(app, "00000001", "RingerMail");
        ringer.start();
        await(ringer::isPrepared); // prepared
        ringer.play(); // the ringers start the sound with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time after play put the position at exactly 2000 ms.
        assertEquals(2000, ringer.getPosition());
        ringer.stop();
        ringer.release();
    }

    // Job 2: controls

    @Test
    public void playStopPausesAndResumesAndNextAndSeekMoveOn() {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");
        // Kept while it still sounds: after the pause, playing would return null.
        MediaPlayer first = playing();

        click(R.id.imgbtnPlayStop);
        assertFalse(first.isPlaying());
        // The play/stop icon shows the action the next press takes: play while paused, stop while
        // playing.
        assertEquals(R.drawable.player_play_press, iconResId(R.id.imgbtnPlayStop));
        click(R.id.imgbtnPlayStop);
        assertTrue(first.isPlaying());
        assertEquals(R.drawable.player_stop_press, iconResId(R.id.imgbtnPlayStop));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBarPlayTime);
        // Seeking happens when a drag ends, so the test sets the progress and calls
        // onStopTrackingTouch itself; idle then runs the seek.
        bar.setProgress(3000);
        activity.onStopTrackingTouch(bar);
        idle();
        assertEquals(3000, first.getCurrentPosition());

        click(R.id.imgbtnNext);
        awaitTitle("Second Song");
        // The second song was stored without a jacket, so the default image shows.
        assertEquals(R.drawable.no_thumb, jacketResId());
    }

    @Test
    public void repeatButtonCyclesNoneAllOneWithItsIcons() throws Exception {
        open(0, "00000001");
        awaitTitle("First Song");
        // Icons expected after each press; the mode goes 1, 2, 0, which is (i + 1) % 3, so the
        // third press returns to the starting mode 0.
        int[] icons = { R.drawable.player_loop_press, R.drawable.player_repeat_press, R.drawable.player_no_repeat_press };
        for (int i = 0; i < 3; i++) {
            click(R.id.imgbtnRepeat);
            assertEquals(icons[i], iconResId(R.id.imgbtnRepeat));
            assertEquals((i + 1) % 3, app.getMediaPlayerService().getRepeatMode());
        }
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() {
        open(0, "00000001");
        awaitTitle("First Song");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekBarVolume);

        volume.setProgress(3);
        // Moving the bar writes straight to the music stream volume.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The volume is changed behind the bar's back; releasing the volume-up key makes the
        // screen re-read it, so the bar shows 6 rather than 3 + 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, volume.getProgress());
    }

    @Test
    public void previousAfter500msRestartsTheSong() {
        open(1, "00000001", "00000002");
        awaitTitle("Second Song");
        MediaPlayer second = playing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits until the position passes 500 ms, the point after which previous restarts the song
        // instead of going back.
        await(() -> ((SeekBar) activity.findViewById(R.id.seekBarPlayTime)).getProgress() > 500);

        click(R.id.imgbtnPrev);
        assertEquals("Second Song", text(R.id.tvSongTitle));
        assertTrue(second.isPlaying());
        // The same player is still sounding, now at 0: the song restarted rather than being
        // replaced.
        assertEquals(0, second.getCurrentPosition());
    }

    @Test
    public void previousWithin500msPlaysThePreviousSong() {
        open(1, "00000001", "00000002");
        awaitTitle("Second Song");

        // Pressed straight after start, while the position is still under 500 ms.
        click(R.id.imgbtnPrev);
        awaitTitle("First Song");
    }

    @Test
    public void repeatNoneClosesTheScreenAtTheEndOfTheList() {
        open(1, "00000001", "00000002");
        awaitTitle("Second Song");

        // With repeat off and the second song the last in the list, its end closes the screen.
        finishSong();
        await(() -> activity.isFinishing());
    }

    @Test
    public void repeatAllWrapsRoundToTheFirstSong() {
        open(1, "00000001", "00000002");
        awaitTitle("Second Song");
        // One press sets repeat all.
        click(R.id.imgbtnRepeat);

        finishSong();
        awaitTitle("First Song");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void repeatOnePlaysTheSameSongAgain() {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");
        MediaPlayer first = playing();
        // Two presses set repeat one.
        click(R.id.imgbtnRepeat);
        click(R.id.imgbtnRepeat);

        finishSong();
        // The same player instance plays again after its end.
        assertTrue(first.isPlaying());
        assertEquals("First Song", text(R.id.tvSongTitle));
    }

    @Test
    public void destroyedServiceStopsTheSongAndItsNotification() {
        open(0, "00000001");
        awaitTitle("First Song");
        MediaPlayer first = playing();

        AppHost.destroyServices();
        // Destroying the service stops the player and cancels notification 100.
        assertFalse(first.isPlaying());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100));
    }

    // Job 3: a deleted song leaves the play list

    @Test
    public void deletedPlayingSongLeavesTheListAndTheNextPlays() {
        open(0, "00000001", "00000002", "00000003");
        awaitTitle("First Song");

        // The delete broadcast names the playing file; it leaves the list and the next song plays.
        app.sendBroadcast(new Intent("jp.cmbox.sp.music.contentslist.delete").putExtra("extraFileId", "00000001"));
        awaitTitle("Second Song");

        // Back from the first of what is left wraps to its end: the deleted song is gone.
        click(R.id.imgbtnPrev);
        awaitTitle("Third Song");
    }

    @Test
    public void deletedPlayingSongInRepeatOneMovesOnToTheNext() {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");
        click(R.id.imgbtnRepeat);
        click(R.id.imgbtnRepeat);

        // Even repeat one does not replay a song that was deleted.
        app.sendBroadcast(new Intent("jp.cmbox.sp.music.contentslist.delete").putExtra("extraFileId", "00000001"));
        awaitTitle("Second Song");
    }

    @Test
    public void songsNoLongerStoredAreSkippedAndTheNextPlays() {
        // Ids 00000009 and 00000008 were never stored in setUp, so when the first song ends both
        // are passed over.
        open(0, "00000001", "00000009", "00000008", "00000002");
        awaitTitle("First Song");

        finishSong();
        awaitTitle("Second Song");
    }

    // Job 4: errors

    @Test
    public void songWhoseKeyDoesNotOpenItIsDroppedAndTheNextPlays() {
        // Rewrites the first song's file sealed with a content key made from another value, so
        // opening it with its own key fails.
        TestSongs.writeFile("00000001", TestSongs.dxf("00000001", AUDIO, null, TestSongs.contentKey("other")));
        open(0, "00000001", "00000002");

        awaitTitle("Second Song");
        // The failure is broadcast as a prepare error and the next song plays.
        assertTrue(broadcast("jp.co.alvefen.android.play.prepareerror"));
    }

    @Test
    public void withoutSimOrMacAddressTheSongFailsToPrepareAndTheScreenCloses() {
        // A Wi-Fi connection reporting a null MAC address; preparing then fails and, with only one
        // song, the screen closes.
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
        open(0, "00000001");

        await(() -> activity.isFinishing());
        assertTrue(broadcast("jp.co.alvefen.android.play.prepareerror"));
    }

    @Test
    public void mediaPlayerErrorReachesTheScreenAsPlayError() {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");

        // The shadow fires the error listener as a real player would on a playback failure.
        shadowOf(playing()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(broadcast("jp.co.alvefen.android.play.error"));
        awaitTitle("Second Song");
    }

    // Job 5: reopened from the notification

    @Test
    public void reopenedFromTheNotificationShowsTheCurrentSong() {
        open(0, "00000001", "00000002");
        awaitTitle("First Song");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);

        // Opening the notification's saved intent shows the song already playing instead of
        // starting over.
        launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("First Song", text(R.id.tvSongTitle));
        assertTrue(playing() != null);
    }

    @Test
    public void reopenedWithNothingLoadedSaysSoAndOkCloses() {
        // The notification flag with no play list and nothing loaded in the service.
        launch(new Intent(app, MediaPlayerActivity.class).putExtra("extraLaunchNotification", true));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fail_play_to_back), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, so the finish takes effect.
        idle();
        assertTrue(activity.isFinishing());
    }

    // Job 6: the menu

    @Test
    public void menuGoesBackToTheLibraryAndToTheWebsite() {
        open(0, "00000001");
        awaitTitle("First Song");

        // Menu items are reached by id: 0 the library, 1 the website, 2 add to playlist, 3
        // ringtone.
        shadowOf(activity).clickMenuItem(0);
        Intent library = shadowOf(activity).getNextStartedActivity();
        assertEquals(SPModePlayerActivity.class.getName(), library.getComponent().getClassName());
        // CLEAR_TOP returns to the existing library screen instead of stacking a new one on the
        // player.
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        shadowOf(activity).clickMenuItem(1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://sp.music.example/jsp/top.jsp"), web.getData());
    }

    @Test
    public void menuAddsTheSongToAPlaylist() {
        // The playlist is stored before the screen opens, so it is the only entry in the dialog.
        MusicDatabase music = new MusicDatabase(TestSongs.db(app));
        int id = music.insertPlaylist("Favourites");
        open(0, "00000001");
        awaitTitle("First Song");

        shadowOf(activity).clickMenuItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Added to Favourites.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, music.queryPlaylistContents(id).size());
    }

    @Test
    public void menuOffersTheRingtoneChoices() {
        open(0, "00000001");
        awaitTitle("First Song");

        shadowOf(activity).clickMenuItem(3);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The ringtone dialog offers three choices, the first being the call ringtone.
        assertEquals(app.getString(R.string.call_phone), dialog.getItems()[0].toString());
        assertEquals(3, dialog.getItems().length);
    }

    // helpers

    private void open(int index, String... fileIds) {
        // The play list and the index to start at go to the screen as extras.
        launch(new Intent(app, MediaPlayerActivity.class).putExtra("extraPlayList", fileIds)
                .putExtra("extraPlayListIndex", index));
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent);
        // setup runs create, start and resume; window focus is then given as on a shown screen.
        activity = controller.setup().windowFocusChanged(true).get();
        // 100 ms of looper time lets the startup work the screen posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the song's end has passed. */
    private void finishSong() {
        // Needs a playing song; with none, playing returns null and this throws.
        MediaPlayer current = playing();
        // Advances just past the end: at 2000 ms it idles for 5000 - 2000 + 10 = 3010 ms, so
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION - current.getCurrentPosition() + 10));
        // Runs whatever the completion posted, such as moving to the next song.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker threads (prepare, progress timer) while running the main looper. */
    private static void await(BooleanSupplier condition) {
        // Polls at most 300 times, 10 ms apart (about 3 s), idling the main looper after each
        // sleep so results the worker threads posted are applied.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Fails if the condition still does not hold after the last try.
        assertTrue(condition.getAsBoolean());
    }

    private void awaitTitle(String title) {
        await(() -> title.equals(text(R.id.tvSongTitle)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private int iconResId(int id) {
        // The resource id the button's drawable was loaded from, as the shadow recorded it.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int jacketResId() {
        // The jacket view is expected to hold a bitmap drawable, both for a real jacket and for
        // no_thumb.
        Bitmap jacket = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivJacketImage)).getDrawable())
                .getBitmap();
        return shadowOf(jacket).getCreatedFromResId();
    }

    /**
     * The first recorded player that is sounding, or null when none is, e.g. after pause.
     */
    private MediaPlayer playing() {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return player;
            }
        }
        return null;
    }

    private boolean broadcast(String action) {
        // Every broadcast the application sent during the test, searched by action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static String dataSource(MediaPlayer player) throws Exception {
        // DataSource keeps the URL string in a private field named dataSource, read here by
        // reflection.
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(shadowOf(player).getDataSource());
    }
}
