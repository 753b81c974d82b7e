/*
 * Edits the psychic profile's services text on the same layout and flow as the description editor:
 * load, fill through setInfo, count characters, save. It differs only in its hint, the profile
 * field it reads, and a request body built with a false flag before the text.
 */
package com.welratec.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welratec.android.R;
import com.welratec.android.rest.pojo.request.user.PsychicRequestBody;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.utils.ErrorUtils;

public class EditMyServicesFragment extends BaseEditFragment {

    public static EditMyServicesFragment newInstance() {
        return new EditMyServicesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_edit, container, false);
        view.findViewById(R.id.ibBack).setOnClickListener(v -> getFragmentManager().popBackStack());

        etDescription = view.findViewById(R.id.etDescription);
        counter = view.findViewById(R.id.tvSize);
        // The hint shows only while the field is empty, e.g. before the loaded services arrive or
        // when the profile has none.
        etDescription.setHint(getString(R.string.enter_services));

        ErrorUtils.checkInternetConnection(this::getProfile, getContext());

        checkLength();

        view.findViewById(R.id.bUpdate).setOnClickListener(v -> {
            ErrorUtils.checkInternetConnection(() -> {
                // Trimmed text, so a field of only whitespace is sent as an empty string.
                updateProfile(new PsychicRequestBody(false, etDescription.getText().toString().trim()));
            }, getContext());
        });
        return view;
    }

    @Override
    protected void setInfo(FullUser user) {
        etDescription.setText(user.getProfile().getServices());
        // Counts etDescription after setText, so the number matches the loaded services text.
        counter.setText(String.format("%s/1000", etDescription.length()));
    }
}
