/*
 * Builds one drink from a base alcohol item passed in the fragment arguments, shows its name,
 * price and image, and lets the hosting activity open mixer and garnish pickers through
 * SwitchDrinkScreenListner. The picks come back through showSelectedMixer and
 * showSelectedGarnishes. Garnish state lives in two lists, selected and unselected, which are
 * handed to the picker and replaced by the lists it returns. The total is recomputed from base,
 * mixer and selected garnishes after each change. Adding to cart needs a mixer, a satisfied
 * garnish requirement and an adult or consent check; it then passes an ItemCart to the activity's
 * AddRemoveItemListener and pops the back stack.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

public class SelectMixerFragment extends Fragment {
	private Counter mCounter;
	private Context mContext;
	private ArrayList<Item> mAllItems;
	private View mRoot;
	private Venue mStadium;
	private SeatInfo mSeatInfo;
	private CartInfo mCartInfo;
	private Item mAlcoholItem;
	private ArrayList<Item> mMixerItems;
	private boolean mMixerSelected = false;
	private Item mMixerItem;
	private MenuFragment.AddRemoveItemListener mAddRemoveListener;
	/**
	 * Garnishes currently chosen; they are summed by calculateCost and copied into the cart entry.
	 */
	private ArrayList<AdditionalItem> mSelectedItems;
	/**
	 * Garnishes still offered by the picker; it starts as whatever the base item's
	 * getAdditional_items returns.
	 */
	private ArrayList<AdditionalItem> mUnSelectedItems;
	/**
	 * Stays null when the hosting activity does not implement SwitchDrinkScreenListner, yet the
	 * click handlers call it directly, so the host is expected to implement it.
	 */
	private SwitchDrinkScreenListner mListener;

	public SelectMixerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.select_mixer_fragment, container, false);
		mContext = getActivity();
		Bundle b = this.getArguments();
		if (b != null) {
			mAllItems = b.getParcelableArrayList("item");
			mCounter = b.getParcelable("counter");
			mStadium = b.getParcelable("stadium");
			mSeatInfo = b.getParcelable("seat_info");
			mCartInfo = b.getParcelable("cart_info");
			mAlcoholItem = b.getParcelable("selected_item");
			mMixerItems = b.getParcelableArrayList("mixer_item");
		}

		if (getActivity() instanceof SwitchDrinkScreenListner) {
			mListener = (SwitchDrinkScreenListner) getActivity();
		}
		if (getActivity() instanceof MenuFragment.AddRemoveItemListener) {
			mAddRemoveListener = (MenuFragment.AddRemoveItemListener) getActivity();
		}

		mSelectedItems = new ArrayList<AdditionalItem>();
		// Needs the "selected_item" argument; without it mAlcoholItem is null and this line
		// throws.
		mUnSelectedItems = mAlcoholItem.getAdditional_items();
		setViewColorsFromColorConfigurator();
		initViews();
		return mRoot;
	}

	private void setViewColorsFromColorConfigurator() {
		// Colours come from the session's color configurator, so this must run after mRoot is
		// inflated and before the views are shown.
		mRoot.findViewById(R.id.rootSelectMixer).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor());
		((TextView) mRoot.findViewById(R.id.item_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
		((TextView) mRoot.findViewById(R.id.cost)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getBuildDrinkLabelsTextColor());
		((TextView) mRoot.findViewById(R.id.label_add_mixer)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());
		((TextView) mRoot.findViewById(R.id.label_add_garnish)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());
		((TextView) mRoot.findViewById(R.id.label_add_more_garnish)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getBuildADrink().getMixerRowItemTextColor());
		AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.bt_add_to_cart), mContext);
		((Button) mRoot.findViewById(R.id.add_to_cart)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBasicButtonTextColor());
	}

	private void initViews() {
		((TextView) mRoot.findViewById(R.id.item_name)).setText(mAlcoholItem.getName());
		((TextView) mRoot.findViewById(R.id.cost)).setText("$" + String.format("%.2f", mAlcoholItem.getCost()));
		// With a mixer icon URL the spinner shows until HideOnFinishCallback hides it; otherwise
		// the yellow bottle placeholder is set directly and no spinner appears.
		if (mAlcoholItem.getMixer_icon_url() != null && mAlcoholItem.getMixer_icon_url().length() > 0) {
			mRoot.findViewById(R.id.obmevex_item_details_spinner).setVisibility(View.VISIBLE);
			MImageLoader.displayImage(mContext, mAlcoholItem.getMixer_icon_url(), (ImageView) mRoot.findViewById(R.id.alcohol_image), R.drawable.blank_bottle_yellow, new MImageLoader.HideOnFinishCallback(mRoot.findViewById(R.id.obmevex_item_details_spinner)));
		} else {
			mRoot.findViewById(R.id.obmevex_item_details_spinner).setVisibility(View.GONE);
			((ImageView) mRoot.findViewById(R.id.alcohol_image)).setImageResource(R.drawable.blank_bottle_yellow);
		}
		// The garnish row is made visible first and then decided by status: only status 1 with a
		// non-empty additional-item list keeps it, so status 0, or status 1 with no garnishes,
		// hides it.
		mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
		mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
		mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);
		if (mAlcoholItem.getStatus() == 1) {
			if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0) {
				mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
			}
		} else {
			mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
		}

		mRoot.findViewById(R.id.add_mixer_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.pickMixerScreen(mMixerItems);
			}
		});
		mRoot.findViewById(R.id.add_garnish_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Repeats the availability check at click time; status 0 shows a toast, and any
				// status other than 0 or 1 does nothing.
				if (mAlcoholItem.getStatus() == 1) {
					if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0) {
						mListener.pickGarnishScreen(mUnSelectedItems, mSelectedItems);
					}
				} else if (mAlcoholItem.getStatus() == 0) {
					Toast.makeText(mContext, "Garnish not available..", Toast.LENGTH_SHORT).show();
				}
			}
		});
		((TextView) mRoot.findViewById(R.id.total_cost)).setText("$" + String.format("%.2f", calculateCost()));

		mRoot.findViewById(R.id.bt_add_to_cart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMixerSelected) {
					// modifiers are satisfied when none are required, or when required and at least one is selected
					boolean checkModifiers = true;
					// Any require_additional value other than 0 or 1 always fails here. For
					// example, a value of 2 shows the no-garnish dialog even with garnishes
					// selected.
					if (mAlcoholItem.getRequire_additional() != 0
							&& (mAlcoholItem.getRequire_additional() != 1 || mSelectedItems == null || mSelectedItems.size() <= 0)) {
						checkModifiers = false;
					}
					if (checkModifiers) {
						// A non-adult goes to showDialog, which saves consent and then enters
						// addToCart, where the age is checked again.
						if (AppUtil.isAdult(mContext)) {
							addToCart();
						} else {
							showDialog();
						}
					} else {
						DialogUtil.showNoGarnishDialog(mContext);
					}
				} else {
					DialogUtil.showNoMixerDialog(mContext);
				}
			}
		});

	}

	/**
	 * Moves the selected garnishes back into the unselected list and clears the selected flag on
	 * every additional item of the base. mSelectedItems itself is left as it is. Runs after an add
	 * to cart and on back press.
	 */
	private void unselectAllAdditionals() {
		if (mSelectedItems != null && mSelectedItems.size() > 0) {
			mUnSelectedItems.addAll(mSelectedItems);
		}
		if (mAlcoholItem.getAdditional_items() != null && mAlcoholItem.getAdditional_items().size() > 0) {
			for (int i = 0; i < mAlcoholItem.getAdditional_items().size(); i++) {
				mAlcoholItem.getAdditional_items().get(i).setSelected(false);
			}
		}
	}

	private void addToCart() {

		// When saveConsent reports success, the method calls itself again, so the age and
		// drink-limit checks run afresh.
		if (AppUtil.isAdult(getActivity())) {
			// At the limit, only the limit dialog is shown and nothing is added.
			if (AppUtil.isDrinkLimitReached(mContext, mCounter, mCartInfo)) {
				DialogUtil.showDrinkLimitDialog(mContext, mCounter, mCartInfo);
			} else {
				changeTotal();
			}
		} else {
			DialogUtil.showAlcoholRestrictionDialog(getContext(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// on OK click
					if (AppUtil.saveConsent(getActivity())) {
						addToCart();
					}
				}
			});
		}
	}

	/**
	 * Builds a cart entry of quantity 1.0. The garnish list is a new list holding the selected
	 * items, so later edits to mSelectedItems do not change its contents; it is null when none are
	 * selected. The mixer list holds at most the one chosen mixer.
	 */
	public void changeTotal() {
		ArrayList<AdditionalItem> additionalItems = null;
		if (mSelectedItems != null && mSelectedItems.size() > 0) {
			additionalItems = new ArrayList<AdditionalItem>();
			additionalItems.addAll(mSelectedItems);
		}
		ArrayList<Item> mixerItemsLocal = null;
		// Maps each mixer id to true. It is always passed, and is empty when no mixer was chosen.
		Hashtable<Long, Boolean> selectedMixerItemIds = new Hashtable<Long, Boolean>();
		if (mMixerItem != null) {
			mixerItemsLocal = new ArrayList<Item>();
			mixerItemsLocal.add(mMixerItem);
		}
		if (mixerItemsLocal != null && mixerItemsLocal.size() > 0) {
			for (int i = 0; i < mixerItemsLocal.size(); i++) {
				selectedMixerItemIds.put(mixerItemsLocal.get(i).getId(), true);
			}
		}
		mAddRemoveListener.onAddMixerItem(new ItemCart(mAlcoholItem, 1.0, additionalItems, selectedMixerItemIds, mixerItemsLocal));

		// Resetting selection before leaving keeps the base item's garnishes unflagged for the
		// next build.
		unselectAllAdditionals();
		popBackStackFragments();
	}

	/**
	 * Records the mixer, which unlocks add-to-cart, swaps the add button for the minus button,
	 * refreshes the total and shows the mixer's image, name and price.
	 */
	public void showSelectedMixer(Item mixerItem) {
		mMixerItem = mixerItem;
		mMixerSelected = true;
		mRoot.findViewById(R.id.btn_add).setVisibility(View.GONE);
		mRoot.findViewById(R.id.btn_minus).setVisibility(View.VISIBLE);

		String cost = String.format("%.2f", calculateCost());
		((TextView) mRoot.findViewById(R.id.total_cost)).setText("$" + cost);

		mRoot.findViewById(R.id.mixer_image).setVisibility(View.VISIBLE);
		mRoot.findViewById(R.id.label_mixer_cost).setVisibility(View.VISIBLE);

		// Prefers the first image URL when it is non-empty; otherwise falls back to the icon that
		// AppUtil.getIcon resolves from the item's image field.
		if (mixerItem.getImages() != null && mixerItem.getImages().size() > 0 && mixerItem.getImages().get(0).getImage().length() > 0) {
			MImageLoader.displayImage(mContext, mixerItem.getImages().get(0).getImage(), (ImageView) mRoot.findViewById(R.id.mixer_image), 0);
		} else {
			((ImageView) mRoot.findViewById(R.id.mixer_image)).setImageDrawable(AppUtil.getIcon(mMixerItem.getImage(), mContext));
		}
		((TextView) mRoot.findViewById(R.id.label_add_mixer)).setText(mixerItem.getName());
		((TextView) mRoot.findViewById(R.id.label_mixer_cost)).setText("$" + String.format("%.2f", mixerItem.getCost()));
	}

	/**
	 * Total is base plus mixer plus every selected garnish. For example 7.50 + 1.25 + 0.50 gives
	 * 9.25. BigDecimal is built from the doubles' decimal form; callers round to two places with
	 * %.2f.
	 */
	public BigDecimal calculateCost() {

		BigDecimal cost = BigDecimal.valueOf(mAlcoholItem.getCost());

		if (mMixerItem != null) {
			BigDecimal costMixer = BigDecimal.valueOf(mMixerItem.getCost());
			cost = cost.add(costMixer);
		}

		// A null garnish list adds nothing; an empty one leaves just base plus mixer.
		if (mSelectedItems != null) {
			for (int i = 0; i < mSelectedItems.size(); i++) {
				BigDecimal costGarnish = mSelectedItems.get(i).getCostBigDecimal();
				cost = cost.add(costGarnish);
			}
		}
		return cost;
	}

	/**
	 * Adopts the lists given by the picker, refreshes the total and appends one row for the newly
	 * chosen garnish to new_garnish_layout. Each call adds exactly one row, so the rows track the
	 * order in which garnishes were chosen.
	 */
	public void showSelectedGarnishes(final AdditionalItem selectedGarnish, ArrayList<AdditionalItem> unselected, ArrayList<AdditionalItem> selected) {
		mUnSelectedItems = unselected;
		mSelectedItems = selected;
		String cost = String.format("$%.2f", calculateCost());
		((TextView) mRoot.findViewById(R.id.total_cost)).setText(cost);
		final LinearLayout newGarnishLayout = (LinearLayout) mRoot.findViewById(R.id.new_garnish_layout);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View addGarnishView = inflater.inflate(R.layout.add_garnish_layout, newGarnishLayout, false);
		((ImageView) addGarnishView.findViewById(R.id.new_garnish_image)).setImageDrawable(AppUtil.getIcon(selectedGarnish.getImage(), mContext));
		((TextView) addGarnishView.findViewById(R.id.label_new_garnish)).setText(selectedGarnish.getName());
		((TextView) addGarnishView.findViewById(R.id.label_new_garnish_cost)).setText("$" + String.format("%.2f", selectedGarnish.getCost()));
		addGarnishView.findViewById(R.id.btn_delete_garnish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete reverses the selection: it unflags the garnish, moves it back to
				// unselected, recomputes the total, drops the row and then re-evaluates which
				// garnish rows are shown.
				selectedGarnish.setSelected(false);
				mUnSelectedItems.add(selectedGarnish);
				mSelectedItems.remove(selectedGarnish);

				String costDel = String.format("$%.2f", calculateCost());
				((TextView) mRoot.findViewById(R.id.total_cost)).setText(costDel);
				newGarnishLayout.removeView(addGarnishView);
				updateView(addGarnishView);
			}
		});

		// Rebound on every call; it reads the fields when clicked, so the picker always gets the
		// current lists.
		mRoot.findViewById(R.id.add_more_garnish_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.pickGarnishScreen(mUnSelectedItems, mSelectedItems);
			}
		});

		newGarnishLayout.addView(addGarnishView);
		updateView(addGarnishView);

	}

	/**
	 * Visibility follows the two list sizes. For example, deleting the last selected garnish while
	 * 2 remain unselected hides add-more and the row divider, then shows the original add-garnish
	 * row and hides the list. When no garnishes remain unselected, add-more is hidden whatever is
	 * selected.
	 */
	protected void updateView(View addGarnishView) {
		if (mUnSelectedItems.size() == 0) {
			mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
		} else {
			if (mSelectedItems.size() != 0) {
				mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.VISIBLE);
				addGarnishView.findViewById(R.id.viewxx).setVisibility(View.VISIBLE);
			} else {
				addGarnishView.findViewById(R.id.viewxx).setVisibility(View.GONE);
				mRoot.findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
			}
		}
		if (mSelectedItems.size() == 0) {
			mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
			mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);
		} else {
			mRoot.findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
			mRoot.findViewById(R.id.new_garnish_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pops only when an entry exists. popBackStack is asynchronous, so the fragment is still
	 * attached when this returns.
	 */
	private void popBackStackFragments() {
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * The fragment calls pickMixerScreen and pickGarnishScreen on the host. The other two methods
	 * carry the picker results and match this fragment's public methods.
	 */
	public interface SwitchDrinkScreenListner {
		public void pickMixerScreen(ArrayList<Item> mixerItems);

		public void pickGarnishScreen(ArrayList<AdditionalItem> unselectedAddItems, ArrayList<AdditionalItem> selectedItems);

		public void showSelectedGarnishes(AdditionalItem selectedGarnish, ArrayList<AdditionalItem> unSelectedItems, ArrayList<AdditionalItem> selectedItems);

		public void showSelectedMixer(Item item);
	}

	/**
	 * Not a Fragment callback, so the host has to call it. It clears garnish flags so an abandoned
	 * build leaves the base item unselected.
	 */
	public void onBackPressed() {
		unselectAllAdditionals();
	}

	private void showDialog() {
		// Dialog text comes from session settings. OK saves consent and re-enters addToCart, which
		// re-checks age; Cancel does nothing.
		AppUtil.showAlertDialog(ObmevexSession.getInstance(mContext).getObmevexSettings().getAlcoholRestrictionsDialogText(), mContext, new AppUtil.DialogListener() {

			@Override
			public void onOkClick() {
				if (AppUtil.saveConsent(mContext)) {
					addToCart();
				}
			}

			@Override
			public void onCancelClick() {

			}
		});
	}
}
