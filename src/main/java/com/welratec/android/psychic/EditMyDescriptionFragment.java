/*
 * Edits the psychic profile's description on the shared edit layout. After a connection check it
 * loads the profile, whose description fills the editor through setInfo. The update button sends
 * the trimmed text as a PsychicRequestBody built from the text alone.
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

public class EditMyDescriptionFragment extends BaseEditFragment {

    public static EditMyDescriptionFragment newInstance() {
        return new EditMyDescriptionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_psychic_edit, container, false);

        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.my_description);
        view.findViewById(R.id.ibBack).setOnClickListener(v -> getFragmentManager().popBackStack());

        etDescription = view.findViewById(R.id.etDescription);
        counter = view.findViewById(R.id.tvSize);
        etDescription.setHint(getString(R.string.my_description));

        ErrorUtils.checkInternetConnection(this::getProfile, getContext());
        checkLength();

        view.findViewById(R.id.bUpdate).setOnClickListener(v -> {
            ErrorUtils.checkInternetConnection(() -> {
                // Trimmed, so leading and trailing spaces and line breaks are dropped; a field of
                // only spaces is sent as an empty string.
                updateProfile(new PsychicRequestBody(etDescription.getText().toString().trim()));
            }, getContext());
        });

        return view;
    }

    @Override
    protected void setInfo(FullUser user) {
        etDescription.setText(user.getProfile().getDescription());
        // Counts etDescription after setText, so the number matches what the field actually holds.
        counter.setText(String.format("%s/1000", etDescription.length()));
    }

}
