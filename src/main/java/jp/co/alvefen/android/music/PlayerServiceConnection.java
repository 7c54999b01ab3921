/*
 * Service connection that stores the bound binder, wrapped by DownloadServiceStub.asInterface, in
 * the application's downloadService field. onServiceDisconnected is empty, so the field keeps the
 * last interface.
 */
package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.DownloadServiceStub;

final class PlayerServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    PlayerServiceConnection(DRMPlayerApplication application)
    {
        this.application = application;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        this.application.downloadService = DownloadServiceStub.asInterface(service);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
