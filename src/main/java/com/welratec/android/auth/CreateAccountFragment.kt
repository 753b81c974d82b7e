/*
 * Runs account registration: it inflates the signup form and records the gender chosen on a
 * two-tab picker. The create button first passes through an internet-connection check and then
 * calls callRegistrationApi, which compares the password with its confirmation before sending a
 * register request on the io scheduler. A successful registration leads straight into logIn with
 * the same credentials. A successful login stores the session, pops the back stack and fires
 * loginSuccessListener. Every request subscription is held in one CompositeDisposable that is
 * cleared when the fragment is destroyed.
 */
package com.welratec.android.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.request.auth.AuthRequest
import com.welratec.android.rest.pojo.response.auth.LogInResponse
import com.welratec.android.rest.pojo.response.user.User
import com.welratec.android.utils.Const
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import com.welratec.android.views.GenderPicker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CreateAccountFragment : Fragment() {

    /**
     * Holds both registration and login subscriptions so onDestroy can cancel them together;
     * anything added after disposal is disposed immediately by RxJava.
     */
    private val disposable = CompositeDisposable()

    /**
     * Holds a localized lowercase string, not the API value; callRegistrationApi compares it with
     * R.string.male_small, so any other value, null included, is sent as "female".
     */
    private var gender: String? = null

    /**
     * Invoked only after login succeeds, once the session is stored and the back stack has been
     * popped.
     */
    var loginSuccessListener: (() -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupGenderPicker()
        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                fragmentManager?.popBackStack()
            }
        })

        // Assigned after the picker listener is attached, so until a tab is tapped the request
        // sends "female".
        gender = getString(R.string.female_small)
        requireView().findViewById<TextView>(R.id.btnCreateAcc).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The form fields are read only when checkInternetConnection runs the action, so
                // they reflect the text at that moment.
                ErrorUtils.checkInternetConnection(object : Action {
                    override fun run() {
                        callRegistrationApi(
                                requireView().findViewById<EditText>(R.id.etPassword).text.toString(),
                                requireView().findViewById<EditText>(R.id.etEmail).text.toString(),
                                requireView().findViewById<EditText>(R.id.etConfirmPass).text.toString(),
                                requireView().findViewById<EditText>(R.id.etName).text.toString()
                        )
                    }
                }, context)
            }
        })
    }

    override fun onDestroy() {
        // Disposal is tied to onDestroy, so a response arriving after the view is destroyed but
        // before this point still reaches the callbacks with a null view.
        disposable.dispose()
        super.onDestroy()
    }

    private fun setupGenderPicker() {
        requireView().findViewById<GenderPicker>(R.id.genderPicker).setLeftText(getString(R.string.male))
        requireView().findViewById<GenderPicker>(R.id.genderPicker).setRightText(getString(R.string.female))
        requireView().findViewById<GenderPicker>(R.id.genderPicker).setBiTabListener(object : GenderPicker.BiTabListener {
            override fun onTabSelected(position: Int) {
                // Left tab (0) is male, right tab is female
                gender = if (position == 0) getString(R.string.male_small) else getString(R.string.female_small)
            }
        })
    }

    fun callRegistrationApi(pass: String, email: String, confirmPass: String, name: String) {
        // Exact string comparison made before any network call; mismatched fields never reach the
        // server.
        if (confirmPass == pass) {
            disposable.add(Api.getInstance().auth().register(AuthRequest(
                    pass, email,
                    if (getString(R.string.male_small) == gender) "male" else "female", name
            ))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<User> {
                        // Registration success does not open a session itself; logIn is called
                        // with the same pass and email, either directly or from the connection
                        // dialog's consumer when the network check fails.
                        override fun accept(user: User?) {
                            Utils.hideKeyboard(context, view)
                            // With no attached context the callback throws inside the subscriber
                            // instead of silently skipping the login.
                            if (context == null) throw NullPointerException() else {
                                if (Utils.checkNetworkConnection(context!!)) logIn(pass, email)
                                else {
                                    ErrorUtils.showErrorConnectionDialog(context, object : androidx.core.util.Consumer<AlertDialog> {
                                        override fun accept(dialog: AlertDialog?) {
                                            logIn(pass, email)
                                        }
                                    })
                                }
                            }
                        }
                    }, object : Consumer<Throwable> {
                        override fun accept(e: Throwable?) {
                            Utils.hideKeyboard(context, view)
                            val title = getString(R.string.try_again)
                            // The server's error code is extracted from the throwable and mapped
                            // to a localized message under ERROR_REGISTRATION.
                            val code = ErrorUtils.errorParser(e).code
                            if (context == null) throw NullPointerException() else {
                                // The dialog text is looked up from the ERROR_REGISTRATION group
                                // using the server code parsed above.
                                Utils.showAlertDialog(
                                        title,
                                        ErrorUtils.getErrorMessage(Const.ERROR_REGISTRATION, code, context!!), context
                                ).show()
                            }
                        }
                    })
            )
        } else {
            // Password and confirmation differ
            val title = getString(R.string.try_again)
            // The mismatch path reuses the same lookup as server errors, passing the fixed code
            // "9" under ERROR_REGISTRATION.
            if (context == null) throw NullPointerException() else {
                Utils.showAlertDialog(
                        title,
                        ErrorUtils.getErrorMessage(Const.ERROR_REGISTRATION, "9", context!!), context
                ).show()
            }
        }
    }

    fun logIn(pass: String, email: String) {
        // Unlike register, the login request is built from only email and pass; on success it
        // chains into the session and navigation steps below.
        disposable.add(Api.getInstance().auth().login(AuthRequest(email, pass))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<LogInResponse> {
                    override fun accept(response: LogInResponse) {
                        // The session is saved before navigation so code run by
                        // loginSuccessListener already sees the logged-in state.
                        App.getInstance().setSession(response)
                        Utils.hideKeyboard(context, view)
                        fragmentManager?.popBackStack()
                        loginSuccessListener?.invoke()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable?) {
                        // Login failures show only a toast with the throwable's message; the user
                        // stays on this screen and nothing retries.
                        Toast.makeText(context, "error = " + e!!.message, Toast.LENGTH_LONG).show()
                    }
                }))
    }
}
