/*
 * Runs the yes/no question screen, from typing a question to showing a saved reading. With no
 * saved response in the arguments, typing enables Continue. Continue shows an interstitial, then
 * requestData fetches an answer. animateToScene2 flips the card, and its Continue leads to
 * animateToScene3, which swaps in the full result scene with Save and Ask Again. A saved response
 * skips straight to that scene with both buttons hidden. The shared handler and the keyboard
 * layout listener are cleaned up in onDestroy and onDestroyView, so delayed requests and margin
 * callbacks stop with the fragment.
 */
package com.welratec.android.main

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Scene
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.db.DbHelper
import com.welratec.android.model.TarotCardModel
import com.welratec.android.model.YesNoResponse
import com.welratec.android.rest.Api
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.TarotUtils
import com.welratec.android.utils.Utils
import com.welratec.android.utils.listeners.KeyboardListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_yes_no.*

class YesNoFragment : BaseRestFragment() {

    // Bundle keys for the two arguments read back in onViewCreated.
    companion object {
        private val ARG_QUESTION = "ARG_QUESTION"
        private val ARG_RESPONSE = "ARG_RESPONSE"

        /**
         * @param question question to prefill
         * @param response if not null it shows saved data
         * */
        @JvmStatic
        fun newInstance(question: String?, response: YesNoResponse? = null): YesNoFragment {
            // A non-null response makes onViewCreated open in read-only saved mode; a null one
            // gives the empty input mode with the question prefilled.
            return YesNoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_QUESTION, question)
                    putSerializable(ARG_RESPONSE, response)
                }
            }
        }
    }

    // Lazy, so the fragment's context is read on first use, after attachment, not at construction.
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    // Delayed requests are posted here so onDestroy can drop them all at once.
    internal val handler: Handler by lazy { Handler() }
    private var keyboardListener: KeyboardListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_yes_no, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: ")

        val question = arguments?.getString(ARG_QUESTION)
        val response = arguments?.getSerializable(ARG_RESPONSE) as? YesNoResponse

        if (arguments != null && response != null) {
            prepareSavedUi(response)
        } else {

            enableButton(false)

            // Enables Continue and hides the hint whenever the field has text, and reverses both
            // when it is cleared.
            etQuestion.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    tvHintQuestion.visibility = when {
                        s.isNotEmpty() -> {
                            enableButton(true)
                            View.GONE
                        }
                        else -> {
                            enableButton(false)
                            View.VISIBLE
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable?) {}

            })

            // setText runs the watcher above, so a prefilled question enables Continue at once.
            etQuestion.setText(question)
            if (question != null) {
                tvHintQuestion.visibility = View.GONE
            }
        }

        btnClose.setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // Resize mode lets the layout shrink when the keyboard opens; onDestroyView puts back pan
        // mode.
        activity?.let {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // The listener goes on the activity's containerTop view, and onDestroyView removes it from
        // that same view.
        activity?.findViewById<View>(R.id.containerTop)?.apply {
            keyboardListener = KeyboardListener(activity!!) { opened ->
                with(btnContinue) {
                    (layoutParams as ViewGroup.MarginLayoutParams).let {
                        // The bottom margin is 5dp while the keyboard is open and 70dp otherwise,
                        // in pixels; at density 2.0 that is 10px or 140px.
                        val margins = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (opened) 5f else 70f, this@YesNoFragment.resources.displayMetrics).toInt()
                        it.setMargins(it.leftMargin, it.topMargin, it.rightMargin, margins)
                        layoutParams = it
                    }
                }
            }
            viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
        }
    }

    override fun onDestroyView() {
        // Hides the keyboard while the view still exists, then restores pan mode and detaches the
        // layout listener added in onViewCreated.
        Utils.hideKeyboard(context, view)
        activity?.let {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            it.findViewById<View>(R.id.containerTop)?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        (activity as? MainActivity)?.showProgressBlocking(false)
        // Passing null removes every pending post, so a requestData delayed by the Continue click
        // never runs after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Copies the typed question into the static label and hides the input. Continue stays locked
    // until the card flip reports back.
    private fun animateToScene2(response: YesNoResponse) {

        tvQuestion.text = etQuestion.text
        etQuestion.visibility = View.GONE
        tvSubtitle.visibility = View.GONE

        btnContinue.apply {
            setText(R.string.btn_get_reading)
            setOnClickListener(null)
            isEnabled = false
            alpha = 0.55f
        }

        // Animates the layout change caused by making scene2 visible.
        TransitionManager.beginDelayedTransition(view as ViewGroup)
        scene2.visibility = View.VISIBLE

        tvAnswer.text = response.answer
        tvCardName.text = response.tarotCard.name
        // The callback ignores its flag, so both calls unlock Continue and point it at the final
        // scene.
        ivCard.flipAnimation(response.tarotCard) {
            // called when the card flip starts and when it ends
            btnContinue.apply {
                isEnabled = true
                alpha = 1f
                setOnClickListener {
                    animateToScene3(response)
                }
            }
        }
    }

    // Builds the final scene from a separate layout. It copies the current card drawable, rotation
    // and texts into it, then swaps it into rootScene with a transition.
    internal fun animateToScene3(response: YesNoResponse) {

        val sceneView = View.inflate(context, R.layout.scene_yes_no_3, null)
        val question = tvQuestion.text.toString()

        sceneView.apply {
            findViewById<ImageView>(R.id.ivCard).apply {
                setImageDrawable(ivCard.drawable)
                rotation = response.tarotCard.rotation
            }
            findViewById<TextView>(R.id.tvQuestion).text = question
            findViewById<TextView>(R.id.tvAnswer).text = response.answer
            findViewById<TextView>(R.id.tvCardName).text = response.tarotCard.name
            findViewById<TextView>(R.id.tvSubtitle).text = response.smallText
            findViewById<TextView>(R.id.tvDescription).text = response.description
        }

        val scene = Scene(rootScene, sceneView)

        val transitionSet = TransitionSet()

        transitionSet.addTransition(ChangeBounds())
        // Sequential ordering runs the bounds change first and then fades in the description and
        // centered block, each for 500 ms.
        transitionSet.addTransition(Fade().addTarget(sceneView.findViewById<View>(R.id.tvDescription)).addTarget(sceneView.findViewById<View>(R.id.clCentered)))
        transitionSet.ordering = TransitionSet.ORDERING_SEQUENTIAL
        transitionSet.duration = 500

        // The enter action wires Save and Ask Again only once the new scene's views are in place.
        scene.setEnterAction {
            btnSave.setOnClickListener {

                // The button switches to the saved state before the count check, so a second tap
                // cannot save twice.
                btnSave.apply {
                    background = null
                    setTextColor(ContextCompat.getColor(context, R.color.charcoal_grey))
                    setOnClickListener(null)
                    setText(R.string.saved)
                }

                DbHelper.getSavedYesNoCount {
                    // Past 100 saved answers, a user who still gets ads sees the premium dialog
                    // and nothing is stored.
                    if (it >= 100 && (activity as MainActivity).needShowAds()) { // max yes_no saved count
                        DialogUtils.goPremiumDialog(
                                context,
                                getString(R.string.dialog_message_max_readings),
                                R.string.dialog_title_max_readings
                        )
                    } else {
                        DialogUtils.infoDialog(
                                context,
                                getString(R.string.dialog_message_save_yes_no_answer),
                                R.string.dialog_title_save_yes_no_answer
                        )

                        // The question and current time are stamped onto the response before it
                        // goes to the database.
                        response.apply {
                            this.question = question
                            date = System.currentTimeMillis()
                        }

                        DbHelper.saveQuestion(response)
                    }
                }
            }

            btnAskAgain.setOnClickListener {
                askAgain(question)
            }
        }

        TransitionManager.go(scene, transitionSet)
    }

    internal fun askAgain(question: String) {
        // When allowed, the current screen is popped and a new instance with no arguments is
        // pushed, which opens in the empty input mode.
        if ((activity as MainActivity).isYesNoAllowed()) {
            fragmentManager?.apply {

                popBackStack()

                beginTransaction()
                        .replace(R.id.containerTop, YesNoFragment())
                        .addToBackStack(null)
                        .commit()
            }
        } else {
            DialogUtils.goPremiumDialog(
                    context,
                    getString(R.string.dialog_message_max_yes_no),
                    R.string.dialog_title_max_yes_no
            )
        }
    }

    // Shows a stored reading: it jumps straight to the final scene and hides the buttons that only
    // make sense for a new answer.
    private fun prepareSavedUi(data: YesNoResponse) {

        tvQuestion.text = data.question
        enableButton(true)
        animateToScene3(data)
        btnSave.visibility = View.GONE
        btnAskAgain.visibility = View.GONE

        val mScaleRateW = 0.43f
        // The card is 43% of the screen width; on a 1080px screen that is 464px.
        val cardWidth = (resources.displayMetrics.widthPixels * mScaleRateW).toInt()
        TarotUtils.getCardBitmapsByNames(ivCard.context, arrayOf(data.tarotCard.nameEnglish), cardWidth) { bitmaps ->
            view?.let {
                it.findViewById<ImageView>(R.id.ivCard)?.let { iv ->
                    iv.setImageBitmap(bitmaps[0])
                    iv.rotation = data.tarotCard.rotation
                }
            }
        }
    }

    private fun enableButton(enable: Boolean) {
        if (enable) {
            btnContinue.apply {
                // On click the keyboard is hidden and the interstitial shown. Its callback waits
                // 700 ms through the handler before fetching, so onDestroy can cancel that
                // request.
                setOnClickListener {
                    Utils.hideKeyboard(this@YesNoFragment.context, view)
                    Log.d(TAG, "enableButton: btnContinue click")
                    (activity as? MainActivity)?.showInterstitialAd(true) {
                        Log.d(TAG, "enableButton: showInterstitialAd")
                        handler.postDelayed({ requestData() }, 700)
                    }
                }
                isEnabled = true
                alpha = 1f
            }
        } else {
            btnContinue.apply {
                setOnClickListener(null)
                isEnabled = false
                alpha = 0.55f
            }
        }
    }

    // Flips the card: it turns edge-on to 90°, swaps in the real face with its rotation, jumps to
    // -90° and turns back to 0°. The callback gets true at the swap and false when the flip ends.
    private fun ImageView.flipAnimation(card: TarotCardModel, callback: ((startAnim: Boolean) -> Unit)? = null) {
        // post waits until layout, so measuredWidth is the real width used to size the bitmap.
        post {
            TarotUtils.getCardBitmapsByNames(context, arrayOf(card.nameEnglish), measuredWidth) {
                this.animate()
                        .withLayer()
                        .rotationY(90f)
                        .setStartDelay(700)
                        .setDuration(300)
                        .withEndAction {
                            this.setImageBitmap(it[0])
                            this.rotation = card.rotation
                            callback?.invoke(true)
                            rotationY = -90f
                            animate()
                                    .withLayer()
                                    .rotationY(0f)
                                    .setStartDelay(0)
                                    .setDuration(300)
                                    .withEndAction {
                                        callback?.invoke(false)
                                    }
                                    .start()
                        }
                        .start()
            }
        }
    }

    // Fetches the answer on the IO scheduler and handles it on the main thread. The blocking
    // progress shows until either outcome arrives.
    internal fun requestData() {
        Log.d(TAG, "requestData: ")
        (activity as? MainActivity)?.showProgressBlocking(true)
        disposables.add(
                Api.getInstance().tarot().getYesNo()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            (activity as? MainActivity)?.showProgressBlocking(false)
                            animateToScene2(it)
                            // Each successful fetch adds its time to the list kept in preferences.
                            saveRequestTime()
                        }, {
                            (activity as? MainActivity)?.showProgressBlocking(false)
                            // An error with no message only hides the progress; no dialog appears.
                            it.message?.let { error ->
                                Log.d(TAG, "requestData: e1")
                                if (error == Const.MESSAGE_NO_CONNECTION) {
                                    Log.d(TAG, "requestData: e2")
                                    // On the no-connection message the dialog offers a retry,
                                    // which calls requestData again.
                                    App.getInstance().showNoConnectionDialog(Action {
                                        requestData()
                                    }, context)
                                } else {
                                    DialogUtils.infoDialog(context, error, R.string.error)
                                }
                            }
                        })
        )
    }

    /**
     * Appends the current timestamp to the stored list of yes/no request times.
     * */
    private fun saveRequestTime() {
        // joinToString writes ", " between entries, so splitting on "," leaves a leading space
        // that trim removes; "1, 2" reads back as ["1","2"].
        val times = preferences.getString("PREF_LAST_REQUEST_TIME_Y_N", null)?.split(",")?.map { it.trim() }?.toMutableList() ?: mutableListOf()
        times.add(System.currentTimeMillis().toString())
        preferences
                .edit()
                .putString("PREF_LAST_REQUEST_TIME_Y_N", times.joinToString())
                .apply()
    }
}
