/*
 * Client side of the ringer binder interface for a remote binder. Each call writes the interface
 * token, makes a blocking transact with the MailRingerStub code, throws any remote exception again
 * through readException, and then reads an int result. Parcels are recycled in finally.
 * getPosition returns the int as sent, and isRinging treats any nonzero int as true.
 */
package jp.co.alvefen.android.service.music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class MailRingerProxy implements IMailRingerService {

	private IBinder remote;

	MailRingerProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	@Override
	public final void stop() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMailRingerService");
			this.remote.transact(MailRingerStub.TRANSACTION_stop, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final int getPosition() throws RemoteException {
		int _result;

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMailRingerService");
			this.remote.transact(MailRingerStub.TRANSACTION_getPosition, _data, _reply, 0);
			_reply.readException();
			// This is read only after readException returns, so a remote failure throws before
			// _result is used.
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}

		return _result;
	}

	@Override
	public final boolean isRinging() throws RemoteException {
		boolean _result = false;

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMailRingerService");
			this.remote.transact(MailRingerStub.TRANSACTION_isRinging, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}

		return _result;
	}

}
