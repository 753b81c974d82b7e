/*
 * Lets the user pick one of twelve zodiac signs from a grid, remembers the pick in the default
 * shared preferences and fetches that sign's horoscope for the current date through the REST API.
 * Sign buttons and the restored selection both go through handleClick. It swaps the grid for the
 * result container, sets the title, maps the button id to a sign number, and subscribes on the io
 * scheduler with results delivered on the main thread. A successful response wires three rows to
 * open a HoroscopeListFragment; a failure clears those rows and reports the error.
 */
package com.welratec.android.horoscope

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.gridlayout.widget.GridLayout

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.model.HoroscopeItem
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.horoscope.HoroscopeResponse
import com.welratec.android.utils.Const
import com.welratec.android.utils.DateUtils
import com.welratec.android.utils.DialogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * Acts as the shared click listener for all twelve sign buttons, so one onClick handles every
 * sign.
 */
class HoroscopeFragment : BaseRestFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_horoscope, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pops the top entry of the fragment manager's back stack, which leaves this screen when
        // it is the entry on top.
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentManager?.popBackStack()
            }
        })
        // Goes back to the grid without clearing the stored preference, so reopening the screen
        // still restores the last sign.
        requireView().findViewById<TextView>(R.id.btnChange).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                v!!.visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.containerHoroscopeValue).visibility = View.GONE
                requireView().findViewById<GridLayout>(R.id.gridSigns).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.btn_horoscope)
            }
        })
        // Routing through this fragment's onClick means a user tap also shows an interstitial ad,
        // on top of what handleClick does.
        requireView().findViewById<ImageView>(R.id.btnAries).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnTaurus).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnGemini).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnCancer).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnLeo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnVirgo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnLibra).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnScorpio).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnSagittarius).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnCapricorn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnAquarius).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnPisces).setOnClickListener(this)

        // Restore the last selected sign by simulating a click on a view carrying its button id
        val selectedSignId: Int = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(Const.PREF_SELECTED_SIGN_ID, 0)
        if (selectedSignId != 0) {
            val dummyView = View(context)
            dummyView.id = selectedSignId
            handleClick(dummyView)
        }
    }

    /**
     * Hides the blocking progress indicator in case a request is still running when the fragment
     * is destroyed, so the activity is not left blocked.
     */
    override fun onDestroy() {
        (activity as? MainActivity)?.showProgressBlocking(false)
        super.onDestroy()
    }

    override fun onClick(v: View) {
        handleClick(v)
        (activity as? MainActivity)?.showInterstitialAd()
    }

    /**
     * Stores the clicked view's id before the mapping below, so any id passed in is saved, even
     * one that matches no sign button.
     */
    private fun handleClick(v: View) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(Const.PREF_SELECTED_SIGN_ID, v.id)
            .apply()
        requireView().findViewById<GridLayout>(R.id.gridSigns).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.containerHoroscopeValue).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btnChange).visibility = View.VISIBLE
        val tvTitle: TextView = requireView().findViewById(R.id.tvTitle)
        // Zodiac number sent to the API, Aries = 1 through Pisces = 12; Scorpio keeps this default
        var signId = 8
        // The else branch catches btnPisces and also any other id, such as a stored id that
        // matches no button. Such an id is shown as Pisces and requested with sign number 12.
        when (v.id) {
            R.id.btnAquarius -> {
                tvTitle.setText(R.string.btn_aquarius)
                signId = 11
            }
            R.id.btnAries -> {
                tvTitle.setText(R.string.btn_aries)
                signId = 1
            }
            R.id.btnCancer -> {
                tvTitle.setText(R.string.btn_cancer)
                signId = 4
            }
            R.id.btnCapricorn -> {
                tvTitle.setText(R.string.btn_capricorn)
                signId = 10
            }
            R.id.btnGemini -> {
                tvTitle.setText(R.string.btn_gemini)
                signId = 3
            }
            R.id.btnLeo -> {
                tvTitle.setText(R.string.btn_leo)
                signId = 5
            }
            R.id.btnLibra -> {
                tvTitle.setText(R.string.btn_libra)
                signId = 7
            }
            R.id.btnSagittarius -> {
                tvTitle.setText(R.string.btn_sagittarius)
                signId = 9
            }
            R.id.btnScorpio -> tvTitle.setText(R.string.btn_scorpio)
            R.id.btnTaurus -> {
                tvTitle.setText(R.string.btn_taurus)
                signId = 2
            }
            R.id.btnVirgo -> {
                tvTitle.setText(R.string.btn_virgo)
                signId = 6
            }
            else -> {
                tvTitle.setText(R.string.btn_pisces)
                signId = 12
            }
        }
        (activity as? MainActivity)?.showProgressBlocking(true)
        // The request takes the sign number and the date formatted as yyyy-MM-dd. The subscription
        // is added to the base class's disposables collection.
        disposables.add(
            Api.getInstance().common().getHoroscope(signId, DateUtils.getDateTimeNow("yyyy-MM-dd"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<HoroscopeResponse?> {
                    // Hides the progress indicator first, then binds rows item1, item2 and item3
                    // to the daily, weekly and monthly parts of this response. Binding them
                    // replaces any listeners left by the previous sign.
                    override fun accept(response: HoroscopeResponse?) {
                        (activity as? MainActivity)?.showProgressBlocking(false)
                        requireView().findViewById<RelativeLayout>(R.id.item1).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The response is captured by the listener, and its items are
                                // converted with getDataForAdapter only when the row is tapped,
                                // not when the response arrives.
                                showHoroscopeList(response!!.daily.getDataForAdapter())
                            }
                        })
                        requireView().findViewById<RelativeLayout>(R.id.item2).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                showHoroscopeList(response!!.weekly.getDataForAdapter())
                            }
                        })
                        requireView().findViewById<RelativeLayout>(R.id.item3).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                showHoroscopeList(response!!.monthly.getDataForAdapter())
                            }
                        })
                    }
                }, object : Consumer<Throwable?> {
                    override fun accept(throwable: Throwable?) {
                        (activity as? MainActivity)?.showProgressBlocking(false)
                        // The rows drop the previous sign's listeners, and the failure is shown as
                        // in the yes/no screen: no connection offers a retry, other errors a dialog.
                        Log.d("error", "onClick: " + throwable!!.message)
                        for (item in intArrayOf(R.id.item1, R.id.item2, R.id.item3)) {
                            requireView().findViewById<RelativeLayout>(item).setOnClickListener(null)
                        }
                        // An error with a null message gets no dialog. It is only logged, and the
                        // progress indicator is hidden.
                        throwable.message?.let { error ->
                            if (error == Const.MESSAGE_NO_CONNECTION) {
                                // The retry action calls handleClick again with the same view.
                                // This saves the id again and repeats the request without showing
                                // an ad.
                                App.getInstance().showNoConnectionDialog(Action { handleClick(v) }, context)
                            } else {
                                DialogUtils.infoDialog(context, error, R.string.error)
                            }
                        }
                    }
                })
        )
    }

    /**
     * Adds the list screen into containerTop above this fragment and puts it on the back stack, so
     * popping returns here. The list is titled with the current text of tvTitle. When
     * fragmentManager is null, nothing is shown.
     */
    internal fun showHoroscopeList(data: ArrayList<HoroscopeItem>) {
        val manager = fragmentManager
        if (manager != null) {
            manager.beginTransaction()
                .add(R.id.containerTop,
                    HoroscopeListFragment.newInstance(requireView().findViewById<TextView>(R.id.tvTitle).text.toString(),
                    data))
                .addToBackStack(null).commit()
        }
    }
}
