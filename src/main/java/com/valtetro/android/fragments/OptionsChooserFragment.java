/*
 * Lets the user pick entries from a CharSequence array, in single- or multi-select mode, laid out
 * in one or more columns, either as a dialog or embedded. createInstance stores the options, a
 * copy of the starting selection, the column count and the mode in the arguments. onCreateView
 * picks the layout manager and onViewCreated builds the adapter from those arguments. Clicks
 * change the adapter's boolean array in place. The confirm button hands that array to the host
 * activity if it implements OnOptionsSelectedListener, then closes the fragment.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.valtetro.android.R;

import java.util.Arrays;

public class OptionsChooserFragment extends DialogFragment {

    private static final String KEY_OPTIONS =           "OptionsChooserFragment.OPTIONS";
    private static final String KEY_SELECTED =          "OptionsChooserFragment.SELECTED";
    private static final String KEY_COLUMNS_NUMBER =    "OptionsChooserFragment.COLUMNS_NUMBER";
    private static final String KEY_MULTI_SELECTION =   "OptionsChooserFragment.MULTI_SELECTION";

    private RecyclerView mRecyclerView;
    private OptionsAdapter mAdapter;
    private boolean mMultiselectMode;

    /**
     * Defaults to multi-select in a single column.
     */
    public static OptionsChooserFragment createInstance(CharSequence[] options, boolean[] selectedOptions) {
        return createInstance(options, selectedOptions, true);
    }

    public static OptionsChooserFragment createInstance(CharSequence[] options, boolean[] selectedOptions, boolean multiselect) {
        return createInstance(options, selectedOptions, 1, multiselect);
    }

    public static OptionsChooserFragment createInstance(CharSequence[] options, boolean[] selectedOptions, int columns, boolean multiselect) {
        OptionsChooserFragment instance = new OptionsChooserFragment();
        Bundle args = new Bundle();
        args.putCharSequenceArray(KEY_OPTIONS, options);
        // The selection is copied so the dialog's edits don't reach the caller's array; it must be
        // non-null and at least as long as options, since both are read by the same position.
        args.putBooleanArray(KEY_SELECTED, Arrays.copyOf(selectedOptions, selectedOptions.length));
        args.putInt(KEY_COLUMNS_NUMBER, columns);
        args.putBoolean(KEY_MULTI_SELECTION, multiselect);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title only shows when the fragment is displayed as a dialog.
        dialog.setTitle(R.string.dialog_title_choose_options);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_options_chooser, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.options_recycler_view);
        // More than one column gives a grid; 1, 0 or a negative count falls back to a vertical
        // list.
        if (getArguments().getInt(KEY_COLUMNS_NUMBER, 1) > 1)
            mRecyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), getArguments().getInt(KEY_COLUMNS_NUMBER)));
        else
            mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();

        // Multi-select is assumed when the flag is absent.
        mMultiselectMode = args.getBoolean(KEY_MULTI_SELECTION, true);
        mAdapter = new OptionsAdapter(
                getLayoutInflater(savedInstanceState),
                args.getCharSequenceArray(KEY_OPTIONS),
                args.getBooleanArray(KEY_SELECTED)
        );
        mRecyclerView.setAdapter(mAdapter);
        // The layout's android.R.id.button1 view acts as the confirm button.
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnOptionsSelectedListener) {
                    ((OnOptionsSelectedListener) getActivity()).onOptionsSelected(OptionsChooserFragment.this, mAdapter.selectedOptions);
                }

                // Shown as a dialog it is dismissed; embedded, it is removed with a fragment
                // transaction.
                if (getShowsDialog()) {
                    dismiss();
                } else {
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .remove(OptionsChooserFragment.this)
                            .commit();
                }
            }
        });
    }

    /**
     * Single-select clears the first set entry, refreshes that row, then sets the clicked one, so
     * [F, T, F] clicked at 2 becomes [F, F, T]; clicking the already chosen row leaves it chosen.
     * Multi-select flips only the clicked entry.
     */
    private void onOptionClicked(int position) {
        if (!mMultiselectMode) {
            for (int i = 0; i < mAdapter.selectedOptions.length; i++) {
                if (mAdapter.selectedOptions[i]) {
                    mAdapter.selectedOptions[i] = false;
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
            mAdapter.selectedOptions[position] = true;
            mAdapter.notifyItemChanged(position);
        } else {
            //noinspection PointlessBooleanExpression
            mAdapter.selectedOptions[position] = mAdapter.selectedOptions[position] ? false : true;
            mAdapter.notifyItemChanged(position);
        }
    }

    private class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        private final LayoutInflater inflater;
        private final CharSequence[] options;
        /**
         * Edited in place by onOptionClicked and passed as is to the listener on confirm.
         */
        private final boolean[] selectedOptions;

        private OptionsAdapter(LayoutInflater inflater, CharSequence[] options, boolean[] selectedOptions) {
            this.inflater = inflater;
            this.options = options;
            this.selectedOptions = selectedOptions;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(inflater.inflate(R.layout.fragment_options_chooser_item, parent, false));
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {
            holder.optionTextView.setText(options[position]);
            holder.optionTextView.setChecked(selectedOptions[position]);
            holder.optionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClicked(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.length;
        }
    }

    /**
     * The item layout's root view must itself be a CheckedTextView, since the whole row is cast to
     * one.
     */
    private static class OptionViewHolder extends RecyclerView.ViewHolder {

        private final CheckedTextView optionTextView;

        private OptionViewHolder(View itemView) {
            super(itemView);
            optionTextView = (CheckedTextView) itemView;
        }
    }

    /**
     * Implemented by the host activity to receive the fragment and the final selection flags when
     * confirm is pressed.
     */
    public interface OnOptionsSelectedListener {
        void onOptionsSelected(OptionsChooserFragment dialog, boolean[] selected);
    }
}
