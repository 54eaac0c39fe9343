/*
 * Checks GridOrganiser: setters fix the box, spacing, element count and height-to-width ratio,
 * calculate picks rows and columns, and the getters and bounding boxes read that result.
 */
package com.talmenia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GridOrganiserTest {

    /**
     * Ratio is height over width: at 10×10 with ratio 2, two elements of 5 by 10 sit side by side.
     */
    private static GridOrganiser grid(double width, double height, double spacing, int count, double ratio) {
        GridOrganiser grid = new GridOrganiser();
        grid.setDimensions(width, height);
        grid.setSpacing(spacing, spacing);
        grid.setElements(count, ratio);
        grid.calculate();
        return grid;
    }

    private static void assertGrid(GridOrganiser grid, int rows, int columns, double width, double height) {
        assertEquals(rows, grid.getRows());
        assertEquals(columns, grid.getColumns());
        assertEquals(width, grid.elementWidth(), 1e-9);
        assertEquals(height, grid.elementHeight(), 1e-9);
    }

    @Test
    public void calculatesTheBestFitWithTiesGoingToColumns() {
        assertGrid(grid(2, 1, 0, 2, 1), 1, 2, 1, 1);
        // In a unit box, 1×2 and 2×1 both give 0.5 squares; the tie goes to one row.
        assertGrid(grid(1, 1, 0, 2, 1), 1, 2, 0.5, 0.5);
        assertGrid(grid(1, 2, 0, 2, 1), 2, 1, 1, 1);
        assertGrid(grid(10, 10, 2, 4, 1), 2, 2, 4, 4);
        assertGrid(grid(10, 10, 0, 2, 2), 1, 2, 5, 10);
        // One element in 400×200 is limited by the height, so its width is 200 / 1.1, about 181.8.
        assertGrid(grid(400, 200, 4, 1, 1.1), 1, 1, 200 / 1.1, 200);
        assertGrid(grid(100, 100, 0, 0, 1), 1, 1, 100, 100);
    }

    @Test
    public void placesElementsAcrossFirstWithSpacing() {
        GridOrganiser grid = grid(10, 10, 2, 4, 1);
        assertEquals(10, grid.getWidth(), 1e-9);
        // Boxes are left, top, right, bottom, filled across before down; the second starts at 4 +
        // 2 spacing.
        assertArrayEquals(new double[]{0, 0, 4, 4}, grid.bboxOf(0), 1e-9);
        assertArrayEquals(new double[]{6, 0, 10, 4}, grid.bboxOf(1), 1e-9);
        assertArrayEquals(new double[]{0, 6, 4, 10}, grid.bboxOf(2), 1e-9);
        assertArrayEquals(new float[]{6, 6, 10, 10}, grid.fbboxOf(3), 1e-6f);

        // The arguments read as left, right, top, bottom: the 10×10 grid moves by (100, 50), and
        // only after a fresh calculate.
        grid.setBoundingBox(100, 110, 50, 60);
        grid.calculate();
        assertArrayEquals(new double[]{106, 56, 110, 60}, grid.bboxOf(3), 1e-9);
    }
}
