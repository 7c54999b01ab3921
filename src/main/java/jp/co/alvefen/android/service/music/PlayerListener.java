/*
 * Callbacks that an AudioStreamPlayer reports to: playback completed, prepared, preparation
 * failed, and MediaPlayer error.
 */
package jp.co.alvefen.android.service.music;

import java.util.EventListener;

public interface PlayerListener extends EventListener {

	public void onCompletion(AudioStreamPlayer p);

	public void onPrepared(AudioStreamPlayer p);

	public void onPrepareFailed(AudioStreamPlayer p);

	public void onError(AudioStreamPlayer p);
}
