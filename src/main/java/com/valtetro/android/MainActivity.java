/*
 * Shows one vendor's items in up to three sections, menu, drink builder and merch, each a fragment
 * in content_frame, and forwards the fragments' cart actions to the CartFragment found by tag. The
 * inherited fields mAllItems, mCounter, mStadium, mSeatInfo and mCartInfo are packed by buildArgs
 * into every fragment's arguments. Switching section clears the back stack and replaces the
 * content, while the drink flow (mixer screen, spirit switch, mixer and garnish pickers) is pushed
 * on top so back steps through it. Cart and seat updates from the base class are recounted into
 * mAllItems and passed to the section fragment on screen. A phone-state permission flow hands a
 * line number, or "", to a stored listener.
 */
package com.valtetro.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.fragments.BuildDrinkFragment;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.fragments.ItemsRefreshable;
import com.valtetro.android.fragments.MenuFragment;
import com.valtetro.android.fragments.MerchFragment;
import com.valtetro.android.fragments.OnRefreshItemsListener;
import com.valtetro.android.fragments.PickGarnishFragment;
import com.valtetro.android.fragments.PickMixerFragment;
import com.valtetro.android.fragments.SelectMixerFragment;
import com.valtetro.android.fragments.SwitchDrinkFragment;
import com.valtetro.android.util.DialogUtil;

import java.util.ArrayList;

/** Vendor menu: menu tabs, drink builder and merch as sections, with the cart in the right drawer. */
public class MainActivity extends MenuBaseActivity implements MenuFragment.AddRemoveItemListener,
        BuildDrinkFragment.BuildDrinkDetailListner, SelectMixerFragment.SwitchDrinkScreenListner,
        ItemsRefreshable, DialogUtil.OnRequestPermissionListener {

    /**
     * Only results with this request code are read as item details in onActivityResult.
     */
    private static final int ITEM_DETAILS = 1023;
    /**
     * Ties the READ_PHONE_STATE request to its result callback.
     */
    private static final int REQUEST_READ_PHONE_STATE = 77;
    /**
     * Used as both fragment tag and back stack name so getSelectMixerFragment can find the mixer
     * screen while it is hidden under pushed pickers.
     */
    private static final String SELECT_MIXER_TAG = "SELECT_MIXER";

    /**
     * Set only by showSection; the drink-flow screens pushed over it never replace this field, so
     * cart and seat updates always go to the section itself.
     */
    private Fragment mSectionFragment;
    /**
     * Index 0 menu, 1 drinks, 2 merch, the same numbering as the shown array and showSection.
     */
    private Button[] mSectionButtons;
    /**
     * Held only from onRequestPermission until its result, then cleared so a late second result
     * cannot call it again.
     */
    private DialogUtil.OnRequestPhoneNumberPermissionResultListener mOnRequestPhoneNumberPermissionResultListener;

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogout() {
    }

    @Override
    protected void stopAdavertisingBeacon() {
        // do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside the client app a menu proxy wraps the layout in its navigation; otherwise the
        // plain layout is set.
        if (!AppUtil.isClientApp(this) && mMenuProxy != null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main);
        }
        // Both look up views by id and read mCounter and mAllItems, so they run after the layout
        // is set and after super.onCreate.
        initActionBar();
        initSections();
    }

    private void initActionBar() {
        actionBarSetupHelper.showCart();
        actionBarSetupHelper.setActionBarTitle(mCounter.getName());
        // In the client app the hamburger is always shown; other hosts choose through the proxies
        // in initActionBarBasedOnProxy.
        if (AppUtil.isClientApp(this)) {
            actionBarSetupHelper.showHamburgerMenu();
        }
        setupActionBarButtonColorsIfTheyExist();
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }
    }

    private void initActionBarBasedOnProxy() {
        // A menu proxy takes precedence over a back proxy; with neither, the action bar is hidden.
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(MainActivity.this);
                }
            });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(MainActivity.this);
                }
            });
        } else {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }

    // A merchandise vendor, or one whose first screen is merch, opens on merch.
    private void initSections() {
        final boolean hasMenu = isFoodOrDrinkOrAlcoholOrMealsOnTheList();
        final boolean hasDrinks = isMixerOrMixerBuiltOnTheList();
        final boolean hasMerch = isMerchOnTheList(mAllItems);
        // Built in the same order as the shown flags below, so index i of both arrays is the same
        // section.
        mSectionButtons = new Button[]{(Button) findViewById(R.id.section_menu),
                (Button) findViewById(R.id.section_drinks), (Button) findViewById(R.id.section_merch)};
        boolean[] shown = {hasMenu, hasDrinks, hasMerch};
        int shownCount = 0;
        // Read once and passed to every button as selected and normal colours, so setSelected in
        // showSection switches a button's look.
        int textSelected = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl().getFoodTypeTabSelectedTextColor();
        int textNormal = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl().getFoodTypeTabTextColor();
        int bgSelected = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
        int bgNormal = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
        for (int i = 0; i < mSectionButtons.length; i++) {
            mSectionButtons[i].setVisibility(shown[i] ? View.VISIBLE : View.GONE);
            shownCount += shown[i] ? 1 : 0;
            AppUtil.setBtnTextColorDrawable(mSectionButtons[i], textSelected, textNormal);
            AppUtil.setBtnDrawable(mSectionButtons[i], bgSelected, bgNormal);
            // Copied into a final local because the listener captures it, while i keeps changing.
            final int section = i;
            mSectionButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(section);
                }
            });
        }
        // The bar appears only when there is a choice; example: menu and merch present gives
        // shownCount 2 and a visible bar, one section alone gives 1 and hides it.
        findViewById(R.id.sections).setVisibility(shownCount > 1 ? View.VISIBLE : View.GONE);

        if (hasMerch && ((!hasMenu && !hasDrinks) || mCounter.getVendor_type() == Counter.COUNTER_MERCHANDISE_TYPE
                || Counter.FIRST_SCREEN_MERCH.equals(mCounter.getFirst_screen()))) {
            showSection(2);
        } else if (hasMenu || !hasDrinks) {
            showSection(0);
        } else {
            showSection(1);
        }
    }

    // 0 menu, 1 drink builder, 2 merch.
    private void showSection(int section) {
        FragmentManager fm = getSupportFragmentManager();
        // A mixer screen still present runs its own back handling first, the same as a back press
        // would.
        SelectMixerFragment selectMixer = getSelectMixerFragment();
        if (selectMixer != null) {
            selectMixer.onBackPressed();
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every pushed drink-flow screen now, so
        // the new section is not placed under them.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (section == 0) {
            mSectionFragment = new MenuFragment();
        } else if (section == 1) {
            mSectionFragment = new BuildDrinkFragment();
        } else {
            mSectionFragment = new MerchFragment();
        }
        // A fresh fragment with current data each time; any state of the previous section is
        // dropped.
        mSectionFragment.setArguments(buildArgs());
        // Replaced and not added to the back stack, so back never returns to the previous section.
        fm.beginTransaction().replace(R.id.content_frame, mSectionFragment).commit();
        for (int i = 0; i < mSectionButtons.length; i++) {
            mSectionButtons[i].setSelected(i == section);
        }
    }

    private Bundle buildArgs() {
        Bundle args = new Bundle();
        // Keys shared by every fragment built here; the drink-flow screens add their own keys on
        // top of this bundle.
        args.putParcelableArrayList("item", mAllItems);
        args.putParcelable("counter", mCounter);
        args.putParcelable("stadium", mStadium);
        args.putParcelable("seat_info", mSeatInfo);
        args.putParcelable("cart_info", mCartInfo);
        return args;
    }

    // Hides rather than replaces the screen below, so the mixer screen keeps its state.
    private void pushFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment current = fm.findFragmentById(R.id.content_frame);
        if (current != null) {
            ft.hide(current);
        }
        // The tag doubles as back stack name; null for screens nothing looks up later.
        ft.add(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
    }

    private CartFragment getCartFragment() {
        // Returns null while no CartFragment with this tag is attached; the three cart callbacks
        // below require it to be attached.
        return (CartFragment) getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
    }

    private SelectMixerFragment getSelectMixerFragment() {
        return (SelectMixerFragment) getSupportFragmentManager().findFragmentByTag(SELECT_MIXER_TAG);
    }

    @Override
    public void onAddItem(ItemCart cartItem) {
        getCartFragment().onAddItemToCart(cartItem);
    }

    @Override
    public void onAddMixerItem(ItemCart cartItem) {
        getCartFragment().onAddMixerItemtoCart(cartItem);
    }

    @Override
    public void onRemoveItem(ItemCart cartItem) {
        getCartFragment().onRemoveItemFromCart(cartItem);
    }

    // Tapping the spirit's bottle opens SwitchDrinkFragment, which pops back and calls this again with another spirit.
    @Override
    public void showBuildDrinkListener(Item item, ArrayList<Item> mixerItems) {
        SelectMixerFragment fragment = new SelectMixerFragment();
        Bundle args = buildArgs();
        args.putParcelable("selected_item", item);
        args.putParcelableArrayList("mixer_item", mixerItems);
        fragment.setArguments(args);
        pushFragment(fragment, SELECT_MIXER_TAG);
        // Runs the push at once so the fragment's view exists for findViewById below; after commit
        // alone getView would still be null.
        getSupportFragmentManager().executePendingTransactions();
        fragment.getView().findViewById(R.id.alcohol_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchDrinkFragment switchDrinkFragment = new SwitchDrinkFragment();
                switchDrinkFragment.setArguments(buildArgs());
                // Pushed untagged over the mixer screen, which stays hidden underneath with its
                // state.
                pushFragment(switchDrinkFragment, null);
            }
        });
    }

    @Override
    public void pickMixerScreen(ArrayList<Item> mixerItems) {
        PickMixerFragment fragment = new PickMixerFragment();
        Bundle args = buildArgs();
        args.putParcelableArrayList("mixer_item", mixerItems);
        fragment.setArguments(args);
        // Untagged: only the back stack reaches it again.
        pushFragment(fragment, null);
    }

    @Override
    public void pickGarnishScreen(ArrayList<AdditionalItem> unselectedAddItems, ArrayList<AdditionalItem> selectedItems) {
        PickGarnishFragment fragment = new PickGarnishFragment();
        Bundle args = buildArgs();
        args.putParcelableArrayList("unselected_additional_items", unselectedAddItems);
        args.putParcelableArrayList("selected_additional_items", selectedItems);
        fragment.setArguments(args);
        pushFragment(fragment, null);
    }

    @Override
    public void showSelectedGarnishes(AdditionalItem selectedGarnish, ArrayList<AdditionalItem> unSelectedItems, ArrayList<AdditionalItem> selectedItems) {
        // The picker's choice goes straight to the mixer screen hidden below, found by its tag,
        // which must still be present.
        getSelectMixerFragment().showSelectedGarnishes(selectedGarnish, unSelectedItems, selectedItems);
    }

    @Override
    public void showSelectedMixer(Item item) {
        getSelectMixerFragment().showSelectedMixer(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving the mixer screen puts its garnishes back on the spirit.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (top instanceof SelectMixerFragment) {
            ((SelectMixerFragment) top).onBackPressed();
        }
        // Runs after the mixer's own handling, so that fragment is still on top while it restores.
        super.onBackPressed();
    }

    // The cart empties on a refresh, and onUpdateCartInfo then resets the counts.
    @Override
    public void refreshItems() {
        // On success the section, then mAllItems, then the cart are updated, in that order.
        AppUtil.getItems(MainActivity.this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
            @Override
            public void onSuccess(ArrayList<Item> items) {
                // Only sections implementing the listener are refreshed.
                if (mSectionFragment instanceof OnRefreshItemsListener) {
                    ((OnRefreshItemsListener) mSectionFragment).onRefreshItems(mStadium, items);
                }
                mAllItems = items;
                getCartFragment().onRefreshItems(mStadium, items);
            }

            @Override
            public void onFailure(String errorMessage) {
                // The listeners have no failure call: the current items stop their indicators.
                if (mSectionFragment instanceof OnRefreshItemsListener && mAllItems != null) {
                    ((OnRefreshItemsListener) mSectionFragment).onRefreshItems(mStadium, mAllItems);
                }
                DialogUtil.showErrorDialog(MainActivity.this, errorMessage);
            }
        });
    }

    // In-cart counts summed over the cart lines of each item.
    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
        // Nothing to count before items load.
        if (mAllItems == null) {
            return;
        }
        // Counts are zeroed first so an item whose lines left the cart ends at 0 rather than a
        // stale count.
        for (Item item : mAllItems) {
            item.setInCart(0);
        }
        // Several cart lines may share an item, each adding its count; example: lines of 2 and 1
        // for the same id leave that item at 3, and a line matching no item is skipped.
        for (ItemCart itemCart : cartInfo.getCartItems()) {
            for (Item item : mAllItems) {
                if (itemCart.item.getId() == item.getId()) {
                    item.setInCart(item.getInCart() + itemCart.getInCart());
                    break;
                }
            }
        }
        updateSectionValues(cartInfo);
    }

    private void updateSectionValues(CartInfo cartInfo) {
        // Anything not menu or merch is cast as the drink builder, which holds because showSection
        // builds only these three.
        if (mSectionFragment instanceof MenuFragment) {
            ((MenuFragment) mSectionFragment).updateValues(cartInfo, mAllItems);
        } else if (mSectionFragment instanceof MerchFragment) {
            ((MerchFragment) mSectionFragment).updateValues(cartInfo, mAllItems);
        } else {
            ((BuildDrinkFragment) mSectionFragment).updateValues(cartInfo, mAllItems);
        }
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
        // Same dispatch as updateSectionValues; the current section shows the new seat.
        if (mSectionFragment instanceof MenuFragment) {
            ((MenuFragment) mSectionFragment).updateSeat(seatInfo);
        } else if (mSectionFragment instanceof MerchFragment) {
            ((MerchFragment) mSectionFragment).updateSeat(seatInfo);
        } else {
            ((BuildDrinkFragment) mSectionFragment).updateSeat(seatInfo);
        }
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        // Stores the cart only; unlike onUpdateCartInfo, no counts or section views change.
        mCartInfo = cartInfo;
    }

    @Override
    public void closeSlidingMenu() {
        closeCartDrawer();
    }

    // The details screen returns the item with its new count and the cart line to add.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs RESULT_OK and non-null data; a cancelled details screen changes nothing.
        if (requestCode == ITEM_DETAILS && resultCode == RESULT_OK && data != null) {
            Item item = data.getParcelableExtra("single_item");
            ItemCart itemCart = data.getParcelableExtra("item_cart");
            // The returned item replaces the first entry with the same id in place; if none
            // matches, the list stays as is but the cart line is still added.
            for (int i = 0; i < mAllItems.size(); i++) {
                if (mAllItems.get(i).getId() == item.getId()) {
                    mAllItems.set(i, item);
                    break;
                }
            }
            onAddItem(itemCart);
            // Redraws with mCartInfo as stored, while the counts come from the returned item
            // placed in mAllItems.
            updateSectionValues(mCartInfo);
        }
    }

    @Override
    public void onRequestPermission(DialogUtil.OnRequestPhoneNumberPermissionResultListener listener) {
        // Kept for the asynchronous result; a second request before that result replaces it.
        mOnRequestPhoneNumberPermissionResultListener = listener;
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_PHONE_STATE},
                REQUEST_READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_PHONE_STATE && mOnRequestPhoneNumberPermissionResultListener != null) {
            // Denied gives an empty number, and checkout goes on.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // getLine1Number may give null or "" when no number is stored for the line.
                mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber(tMgr.getLine1Number());
            } else {
                mOnRequestPhoneNumberPermissionResultListener.onRequestPhoneNumber("");
            }
            mOnRequestPhoneNumberPermissionResultListener = null;
        }
    }
}
