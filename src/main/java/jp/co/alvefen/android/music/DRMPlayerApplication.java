package jp.co.alvefen.android.music;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.ThumbnailCache;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.service.music.DownloadService;
import jp.co.alvefen.android.service.music.IDownloadService;
import jp.co.alvefen.android.service.music.IMailRingerService;
import jp.co.alvefen.android.service.music.MailRingerService;
import jp.co.alvefen.android.service.music.MediaPlayerController;
import jp.co.alvefen.android.service.music.MediaPlayerService;
import jp.co.alvefen.android.service.music.RingerService;
import jp.co.alvefen.android.service.music.RingerServiceInterface;

/**
 * The application: binds the player, ringer, mail ringer and download services, and keeps the
 * library caches (artist names, album keys and albums) that the lists read.
 */
public class DRMPlayerApplication extends Application {

	/** Folder of the downloaded "<fileId>.dxf" files, without a trailing slash. */
	public static String downloadDirectory;

	/** User-Agent of the application's HTTP requests. */
	public static String userAgent = "DRMPlayer/1.0";

	MediaPlayerController mediaPlayerService;
	RingerServiceInterface ringerService;
	IMailRingerService mailRingerService;
	IDownloadService downloadService;

	public ArrayList<String> artistNames;
	public ArrayList<String> albumKeys;
	public HashMap<String, ThumbnailCache> albumMap;

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
		bindService(new Intent(this, MediaPlayerService.class), new LibraryServiceConnection(this), Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, RingerService.class), new DownloadServiceConnection(this), Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, MailRingerService.class), new MediaServiceConnection(this), Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, DownloadService.class), new PlayerServiceConnection(this), Context.BIND_AUTO_CREATE);

		DRMPlayerDatabase helper = new DRMPlayerDatabase(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		loadLibraryCaches(new MusicDatabase(db));
		db.close();
		helper.close();
	}

	/**
	 * Rebuilds every cache from scratch; each album's title is overwritten with its key so that
	 * title, list entry and map key all match.
	 */
	public void loadLibraryCaches(MusicDatabase musicDb) {
		artistNames = musicDb.queryArtistNames();
		ArrayList<ThumbnailCache> albums = musicDb.queryAlbums();
		albumKeys = new ArrayList<String>();
		albumMap = new HashMap<String, ThumbnailCache>();
		for (ThumbnailCache album : albums) {
			String itemName = String.format("%s.%s", album.getAlbumName(), album.getArtistName());
			album.setTitle(itemName);
			albumKeys.add(itemName);
			albumMap.put(itemName, album);
		}
	}

	public MediaPlayerController getMediaPlayerService() {
		return mediaPlayerService;
	}

	public RingerServiceInterface getRingerService() {
		return ringerService;
	}

	public IMailRingerService getMailRingerService() {
		return mailRingerService;
	}

	public IDownloadService getDownloadService() {
		return downloadService;
	}

	/** Sets the download folder on the external storage. */
	public static void initialize() {
		downloadDirectory = Environment.getExternalStorageDirectory().getPath() + "/DRMPlayer";
	}

	/** Bit 0: the external storage can be read; bit 1: it can be written. */
	public static int getStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return 3;
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			return 1;
		return 0;
	}

	/** True hides "Settings" and "Set ringtone". */
	public static boolean isRestrictedMode() {
		return false;
	}

	/** Bit 0: ringtone replacement is on. */
	public static int getServiceFlags() {
		return 1;
	}

	/** Whether the Wi-Fi MAC address is the device id when there is no SIM id. */
	public static boolean useMacAddressAsId() {
		return true;
	}

	/** Ringers sound on STREAM_ALARM instead of STREAM_MUSIC. */
	public static boolean isAlarmStreamEnabled() {
		return false;
	}

	/** Turns off the CallReceiver path into RingerService. */
	public static boolean isRingerDisabled() {
		return false;
	}

	/** Turns off the CallStateListener path into RingerService. */
	public static boolean isPhoneStateIgnored() {
		return true;
	}

	/** The label of ringer type 2: e_mail_ringtone when true, else g_mail_ringtone. */
	public static boolean useEmailRingtone() {
		return true;
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	/** Decodes cover bytes; null when they don't decode. */
	public static Bitmap decodeBitmap(byte[] data, int length, BitmapFactory.Options options) {
		return BitmapFactory.decodeByteArray(data, 0, length, options);
	}

	/** The default jacket. */
	public static Bitmap decodeDefaultJacket(Resources resources, BitmapFactory.Options options) {
		return BitmapFactory.decodeResource(resources, R.drawable.no_thumb, options);
	}
}
