/*
 * Draws a ring-shaped progress indicator: the ring is filled in the frame colour, and a pie wedge
 * in the progress colour is painted over it, starting at twelve o'clock, sweeping clockwise and
 * clipped to the ring. onBoundsChange rebuilds the ring path and onLevelChange sets the sweep
 * angle; draw combines the two and relies on onBoundsChange having built the path first.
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

public class CircularProgressIndicatorDrawable extends Drawable {

	private final RectF outerFrameRect;
	private final RectF innerFrameRect;
	/**
	 * The outer circle is wound clockwise and the inner circle counter-clockwise, so under the
	 * default non-zero fill rule the inner disc is a hole.
	 */
	private Path outerFramePath;
	private final int offset;

	private int currentAngle = 0;
	private final Paint mTimeRingPaint = new Paint();
	private final Paint mTimeRingElapsedPaint;

	public CircularProgressIndicatorDrawable(int frameColor, int frameOffset, int progressColor) {
		this.mTimeRingPaint.setColor(frameColor);
		this.mTimeRingPaint.setAntiAlias(true);
		this.mTimeRingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.mTimeRingPaint.setStyle(Paint.Style.FILL);

		this.mTimeRingElapsedPaint = new Paint();
		this.mTimeRingElapsedPaint.setColor(progressColor);
		this.mTimeRingElapsedPaint.setAntiAlias(true);
		this.mTimeRingElapsedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.mTimeRingElapsedPaint.setStyle(Paint.Style.FILL);

		offset = frameOffset;

		outerFrameRect = new RectF();
		innerFrameRect = new RectF();
	}

	public CircularProgressIndicatorDrawable(final Context context, int resFrameColor, int resFrameOffset, int resProgressColor) {
		this(ContextCompat.getColor(context, resFrameColor),
				context.getResources().getDimensionPixelOffset(resFrameOffset),
				ContextCompat.getColor(context, resProgressColor));
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		outerFrameRect.set(bounds);
		// For example, bounds 0,0,100,100 with offset 10 give an outer radius of 50 and an inner
		// radius of 40, which is a ring 10 px wide; both circles share the bounds centre.
		innerFrameRect.set(bounds.left + offset, bounds.top + offset, bounds.right - offset, bounds.bottom - offset);

		outerFramePath = new Path();
		outerFramePath.addCircle(outerFrameRect.centerX(), outerFrameRect.centerY(), outerFrameRect.width() / 2, Path.Direction.CW);
		outerFramePath.addCircle(innerFrameRect.centerX(), innerFrameRect.centerY(), innerFrameRect.width() / 2, Path.Direction.CCW);

		invalidateSelf();
	}

	@Override
	protected boolean onLevelChange(final int level) {
		// Maps the Drawable level range 0..10000 to 0..360 degrees with integer division, so level
		// 2500 gives 90. Levels below 28 still give 0, so a change that does not move the angle
		// returns false and skips a redraw.
		final int angle = level * (360) / (10000);
		if (angle != currentAngle) {
			currentAngle = angle;
			invalidateSelf();
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		final int saveCount = canvas.save();
		canvas.clipPath(outerFramePath);
		canvas.drawPath(outerFramePath, mTimeRingPaint);
		// With useCenter true the arc becomes a wedge from the centre, and the clip set above
		// trims it to the ring.
		canvas.drawArc(outerFrameRect, -90, currentAngle, true, mTimeRingElapsedPaint);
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
