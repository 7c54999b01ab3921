package jp.co.alvefen.android.service.music;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface of MediaPlayerService, in transaction-code order. The names of the Binder's
 * bodies differ from what they do: isPlaying answers whether the local server is started,
 * isReady whether a track plays, pause stops the track, resume pauses, stopPlayback plays or
 * unpauses; getFilePath gives the album, getAlbumName the artist and getArtistName the title.
 */
public interface MediaPlayerController extends IInterface
{
    public void release() throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public void stop() throws RemoteException;

    public void play(String[] fileList, int position) throws RemoteException;

    public String getTrackName() throws RemoteException;

    public String getFilePath() throws RemoteException;

    public String getAlbumName() throws RemoteException;

    public String getArtistName() throws RemoteException;

    public byte[] getArtwork() throws RemoteException;

    public int getDuration() throws RemoteException;

    public int getPosition() throws RemoteException;

    public boolean isReady() throws RemoteException;

    public void pause() throws RemoteException;

    public void resume() throws RemoteException;

    public void stopPlayback() throws RemoteException;

    public void seekTo(int msec) throws RemoteException;

    public void playNext() throws RemoteException;

    public void playPrevious() throws RemoteException;

    public void setRepeatMode(int mode) throws RemoteException;

    public int getRepeatMode() throws RemoteException;
}
