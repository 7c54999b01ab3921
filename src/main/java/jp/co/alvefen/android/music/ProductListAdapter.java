/*
 * Adapts a caller-supplied list of DownloadProduct items, choosing each row's layout and status
 * text from the product's status. The most recently built view for each file id is kept in
 * viewMap, so updateProgress can set a shown row's progress bar without rebuilding the row. add
 * and remove go to addProduct and removeProduct, which change the shared items list rather than
 * ArrayAdapter's own storage. getCount and getItem read that same list. Of the methods that change
 * contents, only removeProductById calls notifyDataSetChanged.
 */
package jp.co.alvefen.android.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.cmbox.sp.music.R;
import jp.co.alvefen.android.data.DownloadProduct;

/**
 * ダウンロード商品一覧用アダプター
 */
public final class ProductListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    /**
     * Held by reference, so changes made here also change the caller's list.
     */
    private List items = null;
    /**
     * Maps a file id to the last View that getView built for it.
     */
    private HashMap viewMap = null;

    /**
     * コンストラクター
     * @param context
     * @param items
     */
    public ProductListAdapter(Context context, List items) {
        // Only the layout id is given, so ArrayAdapter's internal list stays empty. Counting,
        // lookup and views all come from the overrides below.
        super(context, R.layout.product_play);
        this.viewMap = new HashMap();
        this.items = items;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }

    /**
     * ファイルIDでProductを得る
     * @param fileId
     * @return 見つからなければnull
     */
    public DownloadProduct findProductById(String fileId) {
        for (int i = 0; i < this.items.size(); ++i) {
            DownloadProduct product = (DownloadProduct) this.items.get(i);
            // The first product with an equal id is returned. fileId and every checked product's
            // id must be non-null for compareTo.
            if (product.getFileId().compareTo(fileId) == 0) {
                return product;
            }
        }
        return null;
    }

    public void addProduct(DownloadProduct product) {
        this.items.add(product);
    }

    /**
     * 表示中のビューの進捗バーを更新する
     * @param product
     * @param progress
     */
    @SuppressWarnings("unchecked")
    public void updateProgress(DownloadProduct product, int progress) {
        // Does nothing when the product has no built view yet, or when its layout has no view
        // tagged "progressbar".
        View view = (View) this.viewMap.get(product.getFileId());
        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewWithTag("progressbar");
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void add(Object object) {
        this.addProduct((DownloadProduct) object);
    }

    @Override
    public void remove(Object object) {
        this.removeProduct((DownloadProduct) object);
    }

    /**
     * 現在存在しているビューを除去する
     * @param fileId
     */
    @SuppressWarnings("unchecked")
    public void removeProductById(String fileId) {
        // Only the cached view is dropped; the item stays in the list until removeProduct is
        // called.
        if (fileId != null) {
            this.viewMap.remove(fileId);
        }
        super.notifyDataSetChanged();
    }

    /**
     * ビューと項目を除去する
     * @param product
     */
    public void removeProduct(DownloadProduct product) {
        // Removes both the view and the item without notifying the list view.
        this.viewMap.remove(product.getFileId());
        this.items.remove(product);
    }

    /**
     * Get number of items
     */
    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Get item at specified position
     */
    @Override
    public Object getItem(int position) {
        return (DownloadProduct)this.items.get(position);
    }

    /**
     * Instantiate the view for each list item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadProduct product = (DownloadProduct) this.items.get(position);
        String message = "";
        int layout_id = R.layout.product_play;
        // A negative status goes to the error layout before the switch is reached. Statuses
        // outside 0 to 3 keep product_play and an empty message. Example: status 2 gives
        // product_download with no message.
        if (DownloadProduct.isNegative(product.getStatus())) {
            message = this.getContext().getString(R.string.download_error);
            layout_id = R.layout.product_error;
        } else {
            switch (product.getStatus()) {
                case 0: {
                    message = this.getContext().getString(R.string.waiting_download);
                    layout_id = R.layout.product_wait;
                    break;
                }
                case 1:
                case 2: {
                    layout_id = R.layout.product_download;
                    break;
                }
                case 3: {
                    message = this.getContext().getString(R.string.confirming_contentskey);
                    layout_id = R.layout.product_getcontentkey;
                    break;
                }
            }
        }

        // The looked-up view is overwritten at once. Every call inflates a fresh view, ignoring
        // convertView, and caches it, so updateProgress always targets the newest view for that
        // file id.
        View view = (View) this.viewMap.get(product.getFileId());
        // Initial drawing
        view = this.inflater.inflate(layout_id, null);
        this.viewMap.put(product.getFileId(), view);
        // Each layout may lack some of these tags, so every lookup can be null and is checked
        // below.
        ProgressBar progressBar = (ProgressBar) view.findViewWithTag("progressbar");
        TextView songName   = (TextView) view.findViewWithTag("songname");
        TextView artistName = (TextView) view.findViewWithTag("artistname");
        TextView prMessage    = (TextView) view.findViewWithTag("prmessage");
        TextView statusMessage = (TextView) view.findViewWithTag("message");

        if (songName != null) {
            songName.setText(product.getSongTitle());
        }
        if (progressBar != null) {
            // Progress runs from 0 to 100 and restarts at 0 whenever the row is rebuilt, until the
            // next updateProgress call.
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        if (artistName != null) {
            artistName.setText(product.getArtistName());
        }
        if (prMessage != null) {
            prMessage.setText(product.getAlbumName());
        }
        if (statusMessage != null) {
            statusMessage.setText(message);
        }

        return view;
    }
}
