/*
 * Plots up to three float series as lines over one shared area, each with its own stroke and fill
 * colour and an optional fixed value range. Between points it can draw straight lines,
 * cosine-eased steps or a cubic curve, and it can fill below the line with a solid colour or a
 * vertical gradient. onDraw shrinks the plot area for any unit labels and derives stroke width and
 * point radius from the plot diagonal. It then translates to the plot origin so drawSeries can map
 * each series, draws overlays, and finally draws border lines and rotated side labels. Until
 * arrays are supplied, each series holds 20 random values.
 */
package com.talmenia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class Grapher extends View {
	private Rect textBounds;
	private Paint paint;
	/**
	 * Fill colours are drawn under each line in draw order, so later series cover earlier ones; 0
	 * skips the solid fill.
	 */
	private int firstFillColor = 0xDD000000;
	private int secondFillColor = 0xDD008800;
	private int thirdFillColor = 0xDD000088;
	private int firstStrokeColor = 0xFF000000;
	private int secondStrokeColor = 0xFF008800;
	private float textSize = 9;
	private float textPadding = 1;
	private int textColor = 0xFF000000;
	private RectF pointBounds;
	/**
	 * The stroke width is this factor times the plot diagonal; a 400x300 plot has diagonal 500, so
	 * 0.004 gives 2 pixels.
	 */
	private float strokeWidthFactor;
	private float pointRadiusFactor;
	private float[] firstArray;
	private float[] secondArray;
	private float[] thirdArray;
	private String topUnit;
	private String bottomUnit;
	private String leftUnit;
	private String rightUnit;
	private int thirdStrokeColor = 0xFF000088;
	private boolean stepped;
	private boolean smooth;
	private boolean gradientFill;

	/**
	 * Each decoration is drawn after the series, with the plot bounds in view coordinates.
	 */
	private ArrayList<GraphDecoration> overlays = new ArrayList<>();

	/**
	 * Cosine easing: percent 0 gives i, 1 gives j and 0.5 gives their mean, with a slow start and
	 * end.
	 */
	private double interpolate(double i, double j, double percent) {
		double ft = percent * Math.PI;
		double f = (1 - Math.cos(ft)) * 0.5;
		return j * f + i * (1 - f);
	}

	/**
	 * A cubic through p1 at t=0 and p2 at t=1, shaped by the neighbours p0 and p3.
	 */
	private float cubicBezier(float p0, float p1, float p2, float p3, float t) {
		float t2 = t * t;
		float a0 = p3 - p2 - p0 + p1;
		return t2 * (p0 - p1 - a0) + a0 * t * t2 + (p2 - p0) * t + p1;
	}

	/**
	 * Returns NaN for an empty array, because the first element seeds the result.
	 */
	private float maximum(float[] floats) {
		float m = Float.NaN;
		for (float f : floats) {
			if (Float.isNaN(m) || m < f)
				m = f;
		}
		return m;
	}

	private float minimum(float[] floats) {
		float m = Float.NaN;
		for (float f : floats) {
			if (Float.isNaN(m) || m > f)
				m = f;
		}
		return m;
	}

	public Grapher(Context context, AttributeSet attrs) {
		super(context, attrs);
		textBounds = new Rect();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		pointBounds = new RectF();
		firstArray = randomValues(20);
		secondArray = randomValues(20);
		thirdArray = randomValues(20);
	}

	/**
	 * Maps each value linearly into the box inset by pointRadius on every side, so circles at the
	 * extremes stay inside. The line is drawn first, then the optional fill, then a filled circle
	 * at each point. Shared paint state is set again before each stage.
	 */
	private void drawSeries(Canvas canvas, float[] values, int strokeColor, int fillColor, float strokeWidth, float pointRadius, float width, float height, float[] range) {
		if (values == null || values.length == 0)
			return;

		float w = width - 2 * pointRadius;
		float h = height - 2 * pointRadius;
		float min, max;
		// Find range of values
		if (range != null) {
			min = range[0];
			max = range[1];
		} else {
			min = minimum(values);
			max = maximum(values);
		}
		float r = max - min;
		// A flat series or an empty range draws at the bottom instead of dividing by zero.
		if (r == 0)
			r = 1;
		Path path = new Path();

		float x0 = 0, x;
		float v0 = 0, v1 = 0, v;
		int c = values.length;
		for (int i = 0; i < c; i++) {
			// Where on the x-axis?
			x = pointRadius + i / (float) Math.max(c - 1, 1) * w;
			// Where on the y-axis? (Mind the flip)
			v = pointRadius + h - ((values[i] - min) * h / r);
			if (i == 0) {
				// Begin at the first point
				path.moveTo(x, v);
			} else {
				if (smooth) {
					// Only interior segments are curved, because the cubic needs a point before
					// and after; the first and last segments stay straight.
					if (i > 1 && i < c - 1) {
						float v3 = pointRadius + h - ((values[i + 1] - min) * h / r);
						for (float t = 0.1f; t <= 0.9f; t += 0.1f) {
							float vinterp = cubicBezier(v0, v1, v, v3, t);
							float xinterp = x0 + (x - x0) * t;
							path.lineTo(xinterp, vinterp);
						}
					}
				} else if (stepped) {
					// For example, a 20.5 pixel segment gives steps of about 0.049, so about 20
					// intermediate points.
					float step = 1 / (x - x0);
					// One step per pixel, but at least two steps per segment
					if (step > 0.5f)
						step = 0.5f;
					for (float t = step; t < 1; t += step) {
						float interp = x0 + (x - x0) * t;
						path.lineTo(interp, (float) interpolate(v1, v, t));
					}
				}
				path.lineTo(x, v);
			}
			// Shifts the last three y values and the last x so the next segment can see its
			// neighbours.
			x0 = x;
			v0 = v1;
			v1 = v;
		}

		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawPath(path, paint);
		// If fill, continue path to bottom right then left then close path over
		if (fillColor != 0 || gradientFill) {
			// Closes the shape along the bottom edge and back up to the first point, so the fill
			// covers the area under the line.
			path.lineTo(w + pointRadius, h + pointRadius);
			path.lineTo(pointRadius, h + pointRadius);
			path.lineTo(pointRadius, pointRadius + h - ((values[0] - min) * h / r));
			paint.setStyle(Paint.Style.FILL);
			if (gradientFill) {
				// Runs from the stroke colour at the top to the fill colour at the plot bottom,
				// clamped beyond.
				Shader linearGradient = new LinearGradient(0, 0, 0, h, strokeColor, fillColor, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
				canvas.drawPath(path, paint);
				paint.setShader(null);
			} else {
				paint.setColor(fillColor);
				canvas.drawPath(path, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(strokeColor);
		for (int i = 0; i < c; i++) {
			// Where on the x-axis?
			x = (i / (float) Math.max(c - 1, 1) * w) + pointRadius;
			// Where on the y-axis? (Mind the flip)
			v = pointRadius + h - ((values[i] - min) * h / r);
			pointBounds.set(x - pointRadius, v - pointRadius, x + pointRadius, v + pointRadius);
			canvas.drawArc(pointBounds, 0, 360, false, paint);
		}
	}

	/**
	 * A null range autoscales to the series' own min and max; otherwise the given min and max fix
	 * the scale.
	 */
	private float[] firstRange;
	private float[] secondRange;
	private float[] thirdRange;

	public void setSecondRange(float min, float max) {
		secondRange = new float[]{min, max};
	}

	public void setFirstRange(float min, float max) {
		firstRange = new float[]{min, max};
	}

	private float[] randomValues(int count) {
		float[] v = new float[count];
		for (int i = 0; i < count; i++)
			v[i] = (float) Math.random();
		return v;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float paddingLeft = getPaddingLeft();
		float paddingTop = getPaddingTop();
		float width = getWidth() - paddingLeft - getPaddingRight();
		float height = getHeight() - paddingTop - getPaddingBottom();

		if (textColor != 0) {
			// The text size is scaled by the canvas density relative to 120.
			paint.setTextSize(textSize * (canvas.getDensity() / 120f));
			paint.setColor(textColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			float textHeight = paint.descent() - paint.ascent();
			if (this.topUnit != null) {
				// Each label takes one text line plus padding from its side; the top and left
				// labels also shift the plot origin.
				height -= textPadding + textHeight;
				paddingTop += textPadding + textHeight;
			}
			if (this.bottomUnit != null) {
				height -= textPadding + textHeight;
			}
			if (this.leftUnit != null) {
				width -= textPadding + textHeight;
				paddingLeft += textPadding + textHeight;
			}
			if (this.rightUnit != null) {
				width -= textHeight + textPadding;
			}
		}

		// The stroke width and point radius scale with the plot diagonal, so they track the view
		// size.
		float diagonal = (float) Math.sqrt(width * width + height * height);
		float strokeWidth = strokeWidthFactor * diagonal;
		float pointRadius = pointRadiusFactor * diagonal;
		// drawSeries works in local coordinates from (0,0), so the origin moves to the plot corner
		// and is moved back before the absolute-coordinate overlays.
		canvas.translate(paddingLeft, paddingTop);
		drawSeries(canvas, firstArray, firstStrokeColor, firstFillColor, strokeWidth, pointRadius, width, height, firstRange);
		drawSeries(canvas, secondArray, secondStrokeColor, secondFillColor, strokeWidth, pointRadius, width, height, secondRange);
		drawSeries(canvas, thirdArray, thirdStrokeColor, thirdFillColor, strokeWidth, pointRadius, width, height, thirdRange);
		canvas.translate(-paddingLeft, -paddingTop);

		// Bounds are left, top, right and bottom in view coordinates.
		float[] bounds = new float[]{paddingLeft, paddingTop, paddingLeft + width, paddingTop + height};
		for (GraphDecoration d : overlays)
			d.draw(canvas, bounds);

		if (textColor != 0) {
			paint.setTextSize(textSize * (canvas.getDensity() / 120f));
			paint.setColor(textColor);
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			float textHeight = paint.descent() - paint.ascent();
			if (this.topUnit != null) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(paddingLeft, paddingTop, paddingLeft + width, paddingTop, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.getTextBounds(this.topUnit, 0, this.topUnit.length(), textBounds);
				// Places the top of the label one line plus padding above the plot's top edge.
				canvas.drawText(this.topUnit, paddingLeft + 0.5f * width - textBounds.width() * 0.5f, paddingTop - textHeight - textPadding - paint.ascent(), paint);
			}
			if (this.bottomUnit != null) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(paddingLeft, paddingTop + height, paddingLeft + width, paddingTop + height, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.getTextBounds(this.bottomUnit, 0, this.bottomUnit.length(), textBounds);
				canvas.drawText(this.bottomUnit, paddingLeft + 0.5f * width - textBounds.width() * 0.5f, paddingTop + height + textPadding - paint.ascent(), paint);
			}
			if (this.leftUnit != null) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(paddingLeft, paddingTop, paddingLeft, paddingTop + height, paint);
				paint.setStyle(Paint.Style.FILL);
				float x = paddingLeft - textHeight - textPadding - paint.ascent();
				float y = paddingTop + height / 2f + paint.ascent() / 2f;
				// Rotates by -90 around the label anchor so the text reads bottom to top; the
				// rotation and translation are undone in reverse order afterwards.
				canvas.translate(x, y);
				canvas.rotate(-90);
				paint.getTextBounds(this.leftUnit, 0, this.leftUnit.length(), textBounds);
				canvas.drawText(this.leftUnit, 0 - textBounds.width() * 0.5f, 0, paint);
				paint.setColor(firstStrokeColor);
				paint.setStyle(Paint.Style.FILL);
				// A small swatch in the first series' stroke colour beside the label links that
				// axis to its series.
				canvas.drawRect(paint.ascent() - 4 - textBounds.width() / 2f + 1, 4 + paint.ascent(), -textBounds.width() / 2f - 4 - 1, 2, paint);
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.rotate(90);
				canvas.translate(-x, -y);
			}
			if (this.rightUnit != null) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(paddingLeft + width, paddingTop, paddingLeft + width, paddingTop + height, paint);
				paint.setStyle(Paint.Style.FILL);
				float x = paddingLeft + width + textPadding - paint.ascent();
				float y = paddingTop + height / 2f + paint.ascent() / 2f;
				canvas.translate(x, y);
				canvas.rotate(-90);
				paint.getTextBounds(this.rightUnit, 0, this.rightUnit.length(), textBounds);
				canvas.drawText(this.rightUnit, 0 - textBounds.width() * 0.5f, 0, paint);
				paint.setColor(secondStrokeColor);
				// The right-side swatch uses the second series' stroke colour.
				canvas.drawRect(paint.ascent() - 4 - textBounds.width() / 2f + 1, 4 + paint.ascent(), -textBounds.width() / 2f - 4 - 1, 2, paint);
				paint.setColor(textColor);
				canvas.rotate(90);
				canvas.translate(-x, -y);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 400x300; an at-most limit caps each dimension, and an exact size is
		// kept unchanged.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY)
			if (widthMode == MeasureSpec.AT_MOST)
				width = Math.min(400, width);
			else
				width = 400;
		if (heightMode != MeasureSpec.EXACTLY)
			if (heightMode == View.MeasureSpec.AT_MOST)
				height = Math.min(300, height);
			else
				height = 300;
		setMeasuredDimension(width, height);
	}

	public void setBottomUnit(String unit) {
		this.bottomUnit = unit;
		invalidate();
	}

	public void setFirstArray(float[] array) {
		this.firstArray = array;
		invalidate();
	}

	/**
	 * Stores a factor of the plot diagonal rather than pixels; 0.01 on a 400x300 plot gives a
	 * radius of 5.
	 */
	public void setPointRadius(float pointRadius) {
		this.pointRadiusFactor = pointRadius;
	}

	public void setSecondArray(float[] array) {
		this.secondArray = array;
		invalidate();
	}

	public void setThirdArray (float[] array) {
		this.thirdArray = array;
		invalidate();
	}
}
