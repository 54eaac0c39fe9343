/*
 * Plots up to three float series as line charts that fill the view's padded area, with optional
 * smoothing between points, a filled or gradient-shaded area under each line, dot markers, and
 * axis lines with unit labels. The constructor reads the styled attributes and seeds each series
 * with 20 random values. The public setters replace a series or its fixed range, and only the
 * array setters request a redraw. onDraw reserves margins for unit labels, shifts the canvas to
 * the plot origin and calls drawSeries for each series in turn, so the third is painted over the
 * others. It then draws the axis lines and labels on top. One Paint, Rect and RectF are reused by
 * every drawing step, so each step sets the paint state it relies on.
 */
package com.talmenia.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.View;

import companion.talmenia.www.companion.R;

public class Grapher extends View {
	/**
	 * Base label size in pixels at 120 dpi; onDraw multiplies it by canvas density / 120, so a
	 * density of 240 gives 18.
	 */
	private float mAxisTextSize = 9;
	/**
	 * Gap in pixels between a unit label and the plot area.
	 */
	private float mTextSpace = 1;
	private int mFirstColor, mSecondColor, mThirdColor, mFirstFillColor, mSecondFillColor, mThirdFillColor;
	/**
	 * Fraction of the plot diagonal; with a 500 px diagonal the default 0.01 gives dots of radius
	 * 5 px.
	 */
	private float mPointRadius;
	/**
	 * Also a fraction of the diagonal; with a 500 px diagonal the default 0.001 gives a 0.5 px
	 * stroke.
	 */
	private float mLineWidth;
	private String leftUnit, rightUnit, topUnit, bottomUnit;
	private int mAxisColor;
	/**
	 * Each *_minmax holds {min, max}; when it is null, drawSeries scales that series by its own
	 * smallest and largest values.
	 */
	private float[] first, second, third, first_minmax, second_minmax, third_minmax;
	private boolean mShading, mCubicInterpolate, mCosineInterpolate;
	private Rect bounds;
	private Paint paint;
    private RectF rect;

    public Grapher(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.Grapher,
                0, 0);
        // Retrieve the values from the TypedArray and store into fields of the class.
        try {
        	mFirstColor = a.getColor(R.styleable.Grapher_firstColor, Color.BLACK);
        	mSecondColor = a.getColor(R.styleable.Grapher_secondColor, 0xFF008800);
        	mThirdColor = a.getColor(R.styleable.Grapher_thirdColor, 0xFF000088);
        	mFirstFillColor = a.getColor(R.styleable.Grapher_firstFillColor, 0xDD000000);
        	mSecondFillColor = a.getColor(R.styleable.Grapher_secondFillColor, 0xDD008800);
        	mThirdFillColor = a.getColor(R.styleable.Grapher_thirdFillColor, 0xDD000088);
        	mPointRadius = a.getFloat(R.styleable.Grapher_pointRadius, 0.01f);
        	mLineWidth = a.getFloat(R.styleable.Grapher_lineWidth, 0.001f);
        	mShading = a.getBoolean(R.styleable.Grapher_shading, true);
        	mCubicInterpolate = a.getBoolean(R.styleable.Grapher_cubic, true);
        	mCosineInterpolate = a.getBoolean(R.styleable.Grapher_cosine, true);
        	// The fallback is the field's current value, which is still null here, so a missing
        	// unit attribute leaves that side with no label, margin or axis line.
        	leftUnit = getString(a, R.styleable.Grapher_leftUnit, leftUnit);
        	rightUnit = getString(a, R.styleable.Grapher_rightUnit, rightUnit);
        	topUnit = getString(a, R.styleable.Grapher_topUnit, topUnit);
        	bottomUnit = getString(a, R.styleable.Grapher_bottomUnit, bottomUnit);
        	// With no attribute this stays 0, and a 0 axis color turns off both the label margins
        	// and all axis drawing in onDraw.
        	mAxisColor = a.getColor(R.styleable.Grapher_axisColor, mAxisColor);
        } finally {
            // Recycling must come after the last read from the TypedArray.
            a.recycle();
        }
        bounds = new Rect();

        // Set up the paint for use in onDraw()
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Join.ROUND);

        rect = new RectF();

        // Until a setter replaces them, the series hold 20 values in [0, 1).
        first = randomArray(20);
        second = randomArray(20);
        third = randomArray(20);
    }
    
    /**
     * Takes effect on the next redraw, because this setter doesn't call invalidate.
     */
    public void setFirstMinMax(float start, float end) {
    	first_minmax = new float[] { start, end };
    }
    
    /**
     * The array is kept by reference, so later writes by the caller show up on the next draw.
     */
    public void setFirstArray(float[] arr) {
    	first = arr;
    	invalidate();
    }
    
    public void setSecondMinMax(float start, float end) {
    	second_minmax = new float[] { start, end };
    }
    
    public void setSecondArray(float[] arr) {
    	second = arr;
    	invalidate();
    }
    
    public void setThirdArray(float[] arr) {
    	third = arr;
    	invalidate();
    }
    
    /**
     * The value is a fraction of the plot diagonal, not pixels, and needs a separate redraw to
     * show.
     */
    public void setPointRadius(float r) {
    	mPointRadius = r;
    }

    /**
     * A convenience method to get a string from the TypedArray. Will provide the default value if the attribute does not exist.
     */
    private String getString(TypedArray a, int index, String default_) {
        String s = a.getString(index);
        if (s != null) {
            return s;
        } else {
            return default_;
        }
    }

    private float[] randomArray(int n) {
		float[] f = new float[ n ];
		for( int i = 0; i < n; i++ ) {
			f[ i ] = (float) Math.random();
		}
		return f;
	}
	
	/**
	 * Starting from NaN lets the first element become the result. An empty array returns NaN.
	 */
	private float min(float[] f) {
		float m = Float.NaN;
		for( float e : f ) {
			if( Float.isNaN(m) || (m > e) ) {
				m = e;
			}
		}
		return m;
	}
	
	private float max(float[] f) {
		float m = Float.NaN;
		for( float e : f ) {
			if( Float.isNaN(m) || (m < e) ) {
				m = e;
			}
		}
		return m;
	}

	public void setBottomUnit(String in) {
		bottomUnit = in;
		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Start with the content box inside the padding; the branch below shrinks it for each unit
        // label.
        float x = getPaddingLeft();
        float y = getPaddingTop();
        float w = getWidth() - x - getPaddingRight();
        float h = getHeight() - y - getPaddingBottom();

        if (mAxisColor != 0) {
        	paint.setTextSize(mAxisTextSize*(canvas.getDensity()/120.0f));
        	paint.setColor(mAxisColor);
        	paint.setStyle(Style.FILL);
        	paint.setStrokeWidth(1);
        	paint.setAntiAlias(true);
        	// Height of one text line, from the ascent (negative) to the descent. It sets the
        	// width of each reserved label band.
        	float uh = paint.descent() - paint.ascent();
        	// A top label moves the plot down, while a bottom label only shortens it. The left and
        	// right labels work the same way on the width.
        	if( topUnit != null ) {
        		h -= mTextSpace + uh;
        		y += mTextSpace + uh;
        	}
        	if( bottomUnit != null ) {
        		h -= mTextSpace + uh;
        	}
        	if( leftUnit != null ) {
        		w -= mTextSpace + uh;
        		x += mTextSpace + uh;
        	}
        	if( rightUnit != null ) {
        		w -= mTextSpace + uh;
        	}
        }
        // Line width and dot radius scale with the plot diagonal, so a 300 × 400 plot (diagonal
        // 500) keeps the same proportions at any size.
        float d = (float) Math.sqrt(w*w + h*h);
        float lw = mLineWidth*d;
		float pr = mPointRadius*d;
		// drawSeries works in plot-local coordinates from (0, 0) to (w, h). The translate is
		// undone afterwards so the axes below use view coordinates.
		canvas.translate(x, y);
		drawSeries(canvas, first, mFirstColor, mFirstFillColor, lw, pr, w, h, first_minmax);
		drawSeries(canvas, second, mSecondColor, mSecondFillColor, lw, pr, w, h, second_minmax);
		drawSeries(canvas, third, mThirdColor, mThirdFillColor, lw, pr, w, h, third_minmax);
		canvas.translate(-x, -y);

    	if( mAxisColor != 0 ) {
        	paint.setTextSize(mAxisTextSize*(canvas.getDensity()/120.0f));
        	paint.setColor(mAxisColor);
        	paint.setStrokeWidth(1);
        	paint.setAntiAlias(true);
        	float uh = paint.descent() - paint.ascent();
        	if( topUnit != null ) {
        		paint.setStyle(Style.STROKE);
        		// The axis lines and labels come after the series, so they are drawn over the
        		// data.
        		canvas.drawLine(x, y, x+w, y, paint);
        		paint.setStyle(Style.FILL);
        		paint.getTextBounds(topUnit, 0, topUnit.length(), bounds);
        		// Centered over the plot. y-uh-mTextSpace is the top of the reserved band, and
        		// subtracting the negative ascent moves the baseline down so the glyph tops meet
        		// that edge.
        		canvas.drawText(topUnit, x+0.5f*w - bounds.width()*0.5f, y-uh-mTextSpace-paint.ascent(), paint);
        	}
        	if( bottomUnit != null ) {
        		paint.setStyle(Style.STROKE);
        		canvas.drawLine(x, y+h, x+w, y+h, paint);
        		paint.setStyle(Style.FILL);
        		paint.getTextBounds(bottomUnit, 0, bottomUnit.length(), bounds);
        		canvas.drawText(bottomUnit, x+0.5f*w - bounds.width()*0.5f, y+h+mTextSpace-paint.ascent(), paint);
        	}
        	if( leftUnit != null ) {
        		paint.setStyle(Style.STROKE);
        		canvas.drawLine(x, y, x, y+h, paint);
        		paint.setStyle(Style.FILL);
        		// After the -90° rotation the text runs upward, and its baseline becomes a
        		// vertical line at x = dx. Subtracting the ascent keeps the glyphs inside the left
        		// band.
        		float dx = x-uh-mTextSpace-paint.ascent();
        		float dy = y+h/2 + paint.ascent()/2;
        		canvas.translate(dx, dy);
        		canvas.rotate(-90);
        		paint.getTextBounds(leftUnit, 0, leftUnit.length(), bounds);
        		// Drawing at -width/2 centers the rotated label on the point (dx, dy).
        		canvas.drawText(leftUnit, 0-bounds.width()*0.5f, 0, paint);
        		paint.setColor(mFirstColor);
        		paint.setStyle(Style.FILL);
        		// A small swatch in the first series' color, drawn in the rotated frame before the
        		// start of the label, ties the left axis to that series.
        		canvas.drawRect(paint.ascent() - 4 - bounds.width()/2f + 1, paint.ascent() + 4, -bounds.width()/2f-4-1, 2, paint);
        		paint.setColor(mAxisColor);
        		paint.setStyle(Style.STROKE);
        		// The rotation is undone before the translation, the reverse order of setup, so
        		// the canvas gets back to view coordinates.
        		canvas.rotate(90);
        		canvas.translate(-dx, -dy);
        	}
        	if( rightUnit != null ) {
        		paint.setStyle(Style.STROKE);
        		canvas.drawLine(x+w, y, x+w, y+h, paint);
        		paint.setStyle(Style.FILL);
        		float dx = x+w+mTextSpace-paint.ascent();
        		float dy = y+h/2 + paint.ascent()/2;
        		canvas.translate(dx, dy);
        		canvas.rotate(-90);
        		paint.getTextBounds(rightUnit, 0, rightUnit.length(), bounds);
        		canvas.drawText(rightUnit, 0-bounds.width()*0.5f, 0, paint);
        		paint.setColor(mSecondColor);
        		// The same swatch as on the left, here in the second series' color. It uses the
        		// FILL style set just above.
        		canvas.drawRect(paint.ascent() - 4 - bounds.width()/2f + 1, paint.ascent() + 4, -bounds.width()/2f-4-1, 2, paint);
        		paint.setColor(mAxisColor);
        		canvas.rotate(90);
        		canvas.translate(-dx, -dy);
        	}
        }
	}

	/**
	 * Maps point i to an x spread evenly across the width and maps its value to a y where min sits
	 * at the bottom and max at the top. Both are inset by pointRadius so edge dots aren't clipped.
	 * The path is stroked first, then closed down to the bottom and filled, and the dots are drawn
	 * last on top.
	 */
	private void drawSeries(Canvas canvas, float[] series, int color, int fillColor, float lineWidth, float pointRadius, float w, float h, float[] mm) {
		if( series != null && series.length > 0 ) {
			float inner_w = w - 2*pointRadius;
			float inner_h = h - 2*pointRadius;
	        
	        float min, max;
	        // A fixed range takes priority, so values outside it plot beyond the top or bottom
	        // edge.
	        if( mm != null ) {
	        	min = mm[0];
	        	max = mm[1];
	        } else {
	        	min = min(series);
	        	max = max(series);
	        }
	        float dim = max - min;
	        // A flat series or an empty range draws at the bottom instead of dividing by zero.
	        if( dim == 0 ) dim = 1;
			Path path = new Path();
			float x, y;
			float ox = 0;
			float oy = 0;
			// ooy and oy are the y values one and two points back, and ox is the previous x. The
			// curve code uses them to shape each segment.
			float ooy = 0; // used for cubic interpolation
			int N = series.length;
			for( int i = 0; i < N; i++ ) {
				// Math.max keeps a one-point series from dividing by zero. Example: N = 5, inner_w
				// = 100 and pointRadius = 5 put i = 2 at 5 + 2/4 × 100 = 55.
				x = pointRadius + ((float) i)/Math.max(N-1, 1)*inner_w;
				// The value min maps to pointRadius + inner_h (the bottom) and max maps to
				// pointRadius (the top).
				y = pointRadius + inner_h - (series[i] - min)*inner_h/dim;
				if( i == 0 ) {
					path.moveTo(x, y);
				} else {
					if( mCubicInterpolate ) {
						// A cubic segment needs two earlier points and one later point, so only
						// segments ending at i = 2 to N-2 are curved. The first and last segments,
						// and every segment when N ≤ 3, fall through to a straight line. When this
						// flag is set, cosine smoothing is never used.
						if( i > 1 && i < N-1 ) {
							float mu = 0.1f;
							while( mu <= 0.9f ) {
								float ny = pointRadius + inner_h - (series[i+1] - min)*inner_h/dim;
								// The curve runs from oy at mu = 0 to y at mu = 1, and the points
								// on either side give it its shape.
								float muy = cubicInterpolate( ooy, oy, y, ny, mu );
								path.lineTo( (x-ox)*mu + ox, muy );
								mu += 0.1f;
							}
						}
					} else {
						if( mCosineInterpolate ) {
							// Gives about one intermediate point per pixel of horizontal gap, so a
							// 20 px gap gives steps of 0.05, roughly 19 points. The 0.5 cap makes
							// sure every segment gets at least a midpoint.
							float step = 1f/(x-ox);
							if( step > 0.5f ) step = 0.5f;
							float mu = step;
							while( mu < 1f ) {
								float muy = (float) cosineInterpolate(oy, y, mu);
								path.lineTo( (x-ox)*mu + ox, muy );
								mu += step;
							}
						}
					}
					// Each segment ends exactly on the data point, whatever smoothing came before.
					path.lineTo(x, y);
				}
				ooy = oy;
				oy = y;
				ox = x;
			}
			paint.setColor(color);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			canvas.drawPath(path, paint);
	
			// The path now ends at the last point. The three lineTo calls below run to the
			// bottom-right corner, the bottom-left corner and back up to the first point, which
			// encloses the area under the line.
			if( (fillColor != 0) || mShading ) {
				path.lineTo(inner_w + pointRadius, inner_h + pointRadius);
				path.lineTo(pointRadius, inner_h + pointRadius);
				path.lineTo(pointRadius, pointRadius + inner_h - (series[0] - min)*inner_h/dim);
				paint.setStyle(Style.FILL);
				if( mShading ) {
					// A vertical gradient from the line color at y = 0 to the fill color at
					// inner_h, held past the ends. The shader is cleared afterwards so later
					// drawing uses plain colors.
					Shader g = new LinearGradient(0, 0, 0, inner_h, color, fillColor, TileMode.CLAMP);
					paint.setShader(g);
					canvas.drawPath(path, paint);
					paint.setShader(null);
				} else {					
					paint.setColor(fillColor);
					canvas.drawPath(path, paint);
				}
			}

			paint.setStyle(Style.FILL);
			paint.setColor(color);
			// Recomputes the same coordinates as the path loop, so each dot sits on its vertex.
			for( int i = 0; i < N; i++ ) {
				x = pointRadius + ((float) i)/Math.max(N-1, 1)*inner_w;
				y = pointRadius + inner_h - (series[i] - min)*inner_h/dim;
				rect.set(x-pointRadius, y-pointRadius, x+pointRadius, y+pointRadius);
				// A full 360° arc drawn with the FILL style gives a solid dot.
				canvas.drawArc(rect, 0, 360, false, paint);
			}
		}
	}
	
	// Simple cosine interpolation function
    private double cosineInterpolate(double y1, double y2, double mu) {
       // mu2 eases from 0 to 1 with zero slope at both ends. Example: y1 = 10, y2 = 20, mu = 0.25
       // gives mu2 ≈ 0.146 and a result of ≈ 11.46.
       double mu2 = (1 - Math.cos(Math.PI * mu)) / 2;
       return (y1 * (1 - mu2) + y2 * mu2);
    }
    
    // Cubic interpolation function
    private float cubicInterpolate( float y0, float y1, float y2, float y3, float mu ) {
       // Returns y1 at mu = 0 and y2 at mu = 1; y0 and y3 only set how the curve bends in between.
       float mu2 = mu * mu;
       float a0 = y3 - y2 - y0 + y1;
       float a1 = y0 - y1 - a0;
       float a2 = y2 - y0;
       float a3 = y1;
       return (a0 * mu * mu2 + a1 * mu2 + a2 * mu + a3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size when the parent doesn't fix it. For example, AT_MOST 250 gives 250, and
        // AT_MOST 600 gives 400.
        int desiredWidth = 400;
        int desiredHeight = 300;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
