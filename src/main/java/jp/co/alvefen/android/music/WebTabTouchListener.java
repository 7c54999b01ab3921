package jp.co.alvefen.android.music;

import android.view.MotionEvent;
import android.view.View;

import jp.cmbox.sp.music.R;

/**
 * Webタブ表示中のタッチで元のタブへ戻すリスナー
 */
final class WebTabTouchListener implements View.OnTouchListener {

    final SPModePlayerActivity activity;

    WebTabTouchListener(SPModePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only while the web tab is showing does a release switch back to
        // currentTag and consume the touch.
        if (event.getAction() == MotionEvent.ACTION_UP && this.activity.tabHost.getCurrentTabTag().equals(this.activity.getString(R.string.tabWeb))) {
            this.activity.tabHost.setCurrentTabByTag(this.activity.currentTag);
            return true;
        }
        return false;
    }

}
