/*
 * Plays one downloaded DRM track through an Android MediaPlayer. The constructor looks up the
 * product by fileId, builds the cache path and derives the decryption key from device identifiers.
 * startStreaming then hands the object to a PrepareThread, which reads the file's metadata into
 * the package-private fields and prepares the MediaPlayer on a local HTTP URL. MediaPlayer
 * completion, error and prepared callbacks are passed on to the PlayerListener. setStreamType only
 * takes effect if called before startStreaming, and the playback controls call the MediaPlayer
 * directly, so they follow its state rules.
 */
package jp.co.alvefen.android.service.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.ProductNotFoundException;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.DecryptException;

public final class AudioStreamPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * PrepareThread reads fileId, sessionId, port, streamType, mp and listener directly and writes
	 * title, author, publisher and cover, so these fields stay package-private.
	 */
	String fileId = null;
	String sessionId = null;
	private String cachePath = null;
	private byte[] pd = null;
	String title = null;
	String author = null;
	String publisher = null;
	byte[] cover = null;
	MediaPlayer mp = null;
	PlayerListener listener = null;
	/**
	 * Holds this same object; PrepareThread registers it as the MediaPlayer's listener.
	 */
	AudioStreamPlayer self = null;
	int port = 20200;
	/**
	 * -1 means no stream type was set, so PrepareThread leaves the MediaPlayer's default.
	 */
	int streamType = -1;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param port
	 * @param listener
	 * @param db
	 * @param fileId
	 * @param sessionId
	 * @throws ProductNotFoundException
	 */
	public AudioStreamPlayer(Context context, int port, PlayerListener listener, SQLiteDatabase db, String fileId,
			String sessionId) throws ProductNotFoundException {
		this.fileId = fileId;
		this.port = port;

		// Throws ProductNotFoundException before any field other than fileId and port is set.
		DownloadProduct dp = new DownloadProduct(db, fileId);

		// Cache path is downloadDirectory/<fileId>.dxf.
		cachePath = String.format("%s/%s.%s", jp.co.alvefen.android.music.DRMPlayerApplication.downloadDirectory, dp.getFileId(),
				"dxf");

		// Can be null when no device id is found or decryption fails; the object is still built,
		// and the null key is later handed to DrmFile.
		pd = deriveKey(context, dp.getMimeType());

		this.sessionId = sessionId;
		this.listener = listener;
		this.self = this;

		mp = new MediaPlayer();
	}

	/**
	 * 端末の識別子 (SIM シリアル番号、加入者 ID、MAC アドレス) から復号鍵を導出する
	 * 
	 * @param context
	 * @param contentType
	 * @return 導出した鍵、識別子が取得できないか導出に失敗した場合は null
	 */
	private static byte[] deriveKey(Context context, String contentType) {
		byte[] pd = null;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		String mac = wi.getMacAddress();
		String imsi = tm.getSimSerialNumber();
		String imei = tm.getSubscriberId();

		String id = null;
		// The id is chosen in this order: SIM serial number, then subscriber id, then the MAC
		// address with colons removed when the application allows it.
		if ((imsi != null) || (imei != null)) {
			if (imsi != null) {
				id = imsi;
			} else {
				id = imei;
			}
		} else if (DRMPlayerApplication.useMacAddressAsId() && (mac != null)) {
			// Example: "01:23:45:67:89:ab" splits into six parts and joins to "0123456789ab".
			String[] midArray = mac.split(":");
			StringBuffer mids = new StringBuffer();
			for (String mid : midArray) {
				mids.append(mid);
			}
			id = mids.toString();
		} else {
			// Reached only when both telephony identifiers are null (and no MAC address is used),
			// so id stays null and no key is derived.
			id = imsi;
		}

		if (id != null) {
			try {
				// The product's MIME-type value and the chosen id go to AesCrypto; a
				// DecryptException is only printed, and the key stays null.
				pd = AesCrypto.decryptBase64(contentType, id);
			} catch (DecryptException e) {
				e.printStackTrace();
			}
		}

		return pd;
	}

	/**
	 * 別スレッドで DRM ファイルを開き、再生の準備を行う
	 */
	public final void startStreaming() {
		// Returns at once; onPrepared or onPrepareFailed reports the outcome from the other
		// thread.
		PrepareThread t = new PrepareThread(this);
		t.start();
	}

	public final void seekTo(int msec) {
		mp.seekTo(msec);
	}

	public final void play() {
		mp.start();
	}

	public final void setStreamType(int type) {
		streamType = type;
	}

	public final void stop() {
		mp.stop();
	}

	public final void pause() {
		mp.pause();
	}

	public final boolean isPlaying() {
		return mp.isPlaying();
	}

	public final int getCurrentPosition() {
		return mp.getCurrentPosition();
	}

	public final int getDuration() {
		return mp.getDuration();
	}

	public final String getFileId() {
		return fileId;
	}

	public final String getCachePath() {
		return cachePath;
	}

	public final byte[] getKey() {
		return pd;
	}

	public final String getTitle() {
		return title;
	}

	public final String getAuthor() {
		return author;
	}

	public final String getPublisher() {
		return publisher;
	}

	public final byte[] getCover() {
		return cover;
	}

	public final void setLooping() {
		mp.setLooping(true);
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		listener.onCompletion(this);
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		listener.onError(this);
		// Returning false marks the error as unhandled, so MediaPlayer also calls onCompletion and
		// the listener hears of it twice.
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		listener.onPrepared(this);
	}
}
