// Stand-in for the SlidingMenu library (jfeinstein10), which no registry serves: a FrameLayout laid over
// the activity's content that holds the menu and the secondary menu; showing one makes it VISIBLE, hiding
// makes it GONE. Dragging is not supported, so the touch and sliding settings have no effect.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnCloseListener {
        void onClose();
    }

    private View mMenu;
    private View mSecondaryMenu;
    private int mMode = LEFT;
    private int mBehindOffset;
    private OnCloseListener mOnCloseListener;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        ViewCompat.setElevation(this, 100);
        // A tap beside the open menu closes it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
    }

    public void setMenu(View view) {
        mMenu = replace(mMenu, view);
        layoutMenus();
    }

    public void setSecondaryMenu(View view) {
        mSecondaryMenu = replace(mSecondaryMenu, view);
        layoutMenus();
    }

    public void setMode(int mode) {
        mMode = mode;
        layoutMenus();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenus();
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setSlidingEnabled(boolean enabled) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void addIgnoredView(View view) {
    }

    public void removeIgnoredView(View view) {
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return isMenuShowing() && mSecondaryMenu != null && mSecondaryMenu.getVisibility() == VISIBLE;
    }

    public void showSecondaryMenu(boolean animate) {
        show(mSecondaryMenu, mMenu);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent();
        } else {
            show(mMenu, mSecondaryMenu);
        }
    }

    private void show(View shown, View hidden) {
        if (shown == null) {
            return;
        }
        shown.setVisibility(VISIBLE);
        if (hidden != null) {
            hidden.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
    }

    private void showContent() {
        if (!isMenuShowing()) {
            return;
        }
        setVisibility(GONE);
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }

    private View replace(View old, View view) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            view.setVisibility(GONE);
            // Taps on the menu itself must not reach the close-on-tap listener above.
            view.setClickable(true);
            addView(view);
        }
        return view;
    }

    /** The menu sits left (LEFT, LEFT_RIGHT) or right (RIGHT), the secondary menu right; both leave the behind offset free. */
    private void layoutMenus() {
        place(mMenu, mMode != RIGHT);
        place(mSecondaryMenu, false);
    }

    private void place(View view, boolean left) {
        if (view == null) {
            return;
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                left ? Gravity.LEFT : Gravity.RIGHT);
        if (left) {
            params.rightMargin = mBehindOffset;
        } else {
            params.leftMargin = mBehindOffset;
        }
        view.setLayoutParams(params);
    }
}
