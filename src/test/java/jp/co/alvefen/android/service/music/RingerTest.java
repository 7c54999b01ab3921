/*
 * Tests the call ringer, RingerService, and the mail/SMS ringer, MailRingerService with its stop
 * screen. Services are bound through AppHost, and playback comes from ShadowMediaPlayer. Some
 * changes arrive later through the main looper, so waitFor idles and polls for them. The starting
 * volumes differ (ring 5, music 3, notification 6), which lets the tests see when the music stream
 * takes another stream's volume and when it gets its own back. Phone state is fed through the real
 * CallReceiver broadcast path.
 */
package jp.co.alvefen.android.service.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.android.music.MailRingerStopActivity;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.TestSongs;

/** The call ringer (RingerService) and the mail/SMS ringer (MailRingerService and its stop screen). */
@RunWith(RobolectricTestRunner.class)
public class RingerTest {
    private static final byte[] AUDIO = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private DRMPlayerApplication app;
    private AudioManager audio;
    private MediaPlayerController music;

    @Before
    public void setUp() {
        app = (DRMPlayerApplication) RuntimeEnvironment.getApplication();
        // Every data source reports 60000 ms with no preparation delay, so the eight stored bytes
        // prepare and play like a real track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer mode is required for the custom ringers; the vibrate test changes it
        // later.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        TestSongs.addSong(app, "00000001", "Ring Song", "Ring Artist", "Ring Album", AUDIO, null);
        TestSongs.addSong(app, "00000002", "Tune", "Tune Artist", "Tune Album", AUDIO, null);
    }

    @After
    public void tearDown() {
        AppHost.destroyServices();
    }

    /**
     * Runs whatever has been posted to the main looper so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times, 20 ms apart, idling the main looper before each check, so roughly 6
     * seconds of waiting before the test fails.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * ringerType is the string MusicDatabase.assignRinger takes, such as RingerVoice or
     * RingerMail.
     */
    private void assign(String fileId, String ringerType) {
        MusicDatabase db = new MusicDatabase(TestSongs.db(app));
        db.assignRinger(db.findProduct(fileId), ringerType);
    }

    private <T extends Service> ServiceController<T> bind(Class<T> type, Intent intent) {
        return AppHost.bind(app, type, intent);
    }

    private RingerService callRinger() throws Exception {
        final RingerService ringer = bind(RingerService.class, null).get();
        // Waits until the call ringer has prepared its song or holds none (null path), so phone
        // events never race the preparation.
        waitFor(() -> ringer.ringer.isPrepared() || ringer.songInfo.getPath() == null);
        return ringer;
    }

    private void playMusic() throws Exception {
        bind(MediaPlayerService.class, null);
        music = app.getMediaPlayerService();
        // Plays song 00000002 from index 0, so the tests can see the music pause for a ringer and
        // resume after it.
        music.play(new String[] { "00000002" }, 0);
        waitFor(() -> music.isPlaying());
    }

    /** The handset's PHONE_STATE broadcast, through CallReceiver, delivered to RingerService. */
    private void phone(RingerService ringer, String state) {
        // Clears earlier started services so that the next one read is the start CallReceiver made
        // for this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RingerService.class.getName(), sent.getComponent().getClassName());
        // The start is only recorded, not run, so the intent CallReceiver built is handed to the
        // already bound service by hand.
        ringer.onStartCommand(sent, 0, 1);
    }

    /**
     * The tests play the RingerMail song with types 1 and 2; type 3 is checked against the SMS
     * ringer.
     */
    private ServiceController<MailRingerService> mailRinger(int ringerType) {
        ServiceController<MailRingerService> mail = bind(MailRingerService.class,
                new Intent(app, MailRingerService.class).putExtra("extraRingerType", ringerType));
        mail.startCommand(0, 1);
        return mail;
    }

    private Activity stopScreen() throws Exception {
        // The service starts the stop screen on its own; the screen is built from that recorded
        // intent because it is not launched for the test.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MailRingerStopActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MailRingerStopActivity.class, intent).setup().get();
    }

    @Test
    public void ringingCallPlaysCallRingerUntilAnsweredAndHangUpRestores() throws Exception {
        assign("00000001", "RingerVoice");
        playMusic();
        RingerService ringer = callRinger();

        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);
        // A ringing call plays the custom ringer, pauses the music and mutes the system ring
        // stream so only the app's ringer is heard.
        assertTrue(ringer.ringer.isPlaying());
        assertFalse(music.isPlaying());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        // ring volume 5 of 7 on the music stream (max 15)
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ringing also broadcasts the mail ringer stop action, so any mail ringer in progress
        // ends.
        assertEquals("jp.co.alvefen.android.mailringer.stop",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // Answering stops the custom ringer; hanging up unmutes the ring stream, gives music back
        // volume 3 and resumes playback.
        phone(ringer, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(ringer.ringer.isPlaying());

        phone(ringer, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(music.isPlaying());
    }

    @Test
    public void phoneStateListenerPathIsOff() throws Exception {
        assign("00000001", "RingerVoice");
        RingerService ringer = callRinger();

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A CallStateListener is registered, but a ringing state through it must not start the
        // ringer or mute the ring stream.
        assertTrue(telephony.getListener() instanceof CallStateListener);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(ringer.ringer.isPlaying());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));

        AppHost.destroyServices();
        // Destroying the services must unregister the listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
    }

    @Test
    public void silentPhoneKeepsSystemRingtoneAndMusic() throws Exception {
        assign("00000001", "RingerVoice");
        playMusic();
        RingerService ringer = callRinger();
        // Vibrate mode is set after the ringer is prepared, so the decision is made when the call
        // rings.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(ringer.ringer.isPlaying());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertTrue(music.isPlaying());
    }

    @Test
    public void noCallRingtoneKeepsSystemRingtone() throws Exception {
        // No ringer is assigned, so callRinger returns as soon as the song path reads null.
        RingerService ringer = callRinger();

        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(ringer.ringer.isPlaying());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void noRingerRowsKeepSystemRingtones() throws Exception {
        // With the ringer table emptied and reloaded, neither the call ringer nor mail type 1
        // creates a player.
        TestSongs.db(app).delete("T_RINGER", null, null);
        RingerService ringer = bind(RingerService.class, null).get();
        app.getRingerService().reloadRinger();

        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        phone(ringer, TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(mailRinger(1).get().ringer);
    }

    @Test
    public void ringersWithoutDatabaseStayQuiet() {
        File db = app.getDatabasePath("DRMPlayer");
        // Turning the database path into a folder means it cannot be opened; creating, starting
        // and destroying both services must not throw.
        assertTrue(db.delete() && db.mkdir());
        Robolectric.buildService(RingerService.class).create().destroy();
        Robolectric.buildService(MailRingerService.class,
                new Intent(app, MailRingerService.class).putExtra("extraRingerType", 1)).create().startCommand(0, 1).destroy();
    }

    @Test
    public void mailRingerThatFailsToPrepareIsDropped() throws Exception {
        assign("00000001", "RingerMail");
        File song = new File(DRMPlayerApplication.downloadDirectory, "00000001.dxf");
        byte[] bytes = Files.readAllBytes(song.toPath());
        // Without its file the mail ringer fails to prepare, is dropped to null and leaves the
        // notification stream unmuted.
        assertTrue(song.delete());
        final ServiceController<MailRingerService> mail = mailRinger(1);
        waitFor(() -> mail.get().ringer == null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));

        Files.write(song.toPath(), bytes);
        // Once the file is back, a second start (id 2) on the same service plays and opens the
        // stop screen.
        mail.startCommand(0, 2);
        stopScreen();
        assertTrue(mail.get().ringer.isPlaying());
    }

    @Test
    public void mailRingerPlaysUntilTouched() throws Exception {
        assign("00000001", "RingerMail");
        playMusic();
        callRinger();
        ServiceController<MailRingerService> mail = mailRinger(1);
        Activity screen = stopScreen();
        assertTrue(mail.get().ringer.isPlaying());
        assertFalse(music.isPlaying());
        // While the mail ringer plays, the music is paused, the notification stream is muted and
        // music takes the notification volume of 6.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the stop screen finishes it, drops the ringer and restores mute,
        // volume and music.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(screen.isFinishing());
        assertNull(mail.get().ringer);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(music.isPlaying());
    }

    @Test
    public void mailRingerStopsAfterMailRingerTime() throws Exception {
        // A mail ringer time of 1 makes the stop screen finish on its own within waitFor's limit.
        new MusicDatabase(TestSongs.db(app)).updateMailRingerTime(1);
        assign("00000001", "RingerMail");
        final ServiceController<MailRingerService> mail = mailRinger(2);
        final Activity screen = stopScreen();
        // The screen must not finish at once, only after the ringer time passes.
        assertFalse(screen.isFinishing());

        waitFor(() -> screen.isFinishing());
        assertNull(mail.get().ringer);
    }

    @Test
    public void ringingCallStopsMailRinger() throws Exception {
        assign("00000001", "RingerMail");
        RingerService ringer = callRinger();
        ServiceController<MailRingerService> mail = mailRinger(1);
        Activity screen = stopScreen();

        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);
        // The stop broadcast sent on ringing is handled on the main looper, so it is idled once
        // more before the check.
        idle();
        assertTrue(screen.isFinishing());
        assertNull(mail.get().ringer);
    }

    @Test
    public void noMailRingerWhileCallRings() throws Exception {
        assign("00000001", "RingerVoice");
        assign("00000001", "RingerMail");
        bind(MediaPlayerService.class, null);
        RingerService ringer = callRinger();
        phone(ringer, TelephonyManager.EXTRA_STATE_RINGING);

        // While a call rings, a mail ringer request creates no player and leaves the notification
        // stream unmuted.
        ServiceController<MailRingerService> mail = mailRinger(1);
        assertNull(mail.get().ringer);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void smsWithoutSmsRingtoneStaysQuiet() throws Exception {
        assign("00000001", "RingerMail");
        // Type 3 uses the SMS ringer, which is unset here, so the assigned mail ringer must not
        // play and no stop screen is started.
        ServiceController<MailRingerService> mail = mailRinger(3);
        assertNull(mail.get().ringer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
