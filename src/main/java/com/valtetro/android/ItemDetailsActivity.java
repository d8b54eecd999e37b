/*
 * Shows one item from the "clicked_item" extra and lets the user pick additional items. Non-merch
 * items show them as checkbox rows; merch items show them in a single-choice dialog. The picks
 * live as selected flags on the item's own AdditionalItem objects, which changeBtnCost reads to
 * refresh the total and changeTotal reads to build the cart entry. Adding to the cart checks
 * sold-out state, required options, age consent and the drink limit. It then returns the updated
 * Item and a new ItemCart through setResult and finishes. Cart and seat updates from the base
 * class are stored so the drink-limit check sees current data.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

public class ItemDetailsActivity extends MenuBaseActivity implements
		CartFragment.CartFragmentCallbacks, ActionBarSettings {
	private LinearLayout mList;
	private Item mItem;
	private boolean isSelected = false;
	/**
	 * When this extra is true, finishSelf uses finishAfterTransition so a shared-element return
	 * transition can run. Otherwise the activity finishes with animations disabled.
	 */
	public static final String CUSTOM_ANIMATIONS = "com.valtetro.android.ItemDetailsActivity.EXTRA_CUSTOM_ANIMATIONS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Outside the client app, a menu proxy wraps the layout with its navigation. Otherwise the
		// layout is set directly.
		if (!AppUtil.isClientApp(this) && mMenuProxy != null) {
			mMenuProxy.setContentViewWithNavigation(this,
					R.layout.item_details);
		} else {
			setContentView(R.layout.item_details);
		}

		isSelected = getIntent().getBooleanExtra("selected", false);
		// mItem is dereferenced throughout without null checks, so callers must always supply this
		// extra.
		mItem = getIntent().getParcelableExtra("clicked_item");
		initViewsColorsFromColorConfigurator();
		initActionBar();
		initScreen();
	}

	private void initViewsColorsFromColorConfigurator() {
		((TextView) findViewById(R.id.item_name)).setTextColor(ObmevexSession.getInstance(this)
				.getColorConfigurator().getItems().getItemDetailsTitleTextColor());
		((TextView) findViewById(R.id.cost)).setTextColor(ObmevexSession.getInstance(this)
				.getColorConfigurator().getItems().getItemDetailsPriceTextColor());
		((TextView) findViewById(R.id.description)).setTextColor(ObmevexSession.getInstance(this)
				.getColorConfigurator().getItems().getItemDetailsTextColor());

		AppUtil.setBtnBackgroundProgramatically(
				findViewById(R.id.bt_add_to_cart), this);
		((Button) findViewById(R.id.add_to_cart)).setTextColor(ObmevexSession.getInstance(this)
				.getColorConfigurator().getGeneral().getBasicButtonTextColor());
		findViewById(R.id.list).setBackgroundColor(
				ObmevexSession.getInstance(this).getColorConfigurator().getItems()
						.getItemListBackgroundColor());
	}

	private void initActionBar() {
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		actionBarSetupHelper.showAppLogo();
		actionBarSetupHelper.showHamburgerMenu();
		actionBarSetupHelper.showCart();
		// If a CartFragment is attached under its simple class name, its checkout buttons and
		// label are refreshed before the secondary menu (the cart drawer) slides open.
		findViewById(R.id.btn_actionbar_cart).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Fragment fragment = getSupportFragmentManager()
								.findFragmentByTag(
										CartFragment.class.getSimpleName());
						if (fragment != null) {
							((CartFragment) fragment)
									.updateLoginCheckoutButtons();
							((CartFragment) fragment)
									.updateThanksUsingAmexLabel();
						}
						getSlidingMenu().showSecondaryMenu(true);
					}
				});
		if (!AppUtil.isClientApp(this)) {
			initActionBarBasedOnProxy();
		}
		setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Precedence is menu proxy, then back proxy, otherwise the action bar is hidden.
	 */
	private void initActionBarBasedOnProxy() {
		if (mMenuProxy != null) {
			actionBarSetupHelper.showHamburgerMenu();
			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuProxy.handleNavigationDrawer(ItemDetailsActivity.this);
				}
			});
		} else if (mOnBackProxy != null) {
			actionBarSetupHelper.showClose();
			mOnBackProxy.setupActionBar(actionBarSetupHelper);
			actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mOnBackProxy
							.onNavigationPress(ItemDetailsActivity.this);
				}
			});
		} else {
			findViewById(R.id.actionBar).setVisibility(View.GONE);
		}
	}

	private void initScreen() {

		findViewById(R.id.bt_add_to_cart).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddToCartClick();
					}
				});

		// A non-empty URL from mCounter loads the venue image. Otherwise a null URL makes the
		// loader fall back to event_stub. Both cases apply the venue_bg tint.
		if (mCounter.getImage_url() != null && mCounter.getImage_url().length() > 0) {
			MImageLoader.displayImage(this, mCounter.getImage_url(),
					(ImageView) findViewById(R.id.venue_image),
					R.drawable.event_stub, null, new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg)));
		} else {
			MImageLoader.displayImage(this,
					null,
					(ImageView) findViewById(R.id.venue_image),
					R.drawable.event_stub, null, new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg)));
		}

		((TextView) findViewById(R.id.item_name)).setText(mItem.getName());
		((TextView) findViewById(R.id.cost)).setText(Money.FORMAT_PRICE
				.format(mItem.getCost()));

		// Only the first image is shown. With no images, item_image keeps whatever the layout
		// defines.
		if (mItem.getImages() != null && mItem.getImages().size() > 0) {
			MImageLoader.displayImage(this, mItem.getImages().get(0).getImage(),
					((ImageView) findViewById(R.id.item_image)), 0);
			((ImageView) findViewById(R.id.item_image))
					.setScaleType(ImageView.ScaleType.CENTER);
		}

		String desc = mItem.getDescription();
		// The description appears only when show_desc is 1 and the text is non-empty; show_desc 0
		// hides even a filled description.
		if (mItem.getShow_desc() == 1 && !TextUtils.isEmpty(desc)) {
			findViewById(R.id.description).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.description)).setText(desc);
		} else {
			findViewById(R.id.description).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.total_cost)).setText(Money.FORMAT_PRICE
				.format(mItem.getCost()));

		mList = (LinearLayout) findViewById(R.id.list);
		mList.setVisibility(View.VISIBLE);
		// Non-merch items list add-ons inline as checkbox rows and hide the "more options" row.
		// Merch items hide the list and, when add-ons exist, open a single-choice dialog from that
		// row.
		if (!mItem.isMerch()) {

			mList.setVisibility(View.VISIBLE);
			findViewById(R.id.more_options).setVisibility(View.GONE);
			findViewById(R.id.line01).setVisibility(View.GONE);
			findViewById(R.id.line02).setVisibility(View.GONE);

			if (mItem.hasAddItems()) {
				// Clearing first keeps rows from doubling if this runs again. Each row is inflated
				// unattached and added to the list inside addAddItemView.
				mList.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < mItem.getAdditional_items().size(); i++) {
					View v = inflater.inflate(R.layout.row_add_item, mList,
							false);
					addAddItemView(mItem.getAdditional_items().get(i), v);
				}
				mList.setVisibility(View.VISIBLE);
			} else
			{
                mList.setVisibility(View.GONE);
                findViewById(R.id.more_options).setVisibility(View.GONE);
                findViewById(R.id.line01).setVisibility(View.GONE);
                findViewById(R.id.line02).setVisibility(View.GONE);
            }
		} else {
			mList.setVisibility(View.GONE);
			if (mItem.hasAddItems()) {
				findViewById(R.id.more_options).setVisibility(View.VISIBLE);
				findViewById(R.id.line01).setVisibility(View.VISIBLE);
				findViewById(R.id.line02).setVisibility(View.VISIBLE);

				findViewById(R.id.more_options).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showMoreOptions();
							}
						});
			} else {
				findViewById(R.id.more_options).setVisibility(
						View.GONE);
				findViewById(R.id.line01).setVisibility(View.GONE);
				findViewById(R.id.line02).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Changes only the checkboxes, so each row's listener still fires and clears its item's flag.
	 */
	private void unCheckAllAditionals() {
		if (mList != null)
			for (int i = 0; i < mList.getChildCount(); i++) {
				View view = mList.getChildAt(i);
				((CheckBox) view.findViewById(R.id.list_check)).setChecked(false);
			}
	}

	/**
	 * Nothing is preselected (-1). A pick clears every flag, marks one item, shows its name and
	 * recomputes the total, so at most one add-on is selected. The adapter wraps the same list, so
	 * which indexes getAdditional_items() directly.
	 */
	private void showMoreOptions() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.select_size)

				.setSingleChoiceItems(new MoreOptionsAdapter(this, R.id.text, mItem.getAdditional_items()),
						-1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								for (AdditionalItem item : mItem
										.getAdditional_items()) {
									item.setSelected(false);
								}
								AdditionalItem selectedItem = mItem.getAdditional_items().get(which);
								selectedItem.setSelected(true);
								((TextView) findViewById(R.id.label_select_option)).setText(selectedItem.getName());
								dialog.dismiss();
								changeBtnCost();
							}

						});

		alert.show();
	}
	@Override
	public void setActionBarTitle(String title) {

	}

	@Override
	public void setActionBarTitleFontFromAssets(String font) {

	}

	@Override
	public void setActionBarTitleFontSize(float dp) {

	}

	@Override
	public void setActionBarImageResource(int resId) {

	}

	/**
	 * USE THIS FUNCTION TO CHANGE BUTTON TOTAL COST
	 */
	private void changeBtnCost() {
		// The total comes from the item's own calculation over its selected flags, so it stays
		// current only if every selection change calls this.
		double cost = mItem.getCostIncludingSelectedAdditionalItems().doubleValue();
		((TextView) findViewById(R.id.total_cost)).setText(Money.FORMAT_PRICE
				.format(cost));
	}

	private void onAddToCartClick() {

		// Only get_sold_out == 1 blocks the add; any other value proceeds.
		if (mItem.get_sold_out() != 1) {

			if (mItem.getAdditional_items() != null
					&& mItem.getAdditional_items().size() > 0) {

				boolean hasSelectedAdditionalItem = false;
				for (AdditionalItem additionalItem : mItem
						.getAdditional_items()) {
					if (additionalItem.isSelected()) {
						hasSelectedAdditionalItem = true;
						break;
					}
				}

				boolean addItemFreeSelected = false;
				// require_additional 0 always passes, and 1 passes once at least one add-on is
				// selected. Any other value leaves the flag false and shows the toast.
				if (mItem.getRequire_additional() == 0
						|| (mItem.getRequire_additional() == 1 && hasSelectedAdditionalItem)) {
					addItemFreeSelected = true;
				}

				if (addItemFreeSelected) {
					addToCart();
				} else {
					Toast.makeText(this, "Please select Item.",
							Toast.LENGTH_SHORT).show();
				}
			} else
			{
                // With no add-ons, the item goes straight to the cart whatever require_additional
                // says.
                addToCart();
            }
		} else {
			Toast.makeText(this, R.string.item_soldout, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void addToCart() {

		// Sold-out is checked again because this method is also re-entered from the consent
		// dialog.
		if (mItem.get_sold_out() == 1) {
			Toast.makeText(this, R.string.item_soldout, Toast.LENGTH_SHORT)
					.show();
		} else if ("MIXER_BUILT".equals(mItem.getType())
				|| mItem.getIs_alcohol() == 1) {

			// Items of type "MIXER_BUILT" or with is_alcohol 1 take this path: age first, then the
			// drink limit against mCounter and mCartInfo.
			if (AppUtil.isAdult(this)) {
				if (!AppUtil.isDrinkLimitReached(this, mCounter, mCartInfo)) {
					changeTotal();
				} else {
					DialogUtil.showDrinkLimitDialog(this, mCounter, mCartInfo);
				}
			} else {
				DialogUtil.showAlcoholRestrictionDialog(this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Once consent is saved, addToCart runs again so the age and limit
								// checks repeat. If saveConsent returns false, nothing is added.
								if (AppUtil.saveConsent(ItemDetailsActivity.this))
									addToCart();
							}
						});
			}
		} else {
			changeTotal();
		}
	}

	private void changeTotal() {
		// Selected add-ons are gathered before addItemtoCartinfo clears their flags. The new
		// ItemCart always has quantity 1.0.
		ArrayList<AdditionalItem> selectedAddItems = new ArrayList<AdditionalItem>();
		if (mItem.getAdditional_items() != null
				&& mItem.getAdditional_items().size() > 0) {
			for (int i = 0; i < mItem.getAdditional_items().size(); i++) {
				if (mItem.getAdditional_items().get(i).isSelected())
					selectedAddItems.add(mItem.getAdditional_items().get(i));
			}
		}
		ItemCart newItemCart = new ItemCart(mItem, 1.0, selectedAddItems, null,
				null);

		addItemtoCartinfo(newItemCart);
	}

	private void addItemtoCartinfo(ItemCart itemCart) {
		// The in-cart count goes up by one on the same Item returned to the caller.
		mItem.setInCart(mItem.getInCart() + 1);
		if (mItem.getAdditional_items() != null
				&& mItem.getAdditional_items().size() > 0) {
			// Flags are cleared so the returned item carries no pending selection.
			for (int i = 0; i < mItem.getAdditional_items().size(); i++) {
				mItem.getAdditional_items().get(i).setSelected(false);
			}
		}
		Intent data = new Intent();
		data.putExtra("single_item", mItem);
		data.putExtra("item_cart", itemCart);
		// The caller receives the item under "single_item" and the cart entry under "item_cart"
		// with RESULT_OK.
		setResult(RESULT_OK, data);
		finishSelf();
	}

	private void finishSelf() {
		if (getIntent().getBooleanExtra(CUSTOM_ANIMATIONS, false)) {
			ActivityCompat.finishAfterTransition(this);
		} else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	private void addAddItemView(final AdditionalItem item, View row) {
		String name = item.getName(), price;

		double cost = item.getCost();
		price = getString(R.string.list_cost, Money.FORMAT_PRICE.format(cost));

		((TextView) row.findViewById(R.id.list_price))
				.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getItems()
						.getItemDetailsTextColor());

		((TextView) row.findViewById(R.id.list_title)).setText(name);
		((TextView) row.findViewById(R.id.list_price)).setText(price);
		// The checkbox is final so the listener and the row click handler below can reach it.
		final CheckBox cb = (CheckBox) row.findViewById(R.id.list_check);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (buttonView.isChecked()) {
					// When restrict_single_modifier is 1, checking one row clears every other
					// selection first.
					if (mItem.getRestrictSingleModifier() == 1) {

						for (AdditionalItem item : mItem.getAdditional_items()) {
							item.setSelected(false);
						}
						// uncheck the other rows without re-triggering this listener
						cb.setOnCheckedChangeListener(null);
						// The other rows' listeners still fire and clear their items. This row is
						// unchecked as well, which is why it is re-checked before its listener
						// returns.
						unCheckAllAditionals();
						cb.setChecked(true);
						cb.setOnCheckedChangeListener(this);
					}

					// The flag is set after any clearing above, so this row stays the one
					// selected.
					item.setSelected(true);
					changeBtnCost();
				} else {
					item.setSelected(false);
					changeBtnCost();
				}
			}
		});

		// Tapping anywhere on the row toggles the checkbox, which runs the listener above.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb.isChecked())
					cb.setChecked(false);
				else
					cb.setChecked(true);

			}
		});
		mList.addView(row);
	}

	public class MoreOptionsAdapter extends ArrayAdapter<AdditionalItem> {
		private int mSelected = -1;
		private final LayoutInflater mInflater;

		public MoreOptionsAdapter(Context context, int text, ArrayList<AdditionalItem> arrayList) {
			super(context, text, arrayList);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rows are inflated only when no recycled view is given. Recycled rows reuse their
		 * ViewHolder from the tag, so findViewById runs once per row view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			if (row == null) {
				row = mInflater.inflate(R.layout.dialog_more_item, parent,
						false);
				holder = new ViewHolder();

				holder.optionName = (TextView) row
						.findViewById(R.id.option_name);
				holder.price = (TextView) row.findViewById(R.id.item_price);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.optionName.setText(getItem(position).getName());
			holder.price.setText(Money.FORMAT_PRICE.format(getItem(position)
					.getCost()));

			return row;
		}

		class ViewHolder {
			TextView optionName;
			TextView price;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also goes through finishSelf, so the exit follows the CUSTOM_ANIMATIONS choice.
		finishSelf();
	}

	@Override
	protected void onLogout() {}

	@Override
	protected void onLogin() {}

	@Override
	protected void stopAdavertisingBeacon() {

	}

	@Override
	protected void onUpdateCartInfo(CartInfo cartinfo) {
		// Kept current because addToCart passes mCartInfo to the drink-limit check and dialog.
		mCartInfo = cartinfo;
	}

	@Override
	protected void onUpdateSeatInfo(SeatInfo seatInfo) {
		mSeatInfo = seatInfo;
	}

	@Override
	public void updateActionBarTotal(String total) {
		((TextView) findViewById(R.id.btn_actionbar_cart)).setText("" + total);

	}

	@Override
	public void updateCartInfo(CartInfo cartinfo) {
		// The cart fragment's callbacks store cart info in the same field as onUpdateCartInfo.
		mCartInfo = cartinfo;

	}

	@Override
	public void updateCartInfoOnly(CartInfo cartinfo) {
		mCartInfo = cartinfo;
	}

	@Override
	public void updateUser(User user) {
	}

	@Override
	public void closeSlidingMenu() {
		// Only an open secondary (cart) menu is closed; toggle() has no effect otherwise.
		if (getSlidingMenu().isSecondaryMenuShowing()) {
			getSlidingMenu().toggle();
		}
	}
}
