/*
 * Runs the player screen. Button taps, seek bar drags and menu choices go to the application's
 * media player service, and the service's getters feed the title, artist, jacket, time and volume
 * views. Every service call goes through DRMPlayerApplication.getMediaPlayerService(). onCreate
 * opens the database, reads the music volume and registers the broadcast receivers. onStart builds
 * the loading dialog and then takes one of two paths: it stops the service and hands the intent's
 * playlist to delayedPlayListHandler, or it redraws the current track. A one-second Timer in
 * progressTimer is started by setupControls or startPlayback and cancelled on pause, track change
 * and destroy.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Playlist;
import jp.co.alvefen.android.database.DRMPlayerDatabase;

/**
 * 音楽再生を行うActivity
 */
public class MediaPlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Item ids for the options menu, also used as each item's order. Because they are final ints
     * with constant initializers, onOptionsItemSelected can use them as switch case labels.
     */
    private final int menuIdLibrary    = 0;  // XML未使用Menuに付与する識別ID
    private final int menuIdWebsite    = 1;  // 〃
    private final int menuIdPlaylist   = 2;  // 〃
    private final int menuIdRingtone   = 3;  // 〃

    /**
     * A new dialog is built in every onStart. showProgressDialog, dismissProgressDialog and
     * onDestroy call methods on it, so they depend on onStart having run first.
     */
    ProgressDialog progressDialog = null;

    /**
     * Elapsed and remaining time labels. setupControls looks them up again on each call because a
     * layout reload replaces them.
     */
    TextView nowTimeText = null;
    TextView finishTimeText = null;

    /**
     * At most one Timer is held here. Each start path first checks for null, and each stop path
     * cancels the Timer and sets the field to null, so a new Timer never stacks on a running one.
     */
    Timer progressTimer = null;
    /**
     * The maximum is the track duration in milliseconds, so the progress value is in milliseconds
     * too. The Prev branch of onClick compares it to 500, and onStopTrackingTouch passes it
     * straight to seekTo.
     */
    SeekBar playTimeBar = null;

    /**
     * Opened in onCreate, read by the playlist menu and closed in onDestroy. If
     * getWritableDatabase throws SQLiteException, the error is printed and database stays null.
     */
    private DRMPlayerDatabase dbHelper = null;
    SQLiteDatabase database = null;

    /** 再生関連のイベントを受信するレシーバ */
    private final PlaybackEventReceiver playbackReceiver = new PlaybackEventReceiver(this);

    /** ブラウザ起動イベントを受信するレシーバ */
    private LaunchBrowserReceiver launchReceiver = new LaunchBrowserReceiver(this);

    /**
     * Repeat mode in the range 0 to 2. It is read from the service in onStart, cycled by the
     * repeat button and used as the index into repeatIcons.
     */
    private int repeatMode = 0;

    /**
     * Holds the intent delivered by onNewIntent. The next onStart uses it in place of getIntent()
     * and then resets it to null, so it is consumed once.
     */
    private Intent newIntent = null;

    /**
     * Set by onRestart. It makes onStart redraw the current track instead of stopping the service
     * and loading a new list, and onStart clears it again on that path.
     */
    private boolean wasRestarted = false;

    /**
     * Label resources for the ringtone option dialog, in display order. The dialog's click
     * listener receives the index into this order.
     */
    private int[] optionLabelIds = {
        R.string.call_phone,
        R.string.sms,
        R.string.e_mail
    };

    /**
     * Indexed by repeatMode, in the same order as the switch in setupControls: 0 is no repeat, 1
     * is loop, 2 is repeat.
     */
    private int[] repeatIcons = {
      R.drawable.player_no_repeat_press, R.drawable.player_loop_press, R.drawable.player_repeat_press
    };

    /**
     * prevButton is disabled after a step back to the previous track, and onPlaybackStarted
     * enables it again.
     */
    private ImageButton playStopButton = null;  //プレイボタンorストップボタンView
    private ImageButton prevButton = null;
    private ImageButton nextButton = null;
    private ImageButton repeatButton = null;  //リピートボタンView

    private TextView artistText = null;
    private TextView songTitleText = null;

    private ImageView jacketImage = null;

    /**
     * Its range runs from 0 to the stream's maximum music volume, so its progress value maps
     * directly to a volume level.
     */
    private SeekBar volumeBar = null;

    private AudioManager audioManager = null;
    /**
     * The last music volume seen. It is read in onCreate and overwritten each time the volume bar
     * reports a change.
     */
    private int savedVolume = 0;

    /**
     * Filled from MusicDatabase.queryPlaylists() each time the playlist menu is opened. Its order
     * matches the titles shown in the dialog.
     */
    ArrayList playlists = null;

    /**
     * Set to true by onPlaybackStarted and to false after a Prev press that falls through to
     * stepping back. So Prev can step back at most once per track start.
     */
    private boolean canPlayPrevious = false;  // 前の曲に戻ることが出来るか否か

    /**
     * totalSeconds is the duration in milliseconds divided by 1000, for example 215000 ms gives
     * 215. setupControls reads both values to build the time labels.
     */
    int elapsedSeconds = 0;
    int totalSeconds = 0;

    /**
     * Fetched in onStart. resizeJacket uses its width or height when the parent layout has not
     * been measured yet.
     */
    private Display display = null;

    private FrameLayout jacketFrame = null; // ジャケット画像のフレームレイアウト
    private LinearLayout.LayoutParams jacketLayoutParams = null; // このレイアウトのレイアウトパラメータ
    private WindowManager windowManager = null;

    /**
     * launching is set in onStart just before the playlist is handed over and cleared by
     * finishLaunching. While it is true, onKeyDown consumes every key press. windowFocused is set
     * by onWindowFocusChanged.
     */
    boolean windowFocused = false;
    boolean launching = false;

    /** ジャケット画像の高さ/幅幅の計算(VIEW描画直後のサイズではパラメータ値を取得出来ない場合があるため退避・予約しておくもの) */
    private int portraitWidth = 0;
    /**
     * Each value is cached only while it is still 0, so a parent layout that measured 0 is
     * measured again on the next call. The landscape pair is overwritten with the square side once
     * that side is known.
     */
    private int portraitHeight = 0;
    private int landscapeWidth = 0;
    private int landscapeHeight = 0;

    /**
     * onStart calls handleMessage on this handler directly, with the start index in arg1 and the
     * playlist in obj. The message therefore runs on the calling thread instead of going through
     * the message queue.
     */
    Handler delayedPlayListHandler = new DelayedPlayListHandler(this);

    Handler progressHandler = new MediaProgressHandler(this);

    /**
     * Takes a position in milliseconds, the same unit as the play time bar's progress.
     */
    private void seekTo(int millisec)
    {
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        // Every call below is skipped when app.getMediaPlayerService() returns null. A RemoteException is only
        // printed, so this method and the getters that follow fall back to null, 0 or false.
        if(app.getMediaPlayerService() != null)
        {
            try
            {
                app.getMediaPlayerService().seekTo(millisec);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * リサイズより上書きされた設定を反映させる（ジャケット）
     * @param newConfig 新しい設定情報
     */
    private void resizeJacket(Configuration newConfig)
    {
        LinearLayout parentView  = null;
        // Takes whichever of the two parent layouts exists in the loaded layout: linearLayout12
        // first, otherwise linearLayout8.
        parentView = (LinearLayout)findViewById(R.id.linearLayout12);
        if(parentView == null) parentView = (LinearLayout)findViewById(R.id.linearLayout8);
        jacketFrame = (FrameLayout)(findViewById(R.id.frameJacketImage));
        jacketLayoutParams = (LinearLayout.LayoutParams)jacketFrame.getLayoutParams();
        int tmpWidth = 0, tmpHeight = 0;
        // Fills the cache for the current orientation from the parent's measured size the first
        // time the size is needed, then works from the cached values.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if(portraitWidth == 0) portraitWidth = parentView.getWidth();
            if(portraitHeight == 0) portraitHeight = parentView.getHeight();
            tmpWidth = portraitWidth;
            tmpHeight = portraitHeight;
        }
        else
        {
            if(landscapeWidth == 0) landscapeWidth = parentView.getWidth();
            if(landscapeHeight == 0) landscapeHeight = parentView.getHeight();
            tmpWidth = landscapeWidth;
            tmpHeight = landscapeHeight;
        }
        // The smaller of width and height becomes the side of a square, so the jacket fits both
        // ways.
        tmpWidth = tmpWidth > tmpHeight ? tmpHeight : tmpWidth;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if(tmpWidth == 0) tmpWidth = display.getWidth();
            // Portrait uses 90 percent of the side. For example, a 480x700 parent gives a side of
            // 480 and a 432x432 jacket; if the side is 0, the display width is used instead.
            jacketLayoutParams.height = tmpWidth * 9 / 10;
            jacketLayoutParams.width = tmpWidth * 9 / 10;
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape falls back to the display height, stores the side in both landscape fields
            // so later calls get the same square, and uses 80 percent: a side of 400 gives
            // 320x320. Any other orientation fills the cache but leaves the size unchanged.
            if(tmpWidth == 0) tmpWidth = display.getHeight();
            landscapeWidth = tmpWidth;
            landscapeHeight = tmpWidth;
            jacketLayoutParams.height = tmpWidth * 4 / 5;
            jacketLayoutParams.width = tmpWidth * 4 / 5;
        }
        jacketFrame.setLayoutParams(jacketLayoutParams);
    }

    /**
     * 再生リストを設定する
     * @param activity 対象のActivity
     * @param playList 再生リスト
     * @param index 再生開始位置
     */
    static void setPlayList(MediaPlayerActivity activity, String[] playList, int index)
    {
        // Passes the whole list and the start index to the service's play call in one step.
        // Nothing happens when there is no service.
        DRMPlayerApplication app = (DRMPlayerApplication)activity.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                app.getMediaPlayerService().play(playList, index);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 再生UIの初期情報をセットする
     */
    final void onPlaybackStarted()
    {
        playTimeBar = (SeekBar)findViewById(R.id.seekBarPlayTime);
        // Resets the bar to 0 before setupControls sets the new duration as its maximum.
        playTimeBar.setMax(0);
        playTimeBar.setProgress(0);
        setupControls();
        canPlayPrevious = true;
        // Along with the line above, this lets Prev step back again once a new track has started.
        if(!prevButton.isEnabled()) prevButton.setEnabled(true);//一曲でも再生されたら前の曲に戻れる
        playStopButton.setImageResource(R.drawable.player_stop_press);
    }

    /**
     * 再生ボタン類のUIの初期設定 
     */
    private void setupControls()
    {
        // Looks every view up again on each call, because onConfigurationChanged reloads the
        // layout with setContentView and replaces the old views. It is also called from onResume
        // and onPlaybackStarted.
        int duration = getDuration();
        totalSeconds = duration / 1000;
        // プレイボタンorストップボタン
        playStopButton = (ImageButton)findViewById(R.id.imgbtnPlayStop);
        playStopButton.setOnClickListener(this);
        if(isPlaying())
        {
            playStopButton.setImageResource(R.drawable.player_stop_press);
        }
        else
        {
            playStopButton.setImageResource(R.drawable.player_play_press);
        }
        prevButton = (ImageButton)findViewById(R.id.imgbtnPrev);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton)findViewById(R.id.imgbtnNext);
        nextButton.setOnClickListener(this);

        repeatButton = (ImageButton)findViewById(R.id.imgbtnRepeat);
        repeatButton.setOnClickListener(this);
        // A repeatMode outside 0 to 2 leaves the button with whatever icon the layout gives it.
        switch(repeatMode)
        {
            case 0:
                repeatButton.setImageResource(R.drawable.player_no_repeat_press);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.player_loop_press);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.player_repeat_press);
                break;
        }
        // アーティスト名の設定
        artistText = (TextView)findViewById(R.id.tvArtistName);
        // 曲名の設定
        songTitleText = (TextView)findViewById(R.id.tvSongTitle);
        // ジャケット画像の設定
        jacketImage = (ImageView)findViewById(R.id.ivJacketImage);
        //経過時間表示の設定
        nowTimeText = (TextView)findViewById(R.id.tvNowTime);
        //残時間表示の設定
        finishTimeText = (TextView)findViewById(R.id.tvFinishTime);

        // アーティスト名の表示
        if(this.getArtistName() != null)
        {
            artistText.setText(this.getArtistName());
        }
        else
        {
            artistText.setText("");
        }

        // 曲名の設定
        if(this.getSongTitle() != null)
        {
            songTitleText.setText(this.getSongTitle());
        }
        else
        {
            songTitleText.setText("");
        }
        // ジャケット画像の設定

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // A sample size of 2 decodes the default jacket at half its width and height.
        options.inSampleSize = 2;
        // 削除ができるように指定する
        options.inPurgeable = true;
        // getJacketBitmap is called twice here, and each call fetches and decodes the artwork
        // again.
        if(this.getJacketBitmap() != null)
        {
            jacketImage.setImageBitmap(this.getJacketBitmap());
        }
        else
        {
            jacketImage.setImageBitmap(DRMPlayerApplication.decodeDefaultJacket(getResources(), options));
        }
        // シークバーのパラメータ設定
        playTimeBar = (SeekBar)findViewById(R.id.seekBarPlayTime);
        playTimeBar.setOnSeekBarChangeListener(this);

        // シークバーの現在再生位置の設定
        nowTimeText.setText(String.format("%d:%02d",elapsedSeconds / 60,elapsedSeconds % 60));

        // シークバーの再生残時間の設定
        finishTimeText.setText(String.format("-%d:%02d",
                Math.abs(elapsedSeconds - totalSeconds) / 60,
                Math.abs(elapsedSeconds - totalSeconds) % 60));
        // ボリュームのパラメータ設定
        int initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The maximum is in milliseconds while the labels are in seconds. A duration of 0 from the
        // fallback makes the bar empty.
        playTimeBar.setMax(duration);

        // The timer is started only when none is running, so calls from onResume, a configuration
        // change and a playback start don't run several timers at once.
        if(progressTimer == null)
        {
            // タイマーを起動する（１秒ごとに動かす）
            progressTimer = new Timer();
            progressTimer.schedule(new ProgressTickTask(this), 0, 1000);
        }


        volumeBar = (SeekBar)findViewById(R.id.seekBarVolume);
        volumeBar.setOnSeekBarChangeListener(this);
        int maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxMediaVolume);
        volumeBar.setProgress(initialVolume);
    }

    /**
     * 再生中曲のファイルIDを取得する
     * @return ファイルID
     */
    final String getPlayingFileId()
    {
        // Returns null when there is no service or the call fails. onStart uses null to decide
        // that no track is loaded.
        String path = null;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                path = app.getMediaPlayerService().getFileId();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return path;
    }

    /**
     * 再生中曲の曲名を取得する
     * @return 曲名
     */
    private String getSongTitle()
    {
        String songTitle = null;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                songTitle = app.getMediaPlayerService().getSongTitle();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return songTitle;
    }

    /**
     * 再生中曲のアーティスト名を取得する
     * @return アーティスト名
     */
    private String getArtistName()
    {
        String artistName = null;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                artistName = app.getMediaPlayerService().getArtistName();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return artistName;
    }

    /**
     * 再生中曲のアルバムジャケットを取得する
     * @return アルバムジャケット画像
     */
    private Bitmap getJacketBitmap()
    {
        // The artwork bytes are decoded at half size with purgeable options, the same settings as
        // the default jacket.
        byte[] jacketImages = null;
        Bitmap jacketImage = null;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                jacketImages = app.getMediaPlayerService().getArtwork();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }

            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inPurgeable = true;

            // Returns null when there are no image bytes, or when app.getMediaPlayerService() is null.
            if(jacketImages != null)
            {
                jacketImage = DRMPlayerApplication.decodeBitmap(jacketImages, jacketImages.length, options);
            }
        }

        return jacketImage;
    }

    /**
     * 再生中の曲の全時間を取得する
     * @return 全時間（ミリ秒）
     */
    private int getDuration()
    {
        // In milliseconds. The fallback of 0 gives a totalSeconds of 0 and a bar maximum of 0.
        int duration = 0;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                duration = app.getMediaPlayerService().getDuration();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return duration;
    }

    /**
     * 起動処理中の状態を解除する
     * @param activity 対象のActivity
     */
    static void finishLaunching(MediaPlayerActivity activity)
    {
        // Lets onKeyDown pass key presses through again.
        activity.launching = false;
    }

    /**
     * 再生中の曲の現在再生位置を取得する
     * @return 現在再生位置（ミリ秒）
     */
    final int getPosition()
    {
        // In milliseconds, with 0 when there is no service or the call fails.
        int position = 0;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                position = app.getMediaPlayerService().getPosition();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return position;
    }

    /**
     * 読み込み中ダイアログを表示する
     * @param activity 対象のActivity
     */
    static void showProgressDialog(MediaPlayerActivity activity)
    {
        // The isShowing check means repeated calls don't show the dialog twice.
        if(!activity.progressDialog.isShowing())
        {
            activity.progressDialog.show();
        }
    }

    /**
     * 現在再生中か否かを取得
     * @return 現在再生中ならtrue
     */
    private boolean isPlaying()
    {
        boolean flag = false;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                flag = app.getMediaPlayerService().isPlaying();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return flag;
    }

    /**
     * Pauses through the service. It is also called at the start of a time bar drag and before the
     * Prev button rewinds.
     */
    private void pausePlayback()
    {
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                app.getMediaPlayerService().pause();
                // The timer is cancelled only after the pause call returns without a
                // RemoteException.
                if(progressTimer != null)
                {
                    progressTimer.cancel();
                    progressTimer = null;
                }

                // The icon changes to play only when the pause call succeeded.
                playStopButton.setImageResource(R.drawable.player_play_press);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 読み込み中ダイアログを閉じる
     * @param activity 対象のActivity
     */
    static void dismissProgressDialog(MediaPlayerActivity activity)
    {
        if(activity.progressDialog.isShowing())
        {
            activity.progressDialog.dismiss();
        }
    }

    /**
     * 再生の明示的な開始、そのほか一時停止の解除
     */
    private void startPlayback()
    {
        // Calls the service's resume, which covers both an explicit start and leaving a pause.
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                app.getMediaPlayerService().resume();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }

            // The timer is started even if the start call threw, as long as app.getMediaPlayerService() is non-null.
            if(progressTimer == null)
            {
                // タイマーを起動する（１秒ごとに動かす）
                progressTimer = new Timer();
                progressTimer.schedule(new PositionTickTask(this), 0, 1000);
            }

            // The icon changes to stop even if the resume call threw.
            playStopButton.setImageResource(R.drawable.player_stop_press);
        }
    }

    /**
     * 現在のリピートモードを取得
     * @return リピートモード（0〜2）
     */
    private int getRepeatMode()
    {
        // This local value hides the field, so the result is only returned and the field is left
        // alone. The fallback is 0.
        int repeatMode = 0;
        DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();

        if(app.getMediaPlayerService() != null)
        {
            try
            {
                repeatMode = app.getMediaPlayerService().getRepeatMode();
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return repeatMode;
    }

    /**
     * 再生位置更新タイマーを停止する
     * @param activity 対象のActivity
     */
    static void cancelProgressTimer(MediaPlayerActivity activity)
    {
        // Cancels and clears the shared progressTimer. onDestroy uses this helper.
        if(activity.progressTimer != null)
        {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
        }
    }

    /**
     * 再生位置更新タイマーを停止する
     * @param activity 対象のActivity
     */
    static void cancelPositionTimer(MediaPlayerActivity activity)
    {
        // Works on the same progressTimer field as cancelProgressTimer, with the same cancel and
        // clear steps.
        if(activity.progressTimer != null)
        {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The Home key finishes the activity when it is released, and the event is still passed to
        // the superclass.
        if(event.getAction() == KeyEvent.ACTION_UP)
        {
            switch(event.getKeyCode())
            {
                case KeyEvent.KEYCODE_HOME:
                    finish();
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
        // Chooses the action by view id. Only the four player buttons registered in setupControls
        // reach this method.
        if(view.getId() == R.id.imgbtnPlayStop)
        {
            if(isPlaying())
            {
                pausePlayback();
            }
            else
            {
                startPlayback();
            }
        }
        else if(view.getId() == R.id.imgbtnPrev)
        {
            // Rewinding pauses, seeks to 0 and starts again, which also replaces the timer. For
            // example, a progress of 3000 rewinds the track, while 300 steps back to the previous
            // track.
            if(playTimeBar.getProgress() > 500)//0.5秒以上再生位置が進んでいたら先頭に戻す
            {
                pausePlayback();
                seekTo(0);
                startPlayback();
            }
            else //そうでなければ一つ前の曲に戻る
            {
                DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();
                if(canPlayPrevious && app.getMediaPlayerService() != null)
                {
                    try
                    {
                        app.getMediaPlayerService().playPrevious();
                        // The timer is left stopped here. A later setupControls or startPlayback
                        // call starts a new one.
                        if(progressTimer != null)
                        {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                    }
                    catch(RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The flag and button are cleared even when the step back was skipped, because
                // canPlayPrevious was false or there was nothing to call.
                canPlayPrevious = false;
                if(prevButton.isEnabled()) prevButton.setEnabled(false);//前の曲に戻ると再び前の曲に戻れなくなる
            }
        }
        else if(view.getId() == R.id.imgbtnNext)
        {
            //次の曲に送る
            DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();
            if(app.getMediaPlayerService() != null)
            {
                try
                {
                    // As with Prev, the timer is cancelled only when the playNext call succeeds.
                    app.getMediaPlayerService().playNext();
                    if(progressTimer != null)
                    {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                }
                catch(RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if(view.getId() == R.id.imgbtnRepeat)
        {
            // Cycles 0 to 1, 1 to 2 and 2 back to 0. The icon is updated before the service call,
            // so the button changes even when there is no service.
            if(++repeatMode > 2) repeatMode = 0;
            repeatButton.setImageResource(repeatIcons[repeatMode]);
            int mode = repeatMode;
            DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();
            if(app.getMediaPlayerService() != null)
            {
                try
                {
                    app.getMediaPlayerService().setRepeatMode(mode);
                }
                catch(RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reloading the layout replaces every view. setupControls has to run before resizeJacket
        // so the controls are bound again, and the superclass call comes last.
        this.setContentView(R.layout.mediaplayerlayout);

        setupControls();

        resizeJacket(newConfig);

        super.onConfigurationChanged(newConfig);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is loaded first; the controls are bound later, in onResume.
        this.setContentView(R.layout.mediaplayerlayout);
        try
        {
            dbHelper = new DRMPlayerDatabase(this);
            database = dbHelper.getWritableDatabase();
        }
        catch(SQLiteException e)
        {
            e.printStackTrace();
        }

        // The music stream volume at creation becomes the first savedVolume.
        audioManager = (AudioManager)this.getSystemService(Activity.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        windowManager = (WindowManager)this.getSystemService(Activity.WINDOW_SERVICE);

        // One receiver instance is registered once for each action. onDestroy's single
        // unregisterReceiver call removes all of these registrations together.
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.preparing"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.prepared"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.prepareerror"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.started"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.completed"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.play.error"));
        this.registerReceiver(this.playbackReceiver, new IntentFilter("jp.co.alvefen.android.playlist.completed"));

        // The browser launch action has a receiver of its own.
        this.registerReceiver(this.launchReceiver, new IntentFilter("jp.co.alvefen.android.launchBrowser"));
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Each item uses its id as its order too, so the items appear in id order.
        menu.add(Menu.NONE,
                MediaPlayerActivity.this.menuIdLibrary,
                MediaPlayerActivity.this.menuIdLibrary,
                R.string.return_library).setIcon(R.drawable.menu_move_library);

        menu.add(Menu.NONE,
                MediaPlayerActivity.this.menuIdWebsite,
                MediaPlayerActivity.this.menuIdWebsite,
                R.string.move_to_website).setIcon(R.drawable.menu_move_website);

        menu.add(Menu.NONE,
                MediaPlayerActivity.this.menuIdPlaylist,
                MediaPlayerActivity.this.menuIdPlaylist,
                R.string.add_to_playlist).setIcon(R.drawable.menu_add_playlist);

        // The ringtone item is added only when DRMPlayerApplication.isRestrictedMode() returns false.
        if(!DRMPlayerApplication.isRestrictedMode())
        {
            menu.add(
                    Menu.NONE,
                    MediaPlayerActivity.this.menuIdRingtone,
                    MediaPlayerActivity.this.menuIdRingtone,
                    R.string.set_ringtone).setIcon(R.drawable.menu_ringer_config);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Cleanup runs after super.onDestroy(). The progress timer is cancelled, both receivers
        // are unregistered, and then the database is closed before its helper.
        super.onDestroy();
        // Cleanup runs after super.onDestroy(). The progress timer stops first, so no tick
        // outlives the activity.
        cancelProgressTimer(this);

        // The dialog is the one built in the last onStart.
        if(this.progressDialog.isShowing() == true)
        {
            this.progressDialog.dismiss();
        }

        if(this.launchReceiver != null)
        {
            this.unregisterReceiver(this.launchReceiver);
        }

        if(this.playbackReceiver != null)
        {
            this.unregisterReceiver(this.playbackReceiver);
        }

        // The database is closed before its helper. A SQLException during the close is printed and
        // the helper is still closed.
        try
        {
            this.database.close();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        dbHelper.close();
        dbHelper = null;
        database = null;

        System.gc();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While a playlist is being handed over, every key press is consumed here and never
        // reaches the superclass.
        if(this.launching)
        {
            // 何もしない
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // After a volume key changes the stream volume, the bar is set to the new level.
        // onProgressChanged then writes that same level back to the stream.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        return super.onKeyUp(keyCode, event);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Stores the intent for the next onStart.
        newIntent = intent;
        super.onNewIntent(intent);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case falls through to the superclass's return value.
        switch(item.getItemId())
        {
            case menuIdLibrary:
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing library activity to the front and
                // finishes the activities above it in the task.
                Intent intent = new Intent(this, SPModePlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case menuIdWebsite:
                // Opens the website in whatever app handles ACTION_VIEW for the URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sp.music.example/jsp/top.jsp")));
                break;
            case menuIdPlaylist:
            {
                // An empty list shows a toast. Otherwise the titles are built in the same order as
                // playlists, so the index of a clicked item is the index of its playlist.
                MusicDatabase musicDatabase = new MusicDatabase(database);
                playlists = musicDatabase.queryPlaylists();

                if(playlists.size() == 0)
                {
                    Toast.makeText(this, R.string.create_playlist_require, Toast.LENGTH_LONG).show();
                }
                else
                {
                    ArrayList titles = new ArrayList();
                    for(Iterator i = playlists.iterator();i.hasNext();)
                    {
                        Playlist playlist = (Playlist)i.next();
                        titles.add(playlist.getPlaylistName());
                    }

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setTitle(R.string.tabPlayList);
                    builder2.setItems((String[])titles.toArray(new String[titles.size()]),
                    new AddToPlaylistClickListener(this));
                    builder2.show();
                }
            }
            break;
            case menuIdRingtone:
            {
                // Each label is resolved from optionLabelIds in order, so the click index matches
                // that array.
                String[] labels = new String[this.optionLabelIds.length];
                for(int i = 0;i < this.optionLabelIds.length;i++)
                {
                    labels[i] = this.getString(optionLabelIds[i]);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(labels, new RingtoneDialogListener(this));
                builder.show();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Requests a garbage collection each time the screen is paused.
        System.gc();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // ボリュームバーの操作の場合のみ動作

        if(seekBar.getId() == R.id.seekBarVolume)
        {
            // This also runs for programmatic setProgress calls from setupControls and onKeyUp,
            // which write the current level back. Flag 0 sets the volume without showing any
            // system UI.
            savedVolume = seekBar.getProgress();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart()
    {
        // Marks that onStart should keep the current track instead of starting a new list.
        wasRestarted = true;
        super.onRestart();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        // The jacket is sized before the controls are bound, so the jacket frame is sized in the
        // current layout.
        this.resizeJacket(getResources().getConfiguration());
        this.setupControls();
        super.onResume();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The display is taken here because resizeJacket may need it from onResume onward.
        display = windowManager.getDefaultDisplay();

        Intent intent = null;

        // A pending intent from onNewIntent takes precedence over the launch intent and is used
        // only once.
        if(newIntent == null)
        {
            intent = this.getIntent();
        }
        else
        {
            intent = newIntent;
            newIntent = null;
        }

        // The loading dialog is rebuilt on each start and can't be cancelled by the user.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Now loading");
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        // The field is synced from the service before onResume draws the repeat icon.
        repeatMode = getRepeatMode();
        // This is the fresh-start path, taken when the intent lacks a true extraLaunchNotification
        // and the activity was not restarted. It stops current playback and loads the intent's
        // playlist. A notification launch or a restart takes the else path and shows the current
        // track.
        if((intent == null || !intent.getBooleanExtra("extraLaunchNotification", false)) && !wasRestarted)
        {
            DRMPlayerApplication app = (DRMPlayerApplication)this.getApplication();
            if(app.getMediaPlayerService() != null)
            {
                try
                {
                    app.getMediaPlayerService().stop();

                    if(progressTimer != null)
                    {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                }
                catch(RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            Message delayMsg = new Message();
            String[] playList = intent.getStringArrayExtra("extraPlayList");
            // The start index defaults to 0 when the extra is missing.
            int index = intent.getIntExtra("extraPlayListIndex", 0);
            // Key presses are blocked from here until finishLaunching runs.
            launching = true;
            delayMsg.arg1 = index;
            delayMsg.obj = playList;
            // Called directly, so the handler's work runs at once inside onStart.
            delayedPlayListHandler.handleMessage(delayMsg);
        }
        else//再生中楽曲があるのでそのまま再生画面に移行
        {
            wasRestarted = false;
            // If the service reports no file id, an alert is shown instead of the controls, and
            // its OK button goes to CancelNotificationClickListener.
            if(this.getPlayingFileId() != null)
            {
                onPlaybackStarted();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.fail_play_to_back);
                builder.setPositiveButton(android.R.string.ok, new CancelNotificationClickListener(this));
                builder.create().show();
            }
            // Clears the activity's intent once it has been handled on this path.
            this.setIntent(null);
        }
    }

    /*
     * (非 Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(
     * android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Starting to drag the time bar pauses only if something is playing. The pause also
        // cancels the timer.
        if(seekBar.getId() == R.id.seekBarPlayTime && isPlaying()) pausePlayback();
    }

    /*
     * (非 Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(
     * android.widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if(seekBar.getId() == R.id.seekBarPlayTime)
        {
            // On release, playback seeks to the bar's progress in milliseconds and then starts,
            // even if it was paused before the drag.
            seekTo(seekBar.getProgress());
            startPlayback();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The jacket is measured again on both focus gain and focus loss, and windowFocused is set
        // to true either way.
        this.resizeJacket(this.getResources().getConfiguration());
        windowFocused = true;
    }
}
