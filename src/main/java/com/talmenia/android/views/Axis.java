/*
 * Draws an axis line with end ticks, formatted start and end values, and a centred label, set up
 * from XML attributes of the Axis styleable. The constructor passes those attributes through the
 * setters. onDraw then picks a drawing routine by the integer side that setSide derives from a
 * string. The top and bottom routines share the bbox array and two paints: mTextPaint for the
 * lines and label, and mTickPaint, at 0.7 of the text size, for the values.
 */
package com.talmenia.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import companion.talmenia.www.companion.R;

import java.util.Locale;

public class Axis extends View {

    public Axis(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.Axis,
                0, 0);

        try {

            setText(a.getString(R.styleable.Axis_android_text));

            setTextColor(a.getColor(R.styleable.Axis_android_textColor, Color.BLACK));

            setTextSize(a.getDimension(R.styleable.Axis_android_textSize, 12));

            // Must come after setTextSize, which resets tickSize to 0.3 of the text size;
            // otherwise the tickSize attribute (default 8) would be overwritten.
            setTickSize(a.getDimension(R.styleable.Axis_tickSize, 8));

            // A missing side attribute gives null, which setSide maps to top.
            setSide(a.getString(R.styleable.Axis_side));

            setStartValue(a.getFloat(R.styleable.Axis_startValue, 0));

            setEndValue(a.getFloat(R.styleable.Axis_endValue, 0));

            // A missing valueFormat attribute gives null, which replaces the "%.2f" field default
            // and turns off the start and end value text in both drawing routines.
            setValueFormat(a.getString(R.styleable.Axis_valueFormat));

        } finally {
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // setSide yields 0 to 3; any other value falls back to top.
        switch (side) {
            case 1: // bottom
                onDrawBottom(canvas);
                break;

            case 2: // left
                onDrawLeft(canvas);
                break;

            case 3: // right
                onDrawRight(canvas);
                break;

            case 0: // top
            default:// top
                onDrawTop(canvas);
                break;
        }
    }

    /**
     * Refilled on each draw as left, top, right and bottom of the whole view, so no array is
     * allocated per frame.
     */
    protected float [] bbox = new float[4];

    private void onDrawTop(Canvas canvas) {

        // bounding box for all stuff
        float[] b = bbox;
        b[0]=b[1]=0;

        b[2] = getWidth();
        b[3] = getHeight();

        float sw = 2.0f;
        float th = tickSize;

        mTextPaint.setStrokeWidth(sw);

        // Lines are stroked 2 px wide, centred on their coordinate; offsetting by half the width
        // keeps the whole stroke inside the view edge.
        sw *= 0.5f;

        // For the top side, the axis runs along the bottom edge of the view, with a tick rising
        // from each end.
        canvas.drawLine(b[0], b[3] - sw, b[2], b[3] - sw, mTextPaint);

        canvas.drawLine(b[0]+sw, b[3], b[0]+sw, b[3]-th, mTextPaint);

        String txt;
        if (valueFormat != null) {
            // Locale.UK fixes '.' as the decimal separator whatever the device locale is.
            txt = String.format(Locale.UK, valueFormat, startValue);
            // The baseline sits above the tick by the paint's descent, so descenders clear the
            // tick's top.
            canvas.drawText(txt, b[0], b[3] - th - mTickPaint.descent(), mTickPaint);
        }
        canvas.drawLine(b[2]-sw, b[3], b[2]-sw, b[3]-th, mTextPaint);

        if (valueFormat != null) {
            txt = String.format(Locale.UK, valueFormat, endValue);
            float tw = mTickPaint.measureText(txt);
            // Right-aligned to the view edge by subtracting the measured text width.
            canvas.drawText(txt, b[2] - tw, b[3] - th - mTickPaint.descent(), mTickPaint);
        }

        // Restores the full 2 px as the gap between the axis line and the label.
        sw *= 2.0f;

        if (mText != null) {
            float w = mTextPaint.measureText(mText);
            // Centred horizontally: with a view width of 200 and a text width of 50, tx = 0 + (200
            // - 0 - 50) * 0.5 = 75.
            float tx = b[0]+ (b[2]-b[0]-w)*0.5f;
            float ty = b[3] - sw - mTextPaint.descent();
            canvas.drawText(mText, tx, ty, mTextPaint);
        }
    }

    private void onDrawBottom(Canvas canvas) {

        // bounding box for all stuff
        float[] b = bbox;
        b[0]=b[1]=0;

        b[2] = getWidth();
        b[3] = getHeight();

        float sw = 2.0f;
        float th = tickSize;

        mTextPaint.setStrokeWidth(sw);

        sw *= 0.5f;

        // Mirrors onDrawTop: the axis runs along the top edge and the ticks hang down.
        canvas.drawLine(b[0], b[1] + sw, b[2], b[1] + sw, mTextPaint);

        canvas.drawLine(b[0]+sw, b[1], b[0]+sw, b[1]+th, mTextPaint);

        String txt;
        if (valueFormat != null) {
            txt = String.format(Locale.UK, valueFormat, startValue);
            // ascent is negative, so subtracting it pushes the baseline down until the top of the
            // text sits just below the tick.
            canvas.drawText(txt, b[0], b[1] + th - mTickPaint.ascent(), mTickPaint);
        }
        canvas.drawLine(b[2]-sw, b[1], b[2]-sw, b[1]+th, mTextPaint);

        if (valueFormat != null) {
            txt = String.format(Locale.UK, valueFormat, endValue);
            float tw = mTickPaint.measureText(txt);
            canvas.drawText(txt, b[2] - tw, b[1] + th - mTickPaint.ascent(), mTickPaint);
        }

        sw *= 2.0f;

        if (mText != null) {
            float w = mTextPaint.measureText(mText);
            float tx = b[0]+ (b[2]-b[0]-w)*0.5f;
            float ty = b[1] + sw - mTextPaint.ascent();
            canvas.drawText(mText, tx, ty, mTextPaint);
        }
    }

    private void onDrawRight(Canvas canvas) {

    }

    private void onDrawLeft(Canvas canvas) {

    }

    /**
     * The text.
     */
    protected String mText;

    protected int side = 0;

    protected float tickSize = 8.0f;

    protected double startValue = 0.0;

    protected double endValue = 1.0;

    protected String valueFormat = "%.2f";

    public void setText(String text) {
        mText = text;
    }

    /**
     * Paint for the label text and axis lines.
     */
    protected Paint mTextPaint = new Paint();

    protected Paint mTickPaint = new Paint();

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        mTickPaint.setColor(textColor);
    }

    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        // Example: a text size of 20 gives 14 for the value text and a tick length of 6.
        mTickPaint.setTextSize(textSize * 0.7f);
        tickSize = textSize * 0.3f;
    }

    public void setTickSize(float tickSize) {
        this.tickSize = tickSize;
    }

    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
    }

    public double getStartValue() {
        return startValue;
    }

    public void setStartValue(float startValue) {
        // The float from the attribute is widened to the double field.
        this.startValue = startValue;
    }

    public double getEndValue() {
        return endValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public int getSide() {
        return side;
    }

    /**
     * Unknown strings, like null, give 0 (top); matching is case-sensitive.
     */
    public void setSide(String side) {
        this.side = 0; // top
        if (side != null) {
            if (side.equals("bottom"))
                this.side = 1;
            else if (side.equals("left"))
                this.side = 2;
            else if (side.equals("right"))
                this.side = 3;
        }
    }
}
