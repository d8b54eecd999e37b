/*
 * Backs a menu list of Items where each row shows name, price, icon, cart count and add/remove
 * buttons. Add taps go through addToCart, which blocks sold-out items and, for alcohol, checks age
 * consent and the drink limit before changeTotal updates the item's inCart count and tells the
 * MenuFragment listener. ItemFilter narrows the full list mAllItems to food, soft drinks or
 * alcohol, and publishing its result replaces the shown list mItems. The list-changing methods are
 * synchronized on the adapter, the lock the filter also takes while reading mAllItems.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.MenuFragment;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter implements Filterable{


    private final Context mContext;
    private final Venue mStadium;
    private final Counter mCounter;
    private final MenuFragment.AddRemoveItemListener mListener;
    private  final CartInfo mCartInfo;
    /**
     * Read once from the session in the constructor; rows take these colors only when first
     * inflated.
     */
    private final ItemsStyle mItemColorConfig;




    private ArrayList<Item> mItems;  // the following lists are mutable, care should be taken to ensure validity of contents
    /**
     * Source list for filtering; an empty constraint publishes this list itself as mItems.
     */
    private ArrayList<Item> mAllItems;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private Filter filter;
    private final LayoutInflater mInflater;

    @SuppressWarnings("null")
    public ItemListAdapter(Context context, Venue pStadium, Counter pCounter, MenuFragment.AddRemoveItemListener pListener, CartInfo cartInfo){
        mContext = context;
        mItems = new ArrayList<Item>();
        mAllItems = new ArrayList<Item>();
        mInflater = LayoutInflater.from(mContext);
        mStadium = pStadium;
        mCounter = pCounter;
        mListener = pListener;
        this.mCartInfo = cartInfo;
        mItemColorConfig = ObmevexSession.getInstance(mContext).getColorConfigurator().getItems();

    }

    public synchronized void setItems(ArrayList<Item> pItems){
        // Both fields now refer to the same list, so add, addAll and clear also change the
        // filter's source until a filter result replaces mItems with a new list.
        this.mItems = pItems;
        this.mAllItems = pItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * Adds an item to the list without notifying the listeners
     * @param item
     */
    public synchronized void add(Item item) {
        // Goes to whatever list mItems refers to; after filtering with a constraint that is the
        // filtered copy, not mAllItems.
        mItems.add(item);
    }

    public synchronized void add(int i, Item item){
        mItems.add(i, item);
    }

    /**
     * Adds items to the list without notifying the listeners
     * @param items
     */
    public synchronized void addAll(List<Item> items) {
        mItems.addAll(items);
    }

    public synchronized void addAll(int index, ArrayList<Item> items){
        mItems.addAll(index, items);
    }

    /**
     * Clears the items from the array list without notifying the listeners
     */
    public synchronized void clear(){
        mItems.clear();
    }

    public List<Item> getItems(){
        // Returns the list itself, so changes the caller makes show up in the adapter.
        return mItems;
    }


    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when filtering moves it.
        return i;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_menu_list_item, viewGroup, false);
            // Colors and tinted drawables are applied only here when a row is inflated; recycled
            // rows keep them, so only per-item data is set below.
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);

            // set up colors
            //set text colors
            viewHolder.title.setTextColor(mItemColorConfig.getRowItemTextColor());

            //set add/remove btn colors
            AppUtil.setBtnDrawableForImageButton(mContext, viewHolder.list_btn_add, mContext.getResources().getColor(android.R.color.transparent),
                    mContext.getResources().getColor(android.R.color.transparent),
                    mItemColorConfig.getItemMenuAddRemoveButtonBorderColor());
            AppUtil.setBtnDrawableForImageButton(mContext, viewHolder.list_btn_remove, mContext.getResources().getColor(android.R.color.transparent),
                    mContext.getResources().getColor(android.R.color.transparent),
                    mItemColorConfig.getItemMenuAddRemoveButtonBorderColor());
            // One color filter tints both the plus and minus icons.
            ColorFilter cf = AppUtil.getColorFilterWithColor(mItemColorConfig.getItemMenuAddRemoveButtonColor());
            Drawable drawablePlus = mContext.getResources().getDrawable(R.drawable.plus);
            Drawable drawableMinus = mContext.getResources().getDrawable(R.drawable.minus_selected);
            drawablePlus.setColorFilter(cf);
            drawableMinus.setColorFilter(cf);
            viewHolder.list_btn_add.setImageDrawable(drawablePlus);
            viewHolder.list_btn_remove.setImageDrawable(drawableMinus);
            viewHolder.separator.setBackgroundColor(mItemColorConfig.getSeparatorBetweenItemsColor());
            viewHolder.item_count.setTextColor(mItemColorConfig.getItemMenuItemCountTextColor());
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }


        final Item item = getItem(position);
        viewHolder.title.setText(item.getName());
        String formattedPrice = mContext.getString(R.string.list_cost,
                Money.FORMAT_PRICE.format(item.getCost()));
        viewHolder.cost.setText(formattedPrice);
        ProgressBar spinner = viewHolder.spinner;
        // Shown on every bind; the HideOnFinishCallback hides it when the image load finishes.
        spinner.setVisibility(View.VISIBLE);
        MImageLoader.displayIconForItem(mContext, viewHolder.icon, item, 0, new MImageLoader.HideOnFinishCallback(spinner));

        boolean canShowDetails = item.canShowDetails();
        // INVISIBLE rather than GONE keeps the row layout the same whether or not details can be
        // shown.
        viewHolder.indicator.setVisibility(canShowDetails ? View.VISIBLE : View.INVISIBLE);

        // Items with a non-empty additional_items list or require_additional == 1 hide both
        // buttons and the count.
        if((item.getAdditional_items() != null && item.getAdditional_items().size() > 0) || item.getRequire_additional() == 1){
            viewHolder.list_btn_add.setVisibility(View.INVISIBLE);
            viewHolder.list_btn_remove.setVisibility(View.INVISIBLE);
            viewHolder.item_count.setVisibility(View.GONE);
        }else{
            viewHolder.list_btn_add.setVisibility(View.VISIBLE);
            viewHolder.list_btn_remove.setVisibility(View.VISIBLE);
            viewHolder.item_count.setVisibility(View.VISIBLE);
        }

        // Only the last row hides its separator; e.g. with 5 items, position 4.
        if(position == (getCount() - 1)){
            viewHolder.separator.setVisibility(View.GONE);
        }else {
            viewHolder.separator.setVisibility(View.VISIBLE);
        }

        int itemCount = getItem(position).getInCart();

        viewHolder.item_count.setText("" + itemCount);

        // The listeners look the item up by position at click time, so they use whatever mItems
        // holds then.
        viewHolder.list_btn_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addToCart(true, getItem(position));
            }
        });
        viewHolder.list_btn_remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removal skips the sold-out, age and drink-limit checks and goes straight to
                // changeTotal.
                changeTotal(false, getItem(position));
            }
        });


        return rowView;
    }

	private void addToCart(final boolean isAdd, final Item item) {
        if (item.get_sold_out() == 1) {
            Toast.makeText(mContext,
                    mContext.getString(R.string.item_soldout),
                    Toast.LENGTH_SHORT).show();
        } else {
            // An item counts as alcoholic when its type is MIXER_BUILT or its is_alcohol flag is
            // 1.
            boolean isAlcoholic = "MIXER_BUILT".equals(
                    (item.getType())) || item
                    .getIs_alcohol() == 1;

            if (isAlcoholic) {
                if (AppUtil.isAdult(mContext)) {
                        // For adults the drink limit is checked against the counter and cart info;
                        // over the limit a dialog is shown and the cart stays unchanged.
                        if (!AppUtil.isDrinkLimitReached(mContext, mCounter,
                                mCartInfo)) {
                            changeTotal(isAdd, item);
                        } else { // drink limit for order is over,
                            // notify the user
                            DialogUtil.showDrinkLimitDialog(mContext, mCounter,
                                    mCartInfo);
                        }

                } else {

                    DialogUtil.showAlcoholRestrictionDialog(mContext,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // When consent is saved, addToCart runs again from the start,
                                    // so the sold-out, age and limit checks all repeat.
                                    boolean continueWithAlcohol = AppUtil
                                            .saveConsent(mContext);

                                    if (continueWithAlcohol) {
                                        addToCart(isAdd, item);
                                    }
                                }

                            });
                }
            } else {
                changeTotal(isAdd, item);
            }
        }
	}
	
    private void changeTotal(boolean addToCart, Item item){
        int inCart = item.inCart;
        if(addToCart) {
            // Only status 1 can be added; any other status shows the unavailable toast and leaves
            // the count unchanged.
            if (item.getStatus() == 1){
                ++inCart;
                item.inCart = inCart;
                mListener.onAddItem(new ItemCart(item, 1.0, null, null, null));
            }else{
                Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // The count is clamped at 0 but onRemoveItem still fires; e.g. inCart 0 becomes -1, is
            // stored as 0, and a one-unit ItemCart still goes to the listener.
            --inCart;
            if (inCart <= 0) {
                item.inCart = 0;
            } else {
                item.inCart = inCart;
            }
            mListener.onRemoveItem(new ItemCart(item, 1.0, null, null, null));
        }

        // Redraws the rows in every branch so the count text matches item.inCart.
        notifyDataSetChanged();
    }
    
    @Override
	public Filter getFilter() {
        if (filter == null)
            filter = new ItemFilter();
            return filter;
	}
    
    /**
     * Caches the row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView cost;
        public final ProgressBar spinner;
        public final ImageView indicator;
        public final ImageButton list_btn_add;
        public final ImageButton list_btn_remove;
        public final TextView item_count;
        public final View separator;

        public ViewHolder(View rowView) {
            this.icon = (ImageView) rowView.findViewById(R.id.list_icon);
            this.title = (TextView) rowView.findViewById(R.id.list_title);
            this.cost = (TextView) rowView.findViewById(R.id.list_price);
            this.spinner = (ProgressBar) rowView.findViewById(R.id.obmevex_item_image_spinner);
            this.indicator = (ImageView) rowView.findViewById(R.id.list_indicator);
            this.list_btn_add = (ImageButton) rowView.findViewById(R.id.list_btn_add);
            this.list_btn_remove = (ImageButton) rowView.findViewById(R.id.list_btn_remove);
            this.item_count = (TextView) rowView.findViewById(R.id.list_total);
            this.separator = rowView.findViewById(R.id.separator);
        }

    }
    
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lower-casing does not change the matches below, which all use equalsIgnoreCase.
            constraint = (constraint != null) ? constraint.toString().toLowerCase() : null;
            FilterResults result = new FilterResults();
            // An empty constraint returns the full source list, mAllItems.
            if(constraint != null && constraint.toString().length() > 0) {
                    ArrayList<Item> filt = new ArrayList<Item>();
                    ArrayList<Item> lItems = new ArrayList<Item>();
                    synchronized (ItemListAdapter.this) {
                    // Copies mAllItems under the adapter lock so the loop, which Filter runs on a
                    // worker thread, reads a snapshot while setItems or add may run elsewhere.
                    lItems.addAll(mAllItems);
                    }
                    for(int i = 0, l = lItems.size(); i < l; i++)
                    {
                            Item m = lItems.get(i);
                            // Only the constraints food, drink and alcohol select anything, and
                            // any other text yields an empty list; e.g. "drink" keeps DRINK items
                            // whose is_alcohol is not 1, and "alcohol" keeps DRINK items with
                            // is_alcohol 1 plus every MIXER_BUILT item.
                            if("FOOD".equalsIgnoreCase(constraint.toString())&&"FOOD".equalsIgnoreCase(m.getType())) {
                                    filt.add(m);
                            } else
                            if("DRINK".equalsIgnoreCase(constraint.toString())&&"DRINK".equalsIgnoreCase(m.getType())&&m.getIs_alcohol()!=1) {
                                    filt.add(m);
                            } else
                            if("ALCOHOL".equalsIgnoreCase(constraint.toString())&&("DRINK".equalsIgnoreCase(m.getType())&&m.getIs_alcohol()==1||"MIXER_BUILT".equalsIgnoreCase(m.getType()))) {
                                    filt.add(m);
                            }
                    }
                    result.count = filt.size();
                    result.values = filt;
                    }
                    else
                    {
                    synchronized(ItemListAdapter.this)
                    {
                           // The full list itself is published, not a copy, so mItems and
                           // mAllItems become the same list again.
                           result.values = mAllItems;
                           result.count = mAllItems.size();
                    }
                    }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
             FilterResults results) {
            // Filter calls this on the UI thread, so mItems is swapped only there, and the views
            // are then refreshed and invalidated.
            mItems= (ArrayList<Item>) results.values;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
   }
}
