/*
 * Implements the client-side proxy for the ringer binder. Each call writes the interface token
 * into pooled Parcels and transacts synchronously, using code 1 for reloadRinger and 2 for
 * isPlaying. It then rethrows any remote exception and recycles both parcels in finally. These
 * codes must match RingerServiceStub.onTransact.
 */
package jp.co.alvefen.android.service.music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class RingerServiceProxy implements RingerServiceInterface
{
    private IBinder remoteBinder;

    RingerServiceProxy(IBinder remote)
    {
        this.remoteBinder = remote;
    }

    @Override
    public final IBinder asBinder()
    {
        return remoteBinder;
    }

    @Override
    public final void reloadRinger()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IRingerService");
            remoteBinder.transact(1, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final boolean isPlaying()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IRingerService");
            remoteBinder.transact(2, _data, _reply, 0);
            _reply.readException();
            // The stub sends the flag as int 1 or 0, so any non-zero value reads as true.
            return _reply.readInt() != 0;
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }
}
