/*
 * Shows a titled list of horoscope entries, passed in through the fragment arguments, as an
 * accordion where expanding one row collapses the rest. newInstance packs the list and title into
 * the arguments. onViewCreated wires the back and close buttons. It then waits for the list to be
 * laid out, reads the arguments, and attaches an Adapter whose rows get a scroll height derived
 * from the list's measured height. A banner ad is loaded or hidden depending on the hosting
 * MainActivity.
 */
package com.welratec.android.horoscope

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.model.HoroscopeItem
import com.welratec.android.utils.DateUtils
import com.welratec.android.views.ExpandableItemView

import me.crosswall.lib.coverflow.core.Utils

class HoroscopeListFragment : BaseRestFragment() {

    companion object {
        private const val ARG_DATA = "ARG_DATA"
        private const val ARG_TITLE = "ARG_TITLE"

        /**
         * The list is stored as a Serializable ArrayList and read back with getSerializable in
         * onViewCreated, so every HoroscopeItem must be serializable at runtime.
         */
        @JvmStatic
        fun newInstance(title: String, data: ArrayList<HoroscopeItem>) =
                HoroscopeListFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARG_DATA, data)
                        putString(ARG_TITLE, title)
                    }
                }
    }

    /**
     * Expansion state lives in each item's expanded flag rather than in the views, so it survives
     * view recycling and rebinding.
     */
    private class Adapter(var list: ArrayList<HoroscopeItem>, val contentHeight: Int) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_horoscope, parent, false
            )
            val containerScroll = view.findViewById<NestedScrollView>(R.id.containerScroll)
            // Every row's inner scroll area gets the same fixed height, computed once by the
            // fragment.
            containerScroll.layoutParams.height = contentHeight
            // Keep the parent list from taking over the item's inner scroll gesture
            containerScroll.setOnTouchListener { v, _ ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                // Returning false leaves the touch to the NestedScrollView itself, so it still
                // scrolls.
                false
            }
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[holder.adapterPosition]
            holder.expand.setExpanded(item.expanded)
            holder.expand.setTitle(item.titleRes)
            holder.expand.setLeftIcon(item.icRes)
            // Turns a date such as "05.03.2020" into "March 5th, 2020" in an English locale; the
            // suffix is a fixed literal.
            holder.tvDate.text = DateUtils.changeFormat(item.date, "dd.MM.yyyy", "MMMM d'th', yyyy")

            holder.tvContent.text = item.content

            // Expanding clears every item's flag, marks only this one and resets its inner scroll
            // to the top. Collapsing clears only this item. notifyDataSetChanged then rebinds all
            // rows so the others visually collapse.
            holder.expand.setExternalOnClickListener {
                if (!holder.expand.expanded){
                    for (i in list){
                        i.expanded = false
                    }
                    item.expanded = true
                    holder.containerScroll.scrollTo(0,0)


                } else {
                    item.expanded = false
                }

                notifyDataSetChanged()
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val expand: ExpandableItemView = view.findViewById(R.id.item)
            val tvDate: TextView = view.findViewById(R.id.tvTitle)
            val tvContent: TextView = view.findViewById(R.id.tvContent)
            val containerScroll: NestedScrollView = view.findViewById(R.id.containerScroll)
        }
    }


    /**
     * Lazy, so it is computed on first read, which happens inside the post below after the list
     * has been measured. The value is then reused for this fragment instance. At density 2 with a
     * measured height of 2000 px: 2000 - 4·110 - 100 = 1460 px.
     */
    private val contentHeight by lazy {
        requireView().findViewById<RecyclerView>(R.id.rv).let {
            it.measuredHeight - Utils.convertDpToPixel(55f, context) * 4 - Utils.convertDpToPixel(
                50f,
                context
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return  inflater.inflate(R.layout.fragment_horoscope_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated: start")

        // Back pops only the top back-stack entry.
        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            fragmentManager?.let {
                it.popBackStack()
            }
        }
        // Close pops every back-stack entry, returning to the first screen.
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            fragmentManager?.let {
                it.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv).let{
            // Posting defers setup until after the list's layout pass, so measuredHeight is
            // nonzero when contentHeight is read. If the arguments are missing or of the wrong
            // type, no title or adapter is set.
            it.post{
                (arguments?.getSerializable(ARG_DATA) as? ArrayList<HoroscopeItem>)?.let { list ->
                    requireView().findViewById<TextView>(R.id.tvTitle).text =
                        arguments?.getString(ARG_TITLE)
                    requireView().findViewById<RecyclerView>(R.id.rv).let {
                        it.layoutManager = LinearLayoutManager(context)
                        it.adapter = Adapter(list, contentHeight.toInt())
                    }
                }
            }
        }
        initAds()
    }

    private fun initAds() {
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException here.
        if ((activity as MainActivity).needShowAds()) {
            requireView().findViewById<AdView>(R.id.adView).apply {
                Log.d(TAG, "initAds: adView.apply")
                visibility = View.VISIBLE
                // The listener only logs ad events; it does not change the layout.
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        Log.d(TAG, "onAdLoaded: ")
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        Log.d(TAG, "onAdFailedToLoad: errorCode $errorCode")
                    }

                    override fun onAdOpened() {
                        Log.d(TAG, "onAdOpened: ")
                    }

                    override fun onAdClicked() {
                        Log.d(TAG, "onAdClicked: ")
                    }

                    override fun onAdLeftApplication() {
                        Log.d(TAG, "onAdLeftApplication: ")
                    }

                    override fun onAdClosed() {
                        Log.d(TAG, "onAdClosed: ")
                    }
                }
                loadAd(AdRequest.Builder().build())
            }
        } else {
            // When ads are not needed, the banner is removed from the layout and no request is
            // made.
            requireView().findViewById<AdView>(R.id.adView).visibility = View.GONE
        }
    }


}
