package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.MailRingerStub;

final class MediaServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    MediaServiceConnection(DRMPlayerApplication paramDRMPlayerApplication)
    {
        this.application = paramDRMPlayerApplication;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        // mailRingerService stays null until this binding completes. On disconnect the field keeps
        // its last proxy.
        this.application.mailRingerService = MailRingerStub.asInterface(paramIBinder);
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
}
