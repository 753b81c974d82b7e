/*
 * Shows another user's gender and birth date, time, city and country, looked up by the uuid given
 * to newInstance. newInstance stores the uuid and a screen title in the arguments, and
 * onCreateView reads them back. It titles the screen as that title followed by the profile string,
 * binds the five text views and, after a connection check, requests the profile. The response
 * arrives on the main thread and is copied into the views; a failed request is ignored, leaving
 * the fields as the layout set them.
 */
package com.welratec.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class UserProfileFragment extends BaseToolbarFragment {

    private String userUuid;
    private TextView city;
    private TextView country;
    private TextView date;
    private TextView time;
    private TextView gender;
    private CompositeDisposable disposable;


    /**
     * Argument keys shared by newInstance and onCreateView; the values live in the arguments
     * bundle, so a recreated fragment reads them again.
     */
    private final static String USER_UUID = "USER_UUID";
    private final static String SCREEN_TITLE = "SCREEN";

    public static UserProfileFragment newInstance(String uuid, String screenTitle) {
       UserProfileFragment fragment = new UserProfileFragment();
       Bundle bundle = new Bundle();
       bundle.putString(USER_UUID, uuid);
       bundle.putString(SCREEN_TITLE, screenTitle);
       fragment.setArguments(bundle);
       return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_descriptions, container, false);

        // A new container is made for each created view, and the one of an earlier view is
        // disposed with its lookups; onDestroy disposes the last.
        if (disposable != null) disposable.dispose();
        disposable = new CompositeDisposable();

        // Empty by default, so without arguments the title is just a space and the profile string,
        // and userUuid stays null when passed to the lookup.
        String screenTitle = "";
        if (getArguments() != null) {
            userUuid = getArguments().getString(USER_UUID);
            screenTitle = getArguments().getString(SCREEN_TITLE);
        }
        ((TextView) view.findViewById(R.id.tvTitle)).setText(String.format("%s %s", screenTitle, getString(R.string.profile)));

        // Must run before the lookup, whose result writes into the views bound here.
        initView(view);

        ErrorUtils.checkInternetConnection(() -> getUserProfileByUuid(userUuid), getContext());

        return view;
    }

    private void getUserProfileByUuid(String uuid) {

        // The response runs fillFields only after a second connection check.
        disposable.add(Api.getInstance().user()
                .getNonPsychicProfileByUUID(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> ErrorUtils.checkInternetConnection(() -> fillFields(response), getContext()),
                        error -> {
                        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disposable is first set in onCreateView, so this relies on a view having been created.
        disposable.dispose();
        disposable.clear();
    }

    private void initView(View v) {

        v.findViewById(R.id.ibBack).setOnClickListener(v1 -> getFragmentManager().popBackStack());

        city = v.findViewById(R.id.user_city_description);
        gender = v.findViewById(R.id.user_gender_description);
        date = v.findViewById(R.id.user_date_of_birth_description);
        time = v.findViewById(R.id.user_time_of_birth_description);
        country = v.findViewById(R.id.user_country_of_birth_description);
    }

    /**
     * Each getter goes through getProfile(), so the response must carry a profile.
     */
    private void fillFields(FullUser fullUser) {
        gender.setText(fullUser.getProfile().getGender());
        date.setText(fullUser.getProfile().getBirthDate());
        time.setText(fullUser.getProfile().getBirthTime());
        city.setText(fullUser.getProfile().getBirthCity());
        country.setText(fullUser.getProfile().getBirthCountry());
    }
}
