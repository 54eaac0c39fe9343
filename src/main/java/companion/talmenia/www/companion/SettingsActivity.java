package companion.talmenia.www.companion;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings that Monitor.updateFromPreferences gives each new person.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * The number in text, or fallback for null, empty or non-numeric text.
     */
    public static double asDouble(String text, double fallback) {
        if (text != null) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return fallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_person);
    }
}
