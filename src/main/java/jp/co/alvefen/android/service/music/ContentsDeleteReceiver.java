/*
 * Listens for the content-list delete broadcast and passes the deleted file's id to the owning
 * MediaPlayerService, which decides what to do with it. The receiver keeps no state except its
 * reference to that service.
 */
package jp.co.alvefen.android.service.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Contents Delete Broadcast Receiver
 */
final class ContentsDeleteReceiver extends BroadcastReceiver
{
    final MediaPlayerService service;

    /**
     * コンストラクタ
     *
     * @param service MediaPlayerService サービスクラスオブジェクト
     */
    ContentsDeleteReceiver(MediaPlayerService service)
    {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // 再生ファイルが削除された
        String action = intent.getAction();
        if ("jp.cmbox.sp.music.contentslist.delete".equals(action) == true)
        {
            String fileId = intent.getStringExtra("extraFileId");
            // Broadcasts without the extraFileId extra are ignored, so checkingContentsFileId is
            // never called with null.
            if (fileId != null)
            {
                service.checkingContentsFileId(fileId);
            }
        }
    }
}
