/*
 * Base fragment that gives subclasses a log tag and a helper that stacks a new fragment over the
 * current one.
 */
package com.welratec.android.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welratec.android.R;

public class BaseFragment extends Fragment {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    public final String TAG = getClass().getSimpleName();

    public void addFragmentToStack(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();

        // add keeps this fragment alive under the new one, and the back stack entry lets back undo
        // the add.
        fragmentManager.beginTransaction()
            .add(R.id.containerTop, fragment)
            .addToBackStack(null)
            .commit();
    }

}
