/*
 * Shows seven numbers from 0 to 99 and either draws them fresh or restores the last saved draw. A
 * fresh draw starts a 333 ms ticker that rewrites every view in countersList. Meanwhile three
 * chained animations, each started by the previous one's end callback, spread the views out from
 * the centre. The chain adds views to countersList as it goes, then stops the ticker and saves the
 * final set with a timestamp to default SharedPreferences. A draw saved within Const.DAY_DELAY is
 * laid out straight in its final positions with an info dialog. animationsList keeps every
 * animator so onDestroy can stop them.
 */
package com.welratec.android.main

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager

import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.utils.Const
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.listeners.AnimationEndListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlin.math.cos
import kotlin.math.sin

/**
 * The numbers are stored as one comma-joined string in the order P1, P2, P3, B1, B2, B3, B4, with
 * the save time in epoch milliseconds under the second key.
 */
private const val PREF_L_NUMBERS = "PREF_L_NUMBERS"
private const val PREF_L_NUMBERS_TIME = "PREF_L_NUMBERS_TIME"

class LuckyNumbersFragment : BaseRestFragment() {

    /**
     * The views the ticker writes to. It starts empty, so early ticks change nothing; it holds
     * four views after animation1 and seven after animation2, and each index takes the random
     * number at the same index.
     */
    internal val countersList = arrayListOf<TextView>()
    /**
     * Every started animator is kept here so onDestroy can detach and cancel it.
     */
    private val animationsList = arrayListOf<ViewPropertyAnimator>()

    /**
     * A third of the container's measured width, cached on first read, so the first read must come
     * after layout.
     */
    private val animDistance by lazy { requireView().findViewById<FrameLayout>(R.id.containerAnimation).measuredWidth / 3 }
    /**
     * These split animDistance at 30 degrees; for animDistance 300 they give 150 vertical and
     * about 259.8 horizontal. Together with the straight up and down offsets of animDistance, the
     * six outer views sit 60 degrees apart on a circle of that radius around tvB4.
     */
    private val distanceVertical by lazy { animDistance.toDouble() * sin(Math.toRadians(30.toDouble())) }
    private val distanceHorizontal by lazy { animDistance.toDouble() * cos(Math.toRadians(30.toDouble())) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lucky_numbers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvDate).text = DateUtils.getDateTimeNow("MMMM d'th', yyyy")
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener { fragmentManager?.popBackStack() }

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val savedNumbers = pref.getString(PREF_L_NUMBERS, null)
        // A missing timestamp reads as 0, so the saved numbers count as expired.
        val time = pref.getLong(PREF_L_NUMBERS_TIME, 0)
        // Numbers saved less than a day ago are shown again instead of drawing new ones
        if (savedNumbers == null || time + Const.DAY_DELAY < System.currentTimeMillis()) {
            showRandomNumbers()
            startAnimation()
        } else
            requireView().findViewById<FrameLayout>(R.id.containerAnimation).post {
                showSavedNumbers(savedNumbers)
                DialogUtils.infoDialog(context, getString(R.string.dialog_message_numbers_foretold), R.string.dialog_title_numbers_foretold)
            }
    }

    override fun onDestroy() {
        // The listeners are cleared before cancelling because cancelling an animator still reports
        // an end, and these listeners start the next step of the chain.
        animationsList.forEach { it.setListener(null); it.cancel() }
        super.onDestroy()
    }

    /**
     * Expects the seven values in the order saveNumbers writes them; a null string fails at the !!
     * and fewer than seven values fail on indexing. The translations copy the positions animation3
     * leaves the views in.
     */
    internal fun showSavedNumbers(savedNumbers: String?) {
        goToLastScene(animate = false)
        val numbersList = savedNumbers!!.split(",")
        requireView().findViewById<TextView>(R.id.tvP1).apply {
            visibility = View.VISIBLE
            text = numbersList[0]
            translationX = distanceHorizontal.toFloat()
            translationY = -distanceVertical.toFloat()
        }
        requireView().findViewById<TextView>(R.id.tvP2).apply {
            visibility = View.VISIBLE
            text = numbersList[1]
            translationY = animDistance.toFloat()
        }
        requireView().findViewById<TextView>(R.id.tvP3).apply {
            visibility = View.VISIBLE
            text = numbersList[2]
            translationX = -distanceHorizontal.toFloat()
            translationY = -distanceVertical.toFloat()
        }
        requireView().findViewById<TextView>(R.id.tvB1).apply {
            visibility = View.VISIBLE
            text = numbersList[3]
            translationY = -animDistance.toFloat()
        }
        requireView().findViewById<TextView>(R.id.tvB2).apply {
            visibility = View.VISIBLE
            text = numbersList[4]
            translationX = distanceHorizontal.toFloat()
            translationY = distanceVertical.toFloat()
        }
        requireView().findViewById<TextView>(R.id.tvB3).apply {
            visibility = View.VISIBLE
            text = numbersList[5]
            translationX = -distanceHorizontal.toFloat()
            translationY = distanceVertical.toFloat()
        }
        // tvB4 stays at the centre with no translation, so only its text is set.
        requireView().findViewById<TextView>(R.id.tvB4).apply { text = numbersList[6] }
    }

    /**
     * The field order here must match the indices read by showSavedNumbers, and the stored time is
     * the moment of saving.
     */
    internal fun saveNumbers() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_L_NUMBERS, "${requireView().findViewById<TextView>(R.id.tvP1).text},${requireView().findViewById<TextView>(R.id.tvP2).text},${requireView().findViewById<TextView>(R.id.tvP3).text},${requireView().findViewById<TextView>(R.id.tvB1).text},${requireView().findViewById<TextView>(R.id.tvB2).text},${requireView().findViewById<TextView>(R.id.tvB3).text},${requireView().findViewById<TextView>(R.id.tvB4).text}")
                .putLong(PREF_L_NUMBERS_TIME, System.currentTimeMillis())
                .apply()
    }

    /**
     * Each step runs only when the previous animation ends. Views join countersList only after
     * they have appeared, so the ticker starts changing a number once it is on screen.
     */
    private fun startAnimation() {
        animation1 {
            countersList.addAll(listOf(
                    requireView().findViewById<TextView>(R.id.tvB4),
                    requireView().findViewById<TextView>(R.id.tvP1),
                    requireView().findViewById<TextView>(R.id.tvP2),
                    requireView().findViewById<TextView>(R.id.tvP3)))
            animation2 {
                countersList.addAll(listOf(
                        requireView().findViewById<TextView>(R.id.tvB1),
                        requireView().findViewById<TextView>(R.id.tvB2),
                        requireView().findViewById<TextView>(R.id.tvB3)))
                animation3 {
                    // The ticker is stopped and one last set shown before saving, so the stored
                    // numbers are the last ones shown and stay fixed.
                    disposables.dispose()
                    showNumbers()
                    goToLastScene(animate = true)
                    saveNumbers()
                }
            }
        }
    }

    /**
     * tvB4 grows from zero scale to full size in one second; its animator alone carries the end
     * callback.
     */
    private fun animation1(end: () -> Unit) {
        requireView().findViewById<TextView>(R.id.tvB4).apply {
            scaleX = 0f
            scaleY = 0f
            animate().apply {
                setListener(AnimationEndListener(end))
                scaleX(1f)
                scaleY(1f)
                duration = 1000
                start()
                animationsList.add(this)
            }
        }
    }

    /**
     * P1, P2 and P3 start at the centre and move to the top, lower-right and lower-left slots.
     * Only P1's animator gets the end listener, which is enough because all three run for the same
     * 1000 ms.
     */
    internal fun animation2(end: () -> Unit) {
        requireView().findViewById<TextView>(R.id.tvP1).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvP2).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvP3).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvP1).animate().apply {
            setListener(AnimationEndListener(end))
            translationY(-animDistance.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
        requireView().findViewById<TextView>(R.id.tvP2).animate().apply {
            translationX(distanceHorizontal.toFloat())
            translationY(distanceVertical.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
        requireView().findViewById<TextView>(R.id.tvP3).animate().apply {
            translationX(-distanceHorizontal.toFloat())
            translationY(distanceVertical.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
    }

    internal fun animation3(end: () -> Unit) {
        requireView().findViewById<TextView>(R.id.tvB1).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvB2).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvB3).visibility = View.VISIBLE
        // B1 to B3 are placed exactly where P1 to P3 now stand, so they appear as the P views move
        // away to the three free slots.
        requireView().findViewById<TextView>(R.id.tvB1).translationY = requireView().findViewById<TextView>(R.id.tvP1).translationY
        requireView().findViewById<TextView>(R.id.tvB2).translationX = requireView().findViewById<TextView>(R.id.tvP2).translationX
        requireView().findViewById<TextView>(R.id.tvB2).translationY = requireView().findViewById<TextView>(R.id.tvP2).translationY
        requireView().findViewById<TextView>(R.id.tvB3).translationX = requireView().findViewById<TextView>(R.id.tvP3).translationX
        requireView().findViewById<TextView>(R.id.tvB3).translationY = requireView().findViewById<TextView>(R.id.tvP3).translationY
        requireView().findViewById<TextView>(R.id.tvP1).animate().apply {
            setListener(AnimationEndListener(end))
            translationX(distanceHorizontal.toFloat())
            translationY(-distanceVertical.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
        requireView().findViewById<TextView>(R.id.tvP2).animate().apply {
            translationX(0f)
            translationY(animDistance.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
        requireView().findViewById<TextView>(R.id.tvP3).animate().apply {
            // Only Y is animated because P3's X already equals -distanceHorizontal from
            // animation2.
            translationY(-distanceVertical.toFloat())
            duration = 1000
            start()
            animationsList.add(this)
        }
    }

    /**
     * Clones the root's current constraints and re-anchors tvB4's bottom to the top of the
     * animation container, 8 pixels above it, leaving every other constraint as it was. With
     * animate true, a delayed transition animates the move; the restore path applies it at once.
     */
    internal fun goToLastScene(animate: Boolean) {
        ConstraintSet().apply {
            clone(requireView().findViewById<ConstraintLayout>(R.id.root))
            clear(R.id.tvB4,ConstraintSet.BOTTOM)
            connect(R.id.tvB4,ConstraintSet.BOTTOM,R.id.containerAnimation,ConstraintSet.TOP,8)
            if (animate)
                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.root))
            applyTo(requireView().findViewById<ConstraintLayout>(R.id.root))
        }
        requireView().findViewById<TextView>(R.id.tvDescription).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE

        (activity as? MainActivity)?.showInterstitialAd()
    }

    /**
     * Ticks are delivered on the main thread because they set TextView text. The subscription goes
     * into disposables so animation3 can stop it.
     */
    private fun showRandomNumbers() {
        disposables.add(Observable.interval(333, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showNumbers() })
    }

    private fun showNumbers() {
        val numbers = getRandomArray(countersList.size)
        countersList.forEachIndexed { index, textView -> textView.text = numbers[index].toString() }
    }

    /**
     * Draws distinct values by redrawing any repeat; if 42 is already taken, a second 42 is
     * redrawn until a new value comes up. A size above 100 would make the retry loop endless, but
     * at most seven are asked for here.
     */
    private fun getRandomArray(size: Int): ArrayList<Int> {
        val numbers = arrayListOf<Int>()
        for (i in 0 until size) {
            var ran = (0..99).random()
            while (ran in numbers)
                ran = (0..99).random()
            numbers += ran
        }
        return numbers
    }
}
