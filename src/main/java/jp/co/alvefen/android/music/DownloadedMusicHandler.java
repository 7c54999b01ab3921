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
		if (this.list.downloadAdapter != null) {
			product = this.list.downloadAdapter.findItem(str);
			if (product != null) {
				// The product is reloaded from the database before its row is redrawn.
				product.reload(this.list.database);
				this.list.downloadAdapter.updateItem(product
						.getFileId());
			}
		} else {
			// Adapter not ready yet; retry shortly.
			Message localMessage = new Message();
			localMessage.obj = paramMessage.obj;
			// Reposted through downloadHandler every 100 ms while the adapter is null. Only obj is
			// copied.
			this.list.downloadHandler.sendMessageDelayed(localMessage, 100L);
		}
	}

	final DownloadedMusicPlayList list;
}
