/*
 * Shows a drink-ordering screen with two modes: building a drink by picking one alcohol item from
 * a swipeable gallery, or choosing from a list of pre-built drinks. onCreateView reads the items,
 * counter, venue, seat and cart from the fragment arguments and takes the host activity as
 * listener where it implements the callback interfaces. It then colors the tabs, counts item types
 * and builds the views, in that order. Items typed "MIXER" with is_alcohol 1 fill the gallery,
 * other "MIXER" items are handed on as mixers, and "MIXER_BUILT" items fill the list. The host
 * pushes later cart, seat and item changes in through the public update methods.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.ItemListAdapter;

import java.util.ArrayList;

public class BuildDrinkFragment extends Fragment {
    private View mRoot;

    private Gallery mGallery;
    private AlcoholAdapter mAlcoholAdapter;
    private ArrayList<Item> mAllItems;
    private ArrayList<Item> mAlcoholItems;
    private ArrayList<Item> mMixerItems;
    private Counter mCounter;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    private CartInfo mCartInfo;

    /**
     * Filled by checkTopTabs: mMixerCount counts alcohol "MIXER" items and mMixerBuiltCount counts
     * "MIXER_BUILT" items, and initViews reads both to choose the opening tab.
     */
    private int mMixerCount = 0;
    private int mMixerBuiltCount = 0;

    private Context mContext;

    private BuildDrinkDetailListner mListener;
    private MenuFragment.AddRemoveItemListener mAddRemoveListener;

    private ItemListAdapter mAdapter;
    private Dialog mPg;

    /**
     * Alcohol item currently centered in the gallery, set by SelectListener; it stays null until
     * the gallery reports a selection.
     */
    private Item mSelectedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.build_drink_fragment, container, false);
        mContext = getActivity();

        Bundle arguments = getArguments();
        if (arguments != null) {
            mAllItems = arguments.getParcelableArrayList("item");
            mCounter = arguments.getParcelable("counter");
            mStadium = arguments.getParcelable("stadium");
            mSeatInfo = arguments.getParcelable("seat_info");
            mCartInfo = arguments.getParcelable("cart_info");
        }

        if (getActivity() instanceof BuildDrinkDetailListner) {
            mListener = (BuildDrinkDetailListner) getActivity();
        }

        if (getActivity() instanceof MenuFragment.AddRemoveItemListener) {
            mAddRemoveListener = (MenuFragment.AddRemoveItemListener) getActivity();
        }

        // Theme-attribute colors are applied first and then overwritten by the session's color
        // configurator; checkTopTabs must run before initViews because initViews reads the counts
        // it fills.
        initSelectorsForViews();
        setViewColorsFromColorConfigurator();
        checkTopTabs(mAllItems);
        initViews();

        return mRoot;
    }

    private void initViews() {
        mGallery = (Gallery) mRoot.findViewById(R.id.gallery);
        mRoot.findViewById(R.id.lv).setVisibility(View.GONE);
        mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);

        // The build tab wins when both kinds exist, e.g. 2 alcohol mixers and 3 pre-built drinks
        // give counts 2 and 3, so the build tab opens. With neither kind, no content is filled and
        // the empty alcohol layout stays visible.
        if (mMixerCount > 0) {
            separateItems(mAllItems);
            onTabBuildDrinkClick();
        } else if (mMixerBuiltCount > 0) {
            preBuiltDrinks(mAllItems);
            onTabPreBuilt();
        }

        // Each tab click rebuilds its content from mAllItems, so items replaced through
        // updateValues show up on the next click.
        mRoot.findViewById(R.id.tab_build_drink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                separateItems(mAllItems);
                onTabBuildDrinkClick();
            }
        });

        mRoot.findViewById(R.id.tab_pre_built).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preBuiltDrinks(mAllItems);
                onTabPreBuilt();
            }
        });

        mRoot.findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the centered alcohol item together with the non-alcohol mixers from the
                // most recent separateItems run.
                mListener.showBuildDrinkListener(mSelectedItem, mMixerItems);
            }
        });
    }

    /**
     * Gives both tab buttons selected and normal text colors and backgrounds taken from theme
     * attributes.
     */
    private void initSelectorsForViews() {
        int coloSelected1 = AppUtil.getColorFromThemeAttributes(mContext, R.attr.foodTypeTabSelectedTextColor);
        int coloNormal1 = AppUtil.getColorFromThemeAttributes(mContext, R.attr.foodTypeTabTextColor);
        AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.tab_build_drink), coloSelected1, coloNormal1);
        AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.tab_pre_built), coloSelected1, coloNormal1);

        int coloSelected2 = AppUtil.getColorFromThemeAttributes(mContext, R.attr.menuSectionSelectedColor);
        int coloNormal2 = AppUtil.getColorFromThemeAttributes(mContext, R.attr.menuSectionNormalColor);
        AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.tab_build_drink), coloSelected2, coloNormal2);
        AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.tab_pre_built), coloSelected2, coloNormal2);

    }

    /**
     * Same tab coloring as the theme step but from the session color configurator, plus the
     * background, alcohol labels and next-step button.
     */
    private void setViewColorsFromColorConfigurator() {
        int coloSelected1 = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabSelectedTextColor();
        int coloNormal1 = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabTextColor();
        AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.tab_build_drink), coloSelected1, coloNormal1);
        AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.tab_pre_built), coloSelected1, coloNormal1);

        int coloSelected2 = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
        int coloNormal2 = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();
        AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.tab_build_drink), coloSelected2, coloNormal2);
        AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.tab_pre_built), coloSelected2, coloNormal2);

        mRoot.findViewById(R.id.rootView).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor());

        ((TextView) mRoot.findViewById(R.id.alcohol_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
        ((TextView) mRoot.findViewById(R.id.alcohol_price)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());


        AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.btn_next_step), mContext);
        ((Button) mRoot.findViewById(R.id.btn_next_step)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());

    }

    private void onTabBuildDrinkClick() {
        mRoot.findViewById(R.id.lv).setVisibility(View.GONE);
        mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);

        // The next-step row appears only once an alcohol adapter exists, meaning separateItems has
        // found at least one alcohol item.
        if (mAlcoholAdapter != null) {
            mRoot.findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);
        }

        mRoot.findViewById(R.id.tab_build_drink).setSelected(true);
        mRoot.findViewById(R.id.tab_pre_built).setSelected(false);
    }

    private void onTabPreBuilt() {
        mRoot.findViewById(R.id.lv).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.alcohol_layout).setVisibility(View.GONE);
        mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);

        mRoot.findViewById(R.id.tab_build_drink).setSelected(false);
        mRoot.findViewById(R.id.tab_pre_built).setSelected(true);
    }

    /**
     * Items with a null type are skipped, and a "MIXER" whose is_alcohol is not 1 counts toward
     * neither total. The tab bar needs both totals above zero.
     */
    private void checkTopTabs(ArrayList<Item> allItems) {

        if (allItems != null && allItems.size() > 0) {
            for (int i = 0; i < allItems.size(); i++) {

                Item temp = allItems.get(i);
                if (temp.getType() != null && temp.getType().equals("MIXER_BUILT")) {
                    mMixerBuiltCount++;
                } else if (temp.getType() != null && temp.getType().equals("MIXER") && temp.getIs_alcohol() == 1) {
                    mMixerCount++;
                }


            }

        }
        // Show the Build A Drink / Pre-Built tab bar only when both kinds of drinks are available
        if (mMixerCount > 0 && mMixerBuiltCount > 0) {
            mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
        }


    }

    /**
     * On null or empty input nothing changes, so the earlier lists and gallery adapter remain in
     * place.
     */
    private void separateItems(ArrayList<Item> allItems) {
        if (allItems != null && allItems.size() > 0) {
            // Both lists are rebuilt from scratch on each call, so repeated tab clicks do not
            // duplicate entries.
            mAlcoholItems = new ArrayList<Item>();
            mMixerItems = new ArrayList<Item>();
            for (int i = 0; i < allItems.size(); i++) {
                Item temp = allItems.get(i);
                if ("MIXER".equals(temp.getType()) && temp.getIs_alcohol() == 1) {
                    mAlcoholItems.add(temp);
                } else if ("MIXER".equals(temp.getType()) && temp.getIs_alcohol() != 1) {
                    mMixerItems.add(temp);

                }
            }

            if (mAlcoholItems.size() > 0) {
                mRoot.findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
                mAlcoholAdapter = new AlcoholAdapter(mContext, mAlcoholItems);
                mGallery.setAdapter(mAlcoholAdapter);
                mGallery.setOnItemSelectedListener(new SelectListener(mContext));
                // Starts on the middle item: 5 items select position 2, 4 items also select 2.
                // This selection fires SelectListener, which fills the labels and mSelectedItem.
                mGallery.setSelection((mAlcoholItems.size() / 2));
            } else {
                // at least one alcohol item for user selection
                mRoot.findViewById(R.id.next_step_layout).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Collects the "MIXER_BUILT" items into a fresh adapter for the list, wired to the cart
     * listener and the current cart.
     */
    private void preBuiltDrinks(ArrayList<Item> allItems) {
        ListView lv = (ListView) mRoot.findViewById(R.id.lv);
        ArrayList<Item> prebuiltItem = new ArrayList<Item>();
        if (allItems != null && allItems.size() > 0) {
            for (int i = 0; i < allItems.size(); i++) {
                if ("MIXER_BUILT".equals(allItems.get(i).getType())) {
                    prebuiltItem.add(allItems.get(i));
                }
            }

            // When no pre-built item exists, the list keeps whatever adapter it had before.
            if (prebuiltItem != null && prebuiltItem.size() > 0) {
                mAdapter = new ItemListAdapter(mContext, mStadium, mCounter, mAddRemoveListener,mCartInfo);
                lv.setAdapter(mAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {
                        Item selectedItem = (Item) parent.getAdapter().getItem(pos);
                        // Opens the details screen when the item is active and has add-on items,
                        // or when its description flag is 1. Otherwise an item with status 0 shows
                        // an unavailable toast, and any other case does nothing.
                        if ((selectedItem.getStatus() == 1 && selectedItem.hasAddItems()) || selectedItem.getShow_desc() == 1) {
                            Intent in = new Intent(mContext,
                                    ItemDetailsActivity.class);
                            in.putExtra("counter", mCounter);
                            in.putExtra("stadium", mStadium);
                            in.putExtra("seat_info", mSeatInfo);
                            in.putExtra("clicked_item", selectedItem);
                            in.putExtra("cart_info", mCartInfo);
                            // Started through the activity with request code 1023, so the result
                            // returns to the activity, not to this fragment's onActivityResult.
                            getActivity().startActivityForResult(in, 1023);
                            // Zero animation resources turn off the transition into the details
                            // screen.
                            getActivity().overridePendingTransition(0, 0);

                        } else if (selectedItem.getStatus() == 0) {
                            Toast.makeText(mContext, R.string.item_unavailable,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                mAdapter.setItems(prebuiltItem);
            }

        }
    }

    /**
     * Replaces cart and items but rebuilds only the pre-built list; the gallery picks up new items
     * only on the next build-tab click.
     */
    public void updateValues(CartInfo cartInfo, ArrayList<Item> allItems) {
        this.mCartInfo = cartInfo;
        this.mAllItems = allItems;
        preBuiltDrinks(mAllItems);
    }


    /**
     * The new cart reaches adapters and the details screen only when they are next created.
     */
    public void updateCartInfo(CartInfo cartInfo) {
        this.mCartInfo = cartInfo;
    }

    /**
     * Adds nothing beyond the base class handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gallery selection handler: enlarges the cover of the centered item, stops the previous one,
     * and shows its name and price.
     */
    private class SelectListener implements AdapterView.OnItemSelectedListener {

        /**
         * Cover view that last received the grow animation, cleared on the next selection.
         */
        private View lastView = null;
        private Animation grow = null;

        public SelectListener(Context c) {
            grow = AnimationUtils.loadAnimation(c, R.anim.grow);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int positon, long id) {
            // stop animation on previous highlighted view
            try {
                if (lastView != null) {
                    lastView.clearAnimation();
                }
            } catch (Exception e) {

            }

            // start animation on cover view of current selected view
            try {
                // Failures here, such as a row without a cover view, are swallowed so the labels
                // below still update.
                v.findViewById(R.id.cover_page).startAnimation(grow);
            } catch (Exception e) {

            }

            // save cover view of current selected view as last view that the animation has stopped on
            lastView = v.findViewById(R.id.cover_page);

            ((TextView) mRoot.findViewById(R.id.alcohol_name)).setText(mAlcoholItems.get(positon).getName());
            ((TextView) mRoot.findViewById(R.id.alcohol_price)).setText("$" + String.format("%.2f", mAlcoholItems.get(positon).getCost()));
            // The position indexes mAlcoholItems directly, which matches because the gallery
            // adapter was built from that same list; a cost of 4.5 shows as "$4.50".
            mSelectedItem = mAlcoholItems.get(positon);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


    /**
     * Callback the host activity implements to move on to the next build step.
     */
    public interface BuildDrinkDetailListner {
        void showBuildDrinkListener(Item item, ArrayList<Item> mixerItems);
    }

    /**
     * Stored seat goes into the details intent on the next pre-built item click.
     */
    public void updateSeat(SeatInfo seatInfo) {
        this.mSeatInfo = seatInfo;
    }

}
