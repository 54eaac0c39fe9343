package com.talmenia.android;

import com.talmenia.android.views.Axis;

import java.util.ArrayList;

/**
 * Representation of one function (line) in x-y plot
 */

public class Serie
{
    /**
     * Label shown for this serie in the legend.
     */
    public String name;

    //X-axis in plot the serie belongs to
    public Axis xAxis;

    //Y-axis in plot the serie belongs to
    public Axis yAxis;

    /**
     * Kept in the order put() was called; no sorting and no removal of repeated x values.
     */
    public ArrayList<SeriePoint> points;

    /**
     * Creates new, empty serie
     * @param name name of serie in legend
     */

    public Serie(String name)
    {
        // Both axes stay null until setXAxis and setYAxis are called.
        this.name = name;
        points = new ArrayList<>();
    }

    /**
     * Adds point to the serie
     * @param x x value
     * @param y y value
     * @param color point color
     */

    public void put(final double x, final double y, int color)
    {
        points.add(new SeriePoint(x, y, color));
    }

    /**
     *
     * @param xAxis axis in a plot serie is plotted along
     */

    public void setXAxis(Axis xAxis)
    {
        this.xAxis = xAxis;
    }

    /**
     *
     * @param yAxis axis in a plot serie is plotted along
     */

    public void setYAxis(Axis yAxis)
    {
        this.yAxis = yAxis;
    }
}
