/*
 * Changes the password from a three-field form. A tap on the button first checks locally that the
 * new and confirmed passwords match, then, through ErrorUtils.checkInternetConnection, sends the
 * current and new passwords to the auth API. Success shows a dialog whose OK closes this screen,
 * and a failure is turned into a message looked up by the server's error code. Pending requests
 * are held in one CompositeDisposable that is disposed in onDestroy.
 */
package com.welratec.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.ErrorModel;
import com.welratec.android.rest.pojo.request.auth.ChangePassRequest;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordFragment extends BaseToolbarFragment{

    private EditText etCurrentPass, etNewPassword, etConfirmPassword;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pass, container, false);
        setupToolbar(view, getString(R.string.change_pass));

        initViews(view);
        initListeners(view);

        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void initListeners(View view) {
        view.findViewById(R.id.btnChangePass)
                .setOnClickListener(
                        v -> {
                            // The values are read at click time, so each tap sends whatever text
                            // is in the fields at that moment.
                            String currentPass = etCurrentPass.getText().toString();
                            String newPass = etNewPassword.getText().toString();
                            String confirmPass = etConfirmPassword.getText().toString();

                            // Only the new password and its confirmation are compared; the current
                            // password is not checked here, and the check passes when both new
                            // fields are empty, leaving the server to answer.
                            if (checkFields(newPass, confirmPass)){
                                ErrorUtils.checkInternetConnection(
                                        () -> changePass(new ChangePassRequest(currentPass, newPass)),
                                        getContext());
                            }
                        }
                );
    }

    private void changePass(ChangePassRequest changePassRequest) {
        // The success callback takes no value, so it runs when the auth call completes; the
        // keyboard is hidden on both the success and the error path.
        disposable.add(Api.getInstance().auth().changePass(changePassRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            createSuccessDialog().show();
                            Utils.hideKeyboard(getContext(), getView());
                        },
                        error -> {
                            // Server error codes go through the same getErrorMessage lookup, with
                            // ERROR_CHANGE_PASSWORD, as the local mismatch.
                            ErrorModel errorModel = ErrorUtils.errorParser(error);
                            Utils.hideKeyboard(getContext(), getView());
                            Utils.showAlertDialog(
                                    getString(R.string.try_again),
                                    ErrorUtils.getErrorMessage(Const.ERROR_CHANGE_PASSWORD, errorModel.getCode(), getContext()),
                                    getContext())
                                    .show();
                        }
                ));
    }

    /**
     * This only builds the dialog and the caller shows it. The OK button pops this screen off the
     * back stack.
     */
    private AlertDialog createSuccessDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.password_changed), getContext(), Const.MEDIUM_FONT))
                .setMessage(ErrorUtils.changeFont(getString(R.string.password_successfully_changed), getContext(), Const.LIGHT_FONT))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT),
                        (dialogInterface, which) -> {
                            // Pops this fragment off the back stack, returning to the screen that
                            // opened it, before closing the dialog.
                            getFragmentManager().popBackStack();
                            dialogInterface.dismiss();
                        }).create();
    }

    private boolean checkFields(String newPass, String confirmPass) {
        // For example, "abc" and "abd" differ, so a dialog built from the fixed code "5" under
        // ERROR_CHANGE_PASSWORD is shown, and returning false stops the request from being sent.
        if (!newPass.equals(confirmPass)) {
            Utils.showAlertDialog(
                    getString(R.string.try_again),
                    ErrorUtils.getErrorMessage(Const.ERROR_CHANGE_PASSWORD, "5", getContext()),
                    getContext()
            ).show();
            return false;
        }
        return true;
    }

    /**
     * Must run before initListeners, because the click handler reads these fields.
     */
    private void initViews(View view) {
        etCurrentPass = view.findViewById(R.id.etCurrentPass);
        etNewPassword = view.findViewById(R.id.etNewPassword);
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword);
    }
}
