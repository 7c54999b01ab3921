/*
 * Runs the slow setup of an AudioStreamPlayer off the caller's thread. It opens the cached DRM
 * file with the player's key, copies its metadata into the player, points the player's MediaPlayer
 * at a stream URL on the loopback address and prepares it synchronously. If one of the five caught
 * exception types is thrown, it is printed and reported as onPrepareFailed. The DrmFile is closed
 * on every path once it has been opened.
 */
package jp.co.alvefen.android.service.music;

import java.io.IOException;

import jp.co.alvefen.server.drm.DrmFile;
import jp.co.alvefen.server.drm.DrmKeyException;
import jp.co.alvefen.server.drm.InvalidDrmFileException;

final class PrepareThread extends Thread {

	final AudioStreamPlayer player;

	PrepareThread(AudioStreamPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		DrmFile df = null;

		try {
			String prefix = String.format("%s:%d",
					"http://127.0.0.1", player.port);

			// The player's title, author, publisher and cover stay null until these lines run.
			df = new DrmFile(player.getCachePath(), true, player.getKey());
			player.title = df.getTitle();
			player.author = df.getAuthor();
			player.publisher = df.getPublisher();
			player.cover = df.getCover();

			// The URL is prefix/sessionId/fileId.mp3, with the ids inserted as they are.
			player.mp.setDataSource(prefix + "/" + player.sessionId + "/" + player.fileId + ".mp3");

			// The listeners are set before prepare so that prepared, completion and error events
			// reach the player.
			player.mp.setOnPreparedListener(player.self);
			player.mp.setOnCompletionListener(player.self);
			player.mp.setOnErrorListener(player.self);
			if (player.streamType >= 0) {
				player.mp.setAudioStreamType(player.streamType);
			}
			player.mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			player.listener.onPrepareFailed(player);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			player.listener.onPrepareFailed(player);
		} catch (IOException e) {
			e.printStackTrace();
			player.listener.onPrepareFailed(player);
		} catch (DrmKeyException e) {
			e.printStackTrace();
			player.listener.onPrepareFailed(player);
		} catch (InvalidDrmFileException e) {
			e.printStackTrace();
			player.listener.onPrepareFailed(player);
		} finally {
			if (df != null) {
				try {
					df.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
