/*
 * Stands in on the client side for a media player controller reached through a remote IBinder.
 * Each method writes the interface token and its arguments into pooled Parcels, sends them with a
 * fixed transaction code, then rethrows any exception reported in the reply before reading a
 * result. The codes and the order of written and read values must match
 * MediaPlayerServiceStub.onTransact exactly, or the other side reads the wrong fields. Every call
 * blocks until the reply arrives (flags 0), and both parcels are recycled in finally even when
 * transact or readException throws.
 */
package jp.co.alvefen.android.service.music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Media player service client proxy class
 */
final class MediaPlayerServiceProxy implements MediaPlayerController
{
    /**
     * This is the binder obtained for the service; asBinder hands back this same object.
     */
    private IBinder remoteBinder;

    MediaPlayerServiceProxy(IBinder remote)
    {
        this.remoteBinder = remote;
    }

    @Override
    public final IBinder asBinder()
    {
        return remoteBinder;
    }

    @Override
    public final void play(String[] fileList, int fileIndex)
        throws RemoteException
    {
        // Both parcels come from the Parcel pool and are returned by recycle, so neither may be
        // touched after the finally block.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            // The token must be written first, because the stub's enforceInterface checks it
            // before reading anything else.
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // The list is written before the index, the same order in which code 4 reads them back
            // with createStringArray and readInt.
            _data.writeStringArray(fileList);
            _data.writeInt(fileIndex);
            // Code 4 maps to play in the stub; flags 0 makes this a two-way call that waits for
            // the reply.
            remoteBinder.transact(4, _data, _reply, 0);
            // readException rethrows an exception the stub wrote in place of writeNoException; it
            // must come before any result read, because that header comes first in the reply.
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void stop()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 3 stops the whole session on the service side, including clearing its track map
            // and queue.
            remoteBinder.transact(3, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void stopTrack()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 13 stops only the current track.
            remoteBinder.transact(13, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void playPrevious()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 18 goes to playPrevious and code 17 below to playNext; the numbers do not
            // follow method order, so keep each one paired with its case in the stub.
            remoteBinder.transact(18, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void playNext()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(17, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final boolean isServerStarted()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(2, _data, _reply, 0);
            _reply.readException();
            // The stub writes the boolean as int 1 or 0, so any non-zero value reads as true.
            return _reply.readInt() != 0;
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setRepeatMode(int mode)
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // The mode is sent as a raw int, and neither side checks its range here.
            _data.writeInt(mode);
            remoteBinder.transact(19, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final int getRepeatMode()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 20 returns the int most recently stored through setRepeatMode.
            remoteBinder.transact(20, _data, _reply, 0);
            _reply.readException();
            return _reply.readInt();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final String getFileId()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(5, _data, _reply, 0);
            _reply.readException();
            // The service answers null when nothing is current, and readString passes that null
            // through to the caller.
            return _reply.readString();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final String getAlbumName()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Codes 6, 7 and 8 carry album name, artist name and song title respectively.
            remoteBinder.transact(6, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final String getArtistName()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(7, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final String getSongTitle()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(8, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final byte[] getArtwork()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(9, _data, _reply, 0);
            _reply.readException();
            // createByteArray allocates a new array from the reply and returns null when the
            // service wrote null artwork.
            return _reply.createByteArray();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final int getDuration()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(10, _data, _reply, 0);
            _reply.readException();
            // Duration here and position below come back as -1 when the service has no current
            // item.
            return _reply.readInt();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final int getPosition()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(11, _data, _reply, 0);
            _reply.readException();
            return _reply.readInt();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void seekTo(int msec)
        throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // The milliseconds value passes through unchanged, and code 16 hands it to seekTo.
            _data.writeInt(msec);
            remoteBinder.transact(16, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void resume()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 15 restarts the current item, and code 14 below pauses it.
            remoteBinder.transact(15, _data, _reply, 0);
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
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(12, _data, _reply, 0);
            _reply.readException();
            // Code 12 answers whether the current item is playing, decoded like isServerStarted.
            return _reply.readInt() != 0;
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void pause()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            remoteBinder.transact(14, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void release()
        throws RemoteException
    {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
            _data.writeInterfaceToken("jp.co.alvefen.android.service.music.IMediaPlayerService");
            // Code 1 reaches release; the call still blocks and can still throw RemoteException
            // even though MediaPlayerServiceBinder.release has an empty body.
            remoteBinder.transact(1, _data, _reply, 0);
            _reply.readException();
        }
        finally
        {
            _reply.recycle();
            _data.recycle();
        }
    }
}
