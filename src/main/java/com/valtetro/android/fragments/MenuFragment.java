/*
 * Shows a venue counter's menu as a list split into food, non-alcoholic drink, alcohol and meal
 * tabs, with meals in a second list that takes the first one's place when the meal tab is picked.
 * The items, counter, venue, seat and cart arrive as fragment arguments, and the host activity may
 * supply cart callbacks and a refresh handler. A pull to refresh asks the host to reload, and the
 * new data comes back through onRefreshItems, which recounts the venue fields before redrawing the
 * tabs and lists. mSelectedFoodType holds the current tab and is also the filter text given to
 * both adapters. Tapping an item may open the details screen, and meal items first go through a
 * card check dialog.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.ChaseMealDialog;
import com.valtetro.android.ItemDetailsActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.CardNumberParser;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ItemListAdapter;
import com.valtetro.android.widget.MealItemListAdapter;

import java.util.ArrayList;

/**
 * Acts as the receiver for refreshed items; the host calls onRefreshItems after its own reload
 * finishes.
 */
public class MenuFragment extends Fragment implements OnRefreshItemsListener {

	/**
	 * Inflated root; every tab button and list is looked up from it, so it must be set before any
	 * other method runs.
	 */
	private View mRoot;
	private Context mContext;
	/**
	 * Cart callbacks from the host activity, handed to the main list adapter; null when the
	 * activity doesn't implement the interface.
	 */
	private AddRemoveItemListener mListener;
	/**
	 * Host hook that reloads the items; null when the activity doesn't implement ItemsRefreshable,
	 * and then pulling to refresh does nothing.
	 */
	private ItemsRefreshable mRefreshItemsHandler;

	private CartInfo mCartInfo;
	private Counter mCounter;
	/**
	 * Venue whose food, drink and bundle counts decide which tab buttons are shown;
	 * updateVenueFields rewrites those counts.
	 */
	private Venue mStadium;
	private SeatInfo mSeatInfo;
	private ArrayList<Item> mAllItems;
	private ListView mList;
	private ItemListAdapter mAdapter;
	/**
	 * Current tab, one of FOOD, DRINK, ALCOHOL or BUNDLE, or null before any is chosen; used as
	 * the adapters' filter string.
	 */
	private String mSelectedFoodType;
	private Dialog mPg;
	private ListView mMealList;
	private MealItemListAdapter mMealsAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SwipeRefreshLayout mMealsSwipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.menu_fragment, container, false);
		mContext = getActivity();

		// The keys read here are the same ones showItemDetailsView writes into its intent, so both
		// screens share one set of names.
		final Bundle args = getArguments();

		if (args != null) {
			mAllItems = args.getParcelableArrayList("item");
			mCounter = args.getParcelable("counter");
			mStadium = args.getParcelable("stadium");
			mSeatInfo = args.getParcelable("seat_info");
			mCartInfo = args.getParcelable("cart_info");
		}

		// Both host hooks are optional, and each is checked with instanceof rather than cast
		// blindly.
		if (getActivity() instanceof AddRemoveItemListener) {
			mListener = (AddRemoveItemListener) getActivity();
		}
		
		if (getActivity() instanceof ItemsRefreshable) {
			mRefreshItemsHandler = (ItemsRefreshable) getActivity();
		}

		// The arguments must already be read at this point, because initScreen builds the adapters
		// from mStadium, mCounter and mCartInfo. The color setup comes after it because it uses
		// mList, which initScreen assigns.
		initScreen();
		setViewColorsFromColorConfigurator();

		mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_refresh_layout);
		mMealsSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.meals_swipe_refresh_layout);

		// Both lists trigger the same reload; the spinners are only switched off in
		// updateAllViews, once new items arrive.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getItemsOnRefresh();
			}
		});
		
		mMealsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getItemsOnRefresh();
			}
		});

		return mRoot;
	}
	
	private void getItemsOnRefresh() {
		if (mRefreshItemsHandler != null) {
			mRefreshItemsHandler.refreshItems();
		}
	}
	
	/**
	 * Redraws after a refresh. It counts alcoholic items (alcoholic DRINK or any MIXER_BUILT) and
	 * non-alcoholic DRINK items, for example one alcoholic drink, one MIXER_BUILT and one plain
	 * drink give 2 and 1. It then resets the tab bar, keeps the current tab if it still has items
	 * and otherwise picks the first tab that does.
	 */
	private void updateAllViews() {
		if (mAllItems != null) {
			int alcoholic = 0;
			int non_alcoholic = 0;

			for (int i = 0; i < mAllItems.size(); i++) {
				final Item item = mAllItems.get(i);
				if ((item != null && item.getType() != null) && ((item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 1) || item.getType().equalsIgnoreCase("MIXER_BUILT"))) {
					alcoholic += 1;
				} else if (item != null && item.getType() != null && item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 0) {
					non_alcoholic += 1;
				}
			}

			initializeFoodTab(alcoholic, non_alcoholic);
			if (isSelectedItemTypeOnList()) {
				selectButton(mSelectedFoodType);
			} else {
				setAvailableItemType();
			}

			// Both adapters get the full list and are filtered by the same tab string, so each one
			// narrows the list to its own share.
			mAdapter.setItems(mAllItems);
			mAdapter.getFilter().filter(mSelectedFoodType);

			mMealsAdapter.setItems(mAllItems);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
			
			mMealsSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Writes per-item extra counts and per-type totals into the venue. Types must match exactly; a
	 * DRINK counts as a drink only when its alcohol flag isn't 1. For example FOOD, FOOD,
	 * alcoholic DRINK and BUNDLE give food 2, drink 0 and bundle 1.
	 */
	private void updateVenueFields(ArrayList<Item> items) {
		int mixer = 0;
		int food = 0;
		int drink = 0;
		int merch = 0;
		int meals = 0;

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getAdditional_items() != null) {
				items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
			} else {
				items.get(i).setAdditionalItemCount(0);
			}

			if ("MIXER".equals(items.get(i).getType())) {
				mixer += 1;
			}
			
			if ("FOOD".equals(items.get(i).getType())) {
				food += 1;
			}

			if ("DRINK".equals(items.get(i).getType()) && items.get(i).getIs_alcohol() != 1) {
				drink += 1;
			}

			if ("MERCH".equals(items.get(i).getType())) {
				merch += 1;
			}

			if ("BUNDLE".equals(items.get(i).getType())) {
				meals += 1;
			}
			
		}

		// initializeFoodTab reads these counts, so this must run before updateAllViews.
		mStadium.setMixerCount(mixer);
		mStadium.setFoodCount(food);
		mStadium.setDrinkCount(drink);
		mStadium.setMerchCount(merch);
		mStadium.setBundle_count(meals);
		
	}

	/**
	 * Pulls every color from the session's color configurator; each tab button gets selected and
	 * normal colors for both its text and its background.
	 */
	private void setViewColorsFromColorConfigurator() {
		mList.setBackgroundColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getItems().getItemListBackgroundColor());

		int foodTabTextColor = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabSelectedTextColor();
		int foodTabTextNormalColor = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getFoodTypeTabTextColor();

		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.food_btn), foodTabTextColor, foodTabTextNormalColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.drinks_btn), foodTabTextColor, foodTabTextNormalColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.alcohol_btn), foodTabTextColor, foodTabTextNormalColor);
		AppUtil.setBtnTextColorDrawable((Button) mRoot.findViewById(R.id.meals_btn), foodTabTextColor, foodTabTextNormalColor);

		int menuSelectedColor = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionSelectedColor();
		int menuNormalColor = ObmevexSession.getInstance(mContext).getColorConfigurator().getSegmentedControl().getMenuSectionNormalColor();

		// Draw button's selectedBg & normalBg
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.food_btn), menuSelectedColor, menuNormalColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.drinks_btn), menuSelectedColor, menuNormalColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.alcohol_btn), menuSelectedColor, menuNormalColor);
		AppUtil.setBtnDrawable((Button) mRoot.findViewById(R.id.meals_btn), menuSelectedColor, menuNormalColor);

		int backgroundColor = ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor();
		mRoot.findViewById(R.id.rootView).setBackgroundColor(backgroundColor);
	}

	/**
	 * Builds both adapters from the argument data and wires the clicks before the tab logic runs,
	 * because selectButton and the filters use these adapters.
	 */
	private void initScreen() {
		mList = (ListView) mRoot.findViewById(R.id.list);
		mAdapter = new ItemListAdapter(mContext, mStadium, mCounter, mListener, mCartInfo);

		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mListItemClick);
		mAdapter.setItems(mAllItems);

		mMealList = (ListView) mRoot.findViewById(R.id.meals_list);
		mMealsAdapter = new MealItemListAdapter(mContext, mStadium, mCounter);
		mMealList.setAdapter(mMealsAdapter);
		mMealList.setOnItemClickListener(mMealsListItemClick);
		mMealsAdapter.setItems(mAllItems);

		initBtns();

		// Tallies alcoholic and non-alcoholic items the same way updateAllViews does. A first load
		// honours the counter's start tab through selectFirstScreen; if the current tab has no
		// items, it falls back to the first tab that has some.
		if (mAllItems != null) {
			int alcoholic = 0;
			int non_alcoholic = 0;

			for (int i = 0; i < mAllItems.size(); i++) {
				final Item item = mAllItems.get(i);
				if ((item != null && item.getType() != null)
						&& ((item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 1)
						|| item.getType().equalsIgnoreCase("MIXER_BUILT"))) {
					alcoholic += 1;
				} else if (item != null && item.getType() != null
						&& item.getType().equalsIgnoreCase("DRINK") && item.getIs_alcohol() == 0) {
					non_alcoholic += 1;
				}
			}
			initializeFoodTab(alcoholic, non_alcoholic);
			if (!isSelectedItemTypeOnList()) {
				setAvailableItemType();
			} else {
				selectFirstScreen();
			}
		}
	}

	/**
	 * Null, FOOD and ALL all map to the food check, so a fresh screen counts as on food. Any other
	 * unknown value returns false, which makes the callers pick a new tab.
	 */
	private boolean isSelectedItemTypeOnList() {
		if (mSelectedFoodType == null
				|| mSelectedFoodType.equalsIgnoreCase("FOOD")
				|| mSelectedFoodType.equalsIgnoreCase("ALL")) {
			return isFoodOnItemList();
		} else if (mSelectedFoodType.equalsIgnoreCase("DRINK")) {
			return isDrinkOnItemList();
		} else if (mSelectedFoodType.equalsIgnoreCase("ALCOHOL")) {
			return isAlcoholOnItemList();
		} else if (mSelectedFoodType.equalsIgnoreCase("BUNDLE")) {
			return isMealOnItemList();
		}
		return false;
	}

	/**
	 * Picks the first tab with items in the order food, drink, alcohol, meal; when none has items,
	 * the field stays null and no button or filter changes. A bundle pick filters the meal list
	 * instead of the main list.
	 */
	private void setAvailableItemType() {
		mSelectedFoodType = null;
		if (isFoodOnItemList()) {
			mSelectedFoodType = "FOOD";
		} else if (isDrinkOnItemList()) {
			mSelectedFoodType = "DRINK";
		} else if (isAlcoholOnItemList()) {
			mSelectedFoodType = "ALCOHOL";
		} else if (isMealOnItemList()) {
			mSelectedFoodType = "BUNDLE";
		}
		if (mSelectedFoodType != null && mSelectedFoodType != "BUNDLE") {
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		} else if (mSelectedFoodType != null && mSelectedFoodType == "BUNDLE") {
			selectButton(mSelectedFoodType);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	/**
	 * Starts from four buttons and takes one off for each hidden tab, then uses what is left as
	 * the bar's weight sum so the visible buttons share its width. For example, food and alcohol
	 * alone give 2. With one button or none the whole bar is hidden. Food, drink and meal
	 * visibility come from the venue counts; alcohol comes from the passed count.
	 */
	private void initializeFoodTab(int alcoholic, int non_alcoholic) {
		if (mStadium != null) {
			float btnsCount = 4;
			if (mStadium.getFoodCount() > 0) {
				mRoot.findViewById(R.id.food_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.food_btn).setVisibility(View.GONE);
				btnsCount -= 1;
			}

			if (mStadium.getDrinkCount() > 0) {
				mRoot.findViewById(R.id.drinks_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.drinks_btn).setVisibility(View.GONE);
				btnsCount -= 1;
			}

			if (alcoholic > 0) {
				mRoot.findViewById(R.id.alcohol_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.alcohol_btn).setVisibility(View.GONE);
				btnsCount -= 1;
			}

			if (mStadium.getBundle_count() > 0) {
				mRoot.findViewById(R.id.meals_btn).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.meals_btn).setVisibility(View.GONE);
				btnsCount -= 1;
			}

			((LinearLayout) mRoot.findViewById(R.id.drinks_buttons)).setWeightSum(btnsCount);
			if ((int) btnsCount <= 1) {
				mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
			} else {
				mRoot.findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Items that can show details open the details screen; items with status 0 get an unavailable
	 * toast; any other item ignores the tap.
	 */
	private final AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final Item item = mAdapter.getItem(position);
			if (item.canShowDetails()) {
				showItemDetailsView(item);
			} else if (item.getStatus() == 0){
				Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();	
			}
		}
	};

	/**
	 * Meal taps always open the card dialog first; the details screen opens only from its confirm
	 * button.
	 */
	private final AdapterView.OnItemClickListener mMealsListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final Item item = mMealsAdapter.getItem(position);
			showChaseDialog(item);
		}
	};

	/**
	 * On confirm, it reads the typed card number and compares the predicted card name with the
	 * expected issuer string. On a match, an item with add-ons opens the details screen, a status
	 * 0 item gets a toast, and any other item gets an error dialog. A mismatch gets the card error
	 * dialog. The dialog is dismissed in every case, and cancel just dismisses it.
	 */
	private void showChaseDialog(final Item item)
	{
		new ChaseMealDialog(mContext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Dialog alertDialog = (Dialog)dialog;
				String cardToParse = ((EditText)alertDialog.findViewById(R.id.chase_credit_card)).getText().toString();
				if(CardNumberParser.cardNamePrediction(cardToParse).equals("CHASE"))
				{
					if (item.hasAddItems()) {
					showItemDetailsView(item);
					} else if (item.getStatus() == 0) {
						Toast.makeText(mContext, R.string.item_unavailable, Toast.LENGTH_SHORT).show();
					} else {
					DialogUtil.showErrorDialogWithTitle(getContext(), "Meals Error", "Item inactive and has no additional items to it");
					}
				} else {
				   DialogUtil.showErrorDialogWithTitle(getContext(), "Chase Card Error", "Typed card is not valid Chase Card");
				}
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * Sends the whole item list along with the clicked item under the same keys this fragment
	 * reads. The screen is started through the activity, so the result goes to the activity's own
	 * onActivityResult. The zero transition values turn off the switch animation.
	 */
	private void showItemDetailsView(Item item) {
		Intent in = new Intent(mContext, ItemDetailsActivity.class);
		in.putExtra("counter", mCounter);
		in.putExtra("stadium", mStadium);
		in.putExtra("seat_info", mSeatInfo);
		in.putParcelableArrayListExtra("item", mAllItems);
		in.putExtra("clicked_item", item);
		in.putExtra("cart_info", mCartInfo);
		getActivity().startActivityForResult(in, 1023);
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Each tab button routes to its own on*Click method, which does nothing when that tab is
	 * already current.
	 */
	private void initBtns() {
		mRoot.findViewById(R.id.food_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFoodClick();
			}
		});
		mRoot.findViewById(R.id.drinks_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDrinkClick();
			}
		});
		mRoot.findViewById(R.id.alcohol_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAlcoholClick();
			}
		});
		mRoot.findViewById(R.id.meals_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMealsClick();
			}
		});
	}

	/**
	 * Honours the counter's first_screen, with null treated as FOOD. DRINK falls back to alcohol
	 * when the venue has no non-alcoholic drinks but has alcohol. Otherwise it falls back to food by venue count,
	 * then drink, then alcohol.
	 */
	public void selectFirstScreen() {
		if ((mCounter.getFirst_screen() == null || mCounter.getFirst_screen().equals("FOOD"))
				&& isFoodOnItemList()) {
			onFoodClick();
		} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("ALCOHOL")
				&& isAlcoholOnItemList()) {
			onAlcoholClick();
		} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("DRINK")
				&& (mStadium.getDrinkCount() > 0 || isAlcoholOnItemList())) {
			// Inside the DRINK case, non-alcoholic drinks win when the venue counts any; otherwise
			// the alcohol tab opens.
			if (mStadium.getDrinkCount() > 0) {
				onDrinkClick();
			} else {
				onAlcoholClick();
			}
		} else if (mCounter.getFirst_screen() != null && mCounter.getFirst_screen().equals("BUNDLE") && isMealOnItemList()) {
			onMealsClick();
		} else if (mStadium.getFoodCount() != 0) {
			onFoodClick();
		} else {
			if (mStadium.getDrinkCount() > 0) {
				onDrinkClick();
			} else {
				onAlcoholClick();
			}
		}
	}

	/**
	 * Sets the tab, marks its button and filters the main list; tapping the current tab again does
	 * not refilter.
	 */
	public void onFoodClick() {
		if (mSelectedFoodType == null || !mSelectedFoodType.equals("FOOD")) {
			mSelectedFoodType = "FOOD";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	public void onDrinkClick() {
		if (mSelectedFoodType == null || !mSelectedFoodType.equals("DRINK")) {
			mSelectedFoodType = "DRINK";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	public void onAlcoholClick() {
		if (mSelectedFoodType == null || !mSelectedFoodType.equals("ALCOHOL")) {
			mSelectedFoodType = "ALCOHOL";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
	}
	
	/**
	 * Same as the other tab methods, but filters the meal adapter, whose list selectButton makes
	 * visible.
	 */
	public void onMealsClick() {
		if (mSelectedFoodType == null || !mSelectedFoodType.equals("BUNDLE")) {
			mSelectedFoodType = "BUNDLE";
			selectButton(mSelectedFoodType);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	/**
	 * Clears every button and shows the main list before marking one, so exactly one list is
	 * visible. Only BUNDLE swaps in the meal list, and an unknown type leaves no button selected.
	 */
	private void selectButton(String type) {
		mRoot.findViewById(R.id.food_btn).setSelected(false);
		mRoot.findViewById(R.id.drinks_btn).setSelected(false);
		mRoot.findViewById(R.id.alcohol_btn).setSelected(false);
		mRoot.findViewById(R.id.meals_btn).setSelected(false);
		mRoot.findViewById(R.id.swipe_refresh_layout).setVisibility(View.VISIBLE);
		mRoot.findViewById(R.id.meals_swipe_refresh_layout).setVisibility(View.GONE);

		if ("FOOD".equals(type)) {
			mRoot.findViewById(R.id.food_btn).setSelected(true);
		} else if ("DRINK".equals(type)) {
			mRoot.findViewById(R.id.drinks_btn).setSelected(true);
		} else if ("ALCOHOL".equals(type)) {
			mRoot.findViewById(R.id.alcohol_btn).setSelected(true);
		}
		else if ("BUNDLE".equals(type)) {
			mRoot.findViewById(R.id.meals_btn).setSelected(true);
			mRoot.findViewById(R.id.swipe_refresh_layout).setVisibility(View.GONE);
			mRoot.findViewById(R.id.meals_swipe_refresh_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Copies each new item's in-cart state from the old item with the same id, stopping at the
	 * first match, so cart marks survive a reload. Items with no old match keep their own value.
	 */
	@Override
	public void onRefreshItems(Venue stadium, ArrayList<Item> items) {
		
		for (int i = 0; i < items.size(); i++) {
			for (int j = 0; j < mAllItems.size(); j++) {
				if (items.get(i).getId() == mAllItems.get(j).getId()) {
					items.get(i).setInCart(mAllItems.get(j).getInCart());
					break;
				}
			}
		}
	
		// Replaces the venue and items first, because the recount and redraw below read the
		// fields, not the arguments.
		mStadium = stadium;
		mAllItems = items;
		
		updateVenueFields(items);
		updateAllViews();
	}

	/**
	 * Used when the cart changes: both lists refilter with the new items, then seprateList
	 * reapplies the current tab.
	 */
	public void updateValues(CartInfo cartInfo, ArrayList<Item> items) {
		mCartInfo = cartInfo;
		mAllItems = items;
		mAdapter.setItems(mAllItems);
		mAdapter.getFilter().filter(mSelectedFoodType);

		mMealsAdapter.setItems(mAllItems);
		mMealsAdapter.getFilter().filter(mSelectedFoodType);

		seprateList();
	}

	/**
	 * Only stores the cart for later detail launches; it is not passed to either adapter.
	 */
	public void updateCartInfo(CartInfo cartInfo) {
		mCartInfo = cartInfo;
	}

	/**
	 * Reapplies the current tab's button and filter. A null tab becomes FOOD, and after the first
	 * assignment the later null checks no longer match, so only one branch runs. For example,
	 * DRINK is reselected as DRINK, and an unknown value is left unchanged.
	 */
	private void seprateList() {
		if (mSelectedFoodType == null || mSelectedFoodType.equals("FOOD")) {
			mSelectedFoodType = "FOOD";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
		if (mSelectedFoodType == null || mSelectedFoodType.equals("DRINK")) {
			mSelectedFoodType = "DRINK";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}
		if (mSelectedFoodType == null || mSelectedFoodType.equals("ALCOHOL")) {
			mSelectedFoodType = "ALCOHOL";
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);
		}

		if (mSelectedFoodType == null || mSelectedFoodType.equals("BUNDLE")) {
			mSelectedFoodType = "BUNDLE";
			selectButton(mSelectedFoodType);
			mMealsAdapter.getFilter().filter(mSelectedFoodType);
		}
	}

	public void updateSeat(SeatInfo seatInfo) {
		this.mSeatInfo = seatInfo;
	}

	/**
	 * Exact match on DRINK with alcohol flag 0; the first hit ends the scan.
	 */
	private boolean isDrinkOnItemList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				if (item.getType().equals("DRINK") && item.getIs_alcohol() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only DRINK items with flag 1 count here; MIXER_BUILT items, which the alcoholic tab count
	 * includes, don't.
	 */
	private boolean isAlcoholOnItemList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				if (item.getType().equals("DRINK") && item.getIs_alcohol() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isFoodOnItemList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				if (item.getType().equals("FOOD")) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isMealOnItemList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				if (item.getType().equals("BUNDLE")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Implemented by the host activity and passed to the main list adapter to add, add mixer for,
	 * or remove cart entries.
	 */
	public interface AddRemoveItemListener {
		public void onAddItem(ItemCart cartItem);
		public void onAddMixerItem(ItemCart cartItem);
		public void onRemoveItem(ItemCart cartItem);
	}
}
