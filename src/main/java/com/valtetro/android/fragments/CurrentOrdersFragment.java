/*
 * Shows the signed-in user's current orders one at a time, with left/right paging, a
 * pull-to-refresh gesture and an automatic reload every 30 seconds while the screen is resumed.
 * Orders arrive either in the fragment arguments or from a REST call for the last 120 days. Each
 * successful load rebuilds the venue image map and redraws the shown order: venue image, placed
 * and target times, seat, item rows, totals and a three-step progress bar. The progress bar
 * compares the order time plus its wait time with the current time. The hosting activity learns of
 * position and list changes through UpdateListener.
 */
package com.valtetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Response;

/**
 * Most state lives in fields shared by the UI callbacks, the REST callbacks and the refresh
 * Runnable. mOrder must be set before initScreen runs, because every drawing step reads it.
 */
public class CurrentOrdersFragment extends Fragment {
	private View mRoot;
	private Context mContext;
	/**
	 * Index into mCurrentOrdersList of the order on screen. It is shown to the user one-based, so
	 * index 1 of 3 reads as (2, 3) in the order_number string.
	 */
	private int mPos = 0;
	/**
	 * The order being drawn. It is null until the arguments or a successful load supply a
	 * non-empty list, and onResume uses that null to decide whether to fetch.
	 */
	private Order mOrder;
	private Venue mStadium;
	/**
	 * Maps venue id to image URL. initHashMap fills it from the current list, and initVenue reads
	 * it when no stadium was passed in.
	 */
	private HashMap<Long, String> mVenueInfoMap;
	/**
	 * Set only when the hosting activity implements UpdateListener.
	 */
	private UpdateListener mUpdateListener;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * True while a swipe or timed reload is in flight. It stops getCurrentOrders from opening the
	 * progress dialog, and the response handlers read it and clear it.
	 */
	private boolean isRefresh = false;
	/**
	 * 30000 ms, so a timed reload runs every 30 seconds.
	 */
	public static final int AUTO_REFRESH_DELAY_MILLIS = 30000;
	/**
	 * List size recorded on the last load that was not a refresh. A refresh whose size matches it
	 * keeps mPos; a different size sends the user back to the first order.
	 */
	private int mSize;
	
	/**
	 * Progress dialog opened only for non-refresh loads. The callbacks and onPause dismiss it.
	 */
	private Dialog mPg;
	private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * 12-hour clock with AM/PM marker, e.g. 14:05 formats as "02:05 PM".
	 */
	private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("hh:mm aa");	
	private ArrayList<Order> mCurrentOrdersList;
	/**
	 * Epoch millis of the last load that returned orders. Zero means none, or that the user paged
	 * since then, and the failure handler then leaves the "last updated" label alone.
	 */
	private long mLastUpdatedTime =0;
	/**
	 * Created in onResume and reused after that. Every timed reload is posted on it.
	 */
	private Handler currentOrdersUpdateHandler;
	
	/////////////////////  UI Callbacks  /////////////////////////
	
	public interface UpdateListener{
		/**
		 * Called when the shown index changes, through paging or after a refresh whose list size
		 * changed.
		 */
		public void onUpdatePos(int pos);
		public void onUpdatePastOrderList(ArrayList<Order> orderList);
		public void onUpdateCurrentOrderList(ArrayList<Order> orderList);
	}
	
	////////////////////////////  Lifecycle  //////////////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the stadium, the order list and the start position from the arguments. When that
		// list is non-empty the first order draws in onResume with no network call. It then wires
		// the swipe gesture.
		mRoot = inflater.inflate(R.layout.current_orders_fragment, container, false);
		mContext = getActivity();

		// Without arguments, mCurrentOrdersList stays null, so onResume finds no order and fetches
		// one.
		Bundle data = getArguments();
		if(data!=null){
			mStadium = data.getParcelable("stadium");
			mCurrentOrdersList = data.getParcelableArrayList("current_order_list");
			mPos = data.getInt("position");		
		}

		// If the activity does not implement the interface, mUpdateListener stays null.
		if(getActivity() instanceof UpdateListener){
			mUpdateListener = (UpdateListener) getActivity();	
		}

		mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.rootView);
		mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

		// Sets the neutral colors first. setOrderProgressBarLevel later recolors the status steps
		// for the actual order.
		setViewColorsFromColorConfigurator();
		// mSize is taken from the argument list here, so the first refresh keeps the position only
		// if the server returns the same number of orders.
		if(mCurrentOrdersList!=null && mCurrentOrdersList.size()>0){
			mVenueInfoMap = new HashMap<Long, String>();
			mOrder = mCurrentOrdersList.get(mPos);
			mSize = mCurrentOrdersList.size();
			mRoot.findViewById(R.id.no_orders).setVisibility(View.GONE);
			mRoot.findViewById(R.id.layout).setVisibility(View.VISIBLE);
			((TextView)mRoot.findViewById(R.id.order_number_current)).setText(String.format(getString(R.string.order_number),mPos+1,mCurrentOrdersList.size()));
			initHashMap();
		}
		// A swipe reloads with the error dialog enabled and restarts the timer. The next timed
		// reload then comes a full 30 seconds after the swipe and not sooner.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				isRefresh = true;
				getCurrentOrders(true);
				
				// removeCallbacks drops any pending timed reload first, so only one chain of
				// reloads stays queued.
				currentOrdersUpdateHandler.removeCallbacks(refreshRunnable);
				currentOrdersUpdateHandler.postDelayed(refreshRunnable, AUTO_REFRESH_DELAY_MILLIS);				
			}
		});
		return mRoot;
	}

	/**
	 * An order already in memory is redrawn without a request; otherwise a load runs with the
	 * error dialog. The timer starts in both cases, and onPause stops it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mOrder!=null){
			initViews();
			initScreen();
		} else {		
			getCurrentOrders(true);
		}
		
		//=============Initialize Update Hanlder if null ============//
		if(currentOrdersUpdateHandler==null){
			currentOrdersUpdateHandler = new Handler();
		}
		// onResume can run many times. Removing before posting keeps a single pending
		// refreshRunnable instead of adding one chain per resume.
		currentOrdersUpdateHandler.removeCallbacks(refreshRunnable);
		currentOrdersUpdateHandler.postDelayed(refreshRunnable, AUTO_REFRESH_DELAY_MILLIS);
	}
	
	/**
	 * Applies the configured colors to the static parts of the screen: background, status labels,
	 * connector lines, counter and table. The first step starts active and the third inactive.
	 */
	private void setViewColorsFromColorConfigurator(){
		mRoot.findViewById(R.id.rootCurrent).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getGeneral().getBackgroundColor());
		((TextView)mRoot.findViewById(R.id.first_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
		((TextView)mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
		mRoot.findViewById(R.id.line01).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
		mRoot.findViewById(R.id.line02).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
		((TextView)mRoot.findViewById(R.id.order_number_current)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsOrderSelectorTitleTextColor());
		mRoot.findViewById(R.id.table_layout).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsTableBackgroundColor());
		mRoot.findViewById(R.id.current_orders_status).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsTableBackgroundColor());
	}

	/**
	 * Builds a fresh map from the whole list. When several orders share a venue id, the image URL
	 * of the first such order is kept.
	 */
	private void initHashMap(){
		mVenueInfoMap = new HashMap<Long, String>();
		for(int i=0;i<mCurrentOrdersList.size();i++){
			// The containsKey check keeps the first URL for a venue; later orders at the same
			// venue do not overwrite it.
			if(!mVenueInfoMap.containsKey(mCurrentOrdersList.get(i).getVenue().getVenue_id())){
				mVenueInfoMap.put(mCurrentOrdersList.get(i).getVenue().getVenue_id(), mCurrentOrdersList.get(i).getVenue().getImageUrl());
			}
		}
	}

	/**
	 * A stadium from the arguments takes precedence. Otherwise the current order's venue URL is
	 * looked up in mVenueInfoMap. A null or empty URL falls back to the event_stub drawable.
	 */
	private void initVenue(){
		if(mStadium!=null){
			if(mStadium.getImageUrl() != null){
				MImageLoader.displayImage(mContext, mStadium.getImageUrl(), (ImageView)mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
			}else{
				MImageLoader.displayImage(mContext, null, (ImageView)mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
			}

		}else{
			// If the venue id is not in the map, the image view is left as it was.
			if(mVenueInfoMap!=null && mVenueInfoMap.containsKey(mCurrentOrdersList.get(mPos).getVenue().getVenue_id())){
				final String url = mVenueInfoMap.get(mCurrentOrdersList.get(mPos).getVenue().getVenue_id());
				if(url!=null && url.length()>0){
					MImageLoader.displayImage(mContext, url, (ImageView)mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
				}else{
					MImageLoader.displayImage(mContext, null, (ImageView)mRoot.findViewById(R.id.venue_image), R.drawable.event_stub);
				}
			}

		}

	}

	/**
	 * Requests the user's "current" orders from 120 days back to now, limited to the stadium's
	 * venue when one is set. showErrorDialog controls whether a failure offers a retry dialog;
	 * timed reloads pass false.
	 */
	private void getCurrentOrders(final boolean showErrorDialog){

		final User user = new User(mContext);
		// The lower bound is today minus 120 days in the device's local time, sent as yyyy-MM-dd.
		// Locale.US keeps the digits ASCII whatever the device language.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -120);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateBefore120days = s.format(new Date(cal.getTimeInMillis()));

		// Refreshes show the swipe spinner instead, so the modal progress dialog is skipped.
		if(!isRefresh){
			mPg = ProgressDialog.show(mContext, getString(R.string.loading));
		}
		
		// venue_id stays null when no stadium was passed in.
		String venue_id = null;
		if(mStadium!=null){
			venue_id = String.valueOf(mStadium.getId());
		}
		
		// Without a logged-in user no request is made. Confirming the dialog closes the activity.
		if(User.isUserLoggedIn(mContext))
		{
			RestClient.getUserApi(mContext).getCurrentOrders(String.valueOf(user.getId()), venue_id, "current", dateBefore120days,
					ObmevexSession.getInstance(getActivity()).getObmevexSettings().getAPIToken())
					.enqueue(new RestCallback<ArrayList<Order>>() {
						// UI work is skipped once the fragment is no longer visible, since the
						// views may be gone.
						@Override
						public void failure(String restErrors, boolean networkError) {
							if(isVisible()){
								if(mPg!=null && mPg.isShowing()){
									mPg.dismiss();
								}
								if(isRefresh){
									isRefresh = false;
									mSwipeRefreshLayout.setRefreshing(false);
								}
								
								// Only after an earlier success does the label change, to minutes
								// since that success. Example: 150000 ms elapsed gives 2, shown as
								// "Last updated 2 minutes ago". Under 60000 ms gives 0, shown as
								// "a moment ago".
								if(mLastUpdatedTime>0){
									long interval = (((new Date()).getTime() - mLastUpdatedTime));
									// The division is integer division, so partial minutes round
									// down.
									int intervalInMinutes = (int) interval/(1000*60);
									if(intervalInMinutes == 1){
										((TextView)mRoot.findViewById(R.id.order_last_updated)).setText("Last updated 1 minute ago - Pull down to refresh");
									}else if(intervalInMinutes>=1){
										((TextView)mRoot.findViewById(R.id.order_last_updated)).setText(String.format("Last updated %s minutes ago - Pull down to refresh",intervalInMinutes));
									}else{
										((TextView)mRoot.findViewById(R.id.order_last_updated)).setText("Last updated a moment ago - Pull down to refresh");
									}
								}
								// Retry calls this method again with the same flag. isRefresh is
								// already false at that point, so the retry shows the progress
								// dialog.
								if(showErrorDialog){
									AppUtil.showErrorDialog("Error", mContext, new AppUtil.DialogListener() {
										@Override
										public void onOkClick() {
											getCurrentOrders(showErrorDialog);
										}

										@Override
										public void onCancelClick() {
										}
									});
								}
							}
						}

						// The dialog is dismissed even when the fragment is not visible, so it
						// does not stay on screen.
						@Override
						public void success(ArrayList<Order> currentOrders, Response<ArrayList<Order>> response) {
							if(mPg!=null && mPg.isShowing()){
								mPg.dismiss();
							}
							// The refresh flag is copied locally before clearing, because the
							// "last updated" label further down still needs it.
							boolean localISRefresh = false;
							if(isRefresh){
								localISRefresh = true;
								isRefresh = false;
							}else{
								// On a normal load mSize becomes the new size. The size check
								// below then always matches and the current position is kept.
								mSize = currentOrders.size();
							}
							// An empty or null list changes no state, so the previous list and
							// order stay in memory.
							if(currentOrders !=null && currentOrders.size()>0){
								mCurrentOrdersList = currentOrders;
								mLastUpdatedTime = (new Date()).getTime();
								mUpdateListener.onUpdateCurrentOrderList(mCurrentOrdersList);
								// Equal size keeps the user on the same index. Example: showing
								// order 3 of 4 and the refresh returns 3 orders, so mPos resets to
								// 0 and the listener hears about it.
								if(mSize==currentOrders.size()){
									mOrder = currentOrders.get(mPos);
								}else{
									// Resetting to 0 keeps the index in range when the list has
									// shrunk.
									mPos = 0;
									mUpdateListener.onUpdatePos(mPos);
									mOrder = currentOrders.get(0);
								}
							}
							// Model fields above are updated even while hidden; view changes
							// happen only when visible.
							if(isVisible()){
								mSwipeRefreshLayout.setRefreshing(false);
								if(currentOrders !=null && currentOrders.size()>0){
									mRoot.findViewById(R.id.no_orders).setVisibility(View.GONE);
									mRoot.findViewById(R.id.layout).setVisibility(View.VISIBLE);

									RelativeLayout rl = (RelativeLayout) mRoot.findViewById(R.id.scroll_relative);
									rl.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

									// The "a moment ago" label is shown only for a refresh that
									// kept the same list size.
									if(mSize==currentOrders.size() && localISRefresh){
										mRoot.findViewById(R.id.order_last_updated).setVisibility(View.VISIBLE);
										((TextView)mRoot.findViewById(R.id.order_last_updated)).setText("Last updated a moment ago - Pull down to refresh");
									}
									((TextView)mRoot.findViewById(R.id.order_number_current)).setText(String.format(mContext.getResources().getString(R.string.order_number),mPos+1,currentOrders.size()));
									initHashMap();
									initViews();
									initScreen();
								}else{
									// With no orders, the scroll area is sized to the screen
									// height minus 100 px (1920 px gives 1820) and the no_orders
									// view is shown.
									DisplayMetrics metrics = new DisplayMetrics();
									getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
									int height = metrics.heightPixels-100;
									RelativeLayout rl = (RelativeLayout) mRoot.findViewById(R.id.scroll_relative);
									rl.getLayoutParams().height = height;
									mRoot.findViewById(R.id.no_orders).setVisibility(View.VISIBLE);
									mRoot.findViewById(R.id.layout).setVisibility(View.GONE);
								}
							}
						}
					});
		} else {
			// The dialog's OK button finishes the hosting activity.
			DialogUtil.showErrorDialog(getActivity(), "No user logged in. Please log in.", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
		}
	}

	/**
	 * Binds the paging and detail-toggle buttons. setOnClickListener replaces any earlier
	 * listener, so calling this after each load adds no duplicate handlers.
	 */
	private void initViews(){

		mRoot.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clamped at the first order; a tap there does nothing.
				if(mPos>0){
					mPos=mPos-1;
					mUpdateListener.onUpdatePos(mPos);
					// Zeroing the timestamp and hiding the label stops a later failed reload from
					// showing an age that belongs to the load, not to the page now shown.
					mLastUpdatedTime = 0;
					mRoot.findViewById(R.id.order_last_updated).setVisibility(View.GONE);
					((TextView)mRoot.findViewById(R.id.order_number_current)).setText(String.format(getString(R.string.order_number),mPos+1,mCurrentOrdersList.size()));
					mOrder = mCurrentOrdersList.get(mPos);
					initScreen();
				}
			}
		});

		mRoot.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clamped at the last order, so mPos stays at most size - 1.
				if(mPos< mCurrentOrdersList.size()-1){
					mPos=mPos+1;
					mUpdateListener.onUpdatePos(mPos);
					mLastUpdatedTime = 0;
					mRoot.findViewById(R.id.order_last_updated).setVisibility(View.GONE);
					((TextView)mRoot.findViewById(R.id.order_number_current)).setText(String.format(getString(R.string.order_number),mPos+1,mCurrentOrdersList.size()));
					mOrder = mCurrentOrdersList.get(mPos);
					initScreen();
				}
			}
		});

		// Both detail buttons toggle between the order panel and the delivery panel.
		mRoot.findViewById(R.id.btn_left_detail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderDeliveryStatus();
			}
		});

		mRoot.findViewById(R.id.btn_right_detail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderDeliveryStatus();
			}
		});
	}

	/**
	 * Redraws everything that depends on mOrder. Each step reads the same order, so mOrder must be
	 * assigned first.
	 */
	private void initScreen(){
		initVenue();
		showOrderDetail();
		initializeItems();		
		initTotals();
		updateOrderStatusProgressBar();
	}

	/**
	 * Align view to the bottom of screen if the linear height is less than screen height
	 */
	@SuppressWarnings("deprecation")
	private void alignViewToBottomIfNeeded(){
		// getHeight() is 0 until the scroll view has been laid out, so only a call made after
		// layout gives a real gap.
		ScrollView scrollView = (ScrollView) mRoot.findViewById(R.id.scroll);

		// Height of the scroll view's single child, i.e. the full content height, not the visible
		// window.
		int scrollViewHeight = scrollView.getChildAt(0).getHeight();
		int height;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		}else{
			height = display.getHeight(); // deprecated
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRoot.findViewById(R.id.layout_current_order_switcher).getLayoutParams();
		// 12 scaled by xdpi over the default density of 160. Example: xdpi 320 gives round(12 * 2)
		// = 24 px.
		int marginTop = Math.round(12 * (getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		// Example: content 1500 px on a 1920 px display gives a top margin of 420 + 24 = 444 px,
		// pushing the switcher to the bottom. Taller content gets only the 24 px margin.
		if(scrollViewHeight<height) {
			params.setMargins(0, (height - scrollViewHeight) + marginTop, 0, 0);
		}else{
			params.setMargins(0, marginTop, 0, 0);
		}
		mRoot.findViewById(R.id.layout_current_order_switcher).setLayoutParams(params);
	}

	/**
	 * Decides the progress step. While order time plus wait time is still ahead of now, the order
	 * counts as preparing; otherwise the second step is marked done.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateOrderStatusProgressBar(){
		// The formatter carries the order's own time zone, set on the next line.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone(mOrder.getOrder_date_tz()));
		// Formats now in that zone and parses it back with the same formatter. The result is the
		// current instant, rounded down to whole seconds.
		String convertToGivenTimezone = df.format(new Date());
		Date currentDate = null;
		try {
			currentDate = df.parse(convertToGivenTimezone);
		} catch (Exception e) {
			Log.w("ERR", "Exception occured: "+e.getClass().getSimpleName(),e);
		}
		//===============check for delay and ontime ==================//
		if(mOrder.getDate()!=null){
			// Wait time is in minutes and is multiplied by 60000 to get millis. Example: placed
			// 12:00, wait 15, deadline 12:15.
			Date orderDateWithWaitTime = new Date(mOrder.getDate().getTime()+ mOrder.getWait_time()*60000);
			Log.d("", "******"+orderDateWithWaitTime+"  "+currentDate);
			Log.d("","******"+orderDateWithWaitTime.getTime()+"  "+currentDate.getTime());
			// Continuing the example: at 12:10 the deadline is ahead, so the order is preparing;
			// at 12:20 the second step shows done.
			if(orderDateWithWaitTime.getTime()> currentDate.getTime()){
				setOrderProgressBarLevel(true);
			}else{
				setOrderProgressBarLevel(false);
			}
		}         	
	}

	/**
	 * Each run reloads quietly, with no progress dialog and no error dialog, then reposts itself.
	 * The chain runs every 30 seconds until onPause removes it.
	 */
	private final Runnable refreshRunnable = new Runnable(){
        public void run(){
        	
        	// Setting isRefresh before the call keeps getCurrentOrders from opening the progress
        	// dialog.
        	CurrentOrdersFragment.this.isRefresh = true;
        	getCurrentOrders(false);
        	
        	// Reposts after starting the request without waiting for it to finish, so the timing
        	// does not depend on response time.
        	currentOrdersUpdateHandler.postDelayed(refreshRunnable, AUTO_REFRESH_DELAY_MILLIS);
    	}
	};
	
	/**
	 * Stops the reload chain and closes any open progress dialog, so neither keeps running after
	 * the fragment leaves the foreground.
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		// The handler is null if onResume never ran.
		if(currentOrdersUpdateHandler!=null) {
			currentOrdersUpdateHandler.removeCallbacks(refreshRunnable);
		}

		// Closes a dialog left open by a request still pending.
		if(mPg!=null && mPg.isShowing()){
			mPg.dismiss();
		}
	}
	
	////////////////////  Update Order Status Logic  /////////////////////
		
	private Drawable createShapeDrawableWithColorForTick(int color){
		// An oval filled with one color, used as the circle behind a tick. The size is 30
		// converted by AppUtil.getPxValue, for both width and height.
		GradientDrawable drawable = new GradientDrawable(); 
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setSize(AppUtil.getPxValue(30, getActivity()), AppUtil.getPxValue(30, getActivity()));
		drawable.setColor(color);
		
		return drawable;
	}
	
	/**
	 * Recolors the three-step bar. Preparing: step one active, steps two and three inactive,
	 * second label in black_status. Otherwise: steps one and two active with both lines active,
	 * and step three inactive.
	 */
	@SuppressWarnings("deprecation")
	private void setOrderProgressBarLevel(boolean isPreparing){
		// The getDrawable call that takes a theme is used from LOLLIPOP_MR1 up, and the older
		// overload below that.
		Drawable tickDrawable = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			tickDrawable  = getResources().getDrawable(R.drawable.tick, null);
		} else{
			tickDrawable = getResources().getDrawable(R.drawable.tick);
		}
		// One tinted drawable instance is set on all three image views. The circle behind each one
		// gives it the step color.
		tickDrawable.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarTickColor()));
		
    	((ImageView)mRoot.findViewById(R.id.first_image)).setImageDrawable(tickDrawable);
		((ImageView)mRoot.findViewById(R.id.second_image)).setImageDrawable(tickDrawable);
		((ImageView)mRoot.findViewById(R.id.third_image)).setImageDrawable(tickDrawable);
		
		// Each branch sets every label, line and circle, so a redraw fully replaces the previous
		// state.
		if(!isPreparing){
			((TextView)mRoot.findViewById(R.id.first_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			((TextView)mRoot.findViewById(R.id.second_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			((TextView)mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
			mRoot.findViewById(R.id.line01).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			mRoot.findViewById(R.id.line02).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			
			mRoot.findViewById(R.id.first_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));
			mRoot.findViewById(R.id.second_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));
			mRoot.findViewById(R.id.third_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive()));
		}else{
			
			((TextView)mRoot.findViewById(R.id.first_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			((TextView)mRoot.findViewById(R.id.second_status)).setTextColor(getResources().getColor(R.color.black_status));
			((TextView)mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
			mRoot.findViewById(R.id.line01).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());
			mRoot.findViewById(R.id.line02).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
			
			mRoot.findViewById(R.id.first_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));
			mRoot.findViewById(R.id.second_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive()));
			mRoot.findViewById(R.id.third_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive()));
		}
	}

	////////////////////////  total initialization  //////////////////////////////
	
	private void initTotals(){
		((TextView)mRoot.findViewById(R.id.subtotal)).setText("$"+String.format("%.2f", mOrder.getOrder_subtotal()));
		// Subtotal and grand total are always written. The tax, fee and tip rows appear only for
		// amounts above zero, so a zero or negative value hides its row. Amounts use %.2f, e.g.
		// 3.5 shows as "$3.50".
		if(mOrder.getOrder_tax()>0){
			mRoot.findViewById(R.id.tax_layout).setVisibility(View.VISIBLE);
			((TextView)mRoot.findViewById(R.id.tax)).setText("$"+String.format("%.2f", mOrder.getOrder_tax()));
			((TextView)mRoot.findViewById(R.id.label_tax)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			((TextView)mRoot.findViewById(R.id.tax)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		}else{
			mRoot.findViewById(R.id.tax_layout).setVisibility(View.GONE);
		}
		if(mOrder.getOrder_fee()>0){
			mRoot.findViewById(R.id.fee_layout).setVisibility(View.VISIBLE);
			((TextView)mRoot.findViewById(R.id.fee)).setText("$"+String.format("%.2f", mOrder.getOrder_fee()));
			((TextView)mRoot.findViewById(R.id.label_fee)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			((TextView)mRoot.findViewById(R.id.fee)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		}else{
			mRoot.findViewById(R.id.fee_layout).setVisibility(View.GONE);
		}
		if(mOrder.getOrder_tip()>0){
			mRoot.findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
			((TextView)mRoot.findViewById(R.id.tip)).setText("$"+String.format("%.2f", mOrder.getOrder_tip()));
			((TextView)mRoot.findViewById(R.id.label_tip)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			((TextView)mRoot.findViewById(R.id.tip)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		}else{
			mRoot.findViewById(R.id.tip_layout).setVisibility(View.GONE);
		}

		((TextView)mRoot.findViewById(R.id.label_subtotal)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		((TextView)mRoot.findViewById(R.id.subtotal)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		((TextView)mRoot.findViewById(R.id.label_grand_total)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		((TextView)mRoot.findViewById(R.id.grand_total)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
		((TextView)mRoot.findViewById(R.id.grand_total)).setText("$"+String.format("%.2f", mOrder.getOrder_total()));
	}
	
	/**
	 * Switches between the order-detail panel and the delivery-status panel based on which one is
	 * visible, and renames the header to match.
	 */
	private void showOrderDeliveryStatus(){
		LinearLayout layout_multiple_order_detail = (LinearLayout) mRoot.findViewById(R.id.layout_multiple_order_detail);
		if(layout_multiple_order_detail.getVisibility()==View.VISIBLE){
			mRoot.findViewById(R.id.layout_multiple_order_detail).setVisibility(View.GONE);
			mRoot.findViewById(R.id.layout_multiple_delivery_detail).setVisibility(View.VISIBLE);
			((TextView)mRoot.findViewById(R.id.label_order_info)).setText(getString(R.string.delivery_status));
		}else{
			mRoot.findViewById(R.id.layout_multiple_order_detail).setVisibility(View.VISIBLE);
			mRoot.findViewById(R.id.layout_multiple_delivery_detail).setVisibility(View.GONE);
			((TextView)mRoot.findViewById(R.id.label_order_info)).setText(getString(R.string.order_details));
		}
	}
	
	////////////////////////  order detail view initializations ///////////////
	
	private void showOrderDetail(){
		// Only the multiple-detail layout is used here; the single layout is hidden.
		mRoot.findViewById(R.id.layout_single_detail).setVisibility(View.GONE);
		mRoot.findViewById(R.id.layout_multiple_detail).setVisibility(View.VISIBLE);
		showCurrentOrderDetailsWithStatusInProcess();
	}

	/**
	 * Fills the confirmation code, order number, placed time and target time (placed plus wait
	 * minutes), and the seat when a level name exists.
	 */
	private void showCurrentOrderDetailsWithStatusInProcess(){
		((TextView) mRoot.findViewById(R.id.multiple_confirmation_code)).setText(mOrder.getConfirmation_code());
		((TextView) mRoot.findViewById(R.id.multiple_order_number)).setText(""+mOrder.getOrder_id());
		// The order date string is read as yyyy-MM-dd HH:mm:ss in the device's default zone.
		// Example: 14:05:00 with a 20-minute wait shows "02:05 PM" and "02:25 PM".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			//============order placed at================//
			Date date = format.parse(mOrder.getOrder_date());
			String order_at = DATE_FORMAT2.format(date);
			((TextView) mRoot.findViewById(R.id.multiple_order_placed)).setText(order_at);
			//============Target Delivery================//
			Date d1 = addMinutesToDate(date, mOrder.getWait_time());
			final String target_time = DATE_FORMAT2.format(d1);
			((TextView) mRoot.findViewById(R.id.multiple_target_delivery_time)).setText(target_time);
		} catch (Exception e) {
			Log.w("ERR", "Exception occured: "+e.getClass().getSimpleName(),e);
		} 

		// The seat row is hidden when the seat info is null or its level name is null or empty.
		if(mOrder.getSeat_info()!=null && mOrder.getSeat_info().getLevelName()!=null && mOrder.getSeat_info().getLevelName().length()>0){
			// Level and section are joined with no separator, then row and seat with slashes.
			// Level "L", section "101", row "A", seat "5" gives "L101/A/5".
			String seat = mOrder.getSeat_info().getLevelName()+mOrder.getSeat_info().getSectionName()+"/"+mOrder.getSeat_info().getRowName()+"/"+mOrder.getSeat_info().getSeatName();
			((TextView) mRoot.findViewById(R.id.multiple_seat)).setText(seat);
			mRoot.findViewById(R.id.multiple_seat).setVisibility(View.VISIBLE);
			mRoot.findViewById(R.id.label_multiple_seat).setVisibility(View.VISIBLE);
		}else{
			mRoot.findViewById(R.id.multiple_seat).setVisibility(View.GONE);
			mRoot.findViewById(R.id.label_multiple_seat).setVisibility(View.GONE);
		}
	
	}
	
	/**
	 * Fills the single-detail layout with the confirmation code, placed and target times, and the
	 * wait-time label. If the date cannot be parsed, the exception is logged and those three
	 * labels keep their earlier text.
	 */
	private void showCurrentOrderDetailsWithStatusPending(){
		((TextView) mRoot.findViewById(R.id.single_confirmation_code)).setText(mOrder.getConfirmation_code());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			//============order placed at================//
			Date date = format.parse(mOrder.getOrder_date());
			String order_at = DATE_FORMAT2.format(date);
			((TextView) mRoot.findViewById(R.id.single_order_placed)).setText(order_at);
			//============Target Delivery================//
			Date d1 = addMinutesToDate(date, mOrder.getWait_time());
			final String target_time = DATE_FORMAT2.format(d1);
			((TextView) mRoot.findViewById(R.id.single_target_delivery_time)).setText(target_time);
			//==============Wait Time==============//
			((TextView) mRoot.findViewById(R.id.label_single_wait_time)).setText(String.format(getString(R.string.wait_time), mOrder.getWait_time()));
		} catch (Exception e) {
			Log.w("ERR", "Exception occured: "+e.getClass().getSimpleName(),e);
		} 
	}
	
	
	/**
	 * Calendar arithmetic carries across hour and day boundaries, e.g. 23:50 plus 20 gives 00:10
	 * of the next day. A negative count moves back in time.
	 */
	private Date addMinutesToDate(Date d1, int minutes){
		Calendar cal = Calendar.getInstance();
		cal.setTime(d1);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}

	/**
	 * Rebuilds the item table from the merged rows of manageItemsAndMixerItems, one inflated row
	 * per wrapper.
	 */
	@SuppressLint("InflateParams")
	private void initializeItems(){
		LinearLayout itemLayout = (LinearLayout) mRoot.findViewById(R.id.layout_item_list);
		// Clears earlier rows so that paging or a reload does not append to the last order's
		// items.
		itemLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v ;
		// Merged rows, not raw cart lines: grouped items are joined and identical lines are
		// combined.
		ArrayList<WrapperCartItem> list = manageItemsAndMixerItems();
		for(int i=0;i<list.size();i++){
			v = inflater.inflate(R.layout.row_past_order_list_item, itemLayout,false);
			TextView additionalItemsTV = (TextView) v.findViewById(R.id.additional_items);
			
			((TextView)v.findViewById(R.id.item_count)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			additionalItemsTV.setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			((TextView)v.findViewById(R.id.item_cost)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
			((TextView)v.findViewById(R.id.item_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsRowItemTextColor());
			
			// Without an image URL, the blank icon is set as the background.
			if(list.get(i).item.item.image_url!=null && list.get(i).item.item.image_url.length()>0){
				MImageLoader.displayImage(mContext, list.get(i).item.item.image_url ,(ImageView)v.findViewById(R.id.item_image), R.drawable.icon_blank);
			}else{
				(v.findViewById(R.id.item_image)).setBackgroundResource(R.drawable.icon_blank);
			}
			((TextView)v.findViewById(R.id.item_count)).setText(list.get(i).item.getInCart()+"");
			((TextView)v.findViewById(R.id.item_name)).setText(list.get(i).item.item.getName());
			// null means no add-ons, and the add-on line is then hidden.
			String additionals = getAdditionalString(list.get(i).item);
			if(additionals!=null){
				additionalItemsTV.setVisibility(View.VISIBLE);
				additionalItemsTV.setText(additionals);
			}else{
				additionalItemsTV.setVisibility(View.GONE);
			}
			((TextView)v.findViewById(R.id.item_cost)).setText("$"+String.format("%.2f",getCost(list.get(i).item,list.get(i).item.item.getCost())*list.get(i).item.getInCart()));
			// Row cost is the unit cost from getCost times the in-cart count. Example: 5.00 plus
			// add-ons 1.00 and 0.50, times 2, gives "$13.00".
			itemLayout.addView(v);
		}
	}

	/**
	 * Unit price of a cart line. The base cost is added to the sum of the selected add-on costs.
	 * With add_price_override equal to 1 and at least one add-on, the base is dropped and only the
	 * add-ons count.
	 */
	private double getCost(ItemCart item, double cost){
		// Example: base 5.00, add-ons 1.00 and 0.50. With override 1 the result is 1.50 instead of
		// 6.50.
		if(item.item.getAdd_price_override()==1 && item.selectedAdditionalItem!=null && item.selectedAdditionalItem.size()>0){
			cost = 0;
		}
		if(item.selectedAdditionalItem!=null && item.selectedAdditionalItem.size()>0){
			for(int i=0;i<item.selectedAdditionalItem.size();i++){
				cost = cost +(item.selectedAdditionalItem.get(i).getCost());
			}
		}
		return cost;
	}

	/**
	 * Joins add-on names with ", " behind "with", e.g. "Ice" and "Lime" give "with Ice, Lime". A
	 * null or empty list gives null.
	 */
	private String getAdditionalString(ItemCart cartItem){
		StringBuilder builder = new StringBuilder();
		String addItemStr = null;
		if(cartItem.selectedAdditionalItem!=null && cartItem.selectedAdditionalItem.size()>0){
			for(int i=0;i< cartItem.selectedAdditionalItem.size();i++){
				AdditionalItem item = cartItem.selectedAdditionalItem.get(i);
				builder.append(item.getName());
				if(i< cartItem.selectedAdditionalItem.size()-1){
					builder.append(", ");
				}
			}
			addItemStr = builder.toString();
		}
		// Returns null rather than an empty string, so the caller can hide the view.
		return addItemStr!=null?"with "+addItemStr:null;
	}
	
	/**
	 * Response handler for the orders request that holds the fragment through a WeakReference. A
	 * pending request then does not keep the fragment alive, and the handler does nothing once the
	 * fragment is collected or hidden.
	 */
	private static class OrdersListCallback extends RestCallback<ArrayList<Order>> {

		/**
		 * Cleared once the fragment is garbage-collected; both callbacks check for that before
		 * touching any view.
		 */
		private final WeakReference<CurrentOrdersFragment> reference;

		private final boolean showErrorDialog;

		/**
		 * showErrorDialog has the same meaning as in getCurrentOrders and is passed on again on
		 * retry.
		 */
		private OrdersListCallback(CurrentOrdersFragment fragmentInstance, boolean showErrorDialog) {
			this.reference = new WeakReference<>(fragmentInstance);
			this.showErrorDialog = showErrorDialog;
		}

		/**
		 * Same steps as the inline failure handler: close the dialog, stop the spinner, refresh
		 * the "last updated" age and offer a retry.
		 */
		@Override
		public void failure(String restErrors, boolean networkError){
			final CurrentOrdersFragment fragment = reference.get();
			// Returning early here also leaves the progress dialog as it is.
			if(fragment == null || !fragment.isVisible()) {
				return;
			}
			
			if(fragment.mPg!=null && fragment.mPg.isShowing()){
				fragment.mPg.dismiss();
			}
			if(fragment.isRefresh){
				fragment.isRefresh = false;
				fragment.mSwipeRefreshLayout.setRefreshing(false);
			}
			
			// Integer minutes since the last success: 1 takes the singular wording, 2 or more the
			// count, and 0 "a moment ago".
			if(fragment.mLastUpdatedTime>0){
				long interval = (((new Date()).getTime() - fragment.mLastUpdatedTime));
				int intervalInMinutes = (int) interval/(1000*60);
				if(intervalInMinutes == 1){
					((TextView)fragment.mRoot.findViewById(R.id.order_last_updated)).setText("Last updated 1 minute ago - Pull down to refresh");
				}else if(intervalInMinutes>=1){
					((TextView)fragment.mRoot.findViewById(R.id.order_last_updated)).setText(String.format("Last updated %s minutes ago - Pull down to refresh",intervalInMinutes));
				}else{
					((TextView)fragment.mRoot.findViewById(R.id.order_last_updated)).setText("Last updated a moment ago - Pull down to refresh");
				}
			}
			// OK calls getCurrentOrders again with the same flag.
			if(showErrorDialog){
				AppUtil.showErrorDialog("Error", fragment.mContext, new AppUtil.DialogListener() {
					@Override
					public void onOkClick() {
						fragment.getCurrentOrders(showErrorDialog);
					}

					@Override
					public void onCancelClick() {
					}
				});
			}
		}

		/**
		 * Unlike the inline handler, this one redraws only when the chosen order differs from
		 * mOrder, so a reload that returns the same data leaves the views as they are.
		 */
		@Override
		public void success(ArrayList<Order> currentOrders, Response<ArrayList<Order>> response) {
			final CurrentOrdersFragment fragment = this.reference.get();
			// A collected or hidden fragment means the response is dropped entirely, with no state
			// updated.
			if(fragment == null || !fragment.isVisible()){
				return;
			}
			
			if(fragment.mPg!=null && fragment.mPg.isShowing()){
				fragment.mPg.dismiss();
			}
			boolean localISRefresh = false;
			// The spinner stops here only for refreshes; for a normal load, mSize takes the new
			// size so the position check below matches.
			if(fragment.isRefresh){
				localISRefresh = true;
				fragment.isRefresh = false;
				fragment.mSwipeRefreshLayout.setRefreshing(false);
			}else{
				// A normal load resets the size baseline, so the index check below keeps mPos.
				fragment.mSize = currentOrders.size();
			}
			if(currentOrders !=null && currentOrders.size()>0){
				fragment.mCurrentOrdersList = currentOrders;
				fragment.mLastUpdatedTime = (new Date()).getTime();
				fragment.mUpdateListener.onUpdateCurrentOrderList(fragment.mCurrentOrdersList);
				
				fragment.mRoot.findViewById(R.id.no_orders).setVisibility(View.GONE);
				fragment.mRoot.findViewById(R.id.layout).setVisibility(View.VISIBLE);

				RelativeLayout rl = (RelativeLayout) fragment.mRoot.findViewById(R.id.scroll_relative);
				rl.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				Order currentOrder;
				// Equal size takes the order at mPos; otherwise the first order is chosen.
				if(fragment.mSize==currentOrders.size()){
					currentOrder = currentOrders.get(fragment.mPos);
					if(localISRefresh){
						fragment.mRoot.findViewById(R.id.order_last_updated).setVisibility(View.VISIBLE);
						((TextView)fragment.mRoot.findViewById(R.id.order_last_updated)).setText("Last updated a moment ago - Pull down to refresh");
					}
				}else {
					currentOrder = currentOrders.get(0);
				}

				fragment.initHashMap();
				// Redraw happens when no order was shown yet or Order.equals reports a different
				// one. The venue map above is rebuilt either way.
				if(fragment.mOrder==null||
						(fragment.mOrder!=null && !fragment.mOrder.equals(currentOrder))){
					fragment.mOrder = currentOrder;
					((TextView)fragment.mRoot.findViewById(R.id.order_number_current)).setText(String.format(fragment.mContext.getResources().getString(R.string.order_number),fragment.mPos+1,currentOrders.size()));
					fragment.initViews();
					fragment.initScreen();
				} 
			}else{
				// No orders: the scroll area is set to the screen height minus 100 px and the
				// empty view replaces the order layout, as in the inline handler.
				DisplayMetrics metrics = new DisplayMetrics();
				fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int height = metrics.heightPixels-100;
				RelativeLayout rl = (RelativeLayout) fragment.mRoot.findViewById(R.id.scroll_relative);
				rl.getLayoutParams().height = height;
				fragment.mRoot.findViewById(R.id.no_orders).setVisibility(View.VISIBLE);
				fragment.mRoot.findViewById(R.id.layout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One displayed row, built from one or more cart lines.
	 */
	public static class WrapperCartItem
	{
		/**
		 * Either a fresh ItemCart for the row or the merged group; its in-cart count and cost
		 * drive the row.
		 */
		public ItemCart item;
		/**
		 * Number of cart lines folded into this row; it starts at 1 and grows in the ungrouped
		 * merge.
		 */
		public int quantity;

		public WrapperCartItem(){}

		public WrapperCartItem(ItemCart item, int count) {
			this.item = item;
			quantity = count;
		}
	}
	
	/**
	 * Folds the order's cart lines into rows. Lines with a group id other than -1 merge into the
	 * first row with the same group id, joining names and summing costs. Other lines merge only
	 * with a row of the same item id whose add-on ids match in count and order.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<WrapperCartItem> manageItemsAndMixerItems(){
		ArrayList<WrapperCartItem> wrapper_items = new ArrayList<WrapperCartItem>();
		List<ItemCart> items = mOrder.getCart();
		for(int i = 0;i<items.size();i++)
		{
			// A null group id or -1 means the line is not part of a group.
			if(items.get(i).item.getGroup_id()!=null && items.get(i).item.getGroup_id()!=-1){
				boolean isAdded = false;
				// Searches earlier rows for the same group id; the first match takes the line.
				for(int j=0;j<wrapper_items.size();j++){
					if(wrapper_items.get(j).item.item.getGroup_id()!=null && items.get(i).item.getGroup_id()!=null){
						if(wrapper_items.get(j).item.item.getGroup_id().equals(items.get(i).item.getGroup_id())){
							// Costs are summed through BigDecimal, so 6.00 and 2.00 give exactly
							// 8.00 before converting back to double.
							final BigDecimal cost_decimal_1 = Money.asBigDecimal(wrapper_items.get(j).item.item.getCost());
							final BigDecimal cost_decimal_2 = Money.asBigDecimal(items.get(i).item.getCost());
							final BigDecimal sum = Money.getSum(cost_decimal_1, cost_decimal_2);

							// Example: "Rum" at 6.00 and "Cola" at 2.00 become one row, "Rum and
							// Cola" at 8.00. The merged row keeps the first line's in-cart count.
							wrapper_items.get(j).item.item.setName(wrapper_items.get(j).item.item.getName() + " and " + items.get(i).item.getName());
							wrapper_items.get(j).item.item.setCost(sum.doubleValue());
							// When either list is null, the wrapper's add-on list is replaced by
							// a copy of the incoming one.
							if(items.get(i).selectedAdditionalItem!=null && wrapper_items.get(j).item.selectedAdditionalItem!=null){
								for(int k = 0;k<items.get(i).selectedAdditionalItem.size();k++){
									wrapper_items.get(j).item.selectedAdditionalItem.add(items.get(i).selectedAdditionalItem.get(k));
								}
							}else{
								wrapper_items.get(j).item.selectedAdditionalItem = items.get(i).selectedAdditionalItem == null ? null : new ArrayList<AdditionalItem>(items.get(i).selectedAdditionalItem);
							}
							isAdded = true;
							break;
						}
					}
				}
				if (!isAdded) {
					WrapperCartItem w = new WrapperCartItem();
					ItemCart original = items.get(i);
					// A new wrapper starts at quantity 1. The row shows the in-cart count carried
					// in the ItemCart. It gets its own copies of the item and add-on list, which the
					// merge above changes; the order's own stay intact for the next drawing.
					w.item = new ItemCart(AppUtil.copyOfItem(original.item), original.getInCart(), original.selectedAdditionalItem == null ? null : new ArrayList<AdditionalItem>(original.selectedAdditionalItem), null, null);
					w.quantity = 1;
					wrapper_items.add(w);
				}
			}else{
				// Ungrouped lines also get compared against every row, grouped ones included, by
				// item id.
				boolean isAdded = false;
				for(int j=0;j<wrapper_items.size();j++){
					// The ids are compared with ==.
					if(wrapper_items.get(j).item.item.getId() == items.get(i).item.getId())
					{
						boolean not_match = false;
						//======Check for Same Additional Size and for same order and compare if same===============//
						if(items.get(i).selectedAdditionalItem!=null && wrapper_items.get(j).item.selectedAdditionalItem!=null)
						{
							// If either add-on list is null, the lines never merge and each gets
							// its own row.
							if(wrapper_items.get(j).item.selectedAdditionalItem.size() != items.get(i).selectedAdditionalItem.size()){
								not_match = true;
							}else{
								for(int k = 0;k<wrapper_items.get(j).item.selectedAdditionalItem.size();k++){
									// Order matters: add-on ids [3, 4] and [4, 3] do not match, so
									// they stay two rows.
									if(wrapper_items.get(j).item.selectedAdditionalItem.get(k).getId() != items.get(i).selectedAdditionalItem.get(k).getId()){
										not_match = true;
									}
								}
							}
							//=== same item with the same additional items: increase the quantity =========//
							if(!not_match){
								// The row's count and cost come from its ItemCart, so the line's
								// in-cart count is added to it.
								wrapper_items.get(j).quantity++;
								wrapper_items.get(j).item.setInCart(wrapper_items.get(j).item.getInCart() + items.get(i).getInCart());
								isAdded = true;
								break;
							}
						}
					}	
				}
				// No match found, so this line starts a new row.
				if (!isAdded) {
					WrapperCartItem w = new WrapperCartItem();
					ItemCart original = items.get(i);
					// Unlike the grouped branch, the original item and add-on list go into the new
					// ItemCart uncopied; only the in-cart count is changed later, on this new
					// ItemCart.
					w.item = new ItemCart(original.item, original.getInCart(), original.selectedAdditionalItem, null, null);
					w.quantity = 1;
					wrapper_items.add(w);
				}
			}
		}
		return wrapper_items;
	}
}
