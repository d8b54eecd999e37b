/*
 * Models one order as Jackson binds it from JSON: money amounts as doubles, flags and codes as
 * ints or strings, and nested cart items, seat info and venue objects. Getters and setters expose
 * every order field, and three date helpers parse the order_date string with the yyyy-MM-dd
 * HH:mm:ss pattern. They give a display date, a Date or a time of day, and return null when
 * parsing fails. equals and hashCode cover the same set of fields, so equal orders hash alike.
 * Parcel support writes and reads all fields in one fixed order, so writeToParcel and
 * readFromParcel must change together.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the data of an order, mapped from JSON order results.
 */
public class Order implements Parcelable {
    public static final String CURRENT_POS = "position";
    public static final String SELECTED_POS = "pos";
    public static final String CURRENT_ORDER_LIST = "current_order_list";
    public static final String PAST_ORDER_LIST = "past_order_list";
    /**
     * Pattern that order_date must match; each date helper builds its own SimpleDateFormat from
     * it, so no parser is shared between calls.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Output formats for the helpers below, created with the default locale and time zone, so
     * month names and the AM/PM marker follow the device settings.
     */
    private final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy");
    private final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    private final SimpleDateFormat DISPLAY_TIME_FORMAT = new SimpleDateFormat("hh:mm a");

    /**
     * Constructor for mapping/generating json values
     */
    public Order() {
    }

    /**
     * Constructor with arguments
     */
    public Order(long order_id, String order_date, String order_date_tz, double order_total, double order_subtotal, double order_original_subtotal, double order_tip,
            double order_tax, int order_tax_percentage, double order_fee, String order_status, String order_mode, int quick_checkout, String delayed_charge_status,
            int training_mode, int payment_type, String confirmation_code, long venue_id, long tab_id, String customer_name, int wait_time, ArrayList<ItemCart> cart,
            SeatInfo seat_info, Venue venue) {
        // Stores each argument in the field of the same name as given; the cart list, seat_info
        // and venue are kept by reference, not copied.
        this.order_id = order_id;
        this.order_date = order_date;
        this.order_date_tz = order_date_tz;
        this.order_total = order_total;
        this.order_subtotal = order_subtotal;
        this.order_original_subtotal = order_original_subtotal;
        this.order_tip = order_tip;
        this.order_tax = order_tax;
        this.order_tax_percentage = order_tax_percentage;
        this.order_fee = order_fee;
        this.order_status = order_status;
        this.order_mode = order_mode;
        this.quick_checkout = quick_checkout;
        this.delayed_charge_status = delayed_charge_status;
        this.training_mode = training_mode;
        this.payment_type = payment_type;
        this.confirmation_code = confirmation_code;
        this.venue_id = venue_id;
        this.tab_id = tab_id;
        this.customer_name = customer_name;
        this.wait_time = wait_time;
        this.cart = cart;
        this.seat_info = seat_info;
        this.venue = venue;
    }

    @JsonProperty("order_id")
    public long order_id;

    @JsonProperty("order_date")
    public String order_date;

    @JsonProperty("order_date_tz")
    public String order_date_tz;

    @JsonProperty("order_total")
    public double order_total;

    @JsonProperty("order_subtotal")
    public double order_subtotal;

    @JsonProperty("order_original_subtotal")
    public double order_original_subtotal;

    @JsonProperty("order_tip")
    public double order_tip;

    @JsonProperty("order_tax")
    public double order_tax;

    @JsonProperty("order_tax_percentage")
    public int order_tax_percentage;

    @JsonProperty("order_fee")
    public double order_fee;

    @JsonProperty("order_status")
    public String order_status;

    @JsonProperty("order_mode")
    public String order_mode;

    @JsonProperty("quick_checkout")
    public int quick_checkout;

    @JsonProperty("delayed_charge_status")
    public String delayed_charge_status;

    @JsonProperty("training_mode")
    public int training_mode;

    @JsonProperty("payment_type")
    public int payment_type;

    @JsonProperty("confirmation_code")
    public String confirmation_code;

    @JsonProperty("venue_id")
    public long venue_id;

    @JsonProperty("tab_id")
    public long tab_id;

    @JsonProperty("customer_name")
    public String customer_name;

    @JsonProperty("wait_time")
    public int wait_time;

    /**
     * Written with writeList and read back with readList, so every ItemCart element must be a type
     * that Parcel.writeValue can handle.
     */
    @JsonProperty("cart")
    public ArrayList<ItemCart> cart;

    /**
     * seat_info and venue go through writeParcelable and readParcelable, which also carry a null
     * value.
     */
    @JsonProperty("seat_info")
    public SeatInfo seat_info;

    @JsonProperty("venue")
    public Venue venue;

    /**
     * The getters and setters below return and assign the fields directly with no checks; getCart
     * hands out the live list.
     */
    public long getOrder_id() {
        return order_id;
    }

    public void setOrder_id(long order_id) {
        this.order_id = order_id;
    }

    public String getOrder_date() {
        return order_date;
    }

    public void setOrder_date(String order_date) {
        this.order_date = order_date;
    }

    public String getOrder_date_tz() {
        return order_date_tz;
    }

    public void setOrder_date_tz(String order_date_tz) {
        this.order_date_tz = order_date_tz;
    }

    public double getOrder_total() {
        return order_total;
    }

    public void setOrder_total(double order_total) {
        this.order_total = order_total;
    }

    public double getOrder_subtotal() {
        return order_subtotal;
    }

    public void setOrder_subtotal(double order_subtotal) {
        this.order_subtotal = order_subtotal;
    }

    public double getOrder_original_subtotal() {
        return order_original_subtotal;
    }

    public void setOrder_original_subtotal(double order_original_subtotal) {
        this.order_original_subtotal = order_original_subtotal;
    }

    public double getOrder_tip() {
        return order_tip;
    }

    public void setOrder_tip(double order_tip) {
        this.order_tip = order_tip;
    }

    public double getOrder_tax() {
        return order_tax;
    }

    public void setOrder_tax(double order_tax) {
        this.order_tax = order_tax;
    }

    public int getOrder_tax_percentage() {
        return order_tax_percentage;
    }

    public void setOrder_tax_percentage(int order_tax_percentage) {
        this.order_tax_percentage = order_tax_percentage;
    }

    public double getOrder_fee() {
        return order_fee;
    }

    public void setOrder_fee(double order_fee) {
        this.order_fee = order_fee;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getOrder_mode() {
        return order_mode;
    }

    public void setOrder_mode(String order_mode) {
        this.order_mode = order_mode;
    }

    public int getQuick_checkout() {
        return quick_checkout;
    }

    public void setQuick_checkout(int quick_checkout) {
        this.quick_checkout = quick_checkout;
    }

    public String getDelayed_charge_status() {
        return delayed_charge_status;
    }

    public void setDelayed_charge_status(String delayed_charge_status) {
        this.delayed_charge_status = delayed_charge_status;
    }

    public int getTraining_mode() {
        return training_mode;
    }

    public void setTraining_mode(int training_mode) {
        this.training_mode = training_mode;
    }

    public int getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(int payment_type) {
        this.payment_type = payment_type;
    }

    public String getConfirmation_code() {
        return confirmation_code;
    }

    public void setConfirmation_code(String confirmation_code) {
        this.confirmation_code = confirmation_code;
    }

    public long getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(long venue_id) {
        this.venue_id = venue_id;
    }

    public long getTab_id() {
        return tab_id;
    }

    public void setTab_id(long tab_id) {
        this.tab_id = tab_id;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public ArrayList<ItemCart> getCart() {
        return cart;
    }

    public void setCart(ArrayList<ItemCart> cart) {
        this.cart = cart;
    }

    public SeatInfo getSeat_info() {
        return seat_info;
    }

    public void setSeat_info(SeatInfo seat_info) {
        this.seat_info = seat_info;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public int getWait_time() {
        return wait_time;
    }

    public void setWait_time(int wait_time) {
        this.wait_time = wait_time;
    }

    /**
     * Parses order_date with DATE_FORMAT and reformats it with DISPLAY_DATE_FORMAT. Returns null when
     * order_date is null or does not match, because the exception is caught and only logged. Text
     * after the seconds is ignored by parse.
     */
    public String getOrderPlacedAt() {
        String orderPlacedAT = null;
        // A new parser is built from DATE_FORMAT on each call. Its lenient default lets
        // out-of-range fields, such as a month of 13, roll over into the next year instead of
        // failing.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

        try {
            Date date = format.parse(order_date);
            orderPlacedAT = DISPLAY_DATE_FORMAT.format(date);
        } catch (Exception e) {
            // The warning text names only the exception class; the stack trace is attached as the
            // throwable.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return orderPlacedAT;
    }

    /**
     * Returns order_date parsed as a Date in the default time zone. Returns null when order_date
     * is null or does not match DATE_FORMAT, since the exception is only logged, so callers must
     * check for null before using the result.
     */
    public Date getDate() {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

        try {
            date = format.parse(order_date);
        } catch (Exception e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return date;
    }

    /**
     * Same parse as getOrderPlacedAt, but returns only the time of day through DISPLAY_TIME_FORMAT, or
     * null on failure.
     */
    public String getTime() {
        String orderTime = null;
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

        try {
            Date date = format.parse(order_date);
            // For a parsed time of 13:30:00 this gives 01:30 followed by the locale's PM marker,
            // because hh is the 12-hour clock.
            orderTime = DISPLAY_TIME_FORMAT.format(date);
        } catch (Exception e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return orderTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two orders are equal only when they are the same class and every field matches, including
     * the nested cart, seat_info and venue through their own equals. Because getClass is compared,
     * a subclass instance never equals an Order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Null or another class returns false before the cast on the next line, so that cast
        // cannot fail.
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        // Primitive fields are compared first; the first mismatch returns false without touching
        // the reference fields.
        if (order_id != order.order_id) return false;
        // Double.compare treats two NaN amounts as equal and 0.0 as different from -0.0, which
        // keeps equals in step with the doubleToLongBits values used in hashCode.
        if (Double.compare(order.order_total, order_total) != 0) return false;
        if (Double.compare(order.order_subtotal, order_subtotal) != 0) return false;
        if (Double.compare(order.order_original_subtotal, order_original_subtotal) != 0) return false;
        if (Double.compare(order.order_tip, order_tip) != 0) return false;
        if (Double.compare(order.order_tax, order_tax) != 0) return false;
        if (order_tax_percentage != order.order_tax_percentage) return false;
        if (Double.compare(order.order_fee, order_fee) != 0) return false;
        if (quick_checkout != order.quick_checkout) return false;
        if (training_mode != order.training_mode) return false;
        if (payment_type != order.payment_type) return false;
        if (venue_id != order.venue_id) return false;
        if (tab_id != order.tab_id) return false;
        if (wait_time != order.wait_time) return false;
        // Null-safe string checks: two nulls match, while null and non-null do not.
        if (order_date != null ? !order_date.equals(order.order_date) : order.order_date != null) return false;
        if (order_date_tz != null ? !order_date_tz.equals(order.order_date_tz) : order.order_date_tz != null) return false;
        if (order_status != null ? !order_status.equals(order.order_status) : order.order_status != null) return false;
        if (order_mode != null ? !order_mode.equals(order.order_mode) : order.order_mode != null) return false;
        if (delayed_charge_status != null ? !delayed_charge_status.equals(order.delayed_charge_status) : order.delayed_charge_status != null) return false;
        if (confirmation_code != null ? !confirmation_code.equals(order.confirmation_code) : order.confirmation_code != null) return false;
        if (customer_name != null ? !customer_name.equals(order.customer_name) : order.customer_name != null) return false;
        // ArrayList.equals compares the items pairwise in order, so the same items in a different
        // order make the orders unequal.
        if (cart != null ? !cart.equals(order.cart) : order.cart != null) return false;
        if (seat_info != null ? !seat_info.equals(order.seat_info) : order.seat_info != null) return false;
        // The last check returns its result directly: true only when venue matches too.
        return venue != null ? venue.equals(order.venue) : order.venue == null;

    }

    /**
     * Rebuilds an Order through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Folds every field compared in equals into one int with the multiply-by-31 chain, so equal
     * orders always hash alike; null references add 0.
     */
    @Override
    public int hashCode() {
        // A long is folded into an int by XOR of its high and low halves; for order_id 5 the high
        // half is 0, so the result starts at 5.
        int result = (int) (order_id ^ (order_id >>> 32));
        result = 31 * result + (order_date != null ? order_date.hashCode() : 0);
        result = 31 * result + (order_date_tz != null ? order_date_tz.hashCode() : 0);
        long temp;
        // Doubles are hashed through their bit pattern, folded the same way as the longs.
        temp = Double.doubleToLongBits(order_total);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_subtotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_original_subtotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_tip);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_tax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + order_tax_percentage;
        temp = Double.doubleToLongBits(order_fee);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (order_status != null ? order_status.hashCode() : 0);
        result = 31 * result + (order_mode != null ? order_mode.hashCode() : 0);
        result = 31 * result + quick_checkout;
        result = 31 * result + (delayed_charge_status != null ? delayed_charge_status.hashCode() : 0);
        result = 31 * result + training_mode;
        result = 31 * result + payment_type;
        result = 31 * result + (confirmation_code != null ? confirmation_code.hashCode() : 0);
        result = 31 * result + (int) (venue_id ^ (venue_id >>> 32));
        result = 31 * result + (int) (tab_id ^ (tab_id >>> 32));
        result = 31 * result + (customer_name != null ? customer_name.hashCode() : 0);
        result = 31 * result + wait_time;
        // cart.hashCode combines the hash of each ItemCart in order, matching the order-sensitive
        // list comparison in equals.
        result = 31 * result + (cart != null ? cart.hashCode() : 0);
        result = 31 * result + (seat_info != null ? seat_info.hashCode() : 0);
        result = 31 * result + (venue != null ? venue.hashCode() : 0);
        return result;
    }

    /**
     * Used by CREATOR; all state comes from readFromParcel.
     */
    public Order(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, since a Parcel has no field
     * names. Moving, adding or dropping one read shifts every later value.
     */
    private void readFromParcel(Parcel in) {
        order_id = in.readLong();
        order_date = in.readString();
        order_date_tz = in.readString();
        order_total = in.readDouble();
        order_subtotal = in.readDouble();
        order_original_subtotal = in.readDouble();
        order_tip = in.readDouble();
        order_tax = in.readDouble();
        order_tax_percentage = in.readInt();
        order_fee = in.readDouble();
        order_status = in.readString();
        order_mode = in.readString();
        quick_checkout = in.readInt();
        delayed_charge_status = in.readString();
        training_mode = in.readInt();
        payment_type = in.readInt();
        confirmation_code = in.readString();
        venue_id = in.readLong();
        tab_id = in.readLong();
        customer_name = in.readString();
        wait_time = in.readInt();
        // readList appends into a list it is given, so a new one is assigned first; the ItemCart
        // class loader lets it rebuild the item objects.
        cart = new ArrayList<ItemCart>();
        in.readList(cart, ItemCart.class.getClassLoader());
        // The class loaders of the nested types are passed so that readParcelable can locate their
        // CREATOR fields.
        seat_info = in.readParcelable(SeatInfo.class.getClassLoader());
        venue = in.readParcelable(Venue.class.getClassLoader());
    }

    /**
     * Mirrors readFromParcel field by field; any change here needs the same change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(order_id);
        // The strings may be null; writeString records a null and readString returns it as null.
        dest.writeString(order_date);
        dest.writeString(order_date_tz);
        dest.writeDouble(order_total);
        dest.writeDouble(order_subtotal);
        dest.writeDouble(order_original_subtotal);
        dest.writeDouble(order_tip);
        dest.writeDouble(order_tax);
        dest.writeInt(order_tax_percentage);
        dest.writeDouble(order_fee);
        dest.writeString(order_status);
        dest.writeString(order_mode);
        dest.writeInt(quick_checkout);
        dest.writeString(delayed_charge_status);
        dest.writeInt(training_mode);
        dest.writeInt(payment_type);
        dest.writeString(confirmation_code);
        dest.writeLong(venue_id);
        dest.writeLong(tab_id);
        dest.writeString(customer_name);
        dest.writeInt(wait_time);
        // writeList writes the element count and then each ItemCart as a tagged value, which
        // readList decodes with the class loader supplied there.
        dest.writeList(cart);
        dest.writeParcelable(seat_info, flags);
        dest.writeParcelable(venue, flags);
    }
}
