/*
 * Shows the home screen, with the current date, and sends taps on its menu buttons to the host's
 * Listener as integer positions 0 to 5. initTodaysTarot reads the last request time from default
 * shared preferences and compares it with Const.DAY_DELAY. While a saved reading is still within
 * that window, it replaces the header with a saved-reading header and fills three card images. It
 * then schedules a re-creation of the fragment for shortly after the window ends. The handler and
 * resumeAction carry that scheduled re-creation across onResume and onDestroyView.
 */
package com.welratec.android.main

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.db.DbHelper
import com.welratec.android.tarot.TodayTarotFragment
import com.welratec.android.utils.Const
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.TarotUtils

/**
 * A simple [Fragment] subclass.
 */
class HomeFragment : Fragment() {

    /**
     * This is set only when the attaching context implements Listener; otherwise it stays null and
     * every click does nothing.
     */
    private var listener: Listener? = null

    /**
     * This is lazy, so context is read on first use, which happens after initTodaysTarot has
     * checked that context is not null.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * The no-argument Handler uses the looper of the thread that first touches it, and its pending
     * posts are cleared in onDestroyView.
     */
    private val handler: Handler by lazy { Handler() }

    /**
     * This holds a re-creation that became due while the fragment was not resumed, so it can run
     * on the next resume.
     */
    internal var resumeAction: Runnable? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pattern prints a literal "th" after the day number for every day.
        requireView().findViewById<TextView>(R.id.tvDate).text = DateUtils.getDateTimeNow("MMMM d'th', yyyy")

        requireView().findViewById<ConstraintLayout>(R.id.btnTarotPlus)
            .setOnClickListener { listener?.onItemSelected(0) }

        requireView().findViewById<ConstraintLayout>(R.id.btnLuckyNumber)
            .setOnClickListener { listener?.onItemSelected(1) }

        requireView().findViewById<ConstraintLayout>(R.id.btnHoroscope)
            .setOnClickListener { listener?.onItemSelected(2) }

        requireView().findViewById<ConstraintLayout>(R.id.btnYesNo)
            .setOnClickListener { listener?.onItemSelected(3) }

        // Both branches load today's tarot. The ask-question button is enabled and sends position
        // 5 only when there is no session or the session is not psychic.
        if (App.getInstance().session != null && App.getInstance().session.isPsychic) {
            requireView().findViewById<Button>(R.id.btnAskQuestion).isEnabled = false
            initTodaysTarot()
        } else {
            requireView().findViewById<Button>(R.id.btnAskQuestion).run {
                isEnabled = true
                setOnClickListener {
                    listener?.onItemSelected(5)
                }
            }
            initTodaysTarot()
        }
    }

    override fun onResume() {
        super.onResume()
        if (resumeAction != null) {
            resumeAction?.run()
            // Clearing the action after running it means a deferred re-creation happens once, not
            // on every resume.
            resumeAction = null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            this.listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        // This drops the pending re-creation, so it cannot fire against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    fun initTodaysTarot() {
        // The early return means a detached fragment skips both the preference lookup and the view
        // work.
        if (context == null) {
            return
        }

        // The default of 0 means "never requested", which always falls into the expired branch
        // below.
        val lastTime: Long = preferences.getLong(
            TodayTarotFragment.PREF_LAST_REQUEST_TIME, 0
        )

        // When the last request plus DAY_DELAY is already in the past, the normal header stays and
        // its button opens position 4.
        if ((lastTime + Const.DAY_DELAY) < System.currentTimeMillis()) {
            requireView().findViewById<ConstraintLayout>(R.id.btnTodays).setOnClickListener {
                listener?.onItemSelected(4)
            }
            return
        }

        // This requires the layout root to be a ConstraintLayout. The new header reuses
        // R.id.header and the old layoutParams, so sibling constraints still resolve.
        val parent = view as ConstraintLayout
        val refView = requireView().findViewById<ConstraintLayout>(R.id.header)
        parent.removeView(refView)

        val header = View
            .inflate(parent.context, R.layout.layout_header_todays_tarot_saved, null)
        header.id = R.id.header

        header.findViewById<TextView>(R.id.tvDateNew).text =
            DateUtils.getDateTimeNow("MMMM d'th', yyyy")

        header.findViewById<View>(R.id.btnViewTarot).setOnClickListener {
            listener?.onItemSelected(4)
        }

        parent.addView(header, refView.layoutParams)

        DbHelper.getTodayTarot { tarots ->
            val size = parent.resources.displayMetrics.widthPixels / 3
            TarotUtils.getCardBitmapsByNames(
                parent.context,
                tarots.map { it.tarotCard.nameEnglish }.toTypedArray(),
                size
            ) { bitmaps ->
                if (activity == null || activity?.isDestroyed == true || activity?.isFinishing == true) {
                    // The bitmap callback may arrive after the activity is gone, so it stops
                    // without touching views.
                    return@getCardBitmapsByNames
                }
                // This reads indexes 0 to 2 of both lists, so it needs three tarots and three
                // bitmaps. A missing ImageView is skipped by the safe call.
                parent.findViewById<ImageView>(R.id.ivCard1)?.run {
                    this.setImageBitmap(bitmaps[0])
                    this.rotation = tarots[0].tarotCard.rotation
                }
                parent.findViewById<ImageView>(R.id.ivCard2)?.run {
                    this.setImageBitmap(bitmaps[1])
                    this.rotation = tarots[1].tarotCard.rotation
                }
                parent.findViewById<ImageView>(R.id.ivCard3)?.run {
                    this.setImageBitmap(bitmaps[2])
                    this.rotation = tarots[2].tarotCard.rotation
                }
            }
        }

        // Re-create the fragment once the saved reading expires; defer until resumed if needed
        handler.postDelayed({
            // The delay is the time left plus 3000 ms, so 600000 ms left gives 603000. Detach and
            // attach rebuild the view, and onViewCreated then takes the expired branch.
            if (isResumed) {
                fragmentManager?.beginTransaction()
                    ?.detach(this)
                    ?.attach(this)
                    ?.commit()
            } else {
                resumeAction = Runnable {
                    fragmentManager?.beginTransaction()
                        ?.detach(this)
                        ?.attach(this)
                        ?.commit()
                }
            }
        }, lastTime + Const.DAY_DELAY - System.currentTimeMillis() + 3000)
    }

    /**
     * Positions: 0 tarot plus, 1 lucky number, 2 horoscope, 3 yes/no, 4 today's tarot, 5 ask a
     * question.
     */
    interface Listener {
        fun onItemSelected(position: Int)
    }
}
