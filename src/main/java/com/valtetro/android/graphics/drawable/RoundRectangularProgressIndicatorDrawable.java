/*
 * Draws a progress indicator on a rounded-rectangle frame band: the band is filled in the frame
 * colour, then a pie wedge in the progress colour sweeps clockwise from twelve o'clock over it,
 * clipped to the band. onBoundsChange builds the band path and an enlarged arc oval, and
 * onLevelChange turns the level into the sweep angle. draw uses both of these, so bounds must be
 * set before the first draw.
 */
package com.valtetro.android.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class RoundRectangularProgressIndicatorDrawable extends Drawable {

    private final RectF outerFrameRect;
    private final RectF innerFrameRect;
    /**
     * This oval is used only for the wedge; it is twice the size of the bounds and shares their
     * centre, so bounds 0,0,100,60 give -50,-30,150,90, centred on 50,30.
     */
    private RectF progressArcBounds;
    private Path outerFramePath;
    private final int offset;
    /**
     * The same corner radius is applied to both the outer and the inner rounded rectangle.
     */
    private final float roundPx;

    private int currentAngle = 0;
    private final Paint mTimeRingPaint = new Paint();
    private final Paint mTimeRingElapsedPaint;

    public RoundRectangularProgressIndicatorDrawable(int frameColor, int frameOffset, int cornerRadius, int progressColor) {

        mTimeRingPaint.setColor(frameColor);
        mTimeRingPaint.setAntiAlias(true);
        mTimeRingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTimeRingPaint.setStyle(Paint.Style.FILL);

        mTimeRingElapsedPaint = new Paint();
        mTimeRingElapsedPaint.setColor(progressColor);
        mTimeRingElapsedPaint.setAntiAlias(true);
        mTimeRingElapsedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTimeRingElapsedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        offset = frameOffset;
        roundPx = cornerRadius;

        outerFrameRect = new RectF();
        innerFrameRect = new RectF();
    }

    public RoundRectangularProgressIndicatorDrawable(final Context context, int resFrameColor, int resFrameOffset, int resCornerRadius, int resProgressColor) {
        this(ContextCompat.getColor(context, resFrameColor),
                context.getResources().getDimensionPixelOffset(resFrameOffset),
                context.getResources().getDimensionPixelOffset(resCornerRadius),
                ContextCompat.getColor(context, resProgressColor));
    }

    @Override
    protected boolean onLevelChange(final int level) {
        // Level 0..10000 maps to 0..360 degrees by integer division, so level 5000 gives 180. A
        // change that leaves the angle the same returns false and causes no redraw.
        final int angle = level * (360) / (10000);
        if (angle != currentAngle) {
            currentAngle = angle;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        final int w = bounds.width();
        final int h = bounds.height();
        outerFrameRect.set(bounds);
        innerFrameRect.set(bounds.left + offset, bounds.top + offset, bounds.right - offset, bounds.bottom - offset);

        outerFramePath = new Path();
        outerFramePath.addRoundRect(outerFrameRect, roundPx, roundPx, Path.Direction.CW);
        // The inner rectangle is wound the opposite way, so under the default non-zero fill rule
        // it becomes a hole, leaving a band offset pixels wide.
        outerFramePath.addRoundRect(innerFrameRect, roundPx, roundPx, Path.Direction.CCW);

        // Oversized bounds so the sweep covers the whole rectangle, corners included
        progressArcBounds = new RectF(bounds.left - w / 2, bounds.top - h / 2, bounds.left + w * 3 / 2, bounds.top + h * 3 / 2);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final int saveCount = canvas.save();
        canvas.clipPath(outerFramePath);

        // This fills the whole outer rectangle, but the clip leaves only the band visible.
        canvas.drawRoundRect(outerFrameRect, roundPx, roundPx, mTimeRingPaint);

        // The sweep is measured as an angle around the centre, so on a non-square frame equal
        // level steps do not cover equal lengths of the band.
        canvas.drawArc(progressArcBounds, -90, currentAngle, true, mTimeRingElapsedPaint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        // nothing to do
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // nothing to do
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
