/*
 * Edits one text field of a psychic profile. A subclass binds etDescription and counter, calls
 * getProfile so setInfo can fill them, calls checkLength to keep the character counter live, and
 * sends the edited text with updateProfile. Both network calls run on the io scheduler and deliver
 * on the main thread. They are held in one CompositeDisposable that is created in onCreate and
 * disposed in onDestroy. A successful save shows a confirmation dialog whose OK button closes the
 * screen, while a failed save only shows an error dialog and leaves the text in place.
 */
package com.welratec.android.psychic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.request.user.PsychicRequestBody;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.DialogUtils;
import com.welratec.android.utils.ErrorUtils;
import com.welratec.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseEditFragment extends BaseToolbarFragment {

    /**
     * Set by the subclass in onCreateView before checkLength or getProfile runs; the watcher and
     * setInfo both read it.
     */
    protected EditText etDescription;
    protected CompositeDisposable disposable;
    /**
     * Shows the current length of etDescription against a fixed 1000.
     */
    protected TextView counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so one container serves the fragment's
        // whole life, including views rebuilt from the back stack.
        disposable = new CompositeDisposable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.hideKeyboard(getContext(), getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still in flight, so its callbacks, which use getContext and the
        // fragment manager, do not run on a destroyed fragment.
        disposable.dispose();
        disposable.clear();
    }

    /**
     * Needs etDescription and counter already set, and each call adds one more watcher. The count
     * is only shown, not enforced: 42 characters display as 42/1000, and 1200 as 1200/1000.
     */
    protected void checkLength() {
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                counter.setText(String.format("%s/1000", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Receives the profile from getProfile on the main thread; the subclass copies its own field
     * into etDescription.
     */
    protected abstract void setInfo(FullUser user);

    /**
     * Sends body with the session's access token. On success, OK dismisses the dialog and pops
     * this fragment, returning to the previous screen; on error the editor stays open with its
     * text.
     */
    protected void updateProfile(PsychicRequestBody body) {
        disposable.add(Api.getInstance().user().updatePsychic(App.getInstance().getSession().getAccessToken(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(ErrorUtils.changeFont(getString(R.string.changed_saved), getContext(), Const.MEDIUM_FONT))
                                    .setMessage(ErrorUtils.changeFont(getString(R.string.changes_saved_successfully), getContext(),Const.LIGHT_FONT))
                                    .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(),Const.BOLD_FONT), (dialog, which) -> {
                                        dialog.dismiss();
                                        getFragmentManager().popBackStack();
                                    })
                                    .create()
                                    .show();
                        },
                        error -> DialogUtils.INSTANCE.infoDialog(getContext(), getString(R.string.unknown_error), R.string.error)
                ));
    }

    protected void getProfile() {
        disposable.add(Api.getInstance().user().getPsychicProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            setInfo(response);
                        },
                        error -> {
                            // Saving the empty editor would blank the stored text, so it closes.
                            DialogUtils.INSTANCE.infoDialog(getContext(), getString(R.string.unknown_error), R.string.error);
                            getFragmentManager().popBackStack();
                        }));
    }
}
