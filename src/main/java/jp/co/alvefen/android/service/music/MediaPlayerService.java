/*
 * Plays a playlist of file ids in order. Each id gets an AudioStreamPlayer that fetches its audio
 * from this service's own HTTP server, and the service answers that server's requests as its
 * RequestHandler. startPlayback moves a prepared player from queue to currentItem, plays it, and
 * starts preparing the id that nextFileId hands out. preparingItem limits preparation to one
 * player at a time. The player callbacks re-enter startPlayback, and removeTrack keeps playlist,
 * indices, map and queue consistent when an id is deleted by broadcast or fails to prepare.
 */
package jp.co.alvefen.android.service.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.ProductNotFoundException;
import jp.co.alvefen.android.database.DRMPlayerDatabase;
import jp.co.alvefen.android.music.MediaPlayerActivity;
import jp.co.alvefen.server.HttpServer;
import jp.co.alvefen.server.RequestHandler;

/**
 * Serves playlist tracks over a local HTTP server bound to 127.0.0.1. Each AudioStreamPlayer is
 * keyed by file id in tracksById, and prepared players wait in queue.
 */
public class MediaPlayerService extends Service implements RequestHandler, PlayerListener
{
	DRMPlayerDatabase dbHelper = null;
	SQLiteDatabase database = null;

	private HttpServer server = null;

	/**
	 * Counts HTTP requests in progress: raised when a request starts and lowered when it ends.
	 */
	private int refCount = 0;
	/**
	 * First port tried; onCreate moves up by one after each bind failure.
	 */
	int port = 20200;
	boolean serverStarted = false;

	MediaPlayerService self = null;

	/**
	 * Registered in onCreate for the contents-delete broadcast and unregistered in onDestroy.
	 */
	private ContentsDeleteReceiver controlReceiver = new ContentsDeleteReceiver(this);

	@Override
	public boolean onConnection()
	{
		return true;
	}

	@Override
	public boolean isEncrypted(String pathInfo)
	{
		// A file counts as encrypted exactly when its player supplies a non-null key, so an
		// unknown id reads as unencrypted.
		byte[] drmKey = this.getKey(pathInfo);
		return drmKey != null;
	}

	@Override
	public byte[] getKey(String pathInfo)
	{
		// Path info is '/' followed by an 8-character file id, which is characters 1 to 8. A path
		// shorter than 9 characters throws StringIndexOutOfBoundsException.
		String id = pathInfo.substring(1, 9);
		AudioStreamPlayer player = (AudioStreamPlayer) this.tracksById.get(id);
		return player == null ? null : player.getKey();
	}

	@Override
	public String getContentType()
	{
		return "audio/mp3";
	}

	@Override
	public String getFilePath(String pathInfo)
	{
		// Parses the id as getKey does; an unknown id gives null.
		String id = pathInfo.substring(1, 9);
		AudioStreamPlayer player = (AudioStreamPlayer) this.tracksById.get(id);
		return player == null ? null : player.getCachePath();
	}

	@Override
	public void onRequestStart()
	{
		this.refCount++;
	}

	@Override
	public void onRequestEnd()
	{
		this.refCount--;
	}

	/**
	 * Current time in milliseconds as hex, padded to at least 8 digits. It serves as the server's
	 * path prefix and is handed to every player.
	 */
	String sessionId = null;
	String[] playlist = null;
	/**
	 * Playlist position that nextFileId hands out next, which is usually ahead of the track
	 * playing.
	 */
	int playIndex = -1;
	/**
	 * Counts tracks started. Reaching the playlist length ends playback unless repeatMode is
	 * nonzero.
	 */
	int queueIndex = -1;
	HashMap tracksById = null;
	ArrayList queue = null;
	AudioStreamPlayer currentItem = null;
	/**
	 * 0 after creation, 1 while a first track prepares, 2 while playing, 3 while waiting with an
	 * empty queue. Only states 1 and 3 let onPrepared start playback.
	 */
	int playState = -1;
	AudioStreamPlayer preparingItem = null;
	private NotificationManager notificationManager = null;
	/**
	 * 0 stops at the playlist end, 2 replays currentItem, and any other value wraps around to the
	 * start.
	 */
	int repeatMode = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	private final MediaPlayerServiceStub binder = new MediaPlayerServiceBinder(this);

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			this.self = this;
			this.playState = 0;
			this.serverStarted = false;
			this.tracksById = new HashMap();
			this.queue = new ArrayList();
			dbHelper = new DRMPlayerDatabase(this);
			database = dbHelper.getWritableDatabase();

			// Tries ports from 20200 upward, moving to the next port after each IOException. The
			// eleventh failure, on port 20210, is rethrown to the catch below and leaves
			// serverStarted false.
			for ( int i = 0; ; i++ )
			{
				try
				{
					this.server = new HttpServer("127.0.0.1", this.port, this);
				}
				catch ( IOException e )
				{
					if ( i < 10 )
					{
						this.port++;
						continue;
					}
					else
					{
						throw e;
					}
				}
				this.server.start();
				this.serverStarted = true;
				break;
			}
			this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			this.sessionId = String.format("%08x", System.currentTimeMillis());
			// The same session id is passed to each AudioStreamPlayer created in startPlayback.
			this.server.setPathPrefix(this.sessionId);
		}
		catch (SQLiteException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Registered even when setup above failed, so the unregister in onDestroy always has a
		// matching registration.
		registerReceiver( this.controlReceiver, new IntentFilter( "jp.cmbox.sp.music.contentslist.delete" ) );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if ( this.controlReceiver != null )
		{
			unregisterReceiver( this.controlReceiver );
		}

		// The local server would otherwise keep its port after the service is gone.
		if ( this.server != null )
		{
			try
			{
				this.server.shutdown();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// A track still playing stops with the service, through the player's stop.
		try
		{
			this.binder.stop();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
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

	final String nextFileId()
	{
		// Returns the entry at playIndex and advances it, wrapping after the last. With length 3,
		// index 2 returns the third entry and resets to 0. playIndex must already be within 0 to
		// length - 1.
		String fileId = this.playlist[this.playIndex];
		this.playIndex++;
		if ( this.playIndex >= this.playlist.length )
		{
			this.playIndex = 0;
		}

		return fileId;
	}

	/**
	 * nomedia is true when the current track must not be replayed, as from setNextTrack, a missing
	 * song or a removal. Completion, prepared and error callbacks pass false.
	 */
	private void startPlayback(boolean nomedia)
	{
		cancelNotification();
		// An empty playlist, as removeTrack can leave, starts nothing once the notification is
		// cleared.
		if ( this.playlist.length == 0 )
		{
			return;
		}

		// Repeat mode 2 replays currentItem from position 0, taking the queue head if there is
		// none. It re-adds the player to tracksById because onCompletion removed it.
		if ( this.repeatMode == 2 )
		{
			if ( !nomedia )
			{
				if ( this.currentItem == null )
				{
					this.currentItem = (AudioStreamPlayer) this.queue.remove(0);
				}
				this.tracksById.put(this.currentItem.getFileId(), this.currentItem);
				Intent start = new Intent("jp.co.alvefen.android.play.started");
				start.putExtra("extraFileId", this.currentItem.getFileId());
				sendBroadcast(start);
				this.currentItem.seekTo(0);
				this.currentItem.play();

				showNotification(this.currentItem);
				return;
			}
			else
			{
				// A skip under repeat mode 2 drops the current track and falls through to the
				// normal advance.
				this.currentItem = null;
			}
		}

		// Nothing is prepared yet. State 3 marks the wait, and a preparation starts unless one is
		// already running; onPrepared then calls back here.
		if ( this.queue.size() == 0 )
		{
			this.playState = 3;
			self.sendBroadcast(new Intent("jp.co.alvefen.android.play.preparing"));
			if ( this.preparingItem == null )
			{
				try
				{
					// nextFileId advances playIndex: with playlist [a, b, c] at index 0 this
					// prepares a and leaves index 1.
					AudioStreamPlayer next = new AudioStreamPlayer(self, this.port, self, this.database, nextFileId(), this.sessionId);
					this.tracksById.put(next.getFileId(), next);
					this.preparingItem = next;
					this.preparingItem.startStreaming();
				}
				catch (ProductNotFoundException e)
				{
					e.printStackTrace();
					// The entry's song is gone: drop it, as a failed prepare is dropped, and go on.
					removeTrack(this.playlist[(this.playIndex + this.playlist.length - 1) % this.playlist.length]);
					startPlayback(true);
				}
			}
		}
		else
		{
			this.currentItem = (AudioStreamPlayer) queue.remove(0);

			// The counter is not advanced for a track started out of state 1. For example, length
			// 3 with queueIndex 2 becomes 3, which either wraps to 0 or ends the playlist.
			if ( this.playState != 1 )
			{
				this.queueIndex++;
				if ( this.queueIndex >= this.playlist.length )
				{
					if ( this.repeatMode != 0 )
					{
						this.queueIndex = 0;
					}
					else
					{
						this.currentItem = null;
						this.tracksById.clear();
						this.queue.clear();
						this.sendBroadcast(new Intent("jp.co.alvefen.android.playlist.completed"));
						System.gc();
						return;
					}
				}
			}

			this.playState = 2;
			Intent start = new Intent("jp.co.alvefen.android.play.started");
			start.putExtra("extraFileId", this.currentItem.getFileId());
			sendBroadcast(start);
			this.currentItem.play();

			showNotification(this.currentItem);
			// Keeps one track preparing ahead so the next completion need not wait. A missing song
			// here is only logged.
			if ( this.queue.size() == 0 && this.preparingItem == null )
			{
				try
				{
					AudioStreamPlayer next = new AudioStreamPlayer(self, this.port, self, this.database, nextFileId(), this.sessionId);
					this.tracksById.put(next.getFileId(), next);
					this.preparingItem = next;
					this.preparingItem.startStreaming();
				}
				catch (ProductNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Id 100 is the same one showNotification posts under.
	 */
	final void cancelNotification()
	{
		notificationManager.cancel(100);
	}

	final void preparePlayer()
	{
		// State 1: a new track is being prepared before any starts.
		this.playState = 1;
	}

	/**
	 * currentItem must be non-null here.
	 */
	final void releasePlayer()
	{
		this.currentItem.mp.release();
		this.currentItem = null;
	}

	/**
	 * Advances without replaying, even under repeat mode 2.
	 */
	final void setNextTrack()
	{
		startPlayback(true);
	}

	/**
	 * Acts only when the id is in the playlist; a null playlist or an unknown id does nothing.
	 */
	final void checkingContentsFileId(String fileId)
	{
		for ( int i = 0; this.playlist != null && i < this.playlist.length; i++ )
		{
			if ( this.playlist[i].equals(fileId) )
			{
				removeTrack(fileId);
				return;
			}
		}
	}

	/**
	 * Removes the id from the map, the queue and the playlist, shifting the indices so they keep
	 * pointing at the same neighbours.
	 */
	private void removeTrack(String trackId)
	{
		this.tracksById.remove(trackId);

		for ( Iterator it = this.queue.iterator(); it.hasNext(); )
		{
			AudioStreamPlayer spl = (AudioStreamPlayer) it.next();
			if ( spl.getFileId().equals(trackId) )
			{
				it.remove();
			}
		}

		ArrayList pl = new ArrayList();
		for ( int i = 0; this.playlist != null && i < this.playlist.length; i++ )
		{
			if ( this.playlist[i].equals(trackId) )
			{
				// For example, with [a, b, c] and playIndex 2, removing a at i = 0 gives playIndex
				// 1, which still points at c.
				if ( this.playIndex > i )
				{
					this.playIndex--;
					if ( this.playIndex < 0 )
					{
						this.playIndex = 0;
					}
				}

				// queueIndex also drops when it equals i, so a removed current position steps back
				// one.
				if ( this.queueIndex >= i )
				{
					this.queueIndex--;
				}
			}
			else
			{
				pl.add(this.playlist[i]);
			}
		}

		// Removing the last id stops playback, empties every structure and reports the playlist as
		// completed.
		if ( pl.size() == 0 )
		{
			if ( this.currentItem != null )
			{
				this.currentItem.stop();
				this.currentItem = null;
				System.gc();
			}

			cancelNotification();
			this.tracksById.clear();
			this.queue.clear();
			this.playlist = new String[0];
			this.sendBroadcast(new Intent("jp.co.alvefen.android.playlist.completed"));
		}
		else
		{
			if ( pl.size() != 0 )
			{
				this.playlist = (String[]) pl.toArray(new String[pl.size()]);
			}

			// For example, with [a, b, c] at playIndex 2, removing c leaves length 2 and playIndex
			// 2, which wraps to 0.
			if ( this.playIndex >= this.playlist.length )
			{
				this.playIndex = 0;
			}

			// Only a removed track that is currently playing gets stopped and replaced by the next
			// one.
			if ( this.currentItem != null && this.currentItem.isPlaying() && this.currentItem.getFileId().equals(trackId) )
			{
				this.currentItem.stop();
				startPlayback(true);
			}
		}
	}

	/**
	 * Posts an ongoing notification showing the track's title and author. Tapping it opens
	 * MediaPlayerActivity with extraLaunchNotification set, and FLAG_CANCEL_CURRENT replaces any
	 * earlier pending intent.
	 */
	final void showNotification(AudioStreamPlayer current)
	{
		Notification n = new Notification(R.drawable.notify_playing,
			getString(R.string.app_name), System.currentTimeMillis());

		n.flags = Notification.FLAG_ONGOING_EVENT;

		Intent open = new Intent(this, MediaPlayerActivity.class);
		open.putExtra("extraLaunchNotification", true);
		open.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent si = PendingIntent.getActivity(this, 0, open,
			PendingIntent.FLAG_CANCEL_CURRENT);
		n.setLatestEventInfo(this, current.getTitle(),
			current.getAuthor(), si);
		notificationManager.notify(100, n);
	}

	@Override
	public void onCompletion(AudioStreamPlayer player)
	{
		// Players no longer in tracksById are ignored. The entry is removed only if it holds this
		// exact player, since a newer player may hold the same id.
		if ( this.tracksById.containsKey(player.getFileId()) )
		{
			AudioStreamPlayer spl = (AudioStreamPlayer) this.tracksById.get(player.getFileId());
			if ( spl == player )
			{
				this.tracksById.remove(player.getFileId());
			}

			Intent intent = new Intent("jp.co.alvefen.android.play.completed");
			intent.putExtra("extraFileId", player.getFileId());
			sendBroadcast(intent);

			startPlayback(false);
		}
	}

	@Override
	public void onPrepared(AudioStreamPlayer player)
	{
		// Clearing preparingItem lets startPlayback prepare the next track. Outside states 1 and 3
		// the player waits in the queue until the current track ends.
		this.preparingItem = null;
		if ( this.tracksById.containsKey(player.getFileId()) )
		{
			this.queue.add(player);
			if ( this.playState == 1
				|| this.playState == 3 )
			{
				Intent intent = new Intent("jp.co.alvefen.android.play.prepared");
				intent.putExtra("extraFileId", player.getFileId());
				sendBroadcast(intent);

				startPlayback(false);
			}
		}
	}

	@Override
	public void onPrepareFailed(AudioStreamPlayer player)
	{
		this.preparingItem = null;
		if ( this.tracksById.containsKey(player.getFileId()) )
		{
			// The failing id leaves the playlist entirely, and playback continues only if it was
			// waiting.
			removeTrack(player.getFileId());
			Intent intent = new Intent("jp.co.alvefen.android.play.prepareerror");
			intent.putExtra("extraFileId", player.getFileId());
			sendBroadcast(intent);

			if ( this.playState == 1
				|| this.playState == 3 )
			{
				startPlayback(false);
			}
		}
	}

	@Override
	public void onError(AudioStreamPlayer player)
	{
		// An error keeps the id in the playlist; only the map entry goes before the next track
		// starts.
		if ( this.tracksById.containsKey(player.getFileId()) )
		{
			this.tracksById.remove(player.getFileId());
			Intent intent = new Intent("jp.co.alvefen.android.play.error");
			intent.putExtra("extraFileId", player.getFileId());
			sendBroadcast(intent);

			startPlayback(false);
		}

	}
}
