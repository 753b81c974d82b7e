/*
 * Shows one psychic's profile from JSON passed in the arguments, then refreshes it from the server
 * by UUID and fills the same views again. The ask button runs a chain: free-messages dialog,
 * internet check, login when there is no session, lookup of an existing conversation, creation of
 * one when no id comes back, and finally a ChatFragment pushed on the back stack over
 * containerTop. All requests share one CompositeDisposable disposed in onDestroy, and a progress
 * bar covers the waits between steps.
 */
package com.welratec.android.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.welratec.android.App;
import com.welratec.android.BuildConfig;
import com.welratec.android.R;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.chat.ChatFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.ErrorModel;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.rest.pojo.response.user.User;
import com.welratec.android.utils.DialogUtils;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsDescriptionFragment extends Fragment {

    private static final String TAG = PsychicsDescriptionFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the psychic's JSON.
     */
    private static final String ARG = "JSON";

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Filled from the argument JSON in onCreate and replaced by the server response in getPsychic;
     * the views read it on every fill.
     */
    private FullUser psychic;
    private ImageView avatar;
    private MaterialRatingBar stars;
    private TextView aboutPsychic;
    private TextView aboutPsychicTitle;
    private TextView shortDescription;
    private Button btnAskPsychic;
    private View progressBar;
    private Toolbar toolbar;

    public static PsychicsDescriptionFragment newInstance(String json) {
        PsychicsDescriptionFragment fragment = new PsychicsDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments psychic stays null and initView dereferences it, so the fragment has
        // to be built through newInstance.
        if (getArguments() != null) {
            String json = getArguments().getString(ARG);
            psychic = new Gson().fromJson(json, FullUser.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_description, container, false);
        // initView must run first because fillFields writes into the views it looks up; the
        // argument data shows at once and the server copy replaces it later.
        initView(view);
        fillFields();
        ErrorUtils.checkInternetConnection(this::getPsychic, getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels pending profile and conversation requests so their callbacks do not run after
        // the fragment is destroyed.
        disposable.dispose();
        super.onDestroy();
    }

    private void initView(View view) {
        avatar = view.findViewById(R.id.avatar);
        stars = view.findViewById(R.id.stars);
        aboutPsychic = view.findViewById(R.id.aboutPsychic);
        btnAskPsychic = view.findViewById(R.id.btnAskPsychic);
        shortDescription = view.findViewById(R.id.shortDescription);
        aboutPsychicTitle = view.findViewById(R.id.aboutPsychicTitle);
        progressBar = view.findViewById(R.id.progressBar);
        view.findViewById(R.id.btnBack).setOnClickListener(view1 -> getActivity().onBackPressed());
        ((TextView) view.findViewById(R.id.tvToolbarTitle)).setText(psychic.getUser().getName());
    }

    private void fillFields() {
        Glide.with(avatar.getContext())
                .load(BuildConfig.END_POINT + psychic.getUser().getAvatar())
                .into(avatar);
        // The rating is a string; Double.parseDouble throws when it is null or not numeric.
        stars.setRating((float) Double.parseDouble(psychic.getProfile().getRating()));
        // Joins the about string resource and the psychic's name with one space.
        aboutPsychicTitle.setText(String.format("%s %s", getResources().getString(R.string.about), psychic.getUser().getName()));
        shortDescription.setText(psychic.getProfile().getServices());
        aboutPsychic.setText(psychic.getProfile().getDescription());
        btnAskPsychic.setOnClickListener(view -> {
            // The chat flow continues only when showFreeMessagesDialog returns true.
            if (DialogUtils.INSTANCE.showFreeMessagesDialog(getFragmentManager(), getContext(), true)) {
                ErrorUtils.checkInternetConnection(this::startChat, getContext());
            }
        });
    }

    /**
     * Refreshes the profile by UUID off the main thread; on success the new object replaces
     * psychic and all fields are filled again, while errors are only logged and the argument data
     * stays on screen.
     */
    private void getPsychic() {
        disposable.add(
                Api.getInstance()
                        .user()
                        .getPsychicProfileByUUID(psychic.getUser().getUuid())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                resp -> {
                                    psychic = resp;
                                    // The view may be gone when the response arrives, so the
                                    // toolbar title is set only when it exists.
                                    if (getView() != null) {
                                        ((TextView) getView().findViewById(R.id.tvToolbarTitle)).setText(psychic.getUser().getName());
                                    }
                                    fillFields();
                                },
                                e -> Log.d(TAG, "error = " + e)
                        )
        );
    }

    private void startChat() {
        Log.d(TAG, "startChat: ");
        // Without a session the user is offered login; declining does nothing, and the Kotlin
        // callback has to return Unit.INSTANCE.
        if (App.getInstance().getSession() == null) {
            DialogUtils.INSTANCE.okCancelDialog(getContext(), R.string.need_login_dialog, null, ok -> {
                if (ok) {
                    goToLogin();
                }
                return Unit.INSTANCE;
            });
        } else {
            progressBar.setVisibility(View.VISIBLE);

            disposable.add(
                    Api.getInstance()
                            .chat()
                            .getConversationByUserUUID(psychic.getUser().getUuid(), 0, 2)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    resp -> {
                                        Log.d(TAG, "startChat response = " + resp.getConversation());
                                        // Non-empty data sets isPsychicResponse to true and empty
                                        // data to false; both pass the returned conversation id,
                                        // and a null id makes startConversation create a new
                                        // conversation.
                                        if (resp.getData().size() > 0) {
                                            checkStartConversation(dialog -> startConversation(true, false, resp.getConversation()));
                                        } else {
                                            checkStartConversation(dialog -> startConversation(false, false, resp.getConversation()));
                                        }

                                        Log.d(TAG, "size = " + resp.getData().size());
                                    },
                                    e -> {
                                        Log.d(TAG, "error get Conversation = " + e.getMessage());
                                        // The spinner is hidden here; startConversation shows it
                                        // again once the network check passes.
                                        progressBar.setVisibility(View.GONE);
                                        ErrorModel errorModel = ErrorUtils.errorParser(e);
                                        // On failure a new conversation is always requested with a
                                        // null id; an error code of "4" is passed on as
                                        // isLimitReached, and any other code as false.
                                        checkStartConversation(dialog -> startConversation(false, "4".equals(errorModel.getCode()), null));
                                    }
                            )
            );
        }
    }

    private void goToLogin() {
        LoginFragment loginFragment = LoginFragment.Companion.newInstance();
        // After a successful login, a user with free messages goes through the free-messages
        // dialog and then startChat again; a user without them gets an info dialog showing the
        // account email.
        loginFragment.setLoginSuccessListener(() -> {
            if (App.getInstance().getSession().getUser().getFreeMessages() > 0) {
                if (DialogUtils.INSTANCE.showFreeMessagesDialog(getFragmentManager(), getContext(), false)) {
                    startChat();
                }
            } else {
                DialogUtils.INSTANCE.infoDialog(getContext(), getString(R.string.dialog_message_success_login, App.getInstance().getSession().getUser().getEmail()), R.string.dialog_title_success_login);
            }
            return Unit.INSTANCE;
        });
        // The login screen is added over containerTop and put on the back stack, so going back
        // returns to this profile.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.containerTop, loginFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Runs the consumer at once with a null dialog when online, otherwise hands it to the
     * connection error dialog. It is declared to throw Exception, so callers have to allow checked
     * exceptions, as the RxJava callbacks here do.
     */
    private void checkStartConversation(Consumer<AlertDialog> dialogConsumer) throws Exception {
        Log.d(TAG, "checkStartConversation: ");
        if (Utils.checkNetworkConnection(getContext())) {
            dialogConsumer.accept(null);
        } else {
            ErrorUtils.showErrorConnectionDialog(getContext(), dialogConsumer);
        }
    }

    /**
     * isPsychicResponse and isLimitReached are only passed through to ChatFragment; uuid decides
     * whether a conversation must be created first.
     */
    private void startConversation(boolean isPsychicResponse, boolean isLimitReached, String uuid) {
        Log.d(TAG, "startConversation: ");
        progressBar.setVisibility(View.VISIBLE);
        User user = psychic.getUser();
        String userJson = new Gson().toJson(user, User.class);
        // A null uuid means no conversation exists yet, so one is created on the server and its
        // new id is opened; on error the spinner hides and nothing else happens.
        if (uuid == null) {
            disposable.add(
                    Api.getInstance()
                            .chat()
                            .startConversation(psychic.getUser().getUuid())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    resp -> {
                                        Log.d(TAG, "startConversation: response " + resp.getUuid());
                                        showConversationFragment(userJson, resp.getUuid(), isPsychicResponse, isLimitReached);
                                    },
                                    e -> {
                                        progressBar.setVisibility(View.GONE);
                                        Log.d(TAG, "error " + e.getMessage());
                                    }
                            )
            );
        } else {
            showConversationFragment(userJson, uuid, isPsychicResponse, isLimitReached);
        }
    }

    /**
     * Adds ChatFragment over containerTop on the back stack; when getFragmentManager returns null,
     * only the spinner is hidden.
     */
    private void showConversationFragment(String userJson, String uuid, boolean isPsychicResponse, boolean isLimitReached) {
        progressBar.setVisibility(View.GONE);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.containerTop, ChatFragment.newInstance(userJson, uuid, isPsychicResponse, isLimitReached))
                    .addToBackStack(null)
                    .commit();
        }
    }

}
