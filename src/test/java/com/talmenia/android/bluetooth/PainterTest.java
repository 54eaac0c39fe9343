package com.talmenia.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.talmenia.android.SymbolPainter;

import companion.talmenia.www.companion.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sensor tiles and the battery symbol, drawn into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {
    private static final int RED = 0xffff0000;
    private static final int YELLOW = 0xffffff00;
    private static final int WHITE = 0xffffffff;

    private static boolean contains(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }

    private static Bitmap tile(HealthSensor sensor) {
        Bitmap bitmap = Bitmap.createBitmap(200, 220, Bitmap.Config.ARGB_8888);
        new HealthSensorPainter(sensor, null).draw(new Canvas(bitmap), 0, 0, 200, 220);
        return bitmap;
    }

    private static HealthSensor sensor(int bpm, boolean contact, int battery) {
        HealthyPerson person = new HealthyPerson();
        person.setName("Ann");
        person.setMaxHeartRateBPM(200);
        HealthSensor sensor = new HealthSensor(person);
        sensor.turnedOnEvent();
        sensor.batteryEvent(new byte[]{(byte) battery});
        HeartrateEvent event = new HeartrateEvent(System.currentTimeMillis(), bpm);
        event.contact = contact;
        sensor.heartrateEvent(event);
        return sensor;
    }

    @Test
    public void tilesShowEffectContactAndPercentage() {
        Monitor.focus_person = null;
        Bitmap running = tile(sensor(150, true, 80));
        assertEquals(0xFF42B86B, running.getPixel(3, 120));
        assertTrue(contains(running, WHITE, 20, 80, 180, 170));
        assertFalse(contains(running, RED, 20, 80, 180, 170));
        assertFalse(contains(running, YELLOW, 0, 0, 200, 30));

        Bitmap atMax = tile(sensor(200, true, 80));
        assertEquals(HealthSensor.effects[9].bg, atMax.getPixel(3, 120));
        assertTrue(contains(atMax, RED, 20, 80, 180, 170));
        assertTrue(contains(tile(sensor(210, true, 80)), RED, 20, 80, 180, 170));

        Bitmap lost = tile(sensor(150, false, 80));
        assertEquals(0xff7d7d7d, lost.getPixel(3, 120));
        assertFalse(contains(lost, WHITE, 20, 80, 180, 170));

        Bitmap empty = tile(null);
        assertEquals(0xff7d7d7d, empty.getPixel(3, 120));
        assertTrue(contains(empty, WHITE, 0, 0, 200, 30));

        Monitor.focus_person = "Ann";
        assertTrue(contains(tile(sensor(150, true, 80)), YELLOW, 0, 0, 200, 30));
        Monitor.focus_person = null;
    }

    @Test
    public void batteryFillsInProportionAndTurnsRedWhenLow() {
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(WHITE);
        SymbolPainter.drawBattery(new Canvas(bitmap), new RectF(0, 0, 100, 40), 50, paint);
        assertEquals(WHITE, bitmap.getPixel(75, 20));
        assertEquals(0, bitmap.getPixel(30, 20));
        SymbolPainter.drawBattery(new Canvas(bitmap), new RectF(0, 0, 100, 40), 100, paint);
        assertEquals(WHITE, bitmap.getPixel(30, 20));

        assertFalse(contains(tile(sensor(150, true, 21)), RED, 150, 190, 200, 220));
        assertTrue(contains(tile(sensor(150, true, 20)), RED, 150, 190, 200, 220));
    }
}
