package jp.co.alvefen.android.music;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

import jp.co.alvefen.android.data.ProductNotFoundException;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.service.music.AudioStreamPlayer;
import jp.co.alvefen.android.service.music.PlayerListener;
import jp.co.alvefen.server.HttpServer;
import jp.co.alvefen.server.RequestHandler;

/**
 * ローカルHTTPサーバー経由で音楽を再生するプレイヤークラス
 */
public final class MusicPlayer implements RequestHandler, PlayerListener {
    private HttpServer server = null;
    /**
     * First port tried; the constructor raises it on each bind failure, and start() hands the
     * final value to the player.
     */
    private int port = 20200;
    private String sessionId = null;
    /**
     * Goes up in onRequestStart and down in onRequestEnd, so it counts server requests that have
     * begun but not yet ended.
     */
    private int openCount = 0;
    DRMPlayerDatabase dbHelper = null;
    SQLiteDatabase database = null;
    Context context = null;
    String fileId = null;
    String ringerType = null;
    AudioStreamPlayer player = null;
    /**
     * Set false by start() and onPrepareFailed, true only by onPrepared.
     */
    boolean prepared = false;
    private boolean ready = false;
    /**
     * -1 means no stream type has been set. Only values of 0 or more are handed to the player.
     */
    private int streamType = -1;
    private PlayerListener listener = null;

    /**
     * コンストラクタ
     */
    public MusicPlayer(Context context, String fileId, String ringerType) {
        this.context = context;
        this.fileId = fileId;
        this.ringerType = ringerType;
        this.dbHelper = new DRMPlayerDatabase(context);
        // The database stays open for the object's lifetime; release() closes it before closing
        // dbHelper.
        this.database = this.dbHelper.getWritableDatabase();
        this.ready = false;

        int i = 0;

        try {
            // 使用中なら最大10回ポートをずらして再試行する
            while (true) {
                try {
                    this.server = new HttpServer("127.0.0.1", this.port, this);
                    break;
                } catch (IOException e) {
                    // Binding tries ports 20200 through 20210, 11 attempts in all. The failure at
                    // 20210 is rethrown and then only logged below, so ready stays false and
                    // server stays null.
                    i++;
                    if (i > 10) {
                        throw e;
                    }
                    this.port++;
                }
            }
            // If start() throws IOException, it is only logged, so ready stays false and sessionId
            // stays null.
            this.server.start();
            this.ready = true;

            // Milliseconds are printed as lowercase hex with at least 8 digits, so 1700000000000
            // ms becomes 18bcfe56800. start() passes the same id to the player.
            this.sessionId = String.format("%08x", System.currentTimeMillis());
            this.server.setPathPrefix(this.sessionId);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 再生中データのキャッシュパスを返す
     * @param fileSpec
     * @return cachepath
     */
    @Override
    public String getFilePath(String fileSpec) {
        // Returns null before start() has created a player.
        if (this.player != null) {
            return this.player.getCachePath();
        }
        return null;
    }

    /**
     * プレイヤー開始
     */
    public void start() {
        this.prepared = false;
        try {
            // Each call builds a new player and replaces the reference. If
            // ProductNotFoundException is thrown, it is only logged, and player keeps its previous
            // value.
            this.player = new AudioStreamPlayer(this.context, this.port, this, this.database, this.fileId, this.sessionId);
            if (streamType >= 0) {
                this.player.setStreamType(streamType);
            }
            this.player.startStreaming();
            this.player.setLooping();
        } catch (ProductNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only read when start() builds the player, so a change applies from the next start().
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * 再生完了をリスナーに通知する
     * @param player
     */
    @Override
    public void onCompletion(AudioStreamPlayer player) {
        if (this.listener != null) {
            this.listener.onCompletion(player);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * 再生処理
     */
    public void play() {
        if (this.player != null) {
            this.player.play();
        }
    }

    @Override
    public void onPrepared(AudioStreamPlayer player) {
        this.prepared = true;
        if (this.listener != null) {
            this.listener.onPrepared(player);
        }
    }

    @Override
    public void onPrepareFailed(AudioStreamPlayer player) {
        this.prepared = false;
        if (this.listener != null) {
            this.listener.onPrepareFailed(player);
        }
    }

    /**
     * 暗号の有無を確認
     * @param fileSpec
     * @return キーがあればtrue
     */
    @Override
    public boolean isEncrypted(String fileSpec) {
        // False before start(), since getKey returns null without a player.
        return this.getKey(fileSpec) != null;
    }

    /**
     * 停止処理
     */
    public void stop() {
        if (this.player != null) {
            // Seeking to 0 before pausing makes the next play() begin from the start. Without a
            // player this does nothing.
            this.player.seekTo(0);
            this.player.pause();
        }
    }

    @Override
    public void onError(AudioStreamPlayer player) {
        if (this.listener != null) {
            this.listener.onError(player);
        }
    }

    @Override
    public boolean onConnection() {
        return true;
    }

    /**
     * MIMEタイプを返す
     */
    @Override
    public String getContentType() {
        // The same type is reported for every file.
        return "audio/mp3";
    }

    /**
     * 再生中データのキーを返す
     * @param fileSpec
     * @return プレイヤーがなければnull
     */
    @Override
    public byte[] getKey(String fileSpec) {
        if (this.player != null) {
            return this.player.getKey();
        }
        return null;
    }

    /**
     * リソースとデータベースのクローズ
     */
    public void release() {
        // server is null when every bind attempt failed. A shutdown IOException is ignored so that
        // the database still gets closed.
        if (this.server != null) {
            try {
                this.server.shutdown();
            } catch (IOException e) {
            }
        }

        try {
            // A SQLException is only logged, so dbHelper.close() still runs.
            this.database.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.dbHelper.close();
    }

    @Override
    public void onRequestEnd() {
        this.openCount--;
    }

    @Override
    public void onRequestStart() {
        this.openCount++;
    }

    /**
     * 再生状態確認
     */
    public boolean isPlaying() {
        return this.player == null ? false : this.player.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getPosition() {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }
}
