package com.talmenia.android;

/**
 * This class is determines horisontal x vertical number of equal sized elements that would best fill
 * the given bounding box
 */

public class GridOrganiser
{
    /**
     * Defaults describe one element in a 1x1 unit box with no spacing, so the constructor's
     * calculate() yields element size 1 x 1.
     */
    public int element_count = 1;
    public int rows = 1;
    public int columns = 1;
    /**
     * Stored as {left, top, right, bottom}; width and height must be kept in step with it when
     * writing these public fields directly.
     */
    public double bbox[] = {0, 0, 1, 1};
    public double width = 1;
    public double height = 1;
    public double horisontal_spacing = 0;
    public double vertical_spacing = 0;
    public double height_div_width = 1.0;

    /**
     * Only calculate() sets these; the setters do not, so call calculate() after changing
     * dimensions, spacing or elements.
     */
    public double element_width;
    public double element_height;

    /**
     * Creates empty object (use one of the following to set dimensions:  setDimensions, setBoundingBox)
     */

    public GridOrganiser()
    {
        calculate();
    }

    /**
     *
     * @return number of best fit rows
     */

    public int getRows()
    {
        return rows;
    }

    /**
     *
     * @return number of best fit columns
     */

    public int getColumns()
    {
        return columns;
    }

    /**
     *
     * @return x dimension of the area that would be covered if items were placed in the grid one next to another and one on top of the other
     * (get width of bounding box, if you need to know the total qrea covered by grid use getWidth())
     */

    public double getWidth()
    {
        // n columns have n-1 gaps, e.g. 3 columns of width 10 with spacing 2 give 34.
        return columns * (element_width + horisontal_spacing) - horisontal_spacing;
    }

    /**
     *
     * @return y dimension of the area that would be covered if items were placed in the grid one next to another and one on top of the other
     * (get height of bounding box, if you need to know the total qrea covered by grid use getHeight())
     */

    public double getHeight()
    {
        return rows * (element_height + vertical_spacing) - vertical_spacing;
    }

    /**
     *
     * @return element width (x dimension)
     */

    public double elementWidth()
    {
        return element_width;
    }

    /**
     *
     * @return element height (y dimension)
     */

    public double elementHeight()
    {
        return element_height;
    }

    /**
     * Get element's bounding box by its index
     * @param index element index
     * @return bounding box
     */

    public double[] bboxOf(int index)
    {
        // Indices fill horizontally first. With columns=3, index 7 gives column 1, row 2.
        int column = index % columns;
        int row = index / columns;

        return bboxOf(column, row);
    }

    /**
     * Get element's bounding box by its column and row index
     * @param column
     * @param row
     * @return bounding box
     */

    public double[] bboxOf(int column, int row)
    {
        // A new array is returned on every call.
        double left = bbox[0] + column * (horisontal_spacing + element_width);
        double right = left + element_width;
        double top = bbox[1] + row * (vertical_spacing + element_height);
        double bottom = top + element_height;

        double bbox[] = {
                left,
                top,
                right,
                bottom
        };

        return bbox;
    }

    /**
     * Get element's bounding box by its row and column index
     * @param index element index
     * @return bounding box
     */

    public float[] fbboxOf(int index)
    {
        // Same layout as bboxOf(int), e.g. columns=3, index 7 gives column 1, row 2.
        int column = index % columns;
        int row = index / columns;

        return fbboxOf(column, row);
    }

    /**
     * Get element's bounding box by its column and row index
     * @param column
     * @param row
     * @return bounding box
     */

    public float[] fbboxOf(int column, int row)
    {
        double left = bbox[0] + column * (horisontal_spacing + element_width);
        double right = left + element_width;
        double top = bbox[1] + row * (vertical_spacing + element_height);
        double bottom = top + element_height;
        float bbox[] = {
                (float) left,
                (float) top,
                (float) right,
                (float) bottom
        };

        return bbox;
    }

    /**
     * Set bounding box for the grid
     * @param left bbox[0]
     * @param right bbox[2]
     * @param top bbox[1]
     * @param bottom bbox[3]
     */

    public void setBoundingBox(double left, double right, double top, double bottom)
    {
        // The argument order differs from the storage order {left, top, right, bottom}.
        bbox = new double[]{left, top, right, bottom};
        width = right - left;
        height = bottom - top;
    }

    /**
     * Set dimensions (width/height) of grid
     * @param _width new width
     * @param _height new height
     */

    public void setDimensions(double _width, double _height)
    {
        // The box is anchored at the origin.
        bbox = new double[]{0, 0, _width, _height};
        width = _width;
        height = _height;
    }

    /**
     * Spacing between elements
     * @param _horisontal_spacing sets spacing in horisontal direction between elements
     * @param _vertical_spacing sets spacing in vertical direction between elements
     */

    public void setSpacing(double _horisontal_spacing, double _vertical_spacing)
    {
        horisontal_spacing = _horisontal_spacing;
        vertical_spacing = _vertical_spacing;
    }

    /**
     * Set number of elements in the grid and desired height/width ration of each element in the grid
     *
     * @param count number of elements
     * @param _height_div_width desired height/width ratio of each element
     */

    public void setElements(int count, double _height_div_width)
    {
        element_count = count;
        height_div_width = _height_div_width;
    }

    /**
     * Calculate number of rows and columns of the grid for the given constraints
     */

    public void calculate()
    {
        // Greedy search from 1x1: each step adds whichever row or column keeps elements wider,
        // with ties going to columns, until rows*columns reaches element_count. A count of 1 or
        // less stays 1x1. Example: box 2x1, ratio 1, count 2: an extra row gives 0.5, an extra
        // column gives 1, so the result is 1 row, 2 columns, width 1.
        columns = rows = 1;
        double best_width = elementWidth(rows, columns);

        while (element_count > rows * columns)
        {
            double a = elementWidth(rows + 1, columns);
            double b = elementWidth(rows, columns + 1);

            if (a > b)
            {
                rows++;
                best_width = a;
            } else
            {
                columns++;
                best_width = b;
            }
        }

        element_width = best_width;
        // Height follows from width through the requested ratio.
        element_height = (height_div_width * best_width);
    }

    /**
     * Element width in a grid with given number of columns and rows
     * @param rows number of rows
     * @param columns number of columns
     * @return element width
     */
    private double elementWidth(int rows, int columns)
    {
        // Width left for elements after the gaps; this becomes zero or negative when the gaps fill
        // the box.
        double wdt = width - (columns - 1) * horisontal_spacing;
        double hgt = height - (rows - 1) * vertical_spacing;

        // The height limit divided by the ratio converts it to a width, so the result fits both
        // ways. Example: box 10x4, ratio 2, 1 row, 2 columns gives min(5, 2) = 2.
        return Math.min(wdt / columns, hgt / (rows * height_div_width));
    }

    /**
     *
     * @return number of items to be placed in this grid
     */

    public int elementCount()
    {
        return element_count;
    }


}
