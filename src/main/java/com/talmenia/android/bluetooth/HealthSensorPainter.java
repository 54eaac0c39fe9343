/*
 * Draws one sensor's tile on a Canvas: the person's name sits above a rounded box whose background
 * follows the current effect band. Inside the box go the current bpm beside a heart bitmap, the
 * measured maximum, the kcal total, a battery symbol and a large centred percentage. Every size
 * scales from the height passed to draw, and the reused Paint objects are recoloured on each call
 * according to the contact state.
 */
package com.talmenia.android.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talmenia.android.SymbolPainter;

import companion.talmenia.www.companion.Monitor;

import java.util.Locale;

public class HealthSensorPainter {
    /**
     * Applied when there is no sensor or the sensor is not in contact.
     */
    private static int NO_CONTACT_BG = 0xff7d7d7d;
    private static int NO_CONTACT_FG = 0xffbcbcbc;
    private static int CONTACT_FG = 0xffeeeeee;
    private static int CONTACT_FG2 = 0xffffffff;
    private static int HEART_COLOR = 0xffff0000;
    private static int KCAL_COLOR = 0xffffff00;

    private float fontSize, corner, padding, vspace;

    private Rect bounds;
    private RectF hrect;

    private Paint titlePaint;
    private Paint bgPaint;
    private Paint hrPaint;
    private Paint kcalPaint;
    private Paint bigHeart;
    private Paint pcntPaint;
    private Paint batPaint;
    private RectF batRect;

    private Bitmap heart;
    private HealthSensor sensor;

    public HealthSensorPainter(HealthSensor sensor, Bitmap heart) {
        this.heart = heart;
        this.sensor = sensor;
        bounds = new Rect();
        hrect = new RectF();

        titlePaint = new Paint();
        titlePaint.setColor(0xffffffff);
        titlePaint.setFakeBoldText(true);

        bgPaint = new Paint();
        bgPaint.setColor(NO_CONTACT_BG);

        hrPaint = new Paint();
        hrPaint.setColor(HEART_COLOR);
        hrPaint.setFakeBoldText(true);

        kcalPaint = new Paint();
        kcalPaint.setColor(KCAL_COLOR);
        kcalPaint.setFakeBoldText(true);

        bigHeart = new Paint();
        bigHeart.setColor(CONTACT_FG);

        pcntPaint = new Paint();
        pcntPaint.setColor(CONTACT_FG2);
        pcntPaint.setFakeBoldText(true);

        batPaint = new Paint();

        batRect = new RectF();
    }

    /**
     * Derives every metric from the tile height: the font size is one eighth of h, so a 160 px
     * tile gives 20 px text, 8 px corners, 5 px padding and 1 px spacing.
     */
    public void fontSize(float w, float h) {
        fontSize = h / 8.0f;
        corner = fontSize * 0.4f; // corner rounding, padding and spacing relative to fontSize
        padding = fontSize * 0.25f;
        vspace = fontSize * 0.05f;
        titlePaint.setTextSize(fontSize);
        hrPaint.setTextSize(fontSize * 0.9f);
        kcalPaint.setTextSize(fontSize * 0.9f);
        bigHeart.setTextSize(fontSize * 1.8f);
        pcntPaint.setTextSize(fontSize * 3.3f);
    }

    public void draw(Canvas canvas, float left, float top, float right, float bottom) {

        fontSize(right - left, bottom - top);

        // Both branches set every foreground paint, because the paints persist between calls and
        // would otherwise keep the previous state.
        if (sensor != null && sensor.inContact()) {
            HealthSensor.Effect eff = sensor.currentEffect();
            // No band holds a reading from 101 % up, so the last background stays.
            if (eff != null)
                bgPaint.setColor(eff.bg);
            hrPaint.setColor(HEART_COLOR);
            kcalPaint.setColor(KCAL_COLOR);
            bigHeart.setColor(CONTACT_FG);
            pcntPaint.setColor(CONTACT_FG2);
            Double pcnt = sensor.currentHeartratePercent();
            // At or above the person's maximum, the percentage switches to HEART_COLOR.
            if (pcnt != null && pcnt >= 100) {
                pcntPaint.setColor(HEART_COLOR);
            }
        } else {
            bgPaint.setColor(NO_CONTACT_BG);
            hrPaint.setColor(NO_CONTACT_FG);
            kcalPaint.setColor(NO_CONTACT_FG);
            bigHeart.setColor(NO_CONTACT_FG);
            pcntPaint.setColor(NO_CONTACT_FG);
        }

        float size;
        String title = sensor == null ? "UNKNOWN?" : sensor.getName();
        if (Monitor.focus_person != null && Monitor.focus_person.equals(title))
            titlePaint.setColor(0xffffff00);
        else
            titlePaint.setColor(0xffffffff);
        // Drawn twice, one pixel apart, to thicken the title; the baseline sits one ascent below
        // top.
        canvas.drawText(title, left, top - titlePaint.ascent(), titlePaint);
        canvas.drawText(title, left + 1, top - titlePaint.ascent(), titlePaint);
        // Moves top below the title line so the box starts under it.
        top += titlePaint.descent() - titlePaint.ascent() + vspace;

        canvas.drawRoundRect(left, top, right, bottom, corner, corner, bgPaint);
        // Content is inset by padding on every side; the heart rect below adds the padding back so
        // the heart sits in the box corner.
        left += padding;
        top += padding;
        right -= padding;
        bottom -= padding;

        hrect.left = left - padding;
        hrect.top = top - padding;
        // The heart is a square 1.2 times the height of the bpm line.
        size = (hrPaint.descent() - hrPaint.ascent()) * 1.2f;
        hrect.bottom = hrect.top + size;
        hrect.right = hrect.left + size;
        if (heart != null)
            canvas.drawBitmap(heart, null, hrect, hrPaint);

        Integer hr_bpm = sensor == null ? null : sensor.currentHeartrateBPM();
        String txt = hr_bpm == null ? "?" : ("" + hr_bpm);
        // The bpm text starts at the heart's right edge and shows "?" when there is no current
        // value.
        canvas.drawText(txt, hrect.right, top - hrPaint.ascent(), hrPaint);

        Double hrmax = sensor == null ? null : sensor.measuredMaximumHeartrateBPM();
        if (hrmax != null) {
            txt = String.format(Locale.UK, "%.0f max", hrmax.doubleValue());
            canvas.drawText(txt, left, bottom - hrPaint.descent(), hrPaint);
        }

        double kcal = sensor == null ? 0.0d : sensor.currentKiloCalories();
        txt = String.format(Locale.UK, "%.1f", kcal);
        kcalPaint.getTextBounds(txt, 0, txt.length(), bounds);
        // Right-aligned by subtracting the measured text width from right.
        canvas.drawText(txt, right - bounds.width(), top - kcalPaint.ascent(), kcalPaint);

        Integer battery = sensor == null ? null : sensor.getBatteryPercentage();

        // battery level
        if (battery != null) {
            // A level of 20 or below gets its own colour. The symbol spans 20 % of the inner width
            // at the bottom-right corner, with a height of 0.45 times that width.
            batPaint.setColor(battery <= 20 ? 0xffff0000 : 0xaaffffff);
            batRect.right = right;
            batRect.bottom = bottom;
            size = (right - left) * 0.2f;
            batRect.left = batRect.right - size;
            batRect.top = batRect.bottom - 0.45f * size;
            SymbolPainter.drawBattery(canvas, batRect, battery, batPaint);
        }

        Double pcnt = sensor == null ? null : sensor.currentHeartratePercent();
        if (pcnt != null) {
            txt = String.format("%.0f%%", pcnt);
            pcntPaint.getTextBounds(txt, 0, txt.length(), bounds);
            // Centres the text in the inner area, horizontally by its width and vertically by its
            // line height, then converts that top to a baseline.
            float dx = 0.5f * ((right - left) - bounds.width());
            float dy = 0.5f * ((bottom - top) - (pcntPaint.descent() - pcntPaint.ascent()));
            canvas.drawText(txt, left + dx, top + dy - pcntPaint.ascent(), pcntPaint);
        }
    }

    public HealthSensor getSensor() {
        return sensor;
    }
}
