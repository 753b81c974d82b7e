/*
 * Shows a list of purchasable vibes loaded from the API, starts an in-app purchase when one is
 * tapped, and sends the resulting receipt to the server. After the view is created, getData fills
 * the list through initList. A tap sets selectedVibe and either asks the user to log in or calls
 * buyProduct. BillingManager then reports back through onPurchasesUpdated, which on response 0
 * calls requestVibe, and requestVibe consumes the product once the server accepts it. The billing
 * manager exists only between onStart and onStop, and every async step shares one progress counter
 * through smartProgress.
 */
package com.welratec.android.vibes

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.billing.BillingManager
import com.welratec.android.main.MainActivity
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.request.VibeRequest
import com.welratec.android.rest.pojo.response.vibe.VibeResponseModel
import com.welratec.android.auth.LoginFragment
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.FirebaseUtils
import com.welratec.android.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_vibes.*

import org.json.JSONObject

class VibesListFragment : BaseRestFragment(), BillingManager.BillingUpdatesListener {
    /**
     * Null before onStart and after onStop; calls through ?. such as buyProduct and
     * consumeLastProduct do nothing while it is null.
     */
    var billingManager: BillingManager? = null
    /**
     * Set when startPlayVibes runs while the fragment is not resumed; onResume checks it and runs
     * the start again.
     */
    private var playVibesPending = false

    /**
     * Last tapped list item; requestVibe builds its request from it and does nothing while it is
     * null.
     */
    var selectedVibe: VibeResponseModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vibes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs each time the view is created, so a recreated view loads the list again.
        getData()

        btnActivate.setOnClickListener {
            startPlayVibes()
        }
    }

    override fun onStart() {
        super.onStart()
        // Releases a connected manager left from an earlier start before replacing it, so two
        // connections are never open at once.
        if (billingManager != null && billingManager!!.mIsServiceConnected) {
            billingManager!!.release()
        }
        billingManager = BillingManager(activity, this)
        // Paired with the smartProgress(false) in onBillingClientSetupFinished; the blocking
        // progress stays up until billing setup reports back.
        smartProgress(true)
    }

    override fun onResume() {
        super.onResume()
        if (playVibesPending) {
            startPlayVibes()
        }

        // The button count is read again on every resume, so it follows the vibe manager and
        // session state after other screens close.
        refreshVibesCount()
    }

    override fun onStop() {
        if (billingManager != null) {
            // Release is called only while connected, but the reference is cleared either way.
            if (billingManager!!.mIsServiceConnected) billingManager!!.release()
            billingManager = null
        }

        super.onStop()
    }

    override fun onBillingClientSetupFinished(manager: BillingManager, response: Int) {
        // The response code is ignored, so a failed setup still ends the progress started in
        // onStart.
        smartProgress(false)
    }

    override fun onPurchasesUpdated(responseCode: Int, receipt: JSONObject?, skyId: String?) {
        Log.d(TAG, "receipt = $receipt")
        Log.d(TAG, "responseCode = $responseCode")
        Log.d(TAG, "onPurchasesUpdated: backStackEntryCount ${fragmentManager?.backStackEntryCount}")
        fragmentManager?.fragments?.forEach {
            Log.d(TAG, "onPurchasesUpdated: fragment ${it.javaClass}")
        }
        // Results are handled only when the fragment is attached and the back stack is empty.
        // While the player or login screen added with addToBackStack is on top, purchase results
        // are only logged.
        if (isDetached) {
            Log.d(TAG, "detached !!!")
        } else if ((fragmentManager?.backStackEntryCount ?: 0) < 1) {
            Log.d(TAG, "onPurchasesUpdated: BillingManager.SKY_SUBSCRIPTION_10 != skyId " + skyId)
            // -1 and 2 show a sign-in dialog, 0 sends the receipt, 1 reports a cancel, and 3 to 8
            // report an error. Any other code is only logged.
            when (responseCode) {
                -1, 2 -> {
                    Utils.showNotAuthorizedInGoogleDialog(
                        getString(R.string.sign_in),
                        getString(R.string.please_sign_into_your_google_account_to_purchase_universal), context
                    )
                }
                0 -> {
                    Log.d(TAG, "status billing = " + billingManager?.mIsServiceConnected)
                    requestVibe(receipt.toString())
                    FirebaseUtils.logSimpleEvent(context, "in_app_purchase_INTERNAL_TEST")
                }
                1 -> {
                    Log.d(TAG, "isAdded = $isAdded")
                    Utils.showAlertDialog(
                        getString(R.string.purshase_canceled),
                        getString(R.string.purchase_was_canceled_vibe), context
                    ).show()
                    FirebaseUtils.logSimpleEvent(context, "question_purchase_cancelled")
                }
                3, 4, 5, 6, 7, 8 -> {
                    Utils.showAlertDialog(
                        getString(R.string.purchase_status),
                        getString(R.string.there_was_a_purchase_error_vibe), context
                    ).show()
                    FirebaseUtils.logSimpleEvent(context, "question_purchase_error")
                }
            }
        }
    }

    fun refreshVibesCount() {
        // Does nothing unless the fragment is resumed and not being removed.
        if(!isResumed || isRemoving) return

        val vibesCount = App.getInstance().vibeManager.getVibesCount()
        // With a count of 3 and a session, the button becomes visible with the count formatted
        // into its text. A count of 0 or no session hides it.
        btnActivate.visibility = if (vibesCount > 0 && App.getInstance().session != null) {
            btnActivate.text = getString(R.string.btn_activate_format, vibesCount)
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun startPlayVibes() {
        // Without a session, any deferred start is dropped rather than kept for later.
        if (App.getInstance().session == null) {
            playVibesPending = false
            return
        }

        // Defer until the fragment is resumed again
        if(!isResumed || isRemoving) {
            playVibesPending = true
            return
        }

        playVibesPending = false
        // The player is added through the activity's fragment manager, so it sits in the activity
        // container above this fragment.
        val fragmentManager = activity?.supportFragmentManager ?: return

        // Removes a shown notification fragment before the player opens.
        val oldNotification = fragmentManager.findFragmentByTag(VibeNotificationFragment.FRAGMENT_TAG)
        if (oldNotification!=null) {
            fragmentManager.beginTransaction().remove(oldNotification).commit()
        }

        val playVibeFragment = PlayVibeFragment()
        // Updates the activate button when the player closes.
        playVibeFragment.closeListener = {
            refreshVibesCount()
        }
        // This back stack entry makes onPurchasesUpdated skip purchase results while the player is
        // open.
        fragmentManager.beginTransaction().add(R.id.containerTop, playVibeFragment)
            .addToBackStack(null).commit()
    }

    internal fun getData() {
        smartProgress(true)
        // The request runs on the io scheduler and delivers on the main thread. The subscription
        // is kept in disposables.
        disposables.add(Api.getInstance()
            .vibes()
            .listOfVibes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                smartProgress(false)
                initList(it)
                Log.d(TAG, "getData: s")
            },
                {
                    Log.d(TAG, "getData: e")
                    it.printStackTrace()
                    smartProgress(false)
                    // Only the no-connection message gets a retry dialog that calls getData again.
                    // Any other error is only logged and the list stays unset.
                    if (it.message != null) {
                        when (it.message) {
                            Const.MESSAGE_NO_CONNECTION -> {
                                App.getInstance().showNoConnectionDialog(Action { getData() }, null, context)
                            }
                        }
                    }
                })
        )
    }

    internal fun requestVibe(receipt: String) {
        Log.d(TAG, "requestVibe: ")
        // Returns before showing progress, so the progress counter stays balanced when no vibe is
        // selected.
        val vibe = selectedVibe ?: return

        smartProgress(true)
        disposables.add(
            Api.getInstance()
                .vibes()
                .requestVibe(VibeRequest(vibe.id, vibe.itemAndroid?.id, receipt))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG, "requestVibe: s")
                    smartProgress(false)

                    val msg = getString(R.string.dialog_content_format_vibe_purchased)
                    DialogUtils.infoDialog(context, msg, R.string.dialog_title_vibe_purchased)

                    Utils.loadVideo(context, it.vibe?.getVideoPath(context), it.vibe?.getVideoUrl(context), null)

                    // The product is consumed only after the server accepts the receipt; on an
                    // error it stays unconsumed.
                    billingManager?.consumeLastProduct()
                },
                    {
                        Log.d(TAG, "requestVibe: e")
                        smartProgress(false)
                        when (it.message) {
                            // The retry sends the same receipt again.
                            Const.MESSAGE_NO_CONNECTION ->
                                App.getInstance().showNoConnectionDialog(
                                    Action {
                                        requestVibe(receipt)
                                    }, null, context
                                )

                            else -> it.message?.let { message ->
                                DialogUtils.infoDialog(context, message, R.string.error)
                            }
                        }
                    })
        )
    }

    private fun initList(data: List<VibeResponseModel>) {
        // Each load installs a new layout manager and adapter instead of updating the old adapter.
        rvItems.layoutManager = LinearLayoutManager(context)
        rvItems.adapter = Adapter(data) {
            selectedVibe = it
            // Without a session the user is asked to log in. The tapped vibe stays in
            // selectedVibe, but the purchase does not restart after login.
            if (App.getInstance().session == null) {
                DialogUtils.okCancelDialog(
                    context,
                    R.string.need_login_dialog,
                    R.string.dialog_title_account_required
                ) {
                    // The callback receives whether the user confirmed; a cancel or a missing
                    // fragment manager ends it here.
                    if (!it) return@okCancelDialog
                    val fm = fragmentManager ?: return@okCancelDialog
                    fm.beginTransaction()
                        ?.add(
                            R.id.containerTop,
                            LoginFragment.newInstance().apply {
                                loginSuccessListener = {
                                    DialogUtils.infoDialog(
                                        context,
                                        getString(
                                            R.string.dialog_message_success_login,
                                            App.getInstance().session?.user?.email
                                        ),
                                        R.string.dialog_title_success_login
                                    )
                                }
                            }
                        )?.addToBackStack(null)?.commit()
                }
            } else {
                // With a session, the purchase starts only after the connection check runs the
                // action. The same product id is bought whichever item was tapped.
                ErrorUtils.checkInternetConnection(
                    Action {
                        billingManager?.buyProduct("com.welratec.android.vibe")
                    }, context
                )
            }
        }
    }

    private var progressCounter = 0

    // Counts pending operations; the blocking progress is shown for the first and hidden after the last
    @Synchronized
    internal fun smartProgress(show: Boolean) {
        Log.d(TAG, "smartProgress: show $show progressCounter $progressCounter")
        // Example: onStart and getData both show, so the counter goes 0 to 1 (progress shown) and
        // then 1 to 2. The first hide only drops it to 1, and the second hide at 1 hides the
        // progress and leaves 0. An extra hide at 0 changes nothing.
        if (show && progressCounter == 0) {
            (activity as? MainActivity)?.showProgressBlocking(true)
        } else if (!show && progressCounter == 1) {
            (activity as? MainActivity)?.showProgressBlocking(false)
        }
        if (show)
            progressCounter++
        else if (progressCounter > 0)
            progressCounter--
    }

    /**
     * Binds each VibeResponseModel to an item_vibe row and passes the tapped model to listener.
     */
    inner class Adapter(var list: List<VibeResponseModel>, val listener: (VibeResponseModel) -> Unit) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vibe, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reads the item at the holder's current adapter position.
            val item = list[holder.adapterPosition]
            holder.tvTitle.text = item.name

            // Loads the category image with a cross-fade into the row's background.
            Glide.with(holder.itemView.context)
                .load(item.getCatImage(holder.itemView.context))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.ivBg)
            holder.tvDescription.text = item.description
            // The price label shows the Android item's name, or empty text when itemAndroid is
            // null.
            holder.tvPrice.text = item.itemAndroid?.name
            // The click listener is set again on every bind, so a recycled row reports the item it
            // now shows.
            holder.itemView.setOnClickListener {
                listener(item)
            }
        }

        /**
         * Looks up the row's views once per created holder, so binds reuse them.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val tvDescription: TextView = view.findViewById(R.id.tvDescription)
            val tvPrice: TextView = view.findViewById(R.id.tvPrice)
            val ivBg: ImageView = view.findViewById(R.id.ivBg)
        }
    }
}
