/*
 * Adds drag-and-drop reordering to a list view by floating a snapshot of the dragged row in its
 * own window. The caller records the touch point with setTouchPoint, then calls startDrag, which
 * works only while dragReady is set. A PlayListSortListener is told the start position and each
 * move, and on release it is told to save the order. During a drag, onTouchEvent moves the
 * floating image with the finger, scrolls near the top or bottom and removes the image on release,
 * cancel or outside touch.
 */
package jp.co.alvefen.android.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class SortableListView extends ListView {
    
    /**
     * Set by a successful startDrag and cleared by stopDrag; onTouchEvent consumes moves only
     * while it is set.
     */
    private boolean dragging = false;
    private PlayListSortListener dragListener = null;

    /**
     * ドラッグ中のViewの背景色。デフォルトは透明。
     */
    private int dragBackground = Color.argb(0, 255, 255, 255);

    /**
     * ドラッグ中Viewのレイアウトパラメータ
     */
    private WindowManager.LayoutParams dragParams = null;
    
    /**
     * ドラッグ中Viewの位置
     */
    private int dragPosition = AdapterView.INVALID_POSITION;
    
    /**
     * ドラッグ処理を開始する前かどうか
     */
    private boolean dragReady = true;
    
    /**
     * ドラッグ中Viewの画面上のY軸オフセット。タイトルバーの高さなどが該当
     */
    private int dragOffset = 0;

    /**
     * タッチX座標
     */
    private int touchX = 0;

    /**
     * タッチY座標
     */
    private int touchY = 0;
    
    /**
     * ヘッダのオフセット値
     */
    private int headerOffset = 0;
    
    
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public SortableListView(Context context) {
        super(context);
    }
    
    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Subtracts the header offset and dragOffset, the sum of the content view's top, the visible
     * frame's top and this list's top, then looks up the row. With tops of 50, 25 and 0 and no
     * header, a touch at y 300 is looked up at y 225. The sum stays in dragOffset for placing the
     * floating window.
     */
    private int pointToDragPosition(int x, int y) {

        Window window	= ((Activity)getContext()).getWindow();
        View contentView	= window.findViewById(Window.ID_ANDROID_CONTENT);
        int contentTop	= contentView.getTop();
        dragOffset = contentTop;

        Rect frame			= new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);

        dragOffset += frame.top + getTop();

        return pointToPosition(x, y - headerOffset - dragOffset);
    }


  /**
   * Position 12 with the first visible row at 10 gives child 2; a row off screen gives null.
   */
  private View getVisibleChild(int position) {
      //先頭に表示中の位置で補正する
      return getChildAt(position - getFirstVisiblePosition());
  }


    /**
     * Returns true only when a floating view was removed, which makes onTouchEvent consume the
     * event; during a drag it also sets dragReady again.
     */
    private boolean stopDrag(MotionEvent ev, boolean isDrop) {
        boolean ret = false;
        
        if (dragging) {
            // Only a drop with a listener saves the order; cancel and outside touches just remove
            // the floating view. The position computed here is discarded, and only the refreshed
            // dragOffset is kept.
            if (isDrop && dragListener != null) {
                pointToDragPosition((int) ev.getX(), (int) ev.getY());
                dragListener.saveOrder();
            }
            dragging = false;
            dragReady = true;
            if (dragView != null) {
                getWindowManager().removeView(dragView);
                dragView = null;
                dragBitmap = null;
                ret = true;
            }
        }
        return ret;
    }
    
    private ImageView dragView = null;
    private Bitmap dragBitmap = null;
    
    /**
     * Turns a list-relative y into window coordinates; startDrag passes touchY minus dragOffset,
     * so the floating view starts at touchY itself.
     */
    private void updateDragY(int y) {
        dragParams.y = dragOffset + y;
    }
    
    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }
    
    /**
     * ドラッグ開始を事前に許可するメソッドです。<br>
     */
    public final void allowDragStart() {
        dragReady = true;
    }
    
    /**
     * ドラッグを開始したときのタッチイベント座標、ドラッグをするViewの選択範囲オフセットを設定します。<br>
     * 
     * @param touchX タッチX座標
     * @param touchY タッチY座標
     * @param headerHeight ヘッダのオフセット値
     */
    public final void setTouchPoint(int touchX, int touchY, int headerHeight) {
        this.touchX = touchX;
        this.touchY = touchY;
        headerOffset = headerHeight;
    }
    
    /**
     * ドラッグした時に通知を受け取るリスナを登録します。
     * 
     * @param listener リスナオブジェクト
     */
    public final  void setDragListener(PlayListSortListener listener) {
        dragListener = listener;
    }

    /**
     * Returns false and does nothing when dragReady is cleared or the recorded point is on no row.
     */
    public final boolean startDrag() {
        boolean ret = false;
        
        if (dragReady) {
            dragPosition = pointToDragPosition(touchX, touchY);

            if (dragPosition >= 0) {
                dragging = true;
                View item = getVisibleChild(dragPosition);

                Canvas canvas = new Canvas();
                WindowManager windowManager = getWindowManager();

                // ドラッグViewの準備
                dragBitmap = DRMPlayerApplication.createBitmap(item.getWidth(), item.getHeight(), bitmapConfig);
                canvas.setBitmap(dragBitmap);
                item.draw(canvas);

                // ドラッグViewの準備
                if (dragView != null) {
                    windowManager.removeView(dragView);
                }
                
                // Built once and reused by later drags. FLAG_NOT_TOUCHABLE lets touches pass
                // through the floating window, so this list keeps receiving the moves.
                if (dragParams == null) {
                    dragParams = new WindowManager.LayoutParams();
                    dragParams.gravity = Gravity.TOP | Gravity.LEFT;
                    dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                     | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                     | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                     | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    dragParams.format = PixelFormat.TRANSLUCENT;
                    dragParams.windowAnimations = 0;
                    dragParams.x = getLeft();
                    dragParams.y = getTop();
                }

                updateDragY(touchY - dragOffset);
        
                dragView = new ImageView(getContext());
                dragView.setBackgroundColor(dragBackground);
                dragView.setImageBitmap(dragBitmap);
                windowManager.addView(dragView, dragParams);
                
                // The returned position replaces dragPosition and becomes the one reported to the
                // first moveItem call.
                if (dragListener != null) {
                     dragPosition = dragListener.setSelectedPosition(dragPosition);
                }

                // A further startDrag does nothing until stopDrag or allowDragStart sets this
                // again.
                dragReady = false;
                ret = true;
            }
        }

        return ret;
    }
    
    /* (非 Javadoc)
     * @see android.widget.ListView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handled = stopDrag(ev, false);
                if (handled) {
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
                handled = stopDrag(ev, true);
                if (handled) {
                    return true;
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (dragging && dragView != null) {
                    int x	= (int)ev.getX();
                    int y	= (int)ev.getY();
                    
                    int height	= getHeight();
                    int mid		= height / 2;
                    int fastBand= height / 9;
                    int slowBand= height / 4;
                    
                    int speed	= 0;

                    // Auto-scroll starts only 500 ms after the finger went down. With a height of
                    // 900, fastBand is 100 and slowBand is 225. So y < 100 scrolls by -25, y from
                    // 100 to 224 by -8, y > 800 by 25, and y from 676 to 800 by 8.
                    if (ev.getEventTime() - ev.getDownTime() >= 500L) {
                        if (y < slowBand) {
                            if (y < fastBand) {
                                speed = -25;
                            } else {
                                speed = -8;
                            }
                        } else if (y > height - slowBand) {
                            if (y > height - fastBand) {
                                speed = 25;
                            } else {
                                speed = 8;
                            }
                        }
                    }
                    
                    if (speed != 0) {
                        // The row at the list's vertical middle anchors the scroll; if the middle
                        // is on a divider, it retries lower by the divider height plus dragOffset.
                        int ref = pointToPosition(0, mid);
                        if (ref == INVALID_POSITION) {
                            ref = pointToPosition(0, mid + getDividerHeight() + dragOffset);
                        }
                        
                        View refView = getVisibleChild(ref);
                        
                        if (refView != null) {
                            // Placing the anchor speed pixels higher scrolls the content: a row
                            // top of 400 with speed 25 is set at 375, revealing rows below, while
                            // a negative speed reveals rows above.
                            int top = refView.getTop() - speed;
                            setSelectionFromTop(ref, top);                    
                        }
                    }
                    
                    //高さに応じて表示状態を切り替える
                    if (dragView.getHeight() < 0) {
                        dragView.setVisibility(View.INVISIBLE);
                    } else {
                        dragView.setVisibility(View.VISIBLE);
                    }
                    
                    updateDragY(y);
                    getWindowManager().updateViewLayout(dragView, dragParams);
                    if (dragListener != null) {
                        // pos is INVALID_POSITION when the finger is over no row; the listener's
                        // return value becomes the dragged row's position for the next move.
                        int pos = pointToPosition(x, y);
                        dragPosition = dragListener.moveItem(dragPosition, pos);
                    }
                    
                    handled = true;
                }
                
                if (handled) {
                    return true;
                }
                
                break;
        }
        
        return super.onTouchEvent(ev);
    }

    /**
     * Stores the colour only for the floating drag view; super is not called, so the list's own
     * background stays as it is.
     */
    @Override
    public void setBackgroundColor(int color) {
        dragBackground = color;
    }
}
