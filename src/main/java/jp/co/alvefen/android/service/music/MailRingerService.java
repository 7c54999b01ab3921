/*
 * Plays the ringtone chosen for mail or SMS on the music or alarm stream when a start intent
 * arrives. onStart returns early in four cases: the database did not open, the ringer mode is not
 * normal, bit 1 of the service flags is clear, or the call ringer from the application reports
 * that it is playing. Otherwise it loads the song, copies the notification volume onto the
 * playback stream, mutes notifications and starts a MusicPlayer. The player's callbacks finish the
 * work: onPrepared plays the tone and opens a stop screen, and onPrepareFailed restores mute and
 * volume and releases the player.
 */
package jp.co.alvefen.android.service.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.Ringer;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.DRMPlayerApplication;
import jp.co.alvefen.android.music.MailRingerStopActivity;
import jp.co.alvefen.android.music.MusicPlayer;

public class MailRingerService extends Service implements PlayerListener
{
	private DRMPlayerDatabase dbHelper = null;
	private SQLiteDatabase database = null;
	AudioManager audioManager = null;
	MusicPlayer ringer = null;
	private Ringer songInfo = null;
	/**
	 * Stays -1 when the start intent lacks extraRingerType. Values 1 to 3 select a ringer: 3 the
	 * SMS one, 1 and 2 the mail one.
	 */
	private int ringerType = -1;
	/**
	 * When true, onPrepareFailed asks the application's media player service to resume.
	 */
	boolean remoteConnected = false;
	private boolean callRingerPlaying = false;
	/**
	 * True means this service did not mute notifications, so onPrepareFailed leaves their mute
	 * state alone.
	 */
	boolean streamWasSilent = true;
	/**
	 * Volume of the playback stream before onStart overwrote it; onPrepareFailed writes it back.
	 */
	int savedVolume = 0;
	boolean useAlarmStream = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	MailRingerStub binder = new MailRingerCallback(this);

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.useAlarmStream = DRMPlayerApplication.isAlarmStreamEnabled();
		this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// If getReadableDatabase throws, database stays null, and every later onStart then returns
		// before doing anything.
		try
		{
			dbHelper = new DRMPlayerDatabase(this);
			database = dbHelper.getReadableDatabase();
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			try
			{
				if ( database != null )
				{
					database.close();
				}
			}
			catch (SQLException e)
			{
				e1.printStackTrace();
			}
			dbHelper.close();
		}
	}

	@Override
	public void onDestroy()
	{
		// A ringer still held is stopped and released so the player does not outlive the service.
		if ( this.ringer != null )
		{
			this.ringer.stop();
			this.ringer.release();
			this.ringer = null;
		}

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
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		DRMPlayerApplication app = (DRMPlayerApplication) getApplication();

		// A null intent carries no ringer type, and without a database no ringer can be looked up.
		if ( intent == null || this.database == null )
		{
			return;
		}
		this.ringerType = intent.getIntExtra("extraRingerType", -1);
		int ringerMode = this.audioManager.getRingerMode();
		// Silent or vibrate mode, or a clear bit 1 in the service flags, suppresses the mail tone.
		if ( ringerMode != AudioManager.RINGER_MODE_NORMAL
				|| (DRMPlayerApplication.getServiceFlags() & 1) != 1 )
		{
			return;
		}
		// A call ringtone already playing takes precedence. If isPlaying throws, the value of
		// callRingerPlaying from an earlier start decides.
		if ( app.getRingerService() != null )
		{
			try
			{
				this.callRingerPlaying = app.getRingerService().isPlaying();
			}
			catch (RemoteException e1)
			{
				e1.printStackTrace();
			}

			if ( this.callRingerPlaying )
			{
				return;
			}
		}

		MusicDatabase music = new MusicDatabase(this.database);
		switch ( this.ringerType )
		{
		default:
			break;

		case 1:
		case 2:
		case 3:
			// A ringer still held from an earlier start turns this start into a no-op until
			// clearRinger or onPrepareFailed drops it.
			if ( this.ringer == null )
			{
				// A missing song or a null or empty path plays nothing.
				this.songInfo = this.ringerType == 3 ? music.getRingerSms() : music.getRingerMail();
				if ( this.songInfo != null && this.songInfo.getPath() != null && this.songInfo.getPath().length() != 0 )
				{
					// 正常
					int streamType;
					if ( this.useAlarmStream )
					{
						streamType = AudioManager.STREAM_ALARM;
					}
					else
					{
						streamType = AudioManager.STREAM_MUSIC;
					}

					// The playback stream takes the notification volume; for example, notification
					// volume 5 sets the music stream to 5. The old value is kept for restoring,
					// and a notification volume of 0 skips playback entirely.
					this.savedVolume = this.audioManager.getStreamVolume(streamType);
					if ( audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0 )
					{
						this.audioManager.setStreamVolume(
							streamType,
							audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
							0);

						// Notifications are muted while the tone plays, and streamWasSilent
						// records whether that mute must be undone.
						this.streamWasSilent = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0;
						if ( !this.streamWasSilent )
						{
							this.audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
						}
						this.ringer = new MusicPlayer(this, this.songInfo.getPath(), "RingerMail");
						this.ringer.setListener(this);
						this.ringer.setStreamType(streamType);
						// Playback itself begins in onPrepared, which calls play on this ringer.
						this.ringer.start();	// オーディオの再生開始

						if ( this.ringer != null )
						{
							Message msg = new Message();
							// handleMessage is called directly, so the message runs at once on
							// this thread rather than through the message queue.
							handler.handleMessage(msg);
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public final void onCompletion(AudioStreamPlayer player)
	{
	}

	@Override
	public final void onPrepared(AudioStreamPlayer player)
	{
		// A ringer cleared before preparation finished is handled as a failure, so mute and volume
		// are restored.
		if ( this.ringer == null )
		{
			onPrepareFailed(player);
		}
		else
		{
			this.ringer.play();

			// NO_HISTORY keeps the stop screen off the back stack, and NEW_TASK is required to
			// start an activity from a service.
			Intent stop = new Intent(this, MailRingerStopActivity.class);
			stop.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			stop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(stop);
		}
	}

	final Handler handler = new MailRingerHandler(this);

	@Override
	public final void onPrepareFailed(AudioStreamPlayer player)
	{
		// Undoes onStart's changes: notifications are unmuted, the saved playback volume is
		// restored, then the player is released.
		if ( !this.streamWasSilent )
		{
			this.audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		}
		if ( this.useAlarmStream )
		{
			this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.savedVolume, 0);
		}
		else
		{
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
		}

		// Reset so that a later failure, without a new mute, does not unmute notifications.
		this.streamWasSilent = true;
		if ( this.ringer != null )
		{
			this.ringer.release();
			this.ringer = null;
		}
		if ( this.remoteConnected )
		{
			DRMPlayerApplication app = (DRMPlayerApplication) getApplication();
			try
			{
				app.getMediaPlayerService().resume();
			}
			catch (RemoteException e)
			{
			}
		}
	}

	@Override
	public final void onError(AudioStreamPlayer player)
	{
	}

	/**
	 * Only clears the field; the player is neither stopped nor released here.
	 */
	final void clearRinger()
	{
		this.ringer = null;
	}

	/**
	 * Only marks notifications as not muted by this service; it neither unmutes them nor changes
	 * any volume.
	 */
	final void resumePlayback()
	{
		this.streamWasSilent = true;
	}
}
