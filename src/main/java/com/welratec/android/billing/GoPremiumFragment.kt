/*
 * Shows the premium subscription screen and keeps it in step with the billing state. A
 * BillingManager is created in onStart with this fragment as its listener, and released in onStop.
 * A blocking progress indicator stays up until onBillingClientSetupFinished reports back. That
 * callback and onPurchasesUpdated both drive setSubscribed and record the outcome in shared
 * preferences.
 */
package com.welratec.android.billing

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welratec.android.BuildConfig
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.common.WebViewFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.utils.DialogUtils

import org.json.JSONObject

/**
 * Purchase the premium subscription
 */
class GoPremiumFragment : BaseRestFragment(), BillingManager.BillingUpdatesListener {

    /**
     * Called only after a purchase reports response code 0, once the preference and button are
     * updated but before the success dialog.
     */
    var subscriptionSuccessListener: (() -> Unit)? = null

    lateinit var billingManager: BillingManager
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_go_premium, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // web pages live on the site host, not on the api host
        val privacyPolicy = "https://api.appservice.example/".replace("api.", "") + "privacy"
        // replace drops every occurrence of "api." in the base before the page path is appended,
        // so both URLs share one host.
        val tosUrl = "https://api.appservice.example/".replace("api.", "") + "terms"

        setupUnderlineButton(requireView().findViewById(R.id.btnPrivacy)) {
            addFragmentToStack(WebViewFragment.newInstance(getString(R.string.privacy_policy), privacyPolicy))
        }

        setupUnderlineButton(requireView().findViewById(R.id.btnTerms)) {
            addFragmentToStack(WebViewFragment.newInstance(getString(R.string.terms_of_use), tosUrl))
        }

        // The ads preference defaults to true, so without it the screen starts in the buy state
        // until billing setup reports.
        setSubscribed(!preferences.getBoolean("PREF_SHOW_ADS", true))
    }

    override fun onStart() {
        super.onStart()

        // A still-connected manager from an earlier start is released before it is replaced.
        if (::billingManager.isInitialized && billingManager.mIsServiceConnected) {
            billingManager.release()
        }

        // initialize billing manager
        billingManager = BillingManager(activity, this)

        (activity as? MainActivity)?.showProgressBlocking(true)
    }

    override fun onStop() {
        if (billingManager.mIsServiceConnected) {
            billingManager.release()
        }

        super.onStop()
    }

    /**
     * Also hides the blocking progress here, in case setup never finished before the fragment went
     * away.
     */
    override fun onDestroy() {
        (activity as? MainActivity)?.showProgressBlocking(false)

        super.onDestroy()
    }

    override fun onBillingClientSetupFinished(manager: BillingManager, response: Int) {
        (activity as? MainActivity)?.showProgressBlocking(false)

        val subscribed = billingManager.isSubscriptionValid()
        // Either source is enough: ads already turned off, or a valid subscription from billing.
        setSubscribed(!preferences.getBoolean("PREF_SHOW_ADS", true) || subscribed)

        // Stores only the billing answer, not the combined value shown, so false can be saved
        // while the screen shows subscribed.
        preferences.edit().putBoolean(PREF_USER_SUBSCRIBED, subscribed).apply()
    }

    override fun onPurchasesUpdated(responseCode: Int, receipt: JSONObject?, skyId: String?) {
        Log.d(TAG, "onPurchasesUpdated: $responseCode $skyId")
        // Returns before touching preferences, views or dialogs once the fragment is detached.
        if (isDetached) {
            Log.d(TAG, "onPurchasesUpdated: detach")
            return
        }

        // response codes -1 and 2 ask the user to sign in to Google
        if (responseCode == 2 || responseCode == -1) {
            DialogUtils.showNotAuthorizedInGoogleDialog(context)

        } else if (responseCode == 0) {
            // subscribed
            preferences.edit().putBoolean(PREF_USER_SUBSCRIBED, true).apply()
            setSubscribed(true)

            subscriptionSuccessListener?.invoke()

            DialogUtils.infoDialog(context, getString(R.string.dialog_message_success_subscription),
                    R.string.dialog_title_success_subscription)

        } else {
            DialogUtils.infoDialog(context, getString(R.string.dialog_message_failed_subscription),
                    R.string.dialog_title_failed_subscription)
        }
    }

    /**
     * Rewrites both labels and the click handler on every call, so the button follows the latest
     * state. The view must exist, since requireView throws otherwise.
     */
    private fun setSubscribed(subscribed: Boolean) {
        if (subscribed) {
            requireView().findViewById<TextView>(R.id.btnBuy).setText(R.string.manage_subscription)
            requireView().findViewById<TextView>(R.id.tvSubButton).setText(R.string.you_are_subscribed)
            requireView().findViewById<TextView>(R.id.btnBuy).setOnClickListener {
                // Opens the store's subscriptions page for this SKU and the app's package id
                // instead of buying again.
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=${BillingManager.SKY_SUBSCRIPTION_6}&package=${BuildConfig.APPLICATION_ID}"))
                startActivity(intent)
            }
        } else {
            requireView().findViewById<TextView>(R.id.btnBuy).setText(R.string.btn_buy_subscription)
            requireView().findViewById<TextView>(R.id.tvSubButton).setText(R.string.go_premium_sub_button)
            requireView().findViewById<TextView>(R.id.btnBuy).setOnClickListener {
                billingManager.subscribe()
            }
        }
    }

    private fun setupUnderlineButton(btn: TextView, click: () -> Unit) {
        val spannableString = SpannableString(btn.text)
        // Underlines the whole current text, from 0 to its length, so the label must already be
        // set when this runs.
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        btn.text = spannableString

        btn.setOnClickListener {
            click()
        }
    }

    companion object {
        const val PREF_USER_SUBSCRIBED = "PREF_USER_SUBSCRIBED"
    }
}
