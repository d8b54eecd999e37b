/*
 * Holds one venue's settings, decoded by Jackson from a JSON object whose keys are named in the
 * @JsonProperty annotations, and carries the same data between Android components as a Parcelable.
 * writeToParcel and readFromParcel move all instance fields, including the food type list, in one
 * fixed order, so the two methods must change together. A few derived readers split the raw event
 * string into a date, a title and the parts of that title, and isSeatRequired turns the
 * seat_required code into a boolean. Venues order by name in reverse alphabetical order.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtetro.android.configuration.MyBooleanDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

/**
 * Sorting a list of venues with compareTo puts them in descending name order, and the Parcelable
 * side lets a venue be put into an Intent or Bundle and rebuilt from it by CREATOR.
 */
public class Venue implements Comparable<Venue>, Parcelable {

    public static final String STADIUM = "stadium";

    public static final String VENUE_LIST = "venue_list";

    @JsonProperty("id")
    private long id;
    @JsonProperty("admin_id")
    private long admin_id;
    @JsonProperty("text_number")
    private String text_number;
    @JsonProperty("tweet")
    private String tweet;
    @JsonProperty("twitter_rss")
    private String twitter_rss;
    @JsonProperty("event")
    private String event;
    @JsonProperty("links")
    private String links;
    @JsonProperty("ticket_url")
    private String ticket_url;
    @JsonProperty("info")
    private String info;
    @JsonProperty("name")
    private String name;
    @JsonProperty("welcome_text")
    private String welcome_text;
    @JsonProperty("call_number")
    private String call_number;
    @JsonProperty("drink_limit")
    private String drink_limit;
    @JsonProperty("is_open")
    private int is_open;
    @JsonProperty("fee")
    private int fee;
    @JsonProperty("fee_in_percent")
    private int fee_in_percent;
    @JsonProperty("tax_percentage")
    private double tax_percentage;
    @JsonProperty("convince_fee")
    private double convince_fee;
    @JsonProperty("tip_status")
    private String tip_status;
    @JsonProperty("status")
    private int status;
    @JsonProperty("receipt_text")
    private String receipt_text;
    @JsonProperty("fee_text")
    private String fee_text;

    /**
     * Starts at 1, so a venue built with the empty constructor reports isSeatRequired() as true
     * until JSON, a parcel or the setter supplies another value.
     */
    @JsonProperty("seat_required")
    private int seat_required=1;
    @JsonProperty("first_screen")
    private String first_screen;
    @JsonProperty("pickup_text")
    private String pickup_text;
    @JsonProperty("pickup_location")
    private String pickup_location;
    @JsonProperty("seat_geek")
    private String seat_geek;
    @JsonProperty("vendor_count")
    private int vendor_count;
    @JsonProperty("default_vendor_id")
    private long default_vendor_id;
    @JsonProperty("food_count")
    private int food_count;
    @JsonProperty("drink_count")
    private int drink_count;
    @JsonProperty("mixer_count")
    private int mixer_count;
    @JsonProperty("merch_count")
    private int merch_count;
    @JsonProperty("status_description")
    private String status_description;
    @JsonProperty("created_on")
    private String created_on;
    @JsonProperty("image_url")
    private String image_url;
    @JsonProperty("tel")
    private String tel;
    @JsonProperty("notification_check_interval")
    private String notification_check_interval;
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    @JsonProperty("distance")
    private String distance;
    /**
     * The annotation still applies to the field below despite the blank line; promo_enabled stays
     * 0 when the JSON has no promo_enabled key.
     */
    @JsonProperty("promo_enabled")

    private int promo_enabled = 0;
    /**
     * Filled only from JSON, the setter or a parcel; the long constructor does not assign it, so
     * there it stays 0.
     */
    @JsonProperty("venue_id")
    private long venue_id;

    @JsonProperty("use_braintree")
    private int use_braintree;

    @JsonProperty("bundle_count")
    private int bundle_count;

    @JsonProperty("default_vendor")
    private String default_vendor;

    @JsonProperty("is_drink_limit_per_event")
    private int is_drink_limit_per_event;

    @JsonProperty("type")
    private int type;

    @JsonProperty("city_name")
    private String city_name;

    @JsonProperty("short_state")
    private String short_state;

    /**
     * The JSON key campus_icon maps onto a field with a camel-case name, so both names refer to
     * the same value.
     */
    @JsonProperty("campus_icon")
    private String campusIconUrl;

    /**
     * Read through MyBooleanDeserializer instead of Jackson's default boolean handling; in a
     * parcel it travels as the int 1 or 0.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    @JsonProperty("use_sandbox_gateway")
    private boolean usesSandboxGateway;

    /**
     * Empty constructor
     */
    public Venue() {
    }

    /**
     * Copies each argument into its field. venue_id, use_braintree, bundle_count, default_vendor,
     * is_drink_limit_per_event and availableFoodTypes are not assigned here, so they keep their
     * defaults of 0 or null. The info_only argument is not stored in any field.
     */
    public Venue(long id, long admin_id, String text_number, String tweet, String twitter_rss, String event, String links, String ticket_url, String info, String name, String welcome_text, String call_number, String drink_limit, int is_open, int fee, int fee_in_percent, double tax_percentage, double convince_fee, String tip_status, int status, String receipt_text, String fee_text, int seat_required, String first_screen, String pickup_text, String pickup_location, String seat_geek, int vendor_count, long default_vendor_id, int food_count, int drink_count, int mixer_count, int merch_count, String status_description, String created_on, String image_url, String tel, String notification_check_interval, double latitude, double longitude, String distance, int p_promo_enabled, String info_only, int type, String city_name, String short_state, String _campusIconUrl, boolean usesSandboxGateway) {
        this.id = id;
        this.admin_id = admin_id;
        this.text_number = text_number;
        this.tweet = tweet;
        this.twitter_rss = twitter_rss;
        this.event = event;
        this.links = links;
        this.ticket_url = ticket_url;
        this.info = info;
        this.name = name;
        this.welcome_text = welcome_text;
        this.call_number = call_number;
        this.drink_limit = drink_limit;
        this.is_open = is_open;
        this.fee = fee;
        this.fee_in_percent = fee_in_percent;

        this.tax_percentage = tax_percentage;
        this.convince_fee = convince_fee;
        this.tip_status = tip_status;
        this.status = status;
        this.receipt_text = receipt_text;
        this.fee_text = fee_text;
        this.seat_required = seat_required;
        this.first_screen = first_screen;
        this.pickup_text = pickup_text;
        this.pickup_location = pickup_location;
        this.seat_geek = seat_geek;
        this.vendor_count = vendor_count;
        this.default_vendor_id = default_vendor_id;
        this.food_count = food_count;
        this.drink_count = drink_count;
        this.mixer_count = mixer_count;
        this.merch_count = merch_count;
        this.status_description = status_description;
        this.created_on = created_on;
        this.image_url = image_url;
        this.tel = tel;
        this.notification_check_interval = notification_check_interval;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.promo_enabled=p_promo_enabled;
        this.type=type;
        this.city_name=city_name;
        this.short_state=short_state;
        this.campusIconUrl=_campusIconUrl;
        this.usesSandboxGateway=usesSandboxGateway;
    }

    /**
     * Constructor for use when de-parcelling data over Intents
     *
     * @param in The parcelled data
     */
    public Venue(Parcel in) {
        // Reads the fields in the exact order writeToParcel wrote them, which is the only way a
        // Parcel can be decoded because it carries no field names.
        readFromParcel(in);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAdminId() {
        return admin_id;
    }

    public void setAdminId(long admin_id) {
        this.admin_id = admin_id;
    }

    public String getTextNumber() {
        return text_number;
    }

    public void setTextNumber(String text_number) {
        this.text_number = text_number;
    }

    public String getTweet() {
        return tweet;
    }

    public void setTweet(String tweet) {
        this.tweet = tweet;
    }

    public String getTwitterRss() {
        return twitter_rss;
    }

    public void setTwitterRss(String twitter_rss) {
        this.twitter_rss = twitter_rss;
    }

    /**
     * Returns the second piece of event after splitting on a hyphen followed by a space. For "Sat
     * 5/4 - Home Game" the pieces are "Sat 5/4 " and "Home Game", so the result is "Home Game". It
     * returns null when event is null, empty or has no "- ". For "A - B - C" only "B " is
     * returned, with its trailing space kept.
     */
    public String getEvent() {
        String retString = null;

        if (event != null && event.length() > 0) {
            String[] split = event.split("- ");
            if (split.length > 1)
                retString = split[1];
        }
        return retString;
    }

    /**
     * Takes the text before the first hyphen, minus the one character just before it, which is
     * expected to be a space. For "Sat 5/4 - Home Game" the hyphen is at index 8, so substring(0,
     * 7) gives "Sat 5/4". Returns null when event is null or has no hyphen. A hyphen at index 0
     * gives an end index of -1, and substring then throws.
     */
    public String getDate() {
        return (event != null && event.indexOf("-") != -1) ? event.substring(0, event.indexOf("-") - 1) : null;
    }

    public int getUseBraintree() {
        return use_braintree;
    }

    public void setUseBraintree(int use_braintree) {
        this.use_braintree = use_braintree;
    }

    public void setIsDrinkLimitPerEvent(int is_drink_limit_per_event){
        this.is_drink_limit_per_event = is_drink_limit_per_event;
    }

    public int getIsDrinkLimitPerEvent(){
        return this.is_drink_limit_per_event;
    }

    /**
     * Returns the part of the event title before its first remaining hyphen, or "" when there is
     * no title. For "Sat 5/4 - Stadium-Home Game" the title is "Stadium-Home Game", so this
     * returns "Stadium".
     */
    public String getEventDateAndPlace() {
        String[] comps = getEventComponents();
        return (comps != null && comps.length > 0) ? comps[0] : "";
    }

    /**
     * Returns the part of the event title after its first hyphen, or "" when the title has no
     * hyphen. For the title "Stadium-Home Game" this gives "Home Game". A title with no hyphen
     * splits into one element, so the result is "".
     */
    public String getEventDescription() {
        String[] comps = getEventComponents();
        return (comps != null && comps.length > 1) ? comps[1] : "";
    }

    /**
     * Works on getEvent()'s result, the text after "- ", not on the raw event field. It splits on
     * a bare hyphen, so the date part that came before "- " is already gone. Returns null only
     * when getEvent() does.
     */
    private String[] getEventComponents() {
        String event = getEvent();
        return (event != null) ? event.split("-") : null;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getTicketUrl() {
        return ticket_url;
    }

    public void setTicketUrl(String ticket_url) {
        this.ticket_url = ticket_url;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWelcomeText() {
        return welcome_text;
    }

    public void setWelcomeText(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    public String getCallNumber() {
        return call_number;
    }

    public void setCallNumber(String call_number) {
        this.call_number = call_number;
    }

    public String getDrinkLimit() {
        return drink_limit;
    }

    public void setDrinkLimit(String drink_limit) {
        this.drink_limit = drink_limit;
    }

    public int getIsOpen() {
        return is_open;
    }

    public void setIsOpen(int is_open) {
        this.is_open = is_open;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getFeeInPercent() {
        return fee_in_percent;
    }

    public void setFeeInPercent(int fee_in_percent) {
        this.fee_in_percent = fee_in_percent;
    }

    public double getTaxPercentage() {
        return tax_percentage;
    }

    public void setTaxPercentage(double tax_percentage) {
        this.tax_percentage = tax_percentage;
    }

    public double getConvinceFee() {
        return convince_fee;
    }

    public void setConvinceFee(double convince_fee) {
        this.convince_fee = convince_fee;
    }

    public String getTipStatus() {
        return tip_status;
    }

    public void setTipStatus(String tip_status) {
        this.tip_status = tip_status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReceiptText() {
        return receipt_text;
    }

    public void setReceiptText(String receipt_text) {
        this.receipt_text = receipt_text;
    }

    public String getFeeText() {
        return fee_text;
    }

    public void setFeeText(String fee_text) {
        this.fee_text = fee_text;
    }

    public int getSeatRequired() {
        return seat_required;
    }

    public void setSeatRequired(int seat_required) {
        this.seat_required = seat_required;
    }

    @JsonIgnore
    public boolean isSeatRequired(){
        // Both codes 1 and 2 count as required; 0 and any other value count as not required.
        return (getSeatRequired() == 1 || getSeatRequired() == 2);
    }

    public String getFirstScreen() {
        return first_screen;
    }

    public void setFirstScreen(String first_screen) {
        this.first_screen = first_screen;
    }

    public String getPickupText() {
        return pickup_text;
    }

    public void setPickupText(String pickup_text) {
        this.pickup_text = pickup_text;
    }

    public String getPickupLocation() {
        return pickup_location;
    }

    public void setPickupLocation(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getSeatGeek() {
        return seat_geek;
    }

    public void setSeatGeek(String seat_geek) {
        this.seat_geek = seat_geek;
    }

    public int getVendorCount() {
        return vendor_count;
    }

    /**
     * The argument is named counter_count but is stored as vendor_count.
     */
    public void setVendorCount(int counter_count) {
        this.vendor_count = counter_count;
    }

    public long getDefaultVendorId() {
        return default_vendor_id;
    }

    public void setDefaultVendorId(long default_vendor_id) {
        this.default_vendor_id = default_vendor_id;
    }

    public int getFoodCount() {
        return food_count;
    }

    public void setFoodCount(int food_count) {
        this.food_count = food_count;
    }

    public int getDrinkCount() {
        return drink_count;
    }

    public void setDrinkCount(int drink_count) {
        this.drink_count = drink_count;
    }

    public int getMixerCount() {
        return mixer_count;
    }

    public void setMixerCount(int mixer_count) {
        this.mixer_count = mixer_count;
    }

    public int getMerchCount() {
        return merch_count;
    }

    public void setMerchCount(int merch_count) {
        this.merch_count = merch_count;
    }

    public String getStatusDescription() {
        return status_description;
    }

    public void setStatusDescription(String status_description) {
        this.status_description = status_description;
    }

    public String getCreatedOn() {
        return created_on;
    }

    public void setCreatedOn(String created_on) {
        this.created_on = created_on;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getNotification_check_interval() {
        return notification_check_interval;
    }

    public void setNotification_check_interval(String notification_check_interval) {
        this.notification_check_interval = notification_check_interval;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getPromo_enabled() {
        return promo_enabled;
    }

    public void setPromo_enabled(int promo_enabled) {
        this.promo_enabled = promo_enabled;
    }

    public long getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(long venue_id) {
        this.venue_id = venue_id;
    }

    public int getBundle_count() {
        return bundle_count;
    }

    public void setBundle_count(int bundle_count) {
        this.bundle_count = bundle_count;
    }

    public String getDefault_vendor() {
        return default_vendor;
    }

    public void setDefault_vendor(String default_vendor) {
        this.default_vendor = default_vendor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getShort_state() {
        return short_state;
    }

    public void setShort_state(String short_state) {
        this.short_state = short_state;
    }

    public String getCampusIconUrl() {
        return campusIconUrl;
    }

    public void setCampusIconUrl(String campusIconUrl) {
        this.campusIconUrl = campusIconUrl;
    }

    /**
     * Must consume values in the same order and with the same types as writeToParcel. Inserting or
     * reordering one read without the matching write shifts every later value into the wrong
     * field.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        admin_id = in.readLong();
        text_number =  in.readString();
        tweet = in.readString();
        twitter_rss =  in.readString();
        event = in.readString();
        links = in.readString();
        ticket_url = in.readString();
        info = in.readString();
        name = in.readString();
        welcome_text = in.readString();
        call_number = in.readString();
        drink_limit = in.readString();
        is_open = in.readInt();
        fee = in.readInt();
        fee_in_percent = in.readInt();
        tax_percentage = in.readDouble();
        convince_fee = in.readDouble();
        tip_status =  in.readString();
        status = in.readInt();
        receipt_text = in.readString();
        fee_text = in.readString();
        seat_required = in.readInt();
        first_screen = in.readString();
        pickup_text = in.readString();
        pickup_location = in.readString();
        seat_geek = in.readString();
        vendor_count = in.readInt();
        default_vendor_id = in.readLong();
        food_count = in.readInt();
        drink_count = in.readInt();
        mixer_count = in.readInt();
        merch_count = in.readInt();
        status_description =  in.readString();
        created_on = in.readString();
        image_url = in.readString();
        tel = in.readString();
        notification_check_interval =  in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readString();
        promo_enabled = in.readInt();
        venue_id = in.readLong();
        use_braintree = in.readInt();
        bundle_count = in.readInt();
        default_vendor = in.readString();
        is_drink_limit_per_event = in.readInt();
        type = in.readInt();
        city_name = in.readString();
        short_state = in.readString();
        campusIconUrl = in.readString();
        // The boolean was written as an int, so only an exact 1 restores true.
        usesSandboxGateway= in.readInt()==1;
        // Built through FoodType.CREATOR. A list written as null comes back as null rather than as
        // an empty list.
        availableFoodTypes = in.createTypedArrayList(FoodType.CREATOR);
    }
    /**
     * Save the details of the object to a Parcel
     *
     * @param dest  The Parcel being written to
     * @param flags Addition flags (not used)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fixes the wire order that readFromParcel depends on. A new field must be written here
        // and read there at the same position, with matching write and read types such as
        // writeLong with readLong.
        dest.writeLong(id);
        dest.writeLong(admin_id);
        dest.writeString(text_number);
        dest.writeString(tweet);
        dest.writeString(twitter_rss);
        dest.writeString(event);
        dest.writeString(links);
        dest.writeString(ticket_url);
        dest.writeString(info);
        dest.writeString(name);
        dest.writeString(welcome_text);
        dest.writeString(call_number);
        dest.writeString(drink_limit);
        dest.writeInt(is_open);
        dest.writeInt(fee);
        dest.writeInt(fee_in_percent);
        dest.writeDouble(tax_percentage);
        dest.writeDouble(convince_fee);
        dest.writeString(tip_status);
        dest.writeInt(status);
        dest.writeString(receipt_text);
        dest.writeString(fee_text);
        dest.writeInt(seat_required);
        dest.writeString(first_screen);
        dest.writeString(pickup_text);
        dest.writeString(pickup_location);
        dest.writeString(seat_geek);
        dest.writeInt(vendor_count);
        dest.writeLong(default_vendor_id);
        dest.writeInt(food_count);
        dest.writeInt(drink_count);
        dest.writeInt(mixer_count);
        dest.writeInt(merch_count);
        dest.writeString(status_description);
        dest.writeString(created_on);
        dest.writeString(image_url);
        dest.writeString(tel);
        dest.writeString(notification_check_interval);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(distance);
        dest.writeInt(promo_enabled);
        dest.writeLong(venue_id);
        dest.writeInt(use_braintree);
        dest.writeInt(bundle_count);
        dest.writeString(default_vendor);
        dest.writeInt(is_drink_limit_per_event);
        dest.writeInt(type);
        dest.writeString(city_name);
        dest.writeString(short_state);
        dest.writeString(campusIconUrl);
        // Parcel is written with a plain int here, 1 for true and 0 for false, which
        // readFromParcel compares against 1.
        dest.writeInt(usesSandboxGateway?1:0);
        // writeTypedList accepts a null list and records it so that createTypedArrayList returns
        // null. Each FoodType writes itself through its own Parcelable methods.
        dest.writeTypedList(availableFoodTypes);
    }

    /**
     * Necessary for Parcelable
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        // Android finds this creator by the required static name CREATOR when it rebuilds a Venue
        // from a Parcel; it delegates to the Parcel constructor.
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        // Gives the framework a correctly typed array; its slots start as null.
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * Necessary for Comparable
     */
    @Override
    public int compareTo(Venue another) {
        // The operands are swapped, so ordering is descending. For this = "Arena" and another =
        // "Bowl", "Bowl".compareTo("Arena") is positive, which places Arena after Bowl. A null
        // argument returns 1. Both names must be non-null, or the String comparison throws.
        return (another == null) ? 1 : another.name.compareTo(this.name);
    }

    /**
     * Necessary for Parcelable
     */
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, which is the only special content
        // this flag reports.
        return 0;
    }

    /**
     * Ignored by Jackson, so JSON never fills it; it is set only through the setter or restored
     * from a parcel, and it is null until then.
     */
    @JsonIgnore
    private ArrayList<FoodType> availableFoodTypes;

    /**
     * Returns the stored list itself, so changes made by the caller show up in this venue.
     */
    public ArrayList<FoodType> getAvailableFoodTypes() {
        return availableFoodTypes;
    }

    public void setAvailableFoodTypes(ArrayList<FoodType> availableFoodTypes) {
        this.availableFoodTypes = availableFoodTypes;
    }

    public static final int CAMPUS_TYPE=4;

    /**
     * Has neither a get nor an is prefix, so Jackson does not detect it as a getter; the value is
     * bound through the annotated field instead.
     */
    public boolean usesSandboxGateway() {
        return usesSandboxGateway;
    }

}
