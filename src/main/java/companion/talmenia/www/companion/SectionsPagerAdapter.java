/*
 * Supplies the three pager pages and relays sensor events to them. Every reading goes to the
 * Competition page, and readings for the focused person also go to the Live and Workout pages.
 * sensorList holds the connected health sensors in the order they were added, and each add or
 * remove sends the whole list to the Competition page.
 */
package companion.talmenia.www.companion;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talmenia.android.bluetooth.HealthSensor;

import java.util.ArrayList;

/**
 * The fragments are cached in fields so Monitor's updates reach the instances the pager shows,
 * whether getItem made them or the fragment manager restored them. A field stays null until its
 * page is first requested, and the null checks drop updates until then.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * remove drops only the first entry equal to the given sensor.
     */
    public ArrayList<HealthSensor> sensorList = new ArrayList<>();
    CompetitionFragment competition_fragment;
    WorkoutFragment workout_fragment;
    SensorFragment sensor_fragment;

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment rv;
        switch (position) {
            case 0:
                // One instance per page is created and then reused whenever the pager asks again.
                if (competition_fragment == null)
                    competition_fragment = new CompetitionFragment();
                rv = competition_fragment;
                break;
            case 1:
                if (workout_fragment == null)
                    workout_fragment = new WorkoutFragment();
                rv = workout_fragment;
                break;
            case 2:
                if (sensor_fragment == null)
                    sensor_fragment = new SensorFragment();
                rv = sensor_fragment;
                break;
            case 3:
                rv = PlaceholderFragment.newInstance(2);
                break;
            default:
                rv = PlaceholderFragment.newInstance(position + 1);
                break;
        }
        return rv;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When the fragment manager already holds this page, super returns that fragment without
        // calling getItem, so this is the only place a restored instance is captured.
        Object item = super.instantiateItem(container, position);
        if (item instanceof CompetitionFragment)
            competition_fragment = (CompetitionFragment) item;
        else if (item instanceof WorkoutFragment)
            workout_fragment = (WorkoutFragment) item;
        else if (item instanceof SensorFragment)
            sensor_fragment = (SensorFragment) item;
        return item;
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

    public void sensor(HealthSensor sensor) {
        // Focus is matched by person name; while focus_person is null, only the Competition page
        // gets the reading.
        if (Monitor.focus_person != null && Monitor.focus_person.equals(sensor.getPerson().getName())) {
            if (sensor_fragment != null)
                sensor_fragment.sensor(sensor);
            if (workout_fragment != null)
                workout_fragment.sensor(sensor);
        }
        if (competition_fragment != null)
            competition_fragment.sensor(sensor);
    }

    /**
     * The whole list is sent on every change, not just the added sensor.
     */
    public void addSensor(HealthSensor sensor) {
        sensorList.add(sensor);
        if (competition_fragment != null)
            competition_fragment.sensors(sensorList);
    }

    public void removeSensor(HealthSensor sensor) {
        sensorList.remove(sensor);
        if (competition_fragment != null)
            competition_fragment.sensors(sensorList);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 to 3 gets a null title.
        String s = null;
        switch (position) {
            case 0:
                s = "Competition";
                break;
            case 1:
                s = "Workout";
                break;
            case 2:
                s = "Live";
                break;
            case 3:
                s = "Statistics";
                break;
        }
        return s;
    }
}
