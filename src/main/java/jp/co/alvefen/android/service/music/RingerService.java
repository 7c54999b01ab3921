/*
 * Plays a chosen voice-call ringtone in place of the system ring. onCreate opens the database,
 * loads the voice ringer, starts preparing a MusicPlayer on the alarm or music stream, and
 * registers a CallStateListener. onRinging mutes the ring stream, scales the playback volume to
 * the ring volume, pauses the media player service if it is playing, and plays the tone. onIdle
 * undoes those changes and prepares the player again. The shared fields record what onRinging
 * changed, so that onIdle restores only that.
 */
package jp.co.alvefen.android.service.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Ringer;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.android.music.MusicPlayer;

public class RingerService extends Service
{

	DRMPlayerDatabase dbHelper = null;
	SQLiteDatabase database = null;

	Ringer songInfo = null;
	MusicPlayer ringer = null;
	private AudioManager audioManager = null;
	/**
	 * True when the media player service was playing at ring time; onIdle resumes it and then
	 * clears the flag.
	 */
	private boolean remoteBusy = false;
	/**
	 * Defaults to true; false means onRinging muted the ring stream.
	 */
	private boolean wasMuted = true;
	/**
	 * Stays -1 until onRinging saves the playback stream's volume; onIdle restores only values of
	 * 0 or more.
	 */
	private int savedVolume = -1;
	private boolean volumeAdjusted = false;
	boolean useAlarmStream = false;
	long callStartTime = 0;
	private int ringVolume = 0;
	public DRMPlayerApplication application = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	RingerServiceStub binder = new RingerServiceBinder(this);

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.application = (DRMPlayerApplication) getApplication();

		this.useAlarmStream = DRMPlayerApplication.isAlarmStreamEnabled();
		this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		try
		{
			dbHelper = new DRMPlayerDatabase(this);
			database = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			try
			{
				if ( database != null )
				{
					database.close();
				}
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			dbHelper.close();

			this.stopSelf();
			return;
		}

		songInfo = new MusicDatabase(database).getRingerVoice();
		// Without a voice ringer, ringer stays null, and onRinging unmutes the ring stream so the
		// system ringtone sounds.
		if ( songInfo != null )
		{
			ringer = new MusicPlayer(this, songInfo.getPath(), "RingerVoice");

			if ( this.useAlarmStream )
			{
				this.ringer.setStreamType(AudioManager.STREAM_ALARM);
			}
			else
			{
				this.ringer.setStreamType(AudioManager.STREAM_MUSIC);
			}

			// Prepares the tone ahead of any call; onRinging plays it only once isPrepared is
			// true.
			this.ringer.start();
		}
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call states arrive through this listener or through onStart from CallReceiver; the
		// application turns one of the two paths off.
		mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy()
	{
		try
		{
			if ( database != null )
			{
				database.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		dbHelper.close();
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE unregisters the listener so call states stop reaching a destroyed service.
		mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		if ( this.ringer != null )
		{
			this.ringer.stop();
			this.ringer.release();
			this.ringer = null;
		}

		super.onDestroy();
	}

	final void onRinging()
	{
		int streamType;

		this.ringVolume = 0;
		Log.v("#######", "TelephonyManager.CALL_STATE_RINGING " + System.currentTimeMillis());
		this.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		// A ring volume of 0 leaves everything untouched, so the phone stays silent.
		if ( this.ringVolume != 0 )
		{
			this.wasMuted = this.ringVolume == 0;
			// The ring stream is muted first, and each branch below that cannot play the tone
			// unmutes it again.
			if ( !this.wasMuted )
			{
				this.audioManager.setStreamMute(AudioManager.STREAM_RING, true);
			}

			// メール着信音の停止メッセージを送信
			Intent intent = new Intent();
			intent.setAction("jp.co.alvefen.android.mailringer.stop");

			sendBroadcast(intent);

			int ringerMode = this.audioManager.getRingerMode();
			if ( ringerMode != AudioManager.RINGER_MODE_NORMAL )
			{
				this.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
			}
			else if ( this.ringer == null || !this.ringer.isPrepared() )
			{
				this.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
			}
			else if ( (DRMPlayerApplication.getServiceFlags() & 1) != 1 )
			{
				this.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
			}
			else
			{
				try
				{
					this.remoteBusy = this.application.getMediaPlayerService().isPlaying();
				}
				catch (RemoteException e)
				{
				}

				if ( this.songInfo.getPath() != null )
				{
					Log.v("#######", "TelephonyManager.CHECK_STREAM_TYPE " + (System.currentTimeMillis() - this.callStartTime));
					if ( this.useAlarmStream )
					{
						streamType = AudioManager.STREAM_ALARM;
					}
					else
					{
						streamType = AudioManager.STREAM_MUSIC;
					}

					this.savedVolume = this.audioManager.getStreamVolume(streamType);

					// Scales the ring volume proportionally to the playback stream. For example,
					// ring 5 of max 7 on a music stream with max 15 gives round(5 × 15 / 7) =
					// round(10.71) = 11.
					this.audioManager.setStreamVolume(streamType,
						Math
							.round(this.ringVolume
								* ((float) this.audioManager.getStreamMaxVolume(streamType) / this.audioManager
									.getStreamMaxVolume(AudioManager.STREAM_RING))), 0);

					// Tells onIdle that a volume was saved and that the ring mute belongs to this
					// call.
					this.volumeAdjusted = true;

					try
					{
						if ( this.remoteBusy )
						{
							this.application.getMediaPlayerService().pause();
						}
					}
					catch (RemoteException e)
					{
					}

					this.ringer.play();
				}
				else
				{
					this.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
				}
			}
		}
	}

	final void onOffhook()
	{
		Log.d("#######", "TelephonyManager.CALL_STATE_OFFHOOK");
		// Answering only stops the tone; onIdle restores the mute, the volume and the paused
		// media.
		if ( this.ringer != null )
		{
			if ( this.ringer.isPlaying() )
			{
				this.ringer.stop();
			}
		}
	}

	final void onIdle()
	{
		Log.d("#######", "TelephonyManager.CALL_STATE_IDLE");

		if ( this.ringer != null )
		{
			if ( this.ringer.isPlaying() )
			{
				this.ringer.stop();
			}
		}

		try
		{
			if ( this.remoteBusy )
			{
				this.application.getMediaPlayerService().resume();
			}
		}
		catch (RemoteException e)
		{
		}

		// Unmutes the ring stream only if onRinging muted it and went on to play the tone.
		if ( !this.wasMuted && this.volumeAdjusted )
		{
			this.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
		}

		if ( this.volumeAdjusted && this.savedVolume >= 0 )
		{
			if ( this.useAlarmStream )
			{
				this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.savedVolume, 0);
			}
			else
			{
				this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
			}
		}

		// reset the stream muting flag so it knows if we muted it for a call
		// and can unmute it again if needed.
		this.wasMuted = true;
		// A player that is not prepared is started again so the next ring finds it ready.
		if ( this.ringer != null && !this.ringer.isPrepared() )
		{
			this.ringer.start();
		}

		this.remoteBusy = false;
		this.volumeAdjusted = false;
	}

	public PhoneStateListener phoneListener = new CallStateListener(this);

	@Override
	public void onStart(Intent ringerIntent, int startId)
	{
		// Intents from CallReceiver carry the state under PHONE_STATE; any other start only
		// reaches super.onStart.
		if ( ringerIntent != null && ringerIntent.hasExtra("PHONE_STATE") )
		{
			String state = ringerIntent.getStringExtra("PHONE_STATE");
			Log.d("RingerService#onStart", "state = " + state);
			// While the ringer is disabled, every state is ignored, including the restores done by
			// IDLE.
			if ( !DRMPlayerApplication.isRingerDisabled() )
			{
				if ( state.equals("RINGING") )
				{
					onRinging();
				}
				else if ( state.equals("OFFHOOK") )
				{
					onOffhook();
				}
				else if ( state.equals("IDLE") )
				{
					onIdle();
				}
			}
		}

		super.onStart(ringerIntent, startId);
	}
}
