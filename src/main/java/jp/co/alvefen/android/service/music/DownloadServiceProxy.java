/*
 * Client side of the download binder interface, used when asInterface gets a binder from another
 * process. Each method obtains two Parcels, writes the interface token and any string argument,
 * and makes a blocking transact with the stub's matching code. It then calls readException, so a
 * failure in the service is thrown again here. Both Parcels are recycled in finally, even when the
 * call throws, and the order of writes and reads must match DownloadServiceStub.onTransact.
 */
package jp.co.alvefen.android.service.music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class DownloadServiceProxy implements IDownloadService {

	private IBinder remote;

	DownloadServiceProxy(IBinder remote) {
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
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IDownloadService");
			this.remote.transact(DownloadServiceStub.TRANSACTION_stop, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void enqueue(String contentId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IDownloadService");
			_data.writeString(contentId);
			this.remote.transact(DownloadServiceStub.TRANSACTION_enqueue, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final boolean isQueued(String contentId) throws RemoteException {
		boolean _result = false;

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("jp.co.alvefen.android.service.music.IDownloadService");
			_data.writeString(contentId);
			this.remote.transact(DownloadServiceStub.TRANSACTION_isQueued, _data, _reply, 0);
			_reply.readException();
			// The stub encodes the boolean as 1 or 0; any nonzero int reads as true.
			_result = (0 != _reply.readInt());
		} finally {
			_reply.recycle();
			_data.recycle();
		}

		return _result;
	}

}
