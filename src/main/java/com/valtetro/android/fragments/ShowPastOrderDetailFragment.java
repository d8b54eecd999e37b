/*
 * Shows the full details of one past order, taken from a list and start position passed in the
 * fragment arguments, and lets the user step left and right through the other past orders of the
 * same venue. onCreateView filters the list down to that venue and turns the start position into
 * an index within the filtered list. It then wires the buttons and draws the screen. Each step
 * re-runs initScreen, which redraws the venue image, times, item rows, totals and status steps
 * from the shared fields mOrder and mPos. Item rows are built by merging cart entries, either by
 * group id or by matching item and add-ons, into WrapperCartItem rows.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Order;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShowPastOrderDetailFragment extends Fragment {

    /**
     * Full list from the arguments; it is read only in onCreateView.
     */
    private ArrayList<Order> mAllPastOrderList;
    private View mRoot;
    private Order mOrder;
    private Context mContext;
    /**
     * First holds the index into mAllPastOrderList from the arguments, then is reassigned to the
     * index of the same order within mPastOrdersListForSelectedVenue, which the navigation buttons
     * move along.
     */
    private int mPos = 0;
    /**
     * Orders whose venue id equals that of the starting order, kept in their original relative
     * order; this is the list the arrows page through.
     */
    private ArrayList<Order> mPastOrdersListForSelectedVenue;
    /**
     * Venue id to venue image URL, filled by initHashMap and read by initVenue.
     */
    private HashMap<Long, String> mVenueInfoMap;
    /**
     * Pattern used to parse the order date string before it is reformatted for display.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 12-hour clock display, for example "06:40 PM"; one instance is reused by both detail
     * methods.
     */
    private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("hh:mm aa");


    /**
     * Colors are applied before the data check, so an empty screen is styled too. Order content
     * and button listeners are set only when the argument list is non-empty; otherwise the
     * no_orders view is left as the layout defines it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.past_orders_detail_fragment, container, false);
        mContext = getActivity();
        mPastOrdersListForSelectedVenue = new ArrayList<>();
        Bundle args = getArguments();
        // Without arguments the list stays null and mPos stays 0, which sends control past the
        // whole data branch.
        if(args != null) {
            mAllPastOrderList = args.getParcelableArrayList("past_order_list");
            mPos = args.getInt("pos");
        }
        setViewColorsFromColorConfigurator();
        if (mAllPastOrderList != null && mAllPastOrderList.size() > 0) {
            mVenueInfoMap = new HashMap<>();
            // The "pos" argument must be a valid index into the full list, or get throws
            // IndexOutOfBoundsException.
            mOrder = mAllPastOrderList.get(mPos);
            mRoot.findViewById(R.id.no_orders).setVisibility(View.GONE);
            // Keeps every order with the same venue id as the chosen one; for example, full list
            // [A(venue 1), B(venue 2), C(venue 1)] with pos 2 picks C and yields [A, C].
            for (int i = 0; i < mAllPastOrderList.size(); i++) {
                if (mOrder.getVenue().getVenue_id() == mAllPastOrderList.get(i).getVenue().getVenue_id()) {
                    mPastOrdersListForSelectedVenue.add(mAllPastOrderList.get(i));
                }
            }
            // Remaps the position by order id: in the example C sits at index 1, so mPos becomes 1
            // and the label shows 2 of 2. The break means that if an order id appears twice, the
            // first match wins.
            for (int i = 0; i < mPastOrdersListForSelectedVenue.size(); i++) {
                if (mOrder.getOrder_id() == mPastOrdersListForSelectedVenue.get(i).getOrder_id()) {
                    mPos = i;
                    break;
                }
            }

            ((TextView) mRoot.findViewById(R.id.order_number)).setText(String.format(getString(R.string.order_number), (mPos + 1), mPastOrdersListForSelectedVenue.size()));

            // Must run before initScreen, because initVenue reads the map.
            initHashMap();

            initViews();

            initScreen();
        }
        return mRoot;
    }

    /**
     * Builds a fresh filled oval of the given color, 30 units converted to pixels by
     * AppUtil.getPxValue on each side, used as the circle behind a status tick.
     */
    private android.graphics.drawable.Drawable createShapeDrawableWithColorForTick(int color)
    {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();

        drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);

        drawable.setSize(AppUtil.getPxValue(30,getActivity()), AppUtil.getPxValue(30,getActivity()));

        drawable.setColor(color);

        return drawable;

    }

    /**
     * Sets the starting colors: first step active, third step inactive, first connector active,
     * with title and table backgrounds taken from the session's color configuration.
     * initOrderStatus later recolors the steps for each order shown.
     */
    private void setViewColorsFromColorConfigurator()
    {
        //Past Order Detail
        ((TextView) mRoot.findViewById(R.id.first_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

        ((TextView) mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());

        mRoot.findViewById(R.id.line01).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

        ((TextView) mRoot.findViewById(R.id.order_number)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsOrderSelectorTitleTextColor());

        mRoot.findViewById(R.id.table_layout).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsTableBackgroundColor());

        mRoot.findViewById(R.id.current_orders_status).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsTableBackgroundColor());
    }

    /**
     * Only the first URL seen for a venue id is stored; later orders of the same venue do not
     * overwrite it.
     */
    private void initHashMap() {
        mVenueInfoMap = new HashMap<>();
        for (int i = 0; i < mPastOrdersListForSelectedVenue.size(); i++) {
            if (!mVenueInfoMap.containsKey(mPastOrdersListForSelectedVenue.get(i).getVenue().getVenue_id())) {
                mVenueInfoMap.put(mPastOrdersListForSelectedVenue.get(i).getVenue().getVenue_id(), mPastOrdersListForSelectedVenue.get(i).getVenue().getImageUrl());
            }
        }
    }

    /**
     * Looks up the current order's venue image. An empty or null URL is passed on as null, so the
     * loader gets no URL and only the event_stub placeholder. If the venue id is not in the map,
     * the image view is left untouched.
     */
    private void initVenue() {
        if (mVenueInfoMap != null && mVenueInfoMap.containsKey(mPastOrdersListForSelectedVenue.get(mPos).getVenue().getVenue_id())) {
            String url = mVenueInfoMap.get(mPastOrdersListForSelectedVenue.get(mPos).getVenue().getVenue_id());
            if (url != null && url.length() > 0) {
                MImageLoader.displayImage(mContext, url, (ImageView) (mRoot.findViewById(R.id.venue_image)),
                        R.drawable.event_stub);
            } else {
                MImageLoader.displayImage(mContext, null, ((ImageView) mRoot.findViewById(R.id.venue_image))
                        , R.drawable.event_stub);
            }
        }
    }

    /**
     * The arrow listeners clamp at both ends: left does nothing at index 0 and right does nothing
     * at the last index. Otherwise each moves mPos, updates the "n of total" label, sets mOrder
     * and redraws everything.
     */
    private void initViews() {
        mRoot.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPos > 0) {
                    mPos = mPos - 1;
                    ((TextView) mRoot.findViewById(R.id.order_number)).setText(String.format(getString(R.string.order_number), (mPos + 1), mPastOrdersListForSelectedVenue.size()));
                    mOrder = mPastOrdersListForSelectedVenue.get(mPos);
                    initScreen();
                }
            }
        });
        mRoot.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPos < mPastOrdersListForSelectedVenue.size() - 1) {
                    mPos = mPos + 1;
                    ((TextView) mRoot.findViewById(R.id.order_number)).setText(String.format(getString(R.string.order_number), (mPos + 1), mPastOrdersListForSelectedVenue.size()));
                    mOrder = mPastOrdersListForSelectedVenue.get(mPos);
                    initScreen();
                }
            }
        });
        // Both detail buttons toggle the same pair of panels, so either one switches views.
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
     * Each step reads mOrder, so navigation only needs to set mOrder and mPos and then call this
     * method.
     */
    private void initScreen() {
        initVenue();
        showOrderDetail();
        initializeItems();
        initTotals();
        initOrderStatus();
    }

    /**
     * Picks the Resources.getDrawable overload by API level: the two-argument, theme-aware form
     * from LOLLIPOP_MR1 up and the older one-argument form below it.
     */
    private void initOrderStatus() {
        Drawable tickDrawable = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
            tickDrawable = getResources().getDrawable(R.drawable.tick,null);
        }else{
            tickDrawable = getResources().getDrawable(R.drawable.tick);
        }

        // The same drawable instance is set on all three image views below, so this single color
        // filter tints every tick.
        tickDrawable.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarTickColor()));

        ((ImageView)mRoot.findViewById(R.id.first_image)).setImageDrawable(tickDrawable);

        ((ImageView)mRoot.findViewById(R.id.second_image)).setImageDrawable(tickDrawable);

        ((ImageView)mRoot.findViewById(R.id.third_image)).setImageDrawable(tickDrawable);

        // Each step circle gets its own oval drawable, all in the active color, whatever the order
        // status.
        mRoot.findViewById(R.id.first_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));

        mRoot.findViewById(R.id.second_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));

        mRoot.findViewById(R.id.third_image).setBackgroundDrawable(createShapeDrawableWithColorForTick(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive()));

        // The status is compared as an exact, case-sensitive string; only "COMPLETED" turns all
        // three step labels and both connectors active.
        if(mOrder.getOrder_status().equals("COMPLETED"))
        {
            ((TextView) mRoot.findViewById(R.id.first_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

            ((TextView) mRoot.findViewById(R.id.second_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

            ((TextView) mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

            mRoot.findViewById(R.id.line01).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

            mRoot.findViewById(R.id.line02).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorActive());

        }
        // Any other status takes back the steps that a completed order shown before turned active.
        else
        {
            ((TextView) mRoot.findViewById(R.id.second_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());

            ((TextView) mRoot.findViewById(R.id.third_status)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());

            mRoot.findViewById(R.id.line02).setBackgroundColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsProgressBarColorInActive());
        }
        // This check is separate from the one above, so a refunded order first gets the inactive
        // step colors. The step table is then hidden and the refunded text shown in its place.
        if (mOrder.getOrder_status().equals("REFUNDED")) {
            mRoot.findViewById(R.id.current_orders_status).setVisibility(View.GONE);
            mRoot.findViewById(R.id.refunded_text).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.current_orders_status).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.refunded_text).setVisibility(View.GONE);
        }
    }

    /**
     * Amounts are shown with a "$" prefix and two decimals, for example 12.5 becomes "$12.50".
     * String.format without a locale uses the device's default, so the decimal separator can
     * differ. Subtotal and grand total are always shown; grand total is read from the order, not
     * added up from the rows.
     */
    private void initTotals() {
        ((TextView) mRoot.findViewById(R.id.subtotal)).setText("$" + String.format("%.2f", mOrder.getOrder_subtotal()));
        // Tax, fee and tip rows are shown only when their value is above zero; zero or negative
        // amounts hide the whole row.
        if (mOrder.getOrder_tax() > 0) {
            mRoot.findViewById(R.id.tax_layout).setVisibility(View.VISIBLE);
            ((TextView) mRoot.findViewById(R.id.tax)).setText("$" + String.format("%.2f", mOrder.getOrder_tax()));

            ((TextView) mRoot.findViewById(R.id.label_tax)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
            ((TextView) mRoot.findViewById(R.id.tax)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
        }
        else {
            mRoot.findViewById(R.id.tax_layout).setVisibility(View.GONE);
        }

        if (mOrder.getOrder_fee() > 0) {
            mRoot.findViewById(R.id.fee_layout).setVisibility(View.VISIBLE);
            ((TextView) mRoot.findViewById(R.id.fee)).setText("$" + String.format("%.2f", mOrder.getOrder_fee()));
            ((TextView) mRoot.findViewById(R.id.label_fee)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
            ((TextView) mRoot.findViewById(R.id.fee)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
        }
        else {
            mRoot.findViewById(R.id.fee_layout).setVisibility(View.GONE);
        }
        if (mOrder.getOrder_tip() > 0) {
            mRoot.findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
            ((TextView) mRoot.findViewById(R.id.tip)).setText("$" + String.format("%.2f", mOrder.getOrder_tip()));
            ((TextView) mRoot.findViewById(R.id.label_tip)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
            ((TextView) mRoot.findViewById(R.id.tip)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
        }
        else {
            mRoot.findViewById(R.id.tip_layout).setVisibility(View.GONE);
        }
        
        ((TextView) mRoot.findViewById(R.id.label_subtotal)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
        ((TextView) mRoot.findViewById(R.id.subtotal)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());


        ((TextView)mRoot.findViewById(R.id.label_grand_total)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
        ((TextView)mRoot.findViewById(R.id.grand_total)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());

       ((TextView) mRoot.findViewById(R.id.grand_total)).setText("$" + String.format("%.2f", mOrder.getOrder_total()));


    }

    /**
     * Toggles between the order-detail and delivery-detail panels based on whether the order panel
     * is currently visible, and swaps the section label text to match.
     */
    private void showOrderDeliveryStatus() {
        LinearLayout layout_multiple_order_detail = (LinearLayout) mRoot.findViewById(R.id.layout_multiple_order_detail);
        if (layout_multiple_order_detail.getVisibility() == View.VISIBLE) {
            mRoot.findViewById(R.id.layout_multiple_order_detail).setVisibility(View.GONE);
            mRoot.findViewById(R.id.layout_multiple_delivery_detail).setVisibility(View.VISIBLE);
            ((TextView) mRoot.findViewById(R.id.label_order_info)).setText(getString(R.string.delivery_status));
        } else {
            mRoot.findViewById(R.id.layout_multiple_order_detail).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.layout_multiple_delivery_detail).setVisibility(View.GONE);
            ((TextView) mRoot.findViewById(R.id.label_order_info)).setText(getString(R.string.order_details));
        }
    }

    /**
     * The single-order layout is always shown and the multiple-order layout hidden, so only the
     * single_* views are filled for each order.
     */
    private void showOrderDetail() {
        mRoot.findViewById(R.id.layout_single_detail).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.layout_multiple_detail).setVisibility(View.GONE);

        showCurrentOrderDetailsWithStatusPending();
    }

    /**
     * Fills the multiple_* views: confirmation code, order id, placed time, target time and seat.
     */
    private void showCurrentOrderDetailsWithStatusInProcess() {
        ((TextView) mRoot.findViewById(R.id.multiple_confirmation_code)).setText(mOrder.getConfirmation_code());
        ((TextView) mRoot.findViewById(R.id.multiple_order_number)).setText(mOrder.getOrder_id() + "");
        // Parsing uses the device's default locale and time zone; a new parser is made on every
        // call.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date date = format.parse(mOrder.getOrder_date());
            String order_at = DATE_FORMAT2.format(date);

            ((TextView) mRoot.findViewById(R.id.multiple_order_placed)).setText(order_at);

            // Target time is the placed time plus the wait minutes; for example, placed at 18:40
            // with a 25 minute wait shows "06:40 PM" and "07:05 PM".
            Date d1 = addMinutesToDate(date, mOrder.getWait_time());
            String target_time = DATE_FORMAT2.format(d1);
            ((TextView) mRoot.findViewById(R.id.multiple_target_delivery_time)).setText(target_time);
        } catch (Exception e) {
            // Any parse or formatting failure is only logged, and the time views keep whatever
            // text they showed before.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        // The seat line appears only when a non-empty level name exists. Level and section are
        // joined with no separator, then row and seat follow after "/", for example level "L1",
        // section "104", row "C", seat "7" gives "L1104/C/7".
        if (mOrder.getSeat_info() != null && mOrder.getSeat_info().getLevelName() != null && mOrder.getSeat_info().getLevelName().length() > 0) {
            String seat = "" + mOrder.getSeat_info().getLevelName() + "" + mOrder.getSeat_info().getSectionName() + "/" + mOrder.getSeat_info().getRowName() + "/" + mOrder.getSeat_info().getSeatName();
            ((TextView) mRoot.findViewById(R.id.multiple_seat)).setText(seat);

            mRoot.findViewById(R.id.multiple_seat).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.label_multiple_seat).setVisibility(View.VISIBLE);
        } else {
            mRoot.findViewById(R.id.multiple_seat).setVisibility(View.GONE);
            mRoot.findViewById(R.id.label_multiple_seat).setVisibility(View.GONE);
        }

    }

    /**
     * Fills the single_* views for the order on screen: confirmation code, placed time, target
     * time and the wait-time label.
     */
    private void showCurrentOrderDetailsWithStatusPending() {
        ((TextView) mRoot.findViewById(R.id.single_confirmation_code)).setText(mOrder.getConfirmation_code());
        // Parser made per call with default locale and time zone; if parsing fails, the wait-time
        // label inside the try is not updated either.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date date = format.parse(mOrder.getOrder_date());
            String order_at = DATE_FORMAT2.format(date);
            ((TextView) mRoot.findViewById(R.id.single_order_placed)).setText(order_at);

            Date d1 = addMinutesToDate(date, mOrder.getWait_time());
            String target_time = DATE_FORMAT2.format(d1);
            ((TextView) mRoot.findViewById(R.id.single_target_delivery_time)).setText(target_time);
            ((TextView) mRoot.findViewById(R.id.label_single_wait_time)).setText(String.format(getString(R.string.wait_time_for_past_order), mOrder.getWait_time()));
        } catch (Exception e) {
            // Failure is logged only; the confirmation code set above still shows, and the earlier
            // time texts remain.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);

        }
    }

    /**
     * Calendar arithmetic carries over hours and days, so 23:50 plus 20 minutes gives 00:10 on the
     * next day. A negative minute count moves the time back.
     */
    private Date addMinutesToDate(Date d1, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * Clears the old rows first, so stepping between orders does not stack rows from several
     * orders. Then it inflates one row per merged entry from manageItemsAndMixerItems.
     */
    private void initializeItems() {
        final LinearLayout itemLayout = (LinearLayout) mRoot.findViewById(R.id.layout_item_list);
        itemLayout.removeAllViews();
        View v = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<WrapperCartItem> list = manageItemsAndMixerItems();
        for (int i = 0; i < list.size(); i++) {
             v = inflater.inflate(R.layout.row_past_order_list_item, itemLayout, false);
            final TextView additionalItems = ((TextView) v.findViewById(R.id.additional_items));

            ((TextView) v.findViewById(R.id.item_count)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
            additionalItems.setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());
            ((TextView) v.findViewById(R.id.item_cost)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor());

            ((TextView) v.findViewById(R.id.item_name)).setTextColor(ObmevexSession.getInstance(mContext).getColorConfigurator().getOrderDetail().getPastOrderDetailsRowItemTextColor());

            // With no image URL the loader is skipped and only the blank background is set on the
            // new row.
            if (list.get(i).item.item.image_url != null && list.get(i).item.item.image_url.length() > 0) {
                MImageLoader.displayImage(mContext, list.get(i).item.item.image_url, ((ImageView) v.findViewById(R.id.item_image)),
                        R.drawable.icon_blank);
            }else {
                v.findViewById(R.id.item_image).setBackgroundResource(R.drawable.icon_blank);
            }

            ((TextView) v.findViewById(R.id.item_count)).setText("" + list.get(i).item.getInCart());
            ((TextView) v.findViewById(R.id.item_name)).setText(list.get(i).item.item.getName());
            // A null result, from a null or empty add-on list, hides the add-on line.
            String additionals = getAdditionalString(list.get(i).item);
            if (additionals != null) {
                additionalItems.setVisibility(View.VISIBLE);
                additionalItems.setText(additionals);
            } else {
                additionalItems.setVisibility(View.GONE);
            }
            ((TextView) v.findViewById(R.id.item_cost)).setText("$" + String.format("%.2f", (getCost(list.get(i).item, list.get(i).item.item.getCost()) * list.get(i).item.getInCart())));
            itemLayout.addView(v);

        }
    }

    /**
     * Unit price: the base cost, or 0 when the item's override flag is 1 and it has at least one
     * add-on, plus the cost of every selected add-on. With no add-ons the base cost is returned
     * unchanged even if the flag is set.
     */
    private double getCost(ItemCart item, double cost) {
        if (item.item.getAdd_price_override() == 1 && item.selectedAdditionalItem != null && item.selectedAdditionalItem.size() > 0) {
            cost = 0;
        }
        if (item.selectedAdditionalItem != null && item.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < item.selectedAdditionalItem.size(); i++) {
                cost += item.selectedAdditionalItem.get(i).getCost();
            }
        }

        return cost;
    }


    /**
     * Joins add-on names with ", " after "with", for example "with Ice, Lime". A null or empty
     * list returns null rather than an empty string.
     */
    private String getAdditionalString(ItemCart cartItem) {
        StringBuilder sb = new StringBuilder();
        String addItemStr = null;
        if (cartItem.selectedAdditionalItem != null && cartItem.selectedAdditionalItem.size() > 0) {
            for (int i = 0; i < cartItem.selectedAdditionalItem.size(); i++) {
                AdditionalItem additionalItem = cartItem.selectedAdditionalItem.get(i);
                sb.append(additionalItem.getName());
                if (i < cartItem.selectedAdditionalItem.size() - 1) {
                    sb.append(", ");
                }
            }
            addItemStr = sb.toString();
        }
        if (addItemStr != null) {
            return "with " + addItemStr;
        } else {
            return null;
        }
    }

    /**
     * Builds display rows from the order's cart. Entries with a group id that is neither null nor
     * -1 merge with an earlier row of the same group id. Other entries merge only with a row of
     * the same item id and matching add-ons. Results keep the order in which each row first
     * appears.
     */
    private ArrayList<WrapperCartItem> manageItemsAndMixerItems() {
        ArrayList<WrapperCartItem> wrapper_items = new ArrayList<>();
        List<ItemCart> items = mOrder.getCart();
        int i, j;
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).item.getGroup_id() != null && items.get(i).item.getGroup_id() != -1) {
                boolean isAdded = false;

                for (j = 0; j < wrapper_items.size(); j++) {
                    // Merging a grouped entry joins the names with " and " and sums the costs
                    // through Money's BigDecimal helpers; for example Vodka 8.00 and Tonic 2.00 in
                    // group 3 become "Vodka and Tonic" at 10.00. The row keeps the first entry's
                    // in-cart count and a quantity of 1.
                    if (wrapper_items.get(j).item.item.getGroup_id() != null && items.get(i).item.getGroup_id() != null && wrapper_items.get(j).item.item.getGroup_id().equals(items.get(i).item.getGroup_id())) {
                        BigDecimal cost_decimal_1 = Money.asBigDecimal(wrapper_items.get(j).item.item.getCost());
                        BigDecimal cost_decimal_2 = Money.asBigDecimal(items.get(i).item.getCost());
                        BigDecimal sum = Money.getSum(cost_decimal_1, cost_decimal_2);
                        wrapper_items.get(j).item.item.setName(wrapper_items.get(j).item.item.getName() + " and " + items.get(i).item.getName());
                        wrapper_items.get(j).item.item.setCost(sum.doubleValue());
                        // When both add-on lists exist, the new entry's add-ons are appended to
                        // the row. If either is null, the row's list is replaced by a copy of the
                        // entry's list, or by null.
                        if (items.get(i).selectedAdditionalItem != null && wrapper_items.get(j).item.selectedAdditionalItem != null) {
                            for (int k = 0; k < items.get(i).selectedAdditionalItem.size(); k++) {
                                wrapper_items.get(j).item.selectedAdditionalItem.add(items.get(i).selectedAdditionalItem.get(k));
                            }
                        } else {
                            wrapper_items.get(j).item.selectedAdditionalItem = items.get(i).selectedAdditionalItem == null ? null : new ArrayList<AdditionalItem>(items.get(i).selectedAdditionalItem);
                        }
                        isAdded = true;
                        break;

                    }
                }
                if (!isAdded) {
                    WrapperCartItem w = new WrapperCartItem();
                    // A new row starts with quantity 1 and keeps the entry's own in-cart count on
                    // its ItemCart. It gets its own copies of the item and add-on list, which the
                    // merge above changes; the order's own stay intact for the next drawing.
                    w.item = new ItemCart(AppUtil.copyOfItem(items.get(i).item), items.get(i).getInCart(), items.get(i).selectedAdditionalItem == null ? null : new ArrayList<AdditionalItem>(items.get(i).selectedAdditionalItem), null, null);
                    w.quantity = 1;
                    wrapper_items.add(w);
                }

            } else {
                boolean isAdded = false;
                for (j = 0; j < wrapper_items.size(); j++) {
                    if (wrapper_items.get(j).item.item.getId() == items.get(i).item.getId()) {
                        boolean not_match = false;
                        if (items.get(i).selectedAdditionalItem != null && wrapper_items.get(j).item.selectedAdditionalItem != null) {
                            // Lists must have the same length and the same add-on ids at the same
                            // positions, so [Ice, Lime] and [Lime, Ice] do not merge. The loop
                            // keeps going after a mismatch, but one mismatch is enough.
                            if (wrapper_items.get(j).item.selectedAdditionalItem.size() != items.get(i).selectedAdditionalItem.size())
                                not_match = true;
                            else {
                                for (int k = 0; k < wrapper_items.get(j).item.selectedAdditionalItem.size(); k++) {
                                    if (wrapper_items.get(j).item.selectedAdditionalItem.get(k).getId() != items.get(i).selectedAdditionalItem.get(k).getId())
                                        not_match = true;
                                }
                            }
                            if (!not_match) {
                                // On a match the row counts one more merged entry and adds the
                                // entry's in-cart count. For example, two Beer entries with counts
                                // 2 and 1 and empty add-on lists become one row with count 3 and
                                // quantity 2.
                                wrapper_items.get(j).quantity = wrapper_items.get(j).quantity + 1;
                                wrapper_items.get(j).item.setInCart(wrapper_items.get(j).item.getInCart() + items.get(i).getInCart());
                                isAdded = true;
                                break;
                            }
                        }
                    }
                }
                if (!isAdded) {
                    WrapperCartItem w = new WrapperCartItem();
                    // No AppUtil.copyOfItem call is made here, unlike the grouped branch; later
                    // merges into this row change only its in-cart count through setInCart.
                    w.item = new ItemCart(items.get(i).item, items.get(i).getInCart(), items.get(i).selectedAdditionalItem, null, null);
                    w.quantity = 1;
                    wrapper_items.add(w);
                }
            }
        }
        return wrapper_items;
    }

    /**
     * One display row: item holds the merged cart entry whose count and cost are drawn. quantity
     * counts how many ungrouped cart entries were merged into it; grouped rows stay at 1.
     */
    public static class WrapperCartItem {
        public ItemCart item;
        public int quantity;

        public WrapperCartItem() {

        }

        /**
         * Sets both fields directly from the given entry and count.
         */
        public WrapperCartItem(ItemCart item, int count) {
            this.item = item;
            this.quantity = count;
        }
    }
}
