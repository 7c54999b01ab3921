package jp.co.alvefen.android.service.music;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface to a ringer service: stop, playback position and ringing state.
 */
public interface IMailRingerService extends IInterface {

	public void stop() throws RemoteException;

	public int getPosition() throws RemoteException;

	public boolean isRinging() throws RemoteException;
}
