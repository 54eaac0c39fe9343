/*
 * Builds Disco, Grapher, Axis, Guide and SensorGrid from Robolectric attribute sets, lays each out
 * at a fixed size, draws it with native graphics into an ARGB bitmap and checks colours at chosen
 * pixels. Touch events drive Disco's dial and button and SensorGrid's hit test.
 * HealthSensorPainter tiles and SymbolPainter.drawBattery draw straight into bitmaps.
 * Monitor.focus_person is static state shared by the grid and the tile painter, so the tests that
 * read it set it first.
 */
package com.talmenia.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talmenia.android.SymbolPainter;
import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthSensorPainter;
import com.talmenia.android.bluetooth.HealthyPerson;
import com.talmenia.android.bluetooth.HeartrateEvent;

import companion.talmenia.www.companion.Monitor;
import companion.talmenia.www.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The views as XML attributes set them, and the sensor tiles, drawn into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Opaque ARGB values in the packed form getPixel returns, so comparisons are exact int
     * matches.
     */
    private static final int RED = 0xffff0000;
    private static final int YELLOW = 0xffffff00;
    private static final int WHITE = 0xffffffff;

    /**
     * A freshly set-up activity for each test supplies the context and theme every view is created
     * with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Exact measure specs force the given size whatever the view asks for, and layout then fixes
     * its bounds at the origin. The new bitmap is fully transparent, so a pixel the view never
     * paints reads 0.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down and event times are 0 and there is no meta state; the tests vary only the action
        // and position.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private Disco disco(String text, boolean button) {
        // Every disco built here starts switched on at 40 percent, green when on and red when off,
        // with the given text and button mode.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, text)
                .addAttribute(R.attr.isButton, String.valueOf(button))
                .addAttribute(R.attr.switchedOn, "true")
                .addAttribute(R.attr.percent, "40")
                .addAttribute(R.attr.textColor, "#ff123456")
                .addAttribute(R.attr.onColor, "#ff00ff00")
                .addAttribute(R.attr.offColor, "#ffff0000")
                .addAttribute(R.attr.spacing, "0.1")
                .build();
        Disco disco = new Disco(activity, attrs);
        new FrameLayout(activity).addView(disco);
        return disco;
    }

    @Test
    public void discoReadsItsAttributesAndShowsThePercentForPercentText() {
        Disco disco = disco("%", false);
        assertEquals(40f, disco.getPercent(), 1e-4);
        assertEquals(0xff123456, disco.getTextColor());
        assertTrue(disco.isSwitchedOn());
        // With no text, the point below the centre shows onColor because the disco is on.
        assertEquals(0xff00ff00, draw(disco(null, false), 200, 200).getPixel(100, 130));
        Bitmap percent = draw(disco, 200, 200);
        // Text "%" must draw exactly as the literal "40%" does and differently from "41%", so it
        // is shown as the current percent.
        assertTrue(percent.sameAs(draw(disco("40%", false), 200, 200)));
        assertFalse(percent.sameAs(draw(disco("41%", false), 200, 200)));
    }

    @Test
    public void discoDrawsItsImageAndIcon() {
        Disco disco = new Disco(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.image, "@drawable/ic_heart")
                .addAttribute(R.attr.icon, "@drawable/ic_heart")
                .addAttribute(R.attr.iconColor, "#ff00ffff")
                .build());
        Bitmap drawn = draw(disco, 200, 200);
        // The heart drawable's own colour shows at the middle, and the iconColor tint somewhere in
        // the band x 80..120, y 20..60.
        assertEquals(0xffe02030, drawn.getPixel(100, 110));
        assertTrue(contains(drawn, 0xff00ffff, 80, 20, 120, 60));
    }

    @Test
    public void discoDialSetsThePercentFromTheAngleWithDeadEnds() {
        Disco disco = disco(null, false);
        // Drawing first lays the view out at 200×200, so the touches below are read around a
        // centre of (100, 100).
        draw(disco, 200, 200);
        List<Float> told = new ArrayList<>();
        disco.setOnPercentChangeListener((view, percent) -> told.add(percent));
        // Left, top, right and bottom edges, then points just either side of the bottom.
        float[][] touches = {{0, 100}, {100, 0}, {200, 100}, {100, 200}, {85, 199}, {115, 199}};
        // The values fit percent = (f − 0.05) / 0.9 × 100, clamped to 0..100, with f the fraction
        // of a turn from the bottom through the left: left is f = 0.25, giving 0.2 / 0.9, and top
        // is 0.5, giving 50. (85, 199) is about f = 0.024 and clamps to 0; (115, 199) is about
        // 0.976 and clamps to 100.
        float[] percents = {100f * 0.2f / 0.9f, 50f, 100f * 0.7f / 0.9f, 0f, 0f, 100f};
        for (int i = 0; i < touches.length; i++) {
            // Even steps press down and odd steps move, so both actions must set the percent.
            disco.onTouchEvent(touch(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, touches[i][0], touches[i][1]));
            assertEquals(percents[i], disco.getPercent(), 1e-3);
            // The listener is told once per touch, in order, with the new percent.
            assertEquals(percents[i], told.get(i), 1e-3);
            // The switch follows the percent: on above zero, off at zero.
            assertEquals(percents[i] > 0, disco.isSwitchedOn());
        }
        // Releasing the dial leaves it switched on.
        disco.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 100));
        assertTrue(disco.isSwitchedOn());
    }

    @Test
    public void discoButtonTogglesOnEachTapOnly() {
        Disco disco = disco(null, true);
        // In button mode a press neither moves the percent nor toggles the switch.
        disco.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
        assertEquals(40f, disco.getPercent(), 1e-4);
        assertTrue(disco.isSwitchedOn());
        // Each release toggles the switch, and while off the disco draws offColor.
        disco.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 100));
        assertFalse(disco.isSwitchedOn());
        assertEquals(RED, draw(disco, 200, 200).getPixel(100, 130));
        disco.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 100));
        assertTrue(disco.isSwitchedOn());
    }

    @Test
    public void mixColorsBlendsEachChannel() {
        Disco disco = disco(null, false);
        // Each channel, alpha included, moves from the first colour toward the second by the
        // percent and truncates: at 25, alpha 0x80 + 0.25 × 0x7f = 159.75 gives 0x9f and red 0xff
        // − 63.75 = 191.25 gives 0xbf; at 50, 0xac and 0xff average to 213.5, giving 0xd5.
        assertEquals(0xffd5d5d5, disco.mixColors(0xffacacac, 0xffffffff, 50));
        assertEquals(0x80ff0000, disco.mixColors(0x80ff0000, 0xff0000ff, 0));
        assertEquals(0xff0000ff, disco.mixColors(0x80ff0000, 0xff0000ff, 100));
        assertEquals(0x9fbf003f, disco.mixColors(0x80ff0000, 0xff0000ff, 25));
    }

    private Grapher grapher(boolean units, String smoothing, String pointRadius) {
        // Shading is off, at most one of cosine or cubic smoothing is set, and point radius and
        // line width come in as attribute strings.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.firstColor, "#ffff0000")
                .addAttribute(R.attr.firstFillColor, "#ff0000ff")
                .addAttribute(R.attr.shading, "false")
                .addAttribute(R.attr.cubic, String.valueOf(smoothing.equals("cubic")))
                .addAttribute(R.attr.cosine, String.valueOf(smoothing.equals("cosine")))
                .addAttribute(R.attr.pointRadius, pointRadius)
                .addAttribute(R.attr.lineWidth, "0.02");
        // Units and an axis colour are added only when asked, so the other graphs are drawn
        // without them.
        if (units)
            attrs.addAttribute(R.attr.leftUnit, "%").addAttribute(R.attr.rightUnit, "kcal")
                    .addAttribute(R.attr.bottomUnit, "time").addAttribute(R.attr.axisColor, "#ff000000");
        Grapher grapher = new Grapher(activity, attrs.build());
        // The second and third series start null; a test that needs one sets it.
        grapher.setSecondArray(null);
        grapher.setThirdArray(null);
        return grapher;
    }

    private static boolean contains(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        // Scans the half-open rectangle x in [left, right), y in [top, bottom) for an exact colour
        // match.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }

    @Test
    public void grapherDrawsEachSeriesInItsFixedOrOwnRangeWithFillBelow() {
        Grapher grapher = grapher(false, "none", "0");
        grapher.setFirstArray(new float[]{50, 50});
        // At 50 of a fixed 0..100 range the red line crosses near mid-height, the blue fill lies
        // below it and the area above stays transparent.
        grapher.setFirstMinMax(0, 100);
        Bitmap fixed = draw(grapher, 400, 300);
        assertEquals(RED, fixed.getPixel(200, 147));
        assertEquals(0xff0000ff, fixed.getPixel(200, 250));
        assertEquals(0, fixed.getPixel(200, 100));

        grapher = grapher(false, "none", "0");
        grapher.setFirstArray(new float[]{0, 100});
        // With no fixed range the first series spans its own 0..100, so at the midpoint it is
        // again near mid-height; the second series, 50 of 0..200, sits a quarter of the way up in
        // green.
        grapher.setSecondArray(new float[]{50, 50});
        grapher.setSecondMinMax(0, 200);
        Bitmap own = draw(grapher, 400, 300);
        assertEquals(RED, own.getPixel(200, 146));
        assertEquals(0, own.getPixel(100, 50));
        assertEquals(0xff008800, own.getPixel(100, 222));
        // With no axis colour nothing black is drawn.
        assertFalse(contains(own, 0xff000000, 0, 0, 400, 300));

        grapher = grapher(false, "none", "0");
        grapher.setFirstArray(new float[]{50});
        grapher.setFirstMinMax(0, 100);
        // A single value still fills below its level.
        assertEquals(0xff0000ff, draw(grapher, 400, 300).getPixel(200, 250));
        grapher.setFirstArray(new float[]{70, 70});
        grapher.setFirstMinMax(70, 70);
        // A flat 70..70 range puts the line along the bottom edge.
        assertTrue(contains(draw(grapher, 400, 300), RED, 100, 290, 300, 300));
        grapher.setFirstArray(new float[0]);
        // An empty series draws no line at all.
        assertFalse(contains(draw(grapher, 400, 300), RED, 0, 0, 400, 300));
    }

    @Test
    public void grapherSmoothsAndDotsAsItsAttributesSay() {
        float[] zigzag = {0, 100, 0, 100, 0};
        Bitmap[] drawn = new Bitmap[3];
        String[] smoothing = {"none", "cosine", "cubic"};
        for (int i = 0; i < 3; i++) {
            Grapher grapher = grapher(false, smoothing[i], "0");
            grapher.setFirstArray(zigzag);
            drawn[i] = draw(grapher, 400, 300);
        }
        // Each smoothing mode must change how the zigzag is drawn.
        assertFalse(drawn[0].sameAs(drawn[1]));
        assertFalse(drawn[0].sameAs(drawn[2]));
        assertFalse(drawn[1].sameAs(drawn[2]));

        Grapher dotted = grapher(false, "none", "0.05");
        dotted.setFirstArray(zigzag);
        // With a point radius, red shows near the first, zero-valued point where the undotted
        // graph has only blue fill.
        assertEquals(RED, draw(dotted, 400, 300).getPixel(25, 292));
        assertEquals(0xff0000ff, drawn[0].getPixel(25, 292));
    }

    @Test
    public void grapherDrawsUnitsWithSwatchesOnlyWithAnAxisColor() {
        Grapher grapher = grapher(true, "none", "0");
        grapher.setFirstArray(new float[]{0, 100});
        grapher.setSecondArray(new float[]{0, 100});
        Bitmap units = draw(grapher, 400, 300);
        // The left unit's swatch takes the first series' colour at the left edge, the right unit's
        // the second series' colour at the right edge, and the bottom unit is drawn in black near
        // the bottom middle.
        assertTrue(contains(units, RED, 0, 100, 12, 200));
        assertTrue(contains(units, 0xff008800, 388, 100, 400, 200));
        assertTrue(contains(units, 0xff000000, 150, 288, 250, 300));
        // The bottom-left corner stays empty.
        assertEquals(0, units.getPixel(2, 290));
    }

    private Axis axis(String side, String format) {
        // Framework attributes give the title, text size and colour; the axis runs from 0 to 60
        // with an optional value format.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "minutes")
                .addAttribute(android.R.attr.textSize, "30px")
                .addAttribute(android.R.attr.textColor, "#ff0000ff")
                .addAttribute(R.attr.side, side)
                .addAttribute(R.attr.startValue, "0")
                .addAttribute(R.attr.endValue, "60");
        if (format != null)
            attrs.addAttribute(R.attr.valueFormat, format);
        Axis axis = new Axis(activity, attrs.build());
        // The id lets a Guide name this axis as @id/container.
        axis.setId(R.id.container);
        return axis;
    }

    @Test
    public void axisDrawsItsLineTicksValuesAndTitleOnItsSide() {
        Bitmap bottom = draw(axis("bottom", "%.0f"), 400, 60);
        // A bottom axis draws its line along its top edge and leaves its last ten rows empty; with
        // a format set, values appear near both ends, and the title sits in the middle.
        assertEquals(0xff0000ff, bottom.getPixel(200, 1));
        assertFalse(contains(bottom, 0xff0000ff, 0, 50, 400, 60));
        assertTrue(contains(bottom, 0xff0000ff, 0, 10, 20, 30));
        assertTrue(contains(bottom, 0xff0000ff, 370, 10, 395, 30));
        assertTrue(contains(bottom, 0xff0000ff, 150, 10, 250, 40));

        Bitmap top = draw(axis("top", null), 400, 60);
        // A top axis mirrors this, with its line along its bottom edge and its first ten rows
        // empty; without a format, no value shows at the left, only the title.
        assertEquals(0xff0000ff, top.getPixel(200, 58));
        assertFalse(contains(top, 0xff0000ff, 0, 0, 400, 10));
        assertFalse(contains(top, 0xff0000ff, 5, 20, 20, 50));
        assertTrue(contains(top, 0xff0000ff, 150, 10, 250, 50));
    }

    @Test
    public void guideDrawsALineEveryIntervalAcrossItsAxisRange() {
        FrameLayout root = new FrameLayout(activity);
        root.addView(axis("bottom", null));
        Guide guide = new Guide(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, "@id/container").build());
        root.addView(guide);
        // Both views go into one hierarchy attached to the activity, with the axis under the id
        // that the guide's attribute names.
        activity.setContentView(root);
        Bitmap lines = draw(guide, 600, 100);
        // Across 600 px for 0..60, the middle, value 30, is red; x 50 and 250 are black of some
        // alpha; x 25 and 275, between them, stay empty.
        assertEquals(Color.RED, lines.getPixel(300, 50));
        for (int x : new int[]{50, 250})
            assertTrue(lines.getPixel(x, 50) != 0 && (lines.getPixel(x, 50) & 0xffffff) == 0);
        assertEquals(0, lines.getPixel(25, 50));
        assertEquals(0, lines.getPixel(275, 50));
    }

    @Test
    public void sensorGridHitTestsTheTilesItLaidOut() {
        SensorGrid grid = new SensorGrid(activity, null);
        ArrayList<HealthSensor> sensors = new ArrayList<>();
        for (String name : new String[]{"A", "B"}) {
            HealthyPerson person = new HealthyPerson();
            person.setName(name);
            sensors.add(new HealthSensor(person));
        }
        grid.sensors(sensors);
        // Cleared first because it is static and other tests set it.
        Monitor.focus_person = null;
        draw(grid, 400, 200);
        // x 10 lies left of the first tile, so nothing gets focused.
        grid.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 100));
        assertEquals(null, Monitor.focus_person);
        grid.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // A release over a tile focuses that tile's person by name.
        assertEquals("A", Monitor.focus_person);
        grid.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 100));
        assertEquals("B", Monitor.focus_person);
        // The grid's static organiser keeps the last layout: both tiles in one row.
        assertEquals(2, SensorGrid.go.getColumns());
    }

    private static Bitmap tile(HealthSensor sensor) {
        Bitmap bitmap = Bitmap.createBitmap(200, 220, Bitmap.Config.ARGB_8888);
        // The painter gets a null second argument and the whole 200×220 box.
        new HealthSensorPainter(sensor, null).draw(new Canvas(bitmap), 0, 0, 200, 220);
        return bitmap;
    }

    private static HealthSensor sensor(int bpm, boolean contact, int battery) {
        HealthyPerson person = new HealthyPerson();
        person.setName("Ann");
        // With a 200 bpm max, 150 bpm is 75 % and 200 bpm is 100 %.
        person.setMaxHeartRateBPM(200);
        HealthSensor sensor = new HealthSensor(person);
        sensor.turnedOnEvent();
        // The battery level arrives as a single byte.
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
        // At 75 % the background takes that band's colour, the reading shows in white, and there
        // is no red in the middle and no yellow in the name band.
        assertEquals(0xFF42B86B, running.getPixel(3, 120));
        assertTrue(contains(running, WHITE, 20, 80, 180, 170));
        assertFalse(contains(running, RED, 20, 80, 180, 170));
        assertFalse(contains(running, YELLOW, 0, 0, 200, 30));

        Bitmap atMax = tile(sensor(200, true, 80));
        // At 100 % the background takes the last effect's colour and red appears in the middle; at
        // 210 bpm, 105 % and past every band, red still shows.
        assertEquals(HealthSensor.effects[9].bg, atMax.getPixel(3, 120));
        assertTrue(contains(atMax, RED, 20, 80, 180, 170));
        assertTrue(contains(tile(sensor(210, true, 80)), RED, 20, 80, 180, 170));

        HealthSensor turnedOff = sensor(150, true, 80);
        turnedOff.turnedOffEvent();
        // After turning off, the tile keeps the background of its last reading.
        assertEquals(0xFF42B86B, tile(turnedOff).getPixel(3, 120));

        Bitmap lost = tile(sensor(150, false, 80));
        // Lost contact turns the background grey and removes the white reading.
        assertEquals(0xff7d7d7d, lost.getPixel(3, 120));
        assertFalse(contains(lost, WHITE, 20, 80, 180, 170));

        Bitmap empty = tile(null);
        // A null sensor still draws a grey tile, with white in its top band.
        assertEquals(0xff7d7d7d, empty.getPixel(3, 120));
        assertTrue(contains(empty, WHITE, 0, 0, 200, 30));

        Monitor.focus_person = "Ann";
        // Focusing the person's name turns its band yellow; focus is cleared afterwards so later
        // tests start unfocused.
        assertTrue(contains(tile(sensor(150, true, 80)), YELLOW, 0, 0, 200, 30));
        Monitor.focus_person = null;
    }

    @Test
    public void batteryFillsInProportionAndTurnsRedWhenLow() {
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(WHITE);
        // At 50 % only the right half fills, so x 75 is white and x 30 empty.
        SymbolPainter.drawBattery(new Canvas(bitmap), new RectF(0, 0, 100, 40), 50, paint);
        assertEquals(WHITE, bitmap.getPixel(75, 20));
        assertEquals(0, bitmap.getPixel(30, 20));
        // Drawn over the same bitmap, 100 % fills x 30 too.
        SymbolPainter.drawBattery(new Canvas(bitmap), new RectF(0, 0, 100, 40), 100, paint);
        assertEquals(WHITE, bitmap.getPixel(30, 20));

        // The tile's battery corner turns red at 20 % but not at 21 %.
        assertFalse(contains(tile(sensor(150, true, 21)), RED, 150, 190, 200, 220));
        assertTrue(contains(tile(sensor(150, true, 20)), RED, 150, 190, 200, 220));
    }
}
