/*
 * Callback interface through which a finished download reports its content id.
 */
package jp.co.alvefen.android.service.music;

import java.util.EventListener;

public interface DownloadListener extends EventListener {

	/**
	 * ダウンロードが終了した時に呼ばれる
	 * 
	 * @param contentId
	 */
	public void onDownloadFinished(String contentId);
}
