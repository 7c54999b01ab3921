/*
 * UI-thread step that finishes an AlbumArtLoader: it shows the loader's cover view, hides its
 * progress bar, and draws the loaded bitmap, or the no_thumb drawable when loading produced null.
 */
package jp.co.alvefen.android.music;

import android.graphics.Bitmap;
import android.view.View;

import jp.cmbox.sp.music.R;

final class AlbumArtUpdater implements Runnable
{
    private final Bitmap bitmap;
    final AlbumArtLoader loader;

    AlbumArtUpdater(AlbumArtLoader loader, Bitmap bitmap)
    {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    public final void run()
    {
        this.loader.coverView.setVisibility(View.VISIBLE);
        this.loader.progressBar.setVisibility(View.GONE);
        if (this.bitmap != null)
            this.loader.coverView.setImageBitmap(this.bitmap);
        else
            this.loader.coverView.setImageResource(R.drawable.no_thumb);
    }
}
