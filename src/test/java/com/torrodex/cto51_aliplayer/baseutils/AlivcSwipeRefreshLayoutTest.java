/*
 * Feeds events with x at 50 straight to AlivcSwipeRefreshLayout.onInterceptTouchEvent and checks
 * when it takes a vertical drag. The layout holds a 400 px ScrollView over 5000 px of text, so the
 * child can scroll. One gesture runs with the child at the top and another after it has been
 * scrolled.
 */
package com.torrodex.cto51_aliplayer.baseutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrodex.cto51_aliplayer.baseutils.view.refresh.AlivcSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlivcSwipeRefreshLayoutTest {

    @Test
    public void interceptsADownwardDragOnlyWhileTheChildIsAtTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlivcSwipeRefreshLayout layout = new AlivcSwipeRefreshLayout(activity);
        ScrollView child = new ScrollView(activity);
        TextView tall = new TextView(activity);
        tall.setHeight(5000);
        child.addView(tall);
        // The child is given a 400 px height so its 5000 px of content can scroll.
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(layout, new ViewGroup.LayoutParams(400, 400));
        // Measuring and laying out by hand gives the views their sizes without waiting on the
        // looper.
        layout.measure(400, 400);
        layout.layout(0, 0, 400, 400);

        // A down is not taken; it sets the start at y 100 for the moves that follow.
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100)));
        assertFalse("an upward move is left to the child",
                layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 80)));
        assertTrue("a downward move at the top is taken",
                layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 130)));
        // The up of the first gesture is not taken.
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, 130)));

        // Scrolling 300 px moves the child off the top for the second gesture.
        child.scrollTo(0, 300);
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100)));
        assertFalse("a scrolled child keeps the drag",
                layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 130)));
    }

    /**
     * Down and event times are both now; only the action and y change between calls.
     */
    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 50, y, 0);
    }
}
