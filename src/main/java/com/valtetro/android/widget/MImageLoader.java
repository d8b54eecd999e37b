/*
 * Wraps Picasso to load images into image views, view backgrounds, Picasso targets or just the
 * cache, and supplies the callbacks and bitmap transformations used with those loads. Every public
 * loading method first calls initImageLoader, which installs one process-wide Picasso singleton
 * backed by OkHttp on the first call and does nothing afterwards, so later Picasso.with calls
 * share that instance. An empty URL falls back to the placeholder resource, or to a transparent
 * color when no placeholder is given, so a request is always issued. Item icons add a local
 * fallback icon, resolved through AppUtil, for when the remote image fails.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.valtetro.android.AppUtil;
import com.valtetro.android.R;
import com.valtetro.android.data.Item;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.Arrays;

import okhttp3.OkHttpClient;

public class MImageLoader {
    /**
     * Shared by every caller and set once the singleton has been installed or found already
     * present; it is tested again inside the lock so only one caller builds a Picasso.
     */
    private static boolean initialized = false;

    /**
     * Builds a client with default settings on every call; the client is only used if no singleton
     * has been installed yet.
     */
    public static void initImageLoader(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        initImageLoader(context, builder.build());
    }

    public static void initImageLoader(Context context, OkHttpClient client) {
        // The outer test skips the lock on the common path; the inner test stops two threads that
        // both passed the outer test from both building a Picasso.
        if (!initialized) {
            synchronized (MImageLoader.class) {
                if (!initialized) {
                    try {
                        // setSingletonInstance throws IllegalStateException when a singleton
                        // already exists, for example one created by an earlier Picasso.with call,
                        // and the catch keeps that instance.
                        Picasso.setSingletonInstance(new Picasso.Builder(context)
                                .downloader(new OkHttp3Downloader(client))
                                .build());
                    } catch (IllegalStateException e) {
                        //There is already a Picasso instance configured
                    }
                    // Set even after the exception, so the existing instance counts as configured
                    // and later calls return at once.
                    initialized = true;
                }
            }
        }
    }

    /**
     * 显示图片
     */
    public static void displayImage(final Context context, final String url, final ImageView imageView, int place_holder_res) {
        // The cast selects the varargs overload with a null array, which the transform step skips.
        displayImage(context, url, imageView, place_holder_res, null, (Transformation[]) null);

    }

    /**
     * @param place_holder_res 占位图
     * @param listener         加载完成后执行的回调函数
     */
    public static void displayImage(final Context context, final String url,
                                    final ImageView imageView, final int place_holder_res, final Callback listener) {
        displayImage(context, url, imageView, place_holder_res, listener, (Transformation[]) null);
    }


    /**
     * @param place_holder_res 占位图
     * @param listener         加载完成后执行的回调函数
     */
    public static void displayImage(final Context context, final String url,
                                    final ImageView imageView, final int place_holder_res, final Callback listener, final Transformation... transformations) {
        initImageLoader(context);
        RequestCreator tempRequestCreator;
        // A null or empty URL never reaches the network: the placeholder resource is loaded
        // instead, or with placeholder 0 a transparent color, so the view still gets its previous
        // image replaced.
        if (TextUtils.isEmpty(url)) {
            if (place_holder_res != 0) {
                tempRequestCreator = Picasso.with(context).load(place_holder_res);
            } else {
                tempRequestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            tempRequestCreator = Picasso.with(context).load(url);
        }
        // Copied into a final local so the anonymous pre-draw listener below can use the same
        // request.
        final RequestCreator requestCreator = tempRequestCreator;
        // Zero means no placeholder; otherwise the same resource serves while loading and on
        // failure.
        if (place_holder_res != 0) {
            requestCreator.placeholder(place_holder_res);
            requestCreator.error(place_holder_res);
        }

        if (transformations != null) {
            // Transformations run in array order; an empty array adds none.
            requestCreator.transform(Arrays.asList(transformations));
        }

        // A view that has not been laid out yet reports 0 here, so the resize and the load are
        // deferred until layout gives it a size.
        final int width = imageView.getWidth();
        final int height = imageView.getHeight();
        if (width != 0 && height != 0) {
            // centerInside scales the image down to fit inside the view while keeping its aspect
            // ratio; a 1000x500 image into a 200x200 view comes out 200x100.
            requestCreator.resize(width, height).centerInside();
            requestCreator.into(imageView, listener);
        } else {
            // 延时,直到图片宽高才能解析
            imageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {

                            if (imageView != null) {
                                // The observer is fetched again because one obtained earlier can
                                // die when the view attaches to a window, and removing a listener
                                // from a dead observer throws IllegalStateException.
                                final ViewTreeObserver vto = imageView.getViewTreeObserver();
                                if (vto.isAlive()) {
                                    final int width = imageView.getWidth();
                                    final int height = imageView.getHeight();
                                    // The load starts as soon as either side is known, and the
                                    // listener is removed first so the request is issued once;
                                    // until then every frame passes through unchanged.
                                    if (width > 0 || height > 0) {
                                        vto.removeOnPreDrawListener(this);
                                        requestCreator.resize(width, height).centerInside();
                                        requestCreator.into(imageView, listener);
                                    }
                                }
                            }
                            // Returning true lets the current draw pass go ahead; the load itself
                            // runs asynchronously.
                            return true;
                        }
                    });


        }

    }

    /**
     * Passes a null callback, cast to pick the Callback overload over the Target one.
     */
    public static void loadImage(final Context context, final String url, final int place_holder_res) {
        loadImage(context, url, place_holder_res, (Callback) null);
    }

    /**
     * @param place_holder_res 占位图
     * @param listener         加载完成后执行的回调函数
     */
    public static void loadImage(final Context context, final String url,
                                 final int place_holder_res, final Callback listener) {
        initImageLoader(context);
        RequestCreator requestCreator;
        if (TextUtils.isEmpty(url)) {
            if (place_holder_res != 0) {
                requestCreator = Picasso.with(context).load(place_holder_res);
            } else {
                requestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            requestCreator = Picasso.with(context).load(url);
        }
        if (place_holder_res != 0) {
            requestCreator.placeholder(place_holder_res);
            requestCreator.error(place_holder_res);
        }
        // fetch downloads and caches the image without any target, so a later display of the same
        // URL can be served from the cache; the listener hears the outcome.
        requestCreator.fetch(listener);
    }

    /**
     * Picasso keeps targets only weakly, so the caller must hold its own reference to target until
     * one of its callbacks fires.
     */
    public static void loadImage(final Context context, final String url,
                                 final int place_holder_res, final Target target) {
        initImageLoader(context);
        RequestCreator requestCreator;
        if (TextUtils.isEmpty(url)) {
            if (place_holder_res != 0) {
                requestCreator = Picasso.with(context).load(place_holder_res);
            } else {
                requestCreator = Picasso.with(context).load(android.R.color.transparent);
            }
        } else {
            requestCreator = Picasso.with(context).load(url);
        }
        if (place_holder_res != 0) {
            requestCreator.placeholder(place_holder_res);
            requestCreator.error(place_holder_res);
        }
        requestCreator.into(target);
    }

    /**
     * 显示Item的Icon,加载失败时显示默认Icon
     */
    public static void displayIconForItem(final Context context, final ImageView imageView, final Item item) {
        displayIconForItem(context, imageView, item, 0, null);
    }

    public static void displayIconForItem(final Context context, final ImageView imageView, final Item item, final int placeholder_res) {
        displayIconForItem(context, imageView, item, placeholder_res, null);
    }

    /**
     * item and its type must be non-null. Type "MIXER" shows the mixer icon URL or a blank-bottle
     * drawable; other types show their first image, or the local icon from item.getImage() when
     * they have none.
     */
    public static void displayIconForItem(final Context context, final ImageView imageView, final Item item, final int placeholder_res, final Callback callback) {
        // Resolved up front because it serves both the no-image case and the error fallback; the
        // MIXER path does not use it.
        final int itemRes = AppUtil.getIconRes(item.getImage(), context);
        if (item.getType().equals("MIXER")) {
            if (!TextUtils.isEmpty(item.getMixer_icon_url())) {
                MImageLoader.displayImage(context, item.getMixer_icon_url(), imageView, placeholder_res, callback);
            } else {
                Picasso.with(context)
                        .load(R.drawable.blank_bottle_yellow)
                        .into(imageView, callback);
            }
        } else {
            if (item.getImages() == null || item.getImages().isEmpty()) {
                Picasso.with(context)
                        .load(itemRes)
                        .into(imageView, callback);
            } else {
                // Only the first image of the list is shown; the wrapping callback swaps in
                // itemRes if that download fails.
                MImageLoader.displayImage(context, item.getImages().get(0).getImage(), imageView, placeholder_res,
                        new DefaultItemIconOnErrorCallback(imageView, itemRes, callback));
            }
        }
    }

    /**
     * Wraps a caller's callback so a failed load shows the item's local icon before the caller is
     * told about the failure.
     */
    private static class DefaultItemIconOnErrorCallback implements Callback {
        private final ImageView imageView;
        private final int fallbackIconRes;
        private final Callback wrappedCallback;

        DefaultItemIconOnErrorCallback(@NonNull ImageView imageView, int fallbackIconRes) {
            this(imageView, fallbackIconRes, null);
        }

        DefaultItemIconOnErrorCallback(@NonNull ImageView imageView, int fallbackIconRes, Callback wrappedCallback) {
            this.imageView = imageView;
            this.fallbackIconRes = fallbackIconRes;
            this.wrappedCallback = wrappedCallback;
        }

        @Override
        public void onSuccess() {
            if (wrappedCallback != null) wrappedCallback.onSuccess();
        }

        @Override
        public void onError() {
            // Overwrites whatever error drawable the request set, then forwards the error.
            imageView.setImageResource(fallbackIconRes);
            if (wrappedCallback != null) wrappedCallback.onError();
        }
    }

    /**
     * Center-crops to a square whose side is the shorter edge of the source.
     */
    public static class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            final int targetWidthHeight = Math.min(source.getWidth(), source.getHeight());
            // A 400x300 source gives side 300, x = 50 and y = 0, keeping columns 50 to 349.
            final int x = (source.getWidth() - targetWidthHeight) / 2;
            final int y = (source.getHeight() - targetWidthHeight) / 2;
            final Bitmap squareImageBitmap = Bitmap.createBitmap(source, x, y, targetWidthHeight, targetWidthHeight);
            // createBitmap can return the source itself when the crop covers all of it, as with an
            // already square image; recycling it then would destroy the result, so the source is
            // released only when a new bitmap came back.
            if (source != squareImageBitmap) {
                source.recycle();
            }

            return squareImageBitmap;
        }

        @Override
        public String key() {
            // A constant key suffices because the crop has no parameters; Picasso uses the key to
            // tell transformed results apart in its cache.
            return "CropSquareTransformation";
        }
    }

    /**
     * Center-crops to a square and masks it to rounded corners of the given radius in pixels.
     */
    public static class RoundRectTransformation implements Transformation {

        /**
         * One paint is reused for every call, and its xfermode is switched between the two draw
         * steps below.
         */
        private final Paint paint;
        private final int radius;

        public RoundRectTransformation(int radius) {
            super();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setColor(Color.parseColor("#BAB399"));
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            final int imageSize = Math.min(source.getWidth(), source.getHeight());


            final Bitmap rectangleImageBitmap = Bitmap.createBitmap(imageSize, imageSize,
                    Bitmap.Config.ARGB_8888);
            final Canvas rectangleCanvas = new Canvas(rectangleImageBitmap);
            // Fills with fully transparent pixels so everything outside the rounded rectangle
            // stays clear.
            rectangleCanvas.drawARGB(0, 0, 0, 0);
            RectF dst = new RectF(0, 0, imageSize, imageSize);
            // Centered square window of the source; 400x300 gives (50, 0, 350, 300), mapped onto
            // the 300x300 destination.
            Rect src = new Rect((source.getWidth() - imageSize) / 2, (source.getHeight() - imageSize) / 2,
                    (source.getWidth() + imageSize) / 2, (source.getHeight() + imageSize) / 2);
            // Clears the SRC_IN mode left from the previous call so the mask shape itself is drawn
            // normally.
            paint.setXfermode(null);
            rectangleCanvas.drawRoundRect(dst, this.radius, this.radius, paint);
            // SRC_IN keeps source pixels only where the mask is opaque, so the mask color is
            // replaced by the image and only its shape remains.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            rectangleCanvas.drawBitmap(source, src, dst, paint);
            // Once we've drawn the image we can recycle the source bitmap.
            source.recycle();

            return rectangleImageBitmap;
        }

        @Override
        public String key() {
            // The radius is part of the key so results for different radii are cached separately.
            return "RoundRectTransformation#" + radius;
        }

    }

    /**
     * Same masking approach as RoundRectTransformation, with a circle whose diameter is the
     * shorter edge.
     */
    public static class CircleTransformation implements Transformation {
        private final Paint paint;

        public CircleTransformation() {
            super();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setColor(Color.parseColor("#BAB399"));
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final int imageDiameter = Math.min(source.getWidth(), source.getHeight());

            final Bitmap circleImageBitmap = Bitmap.createBitmap(imageDiameter, imageDiameter,
                    Bitmap.Config.ARGB_8888);
            final Canvas circleCanvas = new Canvas(circleImageBitmap);
            circleCanvas.drawARGB(0, 0, 0, 0);
            Rect dst = new Rect(0, 0, imageDiameter, imageDiameter);
            Rect src = new Rect((source.getWidth() - imageDiameter) / 2, (source.getHeight() - imageDiameter) / 2,
                    (source.getWidth() + imageDiameter) / 2, (source.getHeight() + imageDiameter) / 2);
            paint.setXfermode(null);
            // Centre and radius are half the diameter, so the circle touches all four edges;
            // diameter 300 gives centre (150, 150) and radius 150.
            circleCanvas.drawCircle(imageDiameter * 0.5f, imageDiameter * 0.5f, imageDiameter * 0.5f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            circleCanvas.drawBitmap(source, src, dst, paint);
            // Once we've drawn the image we can recycle the source bitmap.
            source.recycle();

            return circleImageBitmap;
        }

        @Override
        public String key() {
            return "CircleTransformation";
        }
    }

    /**
     * Paints one color over the whole image.
     */
    public static final class ColorTintTransformation implements Transformation {
        private final Paint mPaint = new Paint();

        public ColorTintTransformation(int color) {
            mPaint.setColor(color);
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final int width = source.getWidth();
            final int height = source.getHeight();

            // Always a new ARGB_8888 bitmap of the same size, so the source can be recycled below
            // in every case.
            final Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(copy);
            canvas.drawBitmap(source, 0f, 0f, null);
            // drawPaint with the default blend covers every pixel, so a translucent color tints
            // the image and an opaque one hides it completely.
            canvas.drawPaint(mPaint);

            source.recycle();

            return copy;
        }

        @Override
        public String key() {
            // The color in hex keeps tints apart in the cache; 0x80FF0000 gives "80ff0000".
            return "ColorTintTransformation#" + Integer.toHexString(mPaint.getColor());
        }
    }

    /**
     * Sets the given view to GONE when the load ends, whether it succeeded or failed.
     */
    public static final class HideOnFinishCallback implements Callback {
        private final View mView;

        public HideOnFinishCallback(View view) {
            mView = view;
        }

        @Override
        public void onSuccess() {
            mView.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            mView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads an image into a view's background. Because Picasso holds targets weakly, the
     * constructor stores this target in a view tag to keep it alive during the request; cleanUp
     * drops the tag and the attach listener after success or failure.
     */
    public static class ViewBackgroundTarget implements Target, View.OnAttachStateChangeListener {
        private final View mTargetView;
        /**
         * True while the view is in a window; callbacks that arrive while it is detached leave the
         * background untouched.
         */
        private boolean mAttached = false;

        public ViewBackgroundTarget(View view) {
            mTargetView = view;
            mTargetView.setTag(R.id.m_image_loader_view_background_target, this);
            mTargetView.addOnAttachStateChangeListener(this);
            // Only a view already in a window has a window token; a view attached later becomes
            // true through onViewAttachedToWindow.
            mAttached = mTargetView.getWindowToken() != null;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mAttached) {
                setBackground(new BitmapDrawable(mTargetView.getResources(), bitmap));
            }
            cleanUp();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (mAttached) {
                setBackground(errorDrawable);
            }
            cleanUp();
        }

        /**
         * No cleanUp here because a success or failure callback still follows.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if (mAttached) {
                setBackground(placeHolderDrawable);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            mAttached = true;
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            mAttached = false;
        }

        private void setBackground(Drawable drawable) {
            // setBackground exists from API 16; older versions use setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTargetView.setBackground(drawable);
            } else {
                mTargetView.setBackgroundDrawable(drawable);
            }
        }

        private void cleanUp() {
            mTargetView.removeOnAttachStateChangeListener(this);
            mTargetView.setTag(R.id.m_image_loader_view_background_target, null);
        }

        /**
         * Equality follows the view alone, so two targets for the same view count as one, matching
         * the single tag slot they share.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ViewBackgroundTarget that = (ViewBackgroundTarget) o;

            return mTargetView.equals(that.mTargetView);

        }

        @Override
        public int hashCode() {
            return mTargetView.hashCode();
        }
    }
}
