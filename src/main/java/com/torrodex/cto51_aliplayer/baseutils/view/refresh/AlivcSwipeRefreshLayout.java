/*
 * Intercepts a touch gesture for the pull-to-refresh only when the child cannot scroll further up
 * and the finger has moved down since it went down. In every other case events pass through to the
 * child, so upward swipes and in-list scrolling reach it unchanged. The parent's
 * onInterceptTouchEvent still runs on every event for its own tracking, but its result is ignored.
 */
package com.torrodex.cto51_aliplayer.baseutils.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

//自定义合理的下拉刷新样式
public class AlivcSwipeRefreshLayout extends SwipeRefreshLayout {

    private boolean mIsDragging;//是否拖动
    private float startY;
    private float startX;

    public AlivcSwipeRefreshLayout(Context context) {
        super(context);
    }

    public AlivcSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //注意事项:
        //1.因为必须滑动到顶部才会开启刷新,所以canChildScrollUp为false
        //2.在顶部进行向下滑动,所以distanceY > 0时才拦截
        super.onInterceptTouchEvent(ev);
        // When the child can still scroll up, nothing is intercepted and the drag state is left
        // unchanged.
        if (!canChildScrollUp()){
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    startY = ev.getY();
                    startX = ev.getX();
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float endY = ev.getY();
                    // Measured from the ACTION_DOWN point, e.g. a down at y 100 and a move to y
                    // 130 gives 30, which starts interception.
                    float distanceY = endY - startY;
                    Log.e("test","distanceY"+distanceY);
                    if (distanceY > 0){
                        mIsDragging = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mIsDragging = false;
                    break;
                default:
                    break;
            }
            // Stays true for the rest of the gesture once a downward move is seen, until UP,
            // CANCEL or the next DOWN clears it.
            return mIsDragging;
        }else{
            //放行,向上滑动(为false不消费)
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent does all handling; only the result is logged.
        boolean handled = super.onTouchEvent(event);
        Log.e("test","onTouchEvent"+handled);
        return handled;
    }
}
