/*
 * Server-side base for the download binder interface. A subclass supplies stop, enqueue and
 * isQueued, and onTransact unpacks each incoming Parcel, checks the interface token, calls the
 * method and writes the reply. asInterface turns a binder into an IDownloadService: it returns the
 * local object when it lives in the same process and a DownloadServiceProxy otherwise.
 */
package jp.co.alvefen.android.service.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DownloadServiceStub extends Binder implements IDownloadService {

	/**
	 * DownloadServiceProxy uses these same transaction codes; changing one side without the other
	 * sends calls to the wrong method.
	 */
	static final int TRANSACTION_enqueue = 1;
	static final int TRANSACTION_isQueued = 2;
	static final int TRANSACTION_stop = 3;

	public DownloadServiceStub() {
		this.attachInterface(this, "jp.co.alvefen.android.service.music.IDownloadService");
	}

	public static IDownloadService asInterface(IBinder obj) {
		// A null binder gives a null interface, not a proxy.
		if (obj == null) {
			return null;
		}

		IInterface iin = obj.queryLocalInterface("jp.co.alvefen.android.service.music.IDownloadService");

		if ((iin != null) && (iin instanceof IDownloadService)) {
			return (IDownloadService) iin;
		} else {
			return new DownloadServiceProxy(obj);
		}
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("jp.co.alvefen.android.service.music.IDownloadService");
			return true;

		case TRANSACTION_stop: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IDownloadService");
			this.stop();
			reply.writeNoException();
			return true;
		}

		case TRANSACTION_enqueue: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IDownloadService");
			String _arg0;
			_arg0 = data.readString();
			this.enqueue(_arg0);
			reply.writeNoException();
			return true;
		}

		case TRANSACTION_isQueued: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IDownloadService");
			String _arg0;
			_arg0 = data.readString();
			boolean _result = this.isQueued(_arg0);
			reply.writeNoException();
			reply.writeInt((_result) ? (1) : (0));
			return true;
		}
		}

		// Codes not listed here fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

}
