/*
 * Implements the mail-ringer binder calls by working on MailRingerService's shared fields. The two
 * queries read the current ringer. stop tears the ringer down and then restores the notification
 * mute, content playback, the saved stream volume and, when flagged, the remote controller's
 * playback. It relies on the service having set streamWasSilent, savedVolume, useAlarmStream and
 * remoteConnected before ringing began.
 */
package jp.co.alvefen.android.service.music;

import android.media.AudioManager;
import android.os.RemoteException;

import jp.co.alvefen.android.music.DRMPlayerApplication;

/**
 * Ringer Service Binder class
 */
final class MailRingerCallback extends MailRingerStub
{
    final MailRingerService service;

    /**
     * constructor
     * @param service
     */
    MailRingerCallback(MailRingerService service)
    {
        this.service = service;
    }

    @Override
    public final boolean isRinging()
    {
        if (service.ringer != null)
        {
            return service.ringer.isPlaying();
        }
        return false;
    }

    @Override
    public final int getPosition()
    {
        if (service.ringer != null)
        {
            return service.ringer.getPosition();
        }
        return 0;
    }

    @Override
    public final void stop()
        throws RemoteException
    {
        // Only the stop, release and clear steps depend on a ringer existing; every restore step
        // below runs on each call, even when nothing was ringing.
        if (service.ringer != null)
        {
            service.ringer.stop();
            service.ringer.release();
            service.clearRinger();
        }

        // ミュートに状態を戻す
        if (service.streamWasSilent == false)
        {
            service.audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        }

        // コンテンツ再生を再開
        service.resumePlayback();

        // 音量を戻す
        if (service.useAlarmStream)
        {
        // The volume goes back on the same stream the ringer used, chosen by useAlarmStream; flags
        // 0 means no extra volume behaviour is requested.
        service.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, service.savedVolume, 0);
        }
        else
        {
            service.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, service.savedVolume, 0);
        }

        // リモート接続されていれば、パブリックスタンドアロンのコントローラーも再生再開
        if (service.remoteConnected == true)
        {
            // MailRingerHandler sets remoteConnected only after finding the controller playing and
            // pausing it, so this resumes only playback that was paused for the ringer.
            DRMPlayerApplication app = (DRMPlayerApplication)service.getApplication();
            MediaPlayerController controller = app.getMediaPlayerService();
            controller.resume();
        }
    }
}
