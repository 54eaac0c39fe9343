/*
 * Draws evenly spaced guide lines across the whole view, lined up with the value range of an Axis
 * view that it finds by resource id once attached. Lines sit at center + i × interval for each
 * index from the start value to the end value, and every sixth index is drawn as a thick red line
 * instead of a thin black one. The axis side picks the direction: sides 2 and 3 give horizontal
 * lines, any other gives vertical. Nothing is drawn until the axis is found.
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

public class Guide extends View {
	int axisReferenceId;
	Axis axis;
	Paint thickPaint;
	Paint slimPaint;
	double center = 0.0;
	/**
	 * Value spacing between neighbouring lines.
	 */
	double interval = 5;
	/**
	 * Every index divisible by this is drawn with thickPaint.
	 */
	int every = 6;
	
	public Guide(Context context, AttributeSet attrs) {
		super(context, attrs);
		slimPaint = new Paint();
		slimPaint.setColor(Color.BLACK);
		slimPaint.setStrokeWidth(1);
		thickPaint = new Paint();
		thickPaint.setColor(Color.RED);
		thickPaint.setStrokeWidth(4);
		final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.Guide,
                0, 0);
        try {
        	axisReferenceId = a.getResourceId(R.styleable.Guide_axis, View.NO_ID);
        } finally {
            a.recycle();
        }
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (axis != null) {
            float w = getWidth();
            float h = getHeight();
    		double sv = axis.getStartValue();
    		double ev = axis.getEndValue();
    		
    		// The int cast truncates toward zero. With sv = -7, ev = 23 and interval 5, si = -1
    		// and ei = 4, so lines fall at -5 through 20.
    		int si = (int) ((sv-center)/interval);
    		int ei = (int) ((ev-center)/interval);
            switch (axis.getSide()) {
            	case 2:
            	case 3:
            		// horizontal guide lines
            		for( int i = si; i <= ei; i++ ) {
        				double v = center+i*interval;
        				// Flipped so the start value is at the bottom edge and the end value at
        				// the top.
        				float y =  h - (float) (h*(v-sv)/(ev-sv));
        				// Java's % can be negative, but multiples such as -6 still give 0 and are
        				// drawn thick.
        				if( i % every == 0 ) {
        					canvas.drawLine(0, y, w, y, thickPaint);
        				} else {
        					canvas.drawLine(0, y, w, y, slimPaint);
        				}
            		}
            		break;
            	default:
            		// vertical guide lines
            		for( int i = si; i <= ei; i++ ) {
        				double v = center+i*interval;
        				float x =  (float) (w*(v-sv)/(ev-sv));
        				if( i % every == 0 ) {
        					canvas.drawLine(x, 0, x, h, thickPaint);
        				} else {
        					canvas.drawLine(x, 0, x, h, slimPaint);
        				}
            		}
            		break;
            }
        }
	}

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (axisReferenceId != View.NO_ID) {
            // The lookup starts from the root view, so the axis can be anywhere in the same window
            // hierarchy.
            axis = (Axis) getRootView().findViewById(axisReferenceId);
        }
    }
}
