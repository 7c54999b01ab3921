package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

import jp.co.alvefen.android.data.DownloadProduct;

final class DownloadedMusicRefreshHandler extends Handler
{
    DownloadedMusicRefreshHandler(DownloadedMusicPlayList paramDownloadedMusicPlayList)
    {
        this.list = paramDownloadedMusicPlayList;
    }

    public final void handleMessage(Message paramMessage)
    {
        String str = (String)paramMessage.obj;
        if (this.list.adapter != null)
        {
            // An id the adapter does not know is dropped without retry.
            DownloadProduct localDownloadProduct = this.list.adapter.findProductById(str);
            if (localDownloadProduct != null)
            {
                this.list.adapter.removeProduct(localDownloadProduct);
                this.list.adapter.removeProductById(localDownloadProduct.getFileId());
            }
        }
        else
        {
            // Adapter not ready yet; retry shortly.
            Message localMessage = new Message();
            localMessage.obj = paramMessage.obj;
            // Retried every 100 ms through refreshHandler while the adapter is null.
            this.list.refreshHandler.sendMessageDelayed(localMessage, 100L);
        }
    }

    final DownloadedMusicPlayList list;
}
