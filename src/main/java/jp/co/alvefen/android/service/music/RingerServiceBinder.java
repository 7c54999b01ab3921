/*
 * Serves the ringer binder calls by working on RingerService's shared fields. reloadRinger
 * discards any current ringer and, when the music database has a ringer voice, builds a new
 * MusicPlayer for it and starts it on the alarm or music stream. isPlaying reports on whichever
 * ringer is currently held.
 */
package jp.co.alvefen.android.service.music;

import android.media.AudioManager;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.music.MusicPlayer;

final class RingerServiceBinder extends RingerServiceStub
{
    final RingerService service;

    RingerServiceBinder(RingerService service)
    {
        this.service = service;
    }

    @Override
    public final void reloadRinger()
    {
        // The old ringer is stopped, released and nulled first, so if no ringer voice is found the
        // field stays null and isPlaying returns false.
        if (service.ringer != null)
        {
            service.ringer.stop();
            service.ringer.release();
            service.ringer = null;
        }
        MusicDatabase musicDatabase = new MusicDatabase(service.database);

        // 着信音を取得する。
        if (musicDatabase.getRingerVoice() != null)
        {
            service.songInfo = musicDatabase.getRingerVoice();
            service.ringer = new MusicPlayer(service, service.songInfo.getPath(),
                "RingerVoice");
            // The stream type is chosen by useAlarmStream and set before start is called.
            if (service.useAlarmStream)
            {
                service.ringer.setStreamType(AudioManager.STREAM_ALARM);
            }
            else
            {
                service.ringer.setStreamType(AudioManager.STREAM_MUSIC);
            }
            service.ringer.start();
        }
    }

    @Override
    public final boolean isPlaying()
    {
        boolean playing = false;
        if (service.ringer != null)
        {
            playing = service.ringer.isPlaying();
        }
        return playing;
    }

}
