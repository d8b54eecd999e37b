/*
 * Gives public access to CartInfo's package-private setters by forwarding each call unchanged to
 * the wrapped cart. No values are checked here, so every change lands directly on the shared
 * CartInfo and is seen by all holders of it.
 */
package com.valtetro.android.data;

import android.os.Bundle;

import java.util.ArrayList;

public final class CartInfoSetterDelegate {

  /**
   * The cart every setter writes to; fixed for the life of this object.
   */
  private final CartInfo delegate;

  public CartInfoSetterDelegate(CartInfo delegate) {
    this.delegate = delegate;
  }

  public void setCartItems(ArrayList<ItemCart> cart_items) {
    delegate.setCartItems(cart_items);
  }

  public void setCounter(Counter counter) {
    delegate.setCounter(counter);
  }

  public void setEnumTip(CartInfo.Tip enum_tip) {
    delegate.setEnumTip(enum_tip);
  }

  /**
   * Through CartInfo's setter this also clears the cached parsed promo JSON.
   */
  public void setJsonResponseStringAfterApplyingPromoCode(String jsonResponseStringAfterApplyingPromoCode) {
    delegate.setJsonResponseStringAfterApplyingPromoCode(jsonResponseStringAfterApplyingPromoCode);
  }

  public void setPromoCode(String promo_code) {
    delegate.setPromoCode(promo_code);
  }

  public void setSeatInfo(SeatInfo seatInfo) {
    delegate.setSeatInfo(seatInfo);
  }

  public void setStadium(Venue stadium) {
    delegate.setStadium(stadium);
  }

  public void setTipValue(double tip_value) {
    delegate.setTipValue(tip_value);
  }

  public void setPromoId(String promoId) {
    delegate.setPromoId(promoId);
  }

  public void setCampusSelectedOrderType(String campusSelectedOrderType) {
    delegate.setCampusSelectedOrderType(campusSelectedOrderType);
  }

  public void setCampusSelectedDeliveryAddressData(Bundle campusSelectedDeliveryAddressData) {
    delegate.setCampusSelectedDeliveryAddressData(campusSelectedDeliveryAddressData);
  }
}
