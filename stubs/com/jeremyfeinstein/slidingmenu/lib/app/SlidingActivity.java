// Stand-in for the SlidingMenu library's SlidingActivity, which no registry serves: an AppCompatActivity
// whose SlidingMenu is laid over the content view; findViewById also looks into the menus.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends AppCompatActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        attachSlidingMenu();
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Views of the menus are found too, also before the menu is attached to the window. */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null && mSlidingMenu != null) {
            view = mSlidingMenu.findViewById(id);
        }
        return view;
    }

    /** Setting the content view empties the content frame, so the menu is laid over it again. */
    private void attachSlidingMenu() {
        if (mSlidingMenu == null || mSlidingMenu.getParent() != null) {
            return;
        }
        ViewGroup content = (ViewGroup) super.findViewById(android.R.id.content);
        content.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
