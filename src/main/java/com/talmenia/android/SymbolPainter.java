package com.talmenia.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Set of static methods for. drawing commonly used symbols
 */

public class SymbolPainter
{

    static public Path svg(String svg)
    {
        Path path = new Path();
        return path;

    }

    /**
     * Draws standard battery (percentage-full sensitive battery symbol)
     * @param c canvas
     * @param area area in which battery will be painted
     * @param state battery state (100% == full, 0% == empty)
     */

    static public void drawBattery(Canvas c, RectF area, float state, Paint p)
    {
        // Outline thickness is 3% of the area height; the left 8% holds the terminal nub, inset
        // 20% top and bottom.
        float width = area.height() * 0.03f;
        float left = area.left + area.width() * 0.08f;
        float top = area.top + area.height() * 0.20f;
        float bottom = area.bottom - area.height() * 0.20f;

        // state is a percentage: 100 puts charge at left+width (full bar), and 0 puts it at
        // right-width (empty).
        float charge = left + width + ((area.right - left - 2 * width) * ((100 - state) * 0.01f));

        p.setStyle(Paint.Style.FILL);

        c.drawRect(charge, area.top + width, area.right - width, area.bottom - width, p);

        // The paint is left in STROKE style when this returns.
        p.setStyle(Paint.Style.STROKE);
        c.drawRect(area.left, top, left, bottom, p);
        c.drawRect(left, area.top, area.right, area.bottom, p);

    }


}
