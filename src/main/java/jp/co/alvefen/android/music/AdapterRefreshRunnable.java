/*
 * Runnable that redraws the album list: when run, it notifies the album adapter of the scanner's
 * activity, unless that adapter is still null.
 */
package jp.co.alvefen.android.music;

final class AdapterRefreshRunnable implements Runnable
{
    final AlbumScanner owner;

    AdapterRefreshRunnable(AlbumScanner scanner)
    {
        this.owner = scanner;
    }

    public final void run()
    {
        if (this.owner.activity.albumAdapter != null)
            this.owner.activity.albumAdapter.notifyDataSetChanged();
    }
}
