/*
 * Declares the Retrofit endpoints for accounts, payment profiles, orders, promos, the cart and
 * checkout. POST methods marked FormUrlEncoded send each Field argument as an entry in a
 * form-encoded body, and GET methods send their Query arguments in the URL; every method also
 * passes api_key. Each method returns an unexecuted Call, so the caller chooses between execute
 * and enqueue. Paths begin with a slash, so Retrofit resolves them from the host root of the base
 * URL and drops any path the base URL has.
 */
package com.valtetro.android.rest.api;

import com.valtetro.android.data.CheckoutRequestId;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.PromoItem;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Account, payment profile, promo, cart and checkout calls.
 */
public interface UserApi {

    /**
     * login and signUp both return a User. Retrofit leaves out of the form body any Field whose
     * value is null.
     */
    @FormUrlEncoded
    @POST("/users/login")
    Call<User> login(@Field("email") String email, @Field("password") String password, @Field("device_id") String device_id, @Field("venue_id") String venue_id, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/signup")
    Call<User> signUp(@Field("name") String name, @Field("venue_id") String venue_id, @Field("email") String email, @Field("password") String password, @Field("device_id") String device_id, @Field("fb_id") String fb_id, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/forgot_password")
    Call<Success> forgotPassword(@Field("email") String email, @Field("platform") String platform, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/new_password")
    Call<Success> setNewPassword(@Field("password") String password, @Field("confirm_password") String confirm_password, @Field("auth") String auth, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/edit_profile")
    Call<Success> editProfile(@Field("user_id") String user_id, @Field("name") String name, @Field("email") String email, @Field("password") String password, @Field("new_password") String new_password, @Field("api_key") String api_key);

    /**
     * Returns Call<Object>, so the converter hands back an untyped body rather than a dedicated
     * class, and callers must inspect it themselves.
     */
    @FormUrlEncoded
    @POST("/users/change_password")
    Call<Object> changePassword(@Field("user_id") String user_id, @Field("old_password") String old_password, @Field("new_password") String new_password, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/photo")
    Call<Success> updatePhoto(@Field("user_id") String user_id, @Field("name") String name, @Field("email") String email, @Field("password") String password, @Field("profile_image") String profile_image, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/orders/email")
    Call<Success> sendEmail(@Field("order_id") String order_id, @Field("email") String email, @Field("api_key") String api_key);

    /**
     * Shares the /users/payment_profile path with savePaymentMethod below. This GET reads the
     * stored profile as CreditCardInfo, while the POST sends a new one as a form.
     */
    @GET("/users/payment_profile")
    Call<CreditCardInfo> getPaymentProfile(@Query("user_id") String user_id, @Query("venue_id") String venue_id, @Query("api_key") String api_key);

    @FormUrlEncoded
    @POST("/users/payment_profile")
    Call<Object> savePaymentMethod(@Field("user_id") String user_id, @Field("venue_id") String venue_id, @Field("provider") String provider, @Field("gateway_token") String gateway_token, @Field("card") String card, @Field("expiration_date") String expiration_date, @Field("api_key") String api_key);

    @GET("/payments/client_token")
    Call<PaymentToken> getBraintreeToken(@Query("user_id") String user_id, @Query("venue_id") String venue_id, @Query("api_key") String api_key);

    @GET("/orders")
    Call<ArrayList<Order>> getCurrentOrders(@Query("user_id") String user_id, @Query("venue_id") String venue_id, @Query("status") String status, @Query("from_date") String from_date, @Query("api_key") String api_key);

    /**
     * The primitive boolean redeemed is always sent, converted to the text true or false in the
     * query string.
     */
    @GET("/promos")
    Call<ArrayList<PromoItem>> getActivePromoList(@Query("user_id") String user_id, @Query("redeemed") boolean redeemed, @Query("api_key") String api_key);

    @FormUrlEncoded
    @POST("/promos/redeem")
    Call<Success> redeemActivePromo(@Field("user_id") String user_id, @Field("promo_id") String promo_id, @Field("api_key") String api_key);

    @FormUrlEncoded
    @POST("/promos")
    Call<Success> addPromoCode(@Field("user_id") String user_id, @Field("promo_code") String promo_code, @Field("api_key") String api_key);

    /**
     * Returns the raw ResponseBody without parsing it, so the caller must read and close it. The
     * cart, fee and tax arguments are Strings, so they go out exactly as the caller formatted
     * them.
     */
    @FormUrlEncoded
    @POST("/promos/apply")
    Call<ResponseBody> applyPromoCode(@Field("user_id") String user_id, @Field("cart") String cart, @Field("vendor_id") String vendor_id, @Field("promo_code") String promo_code, @Field("fee") String fee, @Field("tax") String tax, @Field("tax_charge_after_discount") String tax_charge_after_discount, @Field("seat_id") String seat_id, @Field("api_key") String api_key);

    /**
     * The primitive long user_id is always sent, converted to its decimal text. The returned
     * requestId is the value that checkout and miniCheckout take as request_id, so this call comes
     * before either of them.
     */
    @FormUrlEncoded
    @POST("/checkout/request_id")
    Call<CheckoutRequestId> getRequestId(@Field("api_key") String api_key, @Field("user_id") long user_id);

    @FormUrlEncoded
    @POST("/cart")
    Call<ResponseBody> getCart(@Field("cart") String cart, @Field("user_id") String user_id, @Field("vendor_id") String vendor_id, @Field("promo_code") String promo_code, @Field("seat_id") String seat_id, @Field("api_key") String api_key);

    /**
     * Every argument except request_id is a String, so amounts such as subtotal, tip, fee and tax
     * must be formatted before the call. A null String is left out of the form rather than sent
     * empty, while request_id, being a primitive, is always present.
     */
    @FormUrlEncoded
    @POST("/checkout")
    Call<ResponseBody> checkout(@Field("cart") String cart, @Field("user_id") String user_id, @Field("venue_id") String venue_id, @Field("vendor_id") String vendor_id, @Field("subtotal") String subtotal, @Field("tip") String tip, @Field("fee") String fee, @Field("tax") String tax, @Field("order_mode") String order_mode, @Field("source") String source, @Field("source_json") String source_json, @Field("card_number") String card_number, @Field("quick_checkout") String quick_checkout, @Field("expiration_date") String expiration_date, @Field("gateway") String gateway, @Field("track_data") String track_data, @Field("seat_id") String seat_id, @Field("mobile") String mobile, @Field("secondary_email") String secondary_email, @Field("api_version") String api_version, @Field("api_key") String api_key, @Field("request_id") long request_id);

    /**
     * Mixes types: venue_id and vendor_id are primitive longs and always sent, while user_id is a
     * boxed Long, so a null user id drops that field from the form. Like getCart and checkout, it
     * returns the body as a raw ResponseBody.
     */
    @FormUrlEncoded
    @POST("/checkout/mini")
    Call<ResponseBody> miniCheckout(@Field("api_key") String api_key, @Field("cart") String cart, @Field("payments") String payments, @Field("tip") String tip, @Field("dorm_id") String dorm_id, @Field("room_number") String room_number, @Field("venue_id") long venue_id, @Field("vendor_id") long vendor_id, @Field("user_id") Long user_id, @Field("submit_date") String submit_date, @Field("promo_info") String promo_info, @Field("source") String source, @Field("request_id") long request_id, @Field("fee") String fee, @Field("tax") String tax);
}
