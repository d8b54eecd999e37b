// Stand-in for the android-wheel library (kankan.wheel), which no registry serves: builds the wheel's item
// views from getItemText, the wheel's current item in the highlight colour and size, the others in the normal ones.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

public abstract class AbstractWheelHighlightTextAdapter {

    private final Context mContext;
    private final WheelView mWheel;
    private int mItemResource;
    private int mItemTextResource;
    private int mTextColor = 0xFF585858;
    private int mHighlightTextColor = 0xFF000000;
    private int mTextSize = 18;
    private int mHighlightTextSize = 18;

    protected AbstractWheelHighlightTextAdapter(Context context) {
        this(context, null);
    }

    protected AbstractWheelHighlightTextAdapter(Context context, WheelView wheel) {
        mContext = context;
        mWheel = wheel;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setHighlightTextColor(int textColor) {
        mHighlightTextColor = textColor;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public void setHighLightTextSize(int textSize) {
        mHighlightTextSize = textSize;
    }

    /** An index outside the items gives an empty item, which keeps the current item centred. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (mItemResource != 0) {
                view = LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
            } else {
                TextView text = new TextView(mContext);
                text.setGravity(Gravity.CENTER);
                view = text;
            }
        }
        TextView text = (TextView) (mItemTextResource != 0 ? view.findViewById(mItemTextResource) : view);
        boolean valid = index >= 0 && index < getItemsCount();
        boolean current = mWheel != null && index == mWheel.getCurrentItem();
        // An index outside the items still gets a view here, with empty text. The library's
        // AbstractWheelTextAdapter.getItem returns null for such an index and leaves empty items
        // to getEmptyItem.
        text.setText(valid ? getItemText(index) : "");
        text.setTextColor(current ? mHighlightTextColor : mTextColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, current ? mHighlightTextSize : mTextSize);
        return view;
    }

    /**
     * This only redraws the wheel given to the constructor, and does nothing without one. The
     * library's adapters notify their registered DataSetObservers instead.
     */
    public void notifyDataChangedEvent() {
        if (mWheel != null) {
            mWheel.redraw();
        }
    }

    public void notifyDataInvalidatedEvent() {
        notifyDataChangedEvent();
    }
}
