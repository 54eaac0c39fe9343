/*
 * Hosts the Competition page's SensorGrid. The adapter hands it the full sensor list whenever a
 * sensor is added or removed, and calls sensor on every reading; both paths end in a redraw
 * request.
 */
package companion.talmenia.www.companion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.views.SensorGrid;

import java.util.ArrayList;

public class CompetitionFragment extends Fragment {
    /**
     * Null until onCreateView runs, so sensor and sensors throw if called before the view exists.
     */
    protected SensorGrid grid;

    public CompetitionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inf.inflate(R.layout.competition_fragment, container, false);
        grid = (SensorGrid) rootView.findViewById(R.id.sensor_grid);
        return rootView;
    }

    public void sensor(HealthSensor selected) {
        grid.postInvalidate();
    }

    /**
     * The grid gets the whole current list, then postInvalidate schedules a redraw; unlike
     * invalidate, postInvalidate may be called off the UI thread.
     */
    public void sensors(ArrayList<HealthSensor> sensorList) {
        grid.sensors(sensorList);
        grid.postInvalidate();
    }

}
