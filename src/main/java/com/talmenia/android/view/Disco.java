/*
 * Draws a round dial whose outer ring shows a fraction from 0 to 1, with optional glow and ripple
 * rings, a centre disc coloured by an on/off state, an inner image, an indicator image and a
 * centred label. The user sets the fraction by dragging around the dial, or flips the state on
 * release when toggle mode is on. The constructor reads start values from layout attributes.
 * onDraw recomputes the centre and every radius from the current size on each pass, so the whole
 * dial scales with the view. Touch handling and the setters change percent or switchedOn and
 * request a redraw; the listener hears each drag change on the 0 to 100 scale.
 */
package com.talmenia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("unused")
public class Disco extends View {

	public interface OnPercentChangeListener {
		void onPercentChanged(View v, float p);
	}

	/**
	 * NaN means the fixed pixel value in borderWidth is used; any number makes the border width
	 * radius times this factor, so it scales with the view.
	 */
	private float borderWidthFactor = Float.NaN;

	private Paint paint;
	private float radius;
	private String text;
	private int textColor;
	private boolean switchedOn;
	/**
	 * Stored as a fraction from 0 to 1, while getPercent, setPercent and the listener use 0 to
	 * 100.
	 */
	private float percent;

	private int rippleColor;
	private int glowColor;
	private int indicatorTint;

	private int borderColor;
	private int secondaryColor;
	private int onColor;
	private int offColor;

	/**
	 * When true, drags leave percent alone and each release flips switchedOn instead.
	 */
	private boolean toggleMode;
	/**
	 * Shared scratch rectangle, reset before each ring, fill and bitmap mask that uses it.
	 */
	private RectF arcBounds;
	private float ringWidthFactor = 0.04f;
	private float spacingFactor = 0.03f;
	private Bitmap indicatorBitmap;

	private float indicatorSizeFactor = 0.15f;
	private float textSizeFactor = 1;
	private Drawable indicatorDrawable;
	private float centerX;
	private float centerY;
	private Rect textBounds;
	private Matrix rotationMatrix;
	private float borderWidth = 20f;
	/**
	 * Angles run clockwise from three o'clock, so 270 is the top; glow and ripple arcs are centred
	 * here and at the opposite point 180 degrees away.
	 */
	private float startAngle = 270f;
	private float glowAngle = 50f;
	/**
	 * Cached render of innerDrawable, rebuilt only when the dial diameter changes.
	 */
	private Bitmap innerBitmap;
	private Drawable innerDrawable;
	private OnPercentChangeListener percentListener;

	public Disco(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = Bar.getString(attrs, "text", "%");
		textColor = Bar.getColor(attrs, "textColor", 0xFF000000);
		// The attribute is in percent and is divided to get a fraction; the default 65 becomes
		// 0.65.
		percent = Bar.getFloat(attrs, "progress", 65f) / 100;
		borderColor = Bar.getColor(attrs, "progressTint", 0xFFACACAC);
		secondaryColor = Bar.getColor(attrs, "secondaryProgressTint", 0xFFFFFFFF);
		borderWidth = Bar.getDimension(attrs, "borderWidth", borderWidth, context);
		rippleColor = Bar.getColor(attrs, "rippleColor", 0);
		glowColor = Bar.getColor(attrs, "glowColor", 0);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
		paint.setTypeface(Typeface.SANS_SERIF);

		arcBounds = new RectF();
		textBounds = new Rect();
		rotationMatrix = new Matrix();
	}

	/**
	 * Mixes each ARGB channel separately, weighting color2 by factor out of 100; for example
	 * factor 65 blends channel 172 with 255 as (172*35 + 255*65)/100 = 225. The factor is assumed
	 * to lie in 0..100.
	 */
	public int blendColors(int color1, int color2, int factor) {
		return 0 |
				(((((color1 >> 24) & 0xFF) * (100 - factor) +
						((color2 >> 24) & 0xff) * (factor)) / 100) & 0xFF) << 24 |
				(((((color1 >> 16) & 0xFF) * (100 - factor) +
						((color2 >> 16) & 0xff) * (factor)) / 100) & 0xFF) << 16 |
				(((((color1 >> 8) & 0xFF) * (100 - factor) +
						((color2 >> 8) & 0xff) * (factor)) / 100) & 0xFF) << 8 |
				(((((color1 >> 0) & 0xFF) * (100 - factor) +
						((color2 >> 0) & 0xff) * (factor)) / 100) & 0xFF) << 0;
	}

	/**
	 * Stretches the drawable to fill the whole bitmap, ignoring its aspect ratio.
	 */
	public Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		Canvas canvas = new Canvas(bmp);
		drawable.draw(canvas);
		return bmp;
	}

	/**
	 * Fits the drawable inside the box keeping its aspect ratio, then scales and centres it. For
	 * example, a 100x50 drawable in a 200x200 box gets w=200 and h=100, so with scale 1 its bounds
	 * become (0,50,200,150). It then clears every pixel outside the circle inscribed in the box.
	 */
	public Bitmap drawableToBitmapScaled(Drawable drawable, int width, int height, float scale) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		float w = width;
		float h = ((float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()) * w;
		if (h > height) {
			h = height;
			w = ((float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()) * h;
		}

		w *= scale;
		h *= scale;

		drawable.setBounds((width - (int) w) / 2, (height - (int) h) / 2, width - (width - (int) w) / 2, height - (height - (int) h) / 2);
		drawable.draw(canvas);

		// Clear everything outside the inscribed circle
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0x200000FF);
		p.setStyle(Paint.Style.FILL);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Path path = new Path();
		arcBounds.set(0, 0, width, height);
		path.addRect(arcBounds, Path.Direction.CW);
		// The rectangle runs clockwise and the circle counter-clockwise, so inside the circle the
		// winding count cancels to zero and only the corners are cleared.
		path.addArc(arcBounds, 0, -360);
		canvas.drawPath(path, p);
		p.setXfermode(null);

		return bmp;
	}

	public void setStateColors(int on, int off) {
		onColor = on;
		offColor = off;
	}

	public float getPercent() {
		return percent * 100;
	}

	public int getTextColor() {
		return textColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Shrinks the dial slightly so the anti-aliased edge of the border stroke stays inside the
		// view.
		float factor = 0.99f;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		centerX = getPaddingLeft() + width / 2;
		centerY = getPaddingTop() + height / 2;
		radius = (width < height ? width / 2 : height / 2) * factor;

		float borderWidth = Float.isNaN(borderWidthFactor) ? this.borderWidth : radius * borderWidthFactor;
		float ringWidth = radius * ringWidthFactor;
		float spacing = radius * spacingFactor;

		// Rings are nested inward with the border outermost. For example, radius 100 with border
		// 20, ring 4 and spacing 3 gives border 90, glow 75, ripple 68 and centre disc 63.
		float borderRadius = radius - borderWidth / 2;
		float glowRadius = borderRadius - borderWidth / 2 - spacing - ringWidth / 2;
		float rippleRadius = glowRadius - ringWidth - spacing;
		float clockRadius = rippleRadius - ringWidth / 2 - spacing;

		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);

		arcBounds.set(centerX - borderRadius, centerY - borderRadius, centerX + borderRadius, centerY + borderRadius);

		// The ring colour moves from borderColor toward secondaryColor as percent rises.
		int pc = blendColors(borderColor, secondaryColor, (int) (percent * 100));
		// The unfilled part uses the same colour at a low fixed alpha. It starts where the filled
		// arc ends: at 0.65 it starts at 324 degrees and sweeps 126.
		paint.setColor(0xFFFFFF & pc | 0x30000000);
		canvas.drawArc(arcBounds, 360 * percent + 90, 360 - 360 * percent, false, paint);
		paint.setColor(pc);
		// The filled part starts at the bottom (90 degrees) and sweeps clockwise, matching the
		// angle used in onTouchEvent.
		canvas.drawArc(arcBounds, 90, 360 * percent, false, paint);

		int c = glowColor & 0xFFFFFF;
		int colors[] = {c, c, 0xA0000000 | glowColor & 0xFFFFFF, c, c};
		float pos[] = {0f, 0.5f - glowAngle / 2 / 360, 0.5f, 0.5f + glowAngle / 2 / 360, 1f};

		rotationMatrix.reset();
		rotationMatrix.setRotate(startAngle - 180);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		if (glowColor != 0) {
			paint.setColor(glowColor);
			paint.setStrokeWidth(ringWidth);
			arcBounds.set(centerX - glowRadius, centerY - glowRadius, centerX + glowRadius, centerY + glowRadius);
			paint.setColor(glowColor & 0xFFFFFF | 0x20000000);
			float c0 = glowAngle;
			// Ten arcs with shrinking sweeps, all centred on the same angle, are stacked at a low
			// alpha, so the middle is covered by all ten and looks brighter than the ends. With
			// glowAngle 50 the sweeps run from 50 down to 5 degrees.
			for (int i = 0; i < 10; i++) {
				float a = c0 * (10 - i) / 10;
				canvas.drawArc(arcBounds, startAngle - a / 2, a, false, paint);
				canvas.drawArc(arcBounds, 180 + startAngle - a / 2, a, false, paint);
			}
		}

		if (rippleColor != 0) {
			arcBounds.set(centerX - rippleRadius, centerY - rippleRadius, centerX + rippleRadius, centerY + rippleRadius);
			paint.setStrokeWidth(ringWidth);
			paint.setColor(rippleColor & 0xFFFFFF | 0x20000000);
			float c0 = glowAngle;
			for (int i = 0; i < 10; i++) {
				float a = c0 * (10 - i) / 10;
				canvas.drawArc(arcBounds, startAngle - a / 2, a, false, paint);
				canvas.drawArc(arcBounds, 180 + startAngle - a / 2, a, false, paint);
			}
		}

		// A state colour of 0 skips the centre disc.
		int color = switchedOn ? onColor : offColor;
		if (color != 0) {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			arcBounds.set(centerX - clockRadius, centerY - clockRadius, centerX + clockRadius, centerY + clockRadius);
			canvas.drawArc(arcBounds, 0, 360, false, paint);
		}

		if (innerDrawable != null) {
			int r = (int) (radius * 2);
			// Only the height is compared, which for this square bitmap also covers the width.
			if (innerBitmap == null || innerBitmap.getHeight() != r)
				innerBitmap = drawableToBitmapScaled(innerDrawable, r, r, text == null ? textSizeFactor : 1);
			// The extra half pixel lets the bitmap fully cover the disc edge after rounding.
			arcBounds.set(centerX - clockRadius, centerY - clockRadius, centerX + clockRadius + 0.5f, centerY + clockRadius + 0.5f);
			paint.setColor(0xFFFFFFFF);
			canvas.drawBitmap(innerBitmap, null, arcBounds, paint);
		}

		if (indicatorDrawable != null) {
			float w = radius * indicatorSizeFactor;
			// Height follows the drawable's aspect ratio; the bitmap is rendered at twice w and
			// twice h and drawn centred on (x, y).
			float h = w * indicatorDrawable.getIntrinsicHeight() / indicatorDrawable.getIntrinsicWidth();
			if (indicatorBitmap == null
					|| indicatorBitmap.getWidth() != (int) (2 * w)
					|| indicatorBitmap.getHeight() != (int) (2 * h))
				indicatorBitmap = drawableToBitmap(indicatorDrawable, (int) (2 * w), (int) (2 * h));
			float x = centerX;
			// Places the indicator inside the top of the centre disc; for a square indicator with
			// w = h = 15, y ends about 21.2 pixels below the top of the disc.
			float y = centerY - clockRadius + w + (float) Math.sqrt(w * w + h * h) - (w > h ? h : w);
			if (indicatorTint != 0)
				paint.setColorFilter(new LightingColorFilter(0, indicatorTint));
			canvas.drawBitmap(indicatorBitmap, x - w, y - h, paint);
			if (indicatorTint != 0)
				paint.setColorFilter(null);
		}

		String s = text;
		// A text of "%" is a placeholder for the live value, so 0.65 is shown as "65%".
		if (s != null && s.equals("%"))
			s = String.format("%.0f%%", percent * 100);
		if (s != null) {
			float size = 2 * clockRadius * textSizeFactor;
			paint.setTextSize(size);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);
			paint.setFakeBoldText(false);
			paint.getTextBounds(s, 0, s.length(), textBounds);
			float w = (float) Math.sqrt(textBounds.width() * textBounds.width() + textBounds.height() * textBounds.height());
			// If the text's diagonal is larger than the view height, the size is scaled by size
			// over diagonal.
			if (w > height) {
				size = size * (size / w);
				paint.setTextSize(size);
				paint.getTextBounds(s, 0, s.length(), textBounds);
			}
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.CENTER);
			// With an indicator, the label moves down by half the indicator width.
			float h = indicatorDrawable != null ? radius * indicatorSizeFactor * 0.5f : 0;
			// Subtracting half of ascent plus descent centres the glyphs vertically on centerY.
			canvas.drawText(s, centerX, h + (centerY - (paint.descent() + paint.ascent()) / 2), paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is 160 by default and at most 160 when only bounded. Width follows the height
		// unless it is given exactly, so an unspecified height with an at-most width of 500
		// measures 160x160.
		int size = MeasureSpec.getSize(heightMeasureSpec);
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				break;
			case MeasureSpec.AT_MOST:
				size = Math.min(160, size);
				break;
			default:
				size = 160;
				break;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				break;
			case MeasureSpec.AT_MOST:
				width = Math.min(size, width);
				break;
			default:
				width = size;
				break;
		}
		setMeasuredDimension(width, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (!toggleMode) {
					// Map the touch angle to a percentage, with dead zones at both ends
					float angle = (float) Math.atan2(centerX - event.getX(), event.getY() - centerY);
					if (angle < 0)
						angle += Math.PI * 2;
					float x = (float) (angle / (Math.PI * 2));
					// The outer 5% at each end snaps to 0 or 1, and the rest is stretched over the
					// full range; a touch at the top (0.5) stays 0.5, while one on the left (0.25)
					// becomes about 0.222.
					percent = x < 0.05f ? 0 : (x > 0.95f ? 1 : (x - 0.05f) / 0.9f);
					switchedOn = percent > 0;

					if (percentListener != null)
						percentListener.onPercentChanged(this, percent * 100);

					invalidate();
					requestLayout();
				}
				break;
			case MotionEvent.ACTION_UP:
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				if (toggleMode) {
					switchedOn = !switchedOn;
					invalidate();
					requestLayout();
				}
				break;
		}
		// Stops a scrolling parent from taking over the gesture while the dial is dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Takes effect on the next redraw, since no invalidate is requested here.
	 */
	public void setBorderWidthFactor(float borderWidthFactor) {
		this.borderWidthFactor = borderWidthFactor;
	}

	@SuppressWarnings("unused")
	public void setOnPercentChangeListener(OnPercentChangeListener l) {
		percentListener = l;
	}

	@SuppressWarnings("unused")
	public void setPercent(float p) {
		// Expects 0 to 100 and stores it as a fraction; no listener is notified.
		percent = p / 100;
		invalidate();
		requestLayout();
	}

	public void setRingWidthFactor(float ringWidthFactor) {
		this.ringWidthFactor = ringWidthFactor;
	}

	public void setSpacingFactor(float spacingFactor) {
		this.spacingFactor = spacingFactor;
	}

	@SuppressWarnings("unused")
	public void setSwitchedOn(boolean switchedOn) {
		this.switchedOn = switchedOn;
		invalidate();
		requestLayout();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
		requestLayout();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
		requestLayout();
	}

	public void setTextSizeFactor(float textSizeFactor) {
		this.textSizeFactor = textSizeFactor;
	}
}
