/*
 * Implements the server side of the ringer binder protocol. asInterface returns the local
 * implementation for an in-process binder and a RingerServiceProxy for any other. onTransact
 * checks the token on codes 1 and 2, runs reloadRinger or isPlaying, and writes the no-exception
 * header plus any result. The descriptor string must be identical in attachInterface,
 * queryLocalInterface, enforceInterface and the proxy.
 */
package jp.co.alvefen.android.service.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RingerServiceStub extends Binder implements RingerServiceInterface
{

    public RingerServiceStub()
    {
        attachInterface(this, "jp.co.alvefen.android.service.music.IRingerService");
    }

    /**
     * Cast an IBinder object into an IRingerService
     * interface, generating a proxy if needed.
     */
    public static RingerServiceInterface asInterface(IBinder obj)
    {
        if (obj == null)
        {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("jp.co.alvefen.android.service.music.IRingerService");
        if ((iin != null) && (iin instanceof RingerServiceInterface))
        {
            return (RingerServiceInterface)iin;
        }
        return new RingerServiceProxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data,
        Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            // Descriptor queries carry no token, so they are answered without enforceInterface.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString("jp.co.alvefen.android.service.music.IRingerService");
                return true;
            }

            case 1:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IRingerService");
                reloadRinger();
                reply.writeNoException();
                return true;
            }

            case 2:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IRingerService");
                boolean play = isPlaying();
                reply.writeNoException();
                // The boolean goes out as int 1 or 0, and the proxy reads it back with a non-zero
                // test.
                reply.writeInt((play == true)? 1: 0);
                return true;
            }

            default:
            {
                // Other codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
