// Stand-in for the android-wheel library (kankan.wheel), which no registry serves: a vertical list of the
// visible items around the current one; tapping an item turns the wheel to it (scroll and change listeners fire).
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

public class WheelView extends LinearLayout {

    private int mCurrentItem = 0;
    private int mVisibleItems = 5;
    private AbstractWheelHighlightTextAdapter mViewAdapter;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        redraw();
    }

    public void setViewAdapter(AbstractWheelHighlightTextAdapter adapter) {
        mViewAdapter = adapter;
        redraw();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** An index outside the adapter's items is ignored. */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || index < 0 || index >= mViewAdapter.getItemsCount() || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        redraw();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /** Rebuilds the item views; the adapter calls this when its data changes. */
    public void redraw() {
        removeAllViews();
        if (mViewAdapter == null) {
            return;
        }
        int first = mCurrentItem - mVisibleItems / 2;
        for (int i = first; i < first + mVisibleItems; i++) {
            View item = mViewAdapter.getItem(i, null, this);
            final int index = i;
            if (i >= 0 && i < mViewAdapter.getItemsCount()) {
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        turnTo(index);
                    }
                });
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * Only a tap turns this wheel, straight to the item; the library's wheel turns by drag and
     * fling and reports scrolling around that motion.
     */
    private void turnTo(int index) {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingStarted(this);
        }
        setCurrentItem(index);
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
