package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

import jp.co.alvefen.android.data.DownloadProduct;

final class DownloadedMusicHandler extends Handler {
	DownloadedMusicHandler(DownloadedMusicPlayList list) {
		this.list = list;
	}

	public final void handleMessage(Message message) {
		DownloadProduct product = null;
		// obj carries a file id string.
		String fileId = (String) message.obj;
		if (this.list.adapter != null) {
			product = this.list.adapter.findProductById(fileId);
			if (product != null) {
				// The product is reloaded from the database before its row is redrawn.
				product.reload(this.list.db);
				this.list.adapter.removeProductById(product
						.getFileId());
			}
		} else {
			// Adapter not ready yet; retry shortly.
			Message retry = new Message();
			retry.obj = message.obj;
			// Reposted through downloadedMusicHandler every 100 ms while the adapter is null. Only obj is
			// copied.
			this.list.downloadedMusicHandler.sendMessageDelayed(retry, 100L);
		}
	}

	final DownloadedMusicPlayList list;
}
