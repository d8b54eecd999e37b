/*
 * Shows menu items, with optional category header rows, in a RecyclerView and passes add, remove
 * and select taps to a registered listener. The caller hands over a list through setItemsList,
 * before or after the view exists: it is kept in mItemsList and given to the adapter once
 * onViewCreated builds it. The adapter picks a header or item row for each position by whether the
 * element is a HeaderItem. A grid layout gives header rows the full width, and a vertically
 * scrolling linear layout gets a divider drawn under each visible child but the last. Row colors
 * come from the session's color configurator.
 */
package com.valtetro.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemsListFragment extends Fragment {

    /**
     * Created in onViewCreated and null before then, so setItemsList only stores the list until
     * the view exists.
     */
    private ItemsRecyclerViewAdapter mAdapter;
    /**
     * Last list passed to setItemsList, kept so it reaches the adapter after the view is created
     * and again each time the view is recreated.
     */
    private List<Item> mItemsList = null;

    /**
     * Passed to each row at bind time, so rows bound before a new listener is set keep the old
     * one, possibly null, until they are rebound.
     */
    private OnItemInteractionsListener mOnItemInteractionsListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated layout's root must be a RecyclerView, or this cast throws
        // ClassCastException.
        final RecyclerView mRecyclerView = (RecyclerView) view;
        mAdapter = new ItemsRecyclerViewAdapter(getContext());

        mRecyclerView.setAdapter(mAdapter);

        if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            final int spanCount = layoutManager.getSpanCount();
            // Header rows take every column, so each category starts on a new line. For example,
            // with spanCount 2 a header fills both columns and the items below it sit two to a
            // row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mAdapter.getItemViewType(position) == BaseViewHolder.HEADER_TYPE) {
                        return spanCount;
                    } else {
                        return 1;
                    }
                }
            });
        }

        // GridLayoutManager is a subclass of LinearLayoutManager, so a vertical grid also gets
        // dividers. A horizontal list gets none.
        if ((mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) && mRecyclerView.getLayoutManager().canScrollVertically()) {
            mRecyclerView.addItemDecoration(new ListDividerItemDecoration(
                    getResources().getDimensionPixelSize(R.dimen.list_item_divider_height),
                    ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems()
                            .getSeparatorBetweenItemsColor()));
        }

        // Applies any list set before the view existed. A null list gives zero rows because
        // getItemCount checks for null.
        mAdapter.setItems(mItemsList);
    }

    /**
     * The list reference is stored as is. Later changes to the same list appear only after another
     * setItemsList call or an adapter notify, since notifyDataSetChanged is called only in
     * setItems.
     */
    public void setItemsList(List<Item> itemsList) {
        mItemsList = itemsList;
        if (mAdapter != null) {
            mAdapter.setItems(mItemsList);
        }
    }

    public void setOnItemInteractionsListener(OnItemInteractionsListener onItemInteractionsListener) {
        this.mOnItemInteractionsListener = onItemInteractionsListener;
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public RecyclerView.Adapter<BaseViewHolder> getAdapter() {
        return mAdapter;
    }

    /**
     * The view passed is the row's root view, not the button that was tapped. The position comes
     * from getAdapterPosition, which RecyclerView reports as NO_POSITION while a row has no
     * adapter position.
     */
    public interface OnItemInteractionsListener {
        void onAddItem(View view, Item item, int position);

        void onRemoveItem(View view, Item item, int position);

        void onSelectItem(View view, Item item, int position);
    }

    private static class ListDividerItemDecoration extends RecyclerView.ItemDecoration {
        private final int separatorHeight;
        private final Rect mRect;
        private final Paint mPaint;

        private ListDividerItemDecoration(int separatorHeight, int color) {
            this.separatorHeight = separatorHeight;
            this.mRect = new Rect();
            this.mPaint = new Paint();
            mPaint.setColor(color);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Stopping at childCount - 1 leaves no divider under the last visible child.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);

                boolean isHeader = parent.getChildViewHolder(child) instanceof HeaderViewHolder;

                // This cast relies on RecyclerView giving every child its own LayoutParams type.
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // A header's divider starts separatorHeight above its bottom edge and ends the
                // same distance below it, so it is twice as tall and overlaps the header. For
                // example, with separatorHeight 2, bottom 100 and margin 0, an item gets rows 100
                // to 102 and a header gets 98 to 102.
                int top = child.getBottom() + params.bottomMargin - (isHeader ? separatorHeight : 0);
                int bottom = top + separatorHeight + (isHeader ? separatorHeight : 0);
                mRect.set(left + child.getPaddingLeft(), top, right - child.getPaddingRight(), bottom);
                c.drawRect(mRect, mPaint);
            }
        }
    }

    private abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        private static final int ITEM_TYPE = 0;
        private static final int HEADER_TYPE = 1;

        /**
         * Any viewType other than HEADER_TYPE builds an item row.
         */
        public static BaseViewHolder createForType(LayoutInflater inflater, ViewGroup parent,
                                                   int viewType) {
            final BaseViewHolder holder;
            switch (viewType) {
                case HEADER_TYPE:
                    holder = new HeaderViewHolder(inflater.inflate(R.layout.row_menu_list_header,
                            parent, false));
                    break;
                default:
                    holder = new ItemViewHolder(inflater.inflate(R.layout.row_menu_list_item,
                            parent, false));
            }
            return holder;
        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind of a recycled holder, so each implementation must reset every view
         * whose state depends on the item.
         */
        public abstract void bindData(Context context, Item item,
                                      OnItemInteractionsListener onItemInteractionsListener);
    }

    private static class HeaderViewHolder extends BaseViewHolder {
        private final TextView mTextView;
        private final ImageView mImageView;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout must use the platform ids text1 and icon. The text color depends
            // only on the session, so it is set once here and not on each bind.
            this.mTextView = (TextView) itemView.findViewById(android.R.id.text1);
            this.mImageView = (ImageView) itemView.findViewById(android.R.id.icon);

            ItemsStyle itemsStyleConfig = ObmevexSession.getInstance(itemView.getContext())
                    .getColorConfigurator().getItems();
            mTextView.setTextColor(itemsStyleConfig.getRowItemTextColor());
        }

        @Override
        public void bindData(Context context, Item item, OnItemInteractionsListener onItemInteractionsListener) {
            // This cast holds because getItemViewType returns HEADER_TYPE only for HeaderItem
            // elements.
            HeaderItem headerItem = (HeaderItem) item;
            if (headerItem.getFoodType() != null && !TextUtils.isEmpty(headerItem.getFoodType().getCategoryImage())) {
                Picasso.with(context).load(headerItem.getFoodType().getCategoryImage())
                        .resizeDimen(R.dimen.food_type_option_icon_width, R.dimen.food_type_option_icon_height)
                        .into(mImageView);
            } else {
                // Cancelling any pending load stops a recycled holder from later getting the
                // previous header's image over the default icon.
                Picasso.with(context).cancelRequest(mImageView);
                mImageView.setImageResource(R.drawable.ic_food);
            }
            mTextView.setText(headerItem.headerText);
        }
    }

    private static class ItemViewHolder extends BaseViewHolder implements View.OnClickListener {
        /**
         * Set only at the end of bindData. Before the first bind the listener field is null, so
         * onClick does nothing.
         */
        private Item mItem;
        private OnItemInteractionsListener mOnItemInteractionsListener;

        public final ImageView icon;
        public final TextView title;
        public final TextView cost;
        public final ProgressBar spinner;
        public final ImageView indicator;
        public final ImageButton list_btn_add;
        public final ImageButton list_btn_remove;
        public final TextView item_count;
        public final View separator;

        public ItemViewHolder(View row) {
            super(row);
            this.icon = (ImageView) row.findViewById(R.id.list_icon);
            this.title = (TextView) row.findViewById(R.id.list_title);
            this.cost = (TextView) row.findViewById(R.id.list_price);
            this.spinner = (ProgressBar) row.findViewById(R.id.obmevex_item_image_spinner);
            this.indicator = (ImageView) row.findViewById(R.id.list_indicator);
            this.list_btn_add = (ImageButton) row.findViewById(R.id.list_btn_add);
            this.list_btn_remove = (ImageButton) row.findViewById(R.id.list_btn_remove);
            this.item_count = (TextView) row.findViewById(R.id.list_total);
            this.separator = row.findViewById(R.id.separator);

            // One listener serves the row and both buttons; onClick tells them apart by view id.
            row.setOnClickListener(this);
            this.list_btn_add.setOnClickListener(this);
            this.list_btn_remove.setOnClickListener(this);

            // Replacing drawables with customer colors
            Context context = this.itemView.getContext();
            ItemsStyle itemsStyleConfig = ObmevexSession.getInstance(context)
                    .getColorConfigurator().getItems();
            this.title.setTextColor(itemsStyleConfig.getRowItemTextColor());

            int transparentColor = ContextCompat.getColor(context, android.R.color.transparent);

            AppUtil.setBtnDrawableForImageButton(context, this.list_btn_add,
                    transparentColor, transparentColor,
                    itemsStyleConfig.getItemMenuAddRemoveButtonBorderColor());

            AppUtil.setBtnDrawableForImageButton(context, this.list_btn_remove,
                    transparentColor, transparentColor,
                    itemsStyleConfig.getItemMenuAddRemoveButtonBorderColor());

            ColorFilter colorFilter = AppUtil
                    .getColorFilterWithColor(itemsStyleConfig.getItemMenuAddRemoveButtonColor());

            Drawable drawablePlus = ContextCompat.getDrawable(context, R.drawable.plus);
            Drawable drawableMinus = ContextCompat.getDrawable(context, R.drawable.minus_selected);

            drawablePlus.setColorFilter(colorFilter);
            drawableMinus.setColorFilter(colorFilter);

            this.list_btn_add.setImageDrawable(drawablePlus);
            this.list_btn_remove.setImageDrawable(drawableMinus);

            // The row's own separator is hidden for every item row; in a vertical list the item
            // decoration draws the dividers.
            this.separator.setVisibility(View.GONE);
        }

        @Override
        public void bindData(Context context, Item item, OnItemInteractionsListener onItemInteractionsListener) {
            this.title.setText(item.getName());

            // The cost is formatted with Money.FORMAT_PRICE and then placed into the list_cost
            // string resource.
            String price = context.getString(R.string.list_cost, Money.FORMAT_PRICE.format(item.getCost()));

            this.cost.setText(price);

            this.spinner.setVisibility(View.VISIBLE);

            MImageLoader.displayIconForItem(context, this.icon, item, 0,
                    new MImageLoader.HideOnFinishCallback(this.spinner));

            boolean canShowDetails = item.canShowDetails();

            // INVISIBLE, unlike GONE, keeps the indicator's space, so rows with and without
            // details keep the same layout.
            this.indicator.setVisibility(canShowDetails ? View.VISIBLE : View.INVISIBLE);

            // If Item has addons to select, hide add/remove buttons
            if ((item.getAdditional_items() != null && item.getAdditional_items().size() > 0) ||
                    item.getRequire_additional() == 1) {
                this.list_btn_add.setVisibility(View.INVISIBLE);
                this.list_btn_remove.setVisibility(View.INVISIBLE);
                this.item_count.setVisibility(View.GONE);
            } else {
                this.list_btn_add.setVisibility(View.VISIBLE);
                this.list_btn_remove.setVisibility(View.VISIBLE);
                this.item_count.setVisibility(View.VISIBLE);
            }

            // The count text is set even when it is hidden, so a rebind that shows it again is
            // already up to date.
            int count = item.getInCart();
            this.item_count.setText(count + "");

            this.mOnItemInteractionsListener = onItemInteractionsListener;
            // Stored on each bind so that onClick reports the item this recycled row shows now.
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored when no listener is set. Any view other than the two buttons, which
            // here means the row itself, counts as a select.
            if (mOnItemInteractionsListener != null) {
                int viewId = v.getId();
                if (viewId == R.id.list_btn_add) {
                    mOnItemInteractionsListener.onAddItem(itemView, mItem, getAdapterPosition());
                } else if (viewId == R.id.list_btn_remove) {
                    mOnItemInteractionsListener.onRemoveItem(itemView, mItem, getAdapterPosition());
                } else {
                    mOnItemInteractionsListener.onSelectItem(itemView, mItem, getAdapterPosition());
                }
            }
        }
    }

    @SuppressLint("ParcelCreator")
    public static class HeaderItem extends Item {
        private final String headerText;

        public HeaderItem(FoodType itemType, String headerText) {
            super();
            setFoodType(itemType);
            this.headerText = headerText;
        }
    }

    private class ItemsRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private List<Item> mItems;

        private ItemsRecyclerViewAdapter(Context context) {
            super();
            this.mContext = context;
            this.mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseViewHolder.createForType(mLayoutInflater, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // mItems cannot be null here, because getItemCount returns 0 for a null list and then
            // no position is bound.
            Item item = mItems.get(position);
            holder.bindData(mContext, item, mOnItemInteractionsListener);
        }

        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // A HeaderItem maps to a header row, and every other element maps to an item row.
            return mItems.get(position) instanceof HeaderItem ? BaseViewHolder.HEADER_TYPE
                    : BaseViewHolder.ITEM_TYPE;
        }

        public void setItems(List<Item> items) {
            mItems = items;
            // Refreshes the whole list, so no per-row change animations run.
            notifyDataSetChanged();
        }
    }
}
