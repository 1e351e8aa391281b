package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for Google's support library SwipeRefreshLayout (not served here): a layout whose
 * downward swipe, while enabled and not refreshing, turns refreshing on and calls the listener.
 */
public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float SWIPE_DISTANCE = 64f;
    private OnRefreshListener listener;
    private boolean refreshing = false;
    private float downY = -1;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setProgressBackgroundColor(int color) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
            if (event.getY() - downY > SWIPE_DISTANCE && isEnabled() && !refreshing) {
                refreshing = true;
                if (listener != null) {
                    listener.onRefresh();
                }
            }
            downY = -1;
        }
        return super.dispatchTouchEvent(event);
    }
}
