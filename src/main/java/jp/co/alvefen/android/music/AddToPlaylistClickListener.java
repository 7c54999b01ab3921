/*
 * Handles a tap in a playlist-choice dialog by adding the track currently held by the media player
 * service to the chosen playlist. The dialog's which index picks an entry from the activity's
 * playlists list. The track's title, artist and album are copied from its download record into the
 * playlist row, and a toast then names the playlist. Lookup or service failures are only printed,
 * and no toast is shown for them.
 */
package jp.co.alvefen.android.music;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.widget.Toast;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Playlist;
import jp.co.alvefen.android.data.ProductNotFoundException;

/**
 * プレイリスト追加をクリックを処理.
 * 
 * 
 */
final class AddToPlaylistClickListener
		implements DialogInterface.OnClickListener {
	/** 親アクテビティ. */
	final MediaPlayerActivity activity;
	
	/**
	 * コンストラクタ.
	 * @param activity 親アクテビティ
	 */
	AddToPlaylistClickListener(final MediaPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int which) {
		// 選択されたプレイリストに、このコンテンツを追加する。
		try {
			DownloadProduct product = null;
			MusicDatabase musicDatabase = null;
			DRMPlayerApplication application = (DRMPlayerApplication) activity
					.getApplication();
			musicDatabase = new MusicDatabase(activity.database);
			// The file id comes from the media player service, so the track added is whichever one
			// the service is set to.
			product = new DownloadProduct(activity.database, application
					.getMediaPlayerService().getFileId());
			// which is used directly as an index, so playlists must be in the same order as the
			// dialog's items.
			Playlist playlist = (Playlist) activity.playlists.get(which);
			musicDatabase.insertPlaylistContent(playlist.getPlaylistId(), product
					.getFileId(), product.getSongTitle(), product
					.getArtistName(), product.getAlbumName());
			Toast.makeText(
					activity,
					String.format(activity
							.getString(R.string.message_add_playlist),
							playlist.getPlaylistName()), Toast.LENGTH_LONG)
					.show();
		} catch (ProductNotFoundException exception) {
			exception.printStackTrace();
		} catch (RemoteException exception) {
			exception.printStackTrace();
		}
	}

}
