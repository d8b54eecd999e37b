/*
 * Turns remote images into Google Maps marker icons. setupMarkerIcon starts a Picasso load resized
 * to the marker image size into a MarkerTarget; when the bitmap arrives, a single background
 * thread draws the marker's background drawable and the image into one bitmap, and a handler posts
 * setIcon back to the thread that built the loader. mTargets holds strong references to pending
 * targets, since Picasso keeps targets weakly, and is guarded by synchronizing on itself.
 * onDestroyView shuts the worker down, after which new bitmaps are dropped and queued posts no
 * longer change markers.
 */
package com.valtetro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.valtetro.android.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapMarkerImageLoader {
    private final Context mContext;
    /**
     * A single thread, so icons are composed one at a time in the order their bitmaps arrive.
     */
    private final ExecutorService mMarkerIconGenerator;
    /**
     * new Handler() binds to the looper of the constructing thread, so the loader must be created
     * on the main thread for setIcon to run there.
     */
    private final Handler mMainThreadHandler;
    /**
     * Pending requests; two targets are equal when both marker and background drawable match.
     */
    private final HashSet<MarkerTarget> mTargets;

    private final int markerSize;
    private final int markerIconSize;
    private final int markerIconMarginLeft;
    private final int markerIconMarginTop;

    /**
     * Applied after the resize and center crop; null means none.
     */
    private List<Transformation> mTransformations = null;

    public MapMarkerImageLoader(Context context) {
        mContext = context;
        mMarkerIconGenerator = Executors.newSingleThreadExecutor();
        mTargets = new HashSet<>();
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.restaurant_marker_size);
        markerIconSize = context.getResources().getDimensionPixelSize(R.dimen.restaurant_marker_image_size);
        markerIconMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_image_margin_left);
        markerIconMarginTop = context.getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_image_margin_top);
        mMainThreadHandler = new Handler();
    }

    public MapMarkerImageLoader(Context context,List<Transformation> transformations){
        this(context);
        mTransformations = transformations;
    }

    public void setupMarkerIcon(Marker marker, String imageUrl, int backgroundDrawableId) {
        MarkerTarget markerTarget = new MarkerTarget(marker, backgroundDrawableId);
        synchronized (mTargets) {
            MImageLoader.initImageLoader(mContext);
            // A pending request for the same marker and background is invalidated and cancelled so
            // an older image cannot overwrite the newer one.
            for (MarkerTarget t : mTargets) {
                if (t.equals(markerTarget)) {
                    t.invalidate();
                    Picasso.with(mContext).cancelRequest(t);
                }
            }
            // HashSet.add keeps an existing equal element, so the old target is removed first and
            // the new instance takes its place.
            mTargets.remove(markerTarget);
            mTargets.add(markerTarget);
            // The fixed markerIconSize square lets the compositing step copy a fixed-size window
            // from every loaded bitmap.
            RequestCreator creator = Picasso.with(mContext).load(imageUrl)
                    .resizeDimen(R.dimen.restaurant_marker_image_size, R.dimen.restaurant_marker_image_size)
                    .centerCrop()
                    .placeholder(backgroundDrawableId)
                    .error(backgroundDrawableId);
            if (mTransformations!=null){
                creator.transform(mTransformations);
            }
            creator.into(markerTarget);
        }
    }

    public void onDestroyView() {
        mMarkerIconGenerator.shutdownNow();
        clearTargets();
    }

    public void clearTargets() {
        synchronized (mTargets) {
            for (MarkerTarget t : mTargets) {
                t.invalidate();
            }

            mTargets.clear();
        }
    }

    private class MarkerTarget implements Target {
        private final Marker marker;
        private final int backgroundDrawableResId;

        /**
         * volatile because it is cleared from setupMarkerIcon or clearTargets and read in the load
         * callback.
         */
        private volatile boolean valid = true;

        public MarkerTarget(Marker marker, int backgroundDrawableResId) {
            this.marker = marker;
            this.backgroundDrawableResId = backgroundDrawableResId;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is dropped when the loader is shut down or a newer request has replaced
            // this one.
            if (!mMarkerIconGenerator.isShutdown() && valid) {
                mMarkerIconGenerator.execute(new ImageToMarkerRunnable(bitmap, marker, backgroundDrawableResId));
            }
            synchronized (mTargets) {
                mTargets.remove(this);
            }

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            synchronized (mTargets) {
                mTargets.remove(this);
            }

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarkerTarget that = (MarkerTarget) o;

            if (backgroundDrawableResId != that.backgroundDrawableResId) return false;
            return marker.equals(that.marker);

        }

        @Override
        public int hashCode() {
            int result = marker.hashCode();
            result = 31 * result + backgroundDrawableResId;
            return result;
        }

        private void invalidate() {
            valid = false;
        }
    }

    private class ImageToMarkerRunnable implements Runnable {
        private final Bitmap loadedImage;
        /**
         * Held weakly so a marker dropped elsewhere can be collected while its icon is still being
         * drawn.
         */
        private final WeakReference<Marker> markerRef;
        private final int backgroundDrawableResId;

        ImageToMarkerRunnable(Bitmap loadedImage, Marker marker, int backgroundDrawableResId) {
            this.loadedImage = loadedImage;
            this.markerRef = new WeakReference<>(marker);
            this.backgroundDrawableResId = backgroundDrawableResId;
        }


        @Override
        public void run() {
            final Bitmap markerIcon = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
            final Canvas markerIconCanvas = new Canvas(markerIcon);
            // Drawn unscaled at the origin; the resource must be a BitmapDrawable or the cast
            // fails.
            final Bitmap backgroundBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(backgroundDrawableResId)).getBitmap();
            markerIconCanvas.drawBitmap(backgroundBitmap, 0f, 0f, null);

            // Copies the top-left markerIconSize square of the loaded image, which after the
            // resize is the whole image, into a square offset by the margins; margins 4 and 2 with
            // size 30 give (4, 2, 34, 32).
            Rect src = new Rect(0, 0, markerIconSize, markerIconSize);
            Rect dest = new Rect(markerIconMarginLeft, markerIconMarginTop, markerIconMarginLeft + markerIconSize, markerIconMarginTop + markerIconSize);
            markerIconCanvas.drawBitmap(loadedImage, src, dest, null);

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler thread because the loader may have been
                    // destroyed while the icon was being drawn.
                    if (!mMarkerIconGenerator.isShutdown()) {
                        final Marker marker = markerRef.get();
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                        }
                    }
                }
            });
        }
    }
}
