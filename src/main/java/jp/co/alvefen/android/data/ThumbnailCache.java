/*
 * Builds and caches a small cover-art bitmap for an album and artist pair. createThumbnail asks
 * the database for products matching the stored album and artist names, and decrypts each
 * candidate's DRM file with a key derived from a device identifier. It scales the first cover that
 * decodes to fit a 100x100 box. The result is held only through a SoftReference, so
 * getCachedThumbnail can return null after garbage collection, and callers must then run
 * createThumbnail again.
 */
package jp.co.alvefen.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.crypto.AesCrypto;
import jp.co.alvefen.crypto.DecryptException;
import jp.co.alvefen.server.drm.DrmFile;
import jp.co.alvefen.server.drm.DrmKeyException;
import jp.co.alvefen.server.drm.InvalidDrmFileException;

public final class ThumbnailCache {
	private String				albumName		= null;
	private String				artistName		= null;
	private String				title			= null;
	/**
	 * Set only by createThumbnail; it stays null until a thumbnail has been built once.
	 */
	private SoftReference		softThumbnail	= null;

	
	/**
	 * Returns null when there is no device ID, the key cannot be decrypted, the DRM file is
	 * missing or invalid, or no cover is embedded.
	 */
	private static final Bitmap decodeThumbnail(Context context, DownloadProduct product) {
		Bitmap					thumb		= null;
		BitmapFactory.Options 	options		= null;

		DrmFile		drmFile					= null;
		String		drmFilePath				= null;
		
		String tel = null;
		String mac = null;

		StringBuffer sb = null;

		// 端末IDの取得（SIMシリアル→加入者ID→MACアドレスの順）
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		mac = info.getMacAddress();
		tel = telephonyManager.getSimSerialNumber();
		if (tel == null) {
			tel = telephonyManager.getSubscriberId();
			if(tel == null) {
				if(DRMPlayerApplication.useMacAddressAsId() && mac != null){
					// Drops the colons, so a MAC address such as "aa:bb:cc" becomes "aabbcc".
					String[] buffs = mac.split(":");
					sb = new StringBuffer();
					for(String buff : buffs) {
						sb.append(buff);
					}
					tel = sb.toString();
				}
			}
		}
		byte[] aesKey = null;
		if(tel != null) {
			try {
				// The product's MIME type value is decrypted with the device ID to get the AES key
				// for the DRM file, and a failure here ends in null.
				aesKey = AesCrypto.decryptBase64(product.getMimeType(),tel);
			} catch (DecryptException e) {
				return null;
			}
		}

		// DRMファイルのパス
		drmFilePath = String.format("%s/%s.%s", DRMPlayerApplication.downloadDirectory, product.getFileId(), "dxf");
		// Without a device ID no file is opened and the method returns null.
		if(tel != null) {
			try {
				// DRMファイルの復号
				drmFile = new DrmFile(drmFilePath, true, aesKey);
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (DrmKeyException e) {
				return null;
			} catch (InvalidDrmFileException e) {
				return null;
			}

			// 画像データの取り出し
			byte[] coverData = drmFile.getCover();
			if (coverData != null) {
				// 画像のデコード
				options = new BitmapFactory.Options();
				// Decodes at half width and half height to save memory before the later resize.
				options.inSampleSize = 2;
				options.inPurgeable = true;
				thumb = DRMPlayerApplication.decodeBitmap(coverData, coverData.length, options);
			}

			System.gc();
		}

		return thumb;
	}



	public final Bitmap createThumbnail(MusicDatabase database, Context context) {
		ArrayList	products		= null;
		DownloadProduct product		= null;
		Bitmap		tempThumb		= null;
		Bitmap		resizedThumb	= null;
        
		boolean thumbnailFound = false;

		int thumbWidth  = 100;
		int thumbHeight = 100;
		Rect srcRect = null;
		Rect dstRect = null;

		Canvas canvas = null;
		Paint paint = null;

		// サムネイルの構成
		// 対象となるＩＤの作品を検索する
		products = database.queryProductsByAlbumAndArtist(this.albumName, this.artistName);
		// Stops at the first product whose cover decodes, so later matches are not tried.
		for (int i = 0; i < products.size() && !thumbnailFound; i++) {
			product = (DownloadProduct)products.get(i);
			// ステータスの確認
			if (product.getStatus() == 4) {
				// DLされたデータからサムネイルを取り出す
				tempThumb = decodeThumbnail(context, product);
				if (tempThumb != null) {
					// サムネイル画像のリサイズ
					srcRect = new Rect(0, 0, tempThumb.getWidth(), tempThumb.getHeight());
					// Compares aspect ratios by cross-multiplying and keeps 100 on the longer
					// side. For example, 300x200 gives 30000 < 20000, which is false, so the
					// height becomes 200*100/300 = 66 and the thumbnail is 100x66. A 200x400
					// source gives a width of 50, so 50x100.
					if ((srcRect.width() * thumbWidth) < (srcRect.height() * thumbHeight)) {
						thumbWidth = (srcRect.width() * thumbHeight) / srcRect.height();
					} else {
						thumbHeight = (srcRect.height() * thumbWidth) / srcRect.width();
					}

					resizedThumb = DRMPlayerApplication.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
					dstRect   = new Rect(0, 0, thumbWidth, thumbHeight);
					canvas = new Canvas(resizedThumb);
					paint = null;
					// A null Paint draws with default settings and scales the whole source
					// rectangle into dstRect.
					canvas.drawBitmap(tempThumb, srcRect, dstRect, paint);

					// SoftReferenceに保持
					this.softThumbnail = new SoftReference(resizedThumb);

					thumbnailFound = true;
				}
			}
		}

		if (thumbnailFound) {
			return resizedThumb;
		} else {
			return null;
		}
	}



	public final String getAlbumName() {
		return this.albumName;
	}



	public final void setAlbumName(String albumName) {
		this.albumName = albumName;
	}



	public final String getArtistName() {
		return this.artistName;
	}



	public final void setArtistName(String artistName) {
		this.artistName = artistName;
	}



	public final String getTitle() {
		return this.title;
	}



	public final void setTitle(String title) {
		this.title = title;
	}



	/**
	 * Returns null both when no thumbnail was ever built and when the soft reference has been
	 * cleared.
	 */
	public final Bitmap getCachedThumbnail() {
		Bitmap thumb = null;

		if (this.softThumbnail != null) {
			thumb = (Bitmap)this.softThumbnail.get();
			if (thumb != null) {
				return thumb;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
