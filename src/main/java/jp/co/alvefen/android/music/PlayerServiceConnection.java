package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.DownloadServiceStub;

final class PlayerServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    PlayerServiceConnection(DRMPlayerApplication paramDRMPlayerApplication)
    {
        this.application = paramDRMPlayerApplication;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        // downloadService stays null until this binding completes. On disconnect the field keeps
        // its last proxy.
        this.application.downloadService = DownloadServiceStub.asInterface(paramIBinder);
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
}
