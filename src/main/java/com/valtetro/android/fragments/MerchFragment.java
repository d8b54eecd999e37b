/*
 * Shows the merch items taken from a full item list, with a horizontal strip of category cells
 * above the list that filters it. Items arrive through the fragment arguments, through
 * onRefreshItems after a swipe asks the host to reload, or through updateValues, and each path
 * ends in fillMerchGrid. fillMerchGrid rebuilds the merch subset, the category strip and a fresh
 * item adapter. mSelectedCategory is shared by the fragment and the inner CategoryAdapter: a
 * category click sets it, setItems keeps or clears it, and filterItemsBaseOnSelectedCategory reads
 * it. Tapping an item opens the details screen through the host activity.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CategoryGroupLevel;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.ItemListAdapter;

import java.util.ArrayList;

public class MerchFragment extends Fragment implements OnRefreshItemsListener {
    /**
     * Display name of the synthetic category added for merch items that have no level-1 groups.
     * Filtering matches it case-insensitively, so any category whose name equals "other" in any
     * case takes the uncategorized branch.
     */
    public static final String OTHER_CATEGORY = "Other";
    private ListView mList;
    private Counter mCounter;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    private ArrayList<Item> mAllItems;
    private String mSelectedFoodType;
    private CartInfo mCartInfo;
    private View mRoot;
    private Context mContext;
    private RecyclerView mCategoryListView;
    private CategoryAdapter mCategoryAdapter;
    private Dialog mPg;
    private ItemsRefreshable mRefreshItemsHandler;
    private SwipeRefreshLayout mMerchSwipeRefreshLayout;
    /**
     * Items of mAllItems whose type is exactly "MERCH", rebuilt on each fillMerchGrid; with no
     * category selected the item adapter is given this same list object.
     */
    private ArrayList<Item> mMerchItems;
    private Filter filter;
    /**
     * Null means show all merch; it is cleared on refresh, when the strip is hidden, and when a
     * new category list no longer contains it.
     */
    private CategoryGroupLevel mSelectedCategory;
    private ItemListAdapter mAdapter;
    private MenuFragment.AddRemoveItemListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.merch_fragment, container, false);
        mContext = getActivity();
        Bundle args = getArguments();
        // Without arguments mAllItems stays null and fillMerchGrid returns without building
        // anything.
        if (args != null) {
            mAllItems = args.getParcelableArrayList("item");
            mCounter = args.getParcelable("counter");
            mStadium = args.getParcelable("stadium");
            mSeatInfo = args.getParcelable("seat_info");
            mCartInfo = args.getParcelable("cart_info");
        }

        // Optional host interfaces: if the activity doesn't implement them the fields stay null,
        // the item adapter gets a null listener and a swipe calls nothing.
        if (getActivity() instanceof MenuFragment.AddRemoveItemListener) {
            mListener = (MenuFragment.AddRemoveItemListener) getActivity();
        }

        if (getActivity() instanceof ItemsRefreshable) {
            mRefreshItemsHandler = (ItemsRefreshable) getActivity();
        }
        fillMerchGrid();
        setColorsFromColorConfigurator();

        mMerchSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.merch_swipe_refresh_layout);
        mMerchSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        return mRoot;
    }

    private void setColorsFromColorConfigurator() {
        mRoot.findViewById(R.id.list).setBackgroundColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getItemListBackgroundColor());
    }

    @Override
    public void onRefreshItems(Venue venue, ArrayList<Item> allItems) {
        // Copies the in-cart value from the old list onto the new one by matching ids, so a
        // refresh keeps cart markers; for example old id 7 with in-cart 2 gives the new id 7 item
        // in-cart 2. New items with no match keep the value they arrived with.
        for (int i = 0; i < allItems.size(); i++) {
            for (int j = 0; j < mAllItems.size(); j++) {
                if (allItems.get(i).getId() == mAllItems.get(j).getId()) {
                    allItems.get(i).setInCart(mAllItems.get(j).getInCart());
                    break;
                }
            }
        }
        // Clearing the selection before the rebuild makes setItems reset the strip to no selection
        // as well, so the refreshed list shows all merch.
        mSelectedCategory = null;

        mAllItems = allItems;
        mStadium = venue;
        // Counts must be set on the new venue before fillMerchGrid hands mStadium to the new item
        // adapter.
        updateVenueFields(allItems);
        fillMerchGrid();

        // Stops the swipe spinner started by the pull gesture.
        mMerchSwipeRefreshLayout.setRefreshing(false);
    }

    private void refreshItems() {
        if (mRefreshItemsHandler != null) {
            mRefreshItemsHandler.refreshItems();
        }
    }

    /**
     * Sets each item's additional-item count (0 when its list is null) and writes per-type totals
     * to mStadium. Types are compared case-sensitively, DRINK is counted only when is_alcohol is
     * not 1, and other types count nowhere. Example: FOOD, DRINK with alcohol 1, DRINK with
     * alcohol 0 and MERCH give food 1, drink 1, merch 1.
     */
    private void updateVenueFields(ArrayList<Item> items) {
        int mixer = 0;
        int food = 0;
        int drink = 0;
        int merch = 0;
        int meals = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAdditional_items() != null)
                items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
            else
                items.get(i).setAdditionalItemCount(0);

            if ("MIXER".equals(items.get(i).getType()))
                mixer++;
            if ("FOOD".equals(items.get(i).getType()))
                food++;
            if ("DRINK".equals(items.get(i).getType()) && (items.get(i).getIs_alcohol() != 1))
                drink++;
            if ("MERCH".equals(items.get(i).getType()))
                merch++;

            if ("BUNDLE".equals(items.get(i).getType()))
                meals++;
        }

        mStadium.setMixerCount(mixer);
        mStadium.setFoodCount(food);
        mStadium.setDrinkCount(drink);
        mStadium.setMerchCount(merch);
        mStadium.setBundle_count(meals);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fillMerchGrid() {

        // A null or empty list leaves the previous views and adapters exactly as they were.
        if (mAllItems != null && mAllItems.size() > 0) {

            // Banner visibility follows the session setting on every rebuild.
            if (ObmevexSession.getInstance(getActivity()).getObmevexSettings().getShowChaseBanners()) {
                mRoot.findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
            } else {
                mRoot.findViewById(R.id.banner_logo).setVisibility(View.GONE);
            }

            mMerchItems = new ArrayList<Item>();

            for (int i = 0; i < mAllItems.size(); i++) {
                if ("MERCH".equals(mAllItems.get(i).getType())) {
                    mMerchItems.add(mAllItems.get(i));
                }
            }

            mCategoryListView = (RecyclerView) mRoot.findViewById(R.id.category_horizontal_list);

            // Null when there are no merch items, since the list is only created inside the loop.
            ArrayList<CategoryGroupLevel> categories = getCategoriesFromMerchList();

            // The strip is shown only for two or more categories; a single one, even a lone
            // "Other", hides it and drops any selection.
            if (categories != null && categories.size() > 1) {
                mCategoryListView.setVisibility(View.VISIBLE);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mCategoryListView.setLayoutManager(linearLayoutManager);
                // The category adapter is reused across rebuilds so setItems can find the selected
                // category's new index.
                if (mCategoryAdapter == null) {
                    mCategoryAdapter = new CategoryAdapter(categories);
                    mCategoryListView.setAdapter(mCategoryAdapter);
                } else {
                    mCategoryAdapter.setItems(categories);
                }
                // Width is recomputed before the notify so rebound cells pick up the value for the
                // new category count.
                mCategoryAdapter.adjustCellWidth();
                mCategoryAdapter.notifyDataSetChanged();
            } else {
                mCategoryListView.setVisibility(View.GONE);
                mSelectedCategory = null;
            }

            mList = (ListView) mRoot.findViewById(R.id.list);
            // The item adapter is recreated on every rebuild and starts with the merch list filtered
            // by the current category selection.
            mAdapter = new ItemListAdapter(mContext, mStadium, mCounter, mListener, mCartInfo);
            mList.setAdapter(mAdapter);
            mAdapter.setItems(filterItemsBaseOnSelectedCategory());
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item item = mAdapter.getItem(position);
                    // Only items marked clickable that can show details open the details screen;
                    // other taps do nothing.
                    if (item.getIs_clickable() == 1 && item.canShowDetails()) {
                        Intent in = new Intent(mContext, ItemDetailsActivity.class);

                        in.putExtra("counter", mCounter);
                        in.putExtra("stadium", mStadium);
                        in.putExtra("seat_info", mSeatInfo);
                        // The full item list is passed, not only the merch subset.
                        in.putParcelableArrayListExtra("item", mAllItems);
                        in.putExtra("clicked_item", item);
                        in.putExtra("cart_info", mCartInfo);
                        // Started from the host activity, so the result for request 1023 reaches
                        // the activity's onActivityResult rather than this fragment's; the zero
                        // transition disables the animation.
                        getActivity().startActivityForResult(in, 1023);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Unlike onRefreshItems, this neither carries over in-cart values, clears the selection nor
     * recounts the venue fields.
     */
    public void updateValues(CartInfo cartInfo, ArrayList<Item> allItems) {
        mCartInfo = cartInfo;
        mAllItems = allItems;

        fillMerchGrid();
    }

    /**
     * Collects level-1 groups in order of first appearance, dropping duplicates by equals, then
     * appends "Other" with id -1 if any item lacks groups. Example: A with [Hats], B with [Shirts,
     * Hats] and C with none give [Hats, Shirts, Other]. Needs mMerchItems to be built first.
     */
    private ArrayList<CategoryGroupLevel> getCategoriesFromMerchList() {
        ArrayList<CategoryGroupLevel> categories = null;
        ArrayList<CategoryGroupLevel> groupCategoriesForItem;
        boolean areItemsWithoutCategory = false;
        for (Item item : mMerchItems) {
            groupCategoriesForItem = item.getCategory_groups_level_1();
            if (groupCategoriesForItem != null && groupCategoriesForItem.size() > 0) {
                if (categories == null) {
                    categories = new ArrayList<CategoryGroupLevel>();
                }
                for (CategoryGroupLevel cat : groupCategoriesForItem) {
                    if (!categories.contains(cat)) {
                        categories.add(cat);
                    }
                }
            } else {
                if (categories == null) {
                    categories = new ArrayList<CategoryGroupLevel>();
                }
                areItemsWithoutCategory = true;
            }
        }

        if (areItemsWithoutCategory) {
            categories.add(new CategoryGroupLevel(-1L, OTHER_CATEGORY));
        }

        return categories;
    }

    /**
     * Only stores the cart; the item adapter built earlier is not handed this object until the
     * next fillMerchGrid.
     */
    public void updateCartInfo(CartInfo cart_info) {
        mCartInfo = cart_info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stored for the next details intent; the current list is not rebuilt.
     */
    public void updateSeat(SeatInfo seatInfo) {
        mSeatInfo = seatInfo;
    }

    /**
     * With no selection, returns the full merch list itself and not a copy. "Other" matches items
     * with no level-1 groups, and any other category matches items whose level-1 groups contain
     * it.
     */
    private ArrayList<Item> filterItemsBaseOnSelectedCategory() {
        ArrayList<Item> list;
        if (mSelectedCategory != null) {
            list = new ArrayList<>();
            for (final Item item : mMerchItems) {
                // The "Other" branch is chosen by display name, not by the -1 id.
                if (!mSelectedCategory.getDisplay_name().equalsIgnoreCase(OTHER_CATEGORY)) {
                    if (item.getCategory_groups_level_1() != null
                            && item.getCategory_groups_level_1().contains(mSelectedCategory)) {
                        list.add(item);
                    }
                } else {
                    if (item.getCategory_groups_level_1() == null || item.getCategory_groups_level_1().size() == 0) {
                        list.add(item);
                    }
                }
            }
        } else {
            list = mMerchItems;
        }

        return list;
    }

    /**
     * Holds the cell container, whose background marks selection, and the label, whose text color
     * does.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Provides an access to category views.
         */
        public final LinearLayout categoryView;
        public final TextView categoryName;

        public CategoryViewHolder(View view) {
            super(view);
            categoryView = (LinearLayout) view.findViewById(R.id.category_view);
            categoryName = (TextView) view.findViewById(R.id.category_name);
        }
    }

    /**
     * Horizontal category cells; mSelectedPosition is -1 when nothing is selected. Cells share the
     * screen width when they all fit at the minimum width, and otherwise each takes the minimum.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<MerchFragment.CategoryViewHolder> {

        private ArrayList<CategoryGroupLevel> mCategories;
        private int mSelectedPosition;
        private int mCellWidth;
        /**
         * Minimum cell width from AppUtil.getPxValue(100, ...), used both as the fallback width
         * and in the fit test.
         */
        private final int mMinCellWidth;

        public CategoryAdapter(ArrayList<CategoryGroupLevel> categories) {
            mSelectedPosition = -1;
            mCategories = categories;
            mMinCellWidth = AppUtil.getPxValue(100, getActivity());
        }

        /**
         * Keeps the selection by finding its new index with equals, for example Shirts at index 1
         * moving to index 0 in [Shirts, Hats]. If it is absent, both the adapter's and the
         * fragment's selection are cleared.
         */
        public void setItems(ArrayList<CategoryGroupLevel> categories) {
            mCategories = categories;
            if (mSelectedCategory != null && mCategories.contains(mSelectedCategory)) {
                for (int i = 0; i < mCategories.size(); i++) {
                    CategoryGroupLevel category = mCategories.get(i);
                    if (category.equals(mSelectedCategory)) {
                        mSelectedPosition = i;
                        break;
                    }
                }
            } else {
                mSelectedPosition = -1;
                mSelectedCategory = null;
            }
        }

        @Override
        public MerchFragment.CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new MerchFragment.CategoryViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.category_row, null));
        }

        private void setSelected(MerchFragment.CategoryViewHolder categoryViewHolder, int position) {
            if (position == mSelectedPosition) {
                categoryViewHolder.categoryName.setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getActiveItemCategoryTextColor());
                categoryViewHolder.categoryView.setBackgroundColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getActiveItemCategoryBackgroundColor());
            } else {
                categoryViewHolder.categoryName.setTextColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getInactiveItemCategoryTextColor());
                categoryViewHolder.categoryView.setBackgroundColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getInactiveItemCategoryBackgroundColor());
            }
        }

        public void adjustCellWidth() {
            final int width = AppUtil.getScreenWidth(getActivity());
            if (shouldChangeWidth()) {
                // Only called after fillMerchGrid has checked for more than one category, so the
                // divisor is at least 2. Example: screen 1080, minimum 300: three categories fit
                // (900 < 1080) and get 360 each, while four (1200) keep 300 each.
                mCellWidth = width / mCategories.size();
            } else {
                mCellWidth = mMinCellWidth;
            }
        }

        private boolean shouldChangeWidth() {
            final int screenWidth = AppUtil.getScreenWidth(getActivity());
            return mCategories.size() * mMinCellWidth < screenWidth;
        }

        @Override
        public void onBindViewHolder(final MerchFragment.CategoryViewHolder holder, final int position) {
            holder.categoryName.setText(mCategories.get(position).getDisplay_name().toUpperCase());
            setSelected(holder, position);

            // The width is applied in a posted runnable and reads mCellWidth when it runs; the
            // cast requires the label's parent in category_row to be a LinearLayout.
            holder.categoryName.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.categoryName.getLayoutParams();
                    lp.width = mCellWidth;
                    holder.categoryName.setLayoutParams(lp);
                }
            });

            // The click uses the position captured at bind. It marks the clicked cell at once,
            // stores the category, refilters and refreshes the item list, then refreshes the strip
            // so the previously selected cell repaints as inactive.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = position;
                    setSelected(holder, position);
                    mSelectedCategory = mCategories.get(position);
                    mAdapter.setItems(filterItemsBaseOnSelectedCategory());
                    mAdapter.notifyDataSetChanged();
                    mCategoryAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero when no list has been set.
            return mCategories != null ? mCategories.size() : 0;
        }
    }
}
