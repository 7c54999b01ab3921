/*
 * Service connection that stores the bound binder, wrapped by MailRingerStub.asInterface, in the
 * application's mailRingerService field. onServiceDisconnected is empty, so the field keeps the
 * last interface.
 */
package jp.co.alvefen.android.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.alvefen.android.service.music.MailRingerStub;

final class MediaServiceConnection
    implements ServiceConnection
{
    final DRMPlayerApplication application;

    MediaServiceConnection(DRMPlayerApplication application)
    {
        this.application = application;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        this.application.mailRingerService = MailRingerStub.asInterface(service);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
