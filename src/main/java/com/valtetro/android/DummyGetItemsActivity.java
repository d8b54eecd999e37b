/*
 * Loads the item list for one counter while a progress dialog is shown, then tallies the items by
 * type and alcohol flag and opens either a fast-order screen or the main ordering screen. onCreate
 * reads the counter, venue and seat info from the launching intent, saves the counter and shows
 * the dialog; onResume starts the request. A failed request offers a retry, which shows a new
 * dialog and requests again, or a cancel that closes the activity. The per-type counts are written
 * onto the venue object, which is then forwarded with the items.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;

public class DummyGetItemsActivity extends BaseActivity {
	private static final String TAG = DummyGetItemsActivity.class.getSimpleName();

	private boolean isSelected = false;

	private Counter mCounter;

	private Venue mStadium;

	private String mResponse;

	private SeatInfo mSeatInfo;

	/**
	 * Progress dialog shown from onCreate until items arrive or the user cancels; a retry replaces
	 * it with a new one.
	 */
	private Dialog mPg;

	private long mLevelId;

	private long mSectionId;

	/**
	 * Set before the request starts and never cleared, so only the first resume fetches; a retry
	 * after failure calls getFood directly instead.
	 */
	private boolean mItemsRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummy_get_items_layout);

		mCounter = getIntent().getParcelableExtra("counter");
		mStadium = getIntent().getParcelableExtra("stadium");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");

		// The counter is saved before any request, so it is stored even if loading fails or the
		// user cancels.
		AppUtil.saveCounter(this, mCounter);
		isSelected = getIntent().getBooleanExtra("selected", false);

		mPg = ProgressDialog.show(this, getString(R.string.please_wait));

		initActionBar();
	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();

		setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Items are fetched on the first resume only, not in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mItemsRequested) {
			mItemsRequested = true;
			getFood();
		}
	}

	/**
	 * Each failure shows an error dialog, and each OK tap runs this method again, with no limit on
	 * retries.
	 */
	private void getFood() {

		AppUtil.getItems(this, false, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
			@Override
			public void onSuccess(ArrayList<Item> items) {
				showFoodScreen(items);
			}

			@Override
			public void onFailure(String message) {
				AppUtil.showErrorDialog(message, DummyGetItemsActivity.this, new AppUtil.DialogListener() {
					@Override
					public void onOkClick() {
						// Dismissing the old dialog first means mPg is left pointing at the only
						// one still shown.
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						mPg = ProgressDialog.show(DummyGetItemsActivity.this,
								getString(R.string.please_wait));
						getFood();
					}

					@Override
					public void onCancelClick() {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						finish();
					}
				});

			}
		});
	}

	/**
	 * Sets each item's additional-item count to the size of its list, or 0 when the list is null,
	 * and logs per-type counts using the same rules as showFoodScreen.
	 */
	private void showItemsPerTypeLogs(ArrayList<Item> items) {

		int mixer = 0, food = 0, drink = 0, alcohol = 0, merch = 0, meals = 0;

		for (int i = 0; i < items.size(); i++) {


			if (items.get(i).getAdditional_items() != null) {
				items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
			} else {
				items.get(i).setAdditionalItemCount(0);
			}

			if (items.get(i).getIs_alcohol() == 1) {
				alcohol++;
			}
			if ("MIXER".equals(items.get(i).getType())) {
				mixer++;
			}
			if ("FOOD".equals(items.get(i).getType())) {
				food++;
			}
			// Alcoholic DRINK items are counted only under alcohol, so an item of type DRINK with
			// is_alcohol 1 adds to alcohol but not to drink.
			if ("DRINK".equals(items.get(i).getType()) && items.get(i).getIs_alcohol() != 1) {
				drink++;
			}
			if ("MERCH".equals(items.get(i).getType())) {
				merch++;
			}

			if ("BUNDLE".equals(items.get(i).getType())) {
				meals++;
			}
		}

		Log.d("OBMEVEX_SDK_LOG", "Parsed " + food + " Food Items");
		 Log.d("OBMEVEX_SDK_LOG", "Parsed " + drink + " Drink Items");
		 Log.d("OBMEVEX_SDK_LOG", "Parsed " + alcohol + " Alcohol Items");
		 Log.d("OBMEVEX_SDK_LOG", "Parsed " + mixer + " Mixer Items");
		 Log.d("OBMEVEX_SDK_LOG", "Parsed " + merch + " Merch Items");
		 Log.d("OBMEVEX_SDK_LOG", "Parsed " + meals + " Meals Items");

	}

	/**
	 * Dismisses the progress dialog, then either routes to the next screen or, for an empty list,
	 * shows a toast and closes.
	 */
	private void showFoodScreen(ArrayList<Item> items) {
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }

        if (items.size() > 0) {

            int mixer = 0, food = 0, drink = 0, alcohol = 0, merch = 0, meals = 0, requiredAdditionalCount = 0, alcohol_drink = 0;

            for (int i = 0; i < items.size(); i++) {

                if (items.get(i).getAdditional_items() != null) {
                    items.get(i).setAdditionalItemCount(items.get(i).getAdditional_items().size());
                } else {
                    items.get(i).setAdditionalItemCount(0);
                }

                if (items.get(i).getIs_alcohol() == 1) {
                    alcohol++;
                    // getType must be non-null for alcoholic items, since equalsIgnoreCase is
                    // called on it here; other checks use the null-tolerant "X".equals form.
                    if (items.get(i).getType().equalsIgnoreCase("DRINK")) {
                        alcohol_drink++;
                    }
                }
                if ("MIXER".equals(items.get(i).getType())) {
                    mixer++;
                }
                if ("FOOD".equals(items.get(i).getType())) {
                    food++;
                }
                if ("DRINK".equals(items.get(i).getType()) && items.get(i).getIs_alcohol() != 1) {
                    drink++;

                }
                if ("MERCH".equals(items.get(i).getType())) {
                    merch++;
                }


                if ("BUNDLE".equals(items.get(i).getType())) {
                    meals++;
                }

                // Counts items that need extra choices; the fast-pass check compares this with the
                // list size.
                if (items.get(i).getRequire_additional() == 1) {
                    requiredAdditionalCount++;

                }

            }


            // These counts reach the next screen only through the venue object placed in the
            // intent below.
            mStadium.setMixerCount(mixer);
            mStadium.setFoodCount(food);
            mStadium.setDrinkCount(drink);
            mStadium.setMerchCount(merch);
            mStadium.setBundle_count(meals);


            Intent in = null;
            // Example: with 5 items, 1 alcoholic drink and all 5 requiring extra choices,
            // requiredAdditionalCount equals the size, so the error dialog is shown instead of the
            // fast-order screen.
            if (mCounter.getQuick_order_view() == 1 && mCounter.getFast_pass_lane() == 1) {
                // Fast pass needs an alcoholic drink and at least one item without required modifiers
                if (alcohol_drink > 0 && requiredAdditionalCount < items.size()) {
                    in = new Intent(this, FastOrderActivity.class);
                } else {
                    // No intent is built on this path; the activity closes when the dialog button
                    // is tapped.
                    DialogUtil.showErrorDialog(this, "No suitable alcohols.", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }
                    });
                }
            } else {
                in = new Intent(this, MainActivity.class);
            }
            // in is null only on the error-dialog branch above.
            if (in != null) {
                in.putExtra("counter", mCounter);
                in.putExtra("stadium", mStadium);
                in.putExtra("seat_info", mSeatInfo);
                in.putParcelableArrayListExtra("item", items);

                startActivity(in);
                // Finishing removes this loading screen from the back stack, and the zero
                // transition turns off the switch animation.
                finish();

                overridePendingTransition(0, 0);
            }
        } else {
            // The counter's name is formatted into the closed-ordering message shown when no items
            // come back.
            String message = String.format(getString(R.string.mobile_ordering_close), mCounter.getName());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();

        }

    }
}
