/*
 * Builds the profile screen and rewires its header, buttons and blocks depending on whether a
 * session exists and whether its user is a psychic. checkLoginAndChangeUi is the central step:
 * onViewCreated, the login callbacks and logout all call it, and when the fragment is not resumed
 * it parks itself in resumeAction for onResume to replay. For psychics, getPsychicProfile loads
 * the profile and the purchasable items to set the rating and current price, showPriceDialog lets
 * the user pick a new price, and updatePsychic sends it. All three apply the same question-item
 * filter, and priceIndex, a position in that filtered list, is the state they share.
 */
package com.welratec.android.profile

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.google.firebase.iid.FirebaseInstanceId
import com.welratec.android.App
import com.welratec.android.BuildConfig
import com.welratec.android.R
import com.welratec.android.auth.LoginFragment
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.billing.GoPremiumFragment
import com.welratec.android.common.WebViewFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.main.YesNoListFragment
import com.welratec.android.psychic.EditMyDescriptionFragment
import com.welratec.android.psychic.EditMyServicesFragment
import com.welratec.android.psychic.ViewMyEarningsFragment
import com.welratec.android.rest.Api
import com.welratec.android.rest.Messenger
import com.welratec.android.rest.interfaces.UserInterface
import com.welratec.android.rest.pojo.request.user.PsychicRequestBody
import com.welratec.android.rest.pojo.response.common.purchasable_items.PurchasableItemPojo
import com.welratec.android.rest.pojo.response.user.FullUser
import com.welratec.android.tarot.ReadingsListFragment
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : BaseRestFragment() {
    // Position of the current price in the filtered question-item list. It stays 0 until
    // getPsychicProfile finds a match, and within this class it changes only in getPsychicProfile
    // or after a successful update in showPriceDialog.
    var priceIndex = 0
    // Deferred call to checkLoginAndChangeUi, stored while the fragment is not resumed. onResume
    // runs it once and clears it, so later resumes do nothing unless it is set again.
    private var resumeAction :Runnable? = null

    // Created on first access, so context is only needed at that point.
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first so the login-dependent visibility and listeners exist. If the fragment is not
        // yet resumed, the work is stored and done in onResume instead.
        checkLoginAndChangeUi()
        // In the guest and non-psychic branches, checkLoginAndChangeUi replaces this listener. In
        // the psychic branch it is kept, but the container is hidden.
        editBirthContainer.setOnClickListener {
            addFragmentToStack(EditProfileFragment())
        }

        btnSavedReadings.setOnClickListener {
            addFragmentToStack(ReadingsListFragment())
        }

        btnSavedYesNo.setOnClickListener {
            addFragmentToStack(YesNoListFragment())
        }

        btnGoPremium.setOnClickListener {
            val fragment = GoPremiumFragment()
            fragment.subscriptionSuccessListener = {

            }
            addFragmentToStack(fragment)
        }

        btnPrivacy.setOnClickListener {
            val title = getString(R.string.privacy_policy)
            // The replace call strips the api. prefix from the base address, turning the API host
            // into the site host before the page path is appended. The terms button below builds
            // its address the same way.
            val url = "https://api.starlight-app.example/".replace("api.", "") + "privacy"
            addFragmentToStack(WebViewFragment.newInstance(title, url))
        }

        btnTerms.setOnClickListener {
            val title = getString(R.string.terms_of_use)
            val url = "https://api.starlight-app.example/".replace("api.", "") + "terms"
            addFragmentToStack(WebViewFragment.newInstance(title, url))
        }

        // Builds a mailto URI with the subject and body prefilled. The name and email lines are
        // added only when the session supplies them, followed by device and app version details.
        // ACTION_SENDTO targets apps that handle the mailto scheme.
        btnEmail.setOnClickListener {
            val buildNumber = Build.VERSION.INCREMENTAL
            val model = Build.MODEL
            val apiVersion = "API " + Build.VERSION.SDK_INT
            val name = App.getInstance().session?.user?.name
            val email = App.getInstance().session?.user?.email
            // Each line break in the body is written as both a newline and a <br> tag, and this
            // block ends the body.
            val additionalInfo = "$model, $buildNumber, $apiVersion\n<br> v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

            val data = StringBuilder()
            data.append("mailto:${getString(R.string.support_email)}?subject=${getString(R.string.support_subject)}")
            data.append("&body=Dear Starlight Support, \n<br>\n<br>\n<br>\n<br>\n<br>\n<br>Thanks, \n<br>\n<br>")
            if (name != null) {
                data.append("$name\n<br>")
            }
            if (email != null) {
                data.append("$email\n<br>\n<br>")
            }
            data.append(additionalInfo)
            val uri = Uri.parse(data.toString())
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = uri
            startActivity(intent)
        }

        btnMiniReport.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-readings.example/your-psychic-reading?ref=inApp")))
        }
    }

    override fun onResume() {
        super.onResume()
        // The Runnable is the receiver of Kotlin's run, so the inner run() executes the stored
        // action. The field is cleared afterwards so the action fires only once.
        resumeAction?.run {
            run()
            resumeAction = null
        }
    }

    // Sets visibility, texts and click listeners for three cases: no session, a psychic session,
    // and any other session. Each case sets the blocks, stars and listeners it relies on, so
    // calling it again after login or logout re-derives the screen from the current session.
    fun checkLoginAndChangeUi(){
        // Views are touched only while resumed. Otherwise the call is stored and replayed from
        // onResume, and a second deferred call simply replaces the first.
        if (!isResumed){
            resumeAction = Runnable {
                checkLoginAndChangeUi()
            }
            return
        }
        val session = App.getInstance().session
        if (session == null){
            blockUser.visibility = View.VISIBLE
            blockPsychic.visibility = View.GONE
            tvHeaderSubtitle.visibility = View.GONE
            btnChangePassword.visibility = View.GONE
            btnLogout.visibility = View.GONE
            stars.visibility = View.GONE
            tvHeaderTitle.setText(R.string.btn_login_create_account)
            // Local function shared by the header and My Account clicks. After login it requests
            // the Firebase instance id asynchronously to register the device token, then rebuilds
            // this screen. If the user has a positive free-message count it shows the
            // free-messages dialog. A missing session or count is treated as 0, which shows the
            // welcome dialog with the email instead.
            fun logIn(){
                val fragment = LoginFragment.newInstance()
                fragment.loginSuccessListener = {
                    FirebaseInstanceId.getInstance().instanceId
                        .addOnSuccessListener { instanceIdResult ->
                            val newToken = instanceIdResult.token
                            Utils.updateDeviceInfo(activity, newToken, disposables)
                        }

                    checkLoginAndChangeUi()
                    if ((App.getInstance().session?.user?.freeMessages ?: 0) > 0) {
                        DialogUtils.showFreeMessagesDialog(fragmentManager, context)
                    } else {
                        DialogUtils.infoDialog(context, getString(R.string.dialog_message_success_login,
                                App.getInstance().session?.user?.email),
                                R.string.dialog_title_success_login)
                    }
                }
                addFragmentToStack(fragment)
            }
            header.setOnClickListener{
                logIn()
            }
            btnMyAccount.setOnClickListener {
                logIn()
            }
            // Hidden for guests, but it still gets a listener that asks the user to log in first.
            // Confirming opens showLoginScreen, which handles login the same way except for the
            // device token update.
            editBirthContainer.visibility = View.GONE
            editBirthContainer.setOnClickListener {
                DialogUtils.okCancelDialog(context, R.string.need_login_dialog) {
                    if (it){
                        showLoginScreen()
                    }
                }
            }
        } else {
            tvHeaderSubtitle.visibility = View.VISIBLE
            btnChangePassword.visibility = View.VISIBLE
            btnLogout.visibility = View.VISIBLE
            tvHeaderTitle.text = session.user.name
            tvHeaderSubtitle.text = session.user.email
            // Clears the guest login listener, so tapping the header does nothing once a user is
            // signed in.
            header.setOnClickListener(null)
            btnLogout.setOnClickListener {
                performLogout()
            }

            // Replaces the guest listener. The update callback only refreshes the header title
            // with the returned name.
            btnMyAccount.setOnClickListener {
                val fragment = MyAccountFragment()
                fragment.updateListener = { name ->
                    tvHeaderTitle.text = name
                }
                addFragmentToStack(fragment)
            }

            btnChangePassword.setOnClickListener {
                addFragmentToStack(ChangePasswordFragment.newInstance())
            }

            // Psychic sessions get the psychic block. The rating is set to 5 here, and
            // getPsychicProfile overwrites it when its requests succeed.
            if (session.user.type == Const.PSYCHIC) {
                blockPsychic.visibility = View.VISIBLE
                blockUser.visibility = View.GONE
                editBirthContainer.visibility = View.GONE
                stars.visibility = View.VISIBLE
                stars.rating = 5f
                btnMyServices.setOnClickListener {
                    addFragmentToStack(EditMyServicesFragment())
                }
                btnMyDescriptions.setOnClickListener {
                    addFragmentToStack(EditMyDescriptionFragment())
                }
                btnMyEarnings.setOnClickListener {
                    addFragmentToStack(ViewMyEarningsFragment())
                }
                // Runs on every rebuild for a psychic session, so each call fetches the profile
                // and the item list again.
                getPsychicProfile()
            } else {
                blockUser.visibility = View.VISIBLE
                blockPsychic.visibility = View.GONE
                editBirthContainer.visibility = View.VISIBLE
                stars.visibility = View.GONE

                editBirthContainer.setOnClickListener {
                    addFragmentToStack(EditProfileFragment())
                }
            }
        }
    }

    // Performs the same post-login steps as logIn inside checkLoginAndChangeUi, but without
    // registering the device token.
    fun showLoginScreen() {
        val fragment = LoginFragment.newInstance()
        fragment.loginSuccessListener = {
            checkLoginAndChangeUi()
            if ((App.getInstance().session?.user?.freeMessages ?: 0) > 0) {
                DialogUtils.showFreeMessagesDialog(fragmentManager, context)
            } else {
                DialogUtils.infoDialog(context, getString(R.string.dialog_message_success_login,
                        App.getInstance().session?.user?.email),
                        R.string.dialog_title_success_login)
            }
        }
        addFragmentToStack(fragment)
    }
    // Sends the logout request only if checkInternetConnection lets it through. On success it
    // releases Messenger, clears the session and zeroes both badges. It then hands psychics to
    // submitPsychicUi(false, true) and removes the device token. On failure the parsed error
    // message is shown and the session is kept.
    private fun performLogout() {
        ErrorUtils.checkInternetConnection({
            val disposable = Api.getInstance().auth().logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Messenger.release()
                    // This is read before the next line clears the session, because the !! would
                    // throw once the session is null.
                    val isPsychic = App.getInstance().session!!.isPsychic
                    App.getInstance().session = null
                    (activity as? MainActivity)?.updateInAppBadge(0)
                    (activity as? MainActivity)?.updateInAppBadge(0, 3)
                    // A psychic's new pager destroys this screen before the token arrives, so the
                    // removal is kept by the activity.
                    val host = activity as? MainActivity
                    if (isPsychic) (activity as? MainActivity)?.submitPsychicUi(false, true)
                    FirebaseInstanceId.getInstance().instanceId
                            .addOnSuccessListener { instanceIdResult ->
                                val newToken = instanceIdResult.token
                                // The activity's disposable is used when the host is a
                                // MainActivity; otherwise this fragment's disposables are used.
                                Utils.removeToken(host, newToken, host?.disposable ?: disposables)
                            }
                    // Only non-psychics are rebuilt here. With no session, checkLoginAndChangeUi
                    // shows the guest layout.
                    if (!isPsychic) checkLoginAndChangeUi()
                }, { e->
                    val errorModel = ErrorUtils.errorParser(e)
                    DialogUtils.infoDialog(context, errorModel.info, R.string.error)
                })
            disposables.add(disposable)
        }, context)
    }

    fun showPriceDialog(purchasableItemPojo: PurchasableItemPojo){
        // The same storeId filter is used in getPsychicProfile and updatePsychic. priceIndex is a
        // position in this filtered list, so all three must filter and order items identically.
        val data = purchasableItemPojo.data.filter { it.storeId.contains("question") && !it.storeId.contains("tarotfox") }
        // Holds the pending choice while the dialog is open. priceIndex itself only changes after
        // the server accepts the update.
        var chosenIndex = intArrayOf(priceIndex)
        // The checked row starts at priceIndex. Each tap only records the row in chosenIndex, and
        // pressing OK with an unchanged choice closes the dialog without sending a request.
        AlertDialog.Builder(context!!)
            .setSingleChoiceItems(data.map { it.name }.toTypedArray(), priceIndex) { dialog, which ->
                chosenIndex[0] = which
            }
            .setTitle(ErrorUtils.changeFont(getString(R.string.set_question_price_usd), context!!, Const.MEDIUM_FONT))
            .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), context!!, Const.BOLD_FONT)) {dialog, which ->
                if (priceIndex == chosenIndex[0]) return@setPositiveButton
                // The update is sent only if checkInternetConnection lets it through. On success,
                // the price label and priceIndex move to the chosen row. On failure, both stay as
                // they were and a generic error is shown.
                ErrorUtils.checkInternetConnection({
                    updatePsychic(chosenIndex[0], {
                        Utils.showAlertDialog(getString(R.string.question_price_changed),
                                getString(R.string.question_price_changed_successfully), context)
                                .show()
                        // The label comes from the list this dialog filtered, while the id sent
                        // comes from updatePsychic's fresh fetch, so both depend on the same
                        // filter and order.
                        tvPrice.text= data.map { it.name }[chosenIndex[0]]
                        priceIndex = chosenIndex[0]
                    }, {
                        DialogUtils.infoDialog(context, getString(R.string.unknown_error))
                    })
                }, context)
            }
            .create()
            .show()

    }
    // On success, sets a read-only rating from the profile, binds Set Price to a dialog over the
    // fetched items, and derives priceIndex from the profile's stored rate id.
    private fun getPsychicProfile() {
        val userInterface: UserInterface = Api.getInstance().user()
        // zip waits for both the profile and the item list. If either request fails, the error is
        // shown, and the stars and price stay as they were.
        val disposable = Observable.zip(userInterface.psychicProfile,
            Api.getInstance().common().getPurchasableItems(Const.ANDROID, Const.START_OFFSET, Const.LIMIT),
            BiFunction<FullUser, PurchasableItemPojo, Pair<FullUser,PurchasableItemPojo>>{ fullUser, purchasableItemPojo -> return@BiFunction Pair(fullUser,purchasableItemPojo)})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The rating is converted through Double to Float for the rating bar.
                // setIsIndicator stops the user from changing it.
                stars.rating = it.first.profile.rating.toDouble().toFloat()
                stars.setIsIndicator(true)
                // Each success rebinds the button to the latest fetched list, so the dialog always
                // filters the most recent items.
                btnSetPrice.setOnClickListener { _ ->
                    showPriceDialog(it.second)
                }
                val data = it.second.data.filter { it.storeId.contains("question") && !it.storeId.contains("tarotfox") }
                Log.d(TAG, "getPsychicProfile: rate = ${it.first.profile.perMessageRateAndroid}")
                // Maps the stored rate id to its position in the filtered list. For example, ids
                // [11, 12, 13] with rate 12 give priceIndex 1.
                if (data.map { it.id }.contains(it.first.profile.perMessageRateAndroid.toLong())){
                    priceIndex = data.map { it.id }.indexOf(it.first.profile.perMessageRateAndroid.toLong())
                    tvPrice.text = data[priceIndex].name
                } else {
                    // When no filtered item has the stored id, the label falls back to the
                    // six_dollars string and priceIndex to 0, the first filtered item.
                    tvPrice.setText(R.string.six_dollars)
                    priceIndex = 0
                }
            }, {
                DialogUtils.infoDialog(context, getString(R.string.unknown_error))
            })
        disposables.add(disposable)
    }

    // index here is the chosen position, not priceIndex. The item list is fetched again and
    // indexed by it, e.g. position 2 of ids [11, 12, 13] sends "13".
    fun updatePsychic(index : Int, success : ()->Unit, error :()->Unit)  {
        // The items are fetched again instead of reusing the dialog's list. flatMap then sends the
        // chosen item's id as a string, using the session token. An index past the end of the
        // fetched list, or a missing session, throws inside flatMap and reaches the error
        // callback.
        val disposable = Api.getInstance().common().getPurchasableItems(Const.ANDROID, Const.START_OFFSET, Const.LIMIT)
                .flatMap {
                    val data = it.data.filter { it.storeId.contains("question") && !it.storeId.contains("tarotfox") }
                    val body = PsychicRequestBody()
                    body.perMessageRateAndroid = data[index].id.toString()
                    Api.getInstance().user().updatePsychic(App.getInstance().session!!.accessToken, body)}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both callbacks run on the main thread because of observeOn, so callers can
                // update views from them directly.
                success()
            },{
               error()
            })
        disposables.add(disposable)
    }
}
