package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.MediaPlayerServiceStub;

final class LibraryServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    LibraryServiceConnection(DRMPlayerApplication paramDRMPlayerApplication)
    {
        this.application = paramDRMPlayerApplication;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        // mediaPlayerService stays null until this binding completes. On disconnect the field
        // keeps its last proxy.
        this.application.mediaPlayerService = MediaPlayerServiceStub.asInterface(paramIBinder);
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
}
