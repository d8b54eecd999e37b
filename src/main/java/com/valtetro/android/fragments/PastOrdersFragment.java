/*
 * Shows the user's past orders, taken from the fragment arguments or fetched for the last 120
 * days, as cards grouped by venue. The list is sorted newest first, and each venue's image URL and
 * name are cached in mVenueInfoMap. initScreen then walks the list once: a change of venue between
 * neighbouring orders starts a new card, a change of placed-at value inside a card adds a date
 * line, and each order adds one row. Pull-to-refresh fetches the list again. A successful fetch
 * reports the new list through UpdateListener, and tapping a row passes the sorted list and that
 * row's index to ShowPastOrderDetailListener.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Response;

/**
 * Show user's past orders
 *
 */
public class PastOrdersFragment extends Fragment {
	private View mRoot;
	private ArrayList<Order> mPastOrderList;
	private Context mContext;
	private Venue mStadium;
	private Dialog mPg;
	/**
	 * Set only by pull-to-refresh. While true, no progress dialog is shown, and both REST
	 * callbacks reset it and stop the swipe spinner.
	 */
	private boolean isRefresh = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set only when the hosting activity implements the interface; otherwise it stays null.
	 */
	private CurrentOrdersFragment.UpdateListener mUpdateListener;
	private ShowPastOrderDetailListener mShowPastOrderListener;
	/**
	 * Maps a venue id to one string of the form "imageUrl,name", which addView splits back into
	 * its two parts.
	 */
	private HashMap<Long,String> mVenueInfoMap;
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.past_orders_fragment, container,
				false);
		mContext = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			mStadium = args.getParcelable("stadium");
			mPastOrderList = args
					.getParcelableArrayList("past_order_list");
		}
		if (getActivity() instanceof CurrentOrdersFragment.UpdateListener) {
			mUpdateListener = (CurrentOrdersFragment.UpdateListener) getActivity();
		}
		if(getActivity() instanceof ShowPastOrderDetailListener) {
			mShowPastOrderListener = (ShowPastOrderDetailListener) getActivity();
		}
		mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot
				.findViewById(R.id.rootView);
		mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN,
				Color.BLUE, Color.CYAN);
		// Orders passed in the arguments are drawn straight away with no network call; otherwise
		// the list is fetched from the server.
		if (mPastOrderList != null) {
			mVenueInfoMap = new HashMap<Long, String>();
			this.initHashMap();
			initScreen();
		} else {
			getPastOrders();
		}

		// isRefresh is set before the fetch so the swipe spinner takes the place of the modal
		// progress dialog.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				isRefresh = true;
				getPastOrders();
			}
		});
		return mRoot;
	}

	/**
	 * get user past orders from server
	 */
	private void getPastOrders() {
		User user = new User(mContext);
		// The cutoff is today minus 120 days, formatted as yyyy-MM-dd with Locale.US so the digits
		// stay ASCII whatever the device locale is.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -120);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateBefore120days = s.format(new Date(cal.getTimeInMillis()));

		if (!isRefresh)
			mPg = ProgressDialog.show(mContext, getString(R.string.loading));
		// This stays null when no stadium argument was given, and it is passed to the request as
		// null.
		String venue_id = null;
		if (mStadium != null)
			venue_id = String.valueOf(mStadium.getId());
		// Requests orders of kind "past" for this user and optional venue, placed after the
		// cutoff, authenticated with the session API token. Either callback below handles the
		// result.
		RestClient
				.getUserApi(mContext)
				.getCurrentOrders(
						String.valueOf(user.getId()),
						venue_id,
						"past",
						dateBefore120days,
						ObmevexSession.getInstance(getActivity())
								.getObmevexSettings().getAPIToken()).enqueue(new RestCallback<ArrayList<Order>>() {

									@Override
									public void failure(
											String restErrors,
											boolean networkError) {
										// The dialog may not exist on the refresh path, so it is
										// dismissed only if it is present and showing.
										if (mPg != null && mPg.isShowing())
											mPg.dismiss();
										if (isRefresh) {
											isRefresh = false;
											mSwipeRefreshLayout
													.setRefreshing(false);
										}
										// Pressing OK runs the same fetch again. Because isRefresh
										// has already been reset, the retry shows the progress
										// dialog.
										AppUtil.showErrorDialog(
												"Error",
												mContext,
												new AppUtil.DialogListener() {

													@Override
													public void onOkClick() {
														getPastOrders();
													}

													@Override
													public void onCancelClick() {
													}
												});
									}

									@Override
									public void success(
											final ArrayList<Order> pastOrders,
											final Response<ArrayList<Order>> response) {
										if (mPg != null && mPg.isShowing())
											mPg.dismiss();
										if (isRefresh) {
											isRefresh = false;
											mSwipeRefreshLayout
													.setRefreshing(false);
										}
										// A non-empty result replaces the list, rebuilds the venue
										// map, reports the list to the activity and redraws. A
										// null or empty result hides the list and shows no_orders
										// while keeping the previous mPastOrderList.
										if (pastOrders != null
												&& pastOrders.size() > 0) {
											mRoot.findViewById(R.id.no_orders)
													.setVisibility(View.GONE);
											mRoot.findViewById(R.id.rootView)
													.setVisibility(
															View.VISIBLE);
											mPastOrderList = pastOrders;
											mVenueInfoMap = new HashMap<Long, String>();
											initHashMap();
											mUpdateListener
													.onUpdatePastOrderList(mPastOrderList);
											initScreen();
										} else {
											mRoot.findViewById(R.id.rootView)
													.setVisibility(View.GONE);
											mRoot.findViewById(R.id.no_orders)
													.setVisibility(
															View.VISIBLE);
										}
									}
								});
	}

	/**
	 * get all info about past order list like stadium name, images
	 */
	private void initHashMap() {
		// Only the first order seen for each venue id supplies that venue's image URL and name.
		// The two values are joined with a comma.
		mVenueInfoMap = new HashMap<Long, String>();
		for (int i = 0; i < mPastOrderList.size(); i++) {
			if (!mVenueInfoMap.containsKey(mPastOrderList.get(i)
					.getVenue().getVenue_id())) {
				mVenueInfoMap
						.put(mPastOrderList.get(i).getVenue()
								.getVenue_id(), mPastOrderList.get(i)
								.getVenue().getImageUrl()
								+ ","
								+ mPastOrderList.get(i).getVenue().getName());
			}
		}
	}

	/**
	 * show orders on screen
	 */
	private void initScreen() {
		// Sort on the basis most recent order
		Collections.sort(mPastOrderList, new Comparator<Order>() {

			@Override
			public int compare(Order o1, Order o2) {
				// This comparison sorts oldest first, and the reverse call below turns the list
				// newest first. The list is sorted in place, so the indexes given to the detail
				// listener match the order on screen.
				return o1.getDate().compareTo(o2.getDate());
			}
		});

		Collections.reverse(mPastOrderList);
		LinearLayout pastOrderLayout = (LinearLayout) mRoot
				.findViewById(R.id.past_order_layout);
		// Clearing the layout makes a refresh replace the cards instead of adding a second set.
		pastOrderLayout.removeAllViews();
		pastOrderLayout.setBackgroundColor(ObmevexSession.getInstance(getActivity()).getColorConfigurator().getPastOrder().getPastOrderListBackgroundColor());
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// lastLinear is the row container of the current card, and lastOrder is the previous order
		// drawn. For example, sorted orders A and B (venue 1, same placed-at), C (venue 1,
		// different placed-at) and D (venue 2) give one card holding A, B, then a date line and C,
		// followed by a second card holding D.
		LinearLayout lastLinear = null;
		Order lastOrder = null;
		for (int i = 0; i < mPastOrderList.size(); i++) {
			if (lastOrder == null) {
				lastOrder = mPastOrderList.get(i);
				// This is the order's index in the sorted list, which the detail listener
				// receives.
				final int selectedPosition = i;
				View view = inflater.inflate(R.layout.row_past_order_item,
						pastOrderLayout, false);
				lastLinear = (LinearLayout) view
						.findViewById(R.id.orders_layout);
				lastLinear.removeAllViews();
				addView(lastOrder, view, lastLinear, inflater, selectedPosition);
				// The divider is hidden only on a card that is started by the final order.
				if(i == mPastOrderList.size() - 1)
					view.findViewById(R.id.divider).setVisibility(View.GONE);
				pastOrderLayout.addView(view);
			} else if (mPastOrderList.get(i).getVenue()
					.getVenue_id() == lastOrder.getVenue().getVenue_id()) {
				// Orders in the same card whose placed-at strings are equal share one date
				// heading, so only a row is added.
				if (mPastOrderList.get(i).getOrderPlacedAt()
						.equals(lastOrder.getOrderPlacedAt())) {
					lastOrder = mPastOrderList.get(i);
					addRowPastOrders(lastLinear, lastOrder, inflater, i);
				} else {
					lastOrder = mPastOrderList.get(i);
					// A new placed-at value inside the same venue card gets its own date line
					// before its row.
					View t = inflater.inflate(R.layout.row_text, lastLinear,
							false);
					((TextView) t.findViewById(R.id.date))
							.setText(lastOrder.getOrderPlacedAt());
					((TextView) t.findViewById(R.id.date)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder().getPastOrderListRowDateColor());
					lastLinear.addView(t);
					addRowPastOrders(lastLinear, lastOrder, inflater, i);
				}
			} else {
				// A different venue from the previous order starts a new card, the same way as the
				// first order does.
				lastOrder = mPastOrderList.get(i);
				View view = inflater.inflate(R.layout.row_past_order_item,
						pastOrderLayout, false);
				lastLinear = (LinearLayout) view
						.findViewById(R.id.orders_layout);
				lastLinear.removeAllViews();
				addView(lastOrder, view, lastLinear, inflater, i);
				if(i == mPastOrderList.size() - 1)
					view.findViewById(R.id.divider).setVisibility(View.GONE);
				pastOrderLayout.addView(view);
			}
		}
	}

	/**
	 * add stadium info on screen
	 * @param lastOrder last order of user
	 * @param view view 
	 * @param lastLinear linear layout to show
	 * @param inflater inflate the views
	 * @param selectedPosition event position in list
	 */
	private void addView(Order lastOrder, View view, LinearLayout lastLinear,
			LayoutInflater inflater, int selectedPosition) {
		// Split only at the first comma so an empty or comma-containing name still yields two parts
		String[] s = mVenueInfoMap.get(lastOrder.getVenue()
				.getVenue_id()).split(",", 2);
		// Map values always contain the comma added in initHashMap, so the split yields two parts.
		String image_url = s[0];
		String name = s[1];
		// An empty URL is passed as null, so the loader shows the event_stub placeholder.
		if (image_url != null && image_url.length() > 0) {
			MImageLoader.displayImage(mContext, image_url,
					(ImageView) view.findViewById(R.id.venue_image),
					R.drawable.event_stub);
		} else {
			MImageLoader.displayImage(mContext, null,
					(ImageView) view.findViewById(R.id.venue_image),
					R.drawable.event_stub);
		}
		((TextView)view.findViewById(R.id.venue_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListVenueAndDateTitleColor());
		((TextView)view.findViewById(R.id.top_order_date)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder()
                .getPastOrderListRowDateColor());
		// A blank name leaves whatever text the layout already holds.
		if (name != null && name.length() > 0) {
			((TextView) view.findViewById(R.id.venue_name))
					.setText(name);
		}
		
		((TextView) view.findViewById(R.id.top_order_date))
				.setText(lastOrder.getOrderPlacedAt());
		// The card's first order gets its row here. Its date already appears in top_order_date, so
		// no separate date line is added.
		addRowPastOrders(lastLinear, lastOrder, inflater, selectedPosition);
	}

	/**
	 * add orders row of same date for same stadium 
	 * @param lastLinear linear layout to add views
	 * @param lastOrder lastOrder of user
	 * @param inflater inflater to inflate views
	 * @param selectedPosition event position from list 
	 */
	private void addRowPastOrders(LinearLayout lastLinear, Order lastOrder,
			LayoutInflater inflater, final int selectedPosition) {
		// Each order becomes one row: time, cost, then either the item names or a refunded label.
		View n = inflater
				.inflate(R.layout.row_past_orders, lastLinear, false);
		((TextView)n.findViewById(R.id.time)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder().getPastOrderListRowDateColor());
		((TextView)n.findViewById(R.id.refunded)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder().getPastOrderListRowRefundTitleColor());
		((TextView)n.findViewById(R.id.item_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder().getPastOrderListRowItemColor());
		((TextView)n.findViewById(R.id.cost)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getPastOrder().getPastOrderListRowPriceColor());
		((TextView) n.findViewById(R.id.time)).setText(
				lastOrder.getTime());
		((TextView) n.findViewById(R.id.cost)).setText("$"
				+ String.format("%.2f", lastOrder.getOrder_total()));
		// The comparison is case-sensitive, and a status of exactly "REFUNDED" replaces the item
		// names with the refunded label.
		if (lastOrder.getOrder_status().equals(
				"REFUNDED")) {
			n.findViewById(R.id.refunded).setVisibility(
					View.VISIBLE);
			n.findViewById(R.id.item_name).setVisibility(
					View.GONE);
		} else {
			n.findViewById(R.id.refunded).setVisibility(
					View.GONE);
			n.findViewById(R.id.item_name).setVisibility(
					View.VISIBLE);
		}
		((TextView) n.findViewById(R.id.item_name))
				.setText(""
						+ buildName(lastOrder));
		
		n.findViewById(R.id.list_item_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The whole sorted list is passed, together with this order's index in it.
				mShowPastOrderListener.onShowPastOrderDetail(mPastOrderList, selectedPosition);
			}
		});
		lastLinear.addView(n);
	}

	/**
	 * build name of items from order
	 * @param lastOrder last order of user
	 * @return string name
	 */
	private String buildName(Order lastOrder) {
		// Item names are joined with ", ". For example, a cart of "Beer" and "Nachos" gives "Beer,
		// Nachos", and an empty cart gives an empty string.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lastOrder.getCart().size(); i++) {
			builder.append(lastOrder.getCart().get(i).item.getName());
			if (i < lastOrder.getCart().size() - 1)
				builder.append(", ");
		}
		return builder.toString();
	}
	
	/**
	 * interface for sending the list to activity
	 *
	 */
	public interface ShowPastOrderDetailListener {
		/**
		 * Receives the same list that initScreen sorted, so selectedPosition indexes the order the
		 * user tapped.
		 */
		void onShowPastOrderDetail(ArrayList<Order> pastOrderList, int selectedPosition);
	}
}
