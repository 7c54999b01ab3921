/*
 * Handler that takes a file id in message.obj and, once the download service is bound, either
 * queues that download or drops the product. It looks the product up and calls fetchProductInfo.
 * On a nonzero result it deletes the row, asks refreshHandler to remove it from the list and shows
 * an error dialog. On zero it asks downloadedMusicHandler to reload the row and enqueues the id on
 * the download service.
 */
package jp.co.alvefen.android.music;

import android.app.AlertDialog;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;
import jp.co.alvefen.android.data.MusicDatabase;

final class DownloadErrorHandler extends Handler
{
    DownloadErrorHandler(DownloadedMusicPlayList list)
    {
        this.list = list;
    }

    public final void handleMessage(Message message)
    {
        DRMPlayerApplication application = (DRMPlayerApplication)this.list.getApplication();
        if (application.getDownloadService() == null)
        {
            // Service not bound yet; retry shortly.
            Message retry = new Message();
            // Only obj is copied. The retry comes back to this same handler after 100 ms and
            // repeats until the service is bound.
            retry.obj = message.obj;
            sendMessageDelayed(retry, 100L);
        }
        else
        {
            try
            {
                MusicDatabase musicDatabase = new MusicDatabase(this.list.db);
                DownloadProduct product = musicDatabase.findProduct((String)message.obj);
                // Zero counts as success; any other value takes the delete branch.
                int result = DownloadedMusicPlayList.fetchProductInfo(musicDatabase, product);
                if (result != 0)
                {
                    try
                    {
                        // If the delete throws SQLException, the refresh message is skipped, but
                        // the error dialog below is still shown.
                        musicDatabase.deleteProduct((String)message.obj);
                        Message refresh = new Message();
                        refresh.obj = message.obj;
                        this.list.refreshHandler.sendMessage(refresh);
                    }
                    catch (SQLException exception)
                    {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.list);
                    builder.setMessage(R.string.contents_info_download_error);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }
                else
                {
                    Message update = new Message();
                    update.obj = message.obj;
                    this.list.downloadedMusicHandler.sendMessage(update);
                    // The list row is updated before the id is handed to the service's queue.
                    application.getDownloadService().enqueue((String)message.obj);
                }
            }
            catch (RemoteException exception)
            {
                // A RemoteException is only printed; no retry is scheduled.
                exception.printStackTrace();
            }
        }
    }

    final DownloadedMusicPlayList list;
}
