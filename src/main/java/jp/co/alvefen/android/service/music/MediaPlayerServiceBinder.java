/*
 * Serves the media player binder calls inside MediaPlayerService by reading and writing the
 * service's fields directly. play and playPrevious set the playlist indexes, build an
 * AudioStreamPlayer, register it in tracksById as preparingItem and start streaming. The other
 * commands and queries act on currentItem, and the queries return null, -1 or false when there is
 * none. Calls arrive through MediaPlayerServiceStub.onTransact, so this class holds only the
 * behaviour, not the wire format.
 */
package jp.co.alvefen.android.service.music;

import android.content.Intent;

import jp.co.alvefen.android.data.ProductNotFoundException;

/**
 * stream Server Binder class
 */
final class MediaPlayerServiceBinder extends MediaPlayerServiceStub
{
    final MediaPlayerService service;

    /**
     * コンストラクタ
     *
     * @param service MediaPlayerService 音楽再生／制御サービスクラスオブジェクト
     */
    MediaPlayerServiceBinder(MediaPlayerService service)
    {
        this.service = service;
    }

    @Override
    public final void play(String[] fileList, int position)
    {
        // playIndex and queueIndex both start at the requested position, which is not
        // range-checked here.
        service.playlist = fileList;
        service.playIndex = position;
        service.queueIndex = position;

        try
        {
            // nextFileId() is called only after the playlist and indexes above are set, so it sees
            // the new position.
            service.preparePlayer();
            AudioStreamPlayer player = new AudioStreamPlayer
                (      service.self,
                        service.port, service.self, service.database,
                        service.nextFileId(),
                        service.sessionId);
            service.tracksById.put(player.getFileId(), player);
            service.self.sendBroadcast(new Intent("jp.co.alvefen.android.play.preparing"));
            // The new player is held in preparingItem, not currentItem, while it streams; until it
            // is promoted, the getters below still answer for currentItem.
            service.preparingItem = player;
            System.gc();
            player.startStreaming();
        }
        catch (ProductNotFoundException e)
        {
            // When the product is not found, the exception is only printed, and the playlist and
            // indexes set above remain changed.
            e.printStackTrace();
        }
    }

    @Override
    public final void stop()
    {
        // The player is stopped and released only when currentItem exists, but tracksById and
        // queue are always emptied.
        if (service.currentItem != null)
        {
            service.cancelNotification();
            service.currentItem.stop();
            service.releasePlayer();
        }
        service.tracksById.clear();
        service.queue.clear();
    }

    @Override
    public final void release()
    {

    }

    @Override
    public final void stopTrack()
    {
        if (service.currentItem != null)
        {
            service.currentItem.stop();
            service.cancelNotification();
        }
    }

    @Override
    public final void pause()
    {
        if (service.currentItem != null)
        {
            service.currentItem.pause();
            service.cancelNotification();
        }
    }

    @Override
    public final void playPrevious()
    {
        // A full stop runs first, clearing tracksById and the queue before the previous track's
        // player is registered.
        stop();
        // Steps back one entry and wraps from first to last: with a 5-entry playlist, queueIndex 3
        // becomes 2 and 0 becomes 4.
        if (service.queueIndex > 0)
        {
            service.queueIndex--;
        }
        else
        {
            service.queueIndex = service.playlist.length - 1;
        }

        service.playIndex = service.queueIndex;

        try
        {
            // preparePlayer is skipped only when playState equals 1.
            if (service.playState != 1)
            {
                service.preparePlayer();
            }
            AudioStreamPlayer player = new AudioStreamPlayer
                (
                        service.self,
                        service.port, service.self, service.database,
                        service.nextFileId(), service.sessionId);
            service.tracksById.put(player.getFileId(), player);
            service.self.sendBroadcast(new Intent("jp.co.alvefen.android.play.preparing"));
            service.preparingItem = player;
            player.startStreaming();
        }
        catch (ProductNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void playNext()
    {
        // 曲を止める。
        stopTrack();

        service.setNextTrack();
    }

    @Override
    public final void setRepeatMode(int mode)
    {
        service.repeatMode = mode;
    }

    @Override
    public final int getRepeatMode()
        {
        return service.repeatMode;
        }

    @Override
    public final String getFileId()
    {
        return service.currentItem == null ? null : service.currentItem.getFileId();
    }

    @Override
    public final String getAlbumName()
    {
        // The album name is taken from the item's publisher field, and the artist name below from
        // its author field.
        return service.currentItem == null ? null : service.currentItem.getPublisher();
    }

    @Override
    public final String getArtistName()
    {
        return service.currentItem == null ? null : service.currentItem.getAuthor();
    }

    @Override
    public final String getSongTitle()
    {
        return service.currentItem == null ? null : service.currentItem.getTitle();
    }

    @Override
    public final byte[] getArtwork()
    {
        return service.currentItem == null ? null : service.currentItem.getCover();
    }

    @Override
    public final boolean isServerStarted()
    {
        return service.serverStarted;
    }

    @Override
    public final int getDuration()
    {
        // Duration and position both report -1 when there is no current item.
        return service.currentItem == null? -1: service.currentItem.getDuration();
    }

    @Override
    public final int getPosition()
    {
        return service.currentItem == null? -1: service.currentItem.getCurrentPosition();
    }

    @Override
    public final boolean isPlaying()
    {
        return service.currentItem == null? false: service.currentItem.isPlaying();
    }

    @Override
    public final void seekTo(int msec)
    {
        if (service.currentItem != null)
        {
            service.currentItem.seekTo(msec);
        }
    }

    @Override
    public final void resume()
    {
        if (service.currentItem != null)
        {
            // resume restarts the current item and shows its notification again, undoing the
            // notification cancel done by pause and stopTrack.
            service.currentItem.play();
            service.showNotification(service.currentItem);
        }
    }

}
