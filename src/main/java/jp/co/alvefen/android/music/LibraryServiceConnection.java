/*
 * Service connection that stores the bound binder, wrapped by MediaPlayerServiceStub.asInterface,
 * in the application's mediaPlayerService field. onServiceDisconnected is empty, so the field
 * keeps the last interface.
 */
package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.MediaPlayerServiceStub;

final class LibraryServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    LibraryServiceConnection(DRMPlayerApplication application)
    {
        this.application = application;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        this.application.mediaPlayerService = MediaPlayerServiceStub.asInterface(service);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
