/*
 * Abstract base for screens that carry a sliding left menu and a right drawer holding the cart.
 * onCreate reads venue, counter, seat, item list and cart from intent extras, builds a default
 * cart when none was passed, creates a CartCheckoutController, registers a local broadcast
 * receiver and puts a CartFragment into the right drawer. Login, logout, user updates and beacon
 * on/off arrive as local broadcasts, and the receiver refreshes the user, left menu, cart fragment
 * and beacon label before calling subclass hooks. CartFragment reports changes back through the
 * callback methods, which keep this activity's copies of cart, seat, user and counter current.
 */
package com.valtetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.proxy.CustomNavigationProxy;
import com.valtetro.android.proxy.MenuProxy;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.Money;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.math.BigDecimal;
import java.util.ArrayList;

import retrofit2.Response;

/**
 * Subclasses supply the hooks onLogin, onLogout, onUpdateCartInfo, onUpdateSeatInfo and
 * stopAdavertisingBeacon; the rest of the menu, drawer and broadcast wiring lives here.
 */
public abstract class MenuBaseActivity extends BaseActivity implements CartFragment.CartFragmentCallbacks {

	/**
	 * Rebuilt from stored data in onCreate, after login and on user_updated, and replaced by
	 * CartFragment through updateUser.
	 */
	protected User mUser = null;
	protected Venue mStadium;
	protected SeatInfo mSeatInfo;
	protected Counter mCounter;
	protected ArrayList<Item> mAllItems;
	/**
	 * Taken from the cart_info extra, or defaulted by initializeCartInfo when absent; replaced
	 * whenever CartFragment calls updateCartInfo.
	 */
	protected CartInfo mCartInfo = null;
	/**
	 * Recreated with each new cart so that getTotal always reflects the cart it was built from.
	 */
	protected CartCheckoutController cartController;

	/**
	 * Handles the five actions registered in onCreate until onDestroy unregisters it. For login
	 * and logout the local refresh runs first, then the menu proxy is told, which only happens
	 * when that proxy was set.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valberen.android.login".equals(action)) {
				afterLogin();
				if (mMenuProxy != null) {
					mMenuProxy.onLogin(MenuBaseActivity.this);
				}
			} else if ("com.valberen.android.logout".equals(action)) {
				afterLogout();
				if (mMenuProxy != null) {
					mMenuProxy.onLogout(MenuBaseActivity.this);
				}
			} else if ("com.valberen.android.user_updated".equals(action)) {
				// The fragment is found by its class-name tag, the same tag used when it was added
				// in showCartFragmentInRightDrawer.
				mUser = new User(MenuBaseActivity.this);
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
				if (fragment != null) {
					((CartFragment) fragment).updateUser();
				}
			} else if ("com.valberen.android.stop_advertise".equals(action)) {
				// Only the label changes here; the stored advertising flag is written by whichever
				// activity did the toggling.
				TextView beaconStatus = (TextView) findViewById(R.id.beacons_status);
				beaconStatus.setText("OFF");
			} else if ("com.valberen.android.start_advertise".equals(action)) {
				TextView beaconStatus = (TextView) findViewById(R.id.beacons_status);
				beaconStatus.setText("ON");
			}
		}
	};

	protected abstract void onLogin();

	protected abstract void onLogout();

	/**
	 * Both proxies are filled only when the app is not the client app, so they stay null otherwise
	 * and callers check for null.
	 */
	protected CustomNavigationProxy mOnBackProxy;
	protected MenuProxy mMenuProxy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client app gets the real left menu with its click handlers; any other app gets an
		// empty behind view and takes its menu and back handling from the session.
		if (AppUtil.isClientApp(this)) {
			setBehindContentView(R.layout.left_menu);
			initLeftMenu();
		} else {
			mMenuProxy = ObmevexSession.getInstance(this).getMenuProxy();
			mOnBackProxy = ObmevexSession.getInstance(this).getOnBackProxy();
			setBehindContentView(R.layout.empty_layout);
		}

		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		getSlidingMenu().setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
		getSlidingMenu().setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		// Lets the cart fragment react whenever the sliding menu closes, if the fragment has been
		// added.
		getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
				if (fragment != null) {
					((CartFragment) fragment).onCloseCartFragment();
				}
			}
		});

		// set the right drawer view
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because SlidingMenu hosts it as the secondary menu; the cart
		// fragment is later placed into R.id.right_drawer_layout.
		View v = inflater.inflate(R.layout.right_drawer_layout, null);
		getSlidingMenu().setSecondaryMenu(v);

		// get the intent extras
		mCounter = getIntent().getParcelableExtra("counter");
		mStadium = getIntent().getParcelableExtra("stadium");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");
		mAllItems = getIntent().getParcelableArrayListExtra("item");
		mCartInfo = getIntent().getParcelableExtra("cart_info");
		mUser = new User(this);

		// Runs before the controller is built so the controller and the cart fragment receive a
		// cart object instead of null.
		initializeCartInfo();

		cartController = new CartCheckoutController(this, mCartInfo);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valberen.android.login");
		intentFilter.addAction("com.valberen.android.logout");
		intentFilter.addAction("com.valberen.android.user_updated");
		intentFilter.addAction("com.valberen.android.stop_advertise");
		intentFilter.addAction("com.valberen.android.start_advertise");
		// Local broadcasts reach only receivers in this app process, so every open
		// MenuBaseActivity hears the same login, logout and beacon events.
		broadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

		ClientBeaconManager.getBeaconManager(this);

		// show cart fragment
		showCartFragmentInRightDrawer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister receiver
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MenuBaseActivity.this);
		broadcastManager.unregisterReceiver(mBroadcastReceiver);
		// Called after the receiver is removed, so this activity no longer reacts to the beacon
		// broadcasts.
		stopAdavertisingBeacon();
	}

	protected abstract void stopAdavertisingBeacon();

	/**
	 * intialize CartInfo
	 */
	private void initializeCartInfo() {
		if (mCartInfo == null) {
			// Default cart: no tip chosen, a zero amount, and the venue, counter and seat from the
			// extras, which may themselves be null.
			mCartInfo = new CartInfo(CartInfo.Tip.NOT_SELECTED, 0.0, mStadium, mCounter, mSeatInfo);
		}
	}

	/**
	 * Show cart fragment in right drawer
	 */
	private void showCartFragmentInRightDrawer() {
		Fragment fragment = new CartFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("item", mAllItems);
		args.putParcelable("stadium", mStadium);
		args.putParcelable("counter", mCounter);
		args.putParcelable("seat_info", mSeatInfo);
		args.putParcelable("cart_info", mCartInfo);
		// The USER key is simply left out of the bundle when there is no user object.
		if (mUser != null) {
			args.putParcelable("USER", mUser);
		}
		fragment.setArguments(args);
		// commitAllowingStateLoss lets this run even after the state has been saved, at the cost
		// that the transaction may not survive a restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer_layout, fragment, CartFragment.class.getSimpleName()).commitAllowingStateLoss();
	}

	/**
	 * Called again on login and logout so that visibility follows the current login state; each
	 * call sets fresh listeners, replacing the earlier ones.
	 */
	protected void initLeftMenu() {

		if (User.isUserLoggedIn(this)) {
			findViewById(R.id.recent_orders).setVisibility(View.VISIBLE);
			findViewById(R.id.view01).setVisibility(View.VISIBLE);
			findViewById(R.id.view02).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
			// The beacon toggle is hidden in both branches; view099 is hidden only in the
			// logged-out branch and is not shown again here.
			findViewById(R.id.toggle_beacons).setVisibility(View.GONE);
		} else {
			findViewById(R.id.recent_orders).setVisibility(View.GONE);
			findViewById(R.id.view01).setVisibility(View.GONE);
			findViewById(R.id.view02).setVisibility(View.GONE);
			findViewById(R.id.btn_logout).setVisibility(View.GONE);
			findViewById(R.id.toggle_beacons).setVisibility(View.GONE);
			findViewById(R.id.view099).setVisibility(View.GONE);
		}
		findViewById(R.id.events_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When already on the target screen the button just toggles the menu; otherwise
				// the flags reuse an existing instance higher in the task instead of stacking a
				// new one.
				if (!(MenuBaseActivity.this instanceof EventsActivity)) {
					Intent intent = new Intent(MenuBaseActivity.this, EventsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				} else {
					getSlidingMenu().toggle();
				}
			}
		});

		findViewById(R.id.venues_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!(MenuBaseActivity.this instanceof VenuesActivity)) {
					Intent intent = new Intent(MenuBaseActivity.this, VenuesActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				} else {
					getSlidingMenu().toggle();
				}
			}
		});

		findViewById(R.id.recent_orders).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Carries the venue, seat, counter and cart along so the next screen has the same
				// context; the zero transition arguments turn the animation off.
				if (!(MenuBaseActivity.this instanceof RecentOrdersActivity)) {
					Intent intent = new Intent(MenuBaseActivity.this, RecentOrdersActivity.class);
					intent.putExtra("stadium", mStadium);
					intent.putExtra("seat_info", mSeatInfo);
					intent.putExtra("counter", mCounter);
					intent.putExtra("cart_info", mCartInfo);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					getSlidingMenu().toggle();
				}
			}
		});

		findViewById(R.id.account_settings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-out tap opens login instead, passing the venue id as a string, or "0"
				// when there is no venue.
				if (User.isUserLoggedIn(MenuBaseActivity.this)) {
					if (!(MenuBaseActivity.this instanceof AccountInfoActivity)) {
						Intent intent = new Intent(MenuBaseActivity.this, AccountInfoActivity.class);
						intent.putExtra("stadium", mStadium);
						intent.putExtra("seat_info", mSeatInfo);
						intent.putExtra("counter", mCounter);
						intent.putExtra("cart_info", mCartInfo);
						startActivity(intent);
						overridePendingTransition(0, 0);
					} else {
						getSlidingMenu().toggle();
					}
				} else {
					Intent intent = new Intent(MenuBaseActivity.this, LoginActivity.class);
					intent.putExtra("venue_id", mStadium != null ? String.valueOf(mStadium.getId()) : "0");
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.billing).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSupportScreen();
			}
		});

		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		findViewById(R.id.toggle_beacons).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the stored flag says advertising is on, it is stopped at once. Otherwise a
				// start is attempted only when Bluetooth is enabled, and with Bluetooth off only
				// the menu toggle below happens.
				boolean isBeaconAdvertising = SharedPreferencesUtil.getSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);
				if (isBeaconAdvertising) {
					// disable beacon
					ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).stopBeacon();
					SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);
					TextView beaconStatus = (TextView) findViewById(R.id.beacons_status);
					beaconStatus.setText("OFF");

					// send broadcast to other activities
					sendStopBeaconBroadCast();

				} else if (ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).isBlueToothEnabled()) {
					if (!isBeaconAdvertising) {
						// enable beacon
						startBeacon();

						// send broadcast to other activities
						sendStartBeaconBroadCast();
					}
				}
				getSlidingMenu().toggle();

			}
		});

	}

	/**
	 * The advertising flag is written only from the callbacks, so it reflects the real outcome; a
	 * success also clears first_time.
	 */
	private void startBeacon() {
		ClientBeaconManager.getBeaconManager(MenuBaseActivity.this).startBeacon(new ClientBeaconManager.BeaconListener() {

			@Override
			public void onFailedToAdverise(int error_code) {
				TextView beaconStatus = (TextView) findViewById(R.id.beacons_status);
				beaconStatus.setText("OFF");
				SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", false);

			}

			@Override
			public void onBeaconStartedAdveritising() {
				SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "first_time", false);
				SharedPreferencesUtil.putSharedPreferencesBoolean(MenuBaseActivity.this, "is_beacon_advertising", true);
				TextView beaconStatus = (TextView) findViewById(R.id.beacons_status);
				beaconStatus.setText("ON");
			}
		});
	}

	@SuppressWarnings("unused")
	private void showSignupScreen() {
		Intent intent = new Intent(MenuBaseActivity.this, SignupActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	private void showSupportScreen() {
		Intent i = new Intent(this, SupportActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	public static final int SIGN_UP = 1002;
	public static final int LOGIN = 3001;

	protected void showLogin() {
		Intent intent = new Intent(MenuBaseActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Logout only broadcasts; the actual cleanup runs in afterLogout when the receiver handles the
	 * action, so every open menu screen reacts the same way.
	 */
	protected void logout() {
		sendLogoutBroadcast();
	}

	/**
	 * The user is reloaded first because initLeftMenu, the subclass hook, the fragment and the
	 * promo request all depend on the fresh login state.
	 */
	private void afterLogin() {
		mUser = new User(this);
		// initLeftMenu
		if (AppUtil.isClientApp(MenuBaseActivity.this)) {
			initLeftMenu();
		}

		onLogin();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
		if (fragment != null) {
			((CartFragment) fragment).onLogin();
		}

		fetchActivePromoForCurrentUser();
	}

	/**
	 * Requests the active promos for mUser's id with the session's API token. Failures are
	 * ignored, and on success only the first promo's code is stored under promo_code; an empty or
	 * null list stores nothing.
	 */
	protected void fetchActivePromoForCurrentUser() {

		RestClient.getUserApi(this)
				.getActivePromoList(mUser.getId(), false, ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken())
				.enqueue(new RestCallback<ArrayList<PromoItem>>() {

			@Override
			public void failure(String restErrors, boolean networkError) {

			}

			@Override
			public void success(ArrayList<PromoItem> promoItemList, Response<ArrayList<PromoItem>> response) {
				if (promoItemList != null && promoItemList.size() > 0) {
					// we are just interested to check if the user has any active promos or not
					// we don't need to save any details for this promo. so we can just get the first item from the promoList
					SharedPreferencesUtil.putSharedPreferencesString(MenuBaseActivity.this, "promo_code", promoItemList.get(0).getPromo_code());
				}
			}
		});
	}

	/**
	 * Clears the stored user, refreshes the menu, hook and fragment, and finally closes the cart
	 * drawer if it is open.
	 */
	private void afterLogout() {
		Log.d("***", mUser + "");
		mUser.clear(getApplicationContext());

		// initLeftMenu
		if (AppUtil.isClientApp(MenuBaseActivity.this)) {
			initLeftMenu();
		}

		onLogout();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
		if (fragment != null) {
			((CartFragment) fragment).onLogout();
		}

		if (getSlidingMenu().isSecondaryMenuShowing()) {
			getSlidingMenu().toggle();
		}
	}

	private void sendLogoutBroadcast() {
		Intent intent = new Intent("com.valberen.android.logout");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected abstract void onUpdateCartInfo(CartInfo cartInfo);

	protected abstract void onUpdateSeatInfo(SeatInfo seatInfo);

	@Override
	public void updateActionBarTotal(String total) {
		TextView btn_actionbar_cart = (TextView) findViewById(R.id.btn_actionbar_cart);
		btn_actionbar_cart.setText(total);
	}

	@Override
	public void updateCartInfo(CartInfo cartinfo) {
		mCartInfo = cartinfo;

		cartController = new CartCheckoutController(MenuBaseActivity.this, cartinfo);

		BigDecimal total = cartController.getTotal();
		String totalString = Money.FORMAT_PRICE.format(total);
		TextView btn_actionbar_cart = (TextView) findViewById(R.id.btn_actionbar_cart);
		btn_actionbar_cart.setText(totalString);

		onUpdateCartInfo(cartinfo);
	}

	@Override
	public void updateSeatInfo(SeatInfo seatInfo) {
		mSeatInfo = seatInfo;

		onUpdateSeatInfo(seatInfo);
	}

	private void sendStopBeaconBroadCast() {
		Intent intent = new Intent("com.valberen.android.stop_advertise");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendStartBeaconBroadCast() {
		Intent intent = new Intent("com.valberen.android.start_advertise");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns true at the first item whose type is FOOD, DRINK or BUNDLE, compared
	 * case-sensitively; a null or empty list gives false.
	 */
	protected boolean isFoodOrDrinkOrAlcoholOrMealsOnTheList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				if (item.getType().equals("FOOD") || item.getType().equals("DRINK") || item.getType().equals("BUNDLE")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the list passed in rather than mAllItems, so callers can test any item list.
	 */
	protected boolean isMerchOnTheList(ArrayList<Item> items) {
		if (items != null) {
			for (Item item : items) {
				if (item.getType().equals("MERCH")) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isMixerOrMixerBuiltOnTheList() {
		if (mAllItems != null) {
			for (Item item : mAllItems) {
				// A MIXER counts only when is_alcohol is 1, while MIXER_BUILT counts at any value;
				// a MIXER with is_alcohol 0 does not match.
				if ((item.getType().equals("MIXER") && item.getIs_alcohol() == 1) || (item.getType().equals("MIXER_BUILT"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void updateUser(User user) {
		mUser = user;

	}

	@Override
	public void updateCounter(Counter counter) {
		mCounter = counter;
	}

	@Override
	public void closeCartDrawer() {
		// Closes only the cart drawer; checking first keeps toggle from opening the menu when the
		// drawer is already shut.
		if (getSlidingMenu().isSecondaryMenuShowing()) {
			getSlidingMenu().toggle(true);
		}
	}
}
