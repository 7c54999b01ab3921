/*
 * Service connection that stores the bound binder, wrapped by RingerServiceStub.asInterface, in
 * the application's ringerService field. onServiceDisconnected is empty, so the field keeps its
 * last value.
 */
package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.RingerServiceStub;

final class DownloadServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    DownloadServiceConnection(DRMPlayerApplication application)
    {
        this.application = application;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        this.application.ringerService = RingerServiceStub.asInterface(service);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
