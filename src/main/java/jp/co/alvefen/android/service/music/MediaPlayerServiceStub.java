/*
 * Implements the server side of the media player binder protocol. Subclasses supply the
 * MediaPlayerController methods, and onTransact decodes each transaction code, checks the
 * interface token, reads arguments in the proxy's order, calls the method and writes a
 * no-exception header followed by any result. asInterface returns the local object directly to
 * callers in the same process and wraps any other binder in MediaPlayerServiceProxy, so callers
 * use one interface either way.
 */
package jp.co.alvefen.android.service.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MediaPlayerServiceStub extends Binder implements MediaPlayerController
{

    public MediaPlayerServiceStub()
    {
        // Registering under the descriptor lets queryLocalInterface find this object, so
        // in-process callers skip parceling.
        attachInterface(this, "jp.co.alvefen.android.service.music.IMediaPlayerService");
    }

    /**
     * Cast an IBinder object into an IMediaPlayerService
     * interface, generating a proxy if needed.
     */
    public static MediaPlayerController asInterface(IBinder obj)
    {
        if (obj == null)
        {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
        // A non-null local interface means the binder lives in this process; the instanceof test
        // also turns away an object registered under the same descriptor with an unrelated type.
        if ((iin != null) && (iin instanceof MediaPlayerController))
        {
            return (MediaPlayerController)iin;
        }
        return new MediaPlayerServiceProxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data,
        Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            // A descriptor query carries no token, so enforceInterface is not called here.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString("jp.co.alvefen.android.service.music.IMediaPlayerService");
                return true;
            }

            case 3:
            {
                // enforceInterface throws SecurityException when the caller's token differs from
                // this descriptor, before stop ever runs.
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                stop();
                reply.writeNoException();
                return true;
            }

            case 13:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                stopTrack();
                reply.writeNoException();
                return true;
            }

            case 4:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                // Arguments are read in the order the proxy wrote them, list then position;
                // changing either side alone would misread the data.
                String[] list = data.createStringArray();
                int position = data.readInt();
                play(list, position);
                reply.writeNoException();
                return true;
            }

            case 18:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                playPrevious();
                reply.writeNoException();
                return true;
            }

            case 17:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                playNext();
                reply.writeNoException();
                return true;
            }

            case 2:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                boolean flag = isServerStarted();
                reply.writeNoException();
                // writeNoException goes before the result so the proxy's readException sees it
                // first; the boolean travels as int 1 or 0.
                reply.writeInt(flag ? 1 : 0);
                return true;
            }

            case 19:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                int mode = data.readInt();
                setRepeatMode(mode);
                reply.writeNoException();
                return true;
            }

            case 20:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                int repeat = getRepeatMode();
                reply.writeNoException();
                reply.writeInt(repeat);
                return true;
            }

            case 5:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                String name = getFileId();
                reply.writeNoException();
                // A null file id is written as a null string and arrives at the proxy as null.
                reply.writeString(name);
                return true;
            }

            case 6:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                String name = getAlbumName();
                reply.writeNoException();
                reply.writeString(name);
                return true;
            }

            case 7:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                String name = getArtistName();
                reply.writeNoException();
                reply.writeString(name);
                return true;
            }

            case 8:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                String title = getSongTitle();
                reply.writeNoException();
                reply.writeString(title);
                return true;
            }

            case 9:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                byte[] artwork = getArtwork();
                reply.writeNoException();
                // Null artwork is written as a null array and comes back as null from
                // createByteArray.
                reply.writeByteArray(artwork);
                return true;
            }

            case 10:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                int duration = getDuration();
                reply.writeNoException();
                reply.writeInt(duration);
                return true;
            }

            case 11:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                int position = getPosition();
                reply.writeNoException();
                reply.writeInt(position);
                return true;
            }

            case 16:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                // Code 16 reads one int and passes it to seekTo as milliseconds.
                int position = data.readInt();
                seekTo(position);
                reply.writeNoException();
                return true;
            }

            case 15:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                resume();
                reply.writeNoException();
                return true;
            }

            case 12:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                boolean flag = isPlaying();
                reply.writeNoException();
                reply.writeInt(flag ? 1 : 0);
                return true;
            }

            case 14:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                pause();
                reply.writeNoException();
                return true;
            }

            case 1:
            {
                data.enforceInterface("jp.co.alvefen.android.service.music.IMediaPlayerService");
                release();
                reply.writeNoException();
                return true;
            }

            default:
            {
                // Unknown codes go to Binder's default handling, which returns false for codes it
                // does not recognise.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
