package jp.co.alvefen.android.service.music;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 着信音再生サービスＩ／Ｆ
 */
public interface RingerServiceInterface extends IInterface
{

    /**
     * 指定の着信音を再生する。再生中のものがあれば、停止し、指定のものを再生する。
     *
     * @throws RemoteException
     */
    public void reloadRinger()
        throws RemoteException;

    /**
     * 着信音を再生しているかどうか。
     *
     * @throws RemoteException
     */
    public boolean isPlaying()
        throws RemoteException;

}
