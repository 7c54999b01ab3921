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
    DownloadErrorHandler(DownloadedMusicPlayList paramDownloadedMusicPlayList)
    {
        this.list = paramDownloadedMusicPlayList;
    }

    public final void handleMessage(Message paramMessage)
    {
        DRMPlayerApplication localDRMPlayerApplication = (DRMPlayerApplication)this.list.getApplication();
        // Until the download service is bound, the message is re-sent to this handler every 100
        // ms.
        if (localDRMPlayerApplication.getDownloadService() == null)
        {
            // Service not bound yet; retry shortly.
            Message localMessage1 = new Message();
            localMessage1.obj = paramMessage.obj;
            sendMessageDelayed(localMessage1, 100L);
        }
        else
        {
            try
            {
                MusicDatabase localMusicDatabase = new MusicDatabase(this.list.db);
                DownloadProduct localDownloadProduct = localMusicDatabase.findProduct((String)paramMessage.obj);
                // obj is a file id. A non-zero result means the download could not start.
                int i = DownloadedMusicPlayList.fetchProductInfo(localMusicDatabase, localDownloadProduct);
                if (i != 0)
                {
                    // The record is deleted and the list refreshed. Database errors are swallowed
                    // so the error dialog below still shows.
                    try
                    {
                        localMusicDatabase.deleteProduct((String)paramMessage.obj);
                        Message localMessage2 = new Message();
                        localMessage2.obj = paramMessage.obj;
                        this.list.refreshHandler.sendMessage(localMessage2);
                    }
                    catch (SQLException localSQLException)
                    {
                    }
                    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.list);
                    localBuilder.setMessage(R.string.contents_info_download_error);
                    localBuilder.setPositiveButton(android.R.string.ok, null);
                    localBuilder.create().show();
                }
                else
                {
                    // The list is told first so its row updates before the remote download is
                    // requested.
                    Message localMessage3 = new Message();
                    localMessage3.obj = paramMessage.obj;
                    this.list.downloadedMusicHandler.sendMessage(localMessage3);
                    localDRMPlayerApplication.getDownloadService().enqueue((String)paramMessage.obj);
                }
            }
            catch (RemoteException localRemoteException)
            {
                // A remote failure is only logged. By then the list message may already be sent.
                localRemoteException.printStackTrace();
            }
        }
    }

    final DownloadedMusicPlayList list;
}
