/*
 * Second step of the password reset: the user types a new password twice plus a PIN, and the email
 * comes from the fragment arguments set by newInstance. A click compares the two password entries.
 * If they match and a connection is available, it sends the password, email and PIN together.
 * Success shows a dialog whose OK pops this screen, a mismatch shows a dialog that leaves the
 * screen in place, and a server error shows an alert built from the error code. Requests are
 * collected in one CompositeDisposable that is disposed in onDestroy.
 */
package com.welratec.android.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.request.auth.ResetPassRequest;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PasswordConfirmationFragment extends BaseToolbarFragment {
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private EditText etPinCode;
    private View btnChangePass;
    /**
     * Read from the arguments on each click; it stays null when the fragment has no arguments.
     */
    private String email;
    private final CompositeDisposable disposable = new CompositeDisposable();


    /**
     * The email is stored in the arguments bundle under Const.EMAIL, which the click handler reads
     * back.
     */
    public static PasswordConfirmationFragment newInstance(String email) {
        PasswordConfirmationFragment fragment = new PasswordConfirmationFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Const.EMAIL, email);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_pass_with_pin, container, false);

        initViews(view);
        btnChangePass.setOnClickListener(v -> {
            String password = etNewPassword.getText().toString();
            String confirmPassword = etConfirmPassword.getText().toString();
            String pin = etPinCode.getText().toString();
            if (getArguments() != null) {
                email = getArguments().getString(Const.EMAIL);
            }
            // Only equality is checked, so "abc" against "abd" shows the mismatch dialog, while
            // two empty fields count as a match and are sent as they are.
            if (checkFields(confirmPassword, password)) ErrorUtils.checkInternetConnection(() -> changePass(password, pin, email), getContext());});
        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void changePass(String password, String pin, String email) {
        // Each click adds another subscription alongside any still running; onDestroy disposes all
        // of them together, and the CompositeDisposable disposes anything added after that at
        // once.
        disposable.add(Api.getInstance().auth().resetPassSet(new ResetPassRequest(password, email, pin))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // Passing true makes the dialog's OK pop this screen after the success
                    // message.
                    showDialog(getString(R.string.password_successfully_changed), getString(R.string.changed), true);
                    Utils.hideKeyboard(getContext(), getView());
                }, throwable -> {
                    Utils.showAlertDialog(getString(R.string.try_again), ErrorUtils.getErrorMessage(Const.ERROR_RESET_PASSWORD_SET, ErrorUtils.errorParser(throwable).getCode(), getContext()), getContext()).show();
                }));
    }

    /**
     * The comparison is exact and case-sensitive; a mismatch shows its dialog here before
     * returning false.
     */
    private boolean checkFields(String confirmPass, String password) {
        if (!confirmPass.equals(password)) {
            showDialog(getString(R.string.the_new_password_dont_match), getString(R.string.try_again), false);
            return false;
        }
        return true;
    }

    private void initViews(View v) {
        etNewPassword = v.findViewById(R.id.etNewPassword);
        etConfirmPassword = v.findViewById(R.id.etConfirmPassword);
        etPinCode = v.findViewById(R.id.etPinCode);
        btnChangePass = v.findViewById(R.id.btnChangePass);

        setupToolbar(v, getString(R.string.forgot_password));
        // Bolds the first occurrence of the and string inside the subhead. For example, if it
        // starts at index 10 with length 3, characters 10 to 12 are bold. It is bolded only when
        // it is found and does not end the text; otherwise the plain subhead is shown. Either
        // branch writes into the toolbarTitle view after setupToolbar has run.
        String subhead = getString(R.string.forg_text);
        Spannable spannableString = new SpannableString(subhead);
        String sub = getString(R.string.and);
        int start = subhead.indexOf(sub);
        int end = start + sub.length();
        if (start > -1 && end < subhead.length()) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) v.findViewById(R.id.toolbarTitle)).setText(spannableString);
        } else {
            ((TextView) v.findViewById(R.id.toolbarTitle)).setText(subhead);
        }
    }

    /**
     * When popOnOk is true, OK pops this screen. Otherwise OK only dismisses the dialog.
     */
    private void showDialog(String alert, String title, boolean popOnOk) {
        // The title uses the medium font, the message the light font and the OK label the bold
        // font.
        SpannableStringBuilder ssTitle = ErrorUtils.changeFont(title, getContext(), Const.MEDIUM_FONT);
        SpannableStringBuilder ssAlert = ErrorUtils.changeFont(alert, getContext(), Const.LIGHT_FONT);

        new AlertDialog.Builder(getContext())
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), Const.BOLD_FONT), (dialogInterface, i) -> {
                    if (popOnOk) {
                        // ForgotFragment removed itself before adding this screen to the back
                        // stack, so popping here returns to the screen that came before
                        // ForgotFragment.
                        getFragmentManager().popBackStack();
                    } else {
                        dialogInterface.dismiss();
                    }

                })
                .setTitle(ssTitle)
                .setMessage(ssAlert)
                .create()
                .show();
    }
}
