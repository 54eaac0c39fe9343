/*
 * Shows a shared list of sensors as icon tiles in a centred grid and turns taps on a tile into
 * selection or a details view. setSensors syncs the entry list with an incoming sensor list and
 * sizes the grid by entry count. onDraw gives the grid the view size and paints one entry per
 * cell, or placeholder tiles when the list is empty. onTouchEvent repeats the same layout and
 * centring to find the tapped cell. The list and grid are static, so every instance shares them,
 * and the list is also the lock around each read and change.
 */
package com.talmenia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talmenia.core.sensor.Sensor;
import com.talmenia.core.sensor.SensorEntry;
import com.talmenia.android.layout.GridLayout;

import companion.talmenia.www.companion.Monitor;
import companion.talmenia.www.companion.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SensorGrid extends View {

    /**
     * Static, so entries set through one view are drawn and hit-tested by every other SensorGrid
     * instance.
     */
    static protected ArrayList<SensorEntry> sensors;
    static protected GridLayout grid;
    protected Bitmap icon;
    /**
     * Passed with the cell count to every grid.arrange call.
     */
    protected double spacing = 1.1;


    public SensorGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the first instance creates the grid and list; later instances reuse them as they
        // are.
        if (grid == null) {
            grid = new GridLayout();
            grid.setCellSize(4.0, 4.0);
        }

        if (sensors == null) {
            sensors = new ArrayList<SensorEntry>();
        }

        // Each instance rasterizes its own icon, and new entries take the icon of the instance
        // whose setSensors creates them.
        icon = SensorGrid.loadBitmap(getContext(), R.drawable.ic_heart);
    }

    public static Bitmap loadBitmap(Context context, int id) {
        /*
         * Load the resource through AppCompatDrawableManager so vector drawables work before Lollipop
         */
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, id);

        // Wrap the drawable for compatibility before Lollipop
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        /*
          * Fill it to a bitmap
          */
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        // The bitmap takes the drawable's intrinsic pixel size, and the bounds set below stretch
        // the drawable over all of it.
        Canvas canvas = new Canvas(bitmap);

        // Draw it on the bitmap
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Matches by identity rather than equals. Re-entering the lock is allowed, so setSensors can
     * call this while it holds the lock.
     */
    private Object findEntry(Sensor sensor) {
        synchronized (sensors) {
            SensorEntry temp;
            Iterator<SensorEntry> iterator = sensors.iterator();
            while (iterator.hasNext()) {
                temp = iterator.next();
                //already in the list
                if (temp.getSensor() == sensor) {
                    return temp;
                }
            }
            return null;
        }
    }

    /**
     * Removal tests equals through contains, while addition tests identity through findEntry.
     * Surviving entries keep their order and new ones go at the end. A sensor listed twice is
     * added once, because the second findEntry sees the first.
     */
    public void setSensors(ArrayList<Sensor> incoming) {
        synchronized (sensors) {
            //remove old
            Iterator<SensorEntry> existing = sensors.iterator();
            while (existing.hasNext()) {
                if (!incoming.contains(existing.next().getSensor())) {
                    existing.remove();
                }
            }
            //add new

            SensorEntry entry;
            for (Sensor i : incoming) {
                if (findEntry(i) == null) {
                    entry = new SensorEntry(i, icon);
                    sensors.add(entry);
                }
            }

            grid.arrange(sensors.size(), spacing);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //perform layout here
        grid.setSize((double) getWidth(), (double) getHeight());

        synchronized (sensors) {
            // each cell is {left, top, right, bottom}
            float[] loc;
            // With no entries, the grid is arranged for six cells and each cell gets an entry with
            // no sensor.
            if (sensors.size() <= 0) {
                grid.arrange(6, spacing);
                grid.layout();

                SensorEntry empty = new SensorEntry(null, icon);
                // Centres the grid: a 1080-wide view with a 1000-wide grid gives a 40 offset on
                // each side.
                float xpos = (float) ((double) ((getWidth() - grid.getWidth())) * 0.5);
                float ypos = (float) ((double) ((getHeight() - grid.getHeight())) * 0.5);
                for (int u = 0; u < grid.getCellCount(); u++) {
                    loc = grid.getCell(u);
                    empty.draw(canvas, loc[0] + xpos, loc[1] + ypos, loc[2] + xpos, loc[3] + ypos);
                }
            } else {
                grid.layout();
                float xpos = (float) ((double) ((getWidth() - grid.getWidth())) * 0.5);
                float ypos = (float) ((double) ((getHeight() - grid.getHeight())) * 0.5);
                // Entry u is drawn in cell u, so list order decides the position on screen.
                for (int u = 0; u < sensors.size(); u++) {
                    loc = grid.getCell(u);
                    sensors.get(u).draw(canvas, loc[0] + xpos, loc[1] + ypos, loc[2] + xpos, loc[3] + ypos);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_UP:
                synchronized (sensors) {
                    float x = event.getX();
                    float y = event.getY();
                    float[] loc;
                    if (sensors.size() > 0) {
                        // Layout uses the size the last onDraw gave the grid, so taps line up with
                        // what was drawn.
                        grid.layout();
                        float xpos = (float) ((double) ((getWidth() - grid.getWidth())) * 0.5);
                        float ypos = (float) ((double) ((getHeight() - grid.getHeight())) * 0.5);
                        for (int u = 0; u < sensors.size(); u++) {
                            loc = grid.getCell(u);
                            // Edges are inclusive; on a shared border the lower-index cell wins
                            // because of the break.
                            if ((x >= (loc[0] + xpos)) &&
                                    (x <= (loc[2] + xpos)) &&
                                    (y >= (loc[1] + ypos)) &&
                                    (y <= (loc[3] + ypos))) {
                                // Tapping the already selected device opens its details; tapping
                                // another selects it.
                                if (Monitor.selectedKey != null && Monitor.selectedKey.equals(sensors.get(u).getSensor().getDevice().getKey())) {
                                    sensors.get(u).getSensor().getDevice().showDetails(getContext());
                                } else {
                                    Monitor.selectSensor(sensors.get(u).getSensor());
                                }
                                // Leaves only the for loop, ending the search after the first hit.
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Returning true for every event, ACTION_DOWN included, keeps the gesture so ACTION_UP
        // arrives here.
        return true;
    }
}
