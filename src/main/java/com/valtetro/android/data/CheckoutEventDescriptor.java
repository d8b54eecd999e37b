/*
 * Mutable holder filled through its setters with a checkout's total, user id, vendor id and
 * timestamp, and read back through the matching getters. It does no checking or conversion.
 */
package com.valtetro.android.data;

/**
 * Describes a completed checkout to the host app's CheckoutObserver.
 */
public class CheckoutEventDescriptor {

    private double mTotalAmount;
    /**
     * A boxed Long, unlike the primitive vendor id, so it can be null when no user id is set.
     * getUserId returns that null as is.
     */
    private Long mUserId;
    private long mVendorId;
    private String mTimestamp;

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        mTotalAmount = totalAmount;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public long getVendorId() {
        return mVendorId;
    }

    public void setVendorId(long vendorId) {
        mVendorId = vendorId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }
}
