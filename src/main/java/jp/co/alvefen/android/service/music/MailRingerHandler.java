/*
 * Handles a message by asking the application's MediaPlayerController whether it is playing. The
 * answer goes into the service's remoteConnected flag, and a playing controller is paused so that
 * MailRingerCallback.stop can resume it later. While no controller is available, the message is
 * posted again to the service handler every 100 ms until one appears.
 */
package jp.co.alvefen.android.service.music;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import jp.co.alvefen.android.music.DRMPlayerApplication;

/**
 * MailRingerService handler class
 */
final class MailRingerHandler extends Handler
{
    final MailRingerService service;

    /**
     * コンストラクタ
     *
     * @param service MailRingerサービスオブジェクト
     */
    MailRingerHandler(MailRingerService service)
    {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // リモート接続の場合には、スタンドアロンコントローラーを最初に再開する。
        DRMPlayerApplication app = (DRMPlayerApplication)service.getApplication();
        MediaPlayerController controller = app.getMediaPlayerService();
        if (controller != null)
        {
            try
            {
                service.remoteConnected = controller.isPlaying();
                if (service.remoteConnected == true)
                {
                    controller.pause();
                }
            }
            catch (RemoteException e)
            {
                // If isPlaying throws, remoteConnected keeps its previous value and nothing is
                // paused.
                e.printStackTrace();
            }
        }
        else
        {
            // リモートＩ／Ｆがないときは、再度送信する
            final int waitCallControllePeriod = 100;
            Message message = new Message();
            message.obj = msg.obj;
            // Only obj is carried over to the new message; what, arg1 and arg2 stay at their
            // defaults, and this handler never reads them.
            service.handler.sendMessageDelayed(message, waitCallControllePeriod);
        }
    }

}
