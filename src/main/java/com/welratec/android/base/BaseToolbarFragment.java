/*
 * Fragment base that binds the layout's toolbar and makes its navigation button hide the keyboard
 * and then go back.
 */
package com.welratec.android.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.welratec.android.R;
import com.welratec.android.utils.Utils;

import java.util.Objects;

public class BaseToolbarFragment extends BaseFragment {

    protected Toolbar toolbar;

    protected void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        // The keyboard is hidden before going back; requireNonNull throws if the fragment is no
        // longer attached.
        toolbar.setNavigationOnClickListener(v -> {
            Utils.hideKeyboard(getContext(), view);
            Objects.requireNonNull(getActivity()).onBackPressed();
        });
    }

    protected void setupToolbar(View view, String title) {
        setupToolbar(view);
        // A null title leaves whatever title the layout already set.
        if (title != null)
            toolbar.setTitle(title);
    }

}
