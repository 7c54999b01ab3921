/*
 * Handler that removes a product, named by the file id in message.obj, from the play list adapter.
 * It finds the product and removes it first by object, then by its file id; an unknown id does
 * nothing. While the adapter is null, it reposts the id to refreshHandler every 100 ms.
 */
package jp.co.alvefen.android.music;

import android.os.Handler;
import android.os.Message;

import jp.co.alvefen.android.data.DownloadProduct;

final class DownloadedMusicRefreshHandler extends Handler
{
    DownloadedMusicRefreshHandler(DownloadedMusicPlayList list)
    {
        this.list = list;
    }

    public final void handleMessage(Message message)
    {
        String fileId = (String)message.obj;
        if (this.list.adapter != null)
        {
            DownloadProduct product = this.list.adapter.findProductById(fileId);
            if (product != null)
            {
                this.list.adapter.removeProduct(product);
                this.list.adapter.removeProductById(product.getFileId());
            }
        }
        else
        {
            // Adapter not ready yet; retry shortly.
            Message retry = new Message();
            retry.obj = message.obj;
            this.list.refreshHandler.sendMessageDelayed(retry, 100L);
        }
    }

    final DownloadedMusicPlayList list;
}
