/*
 * Lets the user ask for a password reset by email. A button click first checks connectivity
 * through ErrorUtils and then sends the reset request off the main thread. On success the keyboard
 * is hidden, this screen is popped, and PasswordConfirmationFragment opens with the same email. On
 * failure a dialog shows a message chosen from the error code. At most one request is tracked at a
 * time, and it is disposed when the fragment is destroyed.
 */
package com.welratec.android.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.request.auth.ResetPassRequest;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.DialogUtils;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ForgotFragment extends BaseToolbarFragment {

    private Disposable disposable;

    public static ForgotFragment newInstance() {
        return new ForgotFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_pass, container, false);
        setupToolbar(view, getString(R.string.forgot_password));
        EditText etEmail = view.findViewById(R.id.etEmailForgot);
        // The email text is read when the connection check runs the action, not when the listener
        // is set up.
        view.findViewById(R.id.btnForgot).setOnClickListener(v -> ErrorUtils.checkInternetConnection(() -> changePass(etEmail.getText().toString()), getContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        // Disposing here stops a late result from touching the fragment manager after the fragment
        // is gone.
        if (disposable != null) disposable.dispose();
        super.onDestroy();
    }

    private void changePass(String email) {
        // A new click replaces an earlier request still under way, so only the latest one can
        // answer, and onDestroy disposes it.
        if (disposable != null) disposable.dispose();
        disposable = Api.getInstance().auth().resetPass(new ResetPassRequest(email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Log.d(TAG, "email = " + email);
                    Utils.hideKeyboard(getContext(), getView());
                    // Popping first and then adding the new screen to the back stack takes this
                    // screen off the stack, so going back from the confirmation screen skips this
                    // one.
                    getFragmentManager().popBackStack();
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.containerTop, PasswordConfirmationFragment.newInstance(email))
                            .addToBackStack(null)
                            .commit();
                }, throwable -> {
                    // The error code parsed from the throwable picks a message for the
                    // reset-password context, and the dialog's button is labelled with try_again.
                    DialogUtils.INSTANCE.infoDialog(getContext(), ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD, ErrorUtils.errorParser(throwable).getCode(), getContext()), R.string.try_again);
                });
    }
}
