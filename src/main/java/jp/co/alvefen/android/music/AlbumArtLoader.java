/*
 * Background thread that gets one album's cover bitmap and hands it to the UI thread. run takes
 * the cached thumbnail and builds a new one from the database only when nothing is cached.
 */
package jp.co.alvefen.android.music;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.co.alvefen.android.data.MusicDatabase;
import jp.co.alvefen.android.data.ThumbnailCache;

final class AlbumArtLoader extends Thread
{
    final AlbumSongsActivity activity;
    private ThumbnailCache album = null;
    ImageView coverView = null;
    ProgressBar progressBar = null;

    public AlbumArtLoader(AlbumSongsActivity activity, ThumbnailCache album, ImageView coverView, ProgressBar progressBar)
    {
        this.activity = activity;
        this.album = album;
        this.coverView = coverView;
        this.progressBar = progressBar;
    }

    public final void run()
    {
        MusicDatabase musicDatabase = new MusicDatabase(activity.database);
        Bitmap thumbnail = this.album.getCachedThumbnail();
        if (thumbnail == null)
            thumbnail = this.album.createThumbnail(musicDatabase, activity);
        // The bitmap may be null. The updater is posted to the UI thread because views may only be
        // changed there, and it chooses the fallback image.
        activity.runOnUiThread(new AlbumArtUpdater(this, thumbnail));
    }
}
