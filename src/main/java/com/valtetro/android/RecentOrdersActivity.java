/*
 * Hosts the recent-orders screen, where two tab buttons in the action bar switch one container
 * between a current-orders fragment and a past-orders fragment. Each fragment is handed the venue
 * from the intent's "stadium" extra. Selecting a past order opens a detail fragment stacked over
 * the list with a back-stack entry. Layout, sliding-menu side and action-bar controls differ
 * between the client app and other builds; in the other builds an optional menu or back proxy
 * decides what the left button does. The fragments' update callbacks only store what they receive,
 * and many inherited hooks are left empty.
 */
package com.valtetro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CurrentOrdersFragment;
import com.valtetro.android.fragments.PastOrdersFragment;
import com.valtetro.android.fragments.ShowPastOrderDetailFragment;
import com.valtetro.android.proxy.ActionBarSettings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class RecentOrdersActivity extends MenuBaseActivity implements CurrentOrdersFragment.UpdateListener,
        PastOrdersFragment.ShowPastOrderDetailListener,ActionBarSettings
{
    private User mUser;
    private Venue mStadium;
    private ArrayList<Order> mPastOrdersList;
    private ArrayList<Order> mCurrentOrdersList;
    /**
     * Last position reported by a fragment through onUpdatePos; starts at 0.
     */
    private int mPos = 0;
    private boolean mIsUpdateThreadRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Outside the client app, an available menu proxy wraps the layout with its navigation;
        // otherwise the plain layout is set.
        if(!AppUtil.isClientApp(this) && mMenuProxy!=null)
        {
            mMenuProxy.setContentViewWithNavigation(this,R.layout.recent_orders_screen);
        }
        else
        {
            setContentView(R.layout.recent_orders_screen);
        }

        // Must be read before initActionBar, because that call already shows the current-orders
        // fragment, which receives mStadium in its arguments.
        mStadium = getIntent().getParcelableExtra("stadium");
        initActionBar();
    }

    private void initActionBar()
    {
        // By default the menu is on the right and cannot be opened by swiping; the client app
        // switches it to the left and lets a swipe anywhere on the screen open it.
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        if(AppUtil.isClientApp(this))
        {
            getSlidingMenu().setMode(SlidingMenu.LEFT);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        initViewsColorsFromColorConfigurator();
        actionBarSetupHelper.showHamburgerMenu();
        findViewById(R.id.actionbar_tabs_layout).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_first)).setText(getString(R.string.current_orders));
        ((Button) findViewById(R.id.btn_second)).setText(getString(R.string.past_orders));
        // The first tab and its separator start selected to match the current-orders fragment
        // shown further down.
        findViewById(R.id.btn_first).setSelected(true);
        findViewById(R.id.sep01).setSelected(true);
        findViewById(R.id.btn_first_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tab click sets both buttons and both separators so that exactly one tab
                // looks selected, then fills the container with a fresh fragment.
                findViewById(R.id.btn_first).setSelected(true);
                findViewById(R.id.btn_second).setSelected(false);
                findViewById(R.id.sep01).setSelected(true);
                findViewById(R.id.sep02).setSelected(false);
                showCurrentOrdersFragment();
            }
        });
        findViewById(R.id.btn_second_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.btn_first).setSelected(false);
                findViewById(R.id.btn_second).setSelected(true);
                findViewById(R.id.sep01).setSelected(false);
                findViewById(R.id.sep02).setSelected(true);
                showPastOrdersFragment();
            }
        });
        showCurrentOrdersFragment();
        if(!AppUtil.isClientApp(this))
        {
            // The proxy-driven action bar applies only outside the client app.
            initActionBarBasedOnProxy();
        }
        setupActionBarButtonColorsIfTheyExist();
    }
    private void initViewsColorsFromColorConfigurator()
    {
        int selectedTextColor = ObmevexSession.getInstance(this).getColorConfigurator().getOrderDetail()
                .getPastOrderDetailsTextColorSelected();
        int deselectedTextColor = ObmevexSession.getInstance(this).getColorConfigurator().getOrderDetail()
                .getPastOrderDetailsTextColorDeselected();
        {
            AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id
                    .btn_first),selectedTextColor,deselectedTextColor);
            AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id
                    .btn_second),selectedTextColor,deselectedTextColor);
        }

        // The separators reuse the selected and deselected tab text colors, so they stay in step
        // with the tab labels.
        int selectedSeparatorColor = ObmevexSession.getInstance(this).getColorConfigurator()
                .getOrderDetail().getPastOrderDetailsTextColorSelected();
        int deselectedSeparatorColor = ObmevexSession.getInstance(this).getColorConfigurator()
                .getOrderDetail().getPastOrderDetailsTextColorDeselected();
        {
            AppUtil.setBtnDrawableForView(findViewById(R.id.sep01), selectedSeparatorColor,
                    deselectedSeparatorColor);
            AppUtil.setBtnDrawableForView(findViewById(R.id.sep02), selectedSeparatorColor,
                    deselectedSeparatorColor);
        }
    }
    private void initActionBarBasedOnProxy()
    {
        // At most one proxy is used: the menu proxy wins over the back proxy, and with neither the
        // action bar is hidden.
        if(mMenuProxy != null)
        {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mMenuProxy.handleNavigationDrawer(RecentOrdersActivity.this);
                }
            });
        }
        else if(mOnBackProxy != null)
        {
            actionBarSetupHelper.showClose();
            // The proxy configures the action bar first; the left-button listener is set
            // afterwards and sends presses back to the proxy.
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(RecentOrdersActivity.this);
                }
            });
        }
        else
        {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }
    private void initSelectorsForViews() {
        int selectedTextColor = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected);
        int deselectedTextColor = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorDeSelected);
        AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id
                .btn_first),selectedTextColor,deselectedTextColor);
        AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id
                .btn_second),selectedTextColor,deselectedTextColor);

        int selectedSeparatorColor = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsTextColorSelected);
        int deselectedDividerColor = AppUtil.getColorFromThemeAttributes(this, R.attr.pastOrderDetailsDividerColorDeSelected);
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep01), selectedSeparatorColor, deselectedDividerColor);
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep02), selectedSeparatorColor, deselectedDividerColor);
    }
    private void showCurrentOrdersFragment() {
        CurrentOrdersFragment currentOrdersFragment = new CurrentOrdersFragment();
        Bundle b = new Bundle();
        b.putParcelable("stadium", mStadium);
        currentOrdersFragment.setArguments(b);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace swaps out whatever the container holds, and without addToBackStack the tab
        // switch is not undone by Back.
        ft.replace(R.id.simple_fragment, currentOrdersFragment);
        ft.commit();
    }
    private void showPastOrdersFragment() {
        PastOrdersFragment pastOrdersFragment = new PastOrdersFragment();
        Bundle b = new Bundle();
        b.putParcelable("stadium", mStadium);
        pastOrdersFragment.setArguments(b);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.simple_fragment, pastOrdersFragment);
        ft.commit();
    }

    /**
     * These inherited hooks are overridden with empty bodies, so login, logout, cart, seat and
     * beacon events cause no change on this screen.
     */
    @Override
    protected void onLogout()
    {
    }
    @Override
    protected void onLogin()
    {
    }
    @Override
    public void updateCartInfoOnly(CartInfo cartinfo) {
        // Only the inherited mCartInfo is updated; nothing on this screen is redrawn here.
        mCartInfo = cartinfo;
    }
    @Override
    protected void onUpdateCartInfo(CartInfo cartinfo) {
    }
    @Override
    protected void stopAdavertisingBeacon()
    {

    }
    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo)
    {
    }
    @Override
    public void onUpdateCurrentOrderList(ArrayList<Order> currentOrderList)
    {
        // The list is stored as reported by the fragment; this activity does nothing further with
        // it in this method.
        mCurrentOrdersList = currentOrderList;

    }
    @Override
    public void onUpdatePos(int pos)
    {
        mPos = pos;
    }
    @Override
    public void onUpdatePastOrderList(ArrayList<Order> pastOrderList)
    {
        mPastOrdersList = pastOrderList;
    }
    @Override
    public void onShowPastOrderDetail(ArrayList<Order> pastOrderList, int selected_order) {
        ShowPastOrderDetailFragment showPastOrderDetailFragment = new ShowPastOrderDetailFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("past_order_list", pastOrderList);
        b.putInt("pos", selected_order);
        showPastOrderDetailFragment.setArguments(b);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // add rather than replace keeps the past-orders list under the detail, and the back-stack
        // entry lets Back pop the detail to reveal the list again; the class's simple name serves
        // as both the tag and the back-stack name.
        ft.add(R.id.simple_fragment, showPastOrderDetailFragment, ShowPastOrderDetailFragment
                .class.getSimpleName());
        ft.addToBackStack(ShowPastOrderDetailFragment.class.getSimpleName());
        // commitAllowingStateLoss lets the transaction commit even after the activity state has
        // been saved, accepting that it may be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /**
     * These action bar setters have empty bodies, so calls through ActionBarSettings leave this
     * screen's action bar unchanged.
     */
    @Override
    public void setActionBarTitle(String title)
    {
    }
    @Override
    public void setActionBarTitleFontFromAssets(String fontPath)
    {
    }

    @Override
    public void setActionBarTitleFontSize(float size)
    {
    }
    @Override
    public void setActionBarImageResource(int resId)
    {
    }
    @Override
    public void closeSlidingMenu()
    {
        // toggle is called only when isSecondaryMenuShowing reports true, so this never opens a
        // closed menu.
        if(getSlidingMenu().isSecondaryMenuShowing())
        {
            getSlidingMenu().toggle();
        }
    }
}
