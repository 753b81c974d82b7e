/*
 * Shows the signed-in user's name and email from the app session and lets the user edit the name.
 * Tapping save compares the field with the stored name. An unchanged name just leaves the screen,
 * an emptied name shows an error dialog, and a changed name goes to save. save blocks the screen
 * through MainActivity, sends the update on an io thread and handles the result on the main
 * thread. Success writes the name into the session, notifies updateListener and pops the back
 * stack; failure either offers a retry or goes to handleRetrofitError.
 */
package com.welratec.android.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.user.FullUser
import com.welratec.android.rest.pojo.response.user.Profile
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class MyAccountFragment : BaseRestFragment() {
    /**
     * Called with the new name only after the server has accepted it, and just before the fragment
     * pops itself.
     */
    var updateListener: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_my_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val app = App.getInstance()
        val session = app.session
        val user = session.user

        // A null stored name is shown as an empty field, which the save check below treats as
        // unchanged.
        requireView().findViewById<EditText>(R.id.etName).setText(user.name ?: "")
        requireView().findViewById<EditText>(R.id.etEmail).setText(user.email)

        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Utils.hideKeyboard(context, view)

                        // Only act when the name actually changed
                        if ((user.name != null ||
                                        requireView().findViewById<EditText>(R.id.etName).text.isNotEmpty()) &&
                                requireView().findViewById<EditText>(R.id.etName).text.toString() != user.name) {

                            // Reached only when the field differs from the stored name and the two
                            // are not both empty. A null name with an empty field skips to the pop
                            // below; a stored "Ann" with the field cleared lands here and shows
                            // the error.
                            if (requireView().findViewById<EditText>(R.id.etName).text.isEmpty()) {
                                DialogUtils.infoDialog(context, getString(R.string.edit_profile_error_message),
                                        R.string.edit_profile_error_title)
                            } else {
                                save(requireView().findViewById<EditText>(R.id.etName).text.toString())
                            }

                        } else {
                            // Nothing was edited, so the screen closes without sending a request.
                            fragmentManager?.popBackStack()
                        }
                    }
                }
        )

        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        fragmentManager?.popBackStack()
                    }
                })
    }

    /**
     * The host activity must be a MainActivity, since the progress calls cast to it. The
     * no-connection retry calls this again with the same name, so each retry sends a fresh
     * request.
     */
    fun save(name: String) {
        (activity as MainActivity).showProgressBlocking(true)

        val request = Profile()
        request.name = name

        disposables.add(
                Api.getInstance().user().updateUser(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<FullUser> {
                            override fun accept(user: FullUser) {
                                Log.d(TAG, "save: success")
                                (activity as MainActivity).showProgressBlocking(false)

                                val app = App.getInstance()
                                // The local name is written only after the server confirms it, so
                                // a failed request leaves the session unchanged.
                                val session = App.getInstance().session
                                session.user.name = name
                                app.session = session

                                updateListener?.invoke(name)

                                fragmentManager?.popBackStack()
                            }
                        }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        (activity as MainActivity).showProgressBlocking(false)
                        Log.d(TAG, "save: error ${e.message}")

                        // The match is on the message text that CheckConnectionInterceptor gives
                        // its IOException when there is no network. A throwable whose message is
                        // null shows no dialog at all.
                        e.message?.let {
                            if (it == Const.MESSAGE_NO_CONNECTION) {
                                App.getInstance().showNoConnectionDialog(object : Action {
                                    override fun run() {
                                        save(name)
                                    }
                                }, null, context)
                            } else handleRetrofitError(e)
                        }
                    }

                }))
    }

    /**
     * HTTP errors whose response has no error body end here silently after logging, with no
     * dialog.
     */
    fun handleRetrofitError(error: Throwable) {
        Log.d(TAG, "handleRetrofitError: error ${error}")
        Log.d(TAG, "handleRetrofitError: error ${error.message}")
        Log.d(TAG, "handleRetrofitError: error ${error.javaClass}")

        // A failure without an HTTP response (a timeout, a dropped connection) shows its message.
        // For an HTTP error a dialog appears only when the response has a body; the parsed info
        // text is shown, or a generic error if parsing throws.
        if (error !is HttpException) {
            DialogUtils.infoDialog(context, error.message ?: getString(R.string.error), R.string.edit_profile_error_title)
        } else if (error.response()?.errorBody() != null) {
            try {
                val errorModel = ErrorUtils.errorParser(error)
                DialogUtils.infoDialog(context, errorModel.info, R.string.edit_profile_error_title)
            } catch (e: Exception) {
                DialogUtils.infoDialog(context, getString(R.string.error), R.string.edit_profile_error_title)
                // The logged throwable is the original request error, not the parsing exception
                // that led to the generic message.
                Log.e(TAG, "handleRetrofitError: ", error)
            }
        }
    }
}
