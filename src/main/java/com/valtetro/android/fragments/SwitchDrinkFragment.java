/*
 * Shows a gallery of alcoholic base items for the drink builder, with the venue image above it.
 * Items from the "item" argument are split into alcoholic ones for the gallery and non-alcoholic
 * mixers kept for later. The gallery's selection listener tracks the centred item and shows its
 * name and price. The select button pops two back-stack entries and hands the selected base and
 * the mixer list to the activity's BuildDrinkDetailListner.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

public class SwitchDrinkFragment extends Fragment {

	private Counter mCounter;
	private Context mContext;
	private ArrayList<Item> mAllItems;
	private View mRoot;
	private Venue mStadium;
	private SeatInfo mSeatInfo;
	private CartInfo mCartInfo;
	private Gallery mGallery;
	private ArrayList<Item> mAlcoholItems;
	private AlcoholAdapter mAlcoholAdapter;
	private ArrayList<Item> mMixerItems;
	private Item mSelectedItem;
	/**
	 * Stays null when the activity does not implement BuildDrinkDetailListner; the select button
	 * calls it without a check.
	 */
	private BuildDrinkFragment.BuildDrinkDetailListner mListener;

	public SwitchDrinkFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.switch_drink_fragment, container, false);
		mContext = getActivity();
		Bundle b = this.getArguments();
		if (b != null) {
			mAllItems = b.getParcelableArrayList("item");
			mCounter = b.getParcelable("counter");
			mStadium = b.getParcelable("stadium");
			mSeatInfo = b.getParcelable("seat_info");
			mCartInfo = b.getParcelable("cart_info");
		}

		if (getActivity() instanceof BuildDrinkFragment.BuildDrinkDetailListner) {
			mListener = (BuildDrinkFragment.BuildDrinkDetailListner) getActivity();
		}
		initScreen();
		return mRoot;
	}

	private void initScreen() {
		// A missing or empty venue URL still goes through the loader with null, which leaves the
		// event_stub placeholder.
		if ((mStadium.getImageUrl() != null) && (mStadium.getImageUrl().length() > 0))
			MImageLoader.displayImage(mContext, mStadium.getImageUrl(), (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
		else MImageLoader.displayImage(mContext, null, (ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
		initViews();
	}

	private void initViews() {
		mGallery = (Gallery) mRoot.findViewById(R.id.gallery);
		separateItems(mAllItems);
		mRoot.findViewById(R.id.btn_select_base).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popBackStackFragments();
				popBackStackFragments();
				// mSelectedItem is whatever the gallery last reported, and stays null when no
				// alcoholic items were found.
				mListener.showBuildDrinkListener(mSelectedItem, mMixerItems);
				
			}
		});
	}

	private void separateItems(ArrayList<Item> allItems) {

		// A null or empty list leaves both lists null and the gallery without an adapter.
		if (allItems != null && allItems.size() > 0) {
			mAlcoholItems = new ArrayList<Item>();
			mMixerItems = new ArrayList<Item>();
			for (int i = 0; i < allItems.size(); i++) {
				Item item = allItems.get(i);
				// Only items of type "MIXER" are kept. is_alcohol 1 sends one to the gallery, and
				// any other value, such as 0 or 2, to the mixer list; all other types are dropped.
				if ("MIXER".equals(item.getType()) && item.getIs_alcohol() == 1) {
					mAlcoholItems.add(item);
				} else if ("MIXER".equals(item.getType()) && (item.getIs_alcohol() != 1)) {
					mMixerItems.add(item);
				}
			}
			if (mAlcoholItems.size() > 0) {
				mAlcoholAdapter = new AlcoholAdapter(mContext, mAlcoholItems);
				mGallery.setAdapter(mAlcoholAdapter);
				mGallery.setOnItemSelectedListener(new SelectListener(mContext));
				// Starts in the middle, so with 5 items selection begins at index 2, and with 1
				// item at index 0.
				mGallery.setSelection(mAlcoholItems.size() / 2);
			}
		} 
	}

	private void popBackStackFragments() {
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Plays the grow animation on the selected cover and clears it from the previous one, so only
	 * one cover is enlarged at a time.
	 */
	private class SelectListener implements AdapterView.OnItemSelectedListener {
		private Animation grow = null;
		private View lastView = null;

		public SelectListener(Context c) {
			grow = AnimationUtils.loadAnimation(c, R.anim.grow);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// A failure to clear or start an animation is ignored, so the name, price and selected
			// item still update.
			try {
				if (lastView != null) lastView.clearAnimation();
			} catch (Exception e) {

			}
			try {
				v.findViewById(R.id.cover_page).startAnimation(grow);
			} catch (Exception e) {

			}
			lastView = v.findViewById(R.id.cover_page);

			((TextView) mRoot.findViewById(R.id.alcohol_name)).setText(mAlcoholItems.get(position).getName());
			((TextView) mRoot.findViewById(R.id.alcohol_price)).setText("$" + String.format("%.2f", mAlcoholItems.get(position).getCost()));
			// The gallery position indexes mAlcoholItems directly because the adapter was built
			// from that same list.
			mSelectedItem = mAlcoholItems.get(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}
}
