package com.talmenia.android;

/**
 * Point in x-y function serie (line in a plot)
 * **/

public class SeriePoint
{
    /**
     * These fields are package-private, so only classes in this package read them.
     */
    double x;
    double y;
    int color;

    public SeriePoint(double x, double y, int color)
    {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
