/*
 * Holds one order cart (venue, counter, seat, items, tip, promo code result and campus order
 * choices) and carries it between Android components as a Parcelable. Setters are package-private,
 * so code outside this package changes a cart through CartInfoSetterDelegate. The server response
 * after applying a promo code is kept as a raw string and parsed on demand into a cached
 * JSONObject; storing a new string drops that cache. Pickup versus delivery is not stored but
 * derived each time from the counter's fast pass lane value.
 */
package com.valtetro.android.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valtetro.android.AppUtil;
import com.valtetro.android.rest.RestCallback;

import java.math.BigDecimal;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class CartInfo implements Parcelable {
  public static final String CART_INFO = "cart_info";
  public static final Creator<CartInfo> CREATOR = new Creator<CartInfo>() {
    @Override
    public CartInfo createFromParcel(Parcel in) {
      return new CartInfo(in);
    }

    @Override
    public CartInfo[] newArray(int size) {
      return new CartInfo[size];
    }
  };
  public static final String CAMPUS_DELIVERY_ADDRESS_DORM_NAME =
      "CartInfo.CampusDeliveryAddress.DORM_NAME";
  public static final String CAMPUS_DELIVERY_ADDRESS_DORM_ID =
      "CartInfo.CampusDeliveryAddress.DORM_ID";
  public static final String CAMPUS_DELIVERY_ADDRESS_DORM_ROOM =
      "CartInfo.CampusDeliveryAddress.DORM_ROOM";
  private Venue mStadium;
  /**
   * getDeliveryType dereferences this, so it must be set before isDelivery, isPickup or
   * shouldAskForPhoneNumber are called.
   */
  private Counter mCounter;
  private SeatInfo mSeatInfo;
  /**
   * Starts at scale 2; it is parcelled as its string form and rebuilt with new BigDecimal, which
   * keeps that scale.
   */
  private BigDecimal subTotal = new BigDecimal("0.00");
  private String jsonResponseStringAfterApplyingPromoCode;
  private String promo_code = null;
  private String promoId;
  /**
   * Parcelled by constant name and restored with Tip.valueOf, so the written name must match a Tip
   * constant when read back.
   */
  private Tip enum_tip;
  private double tip_value;
  private ArrayList<ItemCart> cart_items;

  private String campusSelectedOrderType = null;
  private Bundle campusSelectedDeliveryAddressData = null;

  public CartInfo(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Items start as an empty list; promo and campus fields stay null until set.
   */
  public CartInfo(Tip defaultTip, double tipVal, Venue stadium, Counter counter, SeatInfo seatinfo) {
    this.cart_items = new ArrayList<>();
    this.enum_tip = defaultTip;
    this.tip_value = tipVal;
    this.mStadium = stadium;
    this.mCounter = counter;
    this.mSeatInfo = seatinfo;
  }

  public Venue getStadium() {
    return mStadium;
  }

  void setStadium(Venue stadium) {
    this.mStadium = stadium;
  }

  public Counter getCounter() {
    return mCounter;
  }

  void setCounter(Counter counter) {
    this.mCounter = counter;
  }

  public SeatInfo getSeatInfo() {
    return mSeatInfo;
  }

  void setSeatInfo(SeatInfo seatInfo) {
    this.mSeatInfo = seatInfo;
  }

  public String getPromoCode() {
    return promo_code;
  }

  void setPromoCode(String promo_code) {
    this.promo_code = promo_code;
  }

  public ArrayList<ItemCart> getCartItems() {
    return cart_items;
  }

  void setCartItems(ArrayList<ItemCart> cart_items) {
    this.cart_items = cart_items;
  }

  /**
   * Treats a null item list as size 0, so isCartEmpty is true in that case.
   */
  public int getCartSize() {
    return this.cart_items != null ? this.cart_items.size() : 0;
  }

  public Tip getEnumTip() {
    return enum_tip;
  }

  void setEnumTip(Tip enum_tip) {
    this.enum_tip = enum_tip;
  }

  public double getTipValue() {
    return tip_value;
  }

  void setTipValue(double tip_value) {
    this.tip_value = tip_value;
  }

  public boolean isCartEmpty() {
    return getCartSize() == 0;
  }

  public String getJsonResponseStringAfterApplyingPromoCode() {
    return jsonResponseStringAfterApplyingPromoCode;
  }

  void setJsonResponseStringAfterApplyingPromoCode(String jsonResponseStringAfterApplyingPromoCode) {
    this.jsonResponseStringAfterApplyingPromoCode = jsonResponseStringAfterApplyingPromoCode;
    // Dropping the parsed copy makes the next getCartResponseJSONAfterApplyingPromoCode parse the
    // new string instead of returning stale data.
    cartResponseJSONAfterApplyingPromoCode = null;
  }

  public int getAlcoholCount() {
    return AppUtil.getAlcoholCount(cart_items, false);
  }

  public ArrayList<ItemCart> getBundleItems() {
    // Stays null when there are no items or no match, so callers get null rather than an empty
    // list.
    ArrayList<ItemCart> bundleItems = null;
    if (cart_items != null) {
      for (ItemCart itemCart : cart_items) {
        // Matching ignores case, so a type of "bundle" or "Bundle" also counts.
        if (itemCart.item.getType().equalsIgnoreCase("BUNDLE")) {
          if (bundleItems == null) {
            bundleItems = new ArrayList<>();
          }
          bundleItems.add(itemCart);
        }
      }
    }
    return bundleItems;
  }

  void setPromoId(String promoId) {
    this.promoId = promoId;
  }

  public enum Tip {
    /**
     * Each constant carries its percentage; NOT_SELECTED carries 0.
     */
    TEN(10), FIFTEEN(15), TWENTY(20), NOT_SELECTED(0);

    private final double tipPercentage;

    Tip(double tipPercentage) {
      this.tipPercentage = tipPercentage;
    }

    public double getTipPercentage() {
      return tipPercentage;
    }
  }

  /**
   * Parsed form of the promo response string; null until the first successful parse and reset
   * whenever the string is replaced.
   */
  private JSONObject cartResponseJSONAfterApplyingPromoCode;

  public String getPromoId() {
    return promoId;
  }

  /**
   * Returns a JSONObject which contains the cart data with promo code applied.
   * The very first time this method is invoked, it will create the JSONObject instance using
   * additional resources.
   */
  public JSONObject getCartResponseJSONAfterApplyingPromoCode() {
    // The outer check skips locking once the object is cached or when the string is null or empty;
    // the repeated check inside the lock makes sure only one thread parses.
    if (cartResponseJSONAfterApplyingPromoCode == null
        && jsonResponseStringAfterApplyingPromoCode != null
        && jsonResponseStringAfterApplyingPromoCode.length() > 0) {
      synchronized (this) {
        if (cartResponseJSONAfterApplyingPromoCode == null
            && jsonResponseStringAfterApplyingPromoCode != null
            && jsonResponseStringAfterApplyingPromoCode.length() > 0) {
          try {
            cartResponseJSONAfterApplyingPromoCode =
                new JSONObject(jsonResponseStringAfterApplyingPromoCode);
          } catch (JSONException e) {
            // On malformed JSON the cache stays null, so this call returns null and the next call
            // tries to parse again.
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
          }

        }
      }
    }
    return cartResponseJSONAfterApplyingPromoCode;
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them; any mismatch shifts every
   * later value.
   */
  private void readFromParcel(Parcel in) {
    ClassLoader classLoader = getClass().getClassLoader();
    mStadium = in.readParcelable(classLoader);
    mCounter = in.readParcelable(classLoader);
    mSeatInfo = in.readParcelable(classLoader);
    subTotal = new BigDecimal(in.readString());
    jsonResponseStringAfterApplyingPromoCode = in.readString();
    promo_code = in.readString();
    promoId = in.readString();
    String enumTip = in.readString();
    enum_tip = Tip.valueOf(enumTip);
    tip_value = in.readDouble();
    // A fresh list is filled here, so after unparcelling the item list is never null.
    cart_items = new ArrayList<>();
    in.readList(cart_items, classLoader);
    campusSelectedOrderType = in.readString();
    campusSelectedDeliveryAddressData = in.readBundle(classLoader);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeParcelable(mStadium, i);
    parcel.writeParcelable(mCounter, i);
    parcel.writeParcelable(mSeatInfo, i);
    parcel.writeString(subTotal.toString());
    // Null promo response and code are written as "", so after a round trip they read back as ""
    // instead of null; hasAppliedPromoCode and the lazy parser treat both the same through their
    // length checks.
    parcel.writeString(jsonResponseStringAfterApplyingPromoCode != null
        ? jsonResponseStringAfterApplyingPromoCode : "");
    parcel.writeString(promo_code != null ? promo_code : "");
    parcel.writeString(promoId);
    parcel.writeString(enum_tip.name());
    parcel.writeDouble(tip_value);
    parcel.writeList(cart_items);
    parcel.writeString(campusSelectedOrderType);
    parcel.writeBundle(campusSelectedDeliveryAddressData);
  }

  /**
   * True only when both a non-empty promo response string and a non-empty promo code are present.
   */
  public boolean hasAppliedPromoCode() {
    return jsonResponseStringAfterApplyingPromoCode != null
        && jsonResponseStringAfterApplyingPromoCode.length() > 0
        && promo_code != null && promo_code.length() > 0;
  }

  public boolean isDelivery() {
    return getDeliveryType().equals("DELIVERY");
  }

  public boolean isPickup() {
    return getDeliveryType().equals("PICKUP");
  }

  public String getDeliveryType() {
    // Lane 0 or 2 gives DELIVERY; any other value, such as 1 or 3, gives PICKUP.
    boolean isPickup = mCounter.getFast_pass_lane() != 0 && mCounter.getFast_pass_lane() != 2;
    return isPickup ? "PICKUP" : "DELIVERY";
  }

  /**
   * True for every delivery order, because getDeliveryType returns only PICKUP or DELIVERY.
   */
  public boolean shouldAskForPhoneNumber() {
    return !isPickup();
  }

  public String getCampusSelectedOrderType() {
    return campusSelectedOrderType;
  }

  void setCampusSelectedOrderType(String campusSelectedOrderType) {
    this.campusSelectedOrderType = campusSelectedOrderType;
  }

  public Bundle getCampusSelectedDeliveryAddressData() {
    return campusSelectedDeliveryAddressData;
  }

  void setCampusSelectedDeliveryAddressData(Bundle campusSelectedDeliveryAddressData) {
    this.campusSelectedDeliveryAddressData = campusSelectedDeliveryAddressData;
  }

  /**
   * Callback for a cart request that reports success, or failure with the cause and a message.
   */
  public interface CartResponseHandler {
    void onSuccess();

    void onFailure(Throwable throwable, String errorMessage);
  }

  /**
   * Adds a success variant that receives a Bundle and a failure variant that also receives the
   * Retrofit call and its callback.
   */
  public interface ExtendedCartResponseHandler extends CartResponseHandler {
    void onSuccess(Bundle bundle);

    void onFailure(Throwable throwable, String errorMessage, Call<ResponseBody> call,
                   RestCallback<ResponseBody> restCallback);
  }
}
