/*
 * Binder interface of the download service: stop it, add a content id to its queue, and ask
 * whether an id is queued.
 */
package jp.co.alvefen.android.service.music;

import android.os.IInterface;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

	public void stop() throws RemoteException;

	public void enqueue(String contentId) throws RemoteException;

	public boolean isQueued(String contentId) throws RemoteException;
}
