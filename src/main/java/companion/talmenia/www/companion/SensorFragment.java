/*
 * Shows a live snapshot of one HealthSensor: its heart-rate percentage in a Disco ring, heart-rate
 * and calorie text, and recent heart-rate-percent and calorie history in a Grapher. onCreateView
 * inflates the layout, keeps the views in fields and sets up the ring and graph. sensor() reads
 * the sensor and writes into those fields, so it needs onCreateView to have run first.
 */
package companion.talmenia.www.companion;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.views.Disco;
import com.talmenia.android.views.Grapher;

import java.util.Locale;

public class SensorFragment extends Fragment {
    TextView hrText;
    TextView calText;
    Disco hrDisco;
    Grapher graph;
    TextView sensorName;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sensor_fragment, container, false);
        hrText = (TextView) rootView.findViewById(R.id.textView);
        calText = (TextView) rootView.findViewById(R.id.textView2);
        hrDisco = (Disco) rootView.findViewById(R.id.hrDisco);
        hrDisco.setSpacingFactor(0);
        hrDisco.setTextSizeFactor(0.5f);
        hrDisco.setBorderWidthFactor(0.25f);
        graph = (Grapher) rootView.findViewById(R.id.hrGrapher);
        // Only the first series (heart-rate percent) and the second (calories) are fed by
        // sensor(), so the third is cleared.
        graph.setThirdArray(null);
        graph.setPointRadius(0);
        // The axis ranges are fixed: 0 to 2000 for calories and 0 to 100 for the percentage.
        graph.setSecondMinMax(0f, 2000f);
        graph.setFirstMinMax(0f,100f);
        sensorName = (TextView) rootView.findViewById(R.id.sensorName);
        return rootView;
    }


    public void sensor(HealthSensor sensor)  {
        Integer bpm= sensor.currentHeartrateBPM();
        Double pcnt= sensor.currentHeartratePercent();
        double hrmax= sensor.getPerson().getMaxHRBPM();
        double kcal= sensor.currentKiloCalories();
        // With no current bpm the hourly rate shows as 0 rather than being computed.
        double kcalhr= (bpm==null) ? 0 : sensor.kCalPerHour(bpm);
        HealthSensor.Effect effect= sensor.currentEffect();
        calText.setText(String.format(Locale.UK,"%.0f kcal (%.0f / hour)", kcal, kcalhr));
        sensorName.setText(sensor.getPerson().getName());
        // Without a percentage the ring is emptied and shows "?", but the bpm and max values are
        // still printed.
        if (pcnt != null) {
            hrText.setText(String.format(Locale.UK,"%.0f%% (%d / minute) max %.0f", pcnt,bpm,hrmax));
            hrDisco.setPercent((float)pcnt.doubleValue());
            hrDisco.setText(String.format("%.0f%%",pcnt.doubleValue()));
        } else {
            hrText.setText(String.format(Locale.UK,"?%% (%d / minute) max %.0f", bpm,hrmax));
            hrDisco.setPercent(0);
            hrDisco.setText("?");
        }
        // With no skin contact the ring turns grey; with contact and no effect, it keeps the
        // colours set by the previous call.
        if (!sensor.inContact()) {
            hrDisco.setBorderColor(Color.GRAY);
            hrDisco.setOnOffColor(Color.GRAY, Color.GRAY);
            hrDisco.setTextColor(Color.BLACK);
        } else if (effect != null) {
            hrDisco.setBorderColor(effect.bg);
            hrDisco.setOnOffColor(effect.bg,effect.bg);
            hrDisco.setTextColor(effect.color);
        }
        // The ring setters only store values, so it is asked to redraw and re-measure here.
        hrDisco.invalidate();
        hrDisco.requestLayout();
        // Both series are requested with the same 3600L span, so their histories line up.
        graph.setFirstArray(sensor.heartratePercentArray(3600L));
        graph.setSecondArray(sensor.caloriesArray(3600L));

    }
}
