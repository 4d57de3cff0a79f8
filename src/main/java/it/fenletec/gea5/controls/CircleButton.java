/*
 * Draws a round button as two circles under the ImageView's own image: a translucent ring whose
 * radius grows with animationProgress, and a filled disc inside it. onSizeChanged computes the
 * shared center and radii that onDraw uses, so nothing is sized until the first layout. setColor
 * derives both paints and a lighter pressed color from one base color. setPressed swaps the fill
 * between the base and pressed colors.
 */
package it.fenletec.gea5.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import app.resources.ids.AttributeResIds;

public class CircleButton extends ImageView {

	private float animationProgress;
	private Paint fillPaint;
	private Paint strokePaint;
	private int color = Color.BLACK;
	private int pressedColor;
	private int strokeRadius;
	private int strokeWidth;
	private int radius;
	private int centerX;
	private int centerY;

	/**
	 * Adds depth to each RGB channel, caps each at 255 and keeps alpha; with depth 10, (250, 100,
	 * 0) becomes (255, 110, 10).
	 */
	private int lighten(int color, int depth)
	{
		int red = Color.red(color) + depth;
		int green = Color.green(color) + depth;
		int blue = Color.blue(color) + depth;
		int alpha = Color.alpha(color);

		alpha = Math.min(255, alpha);
		red = Math.min(255, red);
		green = Math.min(255, green);
		blue = Math.min(255, blue);

		return Color.argb(alpha, red, green, blue);
	}

	private void onReleased() {
	}

	private void init(Context context, AttributeSet attrs) {
		setFocusable(true);
		setScaleType(ScaleType.FIT_CENTER);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		// The default ring thickness is 4dp in pixels, truncated by the cast; at density 2.0 it is
		// 8px. A styled attribute may replace it below.
		this.strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		if (attrs != null) {
			// Index 0 is read as the color and index 1 as the stroke width, in the order of
			// AttributeResIds.attributeValues. recycle returns the TypedArray once both are read.
			TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeResIds.attributeValues);
			color = attributes.getColor(0, Color.BLACK);
			strokeWidth = (int) attributes.getDimension(1, strokeWidth);
			attributes.recycle();
		}

		// setColor writes into both paints, so it must run after they are created above.
		setColor(color);

		strokePaint.setStrokeWidth(strokeWidth);

		getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	private void onPressed() {
	}

	public float getAnimationProgress() {
		return animationProgress;
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The ring is drawn first so the disc covers its inner half, and super draws the image
		// last. With radius 40 and stroke 8, the ring's outer edge is 32 + animationProgress,
		// which is the disc's edge, so any positive progress shows the ring.
		canvas.drawCircle(centerX, centerY, strokeRadius + animationProgress, strokePaint);
		canvas.drawCircle(centerX, centerY, radius - strokeWidth, fillPaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		centerX = w / 2;
		centerY = h / 2;
		radius = Math.min(w, h) / 2;
		int strokeCenterOffset = strokeWidth / 2;
		// For a 100x80 view with stroke 8: radius 40, offset 4, strokeRadius 28.
		strokeRadius = radius - strokeWidth - strokeCenterOffset;
	}

	public void setAnimationProgress(float f) {
		this.animationProgress = f;

		// Each call schedules a redraw, so the ring follows every new value.
		invalidate();
	}

	public void setColor(int color) {
		this.color = color;
		pressedColor = lighten(color, 10);
		fillPaint.setColor(this.color);
		strokePaint.setColor(this.color);
		// setColor also sets the paint's alpha, so the ring's transparency of 75 out of 255 must
		// be applied after it.
		strokePaint.setAlpha(75);
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// This guards the case where fillPaint has not yet been created by init.
		if (fillPaint != null) {
			fillPaint.setColor(pressed ? pressedColor : color);
		}
		if (pressed)
			onPressed();
		else
			onReleased();
	}
}
