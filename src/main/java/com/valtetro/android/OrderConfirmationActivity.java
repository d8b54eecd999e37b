/*
 * Shows the confirmation screen after a checkout: the confirmation code, delivery or pickup
 * details, the counter image, a collapsible map for pickup orders, and a list summing up what was
 * bought and how it was paid. onCreate reads everything from the launching Intent's extras and
 * fills the header views. It then hands the cart, total and payments to SummaryAdapter, whose rows
 * are built by the BaseViewHolder subclasses. For pickup orders the map frame and the list share a
 * CoordinatorLayout: MapViewBehavior slides and fades the frame as the list scrolls, and
 * OrderSummaryListBehavior keeps the list below it and sized to the freed space.
 */
package com.valtetro.android;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.AdditionalItem;
import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings( "deprecation" )
public class OrderConfirmationActivity extends BaseActivity {

	private static final String TAG = "OrderConfirmation";
	/**
	 * Cart rows of the summary; together with mTotal and mPayments it fixes the adapter's row
	 * order: items first, then one total row, then payments.
	 */
	private ArrayList<CartCheckoutController.MiniCartItem> mMiniCart;
	/**
	 * Order total from the extras, 0 when missing; it is the total row's value and fills in a lone
	 * payment that has no amount.
	 */
	private double mTotal;
	private OrderCheckoutSummary mOrderSummary;
	private ArrayList<PaymentMethod> mPayments;
    /**
     * Counter the order was placed at; its campus info supplies the pickup address and map
     * coordinates, and it is passed on to the full-screen map.
     */
    private Counter restaurant;
	private RecyclerView mRecyclerView;
    /**
     * Set only for pickup orders; loads the counter image into the map marker and is released in
     * onDestroy.
     */
    private MapMarkerImageLoader mMapMarkerImageLoader;
    /**
     * Stays null for delivery orders, which is why each lifecycle forward checks it.
     */
    private MapView mMapView;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_order_confirmation );

		// Action Bar
		initActionBar();

		// Every value comes from extras; mOrderSummary and restaurant are dereferenced below
		// without null checks, and the adapter calls size() on mMiniCart and mPayments, so the
		// launching screen must supply all of them.
		Intent orderData = getIntent();
        restaurant = orderData.getParcelableExtra("counter");
		mMiniCart = orderData.getParcelableArrayListExtra( "com.valtetro.android.MiniCheckoutDataConstants.MINI_CART_LIST" );
		mPayments = orderData.getParcelableArrayListExtra("com.valtetro.android.MiniCheckoutDataConstants.PAYMENTS");
		mTotal = orderData.getDoubleExtra( "com.valtetro.android.MiniCheckoutDataConstants.TOTAL", 0);
		mOrderSummary = orderData.getParcelableExtra( "com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY" );


		( ( TextView )findViewById( R.id.order_number ) ).setText( mOrderSummary.getSavedConfirmationCode() );
        TextView orderAddress = ( TextView ) findViewById( R.id.order_type_address );
        TextView orderInfo = ( TextView ) findViewById( R.id.order_type_info_text );
		// DELIVERY shows the dorm name and room from the cart's delivery address bundle plus the
		// wait time; any other order type is handled as pickup.
		if ( "DELIVERY".equals( mOrderSummary.getCart().getCampusSelectedOrderType() ) ) {

            orderAddress.setText(getString(R.string.label_order_info_delivery_address,
					mOrderSummary.getCart().getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_NAME"),
					mOrderSummary.getCart().getCampusSelectedDeliveryAddressData().getString("CartInfo.CampusDeliveryAddress.DORM_ROOM")
			));
            orderInfo.setText(getString(R.string.label_order_info_delivery,
                    mOrderSummary.getWaitTime()));
        }
        else {
            // The pickup address prefers the campus info address and falls back to the counter's
            // pickup location text.
            if ( restaurant.getCampus_info() != null )
                orderAddress.setText( restaurant.getCampus_info().getAddress() );
            else
                orderAddress.setText( restaurant.getPickup_location() );
            orderInfo.setText( getString( R.string.label_order_info_pickup,
                    mOrderSummary.getCart().getCounter().getName(), mOrderSummary.getWaitTime() ));

        }

        String imageUrl;
        // When the counter has no image URL (null or empty, per TextUtils.isEmpty) the image of
        // the "stadium" Venue extra is used, so that extra must then be present.
        if (TextUtils.isEmpty(restaurant.getImage_url())) {
            imageUrl = ((Venue) getIntent().getParcelableExtra("stadium")).getImageUrl();
        } else {
            imageUrl = restaurant.getImage_url();
        }

        MImageLoader.displayImage(this, imageUrl,
                ((ImageView) findViewById(R.id.restaurant_image)), R.drawable.event_stub, null,
                new MImageLoader.ColorTintTransformation(getResources().getColor(R.color.venue_bg)));
        // Runs after the order summary is read, since it branches on the order type and uses
        // restaurant; savedInstanceState goes on to MapView.onCreate.
        initMapFrame( savedInstanceState );

		// A single payment that came without an amount is taken to cover the whole order, so it is
		// replaced by a copy carrying mTotal; e.g. one payment with a null amount and a total of
		// 12.50 is shown as -12.50. With several payments, each keeps the amount it came with.
		if (mPayments != null && mPayments.size() == 1) {
			PaymentMethod temp = mPayments.get(0);
			if (temp.getAmount() == null) {
				mPayments.set(0, new PaymentMethod(temp.getMethodType(), temp.getPaymentItemId(), mTotal, temp.getExtraData()));
			}
		}
		mRecyclerView = ( RecyclerView )findViewById( R.id.order_summary_list );

		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The user id is handed to payment rows so they can look up stored campus card icons for
		// that user.
		SummaryAdapter adapter = new SummaryAdapter( getLayoutInflater(), new User(this).getId() );
		mRecyclerView.setAdapter( adapter );

		// Divider thickness and color come from resources and the session's color configuration;
		// ListDividerItemDecoration decides which rows get one.
		mRecyclerView.addItemDecoration( new ListDividerItemDecoration( getResources().getDimensionPixelSize( R.dimen.list_item_divider_height ),
				ObmevexSession.getInstance( this ).getColorConfigurator().getItems().getSeparatorBetweenItemsColor() ) );
	}


    private void initMapFrame(final Bundle savedInstanceState) {
        final View mapFrame = findViewById( R.id.order_pickup_frame );
        // Delivery orders hide the whole frame and leave mMapView and mMapMarkerImageLoader null;
        // OrderSummaryListBehavior then ignores the frame because it only depends on a visible
        // one.
        if ("DELIVERY".equals(mOrderSummary.getCart().getCampusSelectedOrderType())) {
            mapFrame.setVisibility(View.GONE);
        } else {
            // Marker images are cropped to a circle by this transformation.
            final MImageLoader.CircleTransformation circleTransformation = new MImageLoader.CircleTransformation();
            mMapMarkerImageLoader = new MapMarkerImageLoader(OrderConfirmationActivity.this,
                    Arrays.asList( ( Transformation ) circleTransformation ));
            mapFrame.setVisibility(View.VISIBLE);
            final MapView mapView = (MapView) mapFrame.findViewById(R.id.order_pickup_map);
            // MapView needs its host's lifecycle calls passed on: onCreate here, the rest in onResume,
            // onPause and onDestroy.
            mapView.onCreate(savedInstanceState);
            mMapView = mapView;
            // The callback runs once the map is ready, so restaurant is read at that time, not
            // during setup.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Map clicks are intentionally ignored
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        }
                    });
                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(final LatLng latLng) {
                        }
                    });
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // A latitude or longitude of exactly 0 is treated as unset, so the map then
                    // shows no marker and keeps its default camera.
                    if (restaurant.getCampus_info() != null
                            && restaurant.getCampus_info().getLatitude() != 0 && restaurant.getCampus_info().getLongitude() != 0) {
                        final LatLng counterLocation = new LatLng( restaurant.getCampus_info().getLatitude(), restaurant.getCampus_info().getLongitude() );
                        // The white pin resource gives the marker an icon at once; when the
                        // counter has an image URL the loader is asked to set the circular counter
                        // image on it, with the pin as fallback.
                        final Marker marker = googleMap.addMarker(new MarkerOptions().position(counterLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));
                        if (!TextUtils.isEmpty( restaurant.getImage_url() )) {
                            mMapMarkerImageLoader.setupMarkerIcon( marker, restaurant.getImage_url(),
                                    R.drawable.ic_pin_white );
                        }
                        // moveCamera jumps without animation, and CameraUpdateFactory.newLatLng
                        // changes only the target, keeping the current zoom.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(counterLocation));
                    }
                }
            });

            mapFrame.findViewById(R.id.order_pickup_navigate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without campus info there are no coordinates to navigate to.
                    if (restaurant.getCampus_info() == null) {
                        Toast.makeText(OrderConfirmationActivity.this, R.string.cannot_open_external_navigation_message,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    final Uri gmmNavigateUri = Uri.parse(String.format(Locale.US, getString(R.string.navigation_app_uri_pattern),
                            restaurant.getCampus_info().getLatitude(), restaurant.getCampus_info().getLongitude()));

                    // Create an Intent from gmmNavigateUri. Set the action to ACTION_VIEW
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmNavigateUri);
                    // Make the Intent explicit by setting the navigation app package
                    mapIntent.setPackage(getString(R.string.navigation_app_package));
                    // resolveActivity returns null when no installed app in that package handles
                    // the URI; checking first avoids the ActivityNotFoundException startActivity
                    // would throw and shows the toast instead.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        Toast.makeText(OrderConfirmationActivity.this, R.string.cannot_open_external_navigation_message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mapFrame.findViewById(R.id.order_pickup_full_screen_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without campus info this button does nothing at all, unlike the navigate
                    // button, which shows a toast.
                    if (restaurant.getCampus_info() == null) return;
                    Intent fullScreenMap = new Intent(OrderConfirmationActivity.this, OrderConfirmationMapActivity.class);
                    fullScreenMap.putExtra("counter", restaurant);
                    startActivity(fullScreenMap);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded only when a map was created, i.e. for pickup orders.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own onPause, and in onDestroy it is destroyed
        // before super.onDestroy, the reverse of the order used when starting.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
        // The marker image loader is released last, after the map and the activity are torn down.
        if (mMapMarkerImageLoader != null) {
            mMapMarkerImageLoader.onDestroyView();
        }
    }
    /**
     * Uses the toolbar as the support action bar, hides the login button and shows the screen
     * title; the background color comes from the session color configurator, and button colors are
     * applied last by setupActionBarButtonColorsIfTheyExist.
     */
    private void initActionBar() {

		final Toolbar tb = ( Toolbar )findViewById( R.id.actionBar );
		setSupportActionBar( tb );
		getSupportActionBar().setDisplayShowCustomEnabled( true );	// to enable custom layout
		getSupportActionBar().setDisplayShowHomeEnabled( false );
		getSupportActionBar().show();

		final View loginBtn = findViewById( R.id.btn_actionbar_login );
		loginBtn.setVisibility( View.GONE );

		TextView activityTitle = (TextView)findViewById( R.id.label_title );
		activityTitle.setVisibility( View.VISIBLE );
		activityTitle.setText( R.string.title_order_confirmation );

		final View actionBarLayout = findViewById( R.id.main_root );
		actionBarLayout.setBackgroundColor( ObmevexSession.getInstance( this ).getColorConfigurator().getGeneral().getActionBarColor() );

		setupActionBarButtonColorsIfTheyExist();
	}


	@Override
	public void setupActionBarButtonColorsIfTheyExist(){
		super.setupActionBarButtonColorsIfTheyExist();

		ColorConfigurator colorConfigurator = ObmevexSession.getInstance( this ).getColorConfigurator();

		//------------------------------Set color for Cart button----------------------------------
		TextView cartMenu = ( TextView )findViewById( R.id.btn_actionbar_cart );

		Drawable[] compoundDrawables = cartMenu.getCompoundDrawables();

		int cartColor = colorConfigurator.getGeneral().getCartButtonColor();
		ColorFilter cartDrawableFilter = AppUtil.getColorFilterWithColor( cartColor );

		for ( Drawable d : compoundDrawables) {
			if( d != null ) {
				d.setColorFilter( cartDrawableFilter );
			}
		}

		//---------------------------Set color for Actionbar Title Text----------------------------
        TextView activityTitle = (TextView)findViewById( R.id.label_title );
        activityTitle.setTextColor( colorConfigurator.getGeneral().getActionBarTextColor() );

        // Only client apps tint the menu button, and they reuse the cart button color for it.
        if(AppUtil.isClientApp( this )) {
            //---------------------------Set color for Actionbar Menu Button---------------------------
            View actionBarMenuBtn = findViewById(R.id.btn_actionbar_menu);

            actionBarMenuBtn.getBackground().setColorFilter(AppUtil.getColorFilterWithColor(
                    colorConfigurator.getGeneral().getCartButtonColor()));
        }
    }

	/**
	 * Flattens three sources into one list: positions 0..n-1 are cart items, position n is the
	 * total and positions n+1 onward are payments, with n = mMiniCart.size(). E.g. 2 items and 1
	 * payment give 4 rows: items at 0 and 1, total at 2, payment at 3.
	 */
	private class SummaryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		private final LayoutInflater inflater;
		private final String userId;

		private SummaryAdapter( LayoutInflater inflater, String userId ) {
			this.inflater = inflater;
			this.userId = userId;
			// Stable ids come from getItemId, which is unique per position because it is the
			// position minus the cart size.
			setHasStableIds( true );
		}

		@Override
		public BaseViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
			return BaseViewHolder.createHolder( inflater, viewType, parent, userId );
		}

		@Override
		public void onBindViewHolder( BaseViewHolder holder, int position ) {
			if ( position < mMiniCart.size() ) {
				holder.bindData( mMiniCart.get( position ) );
			} else if ( position > mMiniCart.size() ) {
				// The payment index skips the items and the total row: with 2 items, position 3
				// maps to mPayments.get(0).
				holder.bindData( mPayments.get( position - mMiniCart.size() - 1 ) );
			} else {
				holder.bindData( mTotal );
			}
		}

		@Override
		public int getItemCount() {
			// The +1 is the total row, present even with no items or payments.
			return mMiniCart.size() + 1 + mPayments.size();
		}

		@Override
		public int getItemViewType( int position ) {
			// Must agree with the type constants in BaseViewHolder: 0 item, 1 payment, 2 total.
			return position < mMiniCart.size() ? 0 : position > mMiniCart.size() ? 1 : 2;
		}

		@Override
		public long getItemId( int position ) {
			// Cart rows get negative ids, the total 0 and payments 1, 2, and so on;
			// PaymentMethodViewHolder shows this id as the payment's order number. E.g. with 2
			// items, positions 0 and 1 give -2 and -1, position 2 gives 0 and position 3 gives 1.
			return position - mMiniCart.size();
		}
	}

	/**
	 * Base row holder where T is the type of value bound; createHolder picks the subclass from the
	 * view type.
	 */
	private static abstract class BaseViewHolder< T > extends RecyclerView.ViewHolder {

		private static final int ITEM_CART_ITEM = 0;
		private static final int ITEM_PAYMENT_METHODS = 1;
		private static final int ITEM_TOTAL = 2;

		public BaseViewHolder( View itemView ) {
			super( itemView );
		}

		/**
		 * Each row type inflates its own layout without attaching it to parent, leaving attachment
		 * to the RecyclerView.
		 */
		static BaseViewHolder createHolder( LayoutInflater inflater, int itemType, ViewGroup parent, String userId ) {
			switch ( itemType ) {
				case ITEM_CART_ITEM:
					return new ItemViewHolder( inflater.inflate( R.layout.row_order_summary_item, parent, false ) );
				case ITEM_PAYMENT_METHODS:
					return new PaymentMethodViewHolder( inflater.inflate( R.layout.row_order_summary_payment_method, parent, false ), userId );
				case ITEM_TOTAL:
					return new TotalViewHolder( inflater.inflate( R.layout.row_order_summary_grand_total, parent, false ) );
			}
			return null;
		}

		abstract void bindData( T data );
	}

	/**
	 * Row for one cart line: image, quantity, name, line price and the chosen add-ons.
	 */
	private static class ItemViewHolder extends BaseViewHolder< CartCheckoutController.MiniCartItem > {

		private final ImageView icon;
		private final TextView quantity;
		private final TextView name;
		private final TextView price;
		private final TextView additionalsText;

		public ItemViewHolder( View itemView ) {
			super( itemView );
			icon = ( ImageView )itemView.findViewById( R.id.ordered_item_image );
			quantity = ( TextView )itemView.findViewById( R.id.ordered_item_quantity );
			name = ( TextView )itemView.findViewById( R.id.ordered_item_name );
			price = ( TextView )itemView.findViewById( R.id.ordered_item_price );
			additionalsText = (TextView) itemView.findViewById( R.id.ordered_item_additionals );
		}

		@Override
		void bindData( CartCheckoutController.MiniCartItem data ) {
			Item item = data.getItem();
			MImageLoader.displayIconForItem( icon.getContext(), icon, item );

			quantity.setText( "" + data.getQuantity() );
			//calculate cost considering Number of items and additionals.
			price.setText( Money.FORMAT_PRICE.format( Money.getProduct( calculateMiniItemCost( data ), Integer.parseInt( data.getQuantity() ) ) ) );
			name.setText( data.getItem().getName() );
			String additionalItems = buildAdditionalItemsText( data );
			// Null means no add-ons were chosen, so the add-on line is hidden; rows are recycled,
			// so both branches set the visibility.
			if( additionalItems != null )
			{
				additionalsText.setVisibility( View.VISIBLE );
				additionalsText.setText( additionalItems );
			}
			else
				additionalsText.setVisibility( View.GONE );
		}

		/**
		 * Per-unit cost: the item's base cost plus each chosen add-on's cost, where an item with
		 * add_price_override == 1 drops its base cost once any add-on is chosen. E.g. base 5.00
		 * with add-ons 1.00 and 0.50 gives 6.50, or 1.50 with the override. BigDecimal keeps the
		 * sums free of double rounding.
		 */
		private BigDecimal calculateMiniItemCost( CartCheckoutController.MiniCartItem data )
		{
			BigDecimal cost = BigDecimal.valueOf(data.getItem().getCost() );
			if( data.getAdditionalItems() != null )
			{
				if ( data.getItem().getAdd_price_override() == 1 &&
						data.getAdditionalItems().size() > 0 )
				{
					cost = BigDecimal.ZERO;
				}

				// Each chosen id adds the cost of the first add-on with the same id; ids with no
				// match add nothing.
				for( Long additionalId : data.getAdditionalItems() )
				{
					for( AdditionalItem addItem : data.getItem().getAdditional_items() )
					{
						if( additionalId.equals( addItem.getId() ) )
						{
							cost = cost.add( addItem.getCostBigDecimal() );
							break;
						}
					}
				}
			}
			return cost;
		}

		/**
		 * Joins the chosen add-on names after a localized prefix, comma-separated and in the order
		 * of the chosen ids, e.g. prefix + "Cheese, Bacon". Returns null when none are chosen; if
		 * no id matches, the text is just the prefix.
		 */
		private String buildAdditionalItemsText(CartCheckoutController.MiniCartItem data ) {
			String text = null;
			if ( data.getAdditionalItems() != null && !data.getAdditionalItems().isEmpty() ) {
				boolean addComma = false;
				final StringBuilder stringBuilder = new StringBuilder( itemView.getContext().getString( R.string.label_additional_items_prefix ) );

				for ( Long additionalId : data.getAdditionalItems() ) {
					for (AdditionalItem additionalItem : data.getItem().getAdditional_items() ) {
						if (additionalId.equals(additionalItem.getId())) {
							// addComma turns true after the first name, so separators go only
							// between names.
							if (addComma) {
								stringBuilder.append( ", " );
							}
							stringBuilder.append( additionalItem.getName() );
							addComma = true;
							break;
						}
					}
				}
				text = stringBuilder.toString();
			}
			return text;
		}
	}

	/**
	 * Grand total row, showing mTotal formatted as a price.
	 */
	private static class TotalViewHolder extends BaseViewHolder< Double > {

		private final TextView text;

		public TotalViewHolder( View itemView ) {
			super( itemView );
			// Uses the platform text1 id, so the total row layout must declare that id.
			text = ( TextView )itemView.findViewById( android.R.id.text1 );
		}

		@Override
		void bindData( final Double data ) {
			text.setText( Money.FORMAT_PRICE.format( data ) );
		}
	}

	/**
	 * Payment row: order number, payment item id, amount shown as negative, and an icon for the
	 * card type or for the stored campus card.
	 */
	private static class PaymentMethodViewHolder extends BaseViewHolder< PaymentMethod > {

		/**
		 * Last bound payment; the background icon load compares against it to tell whether the row
		 * still shows the same payment.
		 */
		private PaymentMethod data;
		private final TextView order;
		private final TextView name;
		private final TextView value;
		private final String userId;

		public PaymentMethodViewHolder( View itemView, String userId ) {
			super( itemView );
			order = ( TextView )itemView.findViewById( R.id.payment_method_order );
			name = ( TextView )itemView.findViewById( R.id.payment_method_name );
			value = ( TextView )itemView.findViewById( R.id.payment_method_value );
			this.userId = userId;
		}

		@Override
		void bindData(final PaymentMethod data ) {
			this.data = data;
			// getItemId is the adapter's stable id, 1 for the first payment row.
			order.setText( "" + getItemId() );
			name.setText( data.getPaymentItemId() );
			// Negated so payments read as deductions from the total above them; the amount is
			// unboxed here, so it must be non-null.
			value.setText( Money.FORMAT_PRICE.format( -data.getAmount() ) );
			if ( data.getMethodType() == PaymentMethod.PaymentMethodType.CREDIT_CARD ) {
				// The card type name comes from the "card_type" string in the payment's extra data
				// bundle.
				final AppUtil.CreditCardType cardType = AppUtil.CreditCardType.forName( data.getExtraData().getString( "card_type" ) );
				int cardIconRes = AppUtil.CreditCardType.getIconForCardType( cardType );
				name.setCompoundDrawablesWithIntrinsicBounds( cardIconRes, 0, 0, 0 );
			} else {
				// The generic campus icon is shown at once and replaced if a stored icon loads.
				name.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_campus, 0, 0, 0 );

				// Reading stored card data and decoding the bitmap run off the main thread; a new
				// thread starts on each bind of a non-card payment.
				new Thread() {
					@Override
					public void run() {
						super.run();
						final byte[] icon = CampusCardsStorage.readCampusCardDataForId( name.getContext(), userId, data.getPaymentItemId() ).getIconData();
						// Without icon bytes the generic campus icon simply stays.
						if ( icon != null ) {
							final BitmapDrawable iconDrawable = new BitmapDrawable( name.getResources(), BitmapFactory.decodeByteArray( icon, 0, icon.length ) );
							// Views may only be changed on the main thread, so the decoded
							// drawable is posted to the name view.
							name.post( new Runnable() {
								@Override
								public void run() {

									// Only apply if the holder has not been rebound meanwhile
									if ( PaymentMethodViewHolder.this.data == data ) {
										name.setCompoundDrawablesWithIntrinsicBounds( iconDrawable, null, null, null );
									}

								}
							} );
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Draws a separator on top of each item row and of the total row (twice as thick there),
	 * skipping the first visible child; payment rows get none.
	 */
	private static class ListDividerItemDecoration extends RecyclerView.ItemDecoration {

		private final Rect mRect;
		private final Paint mPaint;
		private final int separatorHeight;

		ListDividerItemDecoration( int height, int separatorColor ) {
			separatorHeight = height;
			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setColor( separatorColor );
		}

		@Override
		public void onDrawOver( Canvas c, RecyclerView parent, RecyclerView.State state ) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();

			// p starts at 1 so no line is drawn above the top visible row.
			for ( int p = 1; p < childCount; p++ ) {
				final View view = parent.getChildAt( p );
				final RecyclerView.ViewHolder holder = parent.getChildViewHolder( view );
				final boolean isGrandTotal = holder instanceof TotalViewHolder;
				final boolean isItemRow = holder instanceof ItemViewHolder;
				if ( isGrandTotal || isItemRow ) {
					final int top = view.getTop();
					// E.g. with a 2px separator, item rows get a 2px bar at their top and the
					// total row a 4px bar.
					final int bottom = top + separatorHeight + ( isGrandTotal ? separatorHeight : 0 );
					// Horizontal bounds are inset by both the list's and the row's paddings.
					mRect.set( left + view.getPaddingLeft(), top, right - view.getPaddingRight(), bottom );
					c.drawRect( mRect, mPaint );
				}
			}
		}
	}

    /**
     * Keeps the summary list directly below the map frame and sized to the space the frame leaves,
     * using MapViewBehavior's scroll range and current offset; the frame's behavior must be a
     * MapViewBehavior for the casts to hold.
     */
    public static class OrderSummaryListBehavior extends CoordinatorLayout.Behavior<RecyclerView> {

        /**
         * The list's top as laid out by the coordinator, before any offset is applied.
         */
        private int mLayoutTop;

        public OrderSummaryListBehavior(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public OrderSummaryListBehavior() {
            // empty
        }

        @Override
        public boolean layoutDependsOn(final CoordinatorLayout parent, final RecyclerView child, final View dependency) {
            // Only a visible frame counts, so for delivery orders (frame GONE) the list is laid
            // out normally.
            return dependency.getId() == R.id.order_pickup_frame && dependency.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean onMeasureChild(final CoordinatorLayout parent, final RecyclerView child, final int parentWidthMeasureSpec,
                final int widthUsed, final int parentHeightMeasureSpec, final int heightUsed) {
            // Only a match_parent list is resized, and only once the frame is laid out; otherwise
            // default measuring applies.
            if (child.getLayoutParams().height == CoordinatorLayout.LayoutParams.MATCH_PARENT) {
                final List<View> dependencies = parent.getDependencies(child);
                if (dependencies.size() == 0) {
                    return false;
                }
                final View mapFrame = dependencies.get(0);
                if (ViewCompat.isLaidOut(mapFrame)) {
                    int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                    if (availableHeight == 0) {
                        availableHeight = parent.getHeight();
                    }
                    // Height = scroll range + (available height - frame height), so when the frame
                    // collapses by its scroll range the list still fills the screen. E.g.
                    // available 1000, frame 400 and range 300 make the list 900 tall.
                    final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            ((MapViewBehavior) ((CoordinatorLayout.LayoutParams) mapFrame.getLayoutParams()).getBehavior())
                                    .mScrollRange + (availableHeight - mapFrame.getMeasuredHeight()), View.MeasureSpec.EXACTLY);
                    parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDependentViewChanged(final CoordinatorLayout parent, final RecyclerView child, final View dependency) {
            // Called after MapViewBehavior dispatches an offset change, so the list follows the
            // frame.
            if (ViewCompat.isLaidOut(dependency)) {
                layoutTopMargin(child, dependency);
                return true;
            }
            return super.onDependentViewChanged(parent, child, dependency);

        }

        @Override
        public boolean onLayoutChild(final CoordinatorLayout parent, final RecyclerView child, final int layoutDirection) {
            parent.onLayoutChild(child, layoutDirection);
            // Recorded after the coordinator's layout but before offsetting, so layoutTopMargin
            // can tell how far the list has already been moved.
            mLayoutTop = child.getTop();
            final List<View> dependencies = parent.getDependencies(child);
            if (dependencies.size() > 0) {
                layoutTopMargin(child, dependencies.get(0));
                return true;
            }
            return super.onLayoutChild(parent, child, layoutDirection);
        }

        private void layoutTopMargin(final RecyclerView child, final View dependency) {
            final CoordinatorLayout.LayoutParams dependencyLayoutParams = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
            // Moves the list so its top sits at mLayoutTop + frame height + the frame's
            // interpolated offset (0 down to -range), minus the shift already applied. E.g.
            // mLayoutTop 0, frame 400, interpolated offset -150 and the list currently at 400: 400
            // - 150 - 400 = -150, leaving the list at 250.
            final int offset = dependency.getHeight() + (int) (( MapViewBehavior ) dependencyLayoutParams.getBehavior()).mCurrentInterpolatedOffset - (child.getTop() - mLayoutTop);
            ViewCompat.offsetTopAndBottom(child, offset);

        }
    }

    /**
     * Lets the map frame collapse upward as the list scrolls: offset runs from 0 (expanded) to
     * -mScrollRange (collapsed), the frame moves along an accelerate-decelerate curve while the
     * map fades, and released or flung gestures settle at either end with an animation.
     */
    public static class MapViewBehavior extends CoordinatorLayout.Behavior<FrameLayout> {

        private static final String TAG = "MapViewBehavior";
        /**
         * Frame height minus the action strip height, set on first layout; when collapsed, the
         * strip stays visible.
         */
        private int mScrollRange;
        private int offset = 0;
        /**
         * True while an animation moves the frame, so finger pre-scroll is ignored until the
         * gesture stops.
         */
        private boolean skipNestedPreScroll;
        private ValueAnimator mAnimator;
        private WeakReference<View> mMapView;
        private TimeInterpolator mInterpolator;
        /**
         * Frame displacement applied so far in pixels; only int diffs are added to it.
         */
        private float mCurrentInterpolatedOffset;

        public MapViewBehavior() {
            super();
        }

        /**
         * Default constructor for inflating MapViewBehaviors from layout.
         *
         * @param context The {@link Context}.
         * @param attrs   The {@link AttributeSet}.
         */
        public MapViewBehavior(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View target, final int dx, final int dy, final int[] consumed) {
            // Acts only when the frame can move in the scroll direction: not when expanded and
            // scrolling down (dy < 0), and not when collapsed and scrolling up (dy > 0).
            if (!skipNestedPreScroll && (offset < 0 || dy >= 0) && (offset > -mScrollRange || dy <= 0)) {
                // Only a quarter of dy is reported as consumed, so the list still scrolls by the
                // rest while the frame moves by the full amount.
                int yConsumed = dy / 4;
                int yScroll = dy;

                int tempOffset = offset - yScroll;
                // Clamps so offset stays within [-mScrollRange, 0]. E.g. range 300, offset -280
                // and dy 40 give a temp of -320, so yScroll becomes 20, 5 is consumed and the
                // offset ends at -300.
                if (tempOffset >= 0) {
                    yScroll = offset;
                    yConsumed = yScroll / 4;
                } else if (tempOffset <= -mScrollRange) {
                    yScroll = mScrollRange + offset;
                    yConsumed = yScroll / 4;
                }

                consumed[1] = yConsumed;
                applyOffsetChange(coordinatorLayout, child, yScroll);
            }
        }

        private void applyOffsetChange(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final int yScroll) {
            offset -= yScroll;
            // Eased fraction collapsed, from 0 to 1; e.g. offset -150 of range 300 gives 0.5,
            // which AccelerateDecelerateInterpolator keeps at 0.5, so the frame sits 150px up and
            // the map alpha is 0.5.
            final float interpolatedValue = mInterpolator.getInterpolation(-((float) offset) / mScrollRange);
            final float scrollOffset = (-mScrollRange * interpolatedValue);
            // Moves only by the difference from the last applied position, because
            // offsetTopAndBottom is relative.
            final int diff = (int) (scrollOffset - mCurrentInterpolatedOffset);
            ViewCompat.offsetTopAndBottom(child, diff);
            // Relies on mInterpolator and mMapView having been set by onStartNestedScroll or
            // animateOffsetChange; the map is held weakly and skipped once collected.
            final View mapView = mMapView.get();
            if (mapView != null) {
                mapView.setAlpha(1 - interpolatedValue);
            }
            mCurrentInterpolatedOffset += diff;
            // Makes OrderSummaryListBehavior move the list to follow the frame.
            coordinatorLayout.dispatchDependentViewsChanged(child);
        }

        @Override
        public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View directTargetChild, final View target, final int nestedScrollAxes) {
            final boolean started = (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
            if (started) {
                mInterpolator = new AccelerateDecelerateInterpolator();
                // Rebases the tracked displacement on the current offset, so the first diff of the
                // new gesture is measured from where the frame really is.
                mCurrentInterpolatedOffset = (-mScrollRange * mInterpolator.getInterpolation(-((float) offset) / mScrollRange));
                mMapView = new WeakReference<>(child.findViewById(R.id.order_pickup_map));
                // A running settle animation is cancelled so it does not move the frame while the
                // finger does.
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
            }
            return started;
        }

        @Override
        public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View target) {
            super.onStopNestedScroll(coordinatorLayout, child, target);
            skipNestedPreScroll = false;
            // No settling when already at an end or while an animation runs.
            if (offset == 0 || offset == -mScrollRange || (mAnimator != null && mAnimator.isStarted())) {
                return;
            }
            // Snaps to the nearer end: with range 300, offset -100 (a third collapsed) animates
            // back to 0, and offset -200 animates to -300.
            if (-((float) offset) / mScrollRange <= 0.5f) {
                animateOffsetChange(coordinatorLayout, child, -offset);
            } else {
                animateOffsetChange(coordinatorLayout, child, -mScrollRange - offset);
            }
        }

        @Override
        public boolean onLayoutChild(final CoordinatorLayout parent, final FrameLayout child, final int layoutDirection) {
            // The scroll range is measured once, on the first layout; later passes return true so
            // the coordinator does not lay the frame out again over its applied offset.
            if (mScrollRange == 0) {
                parent.onLayoutChild(child, layoutDirection);
                final View actions = child.findViewById(R.id.order_pickup_actions);
                mScrollRange = child.getMeasuredHeight() - actions.getMeasuredHeight();
                return super.onLayoutChild(parent, child, layoutDirection);
            }
            return true;
        }

        @Override
        public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final FrameLayout child,
                                     final View target, final float velocityX, final float velocityY, final boolean consumed) {
            // Upward flings (positive velocityY) collapse fully and downward ones expand fully;
            // returning true consumes the fling when the frame moves.
            if (velocityY > 0) {
                if (offset > -mScrollRange) {
                    animateOffsetChange(coordinatorLayout, child, -mScrollRange - offset);
                    return true;
                }
            } else {
                if (offset < 0) {
                    animateOffsetChange(coordinatorLayout, child, -offset);
                    return true;
                }
            }
            return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        }

        /**
         * The offset parameter is a delta that hides the field; the animator runs linearly from
         * the current offset to offset + delta.
         */
        private void animateOffsetChange(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final int offset) {
            if (mAnimator == null) {
                mAnimator = new ValueAnimator();
                mAnimator.setInterpolator(new LinearInterpolator());
                // The listener is created once and keeps the coordinator and frame from the first
                // call.
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        final int tempOffset = (int) animation.getAnimatedValue();
                        // Passing the field offset minus the animated value as yScroll makes
                        // applyOffsetChange set offset exactly to the animated value.
                        applyOffsetChange(coordinatorLayout, child, MapViewBehavior.this.offset - tempOffset);
                    }
                });
            } else {
                mAnimator.cancel();
            }

            skipNestedPreScroll = true;
            mMapView = new WeakReference<>(child.findViewById(R.id.order_pickup_map));

            mAnimator.setIntValues(MapViewBehavior.this.offset, MapViewBehavior.this.offset + offset);
            mAnimator.start();
        }
    }
}
