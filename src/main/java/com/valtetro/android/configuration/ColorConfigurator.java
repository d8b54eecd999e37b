/*
 * Holds the parsed colour and logo settings as one style object per screen group, filled by
 * Jackson from the matching keys of the styles object. The getters return each group as parsed, so
 * a key absent from the JSON leaves its group null and callers such as initSections in
 * MainActivity chain straight through it. The property names come from the getter names, and they
 * match the fields, so renaming either one changes the JSON key that is read.
 */
package com.valtetro.android.configuration;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.configuration.styles.ItemsStyle;
import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.configuration.styles.LevelAndSeatStyle;
import com.valtetro.android.configuration.styles.LoginStyle;
import com.valtetro.android.configuration.styles.OrderDetailStyle;
import com.valtetro.android.configuration.styles.PastOrderStyle;
import com.valtetro.android.configuration.styles.PaymentStyle;
import com.valtetro.android.configuration.styles.QuickOrderStyle;
import com.valtetro.android.configuration.styles.CartStyle;
import com.valtetro.android.configuration.styles.ConfirmationStyle;
import com.valtetro.android.configuration.styles.BuildADrinkStyle;
import com.valtetro.android.configuration.styles.VendorStyle;

/**
 * Colour configuration bound by Jackson from the configuration's "styles" object, one group per key.
 */
public class ColorConfigurator {

    /**
     * Each field's name must stay equal to its JSON key and its getter's property name.
     */
    private GeneralStyle general;
    private ItemsStyle items;
    private SegmentedControlStyle segmentedControl;
    private LevelAndSeatStyle levelAndSeat;
    private LoginStyle login;
    private OrderDetailStyle orderDetail;
    private PastOrderStyle pastOrder;
    private PaymentStyle payment;
    private QuickOrderStyle quickOrder;
    private CartStyle cart;
    private ConfirmationStyle confirmation;
    private BuildADrinkStyle buildADrink;
    private VendorStyle vendor;

    public GeneralStyle getGeneral() {
        return general;
    }

    public ItemsStyle getItems() {
        return items;
    }

    public SegmentedControlStyle getSegmentedControl() {
        return segmentedControl;
    }

    public LevelAndSeatStyle getLevelAndSeat() {
        return levelAndSeat;
    }

    public LoginStyle getLogin() {
        return login;
    }

    public OrderDetailStyle getOrderDetail() {
        return orderDetail;
    }

    public PastOrderStyle getPastOrder() {
        return pastOrder;
    }

    public PaymentStyle getPayment() {
        return payment;
    }

    public QuickOrderStyle getQuickOrder() {
        return quickOrder;
    }

    public CartStyle getCart() {
        return cart;
    }

    public ConfirmationStyle getConfirmation() {
        return confirmation;
    }

    public BuildADrinkStyle getBuildADrink() {
        return buildADrink;
    }

    public VendorStyle getVendor() {
        return vendor;
    }
}
