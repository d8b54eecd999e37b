/*
 * Shows a venue image and a list of mixer items, each row with a picture, name and price. Tapping
 * a row pops the top back-stack entry and passes that item to the host activity. onCreateView
 * reads the items and related objects from the fragment arguments, keeps the host as the listener
 * when it implements SwitchDrinkScreenListner, and then calls initScreen to fill the views.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.AlcoholAdapter;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

public class PickMixerFragment extends Fragment {

	private ArrayList<Item> mAllItems, mMixerItems;
	private ArrayList<Item> mAlcoholItems;
	private Item mSelectedItem;
	private Venue mStadium;
	private SeatInfo mSeatInfo;
	private CartInfo mCartInfo;
	private Counter mCounter;
	private AlcoholAdapter mAlcoholAdapter;
	private Gallery mGallery;
	private Context mContext;
	private SelectMixerFragment.SwitchDrinkScreenListner mListener;
	private View mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.pick_mixer_fragment, container, false);
		mContext = getActivity();

		// The keys are plain strings shared with whoever builds the arguments. Of the values read
		// here, initScreen uses only the counter and the mixer list.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mAllItems = bundle.getParcelableArrayList("item");
			mCounter = bundle.getParcelable("counter");
			mStadium = bundle.getParcelable("stadium");
			mSeatInfo = bundle.getParcelable("seat_info");
			mCartInfo = bundle.getParcelable("cart_info");
			mMixerItems = bundle.getParcelableArrayList("mixer_item");
		}
		// The activity becomes the listener only when it implements the interface; otherwise
		// mListener keeps its default.
		if (getActivity() instanceof SelectMixerFragment.SwitchDrinkScreenListner) {
			mListener = (SelectMixerFragment.SwitchDrinkScreenListner) getActivity();
		}

		// This must run after mRoot and mContext are assigned, since initScreen reads both.
		initScreen();

		return mRoot;
	}

	private void initScreen() {
		//SET IMAGE
		if (mCounter.getImage_url() != null && mCounter.getImage_url().length() > 0) {
			MImageLoader.displayImage(mContext, mCounter.getImage_url(),
					(ImageView) mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
		} else {
			MImageLoader.displayImage(mContext, null, (ImageView) mRoot.findViewById(R.id.venue_image),
					R.drawable.event_stub);
		}

		//SETUP MIXER LIST
		ListView lv = (ListView) mRoot.findViewById(R.id.mixer_list);
		// The list shows only the mixer items from the arguments, not the full item list.
		MixerAdapter adapter = new MixerAdapter(mContext, mMixerItems);
		lv.setAdapter(adapter);
	}

	private void popBackStackFragments() {
		// This pops only when an entry exists, so with an empty back stack a tap goes straight to
		// the listener. popBackStack is asynchronous, so the pop finishes after showSelectedMixer
		// runs.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	public class MixerAdapter extends ArrayAdapter<Item> {
		private final LayoutInflater mInflater;
		/**
		 * A value of -1 means nothing is selected; only setSelected and getSelected touch it.
		 */
		private int mSelected = -1;

		public MixerAdapter(Context context, ArrayList<Item> objects) {
			// The resource id is 0 because getView inflates its own row layout instead of using
			// the base class's.
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused, so every view in it is reset below.
			if (row == null) {
				row = mInflater.inflate(R.layout.dialog_mixer_item, parent, false);
			}

			ProgressBar spinner = (ProgressBar) row.findViewById(R.id.obmevex_item_image_spinner);
			// Spinner visibility is set in both branches because recycled rows may carry the
			// previous item's state. With remote images, the spinner shows until
			// HideOnFinishCallback hides it; otherwise a local icon is shown at once.
			if (getItem(position).getImages() != null && getItem(position).getImages().size() > 0) {
				spinner.setVisibility(View.VISIBLE);
				MImageLoader.displayImage(mContext, getItem(position).getImages().get(0).getImage(),
						((ImageView) row.findViewById(R.id.mixer_image)), 0, new MImageLoader.HideOnFinishCallback(spinner));
			} else {
				spinner.setVisibility(View.GONE);
				((ImageView) row.findViewById(R.id.mixer_image)).setImageDrawable(AppUtil.getIcon(
						getItem(position).getImage(), mContext));
			}

			((TextView) row.findViewById(R.id.mixer_name)).setText(getItem(position).getName());
			((TextView) row.findViewById(R.id.mixer_cost)).setText(
					"$" + String.format("%.2f", getItem(position).getCost()));


			// The listener is attached again on every bind, so a recycled row always reports the
			// item it currently shows.
			final Item mixerItem = getItem(position);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//pop fragments from backstack
					popBackStackFragments();
					mListener.showSelectedMixer(mixerItem);
				}
			});

			return row;
		}

		public void setSelected(int idx) {
			mSelected = idx;
		}

		public int getSelected() {
			return mSelected;
		}

	}
}
