/*
 * Shows a counter's image above a list of additional items that have not been chosen yet, all read
 * from the fragment arguments. Tapping an item marks it selected and moves it from the unselected
 * list to the selected list. The fragment then pops the back stack and passes the item and both
 * lists to the activity's SwitchDrinkScreenListner.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

/**
 * Pick garnish on screen
 * 
 */
public class PickGarnishFragment extends Fragment {

	private View mRoot;
	private Context mContext;
	private ArrayList<Item> mAllItems;
	private Counter mCounter;
	private Venue mStadium;
	/**
	 * Both lists come from the arguments and are changed in place by the adapter's click handler.
	 */
	private ArrayList<AdditionalItem> mUnSelectedItems;
	private ArrayList<AdditionalItem> mSelectedItems;
	/**
	 * Set only when the hosting activity implements the listener interface; otherwise it stays
	 * null.
	 */
	private SelectMixerFragment.SwitchDrinkScreenListner mListener;
	private CartInfo mCartInfo;
	private SeatInfo mSeatInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.pick_garnish_fragment, container,
				false);
		mContext = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			mAllItems = args.getParcelableArrayList("item");
			mCounter = args.getParcelable("counter");
			mStadium = args.getParcelable("stadium");
			mSeatInfo = args.getParcelable("seat_info");
			mCartInfo = args.getParcelable("cart_info");
			mUnSelectedItems = args
					.getParcelableArrayList("unselected_additional_items");
			mSelectedItems = args
					.getParcelableArrayList("selected_additional_items");
		}
		if (getActivity() instanceof SelectMixerFragment.SwitchDrinkScreenListner) {
			mListener = (SelectMixerFragment.SwitchDrinkScreenListner) getActivity();
		}
		initScreen();
		return mRoot;
	}

	/**
	 * Screen initialization
	 */
	private void initScreen() {
		// An empty or null counter image URL makes the loader show the event_stub placeholder.
		if (mCounter.getImage_url() != null
				&& mCounter.getImage_url().length() > 0) {
			MImageLoader
					.displayImage(
							mContext,
							mCounter.getImage_url(),
							(ImageView) mRoot.findViewById(R.id.venue_image),
							R.drawable.event_stub);
		} else {
			MImageLoader
					.displayImage(mContext, null,
							(ImageView) mRoot.findViewById(R.id.venue_image),
							R.drawable.event_stub);
		}
		ListView lv = (ListView) mRoot.findViewById(R.id.garnish_list);
		// The adapter wraps mUnSelectedItems directly, so removing an item on click also changes
		// the adapter's backing list.
		GarnishAdapter adapter = new GarnishAdapter(mContext, mUnSelectedItems);
		lv.setAdapter(adapter);
	}

	/**
	 * Pop back stack for fragments
	 */
	private void popBackStackFragments() {
		// The back stack is popped only when it has entries, so an empty stack is left as it is.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Adapter for garnish list
	 * 
	 */
	public class GarnishAdapter extends ArrayAdapter<AdditionalItem> {

		private final Context mContext;
		private final LayoutInflater mInflater;
		/**
		 * Holds -1 until setSelected is called.
		 */
		private int mSelected = -1;

		public GarnishAdapter(Context context,
				ArrayList<AdditionalItem> arrayList) {
			super(context, 0, arrayList);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused, and its views are overwritten below for the new position.
			if (row == null) {
				row = mInflater.inflate(R.layout.dialog_garnish_item, parent,
						false);
			}
			// For example, a cost of 0.5 is shown as "$0.50".
			String cost = "$"
					+ String.format("%.2f", getItem(position).getCost());
			String name = getItem(position).getName();
			String image = getItem(position).getImage();
			((ImageView) row.findViewById(R.id.garnish_image))
					.setImageDrawable(AppUtil.getIcon(image, mContext));
			((TextView) row.findViewById(R.id.garnish_name)).setText(name);
			((TextView) row.findViewById(R.id.garnish_cost)).setText(cost);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is looked up when the row is tapped, using the position that was
					// captured when the row was bound.
					AdditionalItem add_item = getItem(position);
					add_item.setSelected(true);
					mSelectedItems.add(add_item);
					mUnSelectedItems.remove(add_item);
					// The fragment pops itself off the back stack before the listener receives the
					// chosen item and the updated lists.
					popBackStackFragments();
					mListener.showSelectedGarnishes(add_item,
							mUnSelectedItems, mSelectedItems);
				}
			});
			return row;
		}

		public void setSelected(int selected) {
			mSelected = selected;
		}

		public int getSelected() {
			return mSelected;
		}
	}
}
