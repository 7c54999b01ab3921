/*
 * Server-side base for the ringer binder interface. A subclass implements stop, getPosition and
 * isRinging, and onTransact picks the method by transaction code, checks the token, calls it and
 * writes the no-exception marker followed by any result. asInterface returns the local object in
 * the same process and a MailRingerProxy otherwise.
 */
package jp.co.alvefen.android.service.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MailRingerStub extends Binder implements IMailRingerService {

	/**
	 * These codes are numbered apart from the download stub's, so stop is 1 here but 3 there;
	 * MailRingerProxy must use these.
	 */
	static final int TRANSACTION_stop = 1;
	static final int TRANSACTION_getPosition = 2;
	static final int TRANSACTION_isRinging = 3;

	public MailRingerStub() {
		this.attachInterface(this, "jp.co.alvefen.android.service.music.IMailRingerService");
	}

	public static IMailRingerService asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}

		IInterface iin = obj.queryLocalInterface("jp.co.alvefen.android.service.music.IMailRingerService");

		if ((iin != null) && (iin instanceof IMailRingerService)) {
			return (IMailRingerService) iin;
		} else {
			return new MailRingerProxy(obj);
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
			reply.writeString("jp.co.alvefen.android.service.music.IMailRingerService");
			return true;

		case TRANSACTION_stop: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IMailRingerService");
			this.stop();
			reply.writeNoException();
			return true;
		}

		case TRANSACTION_getPosition: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IMailRingerService");
			int _result = this.getPosition();
			reply.writeNoException();
			// The position is written after the no-exception marker, the order the proxy reads it
			// in.
			reply.writeInt(_result);
			return true;
		}

		case TRANSACTION_isRinging: {
			data.enforceInterface("jp.co.alvefen.android.service.music.IMailRingerService");
			boolean _result = this.isRinging();
			reply.writeNoException();
			// The boolean is sent as 1 or 0 after the no-exception marker.
			reply.writeInt((_result) ? (1) : (0));
			return true;
		}
		}

		return super.onTransact(code, data, reply, flags);
	}

}
