/*
 * Times a workout run by a toggle button and summarizes heart rate, calories and time spent in
 * five effort bands. Turning the toggle on sets the start once and clears the stop time; turning
 * it off freezes the stop time. sensor() asks the HealthSensor for stats between the start and the
 * stop time (or now), with band limits derived from the person's max heart rate, and caches them
 * in fields. updateText() formats the elapsed time, the band bars and the cached stats. Until the
 * first start, the text stays blank and sensor() only updates the name.
 */
package companion.talmenia.www.companion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmenia.android.bluetooth.HealthSensor;

import java.util.Date;
import java.util.Locale;

public class WorkoutFragment extends Fragment {
    TextView hr_min;
    TextView hr_max;
    TextView hr_avg;
    TextView time;
    TextView calories;
    ProgressBar blue;
    ProgressBar green;
    ProgressBar yellow;
    ProgressBar orange;
    ProgressBar red;
    TextView sensorName;
    ToggleButton button;
    /**
     * Time per band, divided by elapsed seconds in updateText to give each bar's percentage; index
     * 0 feeds the blue bar and index 4 the red one.
     */
    double[] secs= new double[5];
    Date started;
    Date stopped;
    double hrMin;
    double hrMax;
    double hrAvg;
    double maxHR;
    double cal;
    /**
     * Set on the first sensor() call after a start, before getStats's result is checked; it gates
     * the stats text.
     */
    boolean got;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.workout_fragment, container, false);
        hr_min = (TextView) rootView.findViewById(R.id.min_hr);
        hr_max = (TextView) rootView.findViewById(R.id.max_hr);
        hr_avg = (TextView) rootView.findViewById(R.id.avg_hr);
        time = (TextView) rootView.findViewById(R.id.time_sz);
        calories = (TextView) rootView.findViewById(R.id.calories);
        red = (ProgressBar) rootView.findViewById(R.id.redBar);
        orange = (ProgressBar) rootView.findViewById(R.id.orangeBar);
        yellow = (ProgressBar) rootView.findViewById(R.id.yellowBar);
        green = (ProgressBar) rootView.findViewById(R.id.greenBar);
        blue = (ProgressBar) rootView.findViewById(R.id.blueBar);
        sensorName = (TextView) rootView.findViewById(R.id.sensorName);
        button= (ToggleButton) rootView.findViewById(R.id.toggleButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (button.isChecked()) {
                    // The start is kept across off/on toggles, so a restart resumes the same span
                    // and the paused time still counts.
                    if (started == null) {
                        started= new Date();
                    }
                    // Switching back on lets the span run to now again.
                    stopped= null;
                    updateText();
                } else {
                    // Switching off freezes the end time.
                    stopped = new Date();
                    updateText();
                }

            }
        });
        updateText();
        return rootView;
    }

    public void sensor(HealthSensor sensor)  {
        sensorName.setText(sensor.getPerson().getName());

        if (started != null) {

            got= true;

            Date dt= (stopped == null) ? new Date() : stopped;

            double maxhr= sensor.getPerson().getMaxHRBPM();
            // Upper limits for the five bands; for example, a max of 200 gives 146, 166, 176, 186
            // and 200.
            double[] bands= new double[] {0.73 * maxhr, 0.83 * maxhr, 0.88 * maxhr, 0.93 * maxhr, maxhr};

            // The result holds min, max and average heart rate, max heart rate and kcal in slots 0
            // to 4, then the five band times in slots 5 to 9.
            double[] vals= sensor.getStats(started.getTime(),dt.getTime(),bands);

            if (vals != null) {

                hrMin =vals[0];
                hrMax =vals[1];
                hrAvg=vals[2];
                maxHR=vals[3];
                cal= vals[4];

                secs[0]= vals[5];
                secs[1]= vals[6];
                secs[2]= vals[7];
                secs[3]= vals[8];
                secs[4]= vals[9];

                updateText();
            }
        }
    }

    private void updateText() {
        if (started == null) {
            hr_avg.setText("");
            hr_min.setText("");
            hr_max.setText("");
            time.setText("");
            calories.setText("");
        } else {

            Date dt= (stopped == null) ? new Date() : stopped;

            // In the first second sz is 0; with secs still 0 the double division gives NaN, and
            // the int cast turns it into 0.
            long sz= (dt.getTime() - started.getTime()) / 1000L; // in seconds

            blue.setProgress((int) (100.0d * secs[0] / sz));
            green.setProgress((int) (100.0d * secs[1] / sz));
            yellow.setProgress((int) (100.0d * secs[2] / sz));
            orange.setProgress((int) (100.0d * secs[3] / sz));
            red.setProgress((int) (100.0d * secs[4] / sz));


            // Splits the seconds, e.g. 3725 gives 1 hour, 125 left, 2 minutes, 5 seconds, shown as
            // "1:02:05".
            long hr= sz / 3600;
            sz= sz - 60 * hr * 60;
            long min= sz / 60;
            sz= sz - 60 * min;
            long sec= sz;

            time.setText(String.format(Locale.UK, "%d:%02d:%02d", hr, min, sec));

            if (got) {
                // Percentages are taken against the max heart rate from getStats; for example, 120
                // bpm against 190 shows "63%, 120 bpm".
                hr_min.setText(String.format(Locale.UK, "%.0f%%, %.0f bpm", 100 * hrMin / maxHR, hrMin));
                hr_max.setText(String.format(Locale.UK, "%.0f%%, %.0f bpm", 100 * hrMax / maxHR, hrMax));
                hr_avg.setText(String.format(Locale.UK, "%.0f%%, %.0f bpm", 100 * hrAvg / maxHR, hrAvg));
                calories.setText(String.format(Locale.UK, "%.0f kCal", cal));
            }
        }
    }
}
