package jp.co.alvefen.android.service.music;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface of MediaPlayerService, in transaction-code order.
 */
public interface MediaPlayerController extends IInterface
{
    public void release() throws RemoteException;

    public boolean isServerStarted() throws RemoteException;

    public void stop() throws RemoteException;

    public void play(String[] fileList, int position) throws RemoteException;

    public String getFileId() throws RemoteException;

    public String getAlbumName() throws RemoteException;

    public String getArtistName() throws RemoteException;

    public String getSongTitle() throws RemoteException;

    public byte[] getArtwork() throws RemoteException;

    public int getDuration() throws RemoteException;

    public int getPosition() throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public void stopTrack() throws RemoteException;

    public void pause() throws RemoteException;

    public void resume() throws RemoteException;

    public void seekTo(int msec) throws RemoteException;

    public void playNext() throws RemoteException;

    public void playPrevious() throws RemoteException;

    public void setRepeatMode(int mode) throws RemoteException;

    public int getRepeatMode() throws RemoteException;
}
