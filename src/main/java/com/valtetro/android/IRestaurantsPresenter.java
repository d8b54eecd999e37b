package com.valtetro.android;

import com.valtetro.android.data.Counter;

import java.util.ArrayList;

/**
 * A view of the campus restaurants (list or map) that RestaurantsActivity fills.
 */
public interface IRestaurantsPresenter {

    void setRestaurants(ArrayList<Counter> restaurants);
}
