/*
 * Shows one sensor's name, heart rate, percent of maximum and kilocalories in a colored box.
 * setHealthSensor makes this fragment the sensor's callback, first unhooking any previous sensor,
 * and greys the box when given null. Each healthSensorUpdate then rewrites the three readings and
 * recolors the box from the sensor's current effect band. The views are found in onCreateView, so
 * setHealthSensor and updates must come after it.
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

import java.util.Locale;

public class HRFragment extends Fragment implements HealthSensor.HealthSensorCallback {
    /**
     * The sensor whose callback currently points at this fragment; setHealthSensor keeps the two
     * in step.
     */
    private HealthSensor sensor;

    private TextView name;
    private TextView HR;
    private TextView HRPcnt;
    private TextView kCal;
    private View box;

    public HRFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inf.inflate(R.layout.hr_fragment, container, false);
        this.name = rootView.findViewById(R.id.name);
        this.HR = rootView.findViewById(R.id.HR);
        this.HRPcnt = rootView.findViewById(R.id.HRPcnt);
        this.kCal = rootView.findViewById(R.id.kCal);
        this.box = rootView.findViewById(R.id.box);
        return rootView;
    }

    public void setHealthSensor(HealthSensor hc) {
        // Detaching the old sensor first stops its updates from reaching this fragment after the
        // swap.
        if (sensor != null) {
            sensor.setHealthSensorCallback(null);
        }
        sensor = hc;
        if (sensor != null) {
            hc.setHealthSensorCallback(this);
            name.setTextColor(Color.WHITE);
            HR.setTextColor(Color.WHITE);
            HRPcnt.setTextColor(Color.WHITE);
            kCal.setTextColor(Color.WHITE);
            name.setText(sensor.getName());
            box.setBackgroundColor(0xFF222266);
        } else {
            name.setTextColor(Color.GRAY);
            HR.setTextColor(Color.GRAY);
            HRPcnt.setTextColor(Color.GRAY);
            kCal.setTextColor(Color.GRAY);
            box.setBackgroundColor(0xFF444444);
        }
    }

    /**
     * The sensor passes itself in; this method sets view text directly, so, as with any Android
     * view, it must run on the UI thread.
     */
    @Override
    public void healthSensorUpdate(HealthSensor sensor) {
        // Math.round of a double yields a long, hence the int cast; for example 123.6 kcal shows
        // as 124.
        kCal.setText(String.format(Locale.UK, "%d", (int) Math.round(sensor.currentKiloCalories())));
        // intValue drops any fraction instead of rounding, unlike the two neighbouring fields.
        HR.setText(String.format(Locale.UK, "%d", sensor.currentHeartrateBPM().intValue()));
        // "%%" prints a literal percent sign, so a reading of 72.4 shows as "72%".
        HRPcnt.setText(String.format(Locale.UK, "%d%%", (int) Math.round(sensor.currentHeartratePercent().doubleValue())));
        HealthSensor.Effect effect = sensor.currentEffect();
        // No band holds a reading from 101 % up, so the last background stays.
        if (effect != null)
            box.setBackgroundColor(effect.bg);
    }
}
