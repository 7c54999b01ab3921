package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

import jp.co.alvefen.android.data.DownloadProduct;

final class DownloadedMusicHandler extends Handler {
	DownloadedMusicHandler(DownloadedMusicPlayList paramDownloadedMusicPlayList) {
		this.list = paramDownloadedMusicPlayList;
	}

	public final void handleMessage(Message paramMessage) {
		DownloadProduct product = null;
		// obj carries a file id string.
		String str = (String) paramMessage.obj;
		if (this.list.adapter != null) {
			product = this.list.adapter.findProductById(str);
			if (product != null) {
				// The product is reloaded from the database before its row is redrawn.
				product.reload(this.list.db);
				this.list.adapter.removeProductById(product
						.getFileId());
			}
		} else {
			// Adapter not ready yet; retry shortly.
			Message localMessage = new Message();
			localMessage.obj = paramMessage.obj;
			// Reposted through downloadedMusicHandler every 100 ms while the adapter is null. Only obj is
			// copied.
			this.list.downloadedMusicHandler.sendMessageDelayed(localMessage, 100L);
		}
	}

	final DownloadedMusicPlayList list;
}
