/*
 * Shows a grid of food type options headed by an "All" cell and reports the tapped choice to the
 * host activity. newInstance stores the options in the arguments, and onViewCreated reads them
 * back and attaches the adapter. In the adapter, position 0 is "All" and position n maps to option
 * n-1. Each cell's tag holds its FoodType, or null for "All", and the fragment's onClick passes
 * that tag to the listener.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetro.android.R;
import com.valtetro.android.data.FoodType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FilterMenuItemTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key that onViewCreated reads the options from, so the fragment must be created
     * through newInstance.
     */
    private static final String FILTER_OPTIONS = "FILTER_OPTIONS";

    private OnMenuItemTypeSelectedListener mOnMenuItemTypeSelectedListener;

    private ArrayList<FoodType> filterOptions;

    public static FilterMenuItemTypeFragment newInstance(ArrayList<FoodType> menuItemTypes) {
        FilterMenuItemTypeFragment filterMenuItemTypeFragment = new FilterMenuItemTypeFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(FILTER_OPTIONS, menuItemTypes);

        filterMenuItemTypeFragment.setArguments(bundle);

        return filterMenuItemTypeFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener; any other context fails this cast with a
        // ClassCastException.
        mOnMenuItemTypeSelectedListener = (OnMenuItemTypeSelectedListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_menu_item_type, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated root itself must be a RecyclerView with a GridLayoutManager, since both are
        // cast directly.
        RecyclerView filterRecyclerView = (RecyclerView) view;

        filterOptions = getArguments().getParcelableArrayList(FILTER_OPTIONS);

        GridLayoutManager layoutManager = (GridLayoutManager) filterRecyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new CustonSpanSizeLookup(layoutManager.getSpanCount()));

        OptionAdapter adapter = new OptionAdapter();
        filterRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // A null tag marks the "All" cell and is passed on as a null type.
        FoodType menuItemType = (FoodType) v.getTag();

        mOnMenuItemTypeSelectedListener.onMenuItemTypeSelected(menuItemType);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView optionTextView;
        private final ImageView optionIconView;

        public ViewHolder(View itemView) {
            super(itemView);

            optionTextView = (TextView) itemView.findViewById(android.R.id.text1);
            optionIconView = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    private class OptionAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final LayoutInflater inflater = getLayoutInflater(null);

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.filter_menu_type_item, parent, false));
            holder.itemView.setOnClickListener(FilterMenuItemTypeFragment.this);

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Cancels any pending load for a recycled view, so an older image cannot land on the
            // new row.
            Picasso.with(getContext()).cancelRequest(holder.optionIconView);
            if (position == 0) {
                holder.optionTextView.setText(R.string.label_option_all);
                holder.optionIconView.setImageResource(R.drawable.ic_food);

                holder.itemView.setTag(null);
            } else {
                FoodType menuItemType = filterOptions.get(position - 1);
                holder.optionTextView.setText(menuItemType.getName());

                if (!TextUtils.isEmpty(menuItemType.getCategoryImage())) {
                    Picasso.with(getContext())
                            .load(menuItemType.getCategoryImage())
                            .resizeDimen(R.dimen.food_type_option_icon_width, R.dimen.food_type_option_icon_height)
                            .into(holder.optionIconView);
                } else {
                    holder.optionIconView.setImageResource(R.drawable.ic_food);
                }

                holder.itemView.setTag(menuItemType);
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the leading "All" cell.
            return filterOptions.size() + 1;
        }
    }

    /**
     * Widens only the first cell so that the last row comes out full.
     */
    private class CustonSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private final int spanCount;

        private CustonSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
            // Span indices can be cached because the sizes depend only on the option count, which
            // is read once in onViewCreated.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                // Example: 4 options and 3 spans make 5 cells, so modulo is 2 and the first cell
                // spans 3+1-2 = 2. The rows then hold 2+1 and 1+1+1. With modulo 0 the cells
                // already fill whole rows, so the first cell spans 1.
                final int modulo = (filterOptions.size() + 1) % spanCount;
                return (modulo != 0 ? spanCount + 1 - modulo : 1);
            } else {
                return 1;
            }
        }
    }

    public interface OnMenuItemTypeSelectedListener {
        void onMenuItemTypeSelected(@Nullable FoodType type);
    }
}
