/*
 * Runs the sign-in screen. The login button or the keyboard Done action checks connectivity, then
 * sends the email and password to the auth API on an IO thread. On success it stores the session,
 * registers the device token through the host MainActivity, refreshes that activity, pops itself
 * and calls loginSuccessListener. On failure it shows an alert whose message depends on the status
 * code. The other links open the forgot-password screen in containerTop or stack
 * CreateAccountFragment in containerLogin, and a success there is passed on to this fragment's
 * listener.
 */
package com.welratec.android.auth

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.request.auth.AuthRequest
import com.welratec.android.rest.pojo.response.auth.LogInResponse
import com.welratec.android.utils.Const
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LoginFragment : BaseRestFragment() {

    /**
     * Called after a login succeeds, whether it happened here or in CreateAccountFragment; when it
     * is null, nothing is notified.
     */
    var loginSuccessListener: (() -> Unit)? = null

    companion object
    {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_log_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated: ")


        // Both fields are read when the click happens, so the text sent is whatever was last
        // typed.
        view.findViewById<TextView>(R.id.btnLogIn).setOnClickListener {
            ErrorUtils.checkInternetConnection(Action {
                callLogInApi(view.findViewById<EditText>(R.id.etEmail).text.toString(),
                        view.findViewById<EditText>(R.id.etPassword).text.toString())
            }, context)
        }

        view.findViewById<TextView>(R.id.btnCreateAcc).setOnClickListener {
            goToSignUp()
        }

        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        setupForgotBtn()
        setupSignUpBtn()

        // Returning true only for Done consumes that action; any other IME action returns false
        // and gets the default handling.
        view.findViewById<EditText>(R.id.etPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                ErrorUtils.checkInternetConnection(Action {
                    callLogInApi(view.findViewById<EditText>(R.id.etEmail).text.toString(),
                            view.findViewById<EditText>(R.id.etPassword).text.toString())
                }, context)
                true
            } else {
                false
            }
        }
    }

    override fun onStop() {
        // Hides the keyboard whenever the fragment stops, so it does not stay open over the next
        // screen.
        Utils.hideKeyboard(context, view)
        super.onStop()
    }

    private fun setupForgotBtn(){
        // The view!! calls depend on this helper running from onViewCreated, after the view
        // exists.
        val text = view!!.findViewById<TextView>(R.id.btnForgotPass).text.toString()
        val spannableString = SpannableString(text)

        // The underline covers the whole label, from index 0 to its length.
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view!!.findViewById<TextView>(R.id.btnForgotPass).text = spannableString

        view!!.findViewById<TextView>(R.id.btnForgotPass).setOnClickListener {
            startFragment(ForgotFragment.newInstance())
        }
    }

    private fun setupSignUpBtn(){
        val text = view!!.findViewById<TextView>(R.id.tvLogin).text.toString()
        val spannableString = SpannableString(text)

        val specificText = getString(R.string.text_free)
        // indexOf returns -1 when the phrase is absent, and the start > 0 check then leaves the
        // label plain. For example, with the text "Try free today" and the phrase "free", start is
        // 4 and end is 8, which is less than 14, so characters 4 to 8 are underlined and
        // clickable.
        val start = text.indexOf(specificText)
        val end = start + specificText.length
        if (start > 0 && end < spannableString.length) {
            spannableString.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    goToSignUp()
                    // Rebuilds the label's spans from its current text after the sign-up screen is
                    // opened.
                    setupSignUpBtn()
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A ClickableSpan is drawn in the link colour, so that colour is set here to charcoal
            // grey.
            view!!.findViewById<TextView>(R.id.tvLogin).setLinkTextColor(ContextCompat.getColor(view!!.findViewById<TextView>(R.id.tvLogin).context, R.color.charcoal_grey))
            view!!.findViewById<TextView>(R.id.tvLogin).text = spannableString
            // Without LinkMovementMethod, touches on the TextView never reach the ClickableSpan's
            // onClick.
            view!!.findViewById<TextView>(R.id.tvLogin).movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun goToSignUp(){
        val createAccountFragment = CreateAccountFragment()
        // When account creation succeeds, this fragment pops the back stack and then fires its own
        // listener, so callers get one success event by either route.
        createAccountFragment.loginSuccessListener = {
            fragmentManager?.popBackStack()
            loginSuccessListener?.invoke()
        }
        // The fragment is added on top of this one rather than replacing it, and the back-stack
        // entry makes Back return here.
        addFragment(R.id.containerLogin, createAccountFragment, true)
    }


    private fun startFragment(fragment: Fragment) {
        // Replaces whatever is in containerTop and records the change, so Back restores the
        // previous fragment.
        fragmentManager?.beginTransaction()
                ?.replace(R.id.containerTop, fragment)
                ?.addToBackStack(null)
                ?.commit()
    }

    internal fun callLogInApi(email: String, pass: String) {
        // The subscription is kept in the inherited disposables collection. Results are observed
        // on the main thread because both handlers touch views and dialogs.
        disposables.add(Api.getInstance()
                .auth()
                .login(AuthRequest(email, pass))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { login: LogInResponse ->
                    App.getInstance().setSession(login)
                    val user = login.user
                    val userType = user.type
                    Utils.hideKeyboard(context, view)

                    // Register the device token; the activity keeps the request, since this
                    // screen closes below whether or not the registration succeeds.
                    val host = activity as? MainActivity
                    ErrorUtils.checkInternetConnection(Action {
                        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(OnSuccessListener { instanceIdResult ->
                            val androidDeviceToken = instanceIdResult.token
                            // When the host is not a MainActivity, both host and host?.disposable
                            // are null, so the request falls back to this fragment's disposables.
                            Utils.updateDeviceInfo(host, androidDeviceToken, host?.disposable ?: disposables)
                        })

                    }, context)
                    // Only users whose type equals Const.PSYCHIC get the psychic UI switched on in
                    // the host.
                    if (userType == Const.PSYCHIC) {
                        host?.submitPsychicUi(true, true)
                    }
                    host?.updateUnread()
                    host?.updateVibes()

                    // The back stack is popped before the listener runs, so the listener sees this
                    // screen already being removed.
                    fragmentManager?.popBackStack()
                    loginSuccessListener?.invoke()

                }, Consumer { e: Throwable ->
                    Utils.hideKeyboard(context, view)
                    val title = getString(R.string.try_again)
                    // The parsed status code chooses the login-specific message shown in the
                    // dialog. context!! assumes the fragment is still attached when the error
                    // arrives.
                    val errorBody = ErrorUtils.errorParser(e)
                    val statusCode = errorBody.code
                    Utils.showAlertDialog(title, ErrorUtils.getErrorMessage(Const.ERROR_LOGIN, statusCode, context!!), context).show()
                }))
    }

    private fun addFragment(layoutId: Int, fragment: Fragment, addToBackStack: Boolean) {
        // When fragmentManager is null, the safe calls turn the whole transaction into a no-op.
        val fragmentTransaction = fragmentManager?.beginTransaction()
        if (addToBackStack) {
            fragmentTransaction?.addToBackStack(null)
        }
        fragmentTransaction?.add(layoutId, fragment)?.commit()
    }
}
