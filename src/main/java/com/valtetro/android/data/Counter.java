/*
 * Holds one counter's settings as received from JSON. Jackson fills each field through its
 * @JsonProperty key, and Parcelable lets Android pass the object between components by writing and
 * reading every field in one fixed sequence. Most values are raw ints used as flags, counts or
 * codes. isLoginRequired, getWaitTime and getFoodTypes turn some of them into ready-to-use values,
 * the last one caching a sorted set built from the nested CounterGroup array. CounterGroup is a
 * small id/name pair with its own parcel format, embedded in the counter's parcel as a
 * length-prefixed typed array.
 */
package com.valtetro.android.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valtetro.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

public class Counter implements Comparable<Counter>, Parcelable {

    /**
     * Constants
     */

    // TYPE
    public static final int COUNTER_CONCESSIONS_TYPE = 0;
    /**
     * Together with COUNTER_CONCESSIONS_TYPE these are the two codes vendor_type is meant to hold,
     * 0 and 1; vendor_type starts at -1, so an unset counter matches neither.
     */
    public static final int COUNTER_MERCHANDISE_TYPE = 1;

    // FIRST SCREEN
    public static final String FIRST_SCREEN_FOOD = "FOOD";
    /**
     * String values the first_screen field can be compared against; this class itself never
     * compares them.
     */
    public static final String FIRST_SCREEN_MERCH = "MERCH";

    // COUNTER
    public static final String COUNTER = "counter";

    //Delivery Type
    public static final String DeliveryTypePickup = "PICKUP";
    public static final String DeliveryTypeDelivery = "DELIVERY";

    /**
     * Attributes
     */

    // Essential Attributes
    @JsonProperty("id")
    private long id;

    @JsonProperty("username")
    private String username;

    @JsonProperty("printer_ip")
    private String printer_ip;

    @JsonProperty("venue_id")
    private long venue_id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("staff_members")
    private String staff_members;

    @JsonProperty("order_capacity")
    private int order_capacity;

    @JsonProperty("fast_pass_lane")
    private int fast_pass_lane;

    @JsonProperty("status")
    private int status;

    @JsonProperty("status_description")
    private String status_description;

    @JsonProperty("promo_enabled")
    private int promo_enabled;

    @JsonProperty("drink_limit")
    private int drink_limit;

    @JsonProperty("fee")
    private int fee;

    @JsonProperty("fee_in_percent")
    private int fee_in_percent;

    /**
     * Unlike fee, which is an int, this fee value is a double and is parceled with
     * writeDouble/readDouble, so fractional amounts survive a round trip.
     */
    @JsonProperty("convince_fee")
    private double convince_fee;

    /**
     * The three wait parts are stored separately and only joined for display in getWaitTime; a
     * part of zero or less is left out of that text.
     */
    @JsonProperty("wait_h")
    private int wait_h;

    @JsonProperty("wait_m")
    private int wait_m;

    @JsonProperty("wait_s")
    private int wait_s;

    @JsonProperty("welcome_text")
    private String welcome_text;

    @JsonProperty("pickup_location")
    private String pickup_location;

    @JsonProperty("first_screen")
    private String first_screen;

    /**
     * Kept as the raw int from JSON; isLoginRequired turns it into a boolean.
     */
    @JsonProperty("login_required")
    private int login_required;

    @JsonProperty("tip_enabled")
    private int tip_enabled;

    @JsonProperty("image_url")
    private String image_url;

    /**
     * Defaults to -1 so that a counter whose JSON lacks vendor_type, or one made with the no-arg
     * constructor, matches neither type constant; parceling carries whatever value it holds.
     */
    @JsonProperty("vendor_type")
    private int vendor_type = -1; // concession: 0, Merchandise: 1

    @JsonProperty("seat_confirmation")
    private int seat_confirmation;

    @JsonProperty("food_count")
    private int food_count;

    @JsonProperty("drink_count")
    private int drink_count;

    @JsonProperty("mixer_count")
    private int mixer_count;

    @JsonProperty("mixer_built_count")
    private int mixer_built_count;

    @JsonProperty("merch_count")
    private int merch_count;

    @JsonProperty("bundle_count")
    private int bundle_count;

    @JsonProperty("fee_text")
    private String fee_text;

    @JsonProperty("collected_tax_rate")
    private double collected_tax_rate;

    @JsonProperty("tax_on_total")
    private int tax_on_total;

    @JsonProperty("tax_on_fee")
    private int tax_on_fee;

    @JsonProperty("tax_on_tip")
    private int tax_on_tip;

    @JsonProperty("tax_charge_after_discount")
    private int tax_charge_after_discount;

    /**
     * Parceled with writeParcelable/readParcelable, so a null value is written and read back as
     * null.
     */
    @JsonProperty("alcohol")
    private AlcoholInfo alcohol;

    @JsonProperty("quick_order_view")
    private int quick_order_view;

    @JsonProperty("quick_order_image")
    private String quick_order_image;

    /**
     * Has a getter but no setter, so outside of this class only Jackson or a parcel round trip
     * fills it.
     */
    @JsonProperty("campus_info")
    private CampusInfo campus_info;

    /**
     * May be null when the JSON omits it. Parceling writes null and an empty array alike as length
     * 0, so an empty array comes back from a parcel as null.
     */
    @JsonProperty("groups")
    private CounterGroup[] groups;

    private TreeSet<String> parsedFoodTypes;

    /**
     * No-argument constructor that Jackson uses to create the object before setting fields; every
     * field keeps its Java default except vendor_type, which stays -1.
     */
    public Counter() {
    }

    /**
     * Used by CREATOR; all state comes from readFromParcel, so the parcel must have been written
     * by writeToParcel.
     */
    public Counter(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Getters and setters
     */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPrinter_ip() {
        return printer_ip;
    }

    public void setPrinter_ip(String printer_ip) {
        this.printer_ip = printer_ip;
    }

    public long getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(long venue_id) {
        this.venue_id = venue_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFee_text() {
        return fee_text;
    }

    public void setFee_text(String fee_text) {
        this.fee_text = fee_text;
    }

    public String getStaff_members() {
        return staff_members;
    }

    public void setStaff_members(String staff_members) {
        this.staff_members = staff_members;
    }

    public int getOrder_capacity() {
        return order_capacity;
    }

    public void setOrder_capacity(int order_capacity) {
        this.order_capacity = order_capacity;
    }

    public int getFast_pass_lane() {
        return fast_pass_lane;
    }

    public void setFast_pass_lane(int fast_pass_lane) {
        this.fast_pass_lane = fast_pass_lane;
    }

    public double getCollected_tax_rate() {
        return collected_tax_rate;
    }

    public void setCollected_tax_rate(double collected_tax_rate) {
        this.collected_tax_rate = collected_tax_rate;
    }

    public int getTax_on_total() {
        return tax_on_total;
    }

    public void setTax_on_total(int tax_on_total) {
        this.tax_on_total = tax_on_total;
    }

    public int getTax_on_tip() {
        return tax_on_tip;
    }

    public void setTax_on_tip(int tax_on_tip) {
        this.tax_on_tip = tax_on_tip;
    }

    public int getTax_on_fee() {
        return tax_on_fee;
    }

    public void setTax_on_fee(int tax_on_fee) {
        this.tax_on_fee = tax_on_fee;
    }

    public int getTax_charge_after_discount() {
        return tax_charge_after_discount;
    }

    public void setTax_charge_after_discount(int tax_charge_after_discount) {
        this.tax_charge_after_discount = tax_charge_after_discount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatus_description() {
        return status_description;
    }

    public void setStatus_description(String status_description) {
        this.status_description = status_description;
    }

    public int getPromo_enabled() {
        return promo_enabled;
    }

    public void setPromo_enabled(int promo_enabled) {
        this.promo_enabled = promo_enabled;
    }

    public int getDrink_limit() {
        return drink_limit;
    }

    public void setDrink_limit(int drink_limit) {
        this.drink_limit = drink_limit;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getFee_in_percent() {
        return fee_in_percent;
    }

    public void setFee_in_percent(int fee_in_percent) {
        this.fee_in_percent = fee_in_percent;
    }

    public double getConvince_fee() {
        return convince_fee;
    }

    public void setConvince_fee(double convince_fee) {
        this.convince_fee = convince_fee;
    }

    public int getWait_h() {
        return wait_h;
    }

    public void setWait_h(int wait_h) {
        this.wait_h = wait_h;
    }

    public int getWait_m() {
        return wait_m;
    }

    public void setWait_m(int wait_m) {
        this.wait_m = wait_m;
    }

    public int getWait_s() {
        return wait_s;
    }

    public void setWait_s(int wait_s) {
        this.wait_s = wait_s;
    }

    public String getWelcome_text() {
        return welcome_text;
    }

    public void setWelcome_text(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    public String getPickup_location() {
        return pickup_location;
    }

    public void setPickup_location(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getFirst_screen() {
        return first_screen;
    }

    public void setFirst_screen(String first_screen) {
        this.first_screen = first_screen;
    }

    public int getLogin_required() {
        return login_required;
    }

    public void setLogin_required(int login_required) {
        this.login_required = login_required;
    }

    /**
     * Only the exact value 1 counts as required; 0, 2 or -1 all give false.
     */
    public boolean isLoginRequired() {
        return (login_required == 1);
    }

    public int getTip_enabled() {
        return tip_enabled;
    }

    public void setTip_enabled(int tip_enabled) {
        this.tip_enabled = tip_enabled;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getVendor_type() {
        return vendor_type;
    }

    public void setVendor_type(int vendor_type) {
        this.vendor_type = vendor_type;
    }

    public int getSeat_confirmation() {
        return seat_confirmation;
    }

    public void setSeat_confirmation(int seat_confirmation) {
        this.seat_confirmation = seat_confirmation;
    }

    public int getFood_count() {
        return food_count;
    }

    public void setFood_count(int food_count) {
        this.food_count = food_count;
    }

    public int getDrink_count() {
        return drink_count;
    }

    public void setDrink_count(int drink_count) {
        this.drink_count = drink_count;
    }

    public int getMixer_count() {
        return mixer_count;
    }

    public void setMixer_count(int mixer_count) {
        this.mixer_count = mixer_count;
    }

    public int getMixer_built_count() {
        return mixer_built_count;
    }

    public void setMixer_built_count(int mixer_built_count) {
        this.mixer_built_count = mixer_built_count;
    }

    public int getMerch_count() {
        return merch_count;
    }

    public void setMerch_count(int merch_count) {
        this.merch_count = merch_count;
    }

    public int getBundle_count() {
        return bundle_count;
    }

    public void setBundle_count(int bundle_count) {
        this.bundle_count = bundle_count;
    }

    public AlcoholInfo getAlcohol() {
        return alcohol;
    }

    public void setAlcohol(AlcoholInfo alcohol) {
        this.alcohol = alcohol;
    }

    public int getQuick_order_view() {
        return quick_order_view;
    }

    public void setQuick_order_view(int quick_order_view) {
        this.quick_order_view = quick_order_view;
    }

    public String getQuick_order_image() {
        return quick_order_image;
    }

    public void setQuick_order_image(String quick_order_image) {
        this.quick_order_image = quick_order_image;
    }

    /**
     * Returns the stored reference itself, not a copy.
     */
    public CampusInfo getCampus_info() {
        return campus_info;
    }

    /**
     * getWaitTime
     *
     * @param context Context
     * @return String
     */
    public String getWaitTime(Context context) {
        // Appends one localized part per positive wait field, each followed by ", ", then cuts the
        // last two characters. For example, with h=1, m=0, s=30 the minutes are skipped and the
        // result is the hour text, ", " and the second text. When all three are zero or negative
        // the builder stays empty, and Math.max keeps the end index at 0 so an empty string is
        // returned instead of throwing.
        StringBuilder result = new StringBuilder();
        int wait_h = getWait_h();
        if (wait_h > 0) {
            // The string resource is formatted with the number as its argument, so the resource
            // decides the wording and placement of the value.
            result.append(context.getString(R.string.wait_hour, wait_h)).append(", ");
        }
        int wait_m = getWait_m();
        if (wait_m > 0) {
            result.append(context.getString(R.string.wait_min, wait_m)).append(", ");
        }
        int wait_s = getWait_s();
        if (wait_s > 0) {
            result.append(context.getString(R.string.wait_sec, wait_s)).append(", ");
        }
        // Drop the trailing ", " separator
        return result.substring(0, Math.max(0, result.length() - 2));
    }

    /**
     * Returns the array itself; changing its elements later does not update a food-type set that
     * getFoodTypes has already cached.
     */
    public CounterGroup[] getGroups() {
        return groups;
    }

    /**
     * Does not clear parsedFoodTypes, so if getFoodTypes ran before this call it keeps returning
     * the names of the old groups.
     */
    public void setGroups(CounterGroup[] groups) {
        this.groups = groups;
    }

    /**
     * Collects the group names, computed once and cached
     *
     * @return Sorted food types
     */
    public final SortedSet<String> getFoodTypes() {
        // Built on the first call only; later calls return the same TreeSet instance, so a caller
        // that modifies the returned set changes the cache. The TreeSet drops duplicate names and
        // sorts them in natural string order. For example, groups named "Snacks", "Drinks" and
        // "Snacks" give {"Drinks", "Snacks"}. Because TreeSet uses natural ordering, each group
        // name must be non-null. With null groups the result is an empty set.
        if (parsedFoodTypes == null) {
            parsedFoodTypes = new TreeSet<>();
            if (groups != null) {
                for (CounterGroup group : groups) {
                    parsedFoodTypes.add(group.getName());
                }
            }
        }
        return parsedFoodTypes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes, because a parcel has no field names;
     * adding or moving a field in one method without the other shifts every later value into the
     * wrong field.
     */
    private void readFromParcel(Parcel source) {
        this.id = source.readLong();
        this.username = source.readString();
        this.printer_ip = source.readString();
        this.venue_id = source.readLong();
        this.name = source.readString();
        this.staff_members = source.readString();
        this.order_capacity = source.readInt();
        this.fast_pass_lane = source.readInt();
        this.status = source.readInt();
        this.status_description = source.readString();
        this.promo_enabled = source.readInt();
        this.drink_limit = source.readInt();
        this.fee = source.readInt();
        this.fee_in_percent = source.readInt();
        this.convince_fee = source.readDouble();
        this.wait_h = source.readInt();
        this.wait_m = source.readInt();
        this.wait_s = source.readInt();
        this.welcome_text = source.readString();
        this.pickup_location = source.readString();
        this.first_screen = source.readString();
        this.login_required = source.readInt();
        this.tip_enabled = source.readInt();
        this.image_url = source.readString();
        this.vendor_type = source.readInt();
        this.seat_confirmation = source.readInt();
        this.food_count = source.readInt();
        this.drink_count = source.readInt();
        this.mixer_count = source.readInt();
        this.mixer_built_count = source.readInt();
        this.merch_count = source.readInt();
        this.bundle_count = source.readInt();
        this.fee_text = source.readString();
        this.collected_tax_rate = source.readDouble();
        this.tax_on_total = source.readInt();
        this.tax_on_fee = source.readInt();
        this.tax_on_tip = source.readInt();
        this.tax_charge_after_discount = source.readInt();
        this.quick_order_view = source.readInt();
        this.quick_order_image = source.readString();
        // The class loader of the concrete type lets the parcel find that type's CREATOR; a null
        // written by writeParcelable comes back as null.
        this.alcohol = source.readParcelable(AlcoholInfo.class.getClassLoader());
        this.campus_info = source.readParcelable(CampusInfo.class.getClassLoader());
        // Length prefix written by writeToParcel. When it is 0 the typed array was never written,
        // so reading it here would consume bytes that belong to nothing; groups then stays at its
        // default of null.
        int groupsLen = source.readInt();
        if (groupsLen > 0) {
            this.groups = source.createTypedArray(CounterGroup.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write pairs one-to-one and in order with a read in readFromParcel; both methods
        // have to change together.
        dest.writeLong(this.id);
        dest.writeString(this.username);
        dest.writeString(this.printer_ip);
        dest.writeLong(this.venue_id);
        dest.writeString(this.name);
        dest.writeString(this.staff_members);
        dest.writeInt(this.order_capacity);
        dest.writeInt(this.fast_pass_lane);
        dest.writeInt(this.status);
        dest.writeString(this.status_description);
        dest.writeInt(this.promo_enabled);
        dest.writeInt(this.drink_limit);
        dest.writeInt(this.fee);
        dest.writeInt(this.fee_in_percent);
        dest.writeDouble(this.convince_fee);
        dest.writeInt(this.wait_h);
        dest.writeInt(this.wait_m);
        dest.writeInt(this.wait_s);
        dest.writeString(this.welcome_text);
        dest.writeString(this.pickup_location);
        dest.writeString(this.first_screen);
        dest.writeInt(this.login_required);
        dest.writeInt(this.tip_enabled);
        dest.writeString(this.image_url);
        dest.writeInt(this.vendor_type);
        dest.writeInt(this.seat_confirmation);
        dest.writeInt(this.food_count);
        dest.writeInt(this.drink_count);
        dest.writeInt(this.mixer_count);
        dest.writeInt(this.mixer_built_count);
        dest.writeInt(this.merch_count);
        dest.writeInt(this.bundle_count);
        dest.writeString(this.fee_text);
        dest.writeDouble(this.collected_tax_rate);
        dest.writeInt(this.tax_on_total);
        dest.writeInt(this.tax_on_fee);
        dest.writeInt(this.tax_on_tip);
        dest.writeInt(this.tax_charge_after_discount);
        dest.writeInt(this.quick_order_view);
        dest.writeString(this.quick_order_image);
        // writeParcelable records the object's class before its contents, which is what
        // readParcelable with a class loader relies on.
        dest.writeParcelable(this.alcohol, flags);
        dest.writeParcelable(this.campus_info, flags);
        // Null and empty arrays both produce 0 here. For example, three groups write 3 and then
        // the typed array, while none write only 0.
        dest.writeInt(groups != null ? groups.length : 0);
        // The reader only reads the typed array when the length is positive
        if (groups != null && groups.length > 0) {
            dest.writeTypedArray(groups, flags);
        }
    }

    /**
     * Android looks up this static field to rebuild Counter objects from a parcel, and newArray
     * supplies typed arrays of the requested size.
     */
    public static final Creator<Counter> CREATOR = new Creator<Counter>() {
        @Override
        public Counter createFromParcel(Parcel source) {
            return new Counter(source);
        }

        @Override
        public Counter[] newArray(int size) {
            return new Counter[size];
        }
    };

    @Override
    public int compareTo(@NonNull Counter another) {
        // Compares the other counter's name against this one, the reverse of the usual order, so
        // sorting puts names in descending order: with this named "Alpha" and another named "Beta"
        // the result is positive and "Alpha" sorts after "Beta". The name of another must be set,
        // because compareTo is called on it. A null argument gives 1, placing this counter after
        // it.
        return (another == null ? 1 : another.name.compareTo(this.name));
    }

    /**
     * Inner class containing group info
     */
    public static class CounterGroup implements Parcelable {

        /**
         * Group id from JSON; only its parcel format and accessors use it here.
         */
        @JsonProperty("id")
        private long id;

        /**
         * Read by Counter.getFoodTypes as the food-type label.
         */
        @JsonProperty("name")
        private String name;

        public CounterGroup() {
        }

        /**
         * Convenience constructor setting both fields directly, without Jackson.
         */
        public CounterGroup(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * Reads id then name, the same order writeToParcel writes them.
         */
        protected CounterGroup(Parcel in) {
            id = in.readLong();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Counter.readFromParcel passes this to createTypedArray to rebuild each element of the
         * groups array.
         */
        public static final Creator<CounterGroup> CREATOR = new Creator<CounterGroup>() {
            @Override
            public CounterGroup createFromParcel(Parcel in) {
                return new CounterGroup(in);
            }

            @Override
            public CounterGroup[] newArray(int size) {
                return new CounterGroup[size];
            }
        };

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // The id is written before the name, the order the Parcel constructor reads them in.
            dest.writeLong(id);
            dest.writeString(name);
        }
    }
}
