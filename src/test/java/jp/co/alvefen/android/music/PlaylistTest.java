/*
 * Checks the playlist features against the app database and screens under Robolectric: the
 * playlist tab, creating and deleting playlists, adding a song from the songs list, and a
 * playlist's own screen. song stores downloaded songs under consecutive eight-digit file ids, and
 * playlistOfThree builds "Drive" with Aa, Bb and Cc. stored, fileIds and count query the tables
 * directly, so the saved FILE_ORDER is checked apart from what the list shows. Context menus and
 * dialogs are driven through longPress, choose and yes, which find entries by their label text.
 */
package jp.co.alvefen.android.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.PlaylistContentItem;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.testutil.AppHost;
import jp.co.alvefen.testutil.TestSongs;

/**
 * The playlist tab, creating and deleting playlists, adding songs to them, and a playlist's own
 * screen (play, delete an entry, ringtone, drag to reorder).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Writable handle from DRMPlayerDatabase, used to seed playlists through music and to query
     * tables in count, stored and fileIds.
     */
    private SQLiteDatabase db;
    private MusicDatabase music;

    /**
     * Source of file ids; the first song gets 00000001. JUnit builds a new instance per test, so
     * it starts at 0 each time.
     */
    private int songCount = 0;

    @Before
    public void setUp() {
        // Marks external storage as mounted before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 60000 ms, so any song the screens touch can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Binds the app's services so screens that reach them find them running.
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        db = new DRMPlayerDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        music = new MusicDatabase(db);
    }

    @After
    public void tearDown() {
        AppHost.destroyServices();
    }

    // ---- job 2: the playlist tab

    @Test
    public void playlistTabOpensDownloadedSongsAndEachPlaylist() {
        // Row 0 is always the downloaded-songs entry; user playlists follow it, so "Drive" is row
        // 1.
        int id = music.insertPlaylist("Drive");
        ExistPlayListActivity tab = Robolectric.buildActivity(ExistPlayListActivity.class).setup().visible().get();
        ListView list = (ListView) tab.findViewById(R.id.listView1);

        assertEquals("Downloaded songs", text(list, 0, R.id.tvAnyText));
        assertEquals("Drive", text(list, 1, R.id.tvAnyText));

        shadowOf(list).performItemClick(0);
        assertEquals(DownloadedMusicPlayList.class.getName(),
                shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(UserPlayList.class.getName(), open.getComponent().getClassName());
        assertEquals("Drive", open.getStringExtra("PlayListName"));
        // The playlist screen gets the name and id of the tapped row as extras.
        assertEquals(id, open.getIntExtra("PlayListId", -1));
    }

    @Test
    public void newPlaylistIsStoredAndListedOnReturn() {
        ExistPlayListActivity tab = Robolectric.buildActivity(ExistPlayListActivity.class).setup().visible().get();
        // Menu item id 2 starts the add screen for a result.
        shadowOf(tab).clickMenuItem(2);
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(AddPlayListActivity.class.getName(), request.intent.getComponent().getClassName());

        AddPlayListActivity add = Robolectric.buildActivity(AddPlayListActivity.class, request.intent).setup().get();
        ((EditText) add.findViewById(R.id.editNewPlayListName)).setText("Morning");
        add.findViewById(R.id.btnCreate).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Delivering the result makes the tab reload, listing the new playlist after row 0.
        shadowOf(tab).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Morning", text((ListView) tab.findViewById(R.id.listView1), 1, R.id.tvAnyText));
    }

    @Test
    public void emptyPlaylistNameIsRefusedAndTheScreenStays() {
        // Opened with the name left empty.
        AddPlayListActivity add = Robolectric.buildActivity(AddPlayListActivity.class).setup().get();
        add.findViewById(R.id.btnCreate).performClick();

        assertEquals(add.getString(R.string.input_listname_require), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // No playlist row was written.
        assertEquals(0, count("T_PLAYLIST"));
    }

    @Test
    public void playlistIsDeletedAfterConfirming() {
        int id = music.insertPlaylist("Drive");
        // One entry, so the delete must also remove the playlist's contents.
        music.insertPlaylistContent(id, song("Aa", "Art", "Alb"), "Aa", "Art", "Alb");
        ExistPlayListActivity tab = Robolectric.buildActivity(ExistPlayListActivity.class).setup().visible().get();
        ListView list = (ListView) tab.findViewById(R.id.listView1);

        // Row 1 is "Drive"; row 0 is the fixed downloaded-songs entry.
        choose(longPress(list, 1), "Delete");
        yes();

        assertEquals(0, count("T_PLAYLIST"));
        assertEquals(0, count("T_PLAYLIST_CONTENTS"));
        // Only the fixed downloaded-songs row is left.
        assertEquals(1, list.getAdapter().getCount());
    }

    // ---- job 3: add to a playlist

    @Test
    public void songIsAddedToPlaylistFromTheSongsList() {
        int id = music.insertPlaylist("Drive");
        String fileId = song("Aa", "Art", "Alb");
        AllSongsLiblaryActivity songs = Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().visible().get();

        choose(longPress((ListView) songs.findViewById(R.id.listView1), 0), "Add to playlist");
        // The second dialog lists playlists by name.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), "Drive");
        assertEquals("Added to Drive.", ShadowToast.getTextOfLatestToast());

        UserPlayList playlist = openPlaylist(id, "Drive");
        assertEquals("Aa", text(list(playlist), 0, R.id.tvSongTitle));
        // The screen's playList holds the entry's file id, which must be the song that was added.
        assertEquals(fileId, ((PlaylistContentItem) playlist.playList.get(0)).getFileId());
    }

    @Test
    public void addingWithoutAnyPlaylistAsksToCreateOne() {
        song("Aa", "Art", "Alb");
        AllSongsLiblaryActivity songs = Robolectric.buildActivity(AllSongsLiblaryActivity.class).setup().visible().get();

        choose(longPress((ListView) songs.findViewById(R.id.listView1), 0), "Add to playlist");

        // With no playlist stored, a toast asks for one to be created and nothing is added.
        assertEquals(songs.getString(R.string.create_playlist_require), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("T_PLAYLIST_CONTENTS"));
    }

    // ---- job 4: a playlist's screen

    @Test
    public void playlistShowsItsSongsInOrderAndPlaysFromTheTappedRow() {
        int id = playlistOfThree();
        UserPlayList playlist = openPlaylist(id, "Drive");
        ListView list = list(playlist);

        assertEquals("Drive", ((TextView) playlist.findViewById(R.id.tvListName)).getText().toString());
        assertEquals(List.of("Aa", "Bb", "Cc"), titles(list));
        // The second line of a row shows the album.
        assertEquals("Album Bb", text(list, 1, R.id.tvPublicRelations));

        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(playlist).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets every file id in FILE_ORDER, with the tapped row as its start index.
        assertArrayEquals(fileIds(id).toArray(), play.getStringArrayExtra("extraPlayList"));
        assertEquals(1, play.getIntExtra("extraPlayListIndex", -1));
    }

    @Test
    public void deletingAnEntryRenumbersTheRest() {
        int id = playlistOfThree();
        UserPlayList playlist = openPlaylist(id, "Drive");
        ListView list = list(playlist);

        choose(longPress(list, 0), "Delete from playlist");
        yes();

        // Aa had order 0; Bb and Cc move from 1 and 2 down to 0 and 1, so orders stay consecutive
        // from 0.
        assertEquals(List.of("Bb:0", "Cc:1"), stored(id));
        assertEquals(List.of("Bb", "Cc"), titles(list));
        assertEquals(playlist.getString(R.string.message_deleted_from_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entryAddedAfterASongIsDeletedFromTheLibraryGoesLast() {
        int id = playlistOfThree();
        music.deleteProduct(fileIds(id).get(0)); // drops its entry; the others keep orders 1 and 2
        // The new entry must get 3, one past the largest order left, not 2, the number of entries,
        // which would collide with Cc.
        music.insertPlaylistContent(id, song("Dd", "Art", "Album Dd"), "Dd", "Art", "Album Dd");

        assertEquals(List.of("Bb:1", "Cc:2", "Dd:3"), stored(id));
    }

    @Test
    public void ringtoneIsSetFromAnEntry() {
        int id = playlistOfThree();
        UserPlayList playlist = openPlaylist(id, "Drive");

        // Row 2 is Cc; "Call" sets it as the call ringtone.
        choose(longPress(list(playlist), 2), "Set ringtone");
        choose((AlertDialog) ShadowDialog.getLatestDialog(), "Call");

        assertEquals(playlist.getString(R.string.message_set_call_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals("Cc", music.getRingerVoice().getLabel());
    }

    @Test
    public void draggingARowByItsHandleSavesTheNewOrder() {
        int id = playlistOfThree();
        UserPlayList playlist = openPlaylist(id, "Drive");
        ListView list = list(playlist);

        // The drag starts on row 0's handle and ends at the centre of row 2, moving Aa to the end.
        View handle = list.getChildAt(0).findViewById(R.id.ivSortBar);
        int[] from = centre(handle);
        int[] to = centre(list.getChildAt(2));
        // All three events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(playlist, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Only y changes during the drag; x stays on the handle.
        touch(playlist, down, MotionEvent.ACTION_MOVE, from[0], to[1]);
        touch(playlist, down, MotionEvent.ACTION_UP, from[0], to[1]);
        shadowOf(Looper.getMainLooper()).idle();

        // The new order is saved with orders renumbered 0 to 2.
        assertEquals(List.of("Bb:0", "Cc:1", "Aa:2"), stored(id));
        assertEquals(List.of("Bb", "Cc", "Aa"), titles(list));
    }

    // ---- helpers

    /** A downloaded, licensed song; returns its file id. */
    private String song(String title, String artist, String album) {
        // Zero-pads the counter to eight digits, e.g. 1 becomes 00000001.
        String fileId = String.format("%08d", ++songCount);
        // 64 bytes of audio and no jacket.
        TestSongs.addSong(RuntimeEnvironment.getApplication(), fileId, title, artist, album, new byte[64], null);
        return fileId;
    }

    private int playlistOfThree() {
        int id = music.insertPlaylist("Drive");
        for (String title : new String[] {"Aa", "Bb", "Cc"}) {
            music.insertPlaylistContent(id, song(title, "Art", "Album " + title), title, "Art", "Album " + title);
        }
        return id;
    }

    private UserPlayList openPlaylist(int id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPlayList.class)
                .putExtra("PlayListName", name).putExtra("PlayListId", id);
        UserPlayList playlist = Robolectric.buildActivity(UserPlayList.class, intent).setup().visible().get();
        // Runs the loading and layout the screen posted, so its rows exist.
        shadowOf(Looper.getMainLooper()).idle();
        return playlist;
    }

    private static ListView list(UserPlayList playlist) {
        return (ListView) playlist.findViewById(R.id.sortableList);
    }

    private static String text(ListView list, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts laid-out rows, so positions hold only while every row is on screen;
        // idling first applies pending adapter changes.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads one title for each adapter entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list, i, R.id.tvSongTitle));
        }
        return titles;
    }

    /** Long-presses a row as the user does; returns the context menu shown. */
    private static AlertDialog longPress(ListView list, int position) {
        // Idles so the rows are laid out before the long click reaches one.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the entry of a menu or list dialog whose label is the given text. */
    private static void choose(AlertDialog dialog, String label) {
        // Entries are matched by the text of each adapter item, so a changed label breaks the
        // lookup.
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails naming the label that was not offered.
        throw new AssertionError("no entry " + label);
    }

    /** Answers "yes" in the confirmation shown last. */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted, e.g. reloading the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates, e.g. a 40 by 20 view at (0, 100) gives (20, 110).
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void touch(Activity activity, long down, int action, int x, int y) {
        // Event time and down time are equal and no meta keys are set; the event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(down, down, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private int count(String table) {
        // COUNT(*) always returns one row, so moveToFirst always lands on it.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** "title:FILE_ORDER" of the playlist's entries, in stored order. */
    private List<String> stored(int id) {
        List<String> rows = new ArrayList<>();
        // Rows come back sorted by FILE_ORDER, as the saved order stands.
        Cursor c = db.rawQuery("SELECT PRODUCT_NAME, FILE_ORDER FROM T_PLAYLIST_CONTENTS WHERE PLAYLIST_ID=? ORDER BY FILE_ORDER",
                new String[] {String.valueOf(id)});
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getInt(1));
        }
        c.close();
        return rows;
    }

    private List<String> fileIds(int id) {
        List<String> ids = new ArrayList<>();
        // File ids in saved order, the order the player is expected to receive them.
        Cursor c = db.rawQuery("SELECT FILE_ID FROM T_PLAYLIST_CONTENTS WHERE PLAYLIST_ID=? ORDER BY FILE_ORDER",
                new String[] {String.valueOf(id)});
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }
}
