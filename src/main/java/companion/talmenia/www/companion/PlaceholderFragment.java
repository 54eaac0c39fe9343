/*
 * Builds an empty fragment whose arguments bundle holds its section number under a single key;
 * newInstance creates it with that bundle already attached.
 */
package companion.talmenia.www.companion;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * An empty page for sections past the third.
 */
public class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
}
