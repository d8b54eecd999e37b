/*
 * Supplies the rows of a meal item list: each row shows an item's image, and the last row can also
 * show a sponsor terms footer that opens a link in a browser when tapped. Items live in mItems,
 * the list the views read, while mAllItems keeps the full set that the filter restores or
 * searches; setItems points both at one list. The filter works in the background on a copy of
 * mAllItems and swaps mItems when it publishes, so add, clear and getView then act on whatever
 * list the last filter pass left in place.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.Venue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Meal Item list Adapter
 */

public class MealItemListAdapter extends BaseAdapter implements Filterable {
    // the only filter we have keeps the items of the requested type
    private Filter filter;

    /**
     * The list the rows are drawn from; a filter pass with a non-empty constraint replaces it with
     * a new list, so it can differ from mAllItems.
     */
    private ArrayList<Item> mItems;
    /**
     * The unfiltered set, read under the adapter lock from the filter's worker thread.
     */
    private ArrayList<Item> mAllItems;

    private final Context mContext;

    private final LayoutInflater mInflater;
    private final Counter mCounter;
    private final Venue mStadium;

    /**
     * constructor
     */
    public MealItemListAdapter(Context context, Venue venue, Counter counter) {
        mContext = context;
        mItems = new ArrayList<Item>();
        mAllItems = new ArrayList<Item>();
        mInflater = LayoutInflater.from(mContext);
        mStadium = venue;
        mCounter = counter;
    }

    /**
     * replace the list with a new item set.
     */
    public synchronized void setItems(ArrayList<Item> newItems) {
        // Both fields now hold the same list object, so later add, addAll and clear calls also
        // change what an empty filter restores, until a non-empty filter gives mItems its own
        // list.
        mItems = newItems;
        mAllItems = newItems;
    }

    @Override
    public int getCount() {
        // Guards against a null list passed to setItems.
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * add an item to the end of the list
     */
    public synchronized void add(Item item) {
        mItems.add(item);

    }

    /**
     * add an item to a specified position in the list
     */
    public synchronized void add(int pos, Item item) {
        mItems.add(pos, item);
    }


    /**
     * add a list of items to the list
     */
    public synchronized void addAll(List<Item> catItems) {
        mItems.addAll(catItems);
    }

    /**
     * Add a list of items at a specific position in the list
     */
    public synchronized void addAll(int pos, ArrayList<Item> catItems) {
        mItems.addAll(pos, catItems);
    }

    /**
     * Clear all items from the list
     */
    public synchronized void clear() {
        mItems.clear();
    }

    /**
     * Return the list of items.
     */
    public List<Item> getItems() {
        return mItems;
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever filtering or inserts change the list.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of assuming every
        // row is selectable.
        return false;
    }


    /**
     * Create the row view for a meal item.
     * <p>
     * If the row has already been built, reuse its elements
     * instead of rebuilding them.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View row = convertView;

        // A recycled row keeps its holder in its tag, so inflating and view lookups happen once
        // per row view.
        if (row == null) {

            row = mInflater.inflate(R.layout.row_meals_item, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Item item = getItem(position);

        ProgressBar pb = holder.spinner;


        // With images, the spinner is shown while the first image loads, and the callback hides it
        // when loading finishes; otherwise the icon comes from the item's own image field.
        if (item.getImages() != null && item.getImages().size() > 0) {
            pb.setVisibility(View.VISIBLE);
            MImageLoader.displayImage(mContext, item.getImages().get(0).getImage(), holder.icon, 0, new MImageLoader.HideOnFinishCallback(pb));
        } else {
            holder.icon.setImageDrawable(AppUtil.getIcon(item.getImage(), mContext));
        }

        // show the footer
        if (position == (mItems.size() - 1)) {
            //show the appropriate term of service
            if (ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer() != null && ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer().length() > 0) {
                holder.chaseTerms.setVisibility(View.VISIBLE);
                holder.chaseTerms.setFocusable(false);
                holder.chaseTerms.setFocusableInTouchMode(false);
                holder.chaseTerms.setText(ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceFooterTextForBundlesOffer());

                // The footer is clickable only when a URL is also set; with 5 items, this block
                // runs only for position 4.
                if (ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer() != null && ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer().length() > 0) {
                    holder.chaseTerms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openTermsOfUseUrl();
                        }
                    });
                } else {
                    // A recycled row may still carry the listener from an earlier footer, so it is
                    // cleared when no URL is set.
                    holder.chaseTerms.setOnClickListener(null);
                }
            } else {
                holder.chaseTerms.setVisibility(View.GONE);
            }
        } else {
            // Every non-footer row hides the footer explicitly, because a recycled row may have
            // shown it.
            holder.chaseTerms.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public Filter getFilter() {
        // One filter is created on first use and then reused.
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }


    /**
     * Holder so we don't have to keep rebuilding the tree elements
     */
    private class ViewHolder {
        public final ImageView icon;
        public final ProgressBar spinner;
        public final TextView chaseTerms;

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.meal_image);
            spinner = (ProgressBar) v.findViewById(R.id.image_progress);
            chaseTerms = (TextView) v.findViewById(R.id.chase_terms);
        }
    }

    /**
     * Filters by item type: a null or empty constraint brings back the full list, the constraint
     * bundle in any letter case keeps items whose type is bundle, and any other text matches
     * nothing.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = (constraint == null) ? null : constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            //if the string is nothing, just assign the full list.
            if (filterString == null || filterString.length() <= 0) {
                // performFiltering runs on a worker thread, so it reads mAllItems under the same
                // lock the synchronized mutators hold.
                synchronized (MealItemListAdapter.this) {
                    results.values = mAllItems;
                    results.count = mAllItems.size();
                }

            } else {
                final ArrayList<Item> filt = new ArrayList<Item>();
                final ArrayList<Item> lItems = new ArrayList<Item>();
                synchronized (MealItemListAdapter.this) {
                    // Copying first lets the loop below run without holding the lock.
                    lItems.addAll(mAllItems);
                }
                final int l = lItems.size();
                for (int i = 0; i < l; i++) {
                    final Item m = lItems.get(i);

                    // only bundle items are matched, by their type
                    if ("BUNDLE".equalsIgnoreCase(filterString)) {
                        // Example: the constraint Bundle keeps an item typed BUNDLE and drops one
                        // typed meal.
                        if (m.getType().equalsIgnoreCase(filterString)) {
                            filt.add(m);
                        }
                    }
                }
                results.count = filt.size();
                results.values = filt;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread; after an empty constraint, mItems is the mAllItems
            // object itself again.
            mItems = (ArrayList<Item>) results.values;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }

    private void openTermsOfUseUrl() {
        URL url = null;
        // The URL is read again at tap time, so the current setting is used rather than the one
        // seen when the row was bound.
        String openMe = ObmevexSession.getInstance(mContext).getObmevexSettings().getSponsorTermsOfServiceUrlStringForBundlesOffer();

        try {
            // java.net.URL only serves here as a format check; a malformed string makes the tap do
            // nothing.
            url = new URL(openMe);
        } catch (MalformedURLException ex) {
            url = null;
        }

        if (url != null) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openMe));
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context needs a new task.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mContext.startActivity(browserIntent);
            } catch (Exception ex) {
                // no activity can open the link
            }
        }
    }
}
